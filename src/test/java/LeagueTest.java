/*
 * Plays league seasons through GameMidlet with the Harness: a season is set up, saved and
 * reloaded, and each of its seven rounds is played with the score written straight into the task's
 * board. The test sums every round's results itself and checks the table the game shows against
 * those sums. After round 1 the game is restarted to check the fixture and table come back, and at
 * the end the saved last round is put back again and again to end the season at chosen places,
 * filling the records list. Other tests save a match from the pause menu and load an unreadable
 * save.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;

/** A league season: fixtures, round results, the table, its save, the final place and the records. */
public class LeagueTest {

    @Before
    public void freshStores() {
        Harness.clearStores();
    }

    /** Fixture page 15 to the result page 23: formation, kick-off, a match ended by running the clock out. */
    static void playMatch(Harness h, int goalsFor, int goalsAgainst) throws Exception {
        // FIRE on the fixture page (15) opens state 12, two more FIREs pass the formation and kick
        // off, and once in play (state 1) the score goes into board[390] and board[391] before the
        // clock is run out to the result page, state 23.
        h.press(Harness.FIRE);
        assertEquals(12, h.task.state);
        h.press(Harness.FIRE);
        h.press(Harness.FIRE);
        h.until(1);
        h.task.board[390] = goalsFor;
        h.task.board[391] = goalsAgainst;
        h.finishMatch();
        assertEquals(23, h.task.state);
    }

    /** Continue, League from the main menu, to the state the load leads to. */
    static void continueLeague(Harness h, int state) throws Exception {
        // Row 0 of the main menu, then the last row of the next list; the expected state depends
        // on the save: 15 between rounds, 1 for a saved match, 22 for an unreadable one.
        h.choose(0);
        h.choose(h.rows().length - 1);
        h.until(state);
    }

