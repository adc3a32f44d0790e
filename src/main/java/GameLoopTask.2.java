import java.util.Random;
import java.util.TimerTask;

/**
 * This timer task runs once per tick. It reads keys, advances the screen selected by playerSide,
 * repaints and does per-tick bookkeeping. Long actions run on ActionRunnable threads, and worker
 * holds the one whose end later ticks wait for.
 */
public class GameLoopTask extends TimerTask {

    private int repeatTimer;
    /* live session; cleared when it is torn down */
    private Menu channel = null;
    private boolean connectionClosing = false;
    private boolean pending;
    public boolean canContinue = true;
    private int holdTimer;
    public boolean inMenu = false;
    private int frameCounter2 = 0;
    private int choice = 0;
    public int animationStep = 0;
    private boolean lastPaused = false;
    /**
     * Index 0 belongs to the canContinue side and index 1 to the other. A 1 is cleared at the end
     * of the tick when mode is nonzero.
     */
    public int[] attackState = {0, 0};
    private int exitCode = 0;
    public long[] lapTimes = {0L, 0L};
    public long lastSoundTime;
    public long elapsedTime;
    /**
     * This is indexed by difficulty (0..2). The value picked becomes ballCount, the
     * per-millisecond multiplier for bonus growth.
     */
    int[] delayTable = {36, 16, 12};
    int[] order = {6, 7, 0, 1, 2, 3, 4, 5};
    private Board controller;
    private boolean loadFailed;
    private boolean animating;
    private boolean resourceLoaded;
    public int inputState;
    public int chosenSlot;
    public int mode;
    public int bonus;
    public int menuCursor;
    public int keyCode;
    public int cursorY2;
    public int depth;
    public int homeSide;
    public int rank;
    public int hintDelay;
    public int lives;
    public int lastSide;
    public int countdown;
    public int activeIndex;
    public int delayTicks;
    public int counter;
    public int mode2;
    public int phaseStep;
    public int bonusPoints;
    public int phase;
    public int flipIndex;
    public int difficulty;
    public int animState;
    /* current screen state, dispatched on by run() */
    public int playerSide;
    public int[] board;
    public int[] cardValues;
    public int[] slotPoints;
    private int coins;
    private int savedSlot;
    private int fitness;
    private int fadeLevel;
    private int cursorSlot;
    private int mark;
    private int continueState;
    private int callbackState;
    private int choiceSlot;
    private int attemptCount;
    private int frameCounter;
    private int crosses;
    private int animValue;
    private int animDelay;
    private int bufferSize;
    /* key bits read this frame */
    private int aimY;
    /* key bits of the previous frame */
    private int attackTimer;
    private int endIndex;
    private int attackChance;
    private int tickCount;
    private int alphaValue;
    private int flags;
    private int elapsedTick;
    private int accumTick;
    private int anchorY;
    private int levelIndex;
    private int ballCount;
    private int difficultyLevel;
    private int clearedLines;
    private int missCount;
    private int doubleFlag;
    private int hasLeagueSave;
    private int[] boardData;
    private int entryCount;
    private int moveResult;
    private long deadlineMillis;
    private Random random;
    private Thread worker;
    public boolean autoPlay;

