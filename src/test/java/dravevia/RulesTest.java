/*
 * Calls MainPRG's rule methods directly on a single running game. The game starts once for the
 * whole class and waits at the main menu, so no key presses are involved. Before each test the
 * board and mode are reset to Puzzle level 1. Tests then write cells with Phone.board and step
 * checkCollision, checkVoid, checkLevel, addLine, checkGameOver, newBall and caricaLivello by
 * hand. They also check the canvas helpers for text streams, palettes, images and record stores.
 */
package dravevia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unnamed.GameCanvas;

/**
 * The rules the game rests on, called on the running game while its loop shows the main menu
 * (which touches neither the board nor the canvas' streams and record store).
 */
class RulesTest {

    private static Phone phone;
    private static MainPRG g;

    @BeforeAll
    static void startToMenu() {
        // Static, so every test shares this one game.
        phone = Phone.atMenu();
        g = phone.game;
    }

    @AfterAll
    static void endGame() {
        phone.end();
    }

    @BeforeEach
    void puzzleLevelOne() {
        // Resets livello, score and gameover and reloads level 1. caricaLivello is expected to
        // reset tiri and maxTiri too, as the level-file test shows.
        g.livello = 1;
        g.score = 0;
        g.gameover = false;
        g.caricaLivello(1);
    }

    /** Flies a ball of `type` straight up from the cannon through checkCollision until it lands. */
    private void fly(int type) {
        g.newBall();
        g.shotBall.type = type;
        g.aimer.shotAngle = 90;
        g.shotBall.moving = true;
        // Capped at 100 steps, so a ball that never lands ends the loop rather than hanging the
        // test.
        for (int i = 0; i < 100 && g.shotBall.moving; i++) {
            g.checkCollision();
        }
    }

