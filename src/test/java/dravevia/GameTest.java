/*
 * Drives whole games on a freshly started MIDlet using Phone's simulated key presses, then asserts
 * on MainPRG's public fields, the record store and the SoundManager slots. Each test starts from
 * Phone.atMenu, and the shared AfterEach ends that game loop, so no MIDlet outlives its test. Just
 * before a shot, Phone.board rewrites the rows so the outcome does not depend on the level file's
 * layout. Phone.shoot forces the ball's type and a 90-degree aim.
 */
package dravevia;

import static dravevia.Phone.DOWN;
import static dravevia.Phone.SELECT;
import static dravevia.Phone.SOFT_LEFT;
import static dravevia.Phone.SOFT_RIGHT;
import static dravevia.Phone.UP;
import static dravevia.Phone.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** What a player does in a game, Puzzle and Arcade, each through the running game. */
class GameTest {

    private Phone phone;

    @AfterEach
    void endGame() {
        // Sets ExitApp and joins the game thread for up to ten seconds, so the next test's host
        // starts on its own.
        phone.end();
    }

    @Test
    void puzzleStartsLevelOneBurstsAMatchAndAClearedBoardSavesAndLoadsLevelTwo() throws Exception {
        phone = Phone.atMenu();
        phone.play(1);
        assertEquals("puzzle", phone.game.modalità);
        assertEquals(1, phone.game.livello);
        phone.assertLayout("/level1.lv");

        // Row 0 gets two colour-1 balls. The shot adds a third, and the test expects them to burst
        // for 3 × 10 = 30 points and, with the board then empty, to set finish.
        phone.board("00011000");
        phone.shoot(1);
        assertEquals(30, phone.game.score);
        assertTrue(phone.game.finish);

        // The check on animCompleted below 100 separates the freshly loaded level 2 from the
        // finished level 1. awaitShooting then waits for it to reach 100 again.
        await("level 2", () -> phone.game.livello == 2 && phone.game.animCompleted < 100);
        phone.awaitShooting();
        phone.assertLayout("/level2.lv");
        // The save is expected as two string records: record 1 holds livello and record 2 holds
        // the score.
        RecordStore saved = RecordStore.openRecordStore("bubblematch", false);
        assertEquals("2", new String(saved.getRecord(1)));
        assertEquals("30", new String(saved.getRecord(2)));
        saved.closeRecordStore();
    }

    @Test
    void aSavedGameAsksToContinueYesResumesItAndNoStartsLevelOne() throws Exception {
        phone = Phone.atMenu();
        phone.game.livello = 7;
        phone.game.score = 1230;
        // Writes livello 7 and score 1230 straight from the fields, so the menu flow finds a save
        // without playing up to level 7.
        phone.game.saveMatch();

        phone.menuTo(1);
        // The first SELECT opens the mode menu and the second picks its current item. Because a
        // save exists, the continue question is expected in place of a level.
        phone.press(SELECT);
        phone.press(SELECT);
        await("continue question", () -> "askcontinue".equals(phone.game.form));
        phone.press(SELECT);
        phone.awaitShooting();
        assertEquals(7, phone.game.livello);
        assertEquals(1230, phone.game.score);
        phone.assertLayout("/level7.lv");

        // SOFT_RIGHT asks to leave. UP moves to the other answer and SELECT is expected to reach
        // the main menu.
        phone.press(SOFT_RIGHT);
        phone.press(UP);
        phone.press(SELECT);
        await("main menu", () -> "menu".equals(phone.game.form));
        phone.menuTo(1);
        phone.press(SELECT);
        phone.press(SELECT);
        await("continue question", () -> "askcontinue".equals(phone.game.form));
        // DOWN picks the second answer, which is expected to start at level 1 with score 0 and to
        // delete the save.
        phone.press(DOWN);
        phone.press(SELECT);
        phone.awaitShooting();
        assertEquals(1, phone.game.livello);
        assertEquals(0, phone.game.score);
        assertFalse(phone.game.Cx.storeExists("bubblematch"));
    }

    @Test
    void arcadeAddsRandomRowsAndItsLevelAndSceneryRiseWithTheScore() throws Exception {
        phone = Phone.atMenu();
        phone.play(2);
        assertEquals("normal", phone.game.modalità);
        assertEquals(1, phone.game.livello);
        phone.assertLayout("/level0.lv");
        assertTrue(phone.game.soundPlayer.isPlaying(6), "the Arcade music");

        phone.board("23211323");
        // With 4000 set first, the burst of three brings the score to 4030. The checkLevel table
        // in RulesTest gives 2000 points a level, so 4030 gives level 3.
        phone.game.score = 4000;
        phone.shoot(1);
        assertEquals(4030, phone.game.score);
        assertEquals(3, phone.game.livello);
        await("the scenery of level 3", () -> phone.game.backgroundIndex == 1 && phone.game.ballSetIndex == 1);

        // One shot short of maxTiri makes the next shot the one that adds a row and sets tiri back
        // to 0.
        phone.game.tiri = phone.game.maxTiri - 1;
        phone.shoot(2);
        assertEquals(0, phone.game.tiri);
        // The second ball fills the gap left by the burst. The new row then pushes the old row 0
        // down to row 1, and a random row with colours 1 to 5 takes row 0.
        assertEquals("23202323", phone.row(1));
        assertTrue(phone.row(0).matches("[1-5]{8}"), phone.row(0));
    }

