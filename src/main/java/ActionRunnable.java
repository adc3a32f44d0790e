/**
 * One long action of the task, run on its own thread. The codes are the task's: -1 prepares the
 * match view, -2 saves the league, -3 loads it, -4 saves the options, -5 loads the saved single
 * match's header and -6 restores that match.
 */
public class ActionRunnable implements Runnable {

    /**
     * Only action -1 goes to controller; -2 to -6 call save, load and restore methods on this
     * task.
     */
    private GameLoopTask task;
    private Board controller;
    private int action;

    public ActionRunnable(GameLoopTask task, Board controller, int action) {
        this.task = task;
        this.controller = controller;
        this.action = action;
    }

    public void run() {
        try {
            // An action outside -1..-6 matches no case, so the thread ends at once having done
            // nothing. Any error thrown by an action is swallowed below, so the thread still ends.
            switch (action) {
                case -1:
                    controller.loadMatch();
                    break;
                case -2:
                    task.saveLeague();
                    break;
                case -3:
                    task.loadLeague();
                    break;
                case -4:
                    task.saveOptions();
                    break;
                case -5:
                    task.loadSingleHeader();
                    break;
                case -6:
                    task.restoreSingleGame();
                    break;
            }
        } catch (Throwable t) {
            // states 0, 9 and 21 wait for this thread to end, so it always ends
        }
    }
}
