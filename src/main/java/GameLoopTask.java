import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.TimerTask;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameLoopTask extends TimerTask {


    /**
     * Indexed by difficultyLevel in playSound. Entry 0 is never used there, because level 0
     * suppresses sound.
     */
    int volumeLevels[] = {0,10,40,100};
    private Player player1;

    /**
     * Clears the reference only. Unlike stopSound, it does not close the player.
     */
    public void releasePlayer(int x){

        player1 = null;
    }

    public void playSound(int idx){
        // Sound is skipped when soundTouched is off, when the controller is interrupted, or when
        // difficultyLevel is 0. lastSoundId below is still updated in every case.
        if (soundTouched && !controller.interrupted && difficultyLevel>0){
            try{
                // Only one Player is held at a time. The previous one is closed before a new one
                // replaces the field.
                if (player1 != null){
                    player1.close();
                }
                player1 = null;

                String type = "audio/x-wav";
                // The file name is two digits built from idx, so only 0..99 map to a file. For
                // example, 7 gives "/07.wav" and 42 gives "/42.wav". Values outside that range
                // yield non-digit characters and a name that will not be found.
                player1 = Manager.createPlayer(getClass().getResourceAsStream("/"+(char)(idx/10+'0')+(char)(idx%10+'0')+".wav"), type);
                player1.realize();

                VolumeControl volumeControl = (VolumeControl)player1.getControl("VolumeControl");
                // difficultyLevel indexes volumeLevels here, so it must be 1..3 on this path.
                // Level 0 never reaches this line because the guard above skips it.
                volumeControl.setLevel(volumeLevels[difficultyLevel]);
                player1.start();

            }catch(Exception e){
                // Any failure while creating, realizing or starting leaves no half-built Player in
                // the field. The next call then starts from null.
                if (player1 != null){
                    player1.close();
                }
                player1 = null;
            }

        }
        lastSoundId = idx;
    }

    public void stopSound(){
        if (player1 != null){
            try{
                // stop() may throw on a player that never started. Its failure is ignored so
                // close() still runs.
                player1.stop();
            }catch(Exception e){}
            player1.close();
            player1 = null;
        }
    }
    public boolean soundTouched;
    private int auxValue;
    private Menu channel = null;
    private boolean sessionStarted = false;
    private boolean pending;
    public boolean canContinue = true;
    private int auxState;
    public boolean inMenu = false;
    private ByteArrayOutputStream outputBuffer = null;
    private byte[] singleByte;
    private int writeCount = 0;
    private int choice = 0;
    public int animationStep = 0;
    private boolean gameStarted = false;
    private int[] sideState = {0,0};
    public int[] attackState = {0,0};
    public int[] aimAngle = {0,0};
    private int connectionState = 0;
    public int[] moveTable = {0,3,0,3,1,
                              0,1,2,3,1,
                              3,3,3,2,0,
                              2,2,2,2,1,
                              1,3,3,0,1,
                              2,0,1,2,0,
                              0,1,1,2
                             };
    public int[] moveCooldowns = {0,0};
    public long[] lapTimes = {0,0};
    public long lastSoundTime;
    public long elapsedTime;
    /**
     * Indexed by difficulty, so difficulty must stay within 0..2. For example, difficulty 1 gives
     * an animValue of 16.
     */
    int[] delayTable = {0x24,0x10,12};
    int[] order = {0x6,0x7,0x0,0x1,0x2,0x3,0x4,0x5};
    int[] pairSlots = {0,0};
    int[] cardFlags = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    int[] burstLimits = {8,6,4};
    int[] burstChance = {0x50,0x3c,50};
    private int[] savedSlots = null;
    private Board controller;
    private boolean suspended;
    private boolean animating;
    private boolean resourceLoaded;
    public int inputState;
    public int previousState;
    public int placement;
    public int mode;
    public int subMode;
    public int firstRound;
    public int secondRound;
    public int menuCursor;
    public int keyCode;
    public int counter;
    public int depth;
    public int roundCount;
    public int pauseCount;
    public int bonus;
    public int levelNumber;
    public int rank;
    public int tileHeight;
    public int regionCount;
    public int tileWidth;
    public int hintCount;
    public int hintIndex;
    public int hintTimer;
    public int hintDelay;
    public int tickCounter;
    public int moveCounter;
    public int lives;
    public int movesLeft;
    public int lastSide;
    public int countdown;
    public int bestScore;
    public int activeIndex;
    public int frameCounter;
    public int homeSide;
    public int bonusCounter;
    public int phaseStep;
    public int bestRank;
    public int activeSlots;
    public int bonusPoints;
    public int savedTimer;
    public int phase;
    public int flipIndex;
    public int difficulty;
    public int animState;
    public int lastSoundId;
    public int blinkPhase;
    public int pendingIndex;
    public int playerSide;
    public int homeX;
    public int homeY;
    public int damageTaken;
    public int[] board;
    public int[] cardValues;
    public int[] pointsTotal;
    private int coins;
    private int spinCount;
    private int averageScore;
    private int fitness;
    private int fadeLevel;
    private int cursorSlot;
    private int delayTicks;
    private int continueState;
    private int callbackState;
    private int choiceSlot;
    private int attemptCount;
    private int assists;
    private int flashLimit;
    private int cursorX;
    private int cursorY;
    private int cards;
    private int injuries;
    private int lastFiredSide;
    private int cursorIndex;
    private int dribbles;
    private int crosses;
    private int activeUnit;
    private int comboCount;
    private int animDelay;
    private int bufferSize;
    private int kindIndex;
    private int aimY;
    private int attackTimer;
    private int endIndex;
    private int matchCount;
    private int aggression;
    private int gravityBonus;
    private int dodgeChance;
    private int attackChance;
    private int fallDelay;
    private int choiceSeed;
    private int alignValue;
    private int alphaValue;
    private int flags;
    private int elapsedTick;
    private int accumTick;
    private int anchorY;
    private int ballCount;
    private int hitCount;
    private int missCount;
    private int levelIndex;
    private int animValue;
    private int difficultyLevel;
    private int clearedLines;
    private int scoreDelta;
    private int matchTimer;
    private int doubleFlag;
    private int hasLeagueSave;
    private int[] boardData;
    private int entryCount;
    private int colStride;
    private int moveResult;
    private long deadlineMillis;
    private Random random;
    private Thread worker;
    public boolean autoPlay;
    private String[] textArgs;

    public GameLoopTask(Board controller) throws Exception {
        outputBuffer = new ByteArrayOutputStream(332);
        singleByte = new byte[1];
        this.controller = controller;
        resourceLoaded = false;
        board = new int[0x1e2];
        cardValues = new int[0x399];
        pointsTotal = new int[8];
        // board must be initialised before anything below reads or writes its slots.
        initBoard();

        // each entry is a little-endian 32-bit value
        InputStream in = getClass().getResourceAsStream("/0.d");
        // Reads 0x399 (921) values of four bytes each, 3684 bytes in total. The stream position
        // must match that length exactly.
        for (int i =0; i<0x399; i++){
            // Bytes 0x01, 0x02, 0x00, 0x00 give 0x0201 = 513. The fourth byte lands in the sign
            // bit, so a top byte of 0x80 or above yields a negative value.
            cardValues[i] = in.read()+(in.read()<<8)+(in.read()<<16)+(in.read()<<24);
        }
        in.close();
        in = null;

        random = new Random();
        deadlineMillis = 0;
        inputState = 0;
        // -1 marks "not yet set". firstRound == -1 in particular makes setState load the round
        // resources on first entry only.
        counter = -1;
        firstRound = -1;
        secondRound = -1;
        difficultyLevel = 0;
        flipIndex = 1;

        levelIndex = 1;
        clearedLines = 0;
        bonusPoints = 1;
        difficulty = 1;
        initSlots();
        depth = -1;
        pendingIndex = -1;
        soundTouched = true;
        doubleFlag = 0;
        hasLeagueSave = 0;
        checkSaveSlots();
        loadOptions();
        releasePlayer(4);
        phaseStep = 0;
        bestRank = 0;
        attemptCount = 2;
        // Runs last because state 9 needs the controller and sees firstRound still at -1, which
        // triggers the one-time resource load.
        setState(9);


    }

    private void shuffleTeams() {
        // Masking with 0x7fffffff clears the sign bit, so the modulo is never negative. The first
        // team is in 0..33.
        board[0x196] = (random.nextInt()&0x7fffffff) % 34;
        board[0x190] = 0;
        board[0x184] = 0;
        // pick a second team different from the first
        board[0x197] = (random.nextInt()&0x7fffffff) % 33;
        board[0x191] = 1;
        // Yields 0, 1 or 2.
        board[0x185] = (random.nextInt()&0x7fffffff) % 3;
        if (board[0x197] >= board[0x196]) {
            board[0x197]++;
        }
    }

    private void setState(int newState) {
        // Every transition resets the menu offset, so a new screen starts at the top.
        controller.menuOffset = 0;
        // The outgoing state must be captured before playerSide is overwritten. setSlot receives
        // that outgoing state together with its cursor position.
        previousState = playerSide;
        setSlot(previousState, menuCursor);
        playerSide = newState;
        switch (playerSide) {
            case 0:
                if (phaseStep == 3) {
                    // phaseStep 3 starts the worker with -5; every other phase uses -1.
                    worker = new Thread(new ActionRunnable(this, controller, -5));
                } else {
                    worker = new Thread(new ActionRunnable(this, controller, -1));
                }
                worker.setPriority(5);
                worker.start();
                break;

            case 9:
                worker = null;
                // firstRound doubles as the "resources loaded" flag. States 9, 3 and 2 load only
                // while it is still -1.
                if (firstRound == -1) {
                    firstRound = controller.loadResource(1);
                    secondRound = controller.loadResource(0);
                    controller.initGraphics();
                    controller.setBackground(0);
                }
                break;

            case 12:
                controller.clearMenu(0);
                controller.addItem((short) 88);
                controller.addItem((short) 86);
                controller.addItem((short) 85);
                controller.addItem((short) 87);
                controller.setSoftKeys((short) 140, (short) 137);
                applyStage(1);
                break;

            case 15:
                // The table at cardValues[455] holds 7 rounds of 8 entries. The entry read is
                // offset 1 of the round after cursorSlot, wrapping after 7. For example,
                // cursorSlot 6 gives 455 + 0*8 + 1 = 456.
                int slot = cardValues[455 + (((cursorSlot + 1) % 7) * 8 + 1)];
                board[0x197] = board[0x198 + slot];
                controller.clearMenu(0);
                textArgs = new String[2];
                // Shows the next round number out of 7. For example, cursorSlot 0 shows "2".
                textArgs[0] = new StringBuffer().append("").append(cursorSlot + 2).toString();
                textArgs[1] = "7";
                controller.addFormattedItem((short) 41, textArgs);
                controller.addItem(toKeyCode(board[0x196]));
                controller.addItem(toKeyCode(board[0x197]));
                // The two side labels are listed in swapped order when autoPlay is set. The same
                // pattern repeats in states 23/37, 10, 26 and 36.
                if (!autoPlay) {
                    controller.addItem((short) 66);
                    controller.addItem((short) 58);
                } else {
                    controller.addItem((short) 58);
                    controller.addItem((short) 66);
                }
                controller.setSoftKeys((short) 139, (short) 137);
                applyStage(1);
                break;

            case 16:
                controller.clearMenu(1);
                controller.addItem((short) 33);
                controller.setMessage((short) 42);

                controller.setSoftKeys((short) 154, (short) 147);
                applyStage(0);
                break;



            case 13:
                controller.clearMenu(0);
                controller.setBackground(1);
                controller.addItem((short) 52);
                controller.addItem((short) 80);
                controller.addItem((short) 44);
                controller.addItem(toKeyCode(board[0x196]));
                controller.setSoftKeys((short) 151, (short) 137);
                applyStage(1);
                break;

            case 14:
                controller.clearMenu(0);
                controller.setBackground(1);
                controller.addItem((short) 33);
                controller.addItem((short) 45);
                controller.addItem((short) 52);
                controller.addItem(toKeyCode(board[0x196]));
                controller.setSoftKeys((short) 151, (short) 137);
                applyStage(1);
                break;


            case 17:
                controller.resetMenu(1, 0);
                textArgs = new String[1];
                textArgs[0] = new StringBuffer().append("").append(cursorSlot + 1).toString();
                controller.addFormattedItem((short) 16, textArgs);
                controller.setSoftKeys((short) 139, (short) 70);
                applyStage(1);
                textArgs = new String[4];
                for (int i2 = 0; i2 < 4; i2++) {
                    int i3;
                    int i4;
                    if (!autoPlay) {
                        // Each round row lists four pairings as consecutive index pairs. For
                        // example, cursorSlot 2 and i2 3 read 455 + 16 + 6 = 477 and 478. With
                        // autoPlay set, the two sides are swapped.
                        i3 = cardValues[455 + ((cursorSlot % 7) * 8 + i2 + i2 + 0)];
                        i4 = cardValues[455 + ((cursorSlot % 7) * 8 + i2 + i2 + 1)];
                    } else {
                        i3 = cardValues[455 + ((cursorSlot % 7) * 8 + i2 + i2 + 1)];
                        i4 = cardValues[455 + ((cursorSlot % 7) * 8 + i2 + i2 + 0)];
                    }
                    int i5 = board[0x1ca + i3];
                    int i6 = board[0x1ca + i4];
                    int i7 = board[0x198 + i3];
                    int i8 = board[0x198 + i4];
                    textArgs[0] = controller.getText(toKeyCode(i7));
                    textArgs[1] = new StringBuffer().append("").append(i5).toString();
                    textArgs[2] = new StringBuffer().append("").append(i6).toString();
                    textArgs[3] = controller.getText(toKeyCode(i8));
                    controller.addFormattedItem((short) 65, textArgs);
                }
                break;

            case 18:
            case 19:
                controller.clearMenu(0);
                controller.addItem((short) 43);
                textArgs = new String[3];
                for (int i9 = 0; i9 < 8; i9++) {
                    // State 18 starts reading at board[0x1da]; state 19 starts four entries later.
                    int i10 = board[0x1da + (i9 + (((playerSide - 18) * 8) / 2))];
                    int i11 = board[0x198 + i10];
                    int i12 = board[0x1ba + (i10 + i10 + 0)];
                    int i13 = board[0x1ba + (i10 + i10 + 1)];
                    // placement ends up reflecting the last of the eight rows whose team matches
                    // board[0x196]. For example, row 0 gives 7.
                    if (i11 == board[0x196]) {
                        placement = (i9 * 3) + 7;
                    }
                }
                controller.setSoftKeys((short) 139, (short) 70);
                applyStage(0);
                break;

            case 22:
                clearHighlight();
                controller.clearMenu(1);
                controller.addItem((short) 35);
                controller.addItem((short) 34);
                controller.setSoftKeys((short) 139, (short) -1);
                applyStage(-1);
                break;

            case 23:
            case 37:
                int i14 = board[0x196];
                int i15 = board[0x197];
                int i16 = board[0x186];
                int i17 = board[0x187];
                controller.clearMenu(0);
                controller.addItem((short) 69);
                controller.addItem(toKeyCode(i14));
                controller.addItem(toKeyCode(i15));
                if (!autoPlay) {
                    controller.addItem((short) 66);
                    controller.addItem((short) 58);
                } else {
                    controller.addItem((short) 58);
                    controller.addItem((short) 66);
                }

                textArgs = new String[2];
                textArgs[0] = new StringBuffer().append("").append(i16).toString();
                textArgs[1] = new StringBuffer().append("").append(i17).toString();
                controller.addFormattedItem((short) 78, textArgs);
                if (bonusCounter == 1) {
                    controller.setSoftKeys((short) 139, (short) 70);
                } else {
                    controller.setSoftKeys((short) -1, (short) 70);
                }
                // This state sets the cursor directly and does not call applyStage.
                menuCursor = 1;
                break;
            case 45:
                controller.clearMenu(1);
                controller.addItem((short) 79);
                controller.setMessage((short) 77);
                controller.setSoftKeys((short) 154, (short) 147);
                applyStage(0);
                break;
            case 32:
                menuCursor = 1;
                controller.clearMenu(0);
                controller.addItem((short) 76);
                controller.setSoftKeys((short) 32, (short) 137);
                applyStage(menuCursor);
                // pending records whether any device was listed. The soft keys differ when none
                // was found.
                int count = channel.getDeviceCount();
                if (count > 0) {
                    for (int i18 = 0; i18 < count; i18++) {
                        controller.addTextItem(channel.getDeviceName(i18));
                    }
                    controller.setSoftKeys((short) 32, (short) 137);
                    pending = true;
                    break;
                } else {
                    controller.addItem((short) 53);
                    controller.setSoftKeys((short) 72, (short) 137);
                    pending = false;
                    break;

                }
            case 43:
                controller.clearMenu(1);
                controller.setBackground(0);
                controller.addItem((short) 40);
                controller.setSoftKeys((short) 139, (short) -1);
                controller.setMessage((short) 51);
                applyStage(0);
                break;
            case 34:
                controller.clearMenu(1);
                controller.addItem((short) 49);
                controller.setSoftKeys((short) -1, (short) 70);
                controller.setMessage((short) 89);
                applyStage(0);
                break;
            case 33:
                controller.clearMenu(1);
                controller.addItem((short) 49);
                controller.addItem((short) 8);
                controller.setSoftKeys((short) -1, (short) 139);
                applyStage(-1);
                inMenu = false;
                // disconnect is only attempted when a channel exists.
                if (channel != null) {
                    channel.disconnect();
                    break;
                }
                break;
            case 27:
            case 28:
                keyCode = -1;
                controller.clearMenu(0);
                controller.setBackground(1);
                if (choiceSlot == 0) {
                    controller.addItem((short) 68);
                } else {
                    controller.addItem((short) 60);
                }
                int n = 0;
                // list every team except the one picked for the other side
                for (int i27 = 0; i27 < 34; i27++) {
                    if (board[0x196 + (1 - choiceSlot)] != i27) {
                        controller.addItem(toKeyCode(i27));
                        n++;
                        if (board[0x196 + (0 + choiceSlot)] == i27) {
                            menuCursor = n;
                        }
                    }
                }
                controller.setSoftKeys((short) 148, (short) 138);
                // The cursor is converted back to 0-based before advanceCursor.
                int t12 = advanceCursor(menuCursor - 1);
                controller.setSelection(t12, true);
                break;
            case 10:
                controller.clearMenu(0);
                controller.setBackground(1);
                controller.addItem((short) 0);
                controller.addItem((short) 139);
                controller.addItem((short) 67);
                controller.addItem((short) 59);
                controller.addItem(toKeyCode(board[0x196]));
                controller.addItem(toKeyCode(board[0x197]));
                if (!autoPlay) {
                    controller.addItem((short) 66);
                    controller.addItem((short) 58);
                } else {
                    controller.addItem((short) 58);
                    controller.addItem((short) 66);
                }
                controller.setSoftKeys((short) 151, (short) 137);
                applyStage(1);
                // Restores the delay for the current difficulty and clears autoPlay and the bonus
                // counter before deleteSingleSave runs.
                animValue = delayTable[difficulty];
                autoPlay = false;
                bonusCounter = 0;
                deleteSingleSave();
                break;
            case 24:
                controller.clearMenu(0);

                controller.addItem((short) 9);
                if (doubleFlag == 1) {
                    controller.addItem((short) 0);
                }
                if (hasLeagueSave == 1) {
                    controller.addItem((short) 33);
                }
                controller.setSoftKeys((short) 151, (short) 137);
                applyStage(1);
                break;
            case 5:
                controller.clearMenu(0);
                controller.addItem((short) 153);
                controller.addItem(encodeRotation(difficultyLevel));
                controller.addItem(encodeFlag(flipIndex));
                controller.addItem(encodeDirection(levelIndex));
                controller.addItem(encodeAck(clearedLines));
                controller.addItem(encodeMode(bonusPoints));
                textArgs = new String[1];
                textArgs[0] = new StringBuffer().append("").append(encodeSize(difficulty)).toString();
                controller.addFormattedItem((short) 20, textArgs);
                controller.setSoftKeys((short) 151, (short) 137);
                applyStage(1);
                break;
            case 4:
                controller.clearMenu(0);
                controller.setBackground(0);
                controller.addItem((short) 79);
                controller.addItem((short) 0);
                controller.addItem((short) 33);
                controller.addItem((short) 49);
                controller.setSoftKeys((short) 151, (short) 137);

                canContinue = true;
                inMenu = false;
                autoPlay = false;
                phaseStep = 0;
                animationStep = 0;
                applyStage(1);
                break;

            case 39:
                if (moveResult != -1) {
                    menuCursor = moveResult + 1;
                    moveResult = -1;
                }

                finishRound();
                break;



            case 11:
                int i28 = 0;
                if (menuCursor < 1) {
                    menuCursor = 1;
                }
                keyCode = -1;
                controller.clearMenu(0);
                controller.setBackground(1);
                controller.addItem((short) 90);
                if (inMenu) {
                    // In this branch all 34 teams are listed, not just the ones the other side
                    // left free.
                    channel.timeout = 5;
                    for (int i29 = 0; i29 < 34; i29++) {
                        controller.addItem(toKeyCode(i29));
                        i28++;
                        if (board[0x196 + (0 + choiceSlot)] == choice) {
                            menuCursor = i28;
                        }
                    }
                } else {
                    for (int i30 = 0; i30 < 34; i30++) {
                        if (board[0x196 + (1 - choiceSlot)] != i30) {
                            controller.addItem(toKeyCode(i30));
                            i28++;
                            if (board[0x196 + (0 + choiceSlot)] == i30) {
                                menuCursor = i28;
                            }
                        }
                    }
                }
                controller.setSoftKeys((short) 148, (short) 138);
                int t9 = advanceCursor(menuCursor - 1);
                controller.setSelection(t9, true);
                break;
            case 35:
                controller.clearMenu(1);
                controller.addItem((short) 49);
                controller.setSoftKeys((short) -1, (short) 70);
                controller.setMessage((short) 91);
                applyStage(0);

                // Only menuCursor modulo 3 (0, 1 or 2) is stored under slot 35.
                byte b = (byte) (menuCursor % 3);
                setSlot(35, b);
                break;
            case 30:
                // Any existing link is dropped before hosting starts on the same channel.
                channel.disconnect();

                channel.startHosting();

                sessionStarted = true;
                inMenu = true;
                canContinue = false;
                phaseStep = 0;
                controller.clearMenu(1);
                controller.addItem((short) 49);
                controller.addItem((short) 136);
                controller.setSoftKeys((short) -1, (short) 70);
                applyStage(-1);
                break;
            case 31:
                controller.clearMenu(1);
                controller.addItem((short) 49);
                controller.setSoftKeys((short) -1, (short) 137);
                controller.setMessage((short) 135);
                applyStage(0);
                inMenu = true;
                canContinue = true;
                phaseStep = 0;
                // On failure this switches straight to state 33 from inside this call.
                // previousState then becomes 31, and state 33 disconnects the channel.
                if (!channel.connect(true, null)) {


                    setState(33);
                }
                break;
            case 25:
                controller.clearMenu(0);
                controller.setBackground(0);
                controller.addItem((short) 143);
                controller.addItem((short) 33);
                controller.addItem((short) 49);
                controller.setSoftKeys((short) 151, (short) 137);
                applyStage(1);
                break;

            case 8:
                animValue = delayTable[difficulty];
                bonusCounter = 0;
                autoPlay = false;
                board[0x184] = 0;
                break;

            case 6:
                controller.clearMenu(0);
                controller.addItem((short) 145);
                controller.setSoftKeys((short) -1, (short) 137);
                controller.setMessage((short) 25);
                applyStage(0);
                break;

            case 3:
                if (firstRound == -1) {
                    firstRound = controller.loadResource(1);
                    secondRound = controller.loadResource(0);
                    controller.initGraphics();
                }
                phaseStep = 0;
                controller.clearMenu(0);
                controller.setBackground(0);
                if ((doubleFlag | hasLeagueSave) > 0) {
                    controller.addItem((short) 139);
                }
                controller.addItem((short) 146);
                controller.addItem((short) 152);
                controller.addItem((short) 144);
                controller.addItem((short) 142);
                controller.setSoftKeys((short) 151, (short) 141);
                applyStage(0);
                break;
            case 2:
                 if (firstRound == -1) {

                 	firstRound = controller.loadResource(1);
                    secondRound = controller.loadResource(0);

                    controller.initGraphics();
                    controller.setBackground(0);
                }
                controller.slideFrom = -48;
                controller.slideTo = 48;
                // State 2 ends 3000 ms from now. The slide runs from -48 to 48, and lastKey is
                // cleared so an earlier key press does not carry over.
                deadlineMillis = System.currentTimeMillis() + 3000;
                controller.lastKey = 0;
                break;
            case 1:
                prepareMatch();
                // phaseStep 0 marks a fresh match, so startMatch runs only then. It is set to 1
                // below, so re-entering state 1 resumes without restarting, while prepareMatch
                // runs every time.
                if (phaseStep == 0) {
                    gameStarted = false;
                    startMatch();
                }
                controller.hideMenu();
                controller.showPlayfield();
                phaseStep = 1;
                break;
            case 20:
                controller.clearMenu(1);
                controller.setBackground(2);
                controller.addItem((short) 40);
                // placement 0, 1 and 2 get their own message and icon. Every other value falls to
                // the default.
                switch (placement + 1) {
                    case 1:
                        controller.setMessage((short) 36);
                        controller.setIcon(0);
                        break;
                    case 2:
                        controller.setMessage((short) 37);
                        controller.setIcon(1);
                        break;
                    case 3:
                        controller.setMessage((short) 38);
                        controller.setIcon(2);
                        break;
                    default:
                        controller.setMessage((short) 39);
                        controller.setIcon(3);
                        break;
                }
                controller.setSoftKeys((short) 139, (short) -1);
                applyStage(0);
                break;
            case 26:
                controller.clearMenu(0);
                controller.addItem((short) 19);
                controller.addItem(toKeyCode(board[0x196]));
                controller.addItem(toKeyCode(board[0x197]));
                if (!autoPlay) {
                    controller.addItem((short) 66);
                    controller.addItem((short) 58);
                } else {
                    controller.addItem((short) 58);
                    controller.addItem((short) 66);
                }
                if (inMenu) {
                    controller.setSoftKeys((short) 64, (short) 70);
                } else {
                    controller.setSoftKeys((short) 64, (short) 137);
                }
                applyStage(1);
                break;
            case 29:
                controller.clearMenu(0);
                controller.addItem((short) 49);
                controller.addItem((short) 11);
                controller.addItem((short) 31);
                controller.setSoftKeys((short) 151, (short) 137);
                applyStage(1);
                controller.interrupted = false;
                canContinue = true;
                inMenu = false;
                autoPlay = false;
                animationStep = 0;
                phaseStep = 0;
                // A new channel is only built when there is none. A connectionState other than 0
                // or 2 goes straight to the error state without trying.
                if (channel == null) {
                    if (connectionState != 0 && connectionState != 2) {
                        setState(46);
                        break;
                    }
                    channel = new Menu();
                    if (channel.connection == null) {
                        // retry a limited number of times before giving up
                        for (int i = 30; i > 0 && channel.connection == null; i--) {
                            channel = null;
                            channel = new Menu();
                        }
                        if (channel.connection == null) {
                            // setState(46) runs while channel still refers to the failed instance,
                            // so state 46 disconnects it. Only afterwards is it nulled.
                            // connectionState 3 makes later entries skip the retries.
                            setState(46);
                            channel = null;
                            connectionState = 3;
                        }
                    }
                }
                break;
            case 36:
                controller.clearMenu(0);
                controller.addItem((short) 50);
                // When the game cannot continue, autoPlay is forced on, which also swaps the order
                // of the side labels below.
                if (!canContinue) {
                    autoPlay = true;
                }
                controller.addItem(toKeyCode(board[0x196]));
                controller.addItem(toKeyCode(board[0x197]));
                if (!autoPlay) {
                    controller.addItem((short) 66);
                    controller.addItem((short) 58);
                } else {
                    controller.addItem((short) 58);
                    controller.addItem((short) 66);
                }
                controller.setSoftKeys((short) 140, (short) 70);
                applyStage(1);
                System.out.println(new StringBuffer().append("TEAM 0 ").append(board[0x196]).toString());
                System.out.println(new StringBuffer().append("TEAM 1 ").append(board[0x197]).toString());
                break;
            case 38:
                controller.clearMenu(1);
                controller.addItem((short) 49);
                controller.addItem((short) 73);
                controller.setSoftKeys((short) 154, (short) 147);
                applyStage(0);
                break;
            case 41:
                controller.clearMenu(1);
                controller.setBackground(1);
                controller.addItem((short) 49);
                controller.addItem((short) 81);
                controller.addTextItem(" ");
                textArgs = new String[1];
                // boardData rows are colStride wide, and entryCount selects the row. Columns are
                // shown in the order 0, 2, 1.
                textArgs[0] = new StringBuffer().append("").append(boardData[entryCount * colStride]).toString();
                controller.addFormattedItem((short) 84, textArgs);
                textArgs[0] = new StringBuffer().append("").append(boardData[entryCount * colStride + 2]).toString();
                controller.addFormattedItem((short) 83, textArgs);
                textArgs[0] = new StringBuffer().append("").append(boardData[entryCount * colStride + 1]).toString();
                controller.addFormattedItem((short) 82, textArgs);
                controller.setSoftKeys((short) -1, (short) 137);
                applyStage(0);
                break;
            case 42:
                controller.clearMenu(1);
                controller.addItem((short) 49);
                controller.setSoftKeys((short) -1, (short) 70);
                controller.setMessage((short) 135);
                applyStage(0);
                break;
            case 46:
                controller.clearMenu(1);
                controller.addItem((short) 49);
                controller.setMessage((short) 1);
                controller.setSoftKeys((short) -1, (short) 139);
                applyStage(0);
                inMenu = false;
                if (channel != null) {
                    channel.disconnect();
                }
                break;
            default:
                break;
        }
    }

    // Consumes a pending menu key: moves the cursor, or returns the selected entry (-1 if none).
    private int pickMove(int i, int i2, int i3, int i4) {
        // -1 means no selection this call. The key is consumed whether or not it changes anything.
        int i5 = -1;
        if (controller.keyPending) {
            controller.keyPending = false;
            switch (controller.lastKey) {
                // -7 returns i4 only when the caller supplies one. Otherwise it does nothing.
                case -7:
                    if (i4 != -1) {
                        i5 = i4;
                        break;
                    }
                    break;
                // Select returns the fixed result i3 when given. Otherwise it returns the cursor
                // relative to the lower bound i. For example, i 1 and menuCursor 3 return 2.
                case -6:
                    if (i3 == -1) {
                        i5 = menuCursor - i;
                        break;
                    } else {
                        i5 = i3;
                        break;
                    }
                case -5:
                // 53 is the code for the '5' key; 56 and 50 below are '8' and '2'.
                case 53:
                    if (i3 == -1) {
                        i5 = menuCursor - i;
                        break;
                    } else {
                        i5 = i3;
                        break;
                    }
                case -2:
                case 56:
                    // Moving down stops at the upper bound i2.
                    if (menuCursor < i2) {
                        menuCursor++;
                        break;
                    }
                    break;
                case -1:
                case 50:
                    // Moving up stops at the lower bound i and never goes below 0.
                    if (menuCursor > i && menuCursor > 0) {
                        menuCursor--;
                        break;
                    }
            }
        }
        return i5;
    }











}
