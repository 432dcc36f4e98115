/*
 * Checks a fresh MIDlet's start sequence and its main menu using Phone's key presses. It reads
 * form names, menu indexes, label texts and page counts from the running game. Each test starts
 * its own host, and the AfterEach ends its game loop. Page expectations come from line counts of
 * the shipped text files, not fixed numbers.
 */
package dravevia;

import static dravevia.Phone.DOWN;
import static dravevia.Phone.RIGHT;
import static dravevia.Phone.SELECT;
import static dravevia.Phone.SOFT_RIGHT;
import static dravevia.Phone.UP;
import static dravevia.Phone.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** What a player does at the start and in the main menu, each through the running game. */
class MenuTest {

    private Phone phone;

    @AfterEach
    void endGame() {
        phone.end();
    }

    @Test
    void startShowsSplashThenLanguageChoiceThenLoadsTheMenu() throws Exception {
        List<String> forms = new ArrayList<>();
        phone = Phone.start();
        // A background thread samples form every 2 ms and records each change, because the splash
        // and loading forms pass too quickly to check afterwards. It stops once the menu shows
        // with sound ready, and join makes the list visible here.
        Thread watcher = new Thread(() -> {
            while (!"menu".equals(phone.game.form) || !phone.game.soundReady) {
                String form = phone.game.form;
                if (forms.isEmpty() || !forms.get(forms.size() - 1).equals(form)) {
                    forms.add(form);
                }
                Phone.pause(2);
            }
        });
        watcher.start();
        // The language screen is recognised by two languages with index 1 selected, before any
        // labels are loaded.
        await("language screen", () -> phone.game.Cx.langCount == 2 && phone.game.Cx.langIndex == 1);
        assertNull(phone.game.Cx.labels[1]);
        // Waits as Phone.toMenu does before the first key.
        Phone.pause(300);
        // RIGHT moves to language 2, whose label texts are checked once the menu shows.
        phone.press(RIGHT);
        assertEquals(2, phone.game.Cx.langIndex);
        phone.press(SELECT);
        // The join is bounded at 20 seconds, and the assertions print the recorded form sequence
        // if the menu never came.
        watcher.join(20000);

        // Entry 0 is whatever form was current when the watcher began, so the splash fade is
        // expected second, with loading after it.
        assertEquals("fade", forms.get(1), "the splash runs first: " + forms);
        assertTrue(forms.indexOf("loading") > 1, "then the loading bar: " + forms);
        assertEquals("menu", phone.game.form);
        assertEquals("Gioca", phone.game.Cx.labels[1]);
        assertEquals("Sì", phone.game.Cx.labels[11]);
        assertEquals("Riprendere la partita?", phone.game.Cx.labels[24]);
    }

    @Test
    void upAndDownCycleTheMainMenuAndWrapAround() {
        phone = Phone.atMenu();
        assertEquals(2, phone.game.menu);
        // The menu opens on item 2. DOWN gives 3, 4 and 5, then wraps to 1 and 2, and two UPs from
        // 2 wrap back to 5.
        int[] downs = {3, 4, 5, 1, 2};
        for (int item : downs) {
            phone.press(DOWN);
            assertEquals(item, phone.game.menu);
        }
        phone.press(UP);
        phone.press(UP);
        assertEquals(5, phone.game.menu);
    }

    @Test
    void soundTurnsOffFromTheMenuAndStaysOffAfterARestart() {
        phone = Phone.atMenu();
        assertEquals("Sound On", phone.game.Cx.labels[2]);
        await("menu theme", () -> phone.game.soundPlayer.isPlaying(0));

        phone.menuTo(2);
        phone.press(SELECT);
        assertEquals("Sound Off", phone.game.Cx.labels[2]);
        assertFalse(phone.game.soundPlayer.isPlaying(0));

        phone.menuTo(5);
        // Exit, then accept the question. The MIDlet must end before the host is reused.
        phone.press(SELECT);
        phone.press(SELECT);
        await("the MIDlet to end", () -> !phone.game.gameThread.isAlive());

        // restart keeps the host and its record stores, so the Off setting is expected to survive.
        // toMenu(0) keeps language 1.
        phone = Phone.restart().toMenu(0);
        assertEquals("Sound Off", phone.game.Cx.labels[2]);
        // Leaves time for the menu theme to start if it were going to.
        Phone.pause(500);
        assertFalse(phone.game.soundPlayer.isPlaying(0));
    }

    @Test
    void helpOpensTheChosenLanguagesTextAndClosesOnAKey() throws Exception {
        phone = Phone.start().toMenu(1);
        phone.menuTo(3);
        phone.press(SELECT);
        // For language 2 the help must need at least one page per line of help_2.txt and more than
        // lang_2.txt has lines. This separates it from the label file.
        int help = lines("/help_2.txt");
        int lang = lines("/lang_2.txt");
        await("the help text, longer than one screen",
                () -> "view".equals(phone.game.form) && phone.game.Cx.pageCount >= help && phone.game.Cx.pageCount > lang);
        phone.press(SOFT_RIGHT);
        await("back to the menu", () -> "menu".equals(phone.game.form));
    }

    @Test
    void aboutOpensTheAboutTextAndClosesOnAKey() throws Exception {
        phone = Phone.atMenu();
        phone.menuTo(4);
        phone.press(SELECT);
        int about = lines("/about_1.txt");
        // The page count is expected to equal the line count of about_1.txt.
        await("the about text", () -> "view".equals(phone.game.form) && phone.game.Cx.pageCount == about);
        phone.press(SELECT);
        await("back to the menu", () -> "menu".equals(phone.game.form));
    }

    @Test
    void exitAsksAndNoReturnsToTheMenuWhileYesEndsTheMidlet() {
        phone = Phone.atMenu();
        phone.menuTo(5);
        phone.press(SELECT);
        // The exit question opens on answer 1. DOWN then SELECT takes the other answer, which
        // returns to the menu with item 5 still selected.
        assertTrue(phone.game.askExit);
        assertEquals(1, phone.game.menu);
        phone.press(DOWN);
        phone.press(SELECT);
        assertFalse(phone.game.askExit);
        assertEquals("menu", phone.game.form);
        assertEquals(5, phone.game.menu);

        // The two SELECTs reopen the question and take answer 1. The ended MIDlet must no longer
        // be the bridge's current one.
        phone.press(SELECT);
        phone.press(SELECT);
        await("the MIDlet to end", () -> !phone.game.gameThread.isAlive());
        assertNotSame(phone.game, MIDletBridge.getCurrentMIDlet());
    }

    /** The lines of a shipped text file (each ends in CRLF). */
    static int lines(String name) throws Exception {
        int count = 0;
        try (InputStream in = MenuTest.class.getResourceAsStream(name)) {
            // Counts '\n' bytes, so with CRLF endings each line, the last one included, counts
            // once. A final line without a newline would not be counted.
            for (int b = in.read(); b >= 0; b = in.read()) {
                if (b == '\n') {
                    count++;
                }
            }
        }
        return count;
    }
}
