/*
 * Starts the game once: startApp builds the Board and the GameLoopTask that draws on it, links
 * them, shows the Board and runs the task every PERIOD ms on one Timer thread. pauseApp only stops
 * the sound; destroyApp also cancels the timer.
 */
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The start: builds the Board, the tick task on it, and runs the task on a timer.
 */
public class GameMidlet extends MIDlet {

    /**
     * Milliseconds between ticks, with a fixed delay. The kick charge and the ball physics count
     * ticks; the match clock, the splash and the pause counters use wall time.
     */
    static final int PERIOD = 50;

    /**
     * Set in the constructor; Board reads it for the Display, the app name and vibration.
     */
    public static GameMidlet instance;
    Board board;
    GameLoopTask task;
    Timer timer;

    public GameMidlet() {
        instance = this;
    }

    protected void startApp() throws MIDletStateChangeException {
        // startApp is called again after a pause; this keeps the same board, task and timer.
        if (board != null) {
            return;
        }
        board = new Board();
        try {
            // reads /0.d and builds the first screen on the board
            task = new GameLoopTask(board);
        } catch (Exception e) {
            throw new MIDletStateChangeException(e.toString());
        }
        // Until this link, the Board reports state 9 and paints black.
        board.game = task;
        Display.getDisplay(this).setCurrent(board);
        timer = new Timer();
        timer.schedule(task, 0, PERIOD);
    }

    protected void pauseApp() {
        if (task != null) {
            task.stopSound();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (timer != null) {
            timer.cancel();
        }
        if (task != null) {
            task.stopSound();
        }
    }

    /**
     * Called from inside the tick: cancels the timer without waiting for its thread.
     */
    public void exit() {
        // The timer is cancelled before notifyDestroyed, so no further tick runs.
        destroyApp(true);
        notifyDestroyed();
    }
}