    private int count(int type) {
        int n = 0;
        for (int y = 0; y <= g.matrixMaxY; y++) {
            for (int x = 0; x < g.matrixMaxX; x++) {
                // Bubble types add 10 while exploding, so count(1 + 10) counts bursting colour-1
                // balls.
                n += g.matrix[x][y].type == type ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    void threeOrMoreOfAColourBurstAndTwoDoNotOnBothRowOffsets() {
        // Each case runs with both values of startOffset, since a cell's neighbours in the next
        // row depend on it.
        for (boolean offset : new boolean[] {false, true}) {
            puzzleLevelOne();
            g.startOffset = offset;
            phone.board("00011000");
            fly(1);
            // Two on the board plus the shot make three, all marked 11, for 3 × 10 = 30.
            assertEquals(3, count(1 + 10), "three burst, offset " + offset);
            assertEquals(30, g.score);

            puzzleLevelOne();
            g.startOffset = offset;
            phone.board("00010000");
            fly(1);
            // Two alone stay as plain colour 1 and score nothing.
            assertEquals(2, count(1), "two stay, offset " + offset);
            assertEquals(0, count(1 + 10));
            assertEquals(0, g.score);
        }
    }

    @Test
    void aShotPastTheRightWallLandsInTheLastColumnAtTheTopAndUnderABall() {
        // pastWall is fondoX less half a ball. Positions are fixed-point (shifted left by 7), and
        // adding one speed step to y means a single checkCollision call is expected to move the
        // ball up to the target y.
        int pastWall = g.fondoX - g.ballSize + g.ballSize / 2;
        int step = g.shotBall.speed;
        int[][] cases = {
            // y the ball reaches, row it lands on: the top row, or under the last column's two balls
            {g.bordoY + g.ballSize / 2, 0},
            {g.bordoY + g.ballSize / 2 + 2 * g.rowHeight - 1, 2}};
        for (int[] c : cases) {
            puzzleLevelOne();
            g.startOffset = false;
            // In the first case only row 1 of the last column holds a ball, so the landing is at
            // the top row. In the second case rows 0 and 1 both do, so it lands in row 2 under
            // them.
            phone.board(c[1] == 0 ? "00000000" : "00000002", "00000002");
            g.newBall();
            g.shotBall.type = 3;
            g.aimer.shotAngle = 90;
            g.shotBall.x = pastWall << 7;
            g.shotBall.y = (c[0] + step) << 7;
            g.shotBall.moving = true;
            // One step must stop the ball and place it in the last column.
            g.checkCollision();
            assertFalse(g.shotBall.moving);
            assertEquals(3, g.matrix[g.matrixMaxX - 1][c[1]].type, "row " + c[1]);
        }
    }

    @Test
    void whatNoLongerHangsFromTheTopRowFalls() {
        for (boolean offset : new boolean[] {false, true}) {
            g.startOffset = offset;
            // Row 1, column 0 hangs under row 0, column 0. Row 1, column 2 has nothing above it.
            // Row 3 is cut off by the empty row 2.
            phone.board("10000100", "20302000", "00000000", "00000033");
            g.checkVoid();
            assertFalse(g.matrix[0][1].falling);
            assertTrue(g.matrix[2][1].falling);
            assertTrue(g.matrix[6][3].falling && g.matrix[7][3].falling);
            // an odd row's ball hangs from the two cells above it that the row offset gives it
            assertEquals(offset, g.matrix[4][1].falling, "offset " + offset);
        }
    }

    @Test
    void aBurstScoresTenABallAndEachFallingBallTwenty() {
        phone.board("00011000", "00002000");
        // The burst of three leaves the colour-2 ball in row 1 with nothing holding it, so the
        // score is 3 × 10 + 20 = 50.
        fly(1);
        assertTrue(g.matrix[4][1].falling);
        assertEquals(3 * 10 + 20, g.score);
    }

    @Test
    void arcadeLevelAndShotsPerRowFollowTheScore() {
        // The level rises one per 2000 points up to 6 at 11999. From 12000, each further 2000
        // points also cuts shots per row by one, from 7 to 2 at 22000. At 24000 it wraps back to
        // level 1 with 8, so 14000 gives level 8 and 6 shots.
        int[][] table = {
            // score, level, shots before a new row
            {1999, 1, 8}, {2000, 2, 8}, {11999, 6, 8}, {12000, 7, 7}, {14000, 8, 6},
            {16000, 9, 5}, {18000, 10, 4}, {20000, 11, 3}, {22000, 12, 2}, {24000, 1, 8}};
        for (int[] row : table) {
            // Each score is judged from level 1 with 8 shots, and previousLevel must keep that 1.
            g.livello = 1;
            g.maxTiri = 8;
            g.score = row[0];
            g.checkLevel();
            assertEquals(1, g.previousLevel);
            assertArrayEquals(new int[] {row[1], row[2]}, new int[] {g.livello, g.maxTiri}, "score " + row[0]);
        }
    }

    @Test
    void newRowsAreRandomColoursInArcadeAndNailsInPuzzle() {
        phone.board("12312312");
        g.modalità = "normal";
        g.livello = 3;
        Set<Character> colours = new HashSet<>();
        // Four Arcade rows at level 3 must use only colours 1 to 5, and together more than one
        // colour. The first row written is pushed down to row 4.
        for (int i = 0; i < 4; i++) {
            g.addLine();
            assertTrue(phone.row(0).matches("[1-5]{8}"), phone.row(0));
            for (char c : phone.row(0).toCharArray()) {
                colours.add(c);
            }
        }
        assertTrue(colours.size() > 1);
        assertEquals("12312312", phone.row(4));
        // At level 7 the allowed range widens to 1 to 8.
        g.livello = 7;
        g.addLine();
        assertTrue(phone.row(0).matches("[1-8]{8}"));

        // In Puzzle the new row is all 9s, which Bubble calls nails. shiftRow goes from -1 back to
        // 0, and with six rows above the first row the game is not over.
        g.modalità = "puzzle";
        g.shiftRow = -1;
        g.addLine();
        assertEquals("99999999", phone.row(0));
        assertEquals("12312312", phone.row(6));
        assertEquals(0, g.shiftRow);
        assertFalse(g.gameover);
    }

    @Test
    void onlyAStillBallOnTheLastRowEndsTheGame() {
        int last = g.matrixMaxY;
        phone.board();
        // On the last row an exploding ball (4 + 10) and a falling ball do not end the game, and
        // neither does the ball one row above. Only when the last-row ball stops falling is
        // gameover set.
        g.matrix[2][last - 1].type = 4;
        g.matrix[3][last].type = 4 + 10;
        g.matrix[4][last].type = 5;
        g.matrix[4][last].falling = true;
        g.checkGameOver();
        assertFalse(g.gameover);

        g.matrix[4][last].falling = false;
        g.checkGameOver();
        assertTrue(g.gameover);

        g.gameover = false;
        g.matrix[4][last].type = 0;
        g.modalità = "normal";
        // The Arcade addLine pushes the ball at row matrixMaxY - 1 onto the last row.
        g.addLine();
        assertTrue(g.gameover, "the row pushed down onto the last row");
    }

    @Test
    void theNextBallTakesAColourStillOnTheBoard() {
        // The only colour left standing is 5, since the 3 is falling. Each newBall moves the old
        // next ball into shotBall and must draw 5 again.
        phone.board("55000000", "30000000");
        g.matrix[0][1].falling = true;
        for (int i = 0; i < 20; i++) {
            int next = g.nextBall.type;
            g.newBall();
            assertEquals(next, g.shotBall.type);
            assertEquals(5, g.nextBall.type);
        }

        g.modalità = "normal";
        g.livello = 2;
        // Arcade at level 2 is expected to draw next balls from colours 1 to 4.
        for (int i = 0; i < 40; i++) {
            g.newBall();
            assertTrue(g.nextBall.type >= 1 && g.nextBall.type <= 4, "" + g.nextBall.type);
        }

        g.modalità = "puzzle";
        phone.board();
        // With an empty Puzzle board, newBall is expected to set finish.
        g.newBall();
        assertTrue(g.finish, "an empty board completes the level");
    }

    @Test
    void levelFilesFillTheBoardAndSetModeAndShots() throws Exception {
        g.caricaLivello(5);
        phone.assertLayout("/level5.lv");
        assertEquals("puzzle", g.modalità);
        assertEquals(8, g.maxTiri);
        assertEquals(0, g.tiri);

        // Level 55 is expected to load the level5.lv layout with maxTiri 6.
        g.caricaLivello(55);
        phone.assertLayout("/level5.lv");
        assertEquals(6, g.maxTiri);

        g.livello = 0;
        // Level 0 is the Arcade layout. Loading it sets modalità to normal and livello to 1.
        g.caricaLivello(0);
        phone.assertLayout("/level0.lv");
        assertEquals("normal", g.modalità);
        assertEquals(1, g.livello);
    }

    @Test
    void lineReaderReturnsEachCrlfLineThenEndOfFile() throws Exception {
        GameCanvas cx = g.Cx;
        // openStream is expected to report false for lang_9.txt and true for lang_1.txt.
        assertFalse(cx.openStream("/lang_9.txt"));
        assertTrue(cx.openStream("/lang_1.txt"));
        try (BufferedReader in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/lang_1.txt")))) {
            // readLine must match BufferedReader line by line with eof still false. After the last
            // line it returns the empty string and sets eof.
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                assertEquals(line, cx.readLine());
                assertFalse(cx.eof);
            }
        }
        assertEquals("", cx.readLine());
        assertTrue(cx.eof);
        cx.closeInput();
    }

    @Test
    void paletteSwapRecoloursTheBallSheetAndFlagEightReadsItsPalette() throws Exception {
        GameCanvas cx = g.Cx;
        // A .act palette is 768 bytes, 256 RGB triples, and loadPalette must copy it unchanged.
        byte[] act = new byte[768];
        try (DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/palette_1/pal_4.act"))) {
            in.readFully(act);
        }
        byte[] palette = new byte[768];
        cx.loadPalette("/palette_1/pal_4.act", palette);
        assertArrayEquals(act, palette);

        // Image 70 is recoloured with the .act palette, so pixel (8,8) takes entry 1 (bytes 3 to
        // 5) and pixel (0,0) keeps alpha 0. Image 71 keeps the PNG's own colours.
        cx.loadBobEncoded(70, "/ball1", palette, 1);
        cx.loadBob(71, "/ball1");
        assertEquals(rgb(act[3], act[4], act[5]), pixel(cx.bobs[70], 8, 8));
        assertEquals(0, pixel(cx.bobs[70], 0, 0) >>> 24, "entry 0 stays transparent");

        byte[] own = new byte[768];
        // loadPalette also reads a PNG's own palette. Its entry 1 matches the unswapped image and
        // differs from the swapped one.
        cx.loadPalette("/ball1.png", own);
        assertEquals(rgb(own[3], own[4], own[5]), pixel(cx.bobs[71], 8, 8));
        assertNotEquals(pixel(cx.bobs[71], 8, 8), pixel(cx.bobs[70], 8, 8));

        // a PLTE chunk of 48 colours: its length's low byte (144) is over 127
        cx.loadBobEncoded(72, "/palette48", palette, 1);
        assertEquals(rgb(act[3], act[4], act[5]), pixel(cx.bobs[72], 1, 1));
        cx.loadPalette("/palette48.png", own);
        // Entry 1 of palette48.png is read back as 250, 10, 20. The cast keeps 250 as a byte.
        assertArrayEquals(new byte[] {(byte) 250, 10, 20}, new byte[] {own[3], own[4], own[5]});
    }

    @Test
    void recordStoreHelpersKeepRecordsAndTheMatch() {
        GameCanvas cx = g.Cx;
        assertFalse(cx.storeExists("probe"));
        cx.createStore("probe");
        // Record IDs start at 1. setRecord overwrites record 2, so the count stays 2.
        cx.addRecord("a");
        cx.addRecord("b");
        cx.setRecord("c", 2);
        assertEquals(2, GameCanvas.countRecords(cx.store));
        assertEquals("a", cx.getRecord(1));
        assertEquals("c", cx.getRecord(2));
        // After closeStore the store stays until deleteStore removes it.
        cx.closeStore();
        assertTrue(cx.storeExists("probe"));
        cx.deleteStore("probe");
        assertFalse(cx.storeExists("probe"));

        g.livello = 12;
        g.score = 3450;
        // Saving twice still leaves two records, so a save replaces the old one. loadMatch then
        // restores livello 12 and score 3450.
        g.saveMatch();
        g.saveMatch();
        g.livello = 1;
        g.score = 0;
        g.loadMatch();
        assertEquals(12, g.livello);
        assertEquals(3450, g.score);
        cx.createStore("bubblematch");
        assertEquals(2, GameCanvas.countRecords(cx.store), "a new save replaces the old one");
        cx.closeStore();
    }

    private static int rgb(byte r, byte gr, byte b) {
        // The & 0xFF masks undo sign extension, so byte -6 gives 250. Alpha is set fully opaque.
        return 0xFF000000 | (r & 0xFF) << 16 | (gr & 0xFF) << 8 | (b & 0xFF);
    }

    private static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        // Reads the single pixel at (x, y) with a scan length of 1.
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0];
    }
}
