package dravevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless host, presses its keys as the host does
 * (keyPressed, held, keyReleased) and waits on MainPRG's public fields.
 */
final class Phone {

    /**
     * Key codes as the host passes them to keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final MainPRG game;

    private Phone(MainPRG game) {
        this.game = game;
    }

    /** A new host with empty record stores, running the MIDlet. */
    static Phone start() {
        // The system class loader makes the MIDlet's MainPRG the test's own class, so the cast
        // below works and its fields can be read and set.
        Headless.main(new String[] {"--usesystemclassloader", "dravevia.MainPRG"});
        return new Phone((MainPRG) MIDletBridge.getCurrentMIDlet());
    }

    /** The MIDlet started again in the same host, over the same record stores. */
    static Phone restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return new Phone((MainPRG) MIDletBridge.getCurrentMIDlet());
    }

    /** Through the splash and the language screen (RIGHT pressed `turns` times) to the main menu. */
    Phone toMenu(int turns) {
        await("language screen", () -> game.Cx.langCount == 2 && game.Cx.langIndex == 1);
        // A short wait before the first key on the language screen.
        pause(300);
        for (int i = 0; i < turns; i++) {
            press(RIGHT);
        }
        press(SELECT);
        // It also waits for soundReady, so music checks begin with the sounds loaded.
        await("main menu", () -> game.soundReady && "menu".equals(game.form));
        return this;
    }

    static Phone atMenu() {
        return start().toMenu(0);
    }

    void press(int key) {
        // The key is held 250 ms so the game loop sees it down before release, then the game gets
        // 150 ms to act.
        game.Cx.keyPressed(key);
        pause(250);
        game.Cx.keyReleased(key);
        pause(150);
    }

    /** Moves through the current menu with DOWN until `item` is selected. */
    void menuTo(int item) {
        // Menus wrap, so 8 presses reach any item of a 5-item menu; otherwise the await fails
        // naming the item.
        for (int i = 0; i < 8 && game.menu != item; i++) {
            press(DOWN);
        }
        await("menu item " + item, () -> game.menu == item);
    }

    /** Play, then item 1 (Puzzle) or 2 (Arcade) of the mode menu; waits until the level message is over. */
    void play(int mode) {
        menuTo(1);
        press(SELECT);
        await("mode menu", () -> "menumode".equals(game.form));
        menuTo(mode);
        press(SELECT);
        awaitShooting();
    }

    void awaitShooting() {
        await("game ready to shoot", () -> "game".equals(game.form) && game.animCompleted >= 100
                && !game.shotBall.moving && !game.launching);
    }

    /** Empties the board, then fills rows from the top: one digit a cell, as in the level files. */
    void board(String... rows) {
        // Rows run to matrixMaxY inclusive and columns below matrixMaxX, so each string needs
        // matrixMaxX digits. Clearing falling stops balls from the old board from dropping.
        for (int y = 0; y <= game.matrixMaxY; y++) {
            for (int x = 0; x < game.matrixMaxX; x++) {
                game.matrix[x][y].type = y < rows.length ? rows[y].charAt(x) - '0' : 0;
                game.matrix[x][y].falling = false;
            }
        }
    }

    String row(int y) {
        StringBuilder s = new StringBuilder();
        for (int x = 0; x < game.matrixMaxX; x++) {
            s.append(game.matrix[x][y].type);
        }
        return s.toString();
    }

    /** The board holds the layout of a level file, row by row. */
    void assertLayout(String level) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(Phone.class.getResourceAsStream(level)))) {
            for (int y = 0; y <= game.matrixMaxY; y++) {
                // The file needs matrixMaxY + 1 lines; past its end readLine gives null and the
                // row fails.
                assertEquals(in.readLine(), row(y), level + " row " + y);
            }
        }
    }

    /** Shoots a ball of `type` straight up from the cannon and waits until it has landed. */
    void shoot(int type) {
        awaitShooting();
        game.shotBall.type = type;
        // 90 is straight up.
        game.aimer.angle = 90;
        // The shot count is taken before the press, so landing shows as a change in it. Game over
        // or a finished level also end the wait, since there it may not change.
        int shots = game.tiri;
        press(UP);
        await("ball landed", () -> !game.shotBall.moving && !game.launching
                && (game.tiri != shots || game.gameover || game.finish));
    }

    /** Ends the game loop, as the Exit item does, and waits for the MIDlet to be destroyed. */
    void end() {
        // The loop ends on ExitApp; after 10 s the test goes on whether or not it has.
        game.ExitApp = true;
        try {
            game.gameThread.join(10000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void await(String what, BooleanSupplier condition) {
        // Every wait gives up after 20 s and fails naming what it waited for.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
