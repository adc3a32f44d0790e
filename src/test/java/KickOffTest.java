import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The kick-off rule (mode 1) in a friendly through GameMidlet. */
public class KickOffTest {

    @Test
    public void theTakersKickAfterTheOpeningPassPutsTheBallInPlay() throws Exception {
        Harness.clearStores();
        Harness h = Harness.toMainMenu();
        h.choose(0); // New game, Friendly, both teams, a formation, Start
        h.choose(1);
        h.choose(2);
        h.choose(5);
        h.choose(3);
        h.choose(7);
        h.choose(1);
        h.choose(2);
        h.press(Harness.LEFT_SOFT);
        h.until(1);
        GameLoopTask t = h.task;
        // the taker (player 10 of the side kicking off) plays the opening pass, then waits a tick
        while (t.board[384] != 10 && t.board[385] != 10) h.tick(1);
        h.tick(1);
        assertEquals(1, t.mode);
        t.launch(220, 0, t.board[384] == 10 ? 0 : 1); // the taker shoots straight up
        assertEquals("in play: a shot out of the pitch is a goal kick, not a frozen match", 0, t.mode);
        h.exit();
    }
}