    @Test
    public void aSeasonRunsThroughItsRoundsTableAndSaveToTheRecords() throws Exception {
        Harness h = Harness.toMainMenu();
        // New game, then row 2 for the league set-up, state 13.
        h.choose(0);
        h.choose(2);
        assertEquals(13, h.task.state);
        // Row 2 opens the team list; the team at row 5 is picked and must then show at row 3 of
        // the set-up page.
        h.choose(2);
        h.moveTo(5);
        String team = h.row(5);
        h.press(Harness.FIRE);
        assertEquals(13, h.task.state);
        assertEquals(team, h.row(3));
        h.choose(1);
        // Saved before its first round: Continue, League, Back shows the table of the eight teams.
        ((Thread) h.taskField("worker")).join();
        // Joining worker makes sure the save thread has finished before the midlet exits and a new
        // one starts.
        h.exit();
        h = Harness.toMainMenu();
        continueLeague(h, 15);
        // RIGHT_SOFT on the fixture page (15) opens the table (18), with the title at row 0 and
        // the teams at rows 1 to 8.
        h.press(Harness.RIGHT_SOFT);
        assertEquals(18, h.task.state);
        // A set of the eight names proves no team appears twice.
        assertEquals("eight different teams", 8, new HashSet<String>(Arrays.asList(h.rows()).subList(1, 9)).size());
        h.press(Harness.FIRE);
        // Points, goals for and goals against per team name, summed from every round's results, to
        // check the table against.
        Map<String, int[]> sums = new HashMap<String, int[]>();
        for (int round = 1; round <= 7; round++) {
            assertEquals(15, h.task.state);
            assertEquals("Match " + round + " of 7", h.row(0));
            assertEquals(team, h.row(1));
            String opponent = h.row(2);
            // Our goals follow round % 3 against one conceded, so rounds 1 to 7 give 1-1, 2-1,
            // 0-1, 1-1, 2-1, 0-1, 1-1: draws, wins and losses.
            playMatch(h, round % 3, 1);
            // FIRE on the result page lists the round's four results, state 17.
            h.press(Harness.FIRE);
            assertEquals(17, h.task.state);
            assertEquals("Round " + round, h.row(0));
            assertEquals("four fixtures", 5, h.rows().length);
            boolean ours = false;
            for (int i = 1; i <= 4; i++) {
                // A row reads "home h-a away", so splitting on single spaces gives the two names
                // and the score; team names must hold no space for this parse.
                String[] r = h.row(i).split(" ");
                String[] goals = r[1].split("-");
                // Each match counts for both teams, with the score reversed for the away side.
                add(sums, r[0], Integer.parseInt(goals[0]), Integer.parseInt(goals[1]));
                add(sums, r[2], Integer.parseInt(goals[1]), Integer.parseInt(goals[0]));
                ours |= h.row(i).equals(team + " " + (round % 3) + "-1 " + opponent);
            }
            assertTrue("our match is among them: " + h.rows()[1], ours);
            // FIRE moves on to the table, which must match the sums so far.
            h.press(Harness.FIRE);
            assertEquals(18, h.task.state);
            checkTable(h, sums);
            // After round 1 only: the next fixture and the table are captured, the game is
            // restarted, and both must come back unchanged from the save.
            if (round == 1) {
                h.press(Harness.FIRE);
                String[] fixture = h.rows();
                h.press(Harness.RIGHT_SOFT);
                String[] table = h.rows();
                ((Thread) h.taskField("worker")).join(); // the round was saved on its own thread
                h.exit();
                h = Harness.toMainMenu();
                continueLeague(h, 15);
                assertArrayEquals("the next fixture is back", fixture, h.rows());
                h.press(Harness.RIGHT_SOFT);
                assertArrayEquals("the table is back", table, h.rows());
            }
            // After round 7 the table stays on screen, because FIRE there ends the season in the
            // loop below.
            if (round < 7) {
                h.press(Harness.FIRE);
            }
        }
        // The last table ends the season; its save is put back to end it again at other places.
        ((Thread) h.taskField("worker")).join();
        // The save written after the last round; putting it back restores the season at its final
        // table, so each pass below ends the same season again.
        byte[] lastRound = Harness.record("league");
        // Parallel arrays: places[k] is the 0-based final place forced on pass k and recordRows[k]
        // the records row it must reach, 0 meaning no record; pass 0 forces fourth place, which
        // becomes Record 1, and pass 1 forces second, which goes above it as Record 1.
        int[] places = {3, 1, 2, 0, 3, 2, 7};
        int[] recordRows = {1, 1, 2, 1, 4, 3, 0};
        for (int k = 0; k < places.length; k++) {
            assertEquals(18, h.task.state);
            int i = 0;
            while (h.task.board[474 + i] != 0) { // our team is league slot 0
                i++;
            }
            // Swaps our 0 with the entry at index places[k], so our slot lands at that place;
            // places[k] 3 puts us fourth.
            h.task.board[474 + i] = h.task.board[474 + places[k]];
            h.task.board[474 + places[k]] = 0;
            h.press(Harness.FIRE);
            assertEquals(20, h.task.state);
            // Places after fourth share fourth's message and icon: 0-based place 7 gives message
            // 36 + 3 and icon 3.
            int shown = Math.min(places[k], 3);
            assertEquals("place message", 36 + shown, field(h.board, "message"));
            assertEquals("place icon", shown, field(h.board, "icon"));
            h.press(Harness.FIRE);
            // Only pass 6, eighth place, makes no record and ends at state 2 without the records
            // page.
            if (recordRows[k] == 0) {
                assertEquals("no record: back to the start", 2, h.task.state);
                break;
            }
            // State 43, then FIRE to the records list, 39, reached once loading has finished.
            assertEquals(43, h.task.state);
            h.press(Harness.FIRE);
            h.until(39);
            assertEquals("Record " + recordRows[k], h.row(1));
            assertEquals("Position: " + (places[k] + 1), h.row(2));
            // The finished season is replaced by the saved last round, so the restart continues at
            // the final table of the same season.
            Harness.putRecord("league", lastRound);
            Thread.sleep(300); // the records are saved on their own thread
            h.exit();
            h = Harness.toMainMenu();
            continueLeague(h, 15);
            h.press(Harness.RIGHT_SOFT);
        }
        // Positions 4, 2, 3, 1, 4, 3 enter at the rows recordRows gives, making 1, 2, 3, 3, 4, 4
        // before only five are kept; the eighth place was never added.
        int[] best = {1, 2, 3, 3, 4};
        for (int r = 0; r < 5; r++) {
            assertEquals("the five best places, in order; the last row dropped", best[r], h.task.getRecord(r)[0]);
        }
        h.exit();
    }

