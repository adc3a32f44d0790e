/*
 * Exercises the "single" save record across restarts. A friendly is saved from the pause menu and
 * continued in a new Harness. It is saved again and compared byte for byte with the first record,
 * then played to its end, which must delete the record. The other tests cover the confirmation
 * before a new friendly replaces a save, and Continue resuming the friendly once a new league has
 * replaced the league save.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** A friendly saved from the pause menu, continued after a restart, and the save's end. */
public class SaveTest {

    @Before
    public void freshStores() {
        Harness.clearStores();
    }

    /** Starts a friendly, then saves and quits it from the pause menu, back to the main menu. */
    private static void saveAFriendly(Harness h) throws Exception {
        // The first RIGHT_SOFT opens the pause menu, as the main test asserts through
        // board.paused, and the second saves and quits.
        startFriendly(h);
        h.press(Harness.RIGHT_SOFT);
        h.press(Harness.RIGHT_SOFT);
        h.until(3);
    }

    /** Main menu to kick-off of a friendly with the third formation, then plays until the clock runs. */
    private static void startFriendly(Harness h) throws Exception {
        h.choose(0);
        h.choose(1);
        h.until(10);
        h.choose(1);
        h.choose(3);
        h.press(Harness.FIRE);
        h.until(1);
        // Ticks until both mode and animState are zero, which these tests take as the point where
        // play is running.
        while (h.task.mode != 0 || h.task.animState != 0) {
            h.tick(1);
        }
    }

    @Test
    public void aFriendlySavedFromThePauseMenuContinuesAfterARestartAndItsEndDeletesTheSave() throws Exception {
        Harness h = Harness.toMainMenu();
        startFriendly(h);
        // Puts non-default values into board[390], board[391] and the clock, so the saved record
        // differs from a fresh kick-off. The ten ticks run before pausing.
        h.task.board[390] = 2;
        h.task.board[391] = 1;
        h.task.matchClock = 1200000;
        h.tick(10);
        h.press(Harness.RIGHT_SOFT);
        assertTrue("the pause menu is up", h.board.paused);
        h.press(Harness.RIGHT_SOFT);
        h.until(3);
        byte[] saved = Harness.record("single");
        h.exit();

        h = Harness.toMainMenu();
        assertEquals("Continue", h.row(0));
        h.choose(0);
        assertEquals(24, h.task.state);
        h.choose(1);
        // Waits for the loading match to reach matchStep 1, sleeping between ticks so the load can
        // progress.
        while (h.task.matchStep != 1) {
            h.tick(1);
            Thread.sleep(5);
        }
        Thread.sleep(1000); // the load takes its time: it must not reach the clock
        h.until(1);
        // Saving again must reproduce the first record byte for byte, so any field that the
        // continue path fails to restore shows up as a difference.
        h.task.saveSingleGame();
        assertArrayEquals("teams, score, clock, formation and positions are back", saved, Harness.record("single"));
        int clock = h.task.matchClock;
        h.tick(1);
        // at the default length the clock gains 16 a millisecond: the second's load would add 16,000
        assertTrue("the clock runs on from the saved time", h.task.matchClock - clock < 5000);

        // Finishing moves to state 23 and removes the record. After that, the main menu's row 0 is
        // back to "New game".
        h.finishMatch();
        assertEquals(23, h.task.state);
        assertEquals("the finished match deletes the save", null, Harness.record("single"));
        h.press(Harness.RIGHT_SOFT);
        h.until(3);
        assertEquals("New game", h.row(0));
        h.exit();
    }

    @Test
    public void aNewFriendlyOverASaveAsksFirst() throws Exception {
        Harness h = Harness.toMainMenu();
        saveAFriendly(h);
        h.choose(1);
        h.choose(1);
        // With a save present, the new-friendly path stops at state 45. RIGHT_SOFT (No) keeps the
        // record and returns to state 3, while LEFT_SOFT (Yes) deletes it and goes on to state 10.
        assertEquals("a save asks before a new friendly", 45, h.task.state);
        h.press(Harness.RIGHT_SOFT);
        assertEquals("No returns to the main menu", 3, h.task.state);
        assertFalse(Harness.record("single") == null);
        h.choose(1);
        h.choose(1);
        h.press(Harness.LEFT_SOFT);
        assertEquals("Yes goes on to the friendly", 10, h.task.state);
        assertEquals("and the save is gone", null, Harness.record("single"));
        h.exit();
    }

    @Test
    public void continueLeadsToTheFriendlyWhenItIsTheOnlySaveLeft() throws Exception {
        Harness h = Harness.toMainMenu();
        saveAFriendly(h);
        h.choose(1);
        h.choose(2);
        h.choose(1); // a new league, saved at once
        h.press(Harness.RIGHT_SOFT);
        h.press(Harness.RIGHT_SOFT);
        h.press(Harness.RIGHT_SOFT);
        h.choose(0);
        h.moveTo(2); // the league row of Continue is left selected
        h.press(Harness.RIGHT_SOFT);
        h.choose(1);
        h.choose(2);
        h.press(Harness.LEFT_SOFT); // Yes: a new league deletes the saved one
        h.press(Harness.RIGHT_SOFT);
        h.press(Harness.RIGHT_SOFT);
        h.choose(0);
        // After the league save has been replaced, Continue shows two rows. FIRE must resume the
        // friendly, gameType 0, even though the league row was left selected earlier.
        assertEquals(2, h.rows().length);
        h.press(Harness.FIRE);
        h.until(1);
        assertEquals("the friendly goes on", 0, h.task.gameType);
        h.exit();
    }
}
