/*
 * Checks match play in the headless host: some tests kick off a friendly through the menus, others
 * only start the game and call GameLoopTask's physics and steering methods directly on positions
 * set in its board. Positions in board carry 5 fraction bits, so a pixel value x is written as x
 * << 5, and ballAt places player 9 and gives it the ball before a launch. The tests then tick or
 * call updatePhysics a bounded number of times and check mode, score, banner and which side
 * restarts. The After method exits the midlet, so each test starts a fresh one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A friendly match through GameMidlet in the headless host, and the rules it rests on. */
public class MatchTest {

    /**
     * The centre spot in board units: 133 << 5 = 4256 and 177 << 5 = 5664.
     */
    private static final int CENTRE_X = 133 << 5, CENTRE_Y = 177 << 5;

    /**
     * Set by kickOff or Harness.start and read by exit after each test.
     */
    private Harness h;

    @Before
    public void freshStores() {
        Harness.clearStores();
    }

    @After
    public void exit() {
        if (h != null) h.exit();
    }

    /** Main menu, New game, Friendly, both teams, formation 4-3-3, Start: the match (state 1). */
    private GameLoopTask kickOff() throws Exception {
        h = Harness.toMainMenu();
        h.choose(0);
        h.choose(1);
        h.choose(2);
        h.choose(5);
        h.choose(3);
        h.choose(7);
        h.choose(1);
        h.choose(2);
        // LEFT_SOFT on the last set-up page starts the match; until(1) waits out the loading.
        h.press(Harness.LEFT_SOFT);
        h.until(1);
        return h.task;
    }

    /** Puts player 9 of side 0 at (x, y) px with the ball 4 px above it, touched by side. */
    private static void ballAt(GameLoopTask t, int x, int y, int side) {
        // board[9] and board[41] are player 9's x and y, since player i's x sits at board[i] and
        // its y at board[32 + i], as the other tests use them.
        t.board[9] = x << 5;
        t.board[41] = y << 5;
        t.giveBall(9, 0, side);
    }

    /** Ticks until the goal, half-time or full-time banner is over. */
    private void endBanner(GameLoopTask t) {
        // Bounded at 300 ticks, so a banner that never ends fails the test instead of hanging it.
        for (int i = 0; t.animState != 0; i++) {
            assertTrue("the banner ends", i < 300);
            h.tick(1);
        }
    }

    @Test
    public void friendlyIsPlayedToTheResultPage() throws Exception {
        GameLoopTask t = kickOff();
        // Our team's name, to compare with the result page later.
        String mine = h.board.getText(t.teamNameId(t.board[406]));
        assertEquals("4-3-3", 1, t.board[388]);
        for (int i = 0; i < 11; i++) {
            // At kick-off side 0 is below the centre line and side 1 above it.
            assertTrue("side 0 in the bottom half", t.board[32 + i] >= CENTRE_Y);
            assertTrue("side 1 in the top half", t.board[43 + i] <= CENTRE_Y);
        }
        // Ball near the top line at the centre x, between the posts, so side 0 scores.
        ballAt(t, 133, 52, 0);
        t.launch(0, 0, 0);
        // The loop stops at the first goal, so the banner and sound checked next are the goal's.
        for (int i = 0; i < 10 && t.board[390] == 0; i++) t.updatePhysics();
        assertEquals("goal for side 0", 1, t.board[390]);
        assertEquals("goal banner", 2, t.banner);
        assertEquals("goal sound /00.wav", 0, t.pendingSound);
        endBanner(t);
        // After the banner the ball waits on the centre spot in mode 1.
        assertEquals("kick-off wait", 1, t.mode);
        assertEquals(CENTRE_X, t.board[23]);
        assertEquals(CENTRE_Y, t.board[55]);
        assertEquals("the side that conceded kicks off", 1, t.possessionSide);

        // The clock runs out with the score still 1-0, so the result page shows our name and "1 -
        // 0".
        h.finishMatch();
        assertEquals(23, t.state);
        assertEquals(mine, h.row(1));
        assertEquals("1 - 0", h.row(5));
        h.press(Harness.RIGHT_SOFT);
        h.until(3);
        assertEquals("New game", h.row(0));
    }

    @Test
    public void directionIsQuantisedToEightWays() throws Exception {
        h = Harness.start();
        GameLoopTask t = h.task;
        ballAt(t, 133, 177, 0);
        t.updatePhysics();
        // Unit steps for directions 0 to 7 clockwise from up; y grows downwards, so up is dy -1.
        int[] dx = {0, 1, 1, 1, 0, -1, -1, -1}, dy = {-1, -1, 0, 1, 1, 1, 0, -1};
        // Each point lies 1280 units, 40 px, behind the ball along direction d, so the direction
        // back to the ball must be d.
        for (int d = 0; d < 8; d++) {
            // the direction from a point 40 px away towards the ball
            assertEquals(d, t.directionToBall(t.board[23] - dx[d] * 1280, t.board[55] - dy[d] * 1280));
        }
        assertEquals("a small slant stays straight up", 0, t.quantizeDirection(100, -10));
        assertEquals("twice as wide as high is sideways", 2, t.quantizeDirection(1280, -20));
    }