    @Test
    void leftSoftKeyPausesAndResumesAndRightSoftKeyInPauseTogglesSound() {
        phone = Phone.atMenu();
        phone.play(1);
        phone.press(SOFT_LEFT);
        await("pause", () -> "pause".equals(phone.game.form));
        // In pause, SOFT_RIGHT toggles sound instead of asking to leave, and label 2 follows the
        // setting.
        phone.press(SOFT_RIGHT);
        assertFalse(phone.game.Cx.soundOn);
        assertEquals("Sound Off", phone.game.Cx.labels[2]);
        phone.press(SOFT_LEFT);
        await("game", () -> "game".equals(phone.game.form));
    }

    @Test
    void rightSoftKeyAsksToLeaveNoGoesBackAndYesGoesToTheMenu() {
        phone = Phone.atMenu();
        phone.play(1);
        phone.press(SOFT_RIGHT);
        assertTrue(phone.game.askExit);
        // SELECT right after the question opens takes the default answer, which keeps the game
        // running.
        phone.press(SELECT);
        assertFalse(phone.game.askExit);
        assertEquals("game", phone.game.form);

        phone.press(SOFT_RIGHT);
        phone.press(UP);
        phone.press(SELECT);
        await("main menu", () -> "menu".equals(phone.game.form));
        assertFalse(phone.game.askExit);
    }

    @Test
    void aBallOnTheLastRowEndsTheGameAndTheAnswerRestartsOrLeaves() {
        phone = Phone.atMenu();
        phone.play(1);
        gameOver();
        // After game over, SELECT on the first answer is expected to restart Puzzle at level 1
        // with score 0.
        phone.press(SELECT);
        await("a new game", () -> "game".equals(phone.game.form) && !phone.game.gameover);
        phone.awaitShooting();
        assertEquals("puzzle", phone.game.modalità);
        assertEquals(1, phone.game.livello);
        assertEquals(0, phone.game.score);

        gameOver();
        // DOWN then SELECT takes the other game-over answer, back to the main menu.
        phone.press(DOWN);
        phone.press(SELECT);
        await("main menu", () -> "menu".equals(phone.game.form));
    }

    @Test
    void musicFollowsTheScreenOnlyWhileSoundIsOn() {
        phone = Phone.atMenu();
        // Slots follow SoundManager: 0 is the menu, 6 the level and 3 game over. Each new screen
        // is expected to stop the slot before it.
        await("menu theme", () -> phone.game.soundPlayer.isPlaying(0));
        phone.play(1);
        assertTrue(phone.game.soundPlayer.isPlaying(6));
        assertFalse(phone.game.soundPlayer.isPlaying(0));
        gameOver();
        assertTrue(phone.game.soundPlayer.isPlaying(3));
        assertFalse(phone.game.soundPlayer.isPlaying(6));
        phone.press(DOWN);
        phone.press(SELECT);
        await("menu theme again", () -> "menu".equals(phone.game.form) && phone.game.soundPlayer.isPlaying(0));
        assertFalse(phone.game.soundPlayer.isPlaying(3));

        // Item 2 of the main menu turns sound off.
        phone.menuTo(2);
        phone.press(SELECT);
        phone.play(1);
        // Gives the level music time to start, so the false check below does not pass just because
        // it ran too early.
        Phone.pause(300);
        assertFalse(phone.game.soundPlayer.isPlaying(6));
        gameOver();
        assertFalse(phone.game.soundPlayer.isPlaying(3));
    }

    @Test
    void theHostPausingTheMidletOrHidingTheCanvasPausesTheGame() {
        phone = Phone.atMenu();
        phone.play(1);
        MIDletAccess host = MIDletBridge.getMIDletAccess(phone.game);
        // Calls pauseApp through MicroEmulator's MIDletAccess, as the host does, and expects the
        // game's pause form.
        host.pauseApp();
        await("pause", () -> "pause".equals(phone.game.form));
        phone.press(SOFT_LEFT);
        await("game", () -> "game".equals(phone.game.form));

        // Making another Displayable current hides the canvas, which is also expected to pause the
        // game.
        phone.game.display.setCurrent(new Form("call"));
        await("pause", () -> "pause".equals(phone.game.form));
        phone.game.display.setCurrent(phone.game.Cx);
        phone.press(SOFT_LEFT);
        await("game", () -> "game".equals(phone.game.form));
    }

    /** A ball on the last row; the next shot lands and the game is over. */
    private void gameOver() {
        // Row 0 alternates colours 1 and 2, so a colour-4 ball makes no match. The colour-3 ball
        // put on row matrixMaxY is what the landing is expected to turn into game over, with
        // answer 1 selected.
        phone.board("12121212");
        phone.game.matrix[0][phone.game.matrixMaxY].type = 3;
        phone.shoot(4);
        assertTrue(phone.game.gameover);
        assertEquals(1, phone.game.menu);
    }
}