    @Test
    public void aLeagueMatchSavedFromThePauseMenuResumesAfterARestart() throws Exception {
        Harness h = Harness.toMainMenu();
        h.choose(0);
        h.choose(2);
        // Starts the season without picking a team; the three FIREs go from the fixture page
        // through the formation to kick-off.
        h.choose(1);
        h.press(Harness.FIRE);
        h.press(Harness.FIRE);
        h.press(Harness.FIRE);
        h.until(1);
        // Waits for open play with no banner, so the match is saved during play and not during the
        // kick-off sequence.
        while (h.task.mode != 0 || h.task.animState != 0) {
            h.tick(1);
        }
        h.task.board[390] = 1;
        // 1500000 ms is 25 minutes, partway through the first half, so a 1-0 match in progress is
        // saved.
        h.task.matchClock = 1500000;
        h.tick(10);
        // The first RIGHT_SOFT pauses; the second leaves through the pause menu to the main menu,
        // state 3, with the match saved.
        h.press(Harness.RIGHT_SOFT);
        h.press(Harness.RIGHT_SOFT);
        h.until(3);
        byte[] saved = Harness.record("league");
        // New game, League: with a save present the game asks first (state 16), and No keeps the
        // save.
        h.choose(1);
        h.choose(2);
        assertEquals("a saved league asks before a new one", 16, h.task.state);
        h.press(Harness.RIGHT_SOFT);
        assertEquals("No returns to the main menu", 3, h.task.state);
        h.exit();

        h = Harness.toMainMenu();
        // Continue lands straight in the match, state 1, and saving again at once must write the
        // same bytes, so the load restored every saved value.
        continueLeague(h, 1);
        h.task.saveLeague();
        assertArrayEquals("the table and the match block are back", saved, Harness.record("league"));
        h.finishMatch();
        ((Thread) h.taskField("worker")).join(); // the round is saved on its own thread
        h.press(Harness.FIRE);
        assertEquals("Round 1", h.row(0));
        // RIGHT_SOFT leaves the round results for state 4, where row 2 asks about a new league
        // again (16).
        h.press(Harness.RIGHT_SOFT);
        assertEquals(4, h.task.state);
        h.choose(2);
        assertEquals(16, h.task.state);
        h.press(Harness.LEFT_SOFT);
        assertEquals("Yes starts a new league", 13, h.task.state);
        // Yes deletes the save's record, so record finds none and returns null.
        assertEquals("and deletes the saved one", null, Harness.record("league"));
        h.exit();
    }

    @Test
    public void aLeagueSaveThatCannotBeReadShowsTheError() throws Exception {
        Harness h = Harness.toMainMenu();
        // Three arbitrary bytes replace the league save while the midlet runs, so the next
        // Continue cannot read it.
        Harness.putRecord("league", new byte[] {1, 2, 3});
        h.exit();
        h = Harness.toMainMenu();
        // The failed load shows state 22 with "Error"; FIRE there returns to the main menu.
        continueLeague(h, 22);
        assertEquals("Error", h.row(0));
        h.press(Harness.FIRE);
        h.until(3);
        assertEquals("New game", h.row(0));
        h.exit();
    }

    /** A private int of the Board: the page's message id and icon are drawn, not listed. */
    private static int field(Object o, String name) throws Exception {
        // Only fields declared in the object's own class are found, and getInt needs an int field.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    /**
     * One match for one team: 3 points for a win, 1 for a draw, 0 for a loss, plus goals; a 1-1
     * adds {1, 1, 1} and a 2-1 win {3, 2, 1}.
     */
    private static void add(Map<String, int[]> sums, String team, int goalsFor, int goalsAgainst) {
        int[] s = sums.get(team);
        if (s == null) {
            // A team gets zeroed sums the first time it appears.
            sums.put(team, s = new int[3]);
        }
        s[0] += goalsFor > goalsAgainst ? 3 : goalsFor == goalsAgainst ? 1 : 0;
        s[1] += goalsFor;
        s[2] += goalsAgainst;
    }

    /** Table rows "name  points pts  for-against": all eight teams, their sums, by points then difference. */
    private static void checkTable(Harness h, Map<String, int[]> sums) {
        assertEquals("League table", h.row(0));
        assertEquals("eight teams", 9, h.rows().length);
        assertEquals(8, sums.size());
        // MAX_VALUE lets the first row pass the order check whatever its points.
        int lastPoints = Integer.MAX_VALUE, lastDifference = 0;
        for (int i = 1; i <= 8; i++) {
            // Splitting on runs of spaces gives name, points, "pts" and for-against, so r[3] holds
            // the goals.
            String[] r = h.row(i).split("\\s+");
            int[] s = sums.get(r[0]);
            String[] goals = r[3].split("-");
            assertArrayEquals(h.row(i), s, new int[] {Integer.parseInt(r[1]), Integer.parseInt(goals[0]),
                    Integer.parseInt(goals[1])});
            // A team level on points with the row above must not have a larger goal difference;
            // rows equal on both may come in either order.
            assertTrue("ranked by points, then goal difference: " + h.row(i),
                    s[0] < lastPoints || s[0] == lastPoints && s[1] - s[2] <= lastDifference);
            lastPoints = s[0];
            lastDifference = s[1] - s[2];
        }
    }
}