    @Test
    public void turningTakesOneStepTheShortWay() throws Exception {
        h = Harness.start();
        GameLoopTask t = h.task;
        // Directions wrap mod 8: from 7 towards 1 and from 1 towards 7 the short way passes 0, one
        // step each call.
        assertEquals(0, t.turnToward(7, 1));
        assertEquals(0, t.turnToward(1, 7));
        // From 4 to 0 both ways are four steps; the result 3 shows the tie turns back through 3.
        assertEquals("half a turn goes back", 3, t.turnToward(4, 0));
        // Already facing the target, it stays.
        assertEquals(2, t.turnToward(2, 2));
    }

    @Test
    public void ballBouncesLowerAndRollsToRest() throws Exception {
        h = Harness.start();
        GameLoopTask t = h.task;
        ballAt(t, 40, 177, 0);
        // Power 150 in direction 2, to the right, from x 40.
        t.launch(150, 2, 0);
        int bounces = 0, top = 0, lastTop = Integer.MAX_VALUE, x = t.board[23], step = Integer.MAX_VALUE;
        for (int i = 0; i < 60; i++) {
            // A bounce is counted when height drops from above 0 to 0; top is the highest point
            // since the last bounce.
            int h0 = t.ballHeight;
            t.updatePhysics();
            if (t.ballHeight > top) top = t.ballHeight;
            if (h0 > 0 && t.ballHeight == 0) {
                // lastTop starts at MAX_VALUE, so the first bounce always passes.
                assertTrue("each bounce under half the last", top * 2 < lastTop);
                lastTop = top;
                top = 0;
                bounces++;
            }
            // s is the ball's x step in this update, which must never grow.
            int s = t.board[23] - x;
            assertTrue("friction never speeds the ball up", s <= step);
            step = s;
            x = t.board[23];
        }
        assertTrue(bounces >= 3);
        // After 60 updates the ball has stopped and play is open again.
        assertEquals("at rest", 0, step);
        assertEquals("stopped on the pitch", 0, t.mode);
    }

    @Test
    public void overTheSideLineIsAThrowInForTheOtherSide() throws Exception {
        GameLoopTask t = kickOff();
        // Ball at x 30 near the left side line, launched left (direction 6) with power 60 by side
        // 0.
        ballAt(t, 30, 200, 0);
        t.launch(60, 6, 0);
        for (int i = 0; i < 5; i++) t.updatePhysics();
        // Mode 3 is the throw-in, taken by side 1.
        assertEquals(3, t.mode);
        assertEquals(1, t.throwInSide);
        assertEquals("aimed right, into the pitch", 32, t.aimAngle[1]);
        // The ball is put on the line at x 24 px, 24 << 5 units.
        assertEquals(24 << 5, t.board[23]);

        // the computer throws; meanwhile we steer our selected player, at the centre spot
        t.board[384] = 2;
        // board[384] makes player 2 side 0's selected player, and its position is put on the
        // centre spot.
        int x = t.board[2] = CENTRE_X;
        t.board[34] = CENTRE_Y;
        h.board.keyPressed(Harness.LEFT);
        // LEFT stays held while ticking until the throw is taken, at most 300 ticks.
        for (int i = 0; i < 300 && t.mode == 3; i++) h.tick(1);
        assertEquals("thrown in", 0, t.mode);
        assertTrue("ours moved left before the throw", t.board[2] < x);
    }

    @Test
    public void overTheEndLineIsAGoalKickOrACorner() throws Exception {
        GameLoopTask t = kickOff();
        // At x 60 near the top line, kicked up by side 0, which attacks that end.
        ballAt(t, 60, 50, 0);
        t.launch(60, 0, 0);
        for (int i = 0; i < 5; i++) t.updatePhysics();
        assertEquals("attackers touched last: goal kick", 2, t.mode);
        assertEquals("aimed down the pitch", 64, t.aimAngle[1]);

        // Back to open play, so the next ball out is judged afresh.
        t.mode = 0;
        // The same kind of out at x 210, last touched by side 1, which defends the top end.
        ballAt(t, 210, 50, 1);
        t.launch(60, 0, 1);
        for (int i = 0; i < 5; i++) t.updatePhysics();
        assertEquals("defenders touched last: corner", 4, t.mode);
        assertEquals(0, t.cornerSide);
        assertEquals("from the right corner", 242 << 5, t.board[23]);
        assertEquals(40 << 5, t.board[55]);
        assertEquals(92, t.aimAngle[0]);
    }

