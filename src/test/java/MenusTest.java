/*
 * Walks the menu screens by pressing keys and ticking the game task, asserting task.state numbers
 * and the rendered row texts. Every test begins with emptied record stores, so nothing stored by
 * earlier tests can change the rows. Where persistence matters, a second Harness is started and
 * shows what the first one stored. Tests end with h.exit().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start and the menu screens, through GameMidlet in the headless host. */
public class MenusTest {

    @Before
    public void freshStores() {
        Harness.clearStores();
    }

    @Test
    public void splashGivesWayToMainMenuAndExitEndsTheProgram() throws Exception {
        // until(n) waits for state n. The FIRE that skips the splash must not also select row 0,
        // which is checked after three more ticks.
        final Harness h = Harness.start();
        h.until(2);
        h.press(Harness.FIRE);
        h.until(3);
        h.tick(3);
        assertEquals("the key that skips the splash chooses no row", 3, h.task.state);
        assertEquals("New game", h.row(0));
        assertEquals(4, h.board.menuLength());
        assertNotNull(MIDletBridge.getMIDletContext(h.midlet));
        // RIGHT_SOFT is Exit on the main menu. The tick that handles it runs on a daemon thread
        // joined for at most 500 ms, so a tick that never returns cannot hang the test and does
        // not keep the JVM alive.
        h.board.keyPressed(Harness.RIGHT_SOFT);
        // the destroyed MIDlet's display no longer serves the tick's last repaint
        Thread tick = new Thread(new Runnable() {
            public void run() {
                h.task.run();
            }
        });
        tick.setDaemon(true);
        tick.start();
        tick.join(500);
        assertNull("Exit destroys the MIDlet", MIDletBridge.getMIDletContext(h.midlet));
    }

    @Test
    public void optionsAreKeptAcrossARestart() throws Exception {
        Harness h = Harness.toMainMenu();
        h.choose(1);
        assertEquals(5, h.task.state);
        String[] before = h.rows();
        // Choosing rows 1 to 6 in turn must leave the cursor on that row and change that row's
        // text compared with the snapshot taken on entry.
        for (int r = 1; r <= 6; r++) {
            h.choose(r);
            assertEquals(r, h.task.menuCursor);
            assertFalse("row " + r + " cycles", before[r].equals(h.row(r)));
        }
        String[] changed = h.rows();
        h.press(Harness.RIGHT_SOFT);
        h.until(3);
        Thread.sleep(300); // the options are saved on their own thread
        h.exit();

        // A second Harness reads what the first one stored, so every options row must match the
        // changed texts exactly.
        h = Harness.toMainMenu();
        h.choose(1);
        assertArrayEquals(changed, h.rows());
        h.exit();
    }

    /**
     * Delegates to JUnit's Object[] overload, since this file has no static import of
     * assertArrayEquals.
     */
    private static void assertArrayEquals(String[] a, String[] b) {
        org.junit.Assert.assertArrayEquals(a, b);
    }

    @Test
    public void helpScrollsToItsEndAndBack() throws Exception {
        Harness h = Harness.toMainMenu();
        h.choose(2);
        assertEquals(6, h.task.state);
        // end is the number of message lines that do not fit on the page; for example, 30 lines
        // with 20 fitting gives 10. Pressing DOWN end + 3 times must stop the cursor at end, and
        // pressing UP as often must stop it at 0, so the cursor is clamped at both ends.
        int end = h.board.messageLines() - h.board.linesFitting(165);
        assertTrue("the help text is longer than its page", end > 0);
        for (int i = 0; i < end + 3; i++) {
            h.press(Harness.DOWN);
        }
        assertEquals(end, h.task.menuCursor);
        for (int i = 0; i < end + 3; i++) {
            h.press(Harness.UP);
        }
        assertEquals(0, h.task.menuCursor);
        h.press(Harness.RIGHT_SOFT);
        assertEquals(3, h.task.state);
        h.exit();
    }

    @Test
    public void recordsShowTheTableAndTheStatistics() throws Exception {
        Harness h = Harness.toMainMenu();
        h.choose(3);
        assertEquals(25, h.task.state);
        h.choose(1);
        assertEquals(39, h.task.state);
        // With empty stores, row 1 of the table reads "Record r" for each cursor position r. A
        // DOWN past the fifth entry must leave the cursor at 5.
        for (int r = 1; r <= 5; r++) {
            h.moveTo(r);
            assertEquals("Record " + r, h.row(1));
        }
        h.press(Harness.DOWN);
        assertEquals("five entries", 5, h.task.menuCursor);
        h.press(Harness.RIGHT_SOFT);
        assertEquals(25, h.task.state);
        h.choose(2);
        assertEquals(41, h.task.state);
        // The statistics start from zero because the stores were cleared.
        assertEquals("Won: 0", h.row(3));
        h.press(Harness.RIGHT_SOFT);
        assertEquals(25, h.task.state);
        h.exit();
    }

    @Test
    public void newGameOpensTheFriendlySetUpToKickOff() throws Exception {
        Harness h = Harness.toMainMenu();
        h.choose(0);
        assertEquals(4, h.task.state);
        h.choose(1);
        assertEquals(10, h.task.state);
        // board[407] is read before opening the team list. The list, a heading and 33 teams, must
        // leave out that team's name.
        int other = h.task.board[407];
        h.choose(2);
        assertEquals(28, h.task.state);
        assertEquals("heading and 33 teams", 34, h.board.menuLength());
        String otherName = h.board.getText(h.task.teamNameId(other));
        for (int i = 1; i < 34; i++) {
            assertFalse("the other side's team is left out", otherName.equals(h.row(i)));
        }
        // Moving to the last row has to scroll the list. FIRE there must store that team in
        // board[406], which is checked by comparing names.
        h.moveTo(33);
        assertTrue("the long list scrolled", h.board.menuOffset > 0);
        String mine = h.row(33);
        h.press(Harness.FIRE);
        assertEquals(10, h.task.state);
        assertEquals(mine, h.board.getText(h.task.teamNameId(h.task.board[406])));
        h.choose(3);
        assertEquals(27, h.task.state);
        h.choose(1);
        assertEquals(10, h.task.state);
        h.choose(1);
        assertEquals(12, h.task.state);
        assertEquals(4, h.board.menuLength());
        h.choose(2);
        assertEquals(26, h.task.state);
        h.exit();
    }
}