    public void run() {
        switch (playerSide) {
            case 0:
            case 9:
                // While the worker runs, the state does not change and this screen only repaints.
                if (worker != null && worker.isAlive()) break;

                // phaseStep 3 starts action -1 and moves to 2. When that thread ends, phaseStep 2
                // refreshes the layout, starts action -6 and moves to 1. Only then does
                // setState(attemptCount) run, so the actions never overlap.
                if (worker != null && !worker.isAlive()) {
                    worker = null;
                    if (phaseStep > 1) {
                        switch (phaseStep) {
                            case 3:
                                worker = new Thread(new ActionRunnable(this, controller, -1));
                                worker.setPriority(Thread.NORM_PRIORITY);
                                worker.start();
                                phaseStep = 2;
                                break;
                            case 2:
                                refreshLayout();

                                worker = new Thread(new ActionRunnable(this, controller, -6));
                                worker.setPriority(Thread.NORM_PRIORITY);
                                worker.start();
                                phaseStep = 1;
                                break;
                        }
                        break;
                    }
                }

                setState(attemptCount);
                break;
            case 1:
                frameCounter++;

                // The gap is taken against the old lastSoundTime before it is replaced. Swapping
                // these two lines would make elapsedTime about zero every tick.
                elapsedTime = System.currentTimeMillis() - lastSoundTime;
                lastSoundTime = System.currentTimeMillis();

                if (!animating) {
                    elapsedTick = (int) elapsedTime;
                    accumTick = accumTick + elapsedTick;
                    // The previous key bits must be saved before readInputFlags overwrites aimY.
                    // The "set last tick, clear now" tests below need both frames.
                    attackTimer = aimY;
                    aimY = readInputFlags();
                    // In pending mode, input is ignored until controller.countdown has been
                    // counted down to 0, one per tick, and animationStep is 0.
                    if (controller.pending) {
                        if (controller.countdown == 0) {
                            if (animationStep == 0) {
                                switch (controller.rank) {
                                    case 0:
                                        // This fires on release: bit 4 was set last tick and is
                                        // clear now. Holding the key triggers it once, not on
                                        // every tick.
                                        if ((aimY & 4) == 0 && (attackTimer & 4) != 0) {
                                            if (inMenu) {
                                                sendReady();
                                                controller.rank = 4;
                                            } else {
                                                if (mode2 == 0) {
                                                    drawScreen();
                                                } else if (mode2 == 1) {
                                                    advanceFrame2();
                                                }
                                                controller.pending = false;
                                                controller.rank = 0;
                                                inputState = 1;
                                                attemptCount = 3;
                                                resetBoard();
                                                setState(9);
                                            }
                                        } else if ((aimY & 8) == 0 && (attackTimer & 8) != 0) {
                                            // restart the frame timing and clear the key state
                                            lastSoundTime = System.currentTimeMillis();
                                            // This is taken right after the reset, so elapsedTime
                                            // and accumTick restart near zero instead of carrying
                                            // the time spent before the key.
                                            elapsedTime = System.currentTimeMillis() - lastSoundTime;
                                            elapsedTick = (int) elapsedTime;
                                            accumTick = elapsedTick;
                                            controller.pending = false;
                                            aimY = 0;
                                            attackTimer = 0;
                                            anchorY = 0;
                                            endIndex = 0;
                                            repeatTimer = 0;
                                            holdTimer = 0;
                                        } else if ((aimY & 0x10) != 0) {
                                            sendStatus();
                                            controller.rank = 3;
                                        }
                                        break;
                                    case 3:
                                        if ((aimY & 0x20) == 0 && (attackTimer & 0x20) != 0) {
                                            menuCursor = menuCursor - 1;
                                            if (menuCursor < 1) {
                                                menuCursor = 1;
                                            }
                                        } else if ((aimY & 0x40) == 0 && (attackTimer & 0x40) != 0) {
                                            menuCursor = menuCursor + 1;
                                            if (menuCursor > 4) {
                                                menuCursor = 4;
                                            }
                                        } else if ((aimY & 4) == 0 && (attackTimer & 4) != 0) {
                                            Thread thread = new Thread(new ActionRunnable(this, controller, -4));
                                            thread.setPriority(Thread.NORM_PRIORITY);
                                            thread.start();
                                            loadResources();
                                            controller.rank = 0;
                                        } else if ((aimY & 8) == 0 && (attackTimer & 8) != 0) {
                                            // Rows 1..4, clamped above, map to cases 0..3. Each
                                            // press moves that row's value to the next in its
                                            // cycle and sends the new status at once.
                                            switch (menuCursor - 1) {
                                                case 0:
                                                    difficultyLevel = (difficultyLevel + 1) % 4;
                                                    sendStatus();
                                                    menuCursor = 1;
                                                    break;
                                                case 1:
                                                    flipIndex = (flipIndex + 1) % 2;
                                                    sendStatus();
                                                    menuCursor = 2;
                                                    break;
                                                case 2:
                                                    clearedLines = (clearedLines + 1) % 2;
                                                    sendStatus();
                                                    menuCursor = 3;
                                                    break;
                                                case 3:
                                                    bonusPoints = (bonusPoints + 1) % 3;
                                                    sendStatus();
                                                    menuCursor = 4;
                                                    break;
                                            }
                                        }
                                        break;
                                    case 4:
                                        if ((aimY & 8) != 0) {
                                            channel.reset();
                                            controller.pending = false;
                                            controller.rank = 0;
                                            inputState = 1;
                                            attemptCount = 3;
                                            resetBoard();
                                            setState(fitness);
                                        } else if ((aimY & 4) == 0 && (attackTimer & 4) != 0) {
                                            loadResources();
                                            controller.rank = 0;
                                        }
                                        break;
                                }
                            }
                        } else {
                            controller.countdown--;
                        }
                    } else {
                        // Outside pending mode, rank is forced back to 0 every tick. Releasing bit
                        // 4 enters pending mode, and that same tick already takes the pending
                        // timing path below.
                        controller.rank = 0;
                        if ((aimY & 4) == 0 && (attackTimer & 4) != 0) {
                            controller.pending = true;
                        }
                        if (!controller.pending) {
                            if (canContinue) {
                                alphaValue = 0;
                                flags = 0;

                                // Growth per tick is the tick's milliseconds times ballCount,
                                // which comes from delayTable by difficulty. At 36, 2,700,000 is
                                // reached after 75,000 ms of running ticks; at 12, after 225,000
                                // ms. Growth stops once animState leaves 0.
                                if (animState == 0 && mode == 0) bonus += elapsedTick * ballCount;

                                // charge grows while the key is held and is released on key up
                                if (board[400] == 0) {
                                    if ((aimY & 8) != 0) {
                                        if ((anchorY == 0) && ((attackTimer & 8) != 0)) {
                                            // still held after a full charge: no new charge
                                        } else {
                                            // At 30 per held tick the charge goes 30, 60 ... 210.
                                            // The eighth tick reaches 240, which sets endIndex to
                                            // 220 and clears anchorY. The anchorY == 0 test above
                                            // then blocks a new charge until the key is released.
                                            anchorY = anchorY + 30;
                                            if (anchorY > 220) {
                                                endIndex = 220;
                                                anchorY = 0;
                                            }
                                        }
                                    } else {
                                        endIndex = anchorY;
                                        // A short press still gives at least 70: one held tick
                                        // (30) releases as 70. No hold at all leaves endIndex at
                                        // 0.
                                        if ((endIndex > 0) && (endIndex < 70)) endIndex = 70;
                                        anchorY = 0;
                                    }
                                }

                                tickCount++;
                                // Each running tick counts once and drops the accumulated time.
                                // Entering pending mode therefore starts the 100 ms count from the
                                // current tick.
                                accumTick = 0;

                                stepAnimation();

                                smoothCursor();

                                // bonus never stays above 5,400,000. The animation starts only if
                                // none is running, but the clamp applies every time.
                                if (bonus >= 5400000) {
                                    if (animState == 0) {
                                        playSound(3);
                                        bufferSize = 2;
                                        animState = 1;
                                        animValue = -512;
                                        animDelay = 32;
                                        phase = 0;
                                    }
                                    bonus = 5400000;
                                }

                                // counter makes this step fire only once, and bonus is pinned to
                                // 2,700,000 at that moment. The 5,400,000 check above runs first.
                                if (counter == 0 && bonus >= 2700000) {
                                    playSound(3);
                                    bufferSize = 1;
                                    animState = 1;
                                    animValue = -512;
                                    animDelay = 32;
                                    phase = 1;
                                    counter = 1;
                                    bonus = 2700000;
                                }
                            }

                        } else {
                            // In pending mode, tickCount advances once per at least 100 ms of
                            // accumulated tick time. Any excess over 100 is dropped by the reset.
                            if (accumTick >= 100) {
                                tickCount++;
                                accumTick = 0;
                            }
                            smoothCursor();
                        }
                    }

                    if (inMenu && !animating) {
                        // Bit 0x200 of channel.status must be set for the exchange. When it is
                        // clear, screen 33 is shown instead of sending.
                        if ((channel.status & 0x200) == 0) {
                            setState(33);
                        } else {
                            // The two sides send different messages. With canContinue,
                            // saveFullState goes out and loadState reads the reply; without it,
                            // saveState goes out and loadFullState reads the reply. A null reply
                            // resets the board and moves to 33.
                            if (canContinue) {
                                byte[] request = saveFullState();
                                byte[] response = channel.transfer(request);
                                if (response == null) {
                                    resetBoard();
                                    setState(33);
                                } else {
                                    loadState(response);
                                }
                            } else {
                                // The local charge block above runs only when canContinue is set,
                                // so this side's charge is read here. It charges faster and has a
                                // higher minimum.
                                if ((aimY & 8) != 0) {
                                    if ((anchorY == 0) && ((attackTimer & 8) != 0)) {
                                        // still held after a full charge: no new charge
                                    } else {
                                        // Here the charge goes 70, 140, then 210 on the third held
                                        // tick, which caps at 200.
                                        anchorY = anchorY + 70;
                                        if (anchorY > 200) {
                                            endIndex = 200;
                                            anchorY = 0;
                                        }
                                    }
                                } else {
                                    endIndex = anchorY;
                                    // The minimum on release here is 90, so a single held tick
                                    // (70) releases as 90.
                                    if ((endIndex > 0) && (endIndex < 90)) endIndex = 90;
                                    anchorY = 0;
                                }
                                byte[] request = saveState();
                                byte[] response = channel.transfer(request);
                                if (response == null) {
                                    resetBoard();
                                    setState(33);
                                } else {
                                    loadFullState(response);
                                }
                            }
                        }
                    }

                }
                if (animating) {
                    if (inMenu) {
                        int si, op;
                        if (!autoPlay) {
                            si = 0;
                            op = 1;
                        } else {
                            si = 1;
                            op = 0;
                        }
                        // autoPlay swaps which of board[390] and board[391] counts as this side's
                        // value. The higher value sets the first addTotals argument to 1, the
                        // lower the second, and a tie the third.
                        int me = board[390 + si];
                        int comp = board[390 + op];
                        if (me > comp) {
                            addTotals(1, 0, 0);
                        } else if (me == comp) {
                            addTotals(0, 0, 1);
                        } else {
                            addTotals(0, 1, 0);
                        }

                        saveOptions();

                        inputState = 1;
                        attemptCount = 2;
                        resetBoard();
                        phaseStep = 0;
                        playRound();
                        if (canContinue) {
                            setState(44);
                        } else {
                            setState(37);
                        }
                    } else {
                        inputState = 1;
                        attemptCount = 2;
                        resetBoard();
                        phaseStep = 0;
                        playRound();
                        setState(23);
                    }
                }

                break;
            case 2:
                // controller.inputState is cleared before leaving, so the next screen does not see
                // the same input. The deadline lets this screen end without any input.
                if (System.currentTimeMillis() > deadlineMillis || controller.inputState != 0) {
                    controller.inputState = 0;
                    setState(3);
                }
                break;
            case 3: {
                int code;
                if ((doubleFlag | hasLeagueSave) > 0) {
                    code = pickMove(0, 4, -1, 5);
                } else {
                    code = pickMove(-1, 3, -1, 5);
                }
                switch (code) {
                    case 0:
                        setState(24);
                        break;
                    case 1:
                        setState(4);
                        break;
                    case 2:
                        setState(5);
                        break;
                    case 3:
                        setState(6);
                        break;
                    case 4:
                        setState(25);
                        break;
                    case 5:
                        GameMidlet.instance.exit();
                        break;
                }
                break;
            }
            case 4:
                switch (pickMove(1, 3, -1, 3)) {
                    case 0:
                        shuffleTeams();
                        if (doubleFlag > 0) {
                            setState(45);
                        } else {
                            setState(10);
                        }
                        break;
                    case 1:
                        shuffleTeams();
                        if (hasLeagueSave > 0) {
                            setState(16);
                        } else {
                            setState(13);
                        }
                        break;
                    case 2:
                        shuffleTeams();
                        setState(29);
                        break;
                    case 3:
                        setState(3);
                        break;
                }
                break;
            case 5:
                switch (pickMove(1, 6, -1, 6)) {
                    case 0:
                        // menuCursor is set after setState(5), so whatever setState does to it,
                        // the cursor ends on the row just changed. difficultyLevel cycles 0..3,
                        // flipIndex and clearedLines 0..1, and levelIndex, bonusPoints and
                        // difficulty 0..2.
                        difficultyLevel = (difficultyLevel + 1) % 4;
                        setState(5);
                        menuCursor = 1;
                        break;
                    case 1:
                        flipIndex = (flipIndex + 1) % 2;
                        setState(5);
                        menuCursor = 2;
                        break;
                    case 2:
                        levelIndex = (levelIndex + 1) % 3;
                        setState(5);
                        menuCursor = 3;
                        break;
                    case 3:
                        clearedLines = (clearedLines + 1) % 2;
                        setState(5);
                        menuCursor = 4;
                        break;
                    case 4:
                        bonusPoints = (bonusPoints + 1) % 3;
                        setState(5);
                        menuCursor = 5;
                        break;
                    case 5:
                        difficulty = (difficulty + 1) % 3;
                        setState(5);
                        menuCursor = 6;
                        break;
                    case 6:
                        Thread thread = new Thread(new ActionRunnable(this, controller, -4));
                        thread.setPriority(Thread.NORM_PRIORITY);
                        thread.start();
                        setState(3);
                        break;
                }
                break;
            case 6:
                if (controller.boardReady) {
                    switch (pickMove(0, controller.rowCount() - controller.cellOffset(165), -2, -3)) {
                        case -2:
                            if (controller.allowReady) controller.boardReady = true;
                            break;
                        case -3:
                            setState(3);
                            break;
                    }
                }
                break;
            case 8:
                fitness = 9;
                attemptCount = 1;
                setState(0);
                break;
            case 10:
                switch (pickMove(1, 3, -1, 3)) {
                    case 0:
                        fitness = 9;
                        attemptCount = 1;
                        continueState = 26;
                        callbackState = 10;
                        // State 12 edits board[388] and copies it back into coins because
                        // callbackState is 10.
                        board[388] = coins;
                        setState(12);
                        break;
                    case 1:
                        choiceSlot = 0;
                        callbackState = 10;
                        attemptCount = 10;
                        setState(28);
                        break;
                    case 2:
                        choiceSlot = 1;
                        callbackState = 10;
                        attemptCount = 10;
                        setState(27);
                        break;
                    case 3:
                        setState(4);
                        break;
                }
                break;
            case 11:
                if (inMenu && (channel.status & 0x200) == 0) {
                    setState(33);
                    break;
                }
                // falls through
            case 27:
            case 28:
                choice = pickMove(1, controller.menuLength() - 1, -1, -2);
                // keyCode holds menuCursor from the end of the previous tick. selectItem therefore
                // runs only on the tick the cursor moved, not on every frame the menu is shown.
                if (menuCursor - 1 >= 0 && keyCode != menuCursor) {
                    controller.selectItem(advanceCursor(menuCursor - 1), true);
                }
                if (choice == -2) {
                    setState(callbackState);
                } else if (choice > -1) {

                    if (!inMenu) {
                        // Without a session, advanceCursor(choice) is stored at 406 + choiceSlot.
                        // With a session, the raw choice goes to 406 or 407 by side and is also
                        // sent as command 34.
                        board[406 + choiceSlot] = advanceCursor(choice);
                    }
                    setState(attemptCount);

                    if (inMenu) {
                        if (canContinue) {
                            board[406] = choice;
                        } else {
                            board[407] = choice;
                        }
                        exchangeCommand(34, (byte) choice);
                        setState(attemptCount);
                        channel.slotValueReset = 0;
                    }
                }
                break;
            case 12: {
                if (inMenu && (channel.status & 0x200) == 0) {
                    setState(33);
                    break;
                }
                boolean init = false;
                int code = pickMove(1, 3, -2, -3);

                // menuCursor 1..3 maps to 0..2 here. Below, the other side uses menuCursor % 3, so
                // rows 1, 2, 3 give 1, 2, 0.
                board[388] = (menuCursor - 1) % 3;
                if (code == -3) {
                    init = true;
                    setState(callbackState);
                } else if (code == -2) {
                    init = true;
                    missCount = 12;
                    setState(continueState);
                    if (inMenu && !canContinue) {
                        board[389] = menuCursor % 3;
                    }
                }

                // board[388] is copied back to where it was loaded from. That is coins when called
                // from state 10, which stored coins into it, and savedSlot otherwise (states 15
                // and 36 load savedSlot).
                if (init) {
                    if (callbackState == 10) {
                        coins = board[388];
                    } else {
                        savedSlot = board[388];
                    }
                    Thread thread = new Thread(new ActionRunnable(this, controller, -4));
                    thread.setPriority(Thread.NORM_PRIORITY);
                    thread.start();
                }
                break;
            }
            case 13:
                switch (pickMove(1, 2, -1, 2)) {
                    case 0:
                        // Slots 409..441 are marked free with -1 and slot 408 takes board[406], so
                        // the chosen entry always sits in front. board[406] must be one of 0..33:
                        // then exactly 33 other entries meet 33 free slots and every probe below
                        // ends on a free one. Any other value leaves 34 entries for 33 slots, and
                        // the probe never ends.
                        for (int a = 1; a < 34; a++) {
                            board[408 + a] = -1;
                        }
                        board[408] = board[406];
                        mark = 0;

                        // clear the score slots and shuffle the other entries into random places
                        for (int j = 0; j < 34; j++) {

                            if (j < 8) {
                                // The first eight values of j also clear the pairs at 442..457 and
                                // slotPoints[0..7].
                                board[442 + (j * 2 + 0)] = 0;
                                board[442 + (j * 2 + 1)] = 0;
                                slotPoints[j * 1] = 0;
                            }

                            if (j != board[406]) {
                                // nextInt() may be negative. Masking the sign bit keeps the
                                // remainder in 0..32, so the start slot is 1..33. A taken slot is
                                // probed forward, wrapping at 34. Slot 0 holds board[406] and is
                                // never -1, so the probe passes over it.
                                int v = (random.nextInt() & 0x7FFFFFFF) % 33 + 1;
                                while (board[408 + v] != -1) {
                                    v = (v + 1) % 34;
                                }
                                board[408 + v] = j;
                            }
                        }
                        cursorSlot = -1;
                        autoPlay = false;
                        // difficulty only takes 0..2 (state 5 cycles it with % 3), which matches
                        // the three delayTable entries.
                        ballCount = delayTable[difficulty];
                        mode2 = 1;
                        // This is read after the shuffle, so board[407] gets whichever entry
                        // landed in slot 1.
                        board[407] = board[409];
                        fadeLevel = 13;
                        setState(15);
                        worker = new Thread(new ActionRunnable(this, controller, -2));
                        worker.setPriority(Thread.NORM_PRIORITY);
                        worker.start();
                        break;
                    case 1:
                        choiceSlot = 0;
                        attemptCount = 13;
                        callbackState = 13;
                        board[407] = 34;
                        setState(11);
                        break;
                    case 2:
                        setState(4);
                        break;
                }
                break;
            case 15:
                switch (pickMove(1, 0, 0, 1)) {
                    case 0:
                        // When cursorSlot is -1 the return goes through fitness 9, otherwise 17.
                        // States 21 and 36 use the same rule.
                        fitness = cursorSlot == -1 ? 9 : 17;
                        attemptCount = 1;
                        continueState = 26;
                        callbackState = 15;
                        board[388] = savedSlot;
                        setState(12);
                        break;
                    case 1:
                        setState(fadeLevel);
                        break;
                }
                break;
            case 16:
                switch (pickMove(1, 0, 1, 0)) {
                    case 0:
                        setState(3);
                        break;
                    case 1:
                        hasLeagueSave = 0;
                        clearHighlight();
                        setState(13);
                        break;
                }
                break;
            case 17:
                switch (pickMove(1, 0, 0, 1)) {
                    case 0:
                        setState(18);
                        break;
                    case 1:
                        inputState = 1;
                        attemptCount = 4;
                        setState(9);
                        break;
                }
                break;
            case 18:
            case 19:
                switch (pickMove(0, 7, 0, 1)) {
                    case 0:
                        if (cursorSlot == 6) {
                            chosenSlot = 0;
                            // The loop has no other stop than finding board[406] through board[408
                            // + board[474 + chosenSlot]]. That entry must be present.
                            while (board[408 + board[474 + chosenSlot]] != board[406]) {
                                chosenSlot++;
                            }
                            moveResult = insertSorted(chosenSlot + 1, board[442], board[443], slotPoints[0], board[406]);
                            saveOptions();
                            clearHighlight();
                            setState(20);
                        } else {
                            fadeLevel = 18;
                            setState(15);
                        }
                        break;
                    case 1:
                        setState(3);
                        break;
                }
                break;
            case 20:
                if (controller.boardReady) {
                    controller.boardReady = false;
                    if (moveResult != -1) {
                        Thread thread = new Thread(new ActionRunnable(this, controller, -4));
                        thread.setPriority(Thread.NORM_PRIORITY);
                        thread.start();
                        setState(43);
                    } else {
                        inputState = 1;
                        attemptCount = 2;
                        setState(9);
                    }
                }
                break;
            case 21:
                // worker must be non-null here, and state 21 is entered only right after a worker
                // is started (state 24). loadFailed ends the chain at screen 22 and clears
                // hasLeagueSave.
                if (!worker.isAlive()) {
                    worker = null;
                    if (loadFailed) {
                        hasLeagueSave = 0;
                        setState(22);
                    } else {
                        if (phaseStep > 1) {
                            switch (phaseStep) {
                                case 3:
                                    worker = new Thread(new ActionRunnable(this, controller, -1));
                                    worker.setPriority(Thread.NORM_PRIORITY);
                                    worker.start();
                                    phaseStep = 2;
                                    break;
                                case 2:
                                    refreshLayout();

                                    worker = new Thread(new ActionRunnable(this, controller, -3));
                                    worker.setPriority(Thread.NORM_PRIORITY);
                                    worker.start();
                                    fitness = cursorSlot == -1 ? 9 : 17;
                                    attemptCount = 1;
                                    break;
                            }
                            break;
                        }
                        hasLeagueSave = 1;
                        setState(attemptCount);
                    }
                }
                break;
            case 22:
                if (controller.boardReady) {
                    controller.boardReady = false;
                    inputState = 1;
                    attemptCount = 2;
                    setState(9);
                }
                break;
            case 23:
            case 37:
                switch (pickMove(1, 0, 0, 1)) {
                    case 0:
                        if (mode2 == 1) {
                            setState(17);
                        }
                        break;
                    case 1:
                        inputState = 1;
                        attemptCount = 3;
                        setState(9);
                        if (inMenu) {
                            channel.reset();
                        }
                        break;
                }
                break;
            case 24:
                switch (pickMove(1, controller.menuLength() - 1, -1, 2)) {
                    case 0:
                        if (doubleFlag == 0) {
                            worker = new Thread(new ActionRunnable(this, controller, -3));
                            worker.setPriority(Thread.NORM_PRIORITY);
                            worker.start();
                            attemptCount = 15;
                            fadeLevel = 18;
                            setState(21);
                        } else {
                            fitness = 9;
                            attemptCount = 1;
                            phaseStep = 3;
                            setState(0);
                        }
                        break;
                    case 1:
                        worker = new Thread(new ActionRunnable(this, controller, -3));
                        worker.setPriority(Thread.NORM_PRIORITY);
                        worker.start();
                        attemptCount = 15;
                        fadeLevel = 18;
                        setState(21);
                        break;
                    case 2:
                        setState(3);
                        break;
                }
                break;
            case 25:
                switch (pickMove(1, 2, -1, 2)) {
                    case 0:
                        setState(39);
                        break;
                    case 1:
                        setState(41);
                        break;
                    case 2:
                        setState(3);
                        break;
                }
                break;
            case 26:
                if (inMenu && exchangeCommand(26, (byte) -1)) {
                    exchangeCommand(26, (byte) 1);
                    fitness = 9;
                    attemptCount = 1;
                    setState(0);
                }
                switch (pickMove(1, 0, 0, 1)) {
                    case 0:
                        if (inMenu) {
                            exchangeCommand(26, (byte) 1);
                            break;
                        }
                        fitness = 9;
                        attemptCount = 1;
                        setState(0);
                        break;
                    case 1:
                        if (inMenu) {
                            setState(33);
                            break;
                        }
                        setState(missCount);
                        break;
                }
                break;
            case 29:
                switch (pickMove(1, 2, -1, 2)) {
                    case 0:
                        setState(31);
                        break;
                    case 1:
                        setState(30);
                        break;
                    case 2:
                        setState(4);
                        break;
                }
                break;
            case 30:
                if (connectionClosing && channel.status == 0) {
                    setState(32);
                    connectionClosing = false;
                    break;
                }

                switch (pickMove(0, 0, -2, 0)) {
                    case 0:
                        channel.reset();
                        connectionClosing = false;
                        inMenu = false;
                        setState(29);
                        break;
                }
                break;
            case 31:
                if ((channel.status & 0x200) != 0) {
                    attemptCount = 34;
                    callbackState = 33;
                    setState(11);
                } else if (channel.status == 0) {
                    setState(46);
                    // channel is dropped here. Screen 46 offers only a move to 4 and does not read
                    // it.
                    channel = null;
                    exitCode = 1;
                } else {
                    switch (pickMove(0, 0, -2, 0)) {
                        case 0:
                            channel.reset();
                            setState(29);
                            inMenu = false;
                            break;
                    }
                }
                break;
            case 32:
                switch (pickMove(1, controller.menuLength() - 1, 0, 1)) {
                    case 0:
                        if (pending) {
                            if (channel.commit(false, channel.slotValue(menuCursor - 1))) {
                                setState(42);
                                canContinue = false;
                                channel.open();
                                channel.waitFor(10000);
                            } else {
                                setState(33);
                            }
                        } else {
                            setState(30);
                        }
                        break;
                    case 1:
                        setState(29);
                        break;
                }
                break;
            case 33:
                switch (pickMove(1, 2, -1, 0)) {
                    case 0:
                        setState(4);
                        break;
                }
                break;
            case 34:
                if (exchangeCommand(34, (byte) -1)) {
                    exchangeCommand(34, (byte) choice);
                    setState(36);
                } else {
                    switch (pickMove(0, 0, -2, 0)) {
                        case 0:
                            setState(33);
                            break;
                    }
                }
                break;
            case 35:
                if (exchangeCommand(35, (byte) -1)) {
                    // This is the same menuCursor % 3 value that state 12 stores in board[389].
                    exchangeCommand(35, (byte) (menuCursor % 3));
                    ballCount = delayTable[difficulty];
                    mode2 = 2;
                    setState(26);
                    attemptCount = 1;
                    missCount = 33;
                } else {
                    switch (pickMove(0, 0, -2, 0)) {
                        case -2:
                            attemptCount = 1;
                            missCount = 33;
                            if (!inMenu) {
                                setState(26);
                            }
                            break;
                        case 0:
                            setState(33);
                            break;
                    }
                }
                break;
            case 36:
                // 0x200 is 512, so this is the same bit-clear test that other states write as ==
                // 0.
                if ((channel.status & 0x200) != 512) {
                    setState(33);
                    break;
                }
                switch (pickMove(1, 0, 0, 1)) {
                    case 0:
                        fitness = cursorSlot == -1 ? 9 : 17;
                        attemptCount = 1;
                        continueState = 35;
                        callbackState = 36;
                        board[388] = savedSlot;
                        setState(12);
                        break;
                    case 1:
                        setState(33);
                        break;
                }
                break;
            case 38:
                switch (pickMove(1, 1, 0, 1)) {
                    case 0:
                        callbackState = 33;
                        attemptCount = 34;
                        setState(11);
                        break;
                    case 1:
                        setState(3);
                        break;
                }
                break;
            case 39:
                choice = pickMove(1, entryCount, -1, 2);
                // This is the same cursor-moved test as in states 27 and 28, so finishRound runs
                // once per move.
                if (menuCursor - 1 >= 0 && keyCode != menuCursor) {
                    finishRound();
                }
                if (choice == 2) {
                    setState(25);
                }
                break;
            case 41:
                switch (pickMove(0, 0, -2, 2)) {
                    case 2:
                        setState(25);
                        break;
                }
                break;
            case 42:
                if ((channel.status & 0x200) != 0) {
                    attemptCount = 34;
                    setState(11);
                    callbackState = 33;
                } else if (channel.isDone()) {
                    setState(33);
                } else if (channel.status == 0) {
                    if (channel.retries == 0) {
                        setState(46);
                        exitCode = 4;
                    } else {
                        setState(33);
                    }
                    channel = null;
                }
                switch (pickMove(1, 1, -2, 0)) {
                    case 0:
                        channel.reset();
                        setState(29);
                        break;
                }
                break;
            case 43:
                if (controller.boardReady) {
                    controller.boardReady = false;
                    inputState = 1;
                    attemptCount = 39;
                    setState(9);
                }
                break;
            case 44: {
                byte[] request = saveFullState();
                byte[] response = channel.transfer(request);
                if (response == null) {
                    setState(37);
                } else {
                    loadState(response);
                }

                if (lastPaused) {
                    setState(37);
                }
                break;
            }
            case 45:
                switch (pickMove(1, 0, 0, 1)) {
                    case 0:
                        setState(10);
                        break;
                    case 1:
                        setState(3);
                        break;
                }
                break;
            case 46:
                switch (pickMove(1, 2, -1, 0)) {
                    case 0:
                        setState(4);
                        break;
                }
                break;
        }

        // Every state, including those that only change state, ends in a repaint of controller.
        controller.repaint();
        controller.serviceRepaints();

        // When mode is nonzero, a 1 in this side's attackState entry is reset after the repaint,
        // so it lasts a single painted tick.
        if (mode != 0) {
            if (!canContinue) {
                if (attackState[1] == 1) attackState[1] = 0;
            } else if (attackState[0] == 1) attackState[0] = 0;
        }
        // This is recorded after every state has run, so the next tick can tell whether menuCursor
        // changed.
        keyCode = menuCursor;
        // Exit is checked only after the frame has been painted.
        if (resourceLoaded) {
            GameMidlet.instance.exit();
        }
        System.gc();
    }
}