    @Test
    public void goalCountsOnlyBetweenThePostsAndUnderTheBar() throws Exception {
        GameLoopTask t = kickOff();
        // The launch that scores in the friendly, but 11 px left of the centre, so the ball goes
        // out.
        ballAt(t, 122, 52, 1);
        t.launch(0, 0, 1);
        for (int i = 0; i < 5; i++) t.updatePhysics();
        assertEquals("on the post: corner", 4, t.mode);

        t.mode = 0;
        ballAt(t, 133, 52, 0);
        t.launch(0, 0, 0);
        // A height of 1000 lifts the ball over the bar while x stays between the posts.
        t.ballHeight = 1000;
        for (int i = 0; i < 5; i++) t.updatePhysics();
        assertEquals("over the bar: goal kick", 2, t.mode);
        assertEquals(0, t.board[390] + t.board[391]);
    }

    @Test
    public void sidesSwapEndsAtHalfTime() throws Exception {
        GameLoopTask t = kickOff();
        int first = t.possessionSide;
        // 5 s past 45 minutes (2700000 ms): one tick must set the clock back to half-time and swap
        // ends.
        t.matchClock = 2700000 + 5000;
        h.tick(1);
        assertEquals(1, t.bottomSide);
        assertEquals("half-time banner", 1, t.banner);
        assertEquals("the clock stops at 45 minutes", 2700000, t.matchClock);
        endBanner(t);
        assertTrue("side 0 keeper at the top", t.board[32] < CENTRE_Y);
        assertTrue("side 1 keeper at the bottom", t.board[43] > CENTRE_Y);
        assertEquals("the other side kicks off", 1 - first, t.possessionSide);
    }

    @Test
    public void theTakersKickAfterTheOpeningPassPutsTheBallInPlay() throws Exception {
        GameLoopTask t = kickOff();
        // the taker (player 10 of the side kicking off) plays the opening pass, then waits a tick
        while (t.board[384] != 10 && t.board[385] != 10) h.tick(1);
        // One more tick after the opening pass; the ball is still in kick-off wait, mode 1.
        h.tick(1);
        assertEquals(1, t.mode);
        // board[384] equal to 10 means side 0 kicked off, otherwise side 1.
        t.launch(220, 0, t.board[384] == 10 ? 0 : 1); // the taker shoots straight up
        assertEquals("in play: a shot out of the pitch is a goal kick, not a frozen match", 0, t.mode);
    }

    @Test
    public void aPlannedPassLeadsTheTeammateAlongItsHeading() throws Exception {
        h = Harness.start();
        GameLoopTask t = h.task;
        ballAt(t, 100, 200, 0);
        // Side 0 gets plan 2, valid for 10 s, with player 8 as the pass target.
        t.board[386] = 0;
        t.attackPlan[0] = 2;
        t.planExpiry[0] = System.currentTimeMillis() + 10000;
        t.passTarget[0] = 8;
        t.board[8] = 100 << 5; // 40 px above the kicker, running right
        t.board[40] = 160 << 5;
        t.board[8 + 192] = 3;
        t.board[8 + 224] = 2;
        t.chooseAndMove(9, 0, 100);
        // aim (100 px + 3 * 3 * 31, 160 px): 40 steps of (6, -32), at power 90
        assertEquals(6 * 5, h.taskField("ballVx"));
        assertEquals(-32 * 5, h.taskField("ballVy"));

        ballAt(t, 100, 200, 0);
        t.attackPlan[0] = 2;
        // With the target on the kicker and board[8 + 192] at 0 there is no aim vector, so the
        // ball goes straight up: vz 45, vx 0.
        t.board[8] = t.board[9]; // standing on the kicker
        t.board[40] = t.board[41];
        t.board[8 + 192] = 0;
        t.chooseAndMove(9, 0, 100);
        assertEquals("kicked straight up", 45, h.taskField("ballVz"));
        assertEquals(0, h.taskField("ballVx"));
    }

    @Test
    public void pauseOpensTheOptionsAndFireResumes() throws Exception {
        GameLoopTask t = kickOff();
        // RIGHT_SOFT pauses; LEFT_SOFT in the pause menu then opens page 3 with five rows.
        h.press(Harness.RIGHT_SOFT);
        assertTrue(h.board.paused);
        assertEquals("Paused", h.row(0));
        h.press(Harness.LEFT_SOFT);
        assertEquals(3, h.board.pausePage);
        assertEquals(5, h.board.menuLength());
        String sound = h.row(1);
        // FIRE on row 1 changes the value it shows.
        h.press(Harness.FIRE);
        assertFalse("fire cycles the row", sound.equals(h.row(1)));
        // RIGHT_SOFT returns to page 0, where FIRE resumes the match, still in state 1.
        h.press(Harness.RIGHT_SOFT);
        assertEquals(0, h.board.pausePage);
        assertEquals("Paused", h.row(0));
        h.press(Harness.FIRE);
        assertFalse("resumed", h.board.paused);
        assertEquals(1, t.state);
        // save and quit from this menu, and Continue, are SaveTest's
    }
}
