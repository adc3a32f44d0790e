/*
 * Runs a two-team, eleven-a-side ball game on a timer, from the menus through the live match to
 * saved progress. Each run call dispatches on state. Menu states read one key through pollMenu and
 * switch screens with setState. State 1 reads key bits, advances the simulation through
 * stepAnimation, advanceFrame, the per-unit movers and updatePhysics, and swaps messages with a
 * linked peer. Nearly all match data lives in the shared board array and in fields that the
 * record-store writers and readers copy in a fixed order. Slow steps run on ActionRunnable threads
 * held in worker, which states 0, 9 and 21 poll before calling setState again.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.TimerTask;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * This timer task runs once per tick. It reads keys, advances the screen selected by state,
 * repaints and does per-tick bookkeeping. Long actions run on ActionRunnable threads, and worker
 * holds the one whose end later ticks wait for.
 * <p>
 * Timer task holding match, league and option state, persisted to the RMS stores "options",
 * "league" and "single". Each store is kept at one record, and every reader must consume fields in
 * exactly the order its writer emits them.
 * <p>
 * Coordinates are in 1/32 pixel (<< 5). Per-slot segments of board: +0 x, +32 y, +64 home x, +96
 * home y, +192 speed, +224 direction 0 to 7, +256 sprite set, +288 frame, +320 role, +352 walk step.
 * Slots 0 to 21 are players, with 0 to 10 on side 0. Slots 23 and 24 follow the ball. From 384 on:
 * 388 and 389 lineup row, 390 and 391 score, 394 and 395 animation cursor.
 * <p>
 * Timer task that advances the match state by one frame at a time.
 */
public class GameLoopTask extends TimerTask {


    /**
     * Indexed by soundLevel in playSound. Entry 0 is never used there, because level 0
     * suppresses sound.
     */
    int volumeLevels[] = {0,10,40,100};
    /**
     * The single Player in use. playSound closes the previous one before it creates the next, so
     * no more than one sound is open at a time. stopSound and releasePlayer both drop the
     * reference.
     */
    private Player player;

    /**
     * Only forgets the Player reference. The argument is never read, and the player is neither
     * stopped nor closed here. The constructor calls this once, before any sound has played.
     */
    public void releasePlayer(int x){

        player = null;
    }

    /**
     * Opens the resource named by the two decimal digits of idx, so idx is meant to be 0..99. For
     * example, idx 3 opens "/03.wav" and idx 12 opens "/12.wav". Any exception while creating,
     * realizing, setting the volume or starting closes the player and sets it to null, without
     * reporting the failure.
     */
    public void playSound(int idx){
        // Sound is skipped when soundEnabled is off, when the controller is interrupted, or when
        // soundLevel is 0. pendingSound below is still updated in every case.
        if (soundEnabled && !controller.interrupted && soundLevel>0){
            try{
                // The previous player is closed first, so starting a new sound cuts off the one
                // still playing.
                if (player != null){
                    player.close();
                }
                player = null;

                String type = "audio/x-wav";
                player = Manager.createPlayer(getClass().getResourceAsStream("/"+(char)(idx/10+'0')+(char)(idx%10+'0')+".wav"), type);
                // realize has to succeed before getControl can hand back the VolumeControl used
                // below.
                player.realize();

                VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
                // soundLevel indexes volumeLevels here, so it must be 1..3 on this path.
                // Level 0 never reaches this line because the guard above skips it.
                volumeControl.setLevel(volumeLevels[soundLevel]);
                player.start();

            }catch(Exception e){
                // This cleanup mirrors the start of the try block, so a player that failed halfway
                // through setup does not stay referenced.
                if (player != null){
                    player.close();
                }
                player = null;
            }

        }
        // saveFullState sends pendingSound to the peer and then resets it to -1. loadFullState
        // plays it on the other device, so a sound heard on the host is repeated on the client.
        pendingSound = idx;
    }

    /**
     * Stops and closes the current player, if there is one. An exception from stop is swallowed so
     * that close still runs and the reference is cleared.
     */
    public void stopSound(){
        if (player != null){
            try{
                player.stop();
            }catch(Exception e){}
            player.close();
            player = null;
        }
    }
    /**
     * Master sound switch, written first in the options record. playSound tests it together with
     * soundLevel and the controller's interrupted flag.
     */
    public boolean soundEnabled;
    /**
     * Kick strength received from the peer by loadState. chooseAndMove and the restart modes use
     * it in place of kickPower for side 1 when a link is active.
     */
    private int peerKickPower;
    /* live session; cleared when it is torn down */
    private Menu channel = null;
    /**
     * Set when state 30 starts a device inquiry. While it is set, a channel status of 0 in run's
     * state 30 moves to the device list and clears the flag.
     */
    private boolean searching = false;
    /**
     * Read by state 32 to tell whether the selected row names a device to connect to or is the
     * single retry row.
     */
    private boolean devicesFound;
    /**
     * Tells which end of a link this side is. It selects the message pair exchanged each tick,
     * which board slot a received team or formation fills, and which side's attackPlan is cleared
     * after the repaint. States 4 and 29 reset it to true.
     */
    public boolean isHost = true;
    /**
     * Key bits received from the peer. Side 1 reads them in place of keys in chooseAndMove and in
     * the restart modes.
     */
    private int peerKeys;
    public boolean linked = false;
    /**
     * Shared by saveState and saveFullState, each of which resets it before writing. toByteArray
     * returns a copy, so reusing the buffer leaves an earlier message unchanged.
     */
    private ByteArrayOutputStream byteBuffer = null;
    private byte[] singleByte;
    private int writeCount = 0;
    /**
     * Last pollMenu result in the team pickers and the records list. State 34 sends it again to
     * the peer as the team pick.
     */
    private int choice = 0;
    /**
     * Set to 1 when the current pause came from the peer's message. Such a pause is sent back as
     * false, and the pause menu ignores keys while it is set, so only the peer can lift it.
     */
    public int pausedByPeer = 0;
    /**
     * Taken from the peer's messages. State 44 keeps exchanging until it turns true and then shows
     * the result.
     */
    private boolean peerMatchOver = false;
    /**
     * Per side count of ticks during which chooseDirection keeps the player's own turning before
     * it turns the player by itself. A direction key sets it to 8, and the restart modes set 4
     * before calling chooseDirection.
     */
    private int[] turnHold = {0,0};
    /**
     * Index 0 belongs to the isHost side and index 1 to the other. A 1 is cleared at the end
     * of the tick when mode is nonzero.
     */
    public int[] attackPlan = {0,0};
    /**
     * Per side aim. In the restart modes it is a 0..127 angle, where each step is 2.8125 degrees,
     * so 128 steps make a full turn and 16 steps one of the 8 directions. chooseAndMove also
     * stores plain 0..7 directions in it.
     */
    public int[] aimAngle = {0,0};
    /**
     * 0 until a link attempt fails. States 31, 29 and 42 set 1, 3 and 4 respectively, and any
     * value other than 0 or 2 makes state 29 go straight to the error screen.
     */
    private int linkError = 0;
    /**
     * One strength value per team number, 34 entries each in 0..3. startMatch turns the difference
     * between the two chosen teams into ratingDiff, and exchangeCommand rejects a received team
     * number outside this length.
     */
    public int[] teamRatings = {0,3,0,3,1,
                              0,1,2,3,1,
                              3,3,3,2,0,
                              2,2,2,2,1,
                              1,3,3,0,1,
                              2,0,1,2,0,
                              0,1,1,2
                             };
    /**
     * Per side count of frames during which advanceFrame's open play does not overwrite board[384
     * + side] with closestUnit. It is set to 7 after a pass and to 9 after a keyed free-kick pass,
     * and both counts drop by one at the end of each advanceFrame.
     */
    public int[] selectionHold = {0,0};
    /**
     * Per side time until which chooseAndMove keeps its current attackPlan. When a new plan is
     * formed it is set 1200 ms ahead, and startMatch sets both to the start time so they begin
     * expired.
     */
    public long[] planExpiry = {0,0};
    /**
     * Wall-clock time of the previous match tick. run subtracts it to get elapsedTime, and
     * prepareMatch and startMatch reset it so the first tick does not count time spent in menus.
     */
    public long lastTickTime;
    /**
     * Milliseconds between the last two match ticks. It becomes tickMillis, which scales the match
     * clock.
     */
    public long elapsedTime;
    /**
     * Indexed by matchLength, so matchLength must stay within 0..2. The value picked becomes
     * clockRate, the per-millisecond multiplier for the match clock. For example, matchLength 1
     * gives a clockRate of 16.
     */
    int[] clockRates = {0x24,0x10,12};
    /**
     * Entry i is (i + 6) & 7. It is used only when keypad layout 0 is chosen, to turn an absolute
     * key direction.
     */
    int[] quarterTurn = {0x6,0x7,0x0,0x1,0x2,0x3,0x4,0x5};
    /**
     * Per side board index of the teammate chosen as pass target while attackPlan is 2.
     * chooseAndMove leads the pass by that unit's direction and speed.
     */
    int[] passTarget = {0,0};
    /**
     * Per unit count of frames during which tickUnit keeps the unit still in its standing frame.
     * planMove sets it on random rolls, the throw-in sets 10 for the opposing outfield units, and
     * initSpriteTargets and initPitch clear it.
     */
    int[] freezeTicks = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    /**
     * Both burst tables are indexed by aiLevel, which must stay within 0..2.
     */
    int[] freezeLimits = {8,6,4};
    /**
     * Percent chance, tested against a 0..99 roll, that planMove freezes a unit. By aiLevel it is
     * 80, 60 or 50.
     */
    int[] freezeChance = {0x50,0x3c,50};
    /**
     * Remembered menu cursor per state number 1..46. setState stores the outgoing state's cursor
     * here, and restoreCursor reads back the cursor of the state being entered.
     */
    private int[] savedCursors = null;
    /**
     * Screen and input object. The task reads key and pause flags from it, builds every menu
     * through it, and clears its sprite frame arrays in releaseFrames.
     */
    private Board controller;
    /**
     * Set by each loader to tell whether the read succeeded. State 21 tests it once the loading
     * worker has ended.
     */
    private boolean loadFailed;
    /**
     * Set by stepAnimation when the full-time break reaches its second step. After that, run skips
     * input, clock and link exchange and settles the result on the same tick.
     */
    private boolean matchOver;
    /**
     * run exits the MIDlet after the repaint whenever this is set.
     */
    private boolean exitRequested;
    public int inputState;
    public int previousState;
    public int leaguePlace;
    /**
     * Play phase that advanceFrame switches on. 0 is open play and 1 the kickoff. 2 is the restart
     * by the defending side's unit 0 after the ball crosses an end line, 3 the throw-in and 4 the
     * corner. 6 and 7 are the free kicks away from goal and near goal.
     */
    public int mode;
    /**
     * Match time in milliseconds multiplied by clockRate. 2,700,000 ends the first half and
     * 5,400,000 the match, and it travels to a linked client inside the full-state message.
     */
    public int matchClock;
    public int resourceSet1;
    public int resourceSet0;
    /**
     * Cursor row of the current menu. pollMenu moves it between its bounds and measures select
     * results from it, and setState saves it per state.
     */
    public int menuCursor;
    public int previousCursor;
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
    /**
     * Side holding the ball, or -1 while the ball travels after a kick. giveBall sets it, launch
     * and launchVector clear it, and the AI branches on it.
     */
    public int possessionSide;
    /**
     * Side taking the current corner, valid while mode is 4.
     */
    public int cornerSide;
    /**
     * Side taking the current throw-in, valid while mode is 3. It is always the side that did not
     * touch the ball last.
     */
    public int throwInSide;
    /**
     * Side taking the current free kick, valid while mode is 6 or 7. It is the side that was
     * fouled.
     */
    public int freeKickSide;
    /**
     * Frames spent so far in mode 6. The computer taker looks for a receiver only from frame 30
     * on, and no kick fires before frame 15.
     */
    public int freeKickWait;
    /**
     * 0 in the first half and 1 in the second. It decides which end each side defends, which goal
     * the AI attacks, and stops the half-time check from firing twice.
     */
    public int bottomSide;
    /**
     * 0 for a single game, 1 for a league, 2 for a linked game. playRound and the post-match menus
     * branch on it, and each loader sets it.
     */
    public int gameType;
    /**
     * 0 when no match has started, 1 while one is running, 3 and 2 for the two worker steps of
     * resuming a stored match. run's states 0, 9 and 21 start one ActionRunnable per step.
     */
    public int matchStep;
    /**
     * 1 when the last goal was touched last by the side that conceded it, otherwise 0.
     */
    public int ownGoal;
    /**
     * Frames advanceFrame waits in mode 1 before the kickoff launch. resetKickoff sets 30.
     */
    public int kickoffWait;
    public int keypadLayout;
    public int peerKeypadLayout;
    /**
     * Which banner the break shows: 0 after the clock reaches 5,400,000, 1 at 2,700,000, 2 after a
     * goal. For banner 2, stepAnimation also walks the units back to their spots.
     */
    public int banner;
    public int vibration;
    public int matchLength;
    /**
     * Break animation step. 0 lets play run, 1 drops the banner, 2 resets the kickoff or ends the
     * match, and 3 waits one more frame before play resumes.
     */
    public int animState;
    /**
     * Last sound index requested through playSound. The host sends it in the full-state message
     * and then sets it back to -1.
     */
    public int pendingSound;
    /**
     * Blink length carried in the full-state message. loadFullState starts a blink on the
     * controller when it is positive.
     */
    public int pendingBlink;
    /**
     * Sprite id that releaseFrames hands to controller.releaseSprite, or -1 when there is none.
     */
    public int pendingSprite;
    /* current screen state, dispatched on by run() */
    public int state;
    /**
     * Left edge of the view in pixels. followBall eases it toward the ball and keeps it within
     * 0..24.
     */
    public int cameraX;
    /**
     * Top edge of the view in pixels. followBall keeps it within 0..32.
     */
    public int cameraY;
    /**
     * Ball height above the pitch, in 1/32 units. updatePhysics bounces the ball at 8 and below,
     * shots need a height under 160, and a goal needs one under 540.
     */
    public int ballHeight;
    /**
     * 482 ints. Beyond the class layout: 384 and 385 hold each side's selected unit, 386 and 387
     * its squared pixel distance to the ball, 392 and 393 a unit skipped after a restart kick, 396
     * to 399 the keeper chances, 400 and 401 zero for key control, 402 to 405 restart helpers, 406
     * and 407 the teams, and 408 onward league data.
     */
    public int[] board;
    /**
     * 921 ints read from "/0.d". From 0 come formation entries of three ints (x, y, role), from 97
     * role reach pairs, from 119 keeper animation sequences ending in -1, from 138 direction
     * vectors, from 154 walk frames, from 158 AI rows of nine, and from 455 the league fixtures.
     */
    public int[] gameData;
    /**
     * Goals conceded per league slot 0..7. playRound adds to it and uses it for goal difference,
     * and the league record stores it.
     */
    public int[] goalsAgainst;
    /**
     * Lineup row kept for single games and saved with the options. State 12 edits it through
     * board[388] when entered from state 10.
     */
    private int friendlyFormation;
    /**
     * Lineup row used for league and linked games and saved with the options. States 15 and 36
     * load it into board[388] before the formation screen.
     */
    private int formation;
    /**
     * Running score level for the simulated league results. playRound keeps it at 3 or more and
     * uses it as the modulus for the other teams' random scores.
     */
    private int averageScore;
    /**
     * State entered when a linked match is quit from the pause menu. It is 9 outside a league or
     * before the first round and 17 after it, and it is also stored in the match block of both
     * saves.
     */
    private int quitState;
    /**
     * State the league round screen returns to on back: 13 for a new league, 18 after a round or a
     * load.
     */
    private int roundBackState;
    /**
     * League rounds played minus one, so -1 before the first round. playRound increments it, and
     * after round index 6 the league ends.
     */
    private int leagueRound;
    private int delayTicks;
    /**
     * State the formation screen (12) enters on select.
     */
    private int continueState;
    /**
     * State the formation screen and the team pickers return to on back. It also decides whether
     * state 12 writes the result to friendlyFormation or formation.
     */
    private int backState;
    /**
     * Which team slot the picker edits: 0 for board[406], 1 for board[407]. The other slot's team
     * is left out of the list.
     */
    private int pickSide;
    /**
     * State entered once a wait, a load or a pick finishes. Most menus set it before switching to
     * a waiting state.
     */
    private int nextState;
    /**
     * Ball x in 1/32 pixel. The full-state message carries board[23] instead, which mirrors it.
     */
    private int ballX;
    private int ballY;
    private int ballVz;
    private int ballVx;
    private int ballVy;
    /**
     * 1 when the ball is right of x 133 px. It selects the side line used for the out test and the
     * throw-in aim.
     */
    private int ballOnRight;
    /**
     * Side whose goal is at the end the ball is in, derived from bottomSide and ballEnd.
     */
    private int defendingSide;
    /**
     * 0 when the ball is in the top half, 1 in the bottom half. It picks the end line for the out
     * test and the aim limits in chooseDirection.
     */
    private int ballEnd;
    /**
     * Counts down from 2 during the kickoff. At 2 the opening tap is launched, and at 0 unit 10 of
     * the kicking side starts being ticked.
     */
    private int kickoffCountdown;
    /**
     * Side credited with the last goal. initSpriteTargets and resetKickoff hand the kickoff to the
     * other side.
     */
    private int scoringSide;
    private int lastTouchSide;
    /**
     * Side kicking off the first half, flipped for the second. startMatch draws it at random
     * unless bonusCounter is 2.
     */
    private int kickoffSide;
    /**
     * Banner fall speed. It starts at 32 and grows by 18 per frame; a goal break sets it to 128
     * while units are still walking.
     */
    private int bannerSpeed;
    /**
     * What the break follows: 0 a goal, 1 half time, 2 full time. Full time ends the match instead
     * of resetting the kickoff.
     */
    private int breakKind;
    /**
     * Count of units that found themselves settled since unit 0 last reset it. Mode 2's computer
     * restart waits for 21.
     */
    private int settledCount;
    /* key bits read this frame */
    private int keys;
    /* key bits of the previous frame */
    private int previousKeys;
    /**
     * Kick strength released this tick, with 0 meaning none. The key charge code sets it for side
     * 0, planMove sets it for computer sides, and advanceFrame clears it after each side in open
     * play.
     */
    private int kickPower;
    /**
     * Set by chooseDirection: 1 when the controlled unit should run. chooseAndMove turns it into
     * speed 3 or 0.
     */
    private int moving;
    /**
     * Tackle likelihood for computer sides in percent, before the 8/10 factor in planMove.
     * startMatch keeps it at least 2.
     */
    private int aggression;
    private int tackleModulus;
    /**
     * Percent chance per planMove call that the unit heads for its dodge row, or, without the ball
     * nearby, turns to face the ball.
     */
    private int dodgeChance;
    private int attackChance;
    private int longBallChance;
    /**
     * Advances once per running tick and once per 100 ms while paused. Its low bit picks which
     * side steerUnit moves, and other bits seed small choices in planMove.
     */
    private int choiceSeed;
    /**
     * Best unit found so far for the side being ticked. steerUnit and planMove update it, and open
     * play copies it into board[384 + side].
     */
    private int closestUnit;
    private int alphaValue;
    private int flags;
    /**
     * elapsedTime of the current tick as an int, multiplied by clockRate to advance matchClock.
     */
    private int tickMillis;
    /**
     * Milliseconds gathered since the last running tick. While paused, choiceSeed advances when
     * this reaches 100.
     */
    private int idleMillis;
    /**
     * Charge built up while the kick key is held. It is converted into kickPower when the key is
     * released or the cap is reached.
     */
    private int kickCharge;
    /**
     * The peer's controlMode from its message. chooseDirection and chooseAndMove use it for side
     * 1.
     */
    private int peerControlMode;
    private int preMatchBackState;
    /**
     * Computer difficulty 0..2. It indexes freezeLimits, freezeChance and the AI rows in gameData,
     * and it is stored in both match saves.
     */
    private int aiLevel;
    /**
     * Per-millisecond multiplier for matchClock, taken from clockRates when a match is set up and
     * stored with saves.
     */
    private int clockRate;
    private int soundLevel;
    private int controlMode;
    private int scoreDelta;
    private int matchTimer;
    /**
     * 1 when the "single" store holds a record. It decides which rows the main and continue menus
     * show.
     */
    private int hasSingleSave;
    private int hasLeagueSave;
    /**
     * Record table of recordCount rows of recordSize ints, followed by three totals. It is saved
     * and loaded inside the options record.
     */
    private int[] records;
    private int recordCount;
    private int recordSize;
    /**
     * Row where the last league result entered the record table, or -1. State 39 opens on that row
     * and then clears it.
     */
    private int newRecordRow;
    /**
     * End of the splash screen in milliseconds. State 2 leaves when the clock passes it.
     */
    private long deadlineMillis;
    private Random random;
    /**
     * ActionRunnable thread that states 0, 9 and 21 wait on. Only one such thread is tracked at a
     * time.
     */
    private Thread worker;
    /**
     * When true, this side's team and score are in the second slot of each pair (board[407],
     * board[391]). It swaps the side labels in the menus and the comparison in run's result code.
     */
    public boolean sidesSwapped;
    /**
     * Reused argument array for the formatted menu items. Each state allocates it at the size its
     * format needs.
     */
    private String[] textArgs;

    /**
     * Loads gameData, builds the record table and cursors, restores stored options and save flags,
     * and finally enters state 9. The first run tick then goes to nextState 2, the splash.
     */
    public GameLoopTask(Board controller) throws Exception {
        byteBuffer = new ByteArrayOutputStream(332);
        singleByte = new byte[1];
        this.controller = controller;
        exitRequested = false;
        // Sized to 482, enough for every fixed offset used up to the league block that ends at
        // 481.
        board = new int[0x1e2];
        gameData = new int[0x399];
        goalsAgainst = new int[8];
        // Must come before loadOptions, which reads recordCount * recordSize + 3 ints into
        // records.
        initRecords();

        // each entry is a little-endian 32-bit value
        InputStream in = getClass().getResourceAsStream("/0.d");
        // Reads exactly 921 entries, four bytes each, with the first byte as the lowest.
        for (int i =0; i<0x399; i++){
            gameData[i] = in.read()+(in.read()<<8)+(in.read()<<16)+(in.read()<<24);
        }
        in.close();
        in = null;

        // One generator serves every random choice in menus, league results and match AI.
        random = new Random();
        deadlineMillis = 0;
        inputState = 0;
        // -1 marks "not yet set". resourceSet1 == -1 in particular makes setState load the round
        // resources on first entry only.
        counter = -1;
        resourceSet1 = -1;
        resourceSet0 = -1;
        soundLevel = 0;
        vibration = 1;

        aiLevel = 1;
        controlMode = 0;
        keypadLayout = 1;
        matchLength = 1;
        // Has to run before the first setState, because setState writes to savedCursors through
        // saveCursor.
        initCursors();
        depth = -1;
        pendingSprite = -1;
        soundEnabled = true;
        hasSingleSave = 0;
        hasLeagueSave = 0;
        // Sets the two save flags before any menu lists the continue rows.
        checkSaveSlots();
        // May overwrite the defaults set above with the stored ones, including the record table
        // and totals.
        loadOptions();
        releasePlayer(4);
        matchStep = 0;
        ownGoal = 0;
        nextState = 2;
        // Runs last because state 9 needs the controller and sees resourceSet1 still at -1, which
        // triggers the one-time resource load.
        setState(9);


    }

    /**
     * Runs on every entry to the match (state 1), after the loaders have filled the match state:
     * the first tick measures from now, and no key edge, charge or peer input is left over.
     */
    private void prepareMatch() {
        lastTickTime = System.currentTimeMillis();
        elapsedTime = 0;
        tickMillis = 0;
        idleMillis = 0;
        keys = 0;
        previousKeys = 0;
        kickCharge = 0;
        kickPower = 0;
        peerKickPower = 0;
        peerKeys = 0;
    }

    /**
     * Picks two different random teams, gives side 0 key control with lineup row 0, and gives side
     * 1 computer control with a random lineup row 0..2. board[406], [407], [400], [401], [388] and
     * [389] are the slots written.
     */
    private void shuffleTeams() {
        // The mask clears the sign bit so the remainder lies in 0..33. The same idiom recurs
        // throughout the file.
        board[0x196] = (random.nextInt()&0x7fffffff) % 34;
        board[0x190] = 0;
        board[0x184] = 0;
        // pick a second team different from the first
        board[0x197] = (random.nextInt()&0x7fffffff) % 33;
        board[0x191] = 1;
        board[0x185] = (random.nextInt()&0x7fffffff) % 3;
        // The second draw covers 33 values and skips over the first team. With a first team of 5,
        // a draw of 5 becomes 6 while a draw of 4 stays 4, so every other team is equally likely.
        if (board[0x197] >= board[0x196]) {
            board[0x197]++;
        }
    }

    /**
     * Switches the screen. It saves the old cursor, sets state, and then the case for the new
     * state builds its menu through controller and restores its cursor. Some cases also start
     * worker threads, begin link steps or reset match flags. It can recurse: state 29 may enter
     * 46, and state 31 may enter 33.
     */
    private void setState(int newState) {
        controller.menuOffset = 0;
        // The outgoing state must be captured before state is overwritten. saveCursor receives
        // that outgoing state together with its cursor position.
        previousState = state;
        saveCursor(previousState, menuCursor);
        state = newState;
        switch (state) {
            // Match loading screen. The worker runs action -5 or -1 by matchStep, and run's state
            // 0 branch waits for it before continuing.
            case 0:
                if (matchStep == 3) {
                    // matchStep 3 starts the worker with -5; every other phase uses -1.
                    worker = new Thread(new ActionRunnable(this, controller, -5));
                } else {
                    worker = new Thread(new ActionRunnable(this, controller, -1));
                }
                worker.setPriority(Thread.NORM_PRIORITY);
                worker.start();
                break;

            case 9:
                // With worker cleared, run's state 9 branch calls setState(nextState) on its very
                // next tick.
                worker = null;
                // resourceSet1 doubles as the "resources loaded" flag. States 9, 3 and 2 load only
                // while it is still -1.
                if (resourceSet1 == -1) {
                    resourceSet1 = controller.loadResource(1);
                    resourceSet0 = controller.loadResource(0);
                    controller.initGraphics();
                    controller.setBackground(0);
                }
                break;

            // Formation screen. Rows 1..3 follow the header, and run's state 12 writes the row
            // into board[388] every tick.
            case 12:
                controller.clearMenu(0);
                controller.addItem((short) 88);
                controller.addItem((short) 86);
                controller.addItem((short) 85);
                controller.addItem((short) 87);
                controller.setSoftKeys((short) 140, (short) 137);
                restoreCursor(1);
                break;

            case 15:
                // The table at gameData[455] holds 7 rounds of 8 entries. The entry read is
                // offset 1 of the round after leagueRound, wrapping after 7. For example,
                // leagueRound 6 gives 455 + 0*8 + 1 = 456.
                int opponentSlot = gameData[455 + (((leagueRound + 1) % 7) * 8 + 1)];
                // board[408 + slot] maps a league slot to its team number, so this fetches the
                // next opponent's team into the second team slot.
                board[0x197] = board[0x198 + opponentSlot];
                controller.clearMenu(0);
                textArgs = new String[2];
                // Shows the next round number out of 7. For example, leagueRound 0 shows "2".
                textArgs[0] = new StringBuffer().append("").append(leagueRound + 2).toString();
                textArgs[1] = "7";
                controller.addFormattedItem((short) 41, textArgs);
                controller.addItem(teamNameId(board[0x196]));
                controller.addItem(teamNameId(board[0x197]));
                // The two side labels are listed in swapped order when sidesSwapped is set. The same
                // pattern repeats in states 23/37, 10, 26 and 36.
                if (!sidesSwapped) {
                    controller.addItem((short) 66);
                    controller.addItem((short) 58);
                } else {
                    controller.addItem((short) 58);
                    controller.addItem((short) 66);
                }
                controller.setSoftKeys((short) 139, (short) 137);
                restoreCursor(1);
                break;

            // Prompt shown when a league save exists and a new league is chosen. The answer is
            // handled by run's state 16.
            case 16:
                controller.clearMenu(1);
                controller.addItem((short) 33);
                controller.setMessage((short) 42);

                controller.setSoftKeys((short) 154, (short) 147);
                restoreCursor(0);
                break;



            // League menu for a new league: start, pick team, back. The header row is followed by
            // the team currently chosen.
            case 13:
                controller.clearMenu(0);
                controller.setBackground(1);
                controller.addItem((short) 52);
                controller.addItem((short) 80);
                controller.addItem((short) 44);
                controller.addItem(teamNameId(board[0x196]));
                controller.setSoftKeys((short) 151, (short) 137);
                restoreCursor(1);
                break;

            case 14:
                controller.clearMenu(0);
                controller.setBackground(1);
                controller.addItem((short) 33);
                controller.addItem((short) 45);
                controller.addItem((short) 52);
                controller.addItem(teamNameId(board[0x196]));
                controller.setSoftKeys((short) 151, (short) 137);
                restoreCursor(1);
                break;


            case 17:
                // Round results screen. It lists four pairings from the fixture row of the round
                // just played, each with both teams' scores from board[458 + slot].
                controller.resetMenu(1, 0);
                textArgs = new String[1];
                textArgs[0] = new StringBuffer().append("").append(leagueRound + 1).toString();
                controller.addFormattedItem((short) 16, textArgs);
                controller.setSoftKeys((short) 139, (short) 70);
                restoreCursor(1);
                textArgs = new String[4];
                for (int pair = 0; pair < 4; pair++) {
                    int firstSlot;
                    int secondSlot;
                    if (!sidesSwapped) {
                        // Each round row lists four pairings as consecutive index pairs. For
                        // example, leagueRound 2 and pair 3 read 455 + 16 + 6 = 477 and 478. With
                        // sidesSwapped set, the two sides are swapped.
                        firstSlot = gameData[455 + ((leagueRound % 7) * 8 + pair + pair + 0)];
                        secondSlot = gameData[455 + ((leagueRound % 7) * 8 + pair + pair + 1)];
                    } else {
                        firstSlot = gameData[455 + ((leagueRound % 7) * 8 + pair + pair + 1)];
                        secondSlot = gameData[455 + ((leagueRound % 7) * 8 + pair + pair + 0)];
                    }
                    // board[458 + slot] is each slot's score in the last round, written by
                    // playRound.
                    int firstGoals = board[0x1ca + firstSlot];
                    int secondGoals = board[0x1ca + secondSlot];
                    // Turns the fixture's slot numbers into team numbers through the slot-to-team
                    // map at 408.
                    int firstTeam = board[0x198 + firstSlot];
                    int secondTeam = board[0x198 + secondSlot];
                    textArgs[0] = controller.getText(teamNameId(firstTeam));
                    textArgs[1] = new StringBuffer().append("").append(firstGoals).toString();
                    textArgs[2] = new StringBuffer().append("").append(secondGoals).toString();
                    textArgs[3] = controller.getText(teamNameId(secondTeam));
                    controller.addFormattedItem((short) 65, textArgs);
                }
                break;

            case 18:
            case 19:
                controller.clearMenu(0);
                controller.addItem((short) 43);
                textArgs = new String[3];
                for (int place = 0; place < 8; place++) {
                    // States 18 and 19 read the eight rows from board[0x1da].
                    int slot = board[0x1da + place];
                    int team = board[0x198 + slot];
                    // Points are at 442 + 2 * slot, and goals scored at the next int.
                    int points = board[0x1ba + (slot + slot + 0)];
                    int goalsFor = board[0x1ba + (slot + slot + 1)];
                    // leaguePlace ends up reflecting the last of the eight rows whose team matches
                    // board[0x196]. For example, row 0 gives 7.
                    if (team == board[0x196]) {
                        leaguePlace = (place * 3) + 7;
                    }
                    // one row per team: name, points, goals for-against
                    textArgs[0] = controller.getText(teamNameId(team));
                    textArgs[1] = new StringBuffer().append("").append(points).toString();
                    // The third column shows goals scored and goals conceded as "for-against".
                    textArgs[2] = new StringBuffer().append(goalsFor).append("-").append(goalsAgainst[slot]).toString();
                    controller.addFormattedItem((short) 150, textArgs);
                }
                controller.setSoftKeys((short) 139, (short) 70);
                restoreCursor(0);
                break;

            case 22:
                // Reached when a league load fails. The unreadable league record is deleted before
                // the message appears.
                deleteLeagueSave();
                controller.clearMenu(1);
                controller.addItem((short) 35);
                controller.addItem((short) 34);
                controller.setSoftKeys((short) 139, (short) -1);
                restoreCursor(-1);
                break;

            case 23:
            case 37:
                // First team, second team and their scores from board[390] and board[391], shown
                // on the result screen.
                int team0 = board[0x196];
                int team1 = board[0x197];
                int score0 = board[0x186];
                int score1 = board[0x187];
                controller.clearMenu(0);
                controller.addItem((short) 69);
                controller.addItem(teamNameId(team0));
                controller.addItem(teamNameId(team1));
                if (!sidesSwapped) {
                    controller.addItem((short) 66);
                    controller.addItem((short) 58);
                } else {
                    controller.addItem((short) 58);
                    controller.addItem((short) 66);
                }

                textArgs = new String[2];
                textArgs[0] = new StringBuffer().append("").append(score0).toString();
                textArgs[1] = new StringBuffer().append("").append(score1).toString();
                controller.addFormattedItem((short) 78, textArgs);
                // Only a league result offers the continue key. In state 23, select leads to the
                // round results only when gameType is 1.
                if (gameType == 1) {
                    controller.setSoftKeys((short) 139, (short) 70);
                } else {
                    controller.setSoftKeys((short) -1, (short) 70);
                }
                // This state sets the cursor directly and does not call restoreCursor.
                menuCursor = 1;
                break;
            case 45:
                controller.clearMenu(1);
                controller.addItem((short) 79);
                controller.setMessage((short) 77);
                controller.setSoftKeys((short) 154, (short) 147);
                restoreCursor(0);
                break;
            case 32:
                menuCursor = 1;
                controller.clearMenu(0);
                controller.addItem((short) 76);
                controller.setSoftKeys((short) 32, (short) 137);
                restoreCursor(menuCursor);
                // devicesFound records whether any device was listed. The soft keys differ when none
                // was found.
                int count = channel.getDeviceCount();
                if (count > 0) {
                    for (int device = 0; device < count; device++) {
                        controller.addTextItem(channel.getDeviceName(device));
                    }
                    controller.setSoftKeys((short) 32, (short) 137);
                    devicesFound = true;
                    break;
                } else {
                    controller.addItem((short) 53);
                    controller.setSoftKeys((short) 72, (short) 137);
                    devicesFound = false;
                    break;

                }
            // New record notice. run's state 43 waits for controller.boardReady and then shows the
            // records list.
            case 43:
                controller.clearMenu(1);
                controller.setBackground(0);
                controller.addItem((short) 40);
                controller.setSoftKeys((short) 139, (short) -1);
                controller.setMessage((short) 51);
                restoreCursor(0);
                break;
            // Linked: waits for the peer's team pick. run's state 34 polls with exchangeCommand.
            case 34:
                controller.clearMenu(1);
                controller.addItem((short) 49);
                controller.setSoftKeys((short) -1, (short) 70);
                controller.setMessage((short) 89);
                restoreCursor(0);
                break;
            // Lost-link screen. linked is cleared and any channel is disconnected, so later match
            // ticks skip the exchange.
            case 33:
                controller.clearMenu(1);
                controller.addItem((short) 49);
                controller.addItem((short) 8);
                controller.setSoftKeys((short) -1, (short) 139);
                restoreCursor(-1);
                linked = false;
                if (channel != null) {
                    channel.disconnect();
                    break;
                }
                break;
            // Team picker for either slot, from the friendly setup. The list skips the other
            // slot's team.
            case 27:
            case 28:
                previousCursor = -1;
                controller.clearMenu(0);
                controller.setBackground(1);
                if (pickSide == 0) {
                    controller.addItem((short) 68);
                } else {
                    controller.addItem((short) 60);
                }
                int row = 0;
                // list every team except the one picked for the other side
                for (int team = 0; team < 34; team++) {
                    if (board[0x196 + (1 - pickSide)] != team) {
                        controller.addItem(teamNameId(team));
                        row++;
                        // The cursor lands on the row of the team currently held for this slot.
                        // Rows count from 1 because row 0 is the header.
                        if (board[0x196 + (0 + pickSide)] == team) {
                            menuCursor = row;
                        }
                    }
                }
                controller.setSoftKeys((short) 148, (short) 138);
                // The cursor is converted back to 0-based before teamAtRow.
                int pickedTeam = teamAtRow(menuCursor - 1);
                controller.setSelection(pickedTeam, true);
                break;
            // Friendly setup: start, pick either team, back. Entering it also removes any stored
            // single game.
            case 10:
                controller.clearMenu(0);
                controller.setBackground(1);
                controller.addItem((short) 0);
                controller.addItem((short) 139);
                controller.addItem((short) 67);
                controller.addItem((short) 59);
                controller.addItem(teamNameId(board[0x196]));
                controller.addItem(teamNameId(board[0x197]));
                if (!sidesSwapped) {
                    controller.addItem((short) 66);
                    controller.addItem((short) 58);
                } else {
                    controller.addItem((short) 58);
                    controller.addItem((short) 66);
                }
                controller.setSoftKeys((short) 151, (short) 137);
                restoreCursor(1);
                // Sets the clock rate for the current matchLength and clears sidesSwapped and
                // gameType before deleteSingleSave runs.
                clockRate = clockRates[matchLength];
                sidesSwapped = false;
                gameType = 0;
                deleteSingleSave();
                break;
            // Continue menu. The single-game row appears only with a single save and the league
            // row only with a league save, which run's state 24 relies on.
            case 24:
                controller.clearMenu(0);

                controller.addItem((short) 9);
                if (hasSingleSave == 1) {
                    controller.addItem((short) 0);
                }
                if (hasLeagueSave == 1) {
                    controller.addItem((short) 33);
                }
                controller.setSoftKeys((short) 151, (short) 137);
                restoreCursor(1);
                // a remembered row whose save is gone would select the league: take the first
                if (menuCursor >= controller.menuLength()) {
                    menuCursor = 1;
                }
                break;
            // Options screen. Rows 1..6 show sound, vibration, AI level, control mode, keypad and
            // match length, in the order run's state 5 cycles them.
            case 5:
                controller.clearMenu(0);
                controller.addItem((short) 153);
                controller.addItem(soundText(soundLevel));
                controller.addItem(vibrationText(vibration));
                controller.addItem(aiLevelText(aiLevel));
                controller.addItem(controlModeText(controlMode));
                controller.addItem(keypadText(keypadLayout));
                textArgs = new String[1];
                textArgs[0] = new StringBuffer().append("").append(matchMinutes(matchLength)).toString();
                controller.addFormattedItem((short) 20, textArgs);
                controller.setSoftKeys((short) 151, (short) 137);
                restoreCursor(1);
                break;
            // Game type menu: single, league, link, back. It also drops every link flag and clears
            // matchStep so a new match starts fresh.
            case 4:
                controller.clearMenu(0);
                controller.setBackground(0);
                controller.addItem((short) 79);
                controller.addItem((short) 0);
                controller.addItem((short) 33);
                controller.addItem((short) 49);
                controller.setSoftKeys((short) 151, (short) 137);

                isHost = true;
                linked = false;
                sidesSwapped = false;
                matchStep = 0;
                pausedByPeer = 0;
                restoreCursor(1);
                break;

            // A record just inserted by state 18 opens on its own row. newRecordRow is used once
            // and then reset to -1.
            case 39:
                if (newRecordRow != -1) {
                    menuCursor = newRecordRow + 1;
                    newRecordRow = -1;
                }

                showRecord();
                break;



            // Team picker used for the league and for linked games. It keeps the cursor at 1 or
            // more, because row 0 is the header.
            case 11:
                int teamRow = 0;
                if (menuCursor < 1) {
                    menuCursor = 1;
                }
                previousCursor = -1;
                controller.clearMenu(0);
                controller.setBackground(1);
                controller.addItem((short) 90);
                // When linked every team is listed, because each end picks on its own. Otherwise
                // the other slot's team is left out, as in states 27 and 28.
                if (linked) {
                    channel.timeout = 5;
                    for (int team = 0; team < 34; team++) {
                        controller.addItem(teamNameId(team));
                        teamRow++;
                        if (board[0x196 + (0 + pickSide)] == team) {
                            menuCursor = teamRow;
                        }
                    }
                } else {
                    for (int team = 0; team < 34; team++) {
                        if (board[0x196 + (1 - pickSide)] != team) {
                            controller.addItem(teamNameId(team));
                            teamRow++;
                            if (board[0x196 + (0 + pickSide)] == team) {
                                menuCursor = teamRow;
                            }
                        }
                    }
                }
                controller.setSoftKeys((short) 148, (short) 138);
                int cursorTeam = teamAtRow(menuCursor - 1);
                controller.setSelection(cursorTeam, true);
                break;
            // Linked: shows the waiting message and sends this side's formation. run's state 35
            // then polls for the peer's.
            case 35:
                controller.clearMenu(1);
                controller.addItem((short) 49);
                controller.setSoftKeys((short) -1, (short) 70);
                controller.setMessage((short) 91);
                restoreCursor(0);

                // The first formation message: menuCursor modulo 3 (0, 1 or 2), as state 34 sends its team.
                byte b = (byte) (menuCursor % 3);
                exchangeCommand(35, b);
                break;
            // Joining side: restarts the channel, starts the device inquiry, and marks this side
            // as linked and not the host.
            case 30:
                channel.disconnect();

                channel.startInquiry();

                searching = true;
                linked = true;
                isHost = false;
                matchStep = 0;
                controller.clearMenu(1);
                controller.addItem((short) 49);
                controller.addItem((short) 136);
                controller.setSoftKeys((short) -1, (short) 70);
                restoreCursor(-1);
                break;
            // Hosting side: marks this side as linked host. It calls connect with true and no
            // device, and a false result goes straight to the lost-link screen.
            case 31:
                controller.clearMenu(1);
                controller.addItem((short) 49);
                controller.setSoftKeys((short) -1, (short) 137);
                controller.setMessage((short) 135);
                restoreCursor(0);
                linked = true;
                isHost = true;
                matchStep = 0;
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
                restoreCursor(1);
                break;

            // Quick match setup: takes the clock rate for matchLength and gives side 0 key
            // control. run's state 8 then starts loading.
            case 8:
                clockRate = clockRates[matchLength];
                gameType = 0;
                sidesSwapped = false;
                board[0x184] = 0;
                break;

            // Text screen. run's state 6 lets the cursor scroll only over the lines that do not
            // fit.
            case 6:
                controller.clearMenu(0);
                controller.addItem((short) 145);
                controller.setSoftKeys((short) -1, (short) 137);
                controller.setMessage((short) 25);
                restoreCursor(0);
                break;

            // Main menu. Its first row appears only when some save exists, and run's state 3
            // shifts the pollMenu bounds so the codes still line up.
            case 3:
                if (resourceSet1 == -1) {
                    resourceSet1 = controller.loadResource(1);
                    resourceSet0 = controller.loadResource(0);
                    controller.initGraphics();
                }
                matchStep = 0;
                controller.clearMenu(0);
                controller.setBackground(0);
                if ((hasSingleSave | hasLeagueSave) > 0) {
                    controller.addItem((short) 139);
                }
                controller.addItem((short) 146);
                controller.addItem((short) 152);
                controller.addItem((short) 144);
                controller.addItem((short) 142);
                controller.setSoftKeys((short) 151, (short) 141);
                restoreCursor(0);
                break;
            // Splash screen. It ends 3000 ms after entry or on input, as checked in run's state 2.
            case 2:
                 if (resourceSet1 == -1) {

                 	resourceSet1 = controller.loadResource(1);
                    resourceSet0 = controller.loadResource(0);

                    controller.initGraphics();
                    controller.setBackground(0);
                }
                // The controller's slide runs from -48 to 48 during the splash.
                controller.slideFrom = -48;
                controller.slideTo = 48;
                deadlineMillis = System.currentTimeMillis() + 3000;
                controller.lastKey = 0;
                break;
            case 1:
                prepareMatch();
                // matchStep 0 marks a fresh match, so startMatch runs only then. It is set to 1
                // below, so re-entering state 1 resumes without restarting, while prepareMatch
                // runs every time.
                if (matchStep == 0) {
                    peerMatchOver = false;
                    startMatch();
                }
                controller.hideMenu();
                controller.showPlayfield();
                matchStep = 1;
                break;
            // League end screen. The message and icon follow leaguePlace, as set in state 18.
            case 20:
                controller.clearMenu(1);
                controller.setBackground(2);
                controller.addItem((short) 40);
                // leaguePlace 0, 1 and 2 get their own message and icon. Every other value falls to
                // the default.
                switch (leaguePlace + 1) {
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
                restoreCursor(0);
                break;
            // Ready screen before a match. Linked games show a different back key, and run's state
            // 26 handles the ready handshake.
            case 26:
                controller.clearMenu(0);
                controller.addItem((short) 19);
                controller.addItem(teamNameId(board[0x196]));
                controller.addItem(teamNameId(board[0x197]));
                if (!sidesSwapped) {
                    controller.addItem((short) 66);
                    controller.addItem((short) 58);
                } else {
                    controller.addItem((short) 58);
                    controller.addItem((short) 66);
                }
                // A linked game swaps the back label, since back here drops the link instead of
                // returning to the formation screen.
                if (linked) {
                    controller.setSoftKeys((short) 64, (short) 70);
                } else {
                    controller.setSoftKeys((short) 64, (short) 137);
                }
                restoreCursor(1);
                break;
            case 29:
                controller.clearMenu(0);
                controller.addItem((short) 49);
                controller.addItem((short) 11);
                controller.addItem((short) 31);
                controller.setSoftKeys((short) 151, (short) 137);
                restoreCursor(1);
                controller.interrupted = false;
                isHost = true;
                linked = false;
                sidesSwapped = false;
                pausedByPeer = 0;
                matchStep = 0;
                // A new channel is only built when there is none. A linkError other than 0
                // or 2 goes straight to the error state without trying.
                if (channel == null) {
                    if (linkError != 0 && linkError != 2) {
                        setState(46);
                        break;
                    }
                    channel = new Menu();
                    if (channel.localDevice == null) {
                        // retry a limited number of times before giving up
                        for (int i = 30; i > 0 && channel.localDevice == null; i--) {
                            channel = null;
                            channel = new Menu();
                        }
                        if (channel.localDevice == null) {
                            // setState(46) runs while channel still refers to the failed instance,
                            // so state 46 disconnects it. Only afterwards is it nulled.
                            // linkError 3 makes later entries skip the retries.
                            setState(46);
                            channel = null;
                            linkError = 3;
                        }
                    }
                }
                break;
            case 36:
                controller.clearMenu(0);
                controller.addItem((short) 50);
                // When the game cannot continue, sidesSwapped is forced on, which also swaps the order
                // of the side labels below.
                if (!isHost) {
                    sidesSwapped = true;
                }
                controller.addItem(teamNameId(board[0x196]));
                controller.addItem(teamNameId(board[0x197]));
                if (!sidesSwapped) {
                    controller.addItem((short) 66);
                    controller.addItem((short) 58);
                } else {
                    controller.addItem((short) 58);
                    controller.addItem((short) 66);
                }
                controller.setSoftKeys((short) 140, (short) 70);
                restoreCursor(1);
                System.out.println(new StringBuffer().append("TEAM 0 ").append(board[0x196]).toString());
                System.out.println(new StringBuffer().append("TEAM 1 ").append(board[0x197]).toString());
                break;
            // Prompt with two options. run's state 38 goes on to the team picker with nextState 34
            // or back to the main menu.
            case 38:
                controller.clearMenu(1);
                controller.addItem((short) 49);
                controller.addItem((short) 73);
                controller.setSoftKeys((short) 154, (short) 147);
                restoreCursor(0);
                break;
            // Statistics screen. It shows the three running totals kept after the record table;
            // addTotals adds won, lost and drawn at offsets 0, 1 and 2, so the order 0, 2, 1
            // prints won, drawn, lost.
            case 41:
                controller.clearMenu(1);
                controller.setBackground(1);
                controller.addItem((short) 49);
                controller.addItem((short) 81);
                controller.addTextItem(" ");
                textArgs = new String[1];
                // Rows of records are recordSize wide, and recordCount selects the row. Columns are
                // shown in the order 0, 2, 1.
                textArgs[0] = new StringBuffer().append("").append(records[recordCount * recordSize]).toString();
                controller.addFormattedItem((short) 84, textArgs);
                textArgs[0] = new StringBuffer().append("").append(records[recordCount * recordSize + 2]).toString();
                controller.addFormattedItem((short) 83, textArgs);
                textArgs[0] = new StringBuffer().append("").append(records[recordCount * recordSize + 1]).toString();
                controller.addFormattedItem((short) 82, textArgs);
                controller.setSoftKeys((short) -1, (short) 137);
                restoreCursor(0);
                break;
            // Client waiting for the host. run's state 42 watches the channel status and retry
            // count.
            case 42:
                controller.clearMenu(1);
                controller.addItem((short) 49);
                controller.setSoftKeys((short) -1, (short) 70);
                controller.setMessage((short) 135);
                restoreCursor(0);
                break;
            // Link error screen. It also disconnects any channel, and state 29 sends later entries
            // straight here when linkError is set.
            case 46:
                controller.clearMenu(1);
                controller.addItem((short) 49);
                controller.setMessage((short) 1);
                controller.setSoftKeys((short) -1, (short) 139);
                restoreCursor(0);
                linked = false;
                if (channel != null) {
                    channel.disconnect();
                }
                break;
            default:
                break;
        }
    }

    // Consumes a pending menu key: moves the cursor, or returns the selected entry (-1 if none).
    private int pollMenu(int first, int last, int select, int back) {
        int result = -1;
        // Each key is consumed once by clearing keyPending, so a held key moves the cursor only
        // one row per press.
        if (controller.keyPending) {
            controller.keyPending = false;
            switch (controller.lastKey) {
                // -7 returns back only when the caller supplies one. Otherwise it does nothing.
                case -7:
                    if (back != -1) {
                        result = back;
                        break;
                    }
                    break;
                // Select returns the fixed result in select when given. Otherwise it returns the cursor
                // relative to the lower bound first. For example, first 1 and menuCursor 3 return 2.
                case -6:
                    if (select == -1) {
                        result = menuCursor - first;
                        break;
                    } else {
                        result = select;
                        break;
                    }
                // -5 and 53 give the same result as -6.
                case -5:
                case 53:
                    if (select == -1) {
                        result = menuCursor - first;
                        break;
                    } else {
                        result = select;
                        break;
                    }
                // -2 and 56 move the cursor down.
                case -2:
                case 56:
                    // Moving down stops at the upper bound last.
                    if (menuCursor < last) {
                        menuCursor++;
                        break;
                    }
                    break;
                case -1:
                case 50:
                    // Moving up stops at the lower bound first and never goes below 0.
                    if (menuCursor > first && menuCursor > 0) {
                        menuCursor--;
                        break;
                    }
            }
        }
        return result;
    }
    private int frameCounter2 = 0;
    private int mark;
    /**
     * Vertical position of the break banner. It starts at -512, falls in stepAnimation, and is
     * written to board[58] for display.
     */
    private int bannerY;

    /**
     * Called by the timer once per tick. Menu states turn pollMenu results into setState calls,
     * state 1 runs the match tick, and states 0, 9 and 21 wait for worker threads. Every tick then
     * repaints, clears a one-shot attack plan, records the cursor and requests a garbage
     * collection.
     */
    public void run() {
        switch (state) {
            case 0:
            case 9:
                // While the worker is still alive the screen stays as it is and nothing else in
                // this branch runs.
                if (worker != null && worker.isAlive()) break;

                // matchStep 3 starts action -1 and moves to 2. When that thread ends, matchStep 2
                // refreshes the layout, starts action -6 and moves to 1. Only then does
                // setState(nextState) run, so the actions never overlap.
                if (worker != null && !worker.isAlive()) {
                    worker = null;
                    if (matchStep > 1) {
                        switch (matchStep) {
                            case 3:
                                worker = new Thread(new ActionRunnable(this, controller, -1));
                                worker.setPriority(Thread.NORM_PRIORITY);
                                worker.start();
                                matchStep = 2;
                                break;
                            case 2:
                                startMatch();

                                worker = new Thread(new ActionRunnable(this, controller, -6));
                                worker.setPriority(Thread.NORM_PRIORITY);
                                worker.start();
                                matchStep = 1;
                                break;
                        }
                        break;
                    }
                }

                // Reached when there is no worker, or when one ended with matchStep 1 or less.
                setState(nextState);
                break;
            case 1:
                frameCounter2++;

                // The gap is taken against the old lastTickTime before it is replaced. Swapping
                // these two lines would make elapsedTime about zero every tick.
                elapsedTime = System.currentTimeMillis() - lastTickTime;
                lastTickTime = System.currentTimeMillis();

                // Once matchOver is set, no input, clock or link exchange happens. The block after
                // this one settles the result on the same tick.
                if (!matchOver) {
                    tickMillis = (int) elapsedTime;
                    idleMillis = idleMillis + tickMillis;
                    // The previous key bits must be saved before readInputFlags overwrites keys.
                    // The "set last tick, clear now" tests below need both frames.
                    previousKeys = keys;
                    keys = readInputFlags();
                    // While paused, input is ignored until controller.countdown has been
                    // counted down to 0, one per tick, and pausedByPeer is 0.
                    if (controller.paused) {
                        if (controller.countdown == 0) {
                            if (pausedByPeer == 0) {
                                switch (controller.pausePage) {
                                    case 0:
                                        // A release of bit 4 means it was set last tick and is
                                        // clear now. Linked games ask for confirmation; others
                                        // save by gameType, free the frames and return to the main
                                        // menu through state 9.
                                        if ((keys & 4) == 0 && (previousKeys & 4) != 0) {
                                            if (linked) {
                                                showQuitConfirm();
                                                controller.pausePage = 4;
                                            } else {
                                                if (gameType == 0) {
                                                    saveSingleGame();
                                                } else if (gameType == 1) {
                                                    saveLeague();
                                                }
                                                controller.paused = false;
                                                controller.pausePage = 0;
                                                inputState = 1;
                                                nextState = 3;
                                                // Frees the sprite images before the menus are
                                                // rebuilt.
                                                releaseFrames();
                                                setState(9);
                                            }
                                        } else if ((keys & 8) == 0 && (previousKeys & 8) != 0) {
                                            // restart the frame timing and clear the key state
                                            lastTickTime = System.currentTimeMillis();
                                            // This is taken right after the reset, so elapsedTime
                                            // and idleMillis restart near zero instead of carrying
                                            // the time spent before the key.
                                            elapsedTime = System.currentTimeMillis() - lastTickTime;
                                            tickMillis = (int) elapsedTime;
                                            idleMillis = tickMillis;
                                            controller.paused = false;
                                            keys = 0;
                                            previousKeys = 0;
                                            kickCharge = 0;
                                            kickPower = 0;
                                            peerKickPower = 0;
                                            peerKeys = 0;
                                        } else if ((keys & 0x10) != 0) {
                                            showMatchOptions();
                                            controller.pausePage = 3;
                                        }
                                        break;
                                    case 3:
                                        // Options page: bits 32 and 64 move between rows 1 and 4,
                                        // bit 4 closes it, and bit 8 cycles the value on the
                                        // current row.
                                        if ((keys & 0x20) == 0 && (previousKeys & 0x20) != 0) {
                                            menuCursor = menuCursor - 1;
                                            if (menuCursor < 1) {
                                                menuCursor = 1;
                                            }
                                        } else if ((keys & 0x40) == 0 && (previousKeys & 0x40) != 0) {
                                            menuCursor = menuCursor + 1;
                                            if (menuCursor > 4) {
                                                menuCursor = 4;
                                            }
                                        } else if ((keys & 4) == 0 && (previousKeys & 4) != 0) {
                                            // Starts action -4 on its own thread, the same action
                                            // the options, formation and record screens start when
                                            // they close. The tick goes on without waiting for it.
                                            Thread thread = new Thread(new ActionRunnable(this, controller, -4));
                                            thread.setPriority(Thread.NORM_PRIORITY);
                                            thread.start();
                                            showPauseMenu();
                                            controller.pausePage = 0;
                                        } else if ((keys & 8) == 0 && (previousKeys & 8) != 0) {
                                            // menuCursor - 1 maps rows 1..4 to the four values, in
                                            // the order showMatchOptions lists them. AI level and
                                            // match length cannot be changed from here.
                                            switch (menuCursor - 1) {
                                                case 0:
                                                    soundLevel = (soundLevel + 1) % 4;
                                                    showMatchOptions();
                                                    menuCursor = 1;
                                                    break;
                                                case 1:
                                                    vibration = (vibration + 1) % 2;
                                                    showMatchOptions();
                                                    menuCursor = 2;
                                                    break;
                                                case 2:
                                                    controlMode = (controlMode + 1) % 2;
                                                    showMatchOptions();
                                                    menuCursor = 3;
                                                    break;
                                                case 3:
                                                    keypadLayout = (keypadLayout + 1) % 3;
                                                    showMatchOptions();
                                                    menuCursor = 4;
                                                    break;
                                            }
                                        }
                                        break;
                                    case 4:
                                        // fire or the left soft key, labelled "Yes" (bit 16)
                                        if ((keys & 0x18) != 0) {
                                            // channel.reset ends the session before the screen
                                            // changes to quitState.
                                            channel.reset();
                                            controller.paused = false;
                                            controller.pausePage = 0;
                                            inputState = 1;
                                            nextState = 3;
                                            releaseFrames();
                                            setState(quitState);
                                        } else if ((keys & 4) == 0 && (previousKeys & 4) != 0) {
                                            showPauseMenu();
                                            controller.pausePage = 0;
                                        }
                                        break;
                                }
                            }
                        } else {
                            controller.countdown--;
                        }
                    } else {
                        // While not paused, pausePage is forced back to 0 every tick. Releasing bit
                        // 4 pauses, and that same tick already takes the paused
                        // timing path below.
                        controller.pausePage = 0;
                        if ((keys & 4) == 0 && (previousKeys & 4) != 0) {
                            controller.paused = true;
                            showPauseMenu();
                        }
                        if (!controller.paused) {
                            // Only the host advances the clock and the simulation. The client gets
                            // its positions from loadFullState in the exchange below.
                            if (isHost) {
                                alphaValue = 0;
                                flags = 0;

                                // Growth per tick is the tick's milliseconds times clockRate,
                                // which comes from clockRates by matchLength. At 36, 2,700,000 is
                                // reached after 75,000 ms of running ticks; at 12, after 225,000
                                // ms. Growth stops once animState leaves 0.
                                if (animState == 0 && mode == 0) matchClock += tickMillis * clockRate;

                                // charge grows while the key is held and is released on key up
                                if (board[400] == 0) {
                                    if ((keys & 8) != 0) {
                                        if ((kickCharge == 0) && ((previousKeys & 8) != 0)) {
                                            // still held after a full charge: no new charge
                                        } else {
                                            // At 30 per held tick the charge goes 30, 60 ... 210.
                                            // The eighth tick reaches 240, which sets kickPower to
                                            // 220 and clears kickCharge. The kickCharge == 0 test above
                                            // then blocks a new charge until the key is released.
                                            kickCharge = kickCharge + 30;
                                            if (kickCharge > 220) {
                                                kickPower = 220;
                                                kickCharge = 0;
                                            }
                                        }
                                    } else {
                                        kickPower = kickCharge;
                                        // A short press still gives at least 70: one held tick
                                        // (30) releases as 70. No hold at all leaves kickPower at
                                        // 0.
                                        if ((kickPower > 0) && (kickPower < 70)) kickPower = 70;
                                        kickCharge = 0;
                                    }
                                }

                                // Each side's free units are steered only on ticks where the low
                                // bit of choiceSeed matches the side, so they change course every
                                // other tick.
                                choiceSeed++;
                                // Each running tick counts once and drops the accumulated time.
                                // Pausing therefore starts the 100 ms count from the
                                // current tick.
                                idleMillis = 0;

                                // Advances either open play or the break animation. followBall
                                // then eases the camera halfway toward the ball.
                                stepAnimation();

                                followBall();

                                // matchClock never stays above 5,400,000. The animation starts only if
                                // none is running, but the clamp applies every time.
                                if (matchClock >= 5400000) {
                                    if (animState == 0) {
                                        playSound(3);
                                        breakKind = 2;
                                        animState = 1;
                                        bannerY = -512;
                                        bannerSpeed = 32;
                                        banner = 0;
                                    }
                                    matchClock = 5400000;
                                }

                                // bottomSide makes this step fire only once, and matchClock is pinned to
                                // 2,700,000 at that moment. The 5,400,000 check above runs first.
                                if (bottomSide == 0 && matchClock >= 2700000) {
                                    playSound(3);
                                    breakKind = 1;
                                    animState = 1;
                                    bannerY = -512;
                                    bannerSpeed = 32;
                                    banner = 1;
                                    bottomSide = 1;
                                    matchClock = 2700000;
                                }
                            }

                        } else {
                            // While paused, choiceSeed advances once per at least 100 ms of
                            // accumulated tick time. Any excess over 100 is dropped by the reset.
                            if (idleMillis >= 100) {
                                choiceSeed++;
                                idleMillis = 0;
                            }
                            followBall();
                        }
                    }

                    if (linked && !matchOver) {
                        // channel.status must hold Menu.CONNECTED for the exchange. When it does
                        // not, screen 33 is shown instead of sending.
                        if ((channel.status & Menu.CONNECTED) == 0) {
                            setState(33);
                        } else {
                            // The two sides send different messages. With isHost,
                            // saveFullState goes out and loadState reads the reply; without it,
                            // saveState goes out and loadFullState reads the reply. A null reply
                            // resets the board and moves to 33.
                            if (isHost) {
                                byte[] request = saveFullState();
                                byte[] response = channel.transfer(request);
                                if (response == null) {
                                    releaseFrames();
                                    setState(33);
                                } else {
                                    // Takes the client's keys, charge and control settings, which
                                    // side 1 uses from the next advanceFrame onward.
                                    loadState(response);
                                }
                            } else {
                                // The local charge block above runs only when isHost is set,
                                // so this side's charge is read here. It charges faster and has a
                                // higher minimum.
                                if ((keys & 8) != 0) {
                                    if ((kickCharge == 0) && ((previousKeys & 8) != 0)) {
                                        // still held after a full charge: no new charge
                                    } else {
                                        // Charges 70 per held tick, so 70, 140, then 210 is capped
                                        // to 200 on the third tick. Reaching the cap sends 200 on
                                        // that tick without waiting for the release.
                                        kickCharge = kickCharge + 70;
                                        if (kickCharge > 200) {
                                            kickPower = 200;
                                            kickCharge = 0;
                                        }
                                    }
                                } else {
                                    kickPower = kickCharge;
                                    if ((kickPower > 0) && (kickPower < 90)) kickPower = 90;
                                    kickCharge = 0;
                                }
                                // The client sends only its inputs and flags. The host's reply
                                // carries the whole pitch.
                                byte[] request = saveState();
                                byte[] response = channel.transfer(request);
                                if (response == null) {
                                    releaseFrames();
                                    setState(33);
                                } else {
                                    loadFullState(response);
                                    // The camera follows the ball position just received.
                                    followBall();
                                }
                            }
                        }
                    }

                }
                if (matchOver) {
                    if (linked) {
                        int si, op;
                        if (!sidesSwapped) {
                            si = 0;
                            op = 1;
                        } else {
                            si = 1;
                            op = 0;
                        }
                        // sidesSwapped swaps which of board[390] and board[391] counts as this side's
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

                        // The totals just changed by addTotals are written into the options
                        // record.
                        saveOptions();

                        inputState = 1;
                        nextState = 2;
                        releaseFrames();
                        matchStep = 0;
                        // playRound settles a league round; for a linked game gameType is 2 and it
                        // does nothing. releaseFrames and matchStep 0 above make the next match
                        // start fresh.
                        playRound();
                        // The host moves to state 44 and keeps exchanging until the client also
                        // reports the end. The client shows the result at once.
                        if (isHost) {
                            setState(44);
                        } else {
                            setState(37);
                        }
                    } else {
                        inputState = 1;
                        nextState = 2;
                        releaseFrames();
                        matchStep = 0;
                        playRound();
                        setState(23);
                    }
                }

                break;
            case 2:
                // Leaves the splash when the deadline passes or the controller reports input,
                // clearing that report first.
                if (System.currentTimeMillis() > deadlineMillis || controller.inputState != 0) {
                    controller.inputState = 0;
                    setState(3);
                }
                break;
            case 3: {
                int code;
                // With a save the list has an extra first row, so rows 0..4 map straight to codes
                // 0..4. Without it first is -1, so pollMenu returns the row plus 1 and rows 0..3
                // give codes 1..4.
                if ((hasSingleSave | hasLeagueSave) > 0) {
                    code = pollMenu(0, 4, -1, 5);
                } else {
                    code = pollMenu(-1, 3, -1, 5);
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
                    // Back returns 5, which exits the MIDlet.
                    case 5:
                        GameMidlet.instance.exit();
                        break;
                }
                break;
            }
            case 4:
                // Codes 0..2 pick single, league or linked play, and each draws fresh random teams
                // first. A single or league save is offered before a new game of that kind begins.
                switch (pollMenu(1, 3, -1, 3)) {
                    case 0:
                        shuffleTeams();
                        if (hasSingleSave > 0) {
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
                switch (pollMenu(1, 6, -1, 6)) {
                    case 0:
                        // menuCursor is set after setState(5), so whatever setState does to it,
                        // the cursor ends on the row just changed. soundLevel cycles 0..3,
                        // vibration and controlMode 0..1, and aiLevel, keypadLayout and
                        // matchLength 0..2.
                        soundLevel = (soundLevel + 1) % 4;
                        setState(5);
                        menuCursor = 1;
                        break;
                    case 1:
                        vibration = (vibration + 1) % 2;
                        setState(5);
                        menuCursor = 2;
                        break;
                    case 2:
                        aiLevel = (aiLevel + 1) % 3;
                        setState(5);
                        menuCursor = 3;
                        break;
                    case 3:
                        controlMode = (controlMode + 1) % 2;
                        setState(5);
                        menuCursor = 4;
                        break;
                    case 4:
                        keypadLayout = (keypadLayout + 1) % 3;
                        setState(5);
                        menuCursor = 5;
                        break;
                    case 5:
                        matchLength = (matchLength + 1) % 3;
                        setState(5);
                        menuCursor = 6;
                        break;
                    // Back leaves the options: action -4 runs on its own thread and the main menu
                    // returns.
                    case 6:
                        Thread thread = new Thread(new ActionRunnable(this, controller, -4));
                        thread.setPriority(Thread.NORM_PRIORITY);
                        thread.start();
                        setState(3);
                        break;
                }
                break;
            case 6:
                // Keys are read only once controller.boardReady is set. The cursor may scroll over
                // the message lines beyond what linesFitting(165) reports.
                if (controller.boardReady) {
                    switch (pollMenu(0, controller.messageLines() - controller.linesFitting(165), -2, -3)) {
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
                // Starts loading a match; a quit later returns through state 9.
                quitState = 9;
                nextState = 1;
                setState(0);
                break;
            case 10:
                switch (pollMenu(1, 3, -1, 3)) {
                    case 0:
                        quitState = 9;
                        nextState = 1;
                        continueState = 26;
                        backState = 10;
                        // State 12 edits board[388] and copies it back into friendlyFormation because
                        // backState is 10.
                        board[388] = friendlyFormation;
                        setState(12);
                        break;
                    case 1:
                        // Codes 1 and 2 open the picker for the first or the second team, and both
                        // pickers return here.
                        pickSide = 0;
                        backState = 10;
                        nextState = 10;
                        setState(28);
                        break;
                    case 2:
                        pickSide = 1;
                        backState = 10;
                        nextState = 10;
                        setState(27);
                        break;
                    case 3:
                        setState(4);
                        break;
                }
                break;
            case 11:
                if (linked && (channel.status & Menu.CONNECTED) == 0) {
                    setState(33);
                    break;
                }
                // falls through
            case 27:
            case 28:
                // Back returns -2; a selection returns the row minus 1, which is a 0-based index
                // among the listed teams.
                choice = pollMenu(1, controller.menuLength() - 1, -1, -2);
                // previousCursor holds menuCursor from the end of the previous tick. selectItem therefore
                // runs only on the tick the cursor moved, not on every frame the menu is shown.
                if (menuCursor - 1 >= 0 && previousCursor != menuCursor) {
                    controller.setSelection(teamAtRow(menuCursor - 1), true);
                }
                if (choice == -2) {
                    setState(backState);
                } else if (choice > -1) {

                    if (!linked) {
                        // Without a session, teamAtRow(choice) is stored at 406 + pickSide.
                        // With a session, the raw choice goes to 406 or 407 by side and is also
                        // sent as command 34.
                        board[406 + pickSide] = teamAtRow(choice);
                    }
                    setState(nextState);

                    // The raw choice is stored in this end's slot and sent as type 34; the
                    // receiving exchangeCommand puts it in the opposite slot.
                    if (linked) {
                        if (isHost) {
                            board[406] = choice;
                        } else {
                            board[407] = choice;
                        }
                        exchangeCommand(34, (byte) choice);
                        setState(nextState);
                        channel.slotValueReset = 0;
                    }
                }
                break;
            case 12: {
                if (linked && (channel.status & Menu.CONNECTED) == 0) {
                    setState(33);
                    break;
                }
                boolean init = false;
                int code = pollMenu(1, 3, -2, -3);

                // board[388] follows the cursor live, so rows 1, 2 and 3 give lineup rows 0, 1 and
                // 2 even before a choice is confirmed.
                board[388] = (menuCursor - 1) % 3;
                if (code == -3) {
                    init = true;
                    setState(backState);
                } else if (code == -2) {
                    init = true;
                    preMatchBackState = 12;
                    setState(continueState);
                    // The linked client also writes menuCursor % 3 into board[389], the value
                    // state 35 sends.
                    if (linked && !isHost) {
                        board[389] = menuCursor % 3;
                    }
                }

                // board[388] is copied back to where it was loaded from. That is friendlyFormation when called
                // from state 10, which stored friendlyFormation into it, and formation otherwise (states 15
                // and 36 load formation).
                if (init) {
                    if (backState == 10) {
                        friendlyFormation = board[388];
                    } else {
                        formation = board[388];
                    }
                    Thread thread = new Thread(new ActionRunnable(this, controller, -4));
                    thread.setPriority(Thread.NORM_PRIORITY);
                    thread.start();
                }
                break;
            }
            case 13:
                switch (pollMenu(1, 2, -1, 2)) {
                    case 0:
                        // Starts a new league. The player's team takes slot 0, and the other 33
                        // teams are dealt into slots 1..33 at random through the map at
                        // board[408].
                        for (int a = 1; a < 34; a++) {
                            board[408 + a] = -1;
                        }
                        board[408] = board[406];
                        mark = 0;

                        // clear the score slots and shuffle the other entries into random places
                        for (int j = 0; j < 34; j++) {

                            if (j < 8) {
                                // The first eight values of j also clear the pairs at 442..457 and
                                // goalsAgainst[0..7], and put the table's order at 474..481 to the
                                // slots in turn, as the ranking orders a table of zeros.
                                board[442 + (j * 2 + 0)] = 0;
                                board[442 + (j * 2 + 1)] = 0;
                                goalsAgainst[j] = 0;
                                board[474 + j] = j;
                            }

                            if (j != board[406]) {
                                int v = (random.nextInt() & 0x7FFFFFFF) % 33 + 1;
                                // Linear probing with wrap finds the next empty slot. Slot 0
                                // always holds the player's team and never matches -1, so the 33
                                // other teams fill slots 1..33 exactly.
                                while (board[408 + v] != -1) {
                                    v = (v + 1) % 34;
                                }
                                board[408 + v] = j;
                            }
                        }
                        // With leagueRound -1, state 15's (leagueRound + 1) lookup shows the
                        // fixtures of round 0.
                        leagueRound = -1;
                        sidesSwapped = false;
                        // matchLength only takes 0..2 (state 5 cycles it with % 3), which matches
                        // the three clockRates entries.
                        clockRate = clockRates[matchLength];
                        gameType = 1;
                        // State 15 overwrites board[407] with the fixture opponent as soon as it
                        // is entered.
                        board[407] = board[409];
                        roundBackState = 13;
                        setState(15);
                        // Action -2 also starts after each playRound. State 15 does not wait for
                        // it.
                        worker = new Thread(new ActionRunnable(this, controller, -2));
                        worker.setPriority(Thread.NORM_PRIORITY);
                        worker.start();
                        break;
                    case 1:
                        pickSide = 0;
                        nextState = 13;
                        backState = 13;
                        // 34 matches no team, so the picker lists all 34 teams and teamAtRow
                        // shifts no index.
                        board[407] = 34;
                        setState(11);
                        break;
                    case 2:
                        setState(4);
                        break;
                }
                break;
            case 15:
                switch (pollMenu(1, 0, 0, 1)) {
                    case 0:
                        // When leagueRound is -1 the return goes through quitState 9, otherwise 17.
                        // States 21 and 36 use the same rule.
                        quitState = leagueRound == -1 ? 9 : 17;
                        nextState = 1;
                        continueState = 26;
                        backState = 15;
                        board[388] = formation;
                        setState(12);
                        break;
                    case 1:
                        setState(roundBackState);
                        break;
                }
                break;
            case 16:
                // Select returns 1, which discards the stored league and sets up a new one; back
                // returns 0, which goes to the main menu.
                switch (pollMenu(1, 0, 1, 0)) {
                    case 0:
                        setState(3);
                        break;
                    case 1:
                        hasLeagueSave = 0;
                        deleteLeagueSave();
                        setState(13);
                        break;
                }
                break;
            case 17:
                // Select shows the table; back leaves through state 9 to the game type menu.
                switch (pollMenu(1, 0, 0, 1)) {
                    case 0:
                        setState(18);
                        break;
                    case 1:
                        inputState = 1;
                        nextState = 4;
                        setState(9);
                        break;
                }
                break;
            case 18:
            case 19:
                switch (pollMenu(0, 7, 0, 1)) {
                    case 0:
                        // After the seventh round the league ends. The player's final place is
                        // found in the ranking, offered to the record table and the options
                        // record, and the league save is removed.
                        if (leagueRound == 6) {
                            leaguePlace = 0;
                            // The loop has no other stop than finding board[406] through board[408
                            // + board[474 + leaguePlace]]. That entry must be present.
                            while (board[408 + board[474 + leaguePlace]] != board[406]) {
                                leaguePlace++;
                            }
                            // Place is 1..8. Points and goals scored come from slot 0 at
                            // board[442] and board[443], conceded goals from goalsAgainst[0], plus
                            // the team number.
                            newRecordRow = insertRecord(leaguePlace + 1, board[442], board[443], goalsAgainst[0], board[406]);
                            saveOptions();
                            deleteLeagueSave();
                            setState(20);
                        } else {
                            roundBackState = 18;
                            setState(15);
                        }
                        break;
                    case 1:
                        setState(3);
                        break;
                }
                break;
            case 20:
                // Waits for controller.boardReady. A new record starts action -4 and shows the
                // notice, otherwise the splash returns through state 9.
                if (controller.boardReady) {
                    controller.boardReady = false;
                    if (newRecordRow != -1) {
                        Thread thread = new Thread(new ActionRunnable(this, controller, -4));
                        thread.setPriority(Thread.NORM_PRIORITY);
                        thread.start();
                        setState(43);
                    } else {
                        inputState = 1;
                        nextState = 2;
                        setState(9);
                    }
                }
                break;
            case 21:
                // Waits for the league load running on worker. A failed load goes to state 22, and
                // a stored match steps through the same actions -1 and then -3 as state 0 before
                // its match screen.
                if (!worker.isAlive()) {
                    worker = null;
                    if (loadFailed) {
                        hasLeagueSave = 0;
                        setState(22);
                    } else {
                        if (matchStep > 1) {
                            switch (matchStep) {
                                case 3:
                                    worker = new Thread(new ActionRunnable(this, controller, -1));
                                    worker.setPriority(Thread.NORM_PRIORITY);
                                    worker.start();
                                    matchStep = 2;
                                    break;
                                case 2:
                                    startMatch();

                                    worker = new Thread(new ActionRunnable(this, controller, -3));
                                    worker.setPriority(Thread.NORM_PRIORITY);
                                    worker.start();
                                    quitState = leagueRound == -1 ? 9 : 17;
                                    nextState = 1;
                                    break;
                            }
                            break;
                        }
                        // Reached when no resume step is pending: the league save is known to
                        // exist and nextState follows.
                        hasLeagueSave = 1;
                        setState(nextState);
                    }
                }
                break;
            case 22:
                // Waits for controller.boardReady, then goes back to the splash through state 9.
                if (controller.boardReady) {
                    controller.boardReady = false;
                    inputState = 1;
                    nextState = 2;
                    setState(9);
                }
                break;
            case 23:
            case 37:
                // Select continues a league to the round results; back returns to the main menu
                // through state 9 and ends any link.
                switch (pollMenu(1, 0, 0, 1)) {
                    case 0:
                        if (gameType == 1) {
                            setState(17);
                        }
                        break;
                    case 1:
                        inputState = 1;
                        nextState = 3;
                        setState(9);
                        if (linked) {
                            channel.reset();
                        }
                        break;
                }
                break;
            case 24:
                // Row 1 continues the single game if one is stored, otherwise the league. Code 1
                // can only be the league row, which follows the single row when both saves exist.
                switch (pollMenu(1, controller.menuLength() - 1, -1, 2)) {
                    case 0:
                        if (hasSingleSave == 0) {
                            // Starts action -3 on worker; state 21 waits for this worker and
                            // checks loadFailed.
                            worker = new Thread(new ActionRunnable(this, controller, -3));
                            worker.setPriority(Thread.NORM_PRIORITY);
                            worker.start();
                            nextState = 15;
                            roundBackState = 18;
                            setState(21);
                        } else {
                            quitState = 9;
                            nextState = 1;
                            // matchStep 3 makes setState(0) start action -5. The state 0 branch of
                            // run then runs -1 and -6 before the match screen, which sees
                            // matchStep 1 and so does not restart the match.
                            matchStep = 3;
                            setState(0);
                        }
                        break;
                    case 1:
                        worker = new Thread(new ActionRunnable(this, controller, -3));
                        worker.setPriority(Thread.NORM_PRIORITY);
                        worker.start();
                        nextState = 15;
                        roundBackState = 18;
                        setState(21);
                        break;
                    case 2:
                        setState(3);
                        break;
                }
                break;
            case 25:
                // Records menu: the record list, the statistics, or back to the main menu.
                switch (pollMenu(1, 2, -1, 2)) {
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
                // Linked: once the peer's ready message (type 26, value 1) arrives, this side
                // answers with its own and starts loading. Select sends ready, back drops the
                // link.
                if (linked && exchangeCommand(26, (byte) -1)) {
                    exchangeCommand(26, (byte) 1);
                    quitState = 9;
                    nextState = 1;
                    setState(0);
                }
                switch (pollMenu(1, 0, 0, 1)) {
                    case 0:
                        if (linked) {
                            exchangeCommand(26, (byte) 1);
                            break;
                        }
                        quitState = 9;
                        nextState = 1;
                        setState(0);
                        break;
                    case 1:
                        if (linked) {
                            setState(33);
                            break;
                        }
                        setState(preMatchBackState);
                        break;
                }
                break;
            case 29:
                // Link menu: row 1 hosts, row 2 joins, back returns to the game type menu.
                switch (pollMenu(1, 2, -1, 2)) {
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
                if (searching && channel.status == 0) {
                    setState(32);
                    searching = false;
                    break;
                }

                // Select returns -2, which has no case here, so only back, returning 0, cancels
                // the search.
                switch (pollMenu(0, 0, -2, 0)) {
                    case 0:
                        channel.reset();
                        searching = false;
                        linked = false;
                        setState(29);
                        break;
                }
                break;
            case 31:
                // Host wait. A connection moves to the team picker with nextState 34; status 0 is
                // taken as failure, recorded as linkError 1 with the channel dropped.
                if ((channel.status & Menu.CONNECTED) != 0) {
                    nextState = 34;
                    backState = 33;
                    setState(11);
                } else if (channel.status == 0) {
                    setState(46);
                    channel = null;
                    linkError = 1;
                } else {
                    switch (pollMenu(0, 0, -2, 0)) {
                        case 0:
                            channel.reset();
                            setState(29);
                            linked = false;
                            break;
                    }
                }
                break;
            case 32:
                // Select on a device row connects to device menuCursor - 1, since row 0 is the
                // header. With no devices, the single row starts a new search.
                switch (pollMenu(1, controller.menuLength() - 1, 0, 1)) {
                    case 0:
                        if (devicesFound) {
                            if (channel.connect(false, channel.getDevice(menuCursor - 1))) {
                                setState(42);
                                isHost = false;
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
                // Code 0, from back or from select on row 1, returns to the game type menu.
                switch (pollMenu(1, 2, -1, 0)) {
                    case 0:
                        setState(4);
                        break;
                }
                break;
            case 34:
                // Waits for the peer's team (type 34). When it arrives, this side resends its own
                // choice so the peer also receives it, then shows the summary.
                if (exchangeCommand(34, (byte) -1)) {
                    exchangeCommand(34, (byte) choice);
                    setState(36);
                } else {
                    switch (pollMenu(0, 0, -2, 0)) {
                        case 0:
                            setState(33);
                            break;
                    }
                }
                break;
            case 35:
                // Waits for the peer's formation (type 35). When it arrives, this side resends its
                // own, sets a linked game's clock rate and gameType 2, and moves to the ready
                // screen.
                if (exchangeCommand(35, (byte) -1)) {
                    exchangeCommand(35, (byte) (menuCursor % 3));
                    clockRate = clockRates[matchLength];
                    gameType = 2;
                    setState(26);
                    nextState = 1;
                    preMatchBackState = 33;
                } else {
                    switch (pollMenu(0, 0, -2, 0)) {
                        case -2:
                            nextState = 1;
                            preMatchBackState = 33;
                            if (!linked) {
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
                // Tests the exact flag bit, so the screen drops to the lost-link state once the
                // connection flag is gone.
                if ((channel.status & Menu.CONNECTED) != Menu.CONNECTED) {
                    setState(33);
                    break;
                }
                switch (pollMenu(1, 0, 0, 1)) {
                    case 0:
                        quitState = leagueRound == -1 ? 9 : 17;
                        nextState = 1;
                        continueState = 35;
                        backState = 36;
                        board[388] = formation;
                        setState(12);
                        break;
                    case 1:
                        setState(33);
                        break;
                }
                break;
            case 38:
                // Code 0 goes on to the team picker with nextState 34; code 1 returns to the main
                // menu.
                switch (pollMenu(1, 1, 0, 1)) {
                    case 0:
                        backState = 33;
                        nextState = 34;
                        setState(11);
                        break;
                    case 1:
                        setState(3);
                        break;
                }
                break;
            case 39:
                choice = pollMenu(1, recordCount, -1, 2);
                // This is the same cursor-moved test as in states 27 and 28, so showRecord runs
                // once per move.
                if (menuCursor - 1 >= 0 && previousCursor != menuCursor) {
                    showRecord();
                }
                // Code 2, which pollMenu returns for back, leaves for the records menu.
                if (choice == 2) {
                    setState(25);
                }
                break;
            case 41:
                switch (pollMenu(0, 0, -2, 2)) {
                    case 2:
                        setState(25);
                        break;
                }
                break;
            case 42:
                // Client wait. A connection goes to the team picker, and a timeout or a failure
                // goes to 33. Status 0 with no retries left is recorded as linkError 4, and the
                // channel is dropped in either status-0 case.
                if ((channel.status & Menu.CONNECTED) != 0) {
                    nextState = 34;
                    setState(11);
                    backState = 33;
                } else if (channel.timedOut()) {
                    setState(33);
                } else if (channel.status == 0) {
                    if (channel.retries == 0) {
                        setState(46);
                        linkError = 4;
                    } else {
                        setState(33);
                    }
                    channel = null;
                }
                // Back, returning 0, resets any channel that is left and returns to the link menu.
                switch (pollMenu(1, 1, -2, 0)) {
                    case 0:
                        if (channel != null) {
                            channel.reset();
                        }
                        setState(29);
                        break;
                }
                break;
            case 43:
                if (controller.boardReady) {
                    controller.boardReady = false;
                    inputState = 1;
                    nextState = 39;
                    setState(9);
                }
                break;
            case 44: {
                // The host keeps exchanging the full state after its own match end until the
                // client also reports the end or a reply fails.
                byte[] request = saveFullState();
                byte[] response = channel.transfer(request);
                if (response == null) {
                    setState(37);
                } else {
                    loadState(response);
                }

                if (peerMatchOver) {
                    setState(37);
                }
                break;
            }
            case 45:
                // Select, returning 0, opens the friendly setup, and entering state 10 discards
                // the stored single game. Back, returning 1, returns to the main menu.
                switch (pollMenu(1, 0, 0, 1)) {
                    case 0:
                        setState(10);
                        break;
                    case 1:
                        setState(3);
                        break;
                }
                break;
            case 46:
                // Code 0 returns to the game type menu.
                switch (pollMenu(1, 2, -1, 0)) {
                    case 0:
                        setState(4);
                        break;
                }
                break;
        }

        // The repaint is forced and flushed on every tick, whatever the state.
        controller.repaint();
        controller.serviceRepaints();

        // When mode is nonzero, a 1 in this side's attackPlan entry is reset after the repaint,
        // so it lasts a single painted tick.
        if (mode != 0) {
            if (!isHost) {
                if (attackPlan[1] == 1) attackPlan[1] = 0;
            } else if (attackPlan[0] == 1) attackPlan[0] = 0;
        }
        // Recorded after the repaint so the pickers can tell on the next tick whether the cursor
        // moved.
        previousCursor = menuCursor;
        if (exitRequested) {
            GameMidlet.instance.exit();
        }
        System.gc();
    }
   private int delayCounter;
   public int menuSelection;
   public int teamSelection;
   public int opponentSelection;
   private int scrollPosition;
   private int stepCount;

   /**
    * Sets each flag to 1 when its store holds any record. Opening with create set to true makes an
    * empty store on first use, and any exception leaves that flag at 0.
    */
   private void checkSaveSlots() {
      this.hasLeagueSave = 0;
      this.hasSingleSave = 0;

      RecordEnumeration enumeration;
      RecordStore store;
      try {
         store = RecordStore.openRecordStore("league", true);
         enumeration = store.enumerateRecords(null, null, false);
         if (enumeration.numRecords() != 0) {
            this.hasLeagueSave = 1;
         }

         enumeration.destroy();
         store.closeRecordStore();
      } catch (Exception ignored) {
      }

      try {
         store = RecordStore.openRecordStore("single", true);
         enumeration = store.enumerateRecords(null, null, false);
         if (enumeration.numRecords() != 0) {
            this.hasSingleSave = 1;
         }

         enumeration.destroy();
         store.closeRecordStore();
      } catch (Exception ignored) {
      }
   }

   /**
    * Clears the flag first and then removes the store's first record. The store is kept at one
    * record, so this leaves it empty.
    */
   private void deleteLeagueSave() {
      this.hasLeagueSave = 0;

      try {
         RecordStore store = RecordStore.openRecordStore("league", true);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
         if (enumeration.numRecords() != 0) {
            store.deleteRecord(enumeration.nextRecordId());
         }

         enumeration.destroy();
         store.closeRecordStore();
      } catch (Exception ignored) {
      }
   }

   /**
    * Replaces the single options record. Layout: one boolean, eight ints, then recordCount *
    * recordSize + 3 ints of records.
    */
   public void saveOptions() {
      try {
         RecordStore store = RecordStore.openRecordStore("options", true);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
         // The old record is deleted first, so the store keeps exactly one record for loadOptions
         // to read with nextRecord.
         if (enumeration.numRecords() != 0) {
            store.deleteRecord(enumeration.nextRecordId());
         }

         enumeration.destroy();
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteStream);
         // The field order below is the contract with loadOptions.
         out.writeBoolean(this.soundEnabled);
         out.writeInt(this.soundLevel);
         out.writeInt(this.friendlyFormation);
         out.writeInt(this.formation);
         out.writeInt(this.aiLevel);
         out.writeInt(this.vibration);
         out.writeInt(this.controlMode);
         out.writeInt(this.keypadLayout);
         out.writeInt(this.matchLength);

         // The count depends on recordCount and recordSize, which must be the same at load time or
         // every later int shifts. For example, 10 entries with stride 4 write 43 ints, and the
         // record is 33 + 4 * 43 = 205 bytes.
         for(int i = 0; i < this.recordCount * this.recordSize + 3; ++i) {
            out.writeInt(this.records[i]);
         }

         byte[] data = byteStream.toByteArray();
         store.addRecord(data, 0, data.length);
         byteStream.close();
         store.closeRecordStore();
      } catch (Exception ignored) {
      }
   }

   /**
    * Reads the record saveOptions wrote, in the same order. Opening with create set to false
    * throws when the store does not exist, which leads to the defaults below.
    */
   public void loadOptions() {
      try {
         RecordStore store = RecordStore.openRecordStore("options", false);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
         // Takes the first record; saveOptions keeps no more than one.
         byte[] data = enumeration.nextRecord();
         enumeration.destroy();
         store.closeRecordStore();
         ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(byteStream);
         this.soundEnabled = in.readBoolean();
         this.soundLevel = in.readInt();
         this.friendlyFormation = in.readInt();
         this.formation = in.readInt();
         this.aiLevel = in.readInt();
         this.vibration = in.readInt();
         this.controlMode = in.readInt();
         this.keypadLayout = in.readInt();
         this.matchLength = in.readInt();

         for(int i = 0; i < this.recordCount * this.recordSize + 3; ++i) {
            this.records[i] = in.readInt();
         }

         byteStream.close();
         this.loadFailed = false;
      } catch (Exception e) {
         // no stored options yet: fall back to defaults
         this.soundEnabled = true;
         // Only these scalars are reset. records keeps its prior contents, or the ints already
         // read before a mid-record failure.
         this.soundLevel = 0;
         this.friendlyFormation = 0;
         this.formation = 0;
         this.aiLevel = 1;
         this.vibration = 1;
         this.controlMode = 0;
         this.keypadLayout = 1;
         this.matchLength = 1;
         this.loadFailed = true;
      }

   }

   /**
    * Rewrites the league record. The header and eight team rows come first, then the match block
    * only while matchStep > 0. Without a match the record is 245 bytes; with one it is 1465.
    */
   public void saveLeague() {
      try {
         RecordStore store = RecordStore.openRecordStore("league", true);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
         if (enumeration.numRecords() != 0) {
            store.deleteRecord(enumeration.nextRecordId());
         }

         enumeration.destroy();
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteStream);
         // Header fields come first, in the order loadLeague reads them.
         out.writeInt(this.kickoffSide);
         out.writeInt(this.matchStep);
         out.writeInt(this.clockRate);
         out.writeInt(this.aiLevel);
         out.writeBoolean(this.sidesSwapped);
         out.writeInt(this.leagueRound);
         out.writeInt(this.averageScore);
         out.writeInt(this.leaguePlace);
         out.writeInt(this.board[406]);
         out.writeInt(this.board[407]);
         out.writeInt(this.board[388]);
         out.writeInt(this.board[389]);
         out.writeInt(this.board[400]);
         out.writeInt(this.board[401]);

         int i;
         // Per team i, this writes six ints in this order: two board slots, the rank entry, league
         // points, accumulated own score, and goalsAgainst[i]. playRound fills these slots.
         for(i = 0; i < 8; ++i) {
            out.writeInt(this.board[408 + i]);
            out.writeInt(this.board[458 + i]);
            out.writeInt(this.board[474 + i]);
            out.writeInt(this.board[442 + (i + i + 0)]);
            out.writeInt(this.board[442 + (i + i + 1)]);
            out.writeInt(this.goalsAgainst[i]);
         }

         // a match in progress is stored along with the table
         if (this.matchStep > 0) {
            // This 41-int block plus the 12 x 22 grid is the same sequence saveSingleGame writes and
            // both match loaders read. All four copies must stay in step.
            out.writeInt(this.board[390]);
            out.writeInt(this.board[391]);
            out.writeInt(this.matchClock);
            out.writeInt(this.mode);
            out.writeInt(this.bottomSide);
            out.writeInt(this.bannerY);
            out.writeInt(this.bannerSpeed);
            out.writeInt(this.animState);
            out.writeInt(this.breakKind);
            out.writeInt(this.banner);
            out.writeInt(this.ballX);
            out.writeInt(this.ballY);
            out.writeInt(this.ballHeight);
            out.writeInt(this.ballVz);
            out.writeInt(this.ballVx);
            out.writeInt(this.ballVy);
            out.writeInt(this.ballEnd);
            out.writeInt(this.defendingSide);
            out.writeInt(this.ballOnRight);
            out.writeInt(this.attackPlan[0]);
            out.writeInt(this.attackPlan[1]);
            out.writeInt(this.aimAngle[0]);
            out.writeInt(this.aimAngle[1]);
            out.writeInt(this.throwInSide);
            out.writeInt(this.cornerSide);
            out.writeInt(this.freeKickSide);
            out.writeInt(this.scoringSide);
            out.writeInt(this.freeKickWait);
            out.writeInt(this.possessionSide);
            out.writeInt(this.lastTouchSide);
            out.writeInt(this.board[384]);
            out.writeInt(this.board[385]);
            out.writeInt(this.board[392]);
            out.writeInt(this.board[393]);
            out.writeInt(this.board[394]);
            out.writeInt(this.board[395]);
            out.writeInt(this.settledCount);
            out.writeInt(this.kickoffCountdown);
            out.writeInt(this.kickoffWait);
            out.writeInt(this.ownGoal);
            out.writeInt(this.quitState);

            for(i = 0; i < 22; ++i) {
               out.writeInt(this.board[i + 0]);
               out.writeInt(this.board[i + 32]);
               out.writeInt(this.board[i + 64]);
               out.writeInt(this.board[i + 96]);
               out.writeInt(this.board[i + 128]);
               out.writeInt(this.board[i + 160]);
               out.writeInt(this.board[i + 192]);
               out.writeInt(this.board[i + 224]);
               out.writeInt(this.board[i + 256]);
               out.writeInt(this.board[i + 288]);
               out.writeInt(this.board[i + 320]);
               out.writeInt(this.board[i + 352]);
            }
         }

         byte[] data = byteStream.toByteArray();
         store.addRecord(data, 0, data.length);
         byteStream.close();
         store.closeRecordStore();
         // Set only after addRecord succeeds; a failure leaves the previous value of the flag.
         this.hasLeagueSave = 1;
      } catch (Exception ignored) {
      }

   }

   /**
    * Restores the league record. Whether the match block is read depends on the in-memory
    * matchStep before loading as well as on the stored one.
    */
   public void loadLeague() {
      try {
         // Opening with create set to false throws when no league was ever saved, which sets
         // loadFailed.
         RecordStore store = RecordStore.openRecordStore("league", false);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
         byte[] data = enumeration.nextRecord();
         enumeration.destroy();
         store.closeRecordStore();
         ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(byteStream);
         // Captured before the stored matchStep overwrites it, because the branch below needs both
         // values.
         int previousPhaseStep = this.matchStep;
         this.kickoffSide = in.readInt();
         this.matchStep = in.readInt();
         this.clockRate = in.readInt();
         this.aiLevel = in.readInt();
         this.sidesSwapped = in.readBoolean();
         this.leagueRound = in.readInt();
         this.averageScore = in.readInt();
         this.leaguePlace = in.readInt();
         this.board[406] = in.readInt();
         this.board[407] = in.readInt();
         this.board[388] = in.readInt();
         this.board[389] = in.readInt();
         this.board[400] = in.readInt();
         this.board[401] = in.readInt();

         for(int i = 0; i < 8; ++i) {
            this.board[408 + i] = in.readInt();
            this.board[458 + i] = in.readInt();
            this.board[474 + i] = in.readInt();
            this.board[442 + (i + i + 0)] = in.readInt();
            this.board[442 + (i + i + 1)] = in.readInt();
            this.goalsAgainst[i] = in.readInt();
         }

         // With no match in memory but one stored, matchStep becomes 3 and the stored match block
         // is left unread. If the stored matchStep is 0, no block was written and none is read.
         if (previousPhaseStep == 0 && this.matchStep > 0) {
            this.matchStep = 3;
         } else if (previousPhaseStep > 0 && this.matchStep > 0) {
            // A match exists both in memory and on record, so the block is read and matchStep
            // becomes 1.
            this.matchStep = 1;
            this.board[390] = in.readInt();
            this.board[391] = in.readInt();
            this.matchClock = in.readInt();
            this.mode = in.readInt();
            this.bottomSide = in.readInt();
            this.bannerY = in.readInt();
            this.bannerSpeed = in.readInt();
            this.animState = in.readInt();
            this.breakKind = in.readInt();
            this.banner = in.readInt();
            this.ballX = in.readInt();
            this.ballY = in.readInt();
            this.ballHeight = in.readInt();
            this.ballVz = in.readInt();
            this.ballVx = in.readInt();
            this.ballVy = in.readInt();
            this.ballEnd = in.readInt();
            this.defendingSide = in.readInt();
            this.ballOnRight = in.readInt();
            this.attackPlan[0] = in.readInt();
            this.attackPlan[1] = in.readInt();
            this.aimAngle[0] = in.readInt();
            this.aimAngle[1] = in.readInt();
            this.throwInSide = in.readInt();
            this.cornerSide = in.readInt();
            this.freeKickSide = in.readInt();
            this.scoringSide = in.readInt();
            this.freeKickWait = in.readInt();
            this.possessionSide = in.readInt();
            this.lastTouchSide = in.readInt();
            this.board[384] = in.readInt();
            this.board[385] = in.readInt();
            this.board[392] = in.readInt();
            this.board[393] = in.readInt();
            this.board[394] = in.readInt();
            this.board[395] = in.readInt();
            this.settledCount = in.readInt();
            this.kickoffCountdown = in.readInt();
            this.kickoffWait = in.readInt();
            this.ownGoal = in.readInt();
            this.quitState = in.readInt();

            for(int i = 0; i < 22; ++i) {
               this.board[i + 0] = in.readInt();
               this.board[i + 32] = in.readInt();
               this.board[i + 64] = in.readInt();
               this.board[i + 96] = in.readInt();
               this.board[i + 128] = in.readInt();
               this.board[i + 160] = in.readInt();
               this.board[i + 192] = in.readInt();
               this.board[i + 224] = in.readInt();
               this.board[i + 256] = in.readInt();
               this.board[i + 288] = in.readInt();
               this.board[i + 320] = in.readInt();
               this.board[i + 352] = in.readInt();
            }
         }

         // gameType 1 makes the next playRound settle a league round. Single-game loads set it to
         // 0 instead.
         this.gameType = 1;
         // Transient charge, turn and key state is cleared, so the resumed match does not start
         // with a stale press.
         this.idleMillis = 0;
         this.kickCharge = 0;
         this.turnHold[0] = 0;
         this.turnHold[1] = 0;
         this.kickPower = 0;
         this.keys = 0;
         this.previousKeys = 0;
         byteStream.close();
         this.loadFailed = false;
      } catch (Exception e) {
         this.loadFailed = true;
      }

   }

   /**
    * Clears the flag first and then removes the one record in the "single" store.
    */
   private void deleteSingleSave() {
      this.hasSingleSave = 0;

      try {
         RecordStore store = RecordStore.openRecordStore("single", true);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
         if (enumeration.numRecords() != 0) {
            store.deleteRecord(enumeration.nextRecordId());
         }

         enumeration.destroy();
         store.closeRecordStore();
      } catch (Exception ignored) {
      }

   }

   /**
    * Writes the single record: a 37-byte header, then the same 41-int match block and 12 x 22 grid
    * that saveLeague writes, 1257 bytes in all.
    */
   public void saveSingleGame() {
      try {
         RecordStore store = RecordStore.openRecordStore("single", true);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
         // Deleted first so the store keeps only the new record.
         if (enumeration.numRecords() != 0) {
            store.deleteRecord(enumeration.nextRecordId());
         }

         enumeration.destroy();
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteStream);
         // The header holds six board ints, then aiLevel, clockRate, kickoffSide and sidesSwapped.
         // loadSingleHeader and restoreSingleGame read it in this same order.
         out.writeInt(this.board[406]);
         out.writeInt(this.board[407]);
         out.writeInt(this.board[400]);
         out.writeInt(this.board[401]);
         out.writeInt(this.board[388]);
         out.writeInt(this.board[389]);
         out.writeInt(this.aiLevel);
         out.writeInt(this.clockRate);
         out.writeInt(this.kickoffSide);
         out.writeBoolean(this.sidesSwapped);
         out.writeInt(this.board[390]);
         out.writeInt(this.board[391]);
         out.writeInt(this.matchClock);
         out.writeInt(this.mode);
         out.writeInt(this.bottomSide);
         out.writeInt(this.bannerY);
         out.writeInt(this.bannerSpeed);
         out.writeInt(this.animState);
         out.writeInt(this.breakKind);
         out.writeInt(this.banner);
         out.writeInt(this.ballX);
         out.writeInt(this.ballY);
         out.writeInt(this.ballHeight);
         out.writeInt(this.ballVz);
         out.writeInt(this.ballVx);
         out.writeInt(this.ballVy);
         out.writeInt(this.ballEnd);
         out.writeInt(this.defendingSide);
         out.writeInt(this.ballOnRight);
         out.writeInt(this.attackPlan[0]);
         out.writeInt(this.attackPlan[1]);
         out.writeInt(this.aimAngle[0]);
         out.writeInt(this.aimAngle[1]);
         out.writeInt(this.throwInSide);
         out.writeInt(this.cornerSide);
         out.writeInt(this.freeKickSide);
         out.writeInt(this.scoringSide);
         out.writeInt(this.freeKickWait);
         out.writeInt(this.possessionSide);
         out.writeInt(this.lastTouchSide);
         out.writeInt(this.board[384]);
         out.writeInt(this.board[385]);
         out.writeInt(this.board[392]);
         out.writeInt(this.board[393]);
         out.writeInt(this.board[394]);
         out.writeInt(this.board[395]);
         out.writeInt(this.settledCount);
         out.writeInt(this.kickoffCountdown);
         out.writeInt(this.kickoffWait);
         out.writeInt(this.ownGoal);
         out.writeInt(this.quitState);

         for(int i = 0; i < 22; ++i) {
            out.writeInt(this.board[i + 0]);
            out.writeInt(this.board[i + 32]);
            out.writeInt(this.board[i + 64]);
            out.writeInt(this.board[i + 96]);
            out.writeInt(this.board[i + 128]);
            out.writeInt(this.board[i + 160]);
            out.writeInt(this.board[i + 192]);
            out.writeInt(this.board[i + 224]);
            out.writeInt(this.board[i + 256]);
            out.writeInt(this.board[i + 288]);
            out.writeInt(this.board[i + 320]);
            out.writeInt(this.board[i + 352]);
         }

         byte[] data = byteStream.toByteArray();
         store.addRecord(data, 0, data.length);
         byteStream.close();
         store.closeRecordStore();
         this.hasSingleSave = 1;
      } catch (Exception ignored) {
      }

   }

   /**
    * Reads only the 37-byte header of the single record, leaving the match block for
    * restoreSingleGame. A missing store or a short record sets loadFailed.
    */
   public void loadSingleHeader() {
      try {
         RecordStore store = RecordStore.openRecordStore("single", false);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
         byte[] data = enumeration.nextRecord();
         enumeration.destroy();
         store.closeRecordStore();
         ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(byteStream);
         this.board[406] = in.readInt();
         this.board[407] = in.readInt();
         this.board[400] = in.readInt();
         this.board[401] = in.readInt();
         this.board[388] = in.readInt();
         this.board[389] = in.readInt();
         this.aiLevel = in.readInt();
         this.clockRate = in.readInt();
         this.kickoffSide = in.readInt();
         this.sidesSwapped = in.readBoolean();
         // gameType 0 means a later playRound deletes the single save instead of settling a
         // league round.
         this.gameType = 0;
         byteStream.close();
         this.loadFailed = false;
      } catch (Exception e) {
         this.loadFailed = true;
      }

   }

   /**
    * Reads the full "single" record: the header, the 41-int match block and the 12 x 22 grid, in
    * saveSingleGame's order.
    */
   public void restoreSingleGame() {
      try {
         RecordStore store = RecordStore.openRecordStore("single", false);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
         byte[] data = enumeration.nextRecord();
         enumeration.destroy();
         store.closeRecordStore();
         ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(byteStream);
         this.board[406] = in.readInt();
         this.board[407] = in.readInt();
         this.board[400] = in.readInt();
         this.board[401] = in.readInt();
         this.board[388] = in.readInt();
         this.board[389] = in.readInt();
         this.aiLevel = in.readInt();
         this.clockRate = in.readInt();
         this.kickoffSide = in.readInt();
         this.sidesSwapped = in.readBoolean();
         this.board[390] = in.readInt();
         this.board[391] = in.readInt();
         this.matchClock = in.readInt();
         this.mode = in.readInt();
         this.bottomSide = in.readInt();
         this.bannerY = in.readInt();
         this.bannerSpeed = in.readInt();
         this.animState = in.readInt();
         this.breakKind = in.readInt();
         this.banner = in.readInt();
         this.ballX = in.readInt();
         this.ballY = in.readInt();
         this.ballHeight = in.readInt();
         this.ballVz = in.readInt();
         this.ballVx = in.readInt();
         this.ballVy = in.readInt();
         this.ballEnd = in.readInt();
         this.defendingSide = in.readInt();
         this.ballOnRight = in.readInt();
         this.attackPlan[0] = in.readInt();
         this.attackPlan[1] = in.readInt();
         this.aimAngle[0] = in.readInt();
         this.aimAngle[1] = in.readInt();
         this.throwInSide = in.readInt();
         this.cornerSide = in.readInt();
         this.freeKickSide = in.readInt();
         this.scoringSide = in.readInt();
         this.freeKickWait = in.readInt();
         this.possessionSide = in.readInt();
         this.lastTouchSide = in.readInt();
         this.board[384] = in.readInt();
         this.board[385] = in.readInt();
         this.board[392] = in.readInt();
         this.board[393] = in.readInt();
         this.board[394] = in.readInt();
         this.board[395] = in.readInt();
         this.settledCount = in.readInt();
         this.kickoffCountdown = in.readInt();
         this.kickoffWait = in.readInt();
         this.ownGoal = in.readInt();
         this.quitState = in.readInt();

         for(int i = 0; i < 22; ++i) {
            this.board[i + 0] = in.readInt();
            this.board[i + 32] = in.readInt();
            this.board[i + 64] = in.readInt();
            this.board[i + 96] = in.readInt();
            this.board[i + 128] = in.readInt();
            this.board[i + 160] = in.readInt();
            this.board[i + 192] = in.readInt();
            this.board[i + 224] = in.readInt();
            this.board[i + 256] = in.readInt();
            this.board[i + 288] = in.readInt();
            this.board[i + 320] = in.readInt();
            this.board[i + 352] = in.readInt();
         }

         // The same transient fields loadLeague clears are reset here, but gameType is 0 rather
         // than 1.
         this.gameType = 0;
         this.idleMillis = 0;
         this.kickCharge = 0;
         this.turnHold[0] = 0;
         this.turnHold[1] = 0;
         this.kickPower = 0;
         this.keys = 0;
         this.previousKeys = 0;
         byteStream.close();
         this.loadFailed = false;
      } catch (Exception e) {
         this.loadFailed = true;
      }

   }

   /**
    * When gameType is 1, settles one league round. Team 0's and its opponent's scores come from
    * board[390] and board[391], and the other six teams get random scores. The table is then
    * re-ranked and a worker thread is started.
    */
   private void playRound() {
      // Incrementing first means leagueRound 7 maps back to fixture row 0. Fixture rows repeat
      // every 7 rounds, as 8 teams need.
      if (this.gameType == 1) {
         ++this.leagueRound;
         // averageScore moves toward three times the higher of the two scores. For example, 4 with
         // a winning score of 2 gives (4 + 6) / 4 = 2, which the floor below raises to 3.
         if (this.board[390] > this.board[391]) {
            this.averageScore = (this.averageScore + this.board[390] * 3) / 4;
         } else {
            this.averageScore = (this.averageScore + this.board[391] * 3) / 4;
         }

         if (this.averageScore < 3) {
            this.averageScore = 3;
         }

         // Slot 0 is the player's team, so its score and goals scored are taken straight from
         // board[390]. The opponent's slot comes from entry 1 of this round's fixture row and
         // takes board[391].
         this.board[458] = this.board[390];
         this.board[443] += this.board[390];
         int opponent = this.gameData[455 + (this.leagueRound % 7 * 8 + 1)];
         this.board[458 + opponent] = this.board[391];
         this.board[442 + (opponent * 2 + 1)] += this.board[391];

         // random scores for the other teams of this round
         int team;
         int first;
         for(team = 1; team < 8; ++team) {
            if (team != opponent) {
               // With averageScore 3 the other teams score 0..2.
               this.board[458 + team] = (this.random.nextInt() & Integer.MAX_VALUE) % this.averageScore;
               this.board[442 + (team + team + 1)] += this.board[458 + team];
            }
         }

         // A win adds 3 league points and a draw adds 1. Each side's goalsAgainst gathers the
         // opponent's score, so own total minus goalsAgainst is the score difference.
         for(team = 0; team < 4; ++team) {
            first = this.gameData[455 + (this.leagueRound % 7 * 8 + team + team + 0)];
            int second = this.gameData[455 + (this.leagueRound % 7 * 8 + team + team + 1)];
            int firstScore = this.board[458 + first];
            int secondScore = this.board[458 + second];
            this.goalsAgainst[first] += secondScore;
            this.goalsAgainst[second] += firstScore;
            if (firstScore > secondScore) {
               this.board[442 + (first + first + 0)] += 3;
            } else if (firstScore < secondScore) {
               this.board[442 + (second + second + 0)] += 3;
            } else {
               this.board[442 + (first + first + 0)] += 1;
               this.board[442 + (second + second + 0)] += 1;
            }
         }

         // board[466..473] marks the slots still to be ranked; each ranked slot is set to -1.
         for(team = 0; team < 8; ++team) {
            this.board[466 + team] = team;
         }

         // rank the table by points, then by goal difference
         for(team = 0; team < 8; ++team) {
            // Selection sort: each pass takes the unranked slot with most points, then best goal
            // difference. A full tie keeps the lower slot number, because only a strictly better
            // difference replaces the current best.
            first = -1;
            int bestDifference = -999999;
            int bestTeam = 0;

            for(int candidate = 0; candidate < 8; ++candidate) {
               if (this.board[466 + candidate] > -1) {
                  if (this.board[442 + (candidate + candidate + 0)] > first) {
                     first = this.board[442 + (candidate + candidate + 0)];
                     bestDifference = this.board[442 + (candidate + candidate + 1)] - this.goalsAgainst[candidate];
                     bestTeam = candidate;
                  } else if (this.board[442 + (candidate + candidate + 0)] == first && this.board[442 + (candidate + candidate + 1)] - this.goalsAgainst[candidate] > bestDifference) {
                     bestDifference = this.board[442 + (candidate + candidate + 1)] - this.goalsAgainst[candidate];
                     bestTeam = candidate;
                  }
               }
            }

            this.board[466 + bestTeam] = -1;
            // board[474 + place] lists slots in ranking order, which the table screens and the
            // end-of-league search read.
            this.board[474 + team] = bestTeam;
         }

         // The round is settled before the thread starts, so the thread sees the new table.
         this.worker = new Thread(new ActionRunnable(this, this.controller, -2));
         this.worker.setPriority(Thread.NORM_PRIORITY);
         this.worker.start();
      } else if (this.gameType == 0 && this.hasSingleSave == 1) {
         // gameType 0 with a stored single game means the single save is discarded here.
         this.deleteSingleSave();
      }

   }

   /**
    * Sets the first 192 entries of each of the controller's ten frame arrays to null so the images
    * can be collected, and releases the pending sprite once.
    */
   private void releaseFrames() {
      for(int i = 0; i < 192; ++i) {
         this.controller.playerFrames[i] = null;
         this.controller.mirroredPlayerFrames[i] = null;
         this.controller.keeperFrames[i] = null;
         this.controller.mirroredKeeperFrames[i] = null;
         this.controller.shadowFrames[i] = null;
         this.controller.ballFrames[i] = null;
         this.controller.markerFrames[i] = null;
         this.controller.effectFrames[i] = null;
         this.controller.overlayFrames[i] = null;
         this.controller.iconFrames[i] = null;
      }

      if (this.pendingSprite != -1) {
         this.controller.releaseSprite(this.pendingSprite);
         this.pendingSprite = -1;
      }

   }
    private int slotIndex;
    public int unitCount;

    /**
     * Direction from a point toward the ball. dx stays in 1/32 units while dy is brought to
     * pixels, the scaling quantizeDirection's ratio test expects.
     */
    int directionToBall(int x, int y) {
        return quantizeDirection((ballX - x), ((ballY - y) >> 5));
    }

    /**
     * Direction from a unit to a point, with the same mixed scaling as directionToBall.
     */
    int directionFromSprite(int slot, int x, int y) {
        return quantizeDirection((x - board[slot+0]), ((y - board[slot+32]) >> 5));
    }

    /**
     * Returns 0 up, 2 right, 4 down, 6 left and the odd values between them. With dx in 1/32 pixel
     * and dy in pixels, len = |dx / dy| >> 4 is twice the pixel slope: 4 or more gives a
     * horizontal direction, 1 to 3 a diagonal, 0 a vertical one. For example, 10 px right and 10
     * px down give ratio 32, len 2 and direction 3.
     */
    int quantizeDirection(int dx, int dy) {
        int direction;
        if (dy==0)
            direction = (dx >= 0)?2:6;
        else {
            int len, ratio;
            ratio = (dx / dy);
            if (ratio < 0) {len = -ratio >> 4;} else {len = ratio >> 4;}
            if (dx > 0) {
                if (len >= 4)
                    direction = 2;
                else {
                    if (dy < 0)
                        direction = (len >= 1)?1:0;
                    else
                        direction = (len >= 1)?3:4;
                }
            } else {
                if (len >= 4)
                    direction = 6;
                else {
                    if (dy < 0)
                        direction = (len >= 1)?7:0;
                    else
                        direction = (len >= 1)?5:4;
                }
            }
        }
        return direction;
    }

    /**
     * Writes only home spots. resetKickoff repeats the same placement and also moves players there,
     * stops them and sets facing, so the two must stay in step. The kicking side is the one that
     * conceded after a goal; otherwise it is kickoffSide, flipped once matchClock reaches 2700000,
     * which also swaps ends.
     */
    public void initSpriteTargets() {
        int kickingSide;
        for (int slot = 0; slot < 22; slot++) {
            int teamSide = slot / 11;
            int positionIndex = slot % 11;
            int lineupRow = board[388 + teamSide];
            // Clears each side's keeper animation cursor.
            board[394+teamSide] = 0;
            if (animState != 0 && breakKind == 0) {
                kickingSide = (scoringSide) ^ 1;
            } else {
                kickingSide = kickoffSide;
                if (matchClock >= 2700000) kickingSide ^= 1;
            }

            int px, py = 0;
            // Each position entry is three ints, x, y and role; x gets a 24 px margin.
            int formationIndex = (lineupRow * 11 + positionIndex) * 3;
            px = gameData[0 + formationIndex] + 24;
            // Side 0 stands below the centre line at y 177 before 2,700,000 and side 1 after it.
            // That half is placed at 177 plus the table y, and the other half mirrored above at
            // 177 minus it.
            if (teamSide == 0 && matchClock < 2700000 || teamSide != 0 && matchClock >= 2700000)
            {
                py = gameData[0 + formationIndex +  1] + 40;
                py += 137;
                // The kicking side's positions 9 and 10 stand beside the centre spot: (133, 179)
                // and (113, 177) on the lower half, (133, 175) and (153, 177) on the upper half.
                if (teamSide == kickingSide) {
                    if (positionIndex == 9) {
                        py = 137 + 42;
                        px = 133;
                    } else if (positionIndex == 10) {
                        py = 137 + 40;
                        px = 113;
                    }
                }
            } else {
                py = 137 - gameData[0 + formationIndex + 1] + 40;
                if (teamSide == kickingSide) {
                    if (positionIndex == 9) {
                        py = 175;
                        px = 133;
                    } else if (positionIndex == 10) {
                        py = 177;
                        px = 153;
                    }
                }
            }

            // Converted to 1/32 pixel before storing.
            px <<=5;
            py <<=5;
            board[ 64 + slot] = px;
            board[ 96 + slot] = py;
            freezeTicks[slot] = 0;
        }
    }

    /**
     * Places every unit on its spot, stops it and sets its facing. Lower-half units face up (0)
     * and upper-half units face down (4), with the two kickers angled toward the ball. It then
     * centres the ball, sets the kickoff side as possessor and enters mode 1.
     */
    public void resetKickoff() {
        int kickingSide = 0, direction = 0;
        for (int slot = 0; slot < 22; slot++) {
            int teamSide = slot / 11;
            int positionIndex = slot % 11;
            int lineupRow = board[388 + teamSide];
            board[394+teamSide] = 0;
            if (animState != 0 && breakKind == 0) {
                kickingSide = (scoringSide) ^ 1;
            } else {
                kickingSide = kickoffSide;
                if (matchClock >= 2700000) kickingSide ^= 1;
            }

            int px, py = 0;
            int formationIndex = (lineupRow * 11 + positionIndex) * 3;
            px = gameData[0 + formationIndex] + 24;
            if (teamSide == 0 && matchClock < 2700000 || teamSide != 0 && matchClock >= 2700000)
            {
                // Up for the lower half; the kickers face 7 and 1, toward the centre spot.
                direction = 0;
                py = gameData[0 + formationIndex +  1] + 40;
                py += 137;
                if (teamSide == kickingSide) {
                    if (positionIndex == 9) {
                        py = 137 + 42;
                        px = 133;
                        direction = 7;
                    } else if (positionIndex == 10) {
                        py = 137 + 40;
                        px = 113;
                        direction = 1;
                    }
                }
            } else {
                direction = 4;
                py = 137 - gameData[0 + formationIndex + 1] + 40;
                if (teamSide == kickingSide) {
                    if (positionIndex == 9) {
                        py = 175;
                        px = 133;
                        direction = 3;
                    } else if (positionIndex == 10) {
                        py = 177;
                        px = 153;
                        direction = 5;
                    }
                }
            }

            px <<=5;
            py <<=5;
            board[ 0 + slot] = px;
            board[32 + slot] = py;
            board[ 64 + slot] = px;
            board[ 96 + slot] = py;
            board[ 224 + slot] = direction;

            board[ 192 + slot] = 0;
        }

        // Both sides select unit 9, and the squared distances are set high so that any unit's
        // distance in steerUnit beats them.
        board[384] = 9;
        board[385] = 9;
        board[386] = 9999999;
        board[387] = 9999999;

        // 4256 and 0x1620, which is 5664, are 133 and 177 px, the centre spot.
        ballX = 4256;
        ballY = 0x1620;

        ballHeight = ballVz = ballVx = ballVy = 0;
        board[ 23] = ballX;
        board[ 55] = ballY;
        board[ 24] = ballX;
        board[ 56] = ballY;
        // Slot 22 follows side 0's selected unit at the end of advanceFrame; here it is parked at
        // -100.
        board[ 22] = -100;
        board[ 54] = -100;
        // kickingSide still holds its value from the loop; it does not vary by slot.
        lastTouchSide = possessionSide = kickingSide;
        // Mode 1 holds play until kickoffWait's 30 frames and kickoffCountdown's 2 steps run out
        // in advanceFrame.
        mode = 1;
        kickoffCountdown = 2;
        kickoffWait = 30;
    }

    /**
     * setSprite places players at raw table coordinates without margins. resetKickoff, called
     * afterwards, overwrites positions, home spots, facing and speed, so only the other fields set
     * here persist. Scores are cleared only after resetKickoff.
     */
    public void initPitch() {
        // Slot 22 is cleared first; advanceFrame later moves it onto the selected unit.
        setSprite(22, 0, 0, 0, 0, 0, -1);

        // Slots 24 and 23 both start on the centre spot with sprite sets 4 and 1, and
        // updatePhysics keeps both on the ball.
        setSprite(24, 133, 177, 4, 0, 0, -1);
        setSprite(23, 133, 177, 1, 0, 0, -1);

        // board[215] and board[119] are slot 23's speed and home y.
        board[215] = -1;
        board[119] = 0;

        for (int k = 0; k < 22; k++){
            // The third int of each position entry is its role, which also selects the reach pair
            // in setSprite. Role 0 gets sprite set 9 on side 0 and 75 on side 1, while other roles
            // get 45 and 111.
            int role = gameData[0 + ((board[388 + k / 11] * 11 + k % 11) * 3) + 2];
            int px = gameData[0 + ((board[388 + k / 11] * 11 + k % 11) * 3)];
            int py = gameData[0 + ((board[388 + k / 11] * 11 + k % 11) * 3) + 1];

            if (k < 11) {
                if (role==0)
                    setSprite(k, px, py, 9, 0, 0, role);
                else
                    setSprite(k, px, py, 45, 0, 0, role);
            } else {
                if (role==0)
                    setSprite(k, px, py, 75, 0, 0, role);
                else
                    setSprite(k, px, py, 111, 0, 0, role);
            }
            freezeTicks[k] = 0;
        }

        // Slots 25 and 26 are placed with sprite sets 5 and 6, the second above the visible top at
        // y -100.
        setSprite(25, 106, 263 + 38, 5, 0, 0, -1);
        setSprite(26, 120, -100, 6, 0, 0, -1);

        resetKickoff();

        board[391] = board[390] = 0;
    }

// Sets a sprite's position, speed and animation state.
    public void setSprite(int num, int px, int py, int spriteSet, int direction, int vd, int role) {
        // The current and home positions are both set to the given point, converted to 1/32 pixel.
        px <<= 5;
        py <<= 5;
        board[ 0 + num] = px;
        board[ 32 + num] = py;
        board[ 64 + num] = px;
        board[ 96 + num] = py;

        // A role of -1 reads gameData[97] and [98].
        board[ 128 + num] = gameData[99 + (role * 2)] << 5;
        board[ 160 + num] = gameData[99 + (role * 2) + 1] << 5;
        board[ 192 + num] = 0;
        board[ 224 + num] = direction;
        board[ 256 + num] = spriteSet;
        board[ 288 + num] = 0;
        board[ 320 + num] = role;
        board[ 352 + num] = 0;
    }

    /**
     * One ball step: gravity and bounce, then movement with friction. In open play (mode 0) it
     * also checks whether the ball left over a side line or an end line, which starts a throw-in,
     * a goal, an end-line restart or a corner.
     */
    public void updatePhysics() {
        // Gravity takes 15 from the vertical speed every frame.
        ballVz -= 15;

        ballHeight += ballVz;

        // Bounce: once ballHeight drops to 8 or less, ballVz reverses at 70 percent and
        // ballHeight resets to 0. Example: -200 becomes 140. A ball at rest keeps making tiny
        // bounces (-15 becomes 10) rather than settling at exactly 0.
        if (ballHeight <= 8) {
            ballVz = -((ballVz * 7) / 10);
            ballHeight = 0;
        }

        ballX += ballVx;
        ballY += ballVy;

        int px = ballX >> 5;
        int py = ballY >> 5;

        // Friction removes 1/16 of the speed per frame, and any speed under 20 stops. For example,
        // 320 becomes 300.
        ballVx -= ballVx / 16;
        ballVy -= ballVy / 16;

        if (Math.abs(ballVx) < 20) ballVx = 0;
        if (Math.abs(ballVy) < 20) ballVy = 0;

        // Records, by the ball's half and flank, who restarts once the ball goes out.
        int yy = 0;
        // 5664 is y 177 px and 4256 (below) is x 133 px, the centre used by resetKickoff. yy and xx
        // select the nearer line: top 40 px or bottom 314 px, left 24 px or right 242 px.
        if (ballY < 5664) {
            defendingSide = bottomSide ^ 1;
            ballEnd = 0;
            yy = 0;
        } else {
            defendingSide = bottomSide;
            ballEnd = 1;
            yy = 274;
        }

        int xx = 0;
        if (ballX < 4256) {
            ballOnRight = 0;
            xx = 0;
        } else {
            ballOnRight = 1;
            xx = 218;
        }

        // Boundaries are checked only in open play. Restart modes place the ball themselves.
        if (mode == 0) {
            // Crossing a side line gives the throw to the side that did not touch last, aimed
            // inward: 32 (right) from the left line, 96 (left) from the right.
            if (ballX < (24 + xx) * 32 && ballOnRight == 0 || ballX > (24 + xx) * 32 && ballOnRight != 0) {	// side line
                ballVx = ballVy = ballVz = ballHeight = 0;
                ballX = (24 + xx) * 32;
                mode = 3;
                throwInSide = 1 - lastTouchSide;
                playSound(2);

                if (ballOnRight == 0) {
                    aimAngle[throwInSide] = 32;
                } else {
                    aimAngle[throwInSide] = 96;
                }
            }

            // Crossing an end line: between the posts it is a goal. Otherwise, if the attacking
            // side touched last the defenders restart (mode 2), and if the defenders did the
            // attackers get a corner.
            if (ballY < (40 + yy) * 32 && ballEnd == 0 || ballY > (40 + yy) * 32 && ballEnd != 0) {

                // Counts only strictly between 122 and 144 px and below a height of 540. scoringSide
                // becomes the side not defending this end, and ownGoal records whether the last
                // toucher differs from it.
                if ((ballX >> 5) > (122) && (ballX >> 5) < (144) && ballHeight < (540)) {  //goal
                    scoringSide = defendingSide ^ 1;
                    ++board[ 390 + scoringSide];

                    if (lastTouchSide != scoringSide)
                        ownGoal = 1;
                    else
                        ownGoal = 0;

                    breakKind = 0;
                    animState = 1;
                    bannerY = -512;
                    bannerSpeed = 32;
                    banner = 2;

                    // Must run after animState and breakKind are set above, because it reads them
                    // to give the kickoff to the side that conceded.
                    initSpriteTargets();

                    playSound(0);
                    controller.pause(1500);
                } else if (lastTouchSide == bottomSide && yy == 0 || lastTouchSide != bottomSide && yy != 0) {
                    playSound(2);
                    mode = 2;
                    settledCount = 0;
                    // lastTouchSide is flipped to the defending side, which mode 2 then uses. Aim
                    // 64 points down the pitch from the top line and 0 points up from the bottom
                    // line.
                    lastTouchSide ^= 1;
                    if (yy == 0) {
                        aimAngle[lastTouchSide] = 64;
                    } else {
                        aimAngle[lastTouchSide] = 0;
                    }
                } else {
                    // Corner aims point inward: 36 or 92 from the top, pointing down, and 28 or
                    // 100 from the bottom, pointing up.
                    ballX = (24 + xx) * 32;
                    mode = 4;
                    cornerSide = 1 - lastTouchSide;
                    if (yy == 0) {
                        if (xx == 0) {
                            aimAngle[cornerSide] = 36;
                        } else {
                            aimAngle[cornerSide] = 92;
                        }
                    } else {
                        if (xx == 0) {
                            aimAngle[cornerSide] = 28;
                        } else {
                            aimAngle[cornerSide] = 100;
                        }
                    }
                    playSound(2);
                }
                // For every outcome, a goal included, the ball is left still on the end line.
                ballY = (40 + yy) * 32;
                ballVx = ballVy = ballVz = ballHeight = 0;
            }
        }

        // board[311] is the frame of ball slot 23 (288 + 23), cycled through 0..2 while the ball
        // moves faster than 8 per frame.
        if (Math.abs(ballVx) + Math.abs(ballVy) > 8) board[311] = (board[311] + 1)%3;

        // Ball slots 23 and 24 mirror the ball position after every step.
        board[ 23] = ballX;
        board[ 55] = ballY;
        board[ 24] = ballX;
        board[ 56] = ballY;
    }

    public void giveBall(int num, int direction, int side) {
        int vectorIndex = direction + direction;
        // (v << 7) >> 5 equals v * 4, placing the ball four direction-table steps from the sprite.
        // The touching side becomes both possessor and last toucher.
        ballX = board[ 0 + num] + ((gameData[138 + vectorIndex] << 7) >> 5);
        ballY = board[ 32 + num] + ((gameData[138 + vectorIndex + 1] << 7) >> 5);
        ballVz = 0;
        ballVx = 0;
        ballVy = 0;
        ballHeight = 0;
        possessionSide = side;
        lastTouchSide = side;

        // A touch during the kickoff puts the ball into open play.
        if (mode == 1)
            mode = 0;

        // Once someone touches the ball, no unit is skipped in open play any more.
        board[ 392] = -1;

        board[ 393] = -1;
    }

    /**
     * Power split: power / 2 upward speed, power / 4 extra height, and horizontal speed equal to the
     * direction vector times power / 30 + 2. Example: power 300 gives 150, 75 and 12. The ball is also
     * moved two ticks' worth immediately.
     */
    public void launch(int power, int direction, int side) {
        ballVz = power / 2;
        ballHeight += power/4;
        int vectorIndex = direction + direction;
        power /= 30;
        power += 2;
        ballVx = gameData[138 + vectorIndex] * power;
        ballVy = gameData[138 + vectorIndex + 1] * power;
        ballX += ballVx << 1;
        ballY += ballVy << 1;
        lastTouchSide = side;
        possessionSide = -1;
        // The kick-off taker's own kick (after the opening pass, kickoffCountdown 0) puts the ball in play
        // as a touch does in giveBall; left in mode 1, a kick out of the pitch froze the match.
        if (mode == 1 && kickoffCountdown == 0)
            mode = 0;

        // No kick sound during the kickoff or a throw-in.
        if (mode != 1 && mode != 3)
            playSound(1);

        board[ 392] = -1;

        board[ 393] = -1;
    }

    /**
     * Like launch, but with a vector already scaled to about 32 on its longer axis, and the ball
     * is moved only one frame ahead. It serves aimed restarts and passes.
     */
    public void launchVector(int power, int dx, int dy, int side) {
        ballVz = power/2;
        ballHeight += power/4;
        power /= 30;
        power += 2;
        ballVx = dx * power;
        ballVy = dy * power;
        ballX += ballVx;
        ballY += ballVy;
        lastTouchSide = side;
        possessionSide = -1;
        if (mode == 1 && kickoffCountdown == 0)
            mode = 0;

        if (mode != 1 && mode != 3)
            playSound(1);

        board[ 392] = -1;

        board[ 393] = -1;
    }

    // Turns one step toward the target, one of the 8 directions.
    public int turnToward(int direction, int target) {
        int turned = direction;
        int diff = target - turned;
        if (diff != 0) {
            // Wrapping diff into -4..4 picks the shorter way round. For example, 7 toward 1 gives
            // -6, wrapped to 2, so 7 turns to 0. A diff of exactly 4 turns clockwise.
            if (diff > 4) diff -= 8;
            if (diff < -4) diff += 8;

            turned = (turned + ((diff < 0) ? -1 : 1))&7;
        }
        return turned;
    }

    /**
     * Squared distance in whole pixels. Each axis is shifted before squaring, so units 10 px apart
     * give 100.
     */
    public int distanceSquaredToBall(int x, int y) {
        int dx = (x - ballX) >> 5;
        int dy = (y - ballY) >> 5;
        return (dx * dx) + (dy * dy);
    }

    /**
     * Same measure as distanceSquaredToBall, but to another unit's position.
     */
    public int distanceSquaredToSprite(int num, int x, int y) {
        int dx = (x - board[num+0]) >> 5;
        int dy = (y - board[num+32]) >> 5;
        return (dx * dx) + (dy * dy);
    }

    /**
     * Moves a unit by its direction vector times its speed, then clamps it to the pitch rectangle
     * of 24..242 by 40..314 px.
     */
    public void stepSprite(int num) {
        int speed = board[192 + num];
        if (speed == 0) return;
        int direction = board[224 + num];
        int vectorIndex = direction + direction;
        int x = board[num+0];
        int y = board[num+32];
        x += gameData[138 + vectorIndex] * speed;
        y += gameData[138 + vectorIndex + 1] * speed;
        // keep the position on the pitch

        x = Math.max(x, (24) * 32);
        x = Math.min(x, (218 + 24) * 32);
        y = Math.max(y, (40) * 32);
        y = Math.min(y, (274 + 40) * 32);

        board[num+0] = x;
        board[num+32] = y;
    }

    /**
     * Moves the unit. While it has speed, the walk frame becomes gameData[154 + step] plus
     * direction * 3, and step cycles through 0..3.
     */
    public void advanceAnimation(int num) {
        stepSprite(num);
        if (board[ 192 + num] != 0)
        {
            board[ 288 + num] = gameData[154 + board[352 + num]] + board[ 224 + num] * 3;
            ++board[ 352 + num];
            board[ 352 + num] &= 3;
        }
    }

    /**
     * Takes two direction-vector steps toward a point and returns the direction used. Mode 2 uses
     * it to bring unit 0 to its spot with the ball.
     */
    public int stepTowardDirection(int num, int x, int y) {
        int direction = directionFromSprite(num, x, y);
        int vectorIndex = direction << 1;
        board[ 0 + num] += gameData[138 + vectorIndex ] * 2;
        board[ 32 + num] += gameData[138 + vectorIndex + 1] * 2;
        // vectorIndex + direction equals 3 * direction, the same frame layout as advanceAnimation.
        // The move is twice the direction vector and is not clamped.
        board[ 288 + num] = gameData[154 + board[352 + num]] + vectorIndex + direction;
        ++board[ 352 + num];
        board[ 352 + num] &= 3;
        return direction;
    }

    /**
     * Drives a side's unit 0. Within 63 px of the ball's row, and outside mode 6, it tracks, dives
     * or catches using the side's chances in board[396 + side] and board[398 + side]; otherwise it
     * walks home and faces the centre. The cursor in board[394 + side] then plays a gameData
     * sequence ending in -1.
     */
    public void updateKeeper(int num, int side) {
        board[ 192 + num] = 3;
        int dy = Math.abs(board[ 96 + num] - ballY);
        if (dy < (63 * 32) && mode != 6) {
            int x1 = board[ num]; int y1 = board[ 32 + num];// player position
            int x2 = ballX; int y2 = ballY;// ball position
            int d1 = ballHeight;
            int x3 = board[ 64 + num]; int y3 = board[ 96 + num];
            int dy1 = Math.abs(y3 - y2);
            int dx = Math.abs(x3 - x2);

            // Close zone: the ball is within 20 px in y and 24 px in x of the home spot.
            if (dy < 20 * 32 && dx < 24 * 32) {
                dy1 = y1 - ballY;  // y gap between player and ball
                dy = (dy1 < 0) ? -dy1 : dy1;
                dx = ballX - x1; // x gap between player and ball
                dx = (dx < 0) ? -dx : dx;

                // Within 7 by 10 px of the ball the unit reacts.
                if (dy < 7 * 32 && dx < 10 * 32) {
                    x3 = ballX;// ball x
                    // If the running sequence has reached its -1 entry with the ball close and
                    // low, it ends in a catch. The side restarts in mode 2, aiming away from its
                    // end.
                    if (board[ 394 + side] != 0)
                    {
                        int v = gameData[board[ 394 + side]];

                        if (v == -1 && dx < 7 * 32 && d1 < 6 * 32) {
                            mode = 2;
                            settledCount = 0;
                            d1 = 0;
                            if (ballEnd == 0) {
                                aimAngle[side] = 64;
                            } else {
                                aimAngle[side] = 0;
                            }
                        }
                    } else if (dx < 4 * 32) {
                        if (d1 < 5 * 32)
                        {
                            if ((random.nextInt()&0x7FFFFFFF)%100 < board[398+side])
                            {
                                board[394+side] = 119;
                            }
                        } else {
                            board[394+side] = 122;
                            if (d1 < (9 * 32))
                            {
                                if ((random.nextInt()&0x7FFFFFFF)%100 < board[396+side] )
                                {
                                    d1 = 5 * 32;
                                }
                            }
                        }
                    }
                    else	//dx >= 4*32
                    {
                        // Ball to one side: sequence 132 for the left and 126 for the right. A
                        // board[396 + side] roll within 9 px sets dx to 0 so the catch test
                        // passes.
                        if (x3 < x1) {	// ball to the player's left
                            board[394+side] = 132;
                        } else {
                            board[394+side] = 126;
                        }

                        if (dx < 9 * 32) {
                            if ((random.nextInt()&0x7FFFFFFF)%100 < board[396+side]) {
                                dx = 0;
                            }
                        }
                    }
                    // a player who reaches the ball takes it at his feet
                    if (dx < 7*32 && d1 < 6 *32) {
                        // The unit takes the ball facing down (4) in the upper half and up (0) in
                        // the lower half.
                        if (y1 < 177*32) {
                            giveBall(num, 4, side);
                        } else {
                            giveBall(num, 0, side);
                        }
                    }
                } else {
                    // Outside the reaction box, on a roll, the unit may turn toward the midpoint
                    // of its home spot and the ball before stepping.
                    if ((random.nextInt()&0x7FFFFFFF)%100 < board[396+side] ){
                        board[224 + num] = directionFromSprite(num, (board[64+num] + x2) / 2, (board[96+num] + y2) / 2);
                    }
                    stepSprite(num);
                }
            } else {

                // Farther out, a board[398 + side] roll turns it toward that midpoint when fairly
                // close. Otherwise it turns toward a point on its line: the ball's x near the
                // middle, or 123 or 143 px.
                if ((random.nextInt()&0x7FFFFFFF)%100 < board[398+side]) {
                    if (dy < (10 * 32) && dx < (15 * 32)) {
                        board[ 224 + num] = directionFromSprite(num, (board[64+num] + x2) / 2, (board[96 + num] + y2) / 2);
                    } else {
                        // m is the ball's offset from x 133 px. Within 15 px the ball's x is used,
                        // beyond that the nearer of 3936 and 4576.
                        int m = (ballX >> 5) - 167 + 34;

                        if ((m < 0 ? -m : m) < 15) {
                            m = ballX;
                        } else if (m < 0) {
                            m = 3936;
                        } else {
                            m = 4576;
                        }

                        board[ 224 + num] = directionFromSprite(num, m, board[96+num]);
                    }
                }

                stepSprite(num);
            }
        } else {
            int x1 = board[0 + num] - board[64 + num];
            int y1 = board[32 + num] - board[96 + num];

            // 3200 in squared 1/32 units is under 1.8 px. Once that close, the unit snaps onto its
            // spot and stops.
            if (x1 * x1 + y1 * y1 < 3200) {	// the player is back home
                board[394 + side] = 0;

                // At home it faces the centre spot.
                board[224 + num] = directionFromSprite(num, 4256, 5664);
                board[288 + num] = 0; // first frame again
                board[192 + num] = 0;
                board[0 + num] = board[64 + num];
                board[32 + num] = board[96 + num];
            } else {
                // not home yet: face home and walk on
                board[224 + num] = directionFromSprite(num, board[64 + num], board[96 + num]);
                stepSprite(num);
            }
        }// then the step animation
        // The cursor is stored per side, so every call for any player of that side advances it one
        // entry. Frames are offset by 6 per side relative to bottomSide, starting at 24.
        if (board[394+side] != 0) {
            int offset = (side ^ bottomSide) * 6 + 24;
            // The cursor is post-incremented, so every call reads the next entry. A -1 entry ends
            // the sequence and restores the standing frame.
            int kick = gameData[board[394+side]++];
            if (kick != -1) {
                board[288 + num] = offset + kick;
            } else {
                board[394+side] = 0;
                board[288 + num] = board[224 + num] * 3;
            }
        } else {
            board[288 + num] = board[224 + num] * 3;
        }
    }

    /**
     * Side 1 reads peerControlMode and peerKeypadLayout; side 0 reads controlMode and keypadLayout. turnMode 0
     * selects relative key turning; keypad 0 remaps absolute directions through quarterTurn.
     */
    public int chooseDirection(int num, int direction, int keys, int side) {
        int rotate = 0;
        int turnMode;
        int keypad = 0;

        if (side == 1) {
            turnMode = peerControlMode;
            keypad = peerKeypadLayout;
        } else {
            turnMode = controlMode;
            keypad = keypadLayout;
        }

        int nextDirection;
        // During a restart taken by this side, the keys steer aimAngle instead of the unit. The
        // aim is held to the arc allowed for that restart, and the facing is derived from it.
        if (mode == 2 && possessionSide == side ||
                mode == 3 && throwInSide == side ||
                mode == 4 && cornerSide == side ||
                mode == 6 && freeKickSide == side ||
                mode == 7 && freeKickSide == side) {

            // The aim moves only while the taker is standing.
            if (board[ 192 + num] == 0) {
                if ((keys & 1) != 0)
                    rotate = -1;
                else if ((keys & 2) != 0)
                    rotate = 1;

                // Each key turns the aim by 2 steps, about 5.6 degrees, and the & 127 wraps it.
                aimAngle[side] += (rotate << 1);
                aimAngle[side] &= 127;

                // End-line restart and corner: from the top end the aim stays within 36..92,
                // pointing down the pitch; from the bottom it is kept out of 29..99, pointing up.
                // Corners then pass through the side-line limits as well.
                if (mode == 2 || mode == 4) {

                    if (ballEnd == 0) {
                        if (aimAngle[side] < 32 + 4) aimAngle[side] = 32 + 4;
                        if (aimAngle[side] > (88 + 4)) aimAngle[side] = 88 + 4;
                    } else {
                        if (aimAngle[side] < (64 + 0) && aimAngle[side] > (24 + 4)) aimAngle[side] = 24 + 4;
                        if (aimAngle[side] > (63 + 0) && aimAngle[side] < (96 + 4)) aimAngle[side] = 96 + 4;
                    }
                }

                // Throw-ins and corners from the left line keep the aim within 4..60, toward the
                // right. From the right line it is mostly held to 72..120.
                if (mode == 3 || mode == 4) {
                    if (ballOnRight == 0){
                        if (aimAngle[side] < 0 + 4 || aimAngle[side] > (91 + 4))
                            aimAngle[side] = 0 + 4;
                        if (aimAngle[side] > (56 + 4) && aimAngle[side] < (92 + 4))
                            aimAngle[side] = 56 + 4;
                    }else {
                        if (aimAngle[side] > ((120)) || aimAngle[side] < ((32)))
                            aimAngle[side] = 120;
                        if (aimAngle[side] < (72) && aimAngle[side] > ((32)))
                            aimAngle[side] = 72;
                    }
                }

                // Near-goal free kick: from the top end the aim stays within 0..16 or 112..127,
                // and from the bottom end within 48..80.
                if(mode == 7){
                    if (ballEnd == 0) {
                        if (aimAngle[side] < 0 + 112 && aimAngle[side] >= 64) aimAngle[side] = 0+ 112;
                        if (aimAngle[side] > 16 && aimAngle[side] < 64) aimAngle[side] = 16;
                    } else {
                        if (aimAngle[side] < (48)) aimAngle[side] = 48;
                        if (aimAngle[side] > (80)) aimAngle[side] = 80;
                    }
                }
            }
            // For example, aim 36 gives (44 & 127) / 16 = 2.
            nextDirection = ((aimAngle[side] + 8) & 127) / 16;	// aim angle to one of 8 directions
        } else if (turnMode == 0) {
            // Relative turning: left and right rotate the facing one step. After 8 ticks without a
            // key the unit turns by itself, toward the goal its side attacks when that side has
            // the ball, otherwise toward the ball.
            if ((keys & 1) != 0)	// left
            {
                rotate = -1;
            } else if ((keys & 2) != 0)	// right
            {
                rotate = 1;
            }
            nextDirection = (direction + rotate) & 7;

            if (rotate != 0) {
                turnHold[side] = 8;
            }

            if (turnHold[side] == 0) {	// no key for a while: turn by itself
                if (possessionSide == side) {
                    if (bottomSide != side) {
                        nextDirection = directionFromSprite(num, 4256, 10048);
                    } else {
                        nextDirection = directionFromSprite(num, 4256, 1280);
                    }
                } else {
                    nextDirection = directionToBall(board[0 + num], board[32 + num]);
                }
            } else if (turnHold[side] != 0) {
                turnHold[side]--;
            }
            moving = 1;
        } else {
            // Absolute turning: left or right combined with up (32) or down (64) gives the 8
            // directions. With no direction key the facing is kept, and moving 0 only skips the
            // turnHold refresh and the keypad remap, since it is set back to 1 before the return.
            moving = 1;
            if ((keys & 1) != 0)	// left
            {
                if ((keys & 32) != 0) {
                    nextDirection = 7;
                } else if ((keys & 64) != 0) {
                    nextDirection = 5;
                } else {
                    nextDirection = 6;
                }
            } else if ((keys & 2) != 0)	// right
            {
                if ((keys & 32) != 0) {
                    nextDirection = 1;
                } else if ((keys & 64) != 0) {
                    nextDirection = 3;
                } else {
                    nextDirection = 2;
                }
            } else if ((keys & 32) != 0) {
                nextDirection = 0;
            } else if ((keys & 64) != 0) {
                nextDirection = 4;
            } else {
                moving = 0;	// no direction key
                nextDirection = direction;
            }

            if (moving > 0) {
                turnHold[side] = 8;
            }

            // After 8 idle ticks the facing turns one step per call, toward the ball when the side
            // does not have it.
            if (turnHold[side] == 0) {
                if (possessionSide != side) {
                    nextDirection = directionToBall(board[0 + num], board[32 + num]);
                }

                nextDirection = turnToward(direction, nextDirection);
            } else if (turnHold[side] != 0) {
                turnHold[side]--;
            }

            // Keypad layout 0 turns an absolute key direction through quarterTurn, but only while
            // a key is held.
            if (keypad == 0) {
                if (moving > 0)
                {
                    // quarterTurn turns a direction a quarter turn counter-clockwise: up (0) becomes
                    // left (6), and right (2) becomes up (0).
                    nextDirection = quarterTurn[nextDirection];
                }
            }

            moving = 1;
        }

        // Once kickoffCountdown is below 2, every controlled unit turns one step toward the ball.
        if (mode == 1 && kickoffCountdown < 2) {
            moving = 1;
            nextDirection = turnToward(direction, directionToBall(board[0 + num], board[32 + num]));
        }

        return nextDirection;
    }

    /**
     * Controls a side's selected unit from keys and kickPower, with its facing chosen by
     * chooseDirection. Near the ball it dribbles, shoots at goal (attackPlan 1), passes to a
     * teammate (plan 2), kicks straight, or tackles when the other side has it. Far from the ball
     * it runs toward it.
     */
    public void chooseAndMove(int unitIndex, int localKeys, int localPower) {
        int currentDirection = this.board[unitIndex + 224];
        // Units 0..10 are side 0 and units 11..21 are side 1, which is why freezeTicks has 22
        // entries.
        int side = unitIndex > 10 ? 1 : 0;
        int keyBits = localKeys;
        int power = localPower;
        // Side 1 ignores the arguments and reads the stored inputs and peerControlMode instead.
        int turnMode = this.controlMode;
        if (side == 1) {
            keyBits = this.peerKeys;
            power = this.peerKickPower;
            turnMode = this.peerControlMode;
        }
        int aimDirection = chooseDirection(unitIndex, currentDirection, keyBits, side);
        int desired;
        if (turnMode == 0) {
            desired = turnToward(currentDirection, aimDirection);
        } else {
            desired = aimDirection;
        }
        // Speed 3 while moving, 0 otherwise; the dribble and chase branches below may change it.
        this.board[unitIndex + 192] = this.moving != 0 ? 3 : 0;
        // Shooting and passing are only considered while the side's distance record is below 49
        // and ballHeight is below 160.
        if (this.board[386 + side] < 49 && this.ballHeight < 160) {
            // This side holds the ball, or nobody does.
            if (this.possessionSide != (side ^ 1)) {
                int targetIndex = -1;
                int enemyX;
                int enemyY;
                // An unexpired plan keeps aiming at the goal or at the stored pass target.
                if (this.attackPlan[side] > 0 && System.currentTimeMillis() < this.planExpiry[side]) {
                    if (this.attackPlan[side] == 1) {
                        enemyX = 4256;
                        if (this.bottomSide != side) {
                            enemyY = 10048;
                        } else {
                            enemyY = 1280;
                        }
                        this.aimAngle[side] = directionFromSprite(unitIndex, enemyX, enemyY);
                    } else {
                        targetIndex = this.passTarget[side];
                        enemyX = this.board[targetIndex + 0];
                        enemyY = this.board[targetIndex + 32];
                        this.aimAngle[side] = directionFromSprite(unitIndex, enemyX, enemyY);
                    }
                } else {
                    // Otherwise a new plan is formed and held for 1200 ms.
                    this.attackPlan[side] = 0;
                    this.planExpiry[side] = System.currentTimeMillis() + 1200L;
                    enemyX = 4256;
                    if (this.bottomSide != side) {
                        enemyY = 10048;
                    } else {
                        enemyY = 1280;
                    }
                    this.aimAngle[side] = directionFromSprite(unitIndex, enemyX, enemyY);
                    // Direction gaps wrap on 8: a gap above 5 counts as 8 minus the gap, so 6
                    // becomes 2.
                    int directionDelta = Math.abs(this.aimAngle[side] - desired);
                    if (directionDelta > 5) {
                        directionDelta = 8 - directionDelta;
                    }
                    // Facing within 2 steps of the goal and within 5,017,600 squared units (70 px)
                    // of it sets a shot plan. The goal's x is first jittered by up to 10 px either
                    // way.
                    if (directionDelta < 3) {
                        enemyX += (this.random.nextInt() & 0x7fffffff) % 20 - 10 << 5;
                        int dx = enemyX - this.board[unitIndex + 0];
                        int dy = enemyY - this.board[unitIndex + 32];
                        int absX = Math.abs(dx);
                        int absY = Math.abs(dy);
                        if (absX * absX + absY * absY < 5017600) {
                            this.attackPlan[side] = 1;
                        }
                    }
                    if (this.attackPlan[side] == 0) {
                        // Pick the teammate lying closest to the desired direction, weighing its distance.
                        int bestDistSq = Integer.MAX_VALUE;
                        int bestDiff = Integer.MAX_VALUE;
                        targetIndex = -1;
                        for (int slot = 1; slot < 11; slot++) {
                            int index = side * 11 + slot;
                            if (index != unitIndex) {
                                enemyX = this.board[index + 0];
                                enemyY = this.board[index + 32];
                                this.aimAngle[side] = directionFromSprite(unitIndex, enemyX, enemyY);
                                int diff = Math.abs(this.aimAngle[side] - desired);
                                if (diff > 5) {
                                    diff = 8 - diff;
                                }
                                if (diff < 2) {
                                    int dx = enemyX - this.board[unitIndex + 0];
                                    int dy = enemyY - this.board[unitIndex + 32];
                                    int distSq = dx * dx + dy * dy;
                                    // A teammate one step nearer in angle wins if it is no more
                                    // than 1.5 times as far. One a step further off wins only
                                    // within two thirds of the distance, and equal angles take the
                                    // nearer one.
                                    if (diff < bestDiff && distSq <= bestDistSq * 3 / 2 || diff > bestDiff && distSq <= bestDistSq * 2 / 3
                                            || diff == bestDiff && distSq < bestDistSq) {
                                        bestDiff = diff;
                                        bestDistSq = distSq;
                                        targetIndex = index;
                                    }
                                }
                            }
                        }
                        if (targetIndex > -1) {
                            this.attackPlan[side] = 2;
                            this.passTarget[side] = targetIndex;
                            enemyX = this.board[targetIndex + 0];
                            enemyY = this.board[targetIndex + 32];
                            this.aimAngle[side] = directionFromSprite(unitIndex, enemyX, enemyY);
                        }
                    }
                }
                // With no plan, a kick goes straight along the facing.
                if (power != 0) {
                    if (this.attackPlan[side] == 0) {
                        launch(power, desired, side);
                    } else {
                        int dx;
                        int dy;
                        int absX;
                        int absY;
                        if (this.attackPlan[side] == 1) {
                            // Shots take a fixed power of 180 toward the goal point, jittered by
                            // up to 10 px.
                            dx = enemyX + ((this.random.nextInt() & 0x7fffffff) % 20 - 10 << 5) - this.board[unitIndex + 0];
                            dy = enemyY - this.board[unitIndex + 32];
                            absX = Math.abs(dx);
                            absY = Math.abs(dy);
                            if (power != 0) {
                                power = 180;
                            }
                        } else {
                            // Leads the moving target by its table pair (localKeys, y) for its direction,
                            // times its speed state, times 3. The lead is added to the target's
                            // current position.
                            int leadX = enemyX + this.gameData[138 + this.board[targetIndex + 224] * 2] * this.board[targetIndex + 192] * 3;
                            int leadY = enemyY + this.gameData[138 + (this.board[targetIndex + 224] * 2 + 1)] * this.board[targetIndex + 192] * 3;
                            dx = leadX - this.board[unitIndex + 0];
                            dy = leadY - this.board[unitIndex + 32];
                            absX = Math.abs(dx);
                            absY = Math.abs(dy);
                            // Pass power is the larger axis divided by 15, clamped to 90..220. For
                            // example, a target 2400 units away gives 160.
                            if (absX < absY) {
                                power = absY / 15;
                            } else {
                                power = absX / 15;
                            }
                            if (power < 90) {
                                power = 90;
                            }
                            if (power > 220) {
                                power = 220;
                            }
                        }
                        // The larger axis divided by 32 sets the step count, so that axis moves
                        // about 32 units per step, and at least one step. For example, dx = 3200
                        // gives 100 steps and a step of 32.
                        int steps;
                        // The larger axis divided by 32 sets the step count, so the longer axis
                        // moves about 32 units per step, and there is always at least one step.
                        // For example, dx = 3200 gives 100 steps and a step of 32.
                        if (absX < absY) {
                            steps = absY >> 5;
                        } else {
                            steps = absX >> 5;
                        }
                        steps = Math.max(1, steps);
                        launchVector(power, dx / steps, dy / steps, side);
                        if (this.attackPlan[side] == 2 && targetIndex > -1) {
                            // The receiver becomes the selected unit and keeps that for 7 frames.
                            this.board[384 + side] = targetIndex % 11;
                            this.selectionHold[side] = 7;
                        }
                    }
                    // Any kick clears the plan.
                    this.attackPlan[side] = 0;
                } else if (Math.abs(this.ballVx) <= 180 && Math.abs(this.ballVy) <= 180) {
                    // Without a kick, the unit collects the ball only if it moves at 180 or less
                    // on each axis. A moving dribbler slows to speed 2 and cycles the ball frame.
                    giveBall(unitIndex, desired, side);
                    if (this.moving != 0) {
                        this.board[unitIndex + 192] = 2;
                        this.board[311] = (this.board[311] + 1) % 3;
                    }
                }
            } else {
                // The other side has the ball, so a kick is a tackle attempt and a pending shot
                // plan is dropped.
                if (this.attackPlan[side] == 1) {
                    this.attackPlan[side] = 0;
                }
                if (power != 0) {
                    // roll is 0..99, so power 100 or more always wins the roll. If power is above
                    // 100 and the roll is below half the excess, it is a foul: power 200 fouls on
                    // rolls 0..49. Otherwise a tackle above 140 on an even roll pokes the ball at
                    // half strength, and anything else wins it.
                    int roll = (this.random.nextInt() & 0x7fffffff) % 100;
                    if (roll < power) {
                        if (power > 100 && roll < (power - 100) / 2) {
                            playSound(2);
                            this.controller.vibrate(500);
                            this.freeKickSide = 1 - side;
                            // The free kick goes to the fouled side's selected unit.
                            int spawnIndex = this.board[384 + this.freeKickSide] + this.freeKickSide * 11;
                            this.ballVx = 0;
                            this.ballVy = 0;
                            this.ballHeight = 0;
                            this.ballVz = 0;
                            int maxX = 4256;
                            int maxY;
                            if (this.bottomSide == side) {
                                maxY = 10048;
                            } else {
                                maxY = 1280;
                            }
                            int ax = this.board[spawnIndex + 0];
                            int ay = this.board[spawnIndex + 32];
                            // The new holder is within 1344 in y and 2240 in localKeys of the goal point,
                            // which starts mode 7 with ballY 928 units in front of the goal.
                            // Otherwise mode 6 restarts play from that unit.
                            if (Math.abs(ay - maxY) < 1344 && Math.abs(ax - maxX) < 2240) {
                                this.ballX = maxX;
                                if (this.bottomSide == side) {
                                    this.ballY = maxY - 928;
                                    this.aimAngle[this.freeKickSide] = 64;
                                } else {
                                    this.ballY = maxY + 928;
                                    this.aimAngle[this.freeKickSide] = 0;
                                }
                                this.mode = 7;
                            } else {
                                giveBall(spawnIndex, 0, this.freeKickSide);
                                this.board[spawnIndex + 192] = 0;
                                this.mode = 6;
                                if (this.bottomSide == side) {
                                    this.aimAngle[this.freeKickSide] = 64;
                                } else {
                                    this.aimAngle[this.freeKickSide] = 0;
                                }
                            }
                            this.freeKickWait = 0;
                        } else if (power > 140 && roll % 2 == 0) {
                            launch(power >> 1, desired, side);
                        } else {
                            giveBall(unitIndex, desired, side);
                        }
                    }
                }
            }
        } else {
            if (this.attackPlan[side] == 1) {
                this.attackPlan[side] = 0;
            }
            // Too far or the ball too high: more than 50 px from ball slot 23, the unit runs at
            // speed 5 toward the ball.
            int dx = (this.board[unitIndex + 0] >> 5) - (this.board[23] >> 5);
            int dy = (this.board[unitIndex + 32] >> 5) - (this.board[55] >> 5);
            if (dx * dx + dy * dy > 2500) {
                desired = directionToBall(this.board[unitIndex + 0], this.board[unitIndex + 32]);
                this.board[unitIndex + 192] = 5;
            }
        }
        // The chosen facing is stored before advanceAnimation moves the unit.
        this.board[unitIndex + 224] = desired;
        advanceAnimation(unitIndex);
    }

    /**
     * Computer version of chooseAndMove for the selected unit. It decides a kickPower and a wanted
     * direction from the situation, turns one step toward that direction, and then kicks,
     * dribbles, collects or tackles by the same rules.
     */
    public void planMove(int unitIndex, int side) {
        int unitX = this.board[unitIndex + 0];
        int unitY = this.board[unitIndex + 32];
        int directionIndex = this.board[unitIndex + 224];
        if (this.board[386 + side] < 49 && this.ballHeight < 160) {
            if (this.possessionSide != side) {
                if (this.possessionSide == 1 - side) {
                    // The opponent has the ball: a tackle is planned with a chance of aggression *
                    // 8 / 10 percent.
                    if ((this.random.nextInt() & 0x7fffffff) % 100 < this.aggression * 8 / 10) {
                        // kickPower holds the planned kick strength, 80..249 here. Zero means
                        // nothing is planned.
                        this.kickPower = (this.random.nextInt() & 0x7fffffff) % 170 + 80;
                    }
                } else if ((this.random.nextInt() & 0x7fffffff) % 100 < this.freezeChance[this.aiLevel] && this.mode == 0) {
                    // Loose ball: on a roll by aiLevel the unit freezes for a few frames from
                    // freezeLimits.
                    this.freezeTicks[unitIndex] = this.random.nextInt() % this.freezeLimits[this.aiLevel] + 3;
                }
            } else {
                // Own ball. corridorX holds a y value in pixels, 264 or 90, that the unit heads
                // along when dodging. Inside 70 px of the goal line and facing the goal it shoots
                // with power 180..249.
                int corridorX;
                if ((side ^ this.bottomSide) != 0) {
                    corridorX = 264;
                    if (unitY >> 5 > 244 && directionIndex > 2 && directionIndex < 6 && directionIndex == directionFromSprite(unitIndex, 4256, 10048)) {
                        this.kickPower = (this.random.nextInt() & 0x7fffffff) % 70 + 180;
                    }
                } else {
                    corridorX = 90;
                    if (unitY >> 5 < 110 && (directionIndex == 7 || directionIndex < 2) && directionIndex == directionFromSprite(unitIndex, 4256, 1280)) {
                        this.kickPower = (this.random.nextInt() & 0x7fffffff) % 70 + 180;
                    }
                }
                if (this.kickPower == 0) {
                    // Dodge: aim at the middle of that row, and if the opponent's selected unit
                    // lies straight ahead or one step off, turn one step away from it. Straight
                    // ahead, bit 2 of choiceSeed picks the side.
                    if ((this.random.nextInt() & 0x7fffffff) % 100 < this.dodgeChance) {
                        directionIndex = directionFromSprite(unitIndex, 4256, corridorX << 5);
                        int turn = directionIndex - (directionFromSprite(this.board[384 + (1 - side)] + (1 - side) * 11, unitX, unitY) + 4 & 7);
                        if (turn == 0) {
                            if ((this.choiceSeed & 4) != 0) {
                                directionIndex = directionIndex - 1 & 7;
                            } else {
                                directionIndex = directionIndex + 1 & 7;
                            }
                        } else if (turn != 1 && turn != -7) {
                            if (turn == -1 || turn == 7) {
                                directionIndex = directionIndex - 1 & 7;
                            }
                        } else {
                            directionIndex = directionIndex + 1 & 7;
                        }
                    }
                    int enemyIndex = this.board[384 + (1 - side)] + (1 - side) * 11;
                    int enemyDistSq = distanceSquaredToSprite(unitIndex, this.board[enemyIndex + 0], this.board[enemyIndex + 32]);
                    // Pass: on an attackChance roll, or with the opponent's selected unit within
                    // 50 px, a teammate picked by choiceSeed % 11 may receive a pass of 120..199.
                    // It must be 20..80 px away, less than 2 steps off the heading, and not in
                    // line with that opponent.
                    if ((this.random.nextInt() & 0x7fffffff) % 100 < this.attackChance || enemyDistSq < 2500) {
                        int enemyDirection = directionFromSprite(unitIndex, this.board[enemyIndex + 0], this.board[enemyIndex + 32]);
                        int mateSlot = this.choiceSeed % 11;
                        if (mateSlot != 0 && mateSlot != this.board[384 + side]) {
                            int mateIndex = 11 * side + mateSlot;
                            int mateDistSq = distanceSquaredToSprite(unitIndex, this.board[mateIndex + 0], this.board[mateIndex + 32]);
                            if (mateDistSq < 6400 && mateDistSq > 400) {
                                int mateDirection = directionFromSprite(unitIndex, this.board[mateIndex + 0], this.board[mateIndex + 32]);
                                if (Math.abs(directionIndex - mateDirection) < 2 && mateDirection != enemyDirection) {
                                    directionIndex = mateDirection;
                                    this.closestUnit = mateSlot;
                                    this.board[386 + side] = 0;
                                    this.kickPower = (this.random.nextInt() & 0x7fffffff) % 80 + 120;
                                }
                            }
                        }
                        // Otherwise, within 100 px of the centre line, a long ball of 90..119 is
                        // possible.
                        if (this.kickPower == 0 && (this.random.nextInt() & 0x7fffffff) % 100 < this.longBallChance && Math.abs(unitY - 5664) < 3200) {
                            this.kickPower = (this.random.nextInt() & 0x7fffffff) % 30 + 90;
                        }
                    }
                }
            }
        } else if ((this.random.nextInt() & 0x7fffffff) % 100 < this.dodgeChance || this.mode == 1) {
            // Far from the ball or with the ball high: on a dodgeChance roll, or during the
            // kickoff, the unit faces the ball.
            directionIndex = directionToBall(unitX, unitY);
        }
        int selectedDirection = this.board[unitIndex + 224];
        if (directionIndex > -1) {
            this.board[unitIndex + 192] = 3;
            // Turn one step toward the wanted direction, the short way round the 8 directions.
            int turn = directionIndex - selectedDirection;
            if (turn > 4) {
                turn -= 8;
            }
            if (turn < -4) {
                turn += 8;
            }
            if (turn < 0) {
                selectedDirection = selectedDirection - 1 & 7;
            } else if (turn > 0) {
                selectedDirection = selectedDirection + 1 & 7;
            } else {
                this.board[unitIndex + 192] = 3;
            }
        } else {
            this.board[unitIndex + 192] = 0;
            this.board[unitIndex + 288] = selectedDirection * 3;
            this.board[unitIndex + 352] = 0;
        }
        if (this.board[386 + side] < 49 && this.ballHeight < 160) {
            if (this.possessionSide != 1 - side) {
                // Same action rules as chooseAndMove, now with the planned kickPower.
                if (this.kickPower != 0) {
                    launch(this.kickPower, selectedDirection, side);
                } else if (this.possessionSide == side) {
                    giveBall(unitIndex, selectedDirection, side);
                    if (directionIndex > -1) {
                        this.board[unitIndex + 192] = 2;
                        this.board[311] = (this.board[311] + 1) % 3;
                    }
                } else if (Math.abs(this.ballVx) <= 180 && Math.abs(this.ballVy) <= 180) {
                    giveBall(unitIndex, selectedDirection, side);
                    if (this.board[unitIndex + 192] > 2) {
                        this.board[unitIndex + 192] = 2;
                    }
                }
            } else if (this.kickPower > 0) {
                // tackleModulus must be positive or the modulo throws. A larger value makes every
                // kickPower less likely to succeed.
                int roll = (this.random.nextInt() & 0x7fffffff) % this.tackleModulus;
                if (roll < this.kickPower) {
                    // Same possession switch as in chooseAndMove. It needs kickPower above 100, and
                    // roll must fall below half the excess.
                    if (this.kickPower > 100 && roll < (this.kickPower - 100) / 2) {
                        playSound(2);
                        this.freeKickSide = 1 - side;
                        int spawnIndex = this.board[384 + this.freeKickSide] + this.freeKickSide * 11;
                        this.board[spawnIndex + 192] = 0;
                        this.ballVx = 0;
                        this.ballVy = 0;
                        this.ballHeight = 0;
                        this.ballVz = 0;
                        int maxX = 4256;
                        int maxY;
                        if (this.bottomSide == side) {
                            maxY = 10048;
                        } else {
                            maxY = 1280;
                        }
                        if (Math.abs(this.board[spawnIndex + 32] - maxY) < 1344 && Math.abs(this.board[spawnIndex + 0] - maxX) < 2240) {
                            this.ballX = maxX;
                            if (this.bottomSide == side) {
                                this.ballY = maxY - 928;
                                this.aimAngle[this.freeKickSide] = 64;
                            } else {
                                this.ballY = maxY + 928;
                                this.aimAngle[this.freeKickSide] = 0;
                            }
                            this.mode = 7;
                        } else {
                            giveBall(spawnIndex, 0, this.freeKickSide);
                            this.board[spawnIndex + 192] = 0;
                            this.mode = 6;
                            if (this.bottomSide == side) {
                                this.aimAngle[this.freeKickSide] = 64;
                            } else {
                                this.aimAngle[this.freeKickSide] = 0;
                            }
                        }
                        this.freeKickWait = 0;
                    } else {
                        // A tackle without a foul may still freeze the tackler. A plan above 170
                        // on an even roll then pokes the ball at quarter power, otherwise the
                        // tackler wins it.
                        if ((this.random.nextInt() & 0x7fffffff) % 100 < this.freezeChance[this.aiLevel] && this.mode == 0) {
                            this.freezeTicks[unitIndex] = this.random.nextInt() % this.freezeLimits[this.aiLevel] + 3;
                        }
                        // Only strong plans (kickPower > 170) on an even roll launch at quarter
                        // strength.
                        if (this.kickPower > 170 && roll % 2 == 0) {
                            launch(this.kickPower >> 2, selectedDirection, side);
                        } else {
                            giveBall(unitIndex, selectedDirection, side);
                        }
                    }
                }
            }
        } else {
            // Far from the ball: a unit outside 8..232 by 10..310 px of the camera's corner runs
            // toward the ball at speed 5.
            int dx = (this.board[unitIndex + 0] >> 5) - this.cameraX;
            int dy = (this.board[unitIndex + 32] >> 5) - this.cameraY;
            if (dx < 8 || dx > 232 || dy < 10 || dy > 310) {
                selectedDirection = directionToBall(unitX, unitY);
                this.board[unitIndex + 192] = 5;
            }
        }
        this.board[unitIndex + 224] = selectedDirection;
        advanceAnimation(unitIndex);
    }

    /**
     * Moves a non-selected outfield unit toward a target derived from its home spot and role.
     * Along the way it records the side's nearest unit to the ball in closestUnit and board[386 +
     * side]. The other side's units keep their last speed and direction this tick, since
     * advanceAnimation still runs for them.
     */
    public void steerUnit(int unitIndex, int side, int slot) {
        // Only the side matching the low bit of choiceSeed is steered.
        if (side == (this.choiceSeed & 1)) {
            int speedState = this.board[unitIndex + 192];
            int maxSpeed = 3;
            int x = this.board[unitIndex + 0];
            int y = this.board[unitIndex + 32];
            int role = this.board[unitIndex + 320];
            int homeSpotX = this.board[unitIndex + 64];
            int homeSpotY = this.board[unitIndex + 96];
            int targetX = homeSpotX;
            int targetY = homeSpotY;
            // When not defending this end, and either the ball is at least 30 px from the centre
            // line or the other side does not have it, only y changes. Roles 1-3 move to the mean
            // of home, ball and centre, 4 and 6 to 5 steps ahead of the selected teammate, 5 to
            // halfway between centre and ball, and 7-9 to 30 steps ahead.
            if (this.defendingSide != side && (Math.abs(this.ballY - 5664) >= 960 || this.possessionSide != 1 - side)) {
                int leaderDirection = this.board[this.board[384 + side] + side * 11 + 224];
                switch (role) {
                    case 1:
                    case 2:
                    case 3:
                        targetY = (homeSpotY + this.ballY + 5664) / 3;
                        break;
                    case 4:
                    case 6:
                        targetY = this.board[this.board[384 + side] + side * 11 + 32] + this.gameData[138 + (leaderDirection + leaderDirection + 1)] * 5;
                        break;
                    case 5:
                        targetY = (5664 + this.ballY) / 2;
                        break;
                    case 7:
                    case 8:
                    case 9:
                        targetY = this.board[this.board[384 + side] + side * 11 + 32] + this.gameData[138 + (leaderDirection + leaderDirection + 1)] * 30;
                        break;
                    default:
                        break;
                }
            } else {
                // Defending: within its y reach the unit closes half the distance to the ball in
                // y. Within its x reach, and while its side does not have the ball, it also closes
                // in x and is pulled toward the goal line of the ball's end.
                int distance = this.ballX - homeSpotX;
                // Board offsets +160 and +128 are the unit's y and x reach for closing in on
                // ballY and ballX.
                if (Math.abs(this.ballY - homeSpotY) < this.board[unitIndex + 160]) {
                    targetY = (homeSpotY + this.ballY) / 2;
                    if (Math.abs(distance) < this.board[unitIndex + 128] && this.possessionSide != side) {
                        // The shift applies to the whole sum: ballEnd 0 gives 40 << 5 = 1280
                        // and ballEnd 1 gives 314 << 5 = 10048, the same two y values used as
                        // goal rows elsewhere.
                        int laneY = 40 + this.ballEnd * 274 << 5;
                        targetX = (homeSpotX + this.ballX) / 2;
                        targetY = (laneY + homeSpotY + this.ballY) / 3;
                    }
                }
            }
            // When the target is more than 30 px above the unit, the speed cap rises to 5.
            if (y - targetY > 960) {
                maxSpeed = 5;
            }
            int acceleration;
            // Within 256 units on both axes the unit brakes to a stop, then faces directionToBall at
            // 524.
            if (Math.abs(x - targetX) < 256 && Math.abs(y - targetY) < 256) {
                acceleration = -32;
            } else {
                acceleration = 32;
            }
            int desiredDirection = directionFromSprite(unitIndex, targetX, targetY);
            this.board[unitIndex + 224] = desiredDirection;
            // Speed changes by 32 and is then clamped, so it jumps between 0 and the cap in one
            // call.
            int newSpeedState = speedState + acceleration;
            if (newSpeedState < 0) {
                newSpeedState = 0;
            }
            if (newSpeedState > maxSpeed) {
                newSpeedState = maxSpeed;
            }
            this.board[unitIndex + 192] = newSpeedState;
            int distanceSq = distanceSquaredToBall(x, y);
            // A unit must be at least 25 squared pixels nearer than the current record to replace
            // it.
            if (distanceSq + 24 < this.board[386 + side]) {
                this.closestUnit = slot;
                this.board[386 + side] = distanceSq;
            }
            // A stopped unit faces the ball in its standing frame.
            if (newSpeedState == 0) {
                int restDirection = directionToBall(x, y);
                this.board[unitIndex + 224] = restDirection;
                this.board[unitIndex + 288] = restDirection * 3;
            }
        }
        advanceAnimation(unitIndex);
    }

    /**
     * Dispatches one unit in open play. A frozen unit stands still, a non-selected unit 0 runs
     * updateKeeper and the other non-selected units steerUnit. The selected unit runs
     * chooseAndMove or planMove.
     */
    public void tickUnit(int unitIndex, int slot, int side) {
        if (this.freezeTicks[unitIndex] > 0) {
            this.board[unitIndex + 192] = 0;
            this.board[unitIndex + 288] = this.board[unitIndex + 224] * 3;
            this.board[unitIndex + 352] = 0;
            this.freezeTicks[unitIndex]--;
        } else if (slot != this.board[384 + side]) {
            if (slot == 0) {
                updateKeeper(unitIndex, side);
            } else {
                steerUnit(unitIndex, side, slot);
            }
        } else {
            // Records the selected unit's squared distance to the ball. The shot, pass and tackle
            // checks compare it with 49, which is 7 px.
            this.board[386 + side] = distanceSquaredToBall(this.board[unitIndex + 0], this.board[unitIndex + 32]);
            // Zero selects chooseAndMove with the stored aim and kickPower, and any other value
            // selects planMove.
            if (this.board[400 + side] == 0) {
                chooseAndMove(unitIndex, this.keys, this.kickPower);
            } else {
                planMove(unitIndex, side);
            }
        }
    }
	public int period;

	/**
	 * Advances one frame. Units of side j sit at j * 11 + i. The board blocks at offsets 0, 32,
	 * 64, 96, 192, 224 and 288 hold per-unit values, and board[384 + j] holds side j's selected
	 * unit. A zero board[400 + j] routes side j through keys and aimAngle; a nonzero value makes
	 * the side pick its own targets.
	 */
	public void advanceFrame() {
		int vx = 0;
		int vy = 0;
		// Clears board[192 + ...] for units 1..10 of both sides; unit 0 keeps its value. Modes 3
		// and 6 also turn nearby units away: squared radius 400 on side takerSide, 1600 elsewhere, and
		// 3600 for the other side in mode 3, skipping takerSide's selected unit.
		if (mode == 2 || mode == 3 || mode == 4 || mode == 6 || mode == 7) {
			for (int j = 0; j < 2; j++) {
				if (mode != 6 && mode != 3) {
					for (int i = 1; i < 11; i++) {
						board[j * 11 + i + 192] = 0;
					}
				} else {
					int takerSide = freeKickSide;
					if (mode == 3)
						takerSide = throwInSide;
					int radiusSq;
					if (j != takerSide)
						radiusSq = 1600;
					else
						radiusSq = 400;
					if (mode == 3 && radiusSq > 400)
						radiusSq = 3600;
					for (int i = 1; i < 11; i++) {
						int ind = j * 11 + i;
						board[ind + 192] = 0;
						if ((j != takerSide || j == takerSide && i != board[384 + takerSide])
								&& distanceSquaredToBall(board[ind + 0], board[ind + 32]) < radiusSq) {
							// Nearby units turn away from the ball (direction plus 4) and walk off
							// at speed 3.
							board[ind + 224] = directionToBall(board[ind + 0], board[ind + 32]) + 4 & 7;
							board[ind + 192] = 3;
							advanceAnimation(ind);
						}
					}
				}
			}
		}
		switch (mode) {
			case 0: {
				// Open play: every unit of each side ticks except the one held in board[392 + j].
				// closestUnit starts as the current selection, and steerUnit or planMove may
				// replace it.
				for (int j = 0; j < 2; j++) {
					closestUnit = board[384 + j];
					for (int i = 0; i < 11; i++) {
						if (board[392 + j] != i) {
							tickUnit(j * 11 + i, i, j);
						}
					}
					// closestUnit is written back only while this side's cooldown is zero, so a
					// selection set in mode 6 with a cooldown of 9 holds for those frames.
					if (selectionHold[j] == 0) {
						board[384 + j] = closestUnit;
					}
					// kickPower is cleared after each side, so a kick planned for one side does
					// not carry over to the other.
					kickPower = 0;
				}
				// A catch in updateKeeper can switch mode to 2 during the ticks. Side 0's unit 0
				// then faces away from its end.
				if (mode == 2) {
					board[224] = (board[32] < 5664 ? 4 : 0);
				}
				break;
			}
			case 1:
				if (kickoffWait > 0) {
					kickoffWait--;
				} else {

					// Unit 10 of the kicking side is selected, and the opening tap is a launch of
					// 30 along unit 9's facing.
					board[384 + lastTouchSide] = 10;
					kickPower = 0;

					// The launch fires once, when kickoffCountdown is 2. After the count runs down to 0,
					// unit 10 of lastTouchSide is ticked every frame.
					if (kickoffCountdown == 0) {

						tickUnit(lastTouchSide * 11 + 11 - 1, 10, lastTouchSide);
					} else {
						if (kickoffCountdown == 2) {
							if (bannerSpeed == 0)
								playSound(2);
							// The kickoff sound plays only when the banner has stopped.
							launch(30, board[possessionSide * 11 + 11 - 2 + 224], possessionSide);
						}

						kickoffCountdown--;
					}

				}
				break;
			case 2: {
				// End-line restart: the defending side's unit 0 carries the ball to 26 px (832
				// units) from its home toward the pitch while the others settle. The player then
				// aims with keys, or the computer kicks once 21 units have settled.
				int base = 0;
				// Both keeper animation cursors are cleared so sprites use the walking frames.
				board[394] = 0;
				board[395] = 0;
				for (int j = 0; j < 2; j++) {

					// When linked, the client's keys and charge drive side 1.
					if (linked) {
						if (j == 1) {
							keys = peerKeys;
							kickPower = peerKickPower;
						}
					}
					for (int i = 0; i < 11; i++) {
						int ind = base + i;
						// Only unit 0 of defendingSide takes this branch. It heads for 832 above
						// or below board[ind + 96], chosen by ballEnd, and acts once within
						// 224 of that point.
						if ((i == 0) && (j == defendingSide)) {
							int targetY;
							if (ballEnd == 0)
								targetY = (board[ind + 96] + 832);
							else
								targetY = (board[ind + 96] - 832);
							if ((Math.abs(board[ind + 32] - targetY) < 224)) {

								board[ind + 192] = 0;

								// target selection
								if (board[400 + j] == 0) {
									// Within 7 px of the point the unit stops and the restart
									// begins.
									turnHold[j] = 4;
									int dir = chooseDirection(ind, board[ind + 224], keys, j);
									board[ind + 224] = (turnToward(board[ind + 224], dir));

									giveBall(ind, board[ind + 224], j);
									if (kickPower != 0) {
										// aimAngle becomes a vector of length 32 through angle *
										// 2.8125 degrees, with x = sin and y = -cos, so 0 points
										// up and 32 points right.
										int kx = (int) (Math.sin(Math.toRadians(aimAngle[j] * 2.8125F)) * 32.0);
										int ky = (int) (-Math.cos(Math.toRadians(aimAngle[j] * 2.8125F)) * 32.0);
										launchVector(kickPower, kx, ky, j);
										mode = 0;
										// The unit after the taker is selected once the ball is
										// kicked.
										board[384 + j] = i + 1;
									} else
										board[384 + j] = i;
								} else {
									board[ind + 224] = (ballEnd != 0 ? 0 : 4);

									// settledCount reaches 21 only when all 21 other units (the other
									// side's unit 0 included) took the settled branch since unit 0
									// last reset it, so the computed side waits until the field
									// has settled.
									if (settledCount >= 21) {
										// The computer aims at a random point on the centre line
										// within 109 px of the middle, with up to 15 aim steps of
										// jitter, and kicks with power 100..249.
										int roll = ((random.nextInt() & 0x7FFFFFFF) % 100);

										board[ind + 224] = (directionFromSprite(ind,
												4256 + ((((random.nextInt() & 0x7FFFFFFF) % 218) - 109) << 5), 5664));
										int angle = (board[ind + 224] * 16 + (random.nextInt() % 16));
										int kx = (int) (Math.sin(Math.toRadians(angle * 2.8125F)) * 32.0);
										int ky = (int) (-Math.cos(Math.toRadians(angle * 2.8125F)) * 32.0);
										launchVector(((random.nextInt() & 0x7FFFFFFF) % 150) + 100, kx, ky, j);
										mode = 0;
									}
								}
								board[ind + 288] = (board[ind + 224] * 3);
							} else {

								giveBall(ind, stepTowardDirection(ind, board[ind + 64], targetY), j);

								board[ind + 224] = (ballEnd != 0 ? 0 : 4);

							}
							settledCount = 0;
						} else {

							// A unit within 78 px of the centre line counts as settled and faces
							// the ball. One further out walks toward its home x at a y halfway to
							// the centre line.
							int settleY = board[ind + 32];
							if (Math.abs(settleY - 5664) > 2496)
								settleY = (settleY + 5664) / 2;
							if (Math.abs(settleY - board[ind + 32]) < 320) {
								settledCount++;

								board[ind + 224] = (directionToBall(board[ind + 0], board[ind + 32]));
								board[ind + 288] = (board[ind + 224] * 3);
								board[ind + 192] = 0;

							} else {
								board[ind + 224] = (directionFromSprite(ind, board[ind + 64], settleY));
								board[ind + 192] = 3;
								advanceAnimation(ind);
							}
						}
					}
					base += 11;
				}

			}
				break;
			case 3: {
				// Throw-in: the thrower walks to the ball and is fixed on the side line. Keys then
				// aim the throw, while the computer throws to the helper in board[402] once it is
				// facing it within 70 px.
				int i = board[384 + throwInSide];

				// board[402..405] pick the helper units: two teammates after the thrower and two
				// opponents near the other side's selection, wrapped into 1..10.
				board[402] = (board[384 + throwInSide] + 1);

				if (board[402] > 9)
					board[402] = 1;

				board[403] = (board[402] + 1);
				// An opponent under computer control starts from its own selection; an opponent
				// under key control starts one after it.
				if ((board[400 + (1 - throwInSide)] != 0)) {
					board[404] = (board[384 + (1 - throwInSide)]);
				} else {
					board[404] = (board[384 + (1 - throwInSide)] + 1);
					if (board[404] > 10)
						board[404] = 1;
				}
				board[405] = (board[404] + 1);
				if (board[405] > 10)
					board[405] = 1;
				if (linked) {
					if (throwInSide == 1) {
						keys = peerKeys;
						kickPower = peerKickPower;
					}
				}
				int l = throwInSide * 11 + i;

				// The thrower's facing is held to 1..3 on the left line and to 5..7 on the right.
				int facing = board[l + 224];
				int h;
				if (ballOnRight == 0) {
					if (((facing < 1) || (facing > 3)))
						board[l + 224] = 2;
					h = board[l + 224];
				} else {
					if (((facing < 5) || (facing > 7)))
						board[l + 224] = 6;
					h = board[l + 224];
				}

				// Farther than about 5 px from the ball, the thrower first walks to it.
				if (distanceSquaredToBall(board[l + 0], board[l + 32]) > 24) {
					board[l + 224] = (directionToBall(board[l + 0], board[l + 32]));
					board[l + 192] = 3;
					advanceAnimation(l);
				} else {

					// 7840 and 768 are 245 and 24 px.
					if (ballOnRight != 0)
						board[l + 0] = 7840;
					else
						board[l + 0] = 768;

					// With keys, chooseDirection returns the direction derived from the clamped
					// aimAngle.
					if (board[400 + throwInSide] == 0) {
						turnHold[throwInSide] = 4;
						h = chooseDirection(l, board[l + 224], keys, throwInSide);
					} else {
						// The computer turns toward its first helper, and once facing it within 70
						// px throws with 100..149 and selects it.
						kickPower = 0;
						int k = throwInSide * 11 + board[402];
						int dir = directionFromSprite(l, board[k + 0], board[k + 32]);
						if (h == dir) {
							if ((distanceSquaredToSprite(l, board[k + 0], board[k + 32]) < 4900)) {
								kickPower = ((random.nextInt() & 0x7FFFFFFF) % 50) + 100;
								board[384 + throwInSide] = board[402];
							}
						} else
							h = dir;

						// If the other side is under key control, its selected unit is moved by
						// chooseAndMove during the computer's throw.
						if ((board[400 + (1 - throwInSide)] == 0)) {
							turnHold[throwInSide] = 4;
							chooseAndMove(board[384 + (1 - throwInSide)] + (1 - throwInSide) * 11, keys, kickPower);
						}
					}

					if (ballOnRight == 0) {
						if (((h < 1) || (h > 3)) && (board[400 + throwInSide] != 0)) {
							h = board[l + 224];
						}
						board[l + 288] = 24;
					} else {
						if (((h < 5) || (h > 7)) && (board[400 + throwInSide] != 0)) {
							h = board[l + 224];
						}
						board[l + 288] = 24;
					}

					// gameData from index 138 holds an x,y pair per direction h; one eighth of
					// it is added here.
					ballX = (board[l + 0] + (gameData[138 + h * 2] / 8));
					ballY = (board[l + 32] + (gameData[138 + (h * 2 + 1)] / 8));

					ballVz = 0;
					board[l + 224] = h;

					if (kickPower != 0) {
						board[l + 288] = (h * 3);
						if (board[400 + throwInSide] == 0) {
							int kx = (int) (Math.sin(Math.toRadians(aimAngle[throwInSide] * 2.8125F)) * 32.0);
							int ky = (int) (-Math.cos(Math.toRadians(aimAngle[throwInSide] * 2.8125F)) * 32.0);
							// 7712 is 241 px, just inside the right line, where a keyed throw
							// starts.
							if (ballOnRight != 0)
								ballX = 7712;
							// Throws use 80 percent of the charge.
							launchVector(kickPower * 8 / 10, kx, ky, throwInSide);

						} else {
							launch(kickPower * 8 / 10, h, throwInSide);
						}
						// The opposing outfield units freeze for 10 frames after the throw.
						for (int j = 1; j < 11; j++) {
							freezeTicks[(1 - throwInSide) * 11 + j] = 10;
						}

						mode = 0;

						// The thrower is skipped in open play until someone touches the ball. Its
						// distance record is set out of range, so it cannot play the ball straight
						// away.
						board[392 + throwInSide] = i;
						board[386 + throwInSide] = 99999;

					}
					// ballHeight is set to 288 on every frame the thrower holds the ball.
					ballHeight = 288;
				}

				for (int k = 0; k < 4; k++) {
					int unitBase = (k < 2) ? (throwInSide * 11) : ((1 - throwInSide) * 11);
					int ind = unitBase + board[402 + k];
					// On about 40% of frames each nearby unit re-aims at a point reach ahead of
					// ballX/ballY along aimAngle, jittered by -640..608.
					if ((random.nextInt() & 0x7FFFFFFF) % 100 < 40) {
						// Teammates aim 20 px ahead of the ball and opponents 60 px ahead.
						int reach = 640;
						if (k > 1)
							reach = 1920;

						int dx = (ballX + (int) (Math.sin(Math.toRadians(aimAngle[throwInSide] * 2.8125F)) * reach)
								+ (((random.nextInt() & 0x7FFFFFFF) % 40 - 20) << 5));
						int dy = (ballY + (int) (-Math.cos(Math.toRadians(aimAngle[throwInSide] * 2.8125F)) * reach)
								+ (((random.nextInt() & 0x7FFFFFFF) % 40 - 20) << 5));
						board[ind + 224] = (directionFromSprite(ind, dx, dy));

					}
					board[ind + 192] = 3;
					advanceAnimation(ind);
				}

			}
				break;

			case 4: {
				// Corner: the taker walks to the ball and is set on the corner spot. Keys then aim
				// the kick, while the computer kicks toward the first helper once facing it within
				// 70 px, with power 120..199 plus 30.
				int i = board[384 + cornerSide];

				board[402] = (board[384 + cornerSide] + 1);
				if (board[402] > 9)
					board[402] = 1;

				board[403] = (board[402] + 1);
				if ((board[400 + (1 - cornerSide)] != 0)) {
					board[404] = (board[384 + (1 - cornerSide)]);
				} else {
					board[404] = (board[384 + (1 - cornerSide)] + 1);
					if (board[404] > 10)
						board[404] = 1;
				}
				board[405] = (board[404] + 1);
				if (board[405] > 10)
					board[405] = 1;
				if (linked) {
					if (cornerSide == 1) {
						keys = peerKeys;
						kickPower = peerKickPower;
					}
				}
				int l = cornerSide * 11 + i;
				int h = board[l + 224];
				if (distanceSquaredToBall(board[l + 0], board[l + 32]) > 24) {
					board[l + 224] = (directionToBall(board[l + 0], board[l + 32]));
					board[l + 192] = 3;
					advanceAnimation(l);
				} else {
					// A taker that was still moving turns to face the centre spot.
					if (board[l + 192] != 0) {
						h = directionFromSprite(l, 4256, 5664);
					}
					board[l + 192] = 0;
					// ballOnRight 0 gives x 768; ballOnRight 1 gives 7744.
					board[l + 0] = ((24 + ballOnRight * 218) << 5);
					// ballY still holds the value from an earlier frame here; it is
					// recomputed below.
					if (ballY < 5664)
						board[l + 32] = 1280;
					else
						board[l + 32] = 10048;

					// With keys, the facing turns one step toward the aimed direction.
					if (board[400 + cornerSide] == 0) {
						turnHold[cornerSide] = 4;
						int dir = chooseDirection(l, h, keys, cornerSide);
						h = turnToward(board[l + 224], dir);
					} else {
						// The computer's direction is folded toward the pitch by ballEnd and then
						// by ballOnRight.
						kickPower = 0;
						int k = cornerSide * 11 + board[402];
						int dir = directionFromSprite(l, board[k + 0], board[k + 32]);
						if (h == dir) {
							if ((distanceSquaredToSprite(l, board[k + 0], board[k + 32]) < 4900)) {
								kickPower = ((random.nextInt() & 0x7FFFFFFF) % 80) + 120;
								board[384 + cornerSide] = board[402];
							}
						} else
							h = dir;

						// With ballEnd set, 3 becomes 2 and 4 or 5 become 6; otherwise h is
						// clamped to 2..6. The ballOnRight rule below then folds h again.
						if (ballEnd != 0) {
							if (h == 3)
								h = 2;
							if (h < 6 && h > 3)
								h = 6;
						} else {
							if (h < 2)
								h = 2;
							if (h > 6)
								h = 6;
						}
						if (ballOnRight != 0) {
							if (h > 0 && h < 3)
								h = 0;
							if (h == 3)
								h = 4;
						} else {
							if (h > 5)
								h = 0;
							if (h == 5)
								h = 4;
						}

						// If the other side is under key control, its selected unit marks the
						// ball: it moves by chooseAndMove, or walks toward x 133 once within about
						// 30 px of the ball.
						if ((board[400 + (1 - cornerSide)] == 0)) {
							turnHold[cornerSide] = 4;
							int marker = board[384 + (1 - cornerSide)] + (1 - cornerSide) * 11;
							if (distanceSquaredToBall(board[marker + 0], board[marker + 32]) > 900) {
								chooseAndMove(marker, keys, kickPower);
							} else {
								board[marker + 224] = directionFromSprite(marker, 4256, board[marker + 32]);
								board[marker + 192] = 3;
								advanceAnimation(marker);
							}
						}
					}

					board[l + 288] = (h * 3);
					// The ball sits 1.5 direction steps in front of the taker.
					ballX = (board[l + 0] + ((gameData[138 + h * 2] * 6) >> 2));
					ballY = (board[l + 32] + ((gameData[138 + (h * 2 + 1)] * 6) >> 2));
					board[l + 224] = h;

					if (kickPower != 0) {
						if (board[400 + cornerSide] == 0) {
							int kx = (int) (Math.sin(Math.toRadians(aimAngle[cornerSide] * 2.8125F)) * 32.0);
							int ky = (int) (-Math.cos(Math.toRadians(aimAngle[cornerSide] * 2.8125F)) * 32.0);
							// Corners add 30 to the charge.
							launchVector(kickPower + 30, kx, ky, cornerSide);
						} else {
							launch(kickPower + 30, h, cornerSide);
						}

						mode = 0;

						// The taker is skipped in open play and cannot take the ball again at
						// once.
						board[392 + cornerSide] = i;
						board[386 + cornerSide] = 99999;
					}
				}

				for (int k = 0; k < 4; k++) {
					int unitBase = (k < 2) ? (cornerSide * 11) : ((1 - cornerSide) * 11);
					int ind = unitBase + board[402 + k];
					if ((random.nextInt() & 0x7FFFFFFF) % 100 < 30) {
						int offsetX = (random.nextInt() & 0x7FFFFFFF) % 40 - 20;
						int tx;
						// The offset is 20..59 scaled by 32 (640..1888), placed on either side of
						// 4256 by ballOnRight.
						if (ballOnRight == 0)
							tx = 4256 - ((40 + offsetX) << 5);
						else
							tx = 4256 + ((40 + offsetX) << 5);
						// ty is 50..89 px from the top or 264..303 px, by the ball's end.
						int offsetY = (random.nextInt() & 0x7FFFFFFF) % 40 - 20;
						int ty;
						if (ballY < 5664)
							ty = (70 + offsetY) << 5;
						else
							ty = (284 + offsetY) << 5;
						board[ind + 224] = (directionFromSprite(ind, tx, ty));
					}
					board[ind + 192] = 2;
					advanceAnimation(ind);
				}

				// Both side's unit 0 keep running updateKeeper during a corner.
				updateKeeper(0, 0);

				updateKeeper(11, 1);

			}
				break;

			case 6: {
				// Free kick away from goal: the taker stands 4 px behind the ball along aimAngle.
				// Keys aim it, or the computer waits 30 frames and then turns until a teammate is
				// less than 2 steps off its facing.
				int j = board[384 + freeKickSide] + freeKickSide * 11;
				board[402] = (board[384 + freeKickSide] + 1);
				if (board[402] > 9)
					board[402] = 1;
				board[403] = (board[402] + 1);
				if ((board[400 + (1 - freeKickSide)] != 0)) {
					board[404] = (board[384 + (1 - freeKickSide)]);
				} else {
					board[404] = (board[384 + (1 - freeKickSide)] + 1);
					if (board[404] > 10)
						board[404] = 1;
				}
				board[405] = (board[404] + 1);
				if (board[405] > 10)
					board[405] = 1;
				if (linked) {
					if (freeKickSide == 1) {
						keys = peerKeys;
						kickPower = peerKickPower;
					}
				}
				int k = -1;
				// Counts frames in this mode; any kick waits for 15.
				freeKickWait++;
				int i;
				if (board[400 + freeKickSide] == 0) {
					turnHold[freeKickSide] = 4;

					// In restart mode chooseDirection only uses the aim, so the facing argument 0
					// is not read.
					i = (chooseDirection(j, 0, keys, freeKickSide));
				} else if (freeKickWait < 30) {
					// Before 30 frames the computer taker only holds its facing.
					kickPower = 0;
					i = board[j + 224];
				} else {
					i = board[j + 224];
					kickPower = 0;
					for (int l = freeKickSide * 11 + 1; l < freeKickSide * 11 + 11; l++) {
						if (l != j) {
							int mateX = board[l + 0];
							int mateY = board[l + 32];
							if (Math.abs(i - directionFromSprite(j, mateX, mateY)) < 2) {
								int dx = mateX - board[j + 0];
								int dy = mateY - board[j + 32];
								int adx = Math.abs(dx);
								int ady = Math.abs(dy);
								// The larger axis sets the power and is scaled to 32: dx 3200 and
								// dy -1600 give kickPower 213, d 100 and vector (32, -16).
								kickPower = ((adx < ady) ? ady / 15 : adx / 15);
								int d = ((adx < ady) ? ady >> 5 : adx >> 5);
								vx = (dx / d);
								vy = (dy / d);
								k = l;
								// ends the search
								l = freeKickSide * 11 + 11;
							} else if ((freeKickWait & 3) == 0) {
								// Every fourth frame without a match, the computer's facing turns
								// one step.
								i = ((i + 1) & 7);
							}
						}
					}
				}
				board[j + 224] = i;
				// Any kick needs at least 15 frames in this mode.
				if ((kickPower != 0) && (freeKickWait >= 15)) {
					if (board[400 + freeKickSide] == 0) {
						// A keyed pass goes to the nearest teammate exactly along the facing. With
						// none, the ball goes along aimAngle.
						int bestDist = Integer.MAX_VALUE;
						int bestDiff = Integer.MAX_VALUE;
						for (int l = freeKickSide * 11 + 1; l < freeKickSide * 11 + 11; l++) {
							if (l != j) {
								int mateX = board[l + 0];
								int mateY = board[l + 32];

								int diff = Math.abs(directionFromSprite(j, mateX, mateY) - i);
								if (diff > 5)
									diff = (8 - diff);
								if (diff < 1) {
									int dx = mateX - board[j + 0];
									int dy = mateY - board[j + 32];
									int dd = (dx * dx + dy * dy);
									if ((diff <= bestDiff) && dd <= bestDist) {
										bestDiff = diff;
										bestDist = dd;
										k = l;
									}
								}
							}
						}
						if (k > -1) {
							int ex = board[k + 0];
							int ey = board[k + 32];
							directionFromSprite(j, ex, ey);

							int dx = ex - board[j + 0];
							int dy = ey - board[j + 32];
							int adx = Math.abs(dx);
							int ady = Math.abs(dy);
							kickPower = ((adx < ady) ? ady / 15 : adx / 15);
							int d = Math.max(1, (adx < ady) ? ady >> 5 : adx >> 5);
							vx = (dx / d);
							vy = (dy / d);
						} else {
							vx = (int) (Math.sin(Math.toRadians(aimAngle[freeKickSide] * 2.8125F)) * 32.0);
							vy = (int) (-Math.cos(Math.toRadians(aimAngle[freeKickSide] * 2.8125F)) * 32.0);

						}

					}
					// Free kick power is clamped to 100..220.
					if (kickPower < 100)
						kickPower = 100;
					if (kickPower > 220)
						kickPower = 220;
					launchVector(kickPower, vx, vy, freeKickSide);

					if (k > -1) {
						// The receiver becomes selected, and holds that for 9 frames when keys
						// control the side.
						board[384 + freeKickSide] = (k % 11);
						if (board[400 + freeKickSide] == 0) {

							selectionHold[freeKickSide] = 9;

						}
					}

					mode = 0;
				}

				// Places the unit 128 behind the point, with signs opposite to the launch vector:
				// aimAngle 0 puts it at (ballX, ballY + 128).
				board[j + 0] = (ballX
						- (int) (Math.sin(Math.toRadians(aimAngle[freeKickSide] * 2.8125F)) * 128.0));
				board[j + 32] = (ballY
						+ (int) (Math.cos(Math.toRadians(aimAngle[freeKickSide] * 2.8125F)) * 128.0));
				// On 30 percent of frames the helpers aim 40 px ahead along aimAngle, with jitter.
				for (int n = 0; n < 4; n++) {
					int unitBase = (n < 2) ? (freeKickSide * 11) : ((1 - freeKickSide) * 11);
					int ind = unitBase + board[402 + n];
					if ((random.nextInt() & 0x7FFFFFFF) % 100 < 30) {
						int dx = (ballX
								+ (int) (Math.sin(Math.toRadians(aimAngle[freeKickSide] * 2.8125F)) * 1280.0)
								+ (((random.nextInt() & 0x7FFFFFFF) % 40 - 20) << 5));
						int dy = (ballY
								+ (int) (-Math.cos(Math.toRadians(aimAngle[freeKickSide] * 2.8125F)) * 1280.0)
								+ (((random.nextInt() & 0x7FFFFFFF) % 40 - 20) << 5));

						board[ind + 224] = (directionFromSprite(ind, dx, dy));

					}
					board[ind + 192] = 2;
					advanceAnimation(ind);
				}

				updateKeeper(0, 0);

				updateKeeper(11, 1);

			}
				break;
			case 7: {
				if (linked) {
					if (freeKickSide == 1) {
						keys = peerKeys;
						kickPower = peerKickPower;
					}
				}
				// Near-goal free kick: the taker walks to the ball, then keys aim it. The kick is
				// clamped to 90..220, and the taker stands 3 px behind the ball.
				int j = board[384 + freeKickSide] + freeKickSide * 11;

				int k = -1;
				int i = board[j + 224];
				// More than about 5.7 px from the ball, the taker first walks to it.
				if (distanceSquaredToBall(board[j + 0], board[j + 32]) > 32) {
					board[j + 224] = (directionToBall(board[j + 0], board[j + 32]));
					board[j + 192] = 3;
					advanceAnimation(j);
				} else {
					board[j + 192] = 0;
					int dir;
					if (board[400 + freeKickSide] == 0) {
						turnHold[freeKickSide] = 4;

						dir = (chooseDirection(j, 0, keys, freeKickSide));
					} else {
						dir = board[j + 224];
					}

					board[j + 224] = dir;
					// Only a key-controlled taker fills vx and vy from aimAngle.
					if (kickPower != 0) {
						if (board[400 + freeKickSide] == 0) {
							vx = (int) (Math.sin(Math.toRadians(aimAngle[freeKickSide] * 2.8125F)) * 32.0);
							vy = (int) (-Math.cos(Math.toRadians(aimAngle[freeKickSide] * 2.8125F)) * 32.0);
						}
						if (kickPower < 90)
							kickPower = 90;
						if (kickPower > 220)
							kickPower = 220;
						launchVector(kickPower, vx, vy, freeKickSide);

						mode = 0;
					}

					board[j + 0] = (ballX
							- (int) (Math.sin(Math.toRadians(aimAngle[freeKickSide] * 2.8125F)) * 96.0));
					board[j + 32] = (ballY
							+ (int) (Math.cos(Math.toRadians(aimAngle[freeKickSide] * 2.8125F)) * 96.0));
				}
				// The defending side's unit 0 returns home and faces a point 16 px above the
				// centre spot. Every other unit except the taker settles as in mode 2.
				for (int side = 0, base = 0; side < 2; side++) {
					for (int slot = 0; slot < 11; slot++) {
						int ind = base + slot;
						if (slot == 0) {
							if (side == defendingSide) {

								int gapX = ((board[ind + 64] - board[ind + 0]) < 0
										? -(board[ind + 64] - board[ind + 0])
										: (board[ind + 64] - board[ind + 0]));
								int gapY = ((board[ind + 96] - board[ind + 32]) < 0
										? -(board[ind + 96] - board[ind + 32])
										: (board[ind + 96] - board[ind + 32]));
								if (((gapX < 128) && (gapY < 128))) {

									board[ind + 0] = board[ind + 64];
									board[ind + 32] = board[ind + 96];
									board[ind + 224] = (directionFromSprite(ind, 4256, 5152));
									board[ind + 192] = 0;
								} else {
									board[ind + 224] = (directionFromSprite(ind, board[ind + 64], board[ind + 96]));
									board[ind + 192] = 3;
									stepSprite(ind);
								}
							}
						} else if ((side != freeKickSide) || (slot != j % 11)) {
							int settleY = board[ind + 32];
							if (Math.abs(settleY - 5664) > 2496)
								settleY = (settleY + 5664) / 2;
							if (Math.abs(settleY - board[ind + 32]) < 320) {

								settledCount++;
								board[ind + 224] = (directionToBall(board[ind + 0], board[ind + 32]));
								board[ind + 288] = (board[ind + 224] * 3);
								board[ind + 192] = 0;

							} else {
								board[ind + 224] = (directionFromSprite(ind, board[ind + 64], settleY));
								board[ind + 192] = 3;
								advanceAnimation(ind);
							}
						}
					}
					base += 11;
				}
			}
				break;
			default:
				break;
		}

		// Slot 22 follows side 0's selected unit while keys control that side.
		if (board[400] == 0) {
			board[22] = board[board[384] + 0];
			board[54] = board[board[384] + 32];

		}
		// The selection holds count down once per frame, whatever the mode.
		if (selectionHold[0] > 0)
			selectionHold[0]--;
		if (selectionHold[1] > 0)
			selectionHold[1]--;
	}
	private int pendingCmd1;
	private int pendingCmd2;
	public int stateFlags;
	public int opponentIndex;
	public int pauseTimer;

	/**
	 * Maps 0, 1, 2, 3 to 5, 6, 7, 8, then 4 to 0, 5 to 4, and 6, 7, 8 to 1, 2, 3. Values 9..33 map
	 * to themselves, and anything else gives -1.
	 */
	public int mapKeyIndex(int k) {
		int kk = -1;
		switch (k) {
		case 0:
			kk = 5;
			break;
		case 1:
			kk = 6;
			break;
		case 2:
			kk = 7;
			break;
		case 3:
			kk = 8;
			break;
		case 4:
			kk = 0;
			break;
		case 5:
			kk = 4;
			break;
		case 6:
			kk = 1;
			break;
		case 7:
			kk = 2;
			break;
		case 8:
			kk = 3;
			break;
		case 9:
			kk = 9;
			break;
		case 10:
			kk = 10;
			break;
		case 11:
			kk = 11;
			break;
		case 12:
			kk = 12;
			break;
		case 13:
			kk = 13;
			break;
		case 14:
			kk = 14;
			break;
		case 15:
			kk = 15;
			break;
		case 16:
			kk = 16;
			break;
		case 17:
			kk = 17;
			break;
		case 18:
			kk = 18;
			break;
		case 19:
			kk = 19;
			break;
		case 20:
			kk = 20;
			break;
		case 21:
			kk = 21;
			break;
		case 22:
			kk = 22;
			break;
		case 23:
			kk = 23;
			break;
		case 24:
			kk = 24;
			break;
		case 25:
			kk = 25;
			break;
		case 26:
			kk = 26;
			break;
		case 27:
			kk = 27;
			break;
		case 28:
			kk = 28;
			break;
		case 29:
			kk = 29;
			break;
		case 30:
			kk = 30;
			break;
		case 31:
			kk = 31;
			break;
		case 32:
			kk = 32;
			break;
		case 33:
			kk = 33;
			break;
		}
		return kk;
	}

	/**
	 * One slot per state number 0..46, each -1 until setState saves a cursor there.
	 */
	private void initCursors() {
		int i;
		savedCursors = new int[47];

		for (i = 0; i < 47; i++)
			savedCursors[i] = -1;
	}

	/**
	 * Slot 0 and anything outside 1..46 are ignored. savedCursor returns -1 for them, the same as for
	 * an unset slot.
	 */
	private void saveCursor(int s, int cmd) {
		if (s > 0 && s < 47)
			savedCursors[s] = cmd;
	}

	private int savedCursor(int s) {
		int r = -1;

		if (s > 0 && s < 47)
			r = savedCursors[s];

		return r;
	}
	private int spareCount = 0;

	/**
	 * Runs one frame of play, advanceFrame then updatePhysics. While animState is nonzero it runs
	 * one step of the break banner instead, and after a goal that step also walks the units back
	 * to their spots.
	 */
	public void stepAnimation() {
		if (animState == 0) {
			advanceFrame();
			updatePhysics();
		} else {
			int placed = 0;
			int shownY = bannerY;

			// After a goal the units walk to the spots initSpriteTargets set while the banner
			// falls. Other breaks leave them standing until resetKickoff.
			if (banner == 2) {

				for (int p = 0; p < 2; p++)

					for (int l = 0; l < 11; l++) {

						int j = l + p * 11;

						// Board layout per unit j (0..21, each side p owning 11): x at j, y at
						// j+32, target at j+64 and j+96, state at j+192, slope at j+224. Units
						// more than 16 from their target keep moving; the rest snap onto it and
						// are counted in placed.
						if (distanceSquaredToSprite(j, board[j + 64], board[j + 96]) > 16) {
							board[j + 224] = directionFromSprite(j, board[j + 64], board[j + 96]);
							board[j + 192] = 2;
							advanceAnimation(j);
						} else {
							board[j + 0] = board[j + 64];
							board[j + 32] = board[j + 96];
							board[j + 192] = 0;
							placed++;
						}
					}

				// Once all 22 units are placed, or bannerY passes 2560, the ball is reset.
				// Positions are stored times 32 and shifted right by 5 when used, so 133 * 32 =
				// 4256 reads back as 133.
				if (bannerY > 2560 || placed >= 22) {
					ballX = 133 * 32;
					ballY = 177 * 32;
					ballHeight = 0;
					ballVz = 0;
					ballVx = 0;
					ballVy = 0;
					board[23] = ballX;
					board[55] = ballY;
					board[24] = ballX;
					board[56] = ballY;
				}

				// With every unit in place, bannerY is set to 160 * 64, the threshold case 1
				// tests, to force the next step.
				if (placed < 22)
					bannerSpeed = 128;
				else
					bannerY = 160 * 64; // force next step

				if (board[400] == 0 && board[384] >= 0 && board[384] < 22) {
					board[22] = board[board[384] + 0];
					board[54] = board[board[384] + 32];
				}

			}

			switch (animState) {
			case 1:
				// The banner accelerates by 18 per frame. At 10240 (160 * 64) it settles at 5120
				// and moves to step 2.
				bannerY += bannerSpeed;
				bannerSpeed += 18;

				if (bannerY >= 160 * 64) {
					animState = 2;
					bannerSpeed = -(bannerSpeed * 4) / 10;
					bannerY = 160 * 32;
				}

				break;
			case 2:

				// Step 2 lasts a single frame. It resets the kickoff after a goal or at half time,
				// or ends the match.
				animState = 3;
				bannerSpeed = 28;

				// breakKind 2 puts animState back to 2, so this case runs again on the next call.
				// Values other than 0, 1 and 2 leave state 3.
				switch (breakKind) {
				case 0:
				case 1:
					resetKickoff();

					// With the reset ball, 4256 gives 133 - 120 = 13 and 5664 gives 177 - 160 =
					// 17.
					cameraX = (ballX >> 5) - 120;
					cameraY = (ballY >> 5) - 160;

					shownY = bannerY;
					break;
				case 2:
					matchOver = true;
					bannerSpeed = 0;
					animState = 2;
					break;
				}
				break;
			case 3:
				animState = 0;
				break;
			}

			// shownY is bannerY as it was before this call's update, except after resetKickoff, where it
			// is read again.
			board[58] = shownY;
		}
	}

	public void followBall() {
		// Moves the camera half the remaining way to 120 px left of and 160 px above ball slot 23,
		// clamped to 0..24 by 0..32. Toward a target of 20 it goes 0, 10, 15, 17, 18, 19 and then
		// stays, because a gap of 1 halves to 0.
		cameraX += (((board[23] >> 5) - 120) - cameraX) >> 1;
		cameraY += (((board[55] >> 5) - 160) - cameraY) >> 1;

		if (cameraX < 0)
			cameraX = 0;
		if (cameraY < 0)
			cameraY = 0;
		if (cameraX > 24)
			cameraX = 24;
		if (cameraY > 32)
			cameraY = 32;

	}

	public void resetCamera() {
		cameraX = 0;
		cameraY = 0;
	}

	/**
	 * When 2, startMatch keeps the previous kickoffSide once and then resets this to 0.
	 */
	private int bonusCounter;

	/**
	 * Resets the match flags and clock, and derives the computer's skill values from aiLevel and
	 * the two teams' rating gap. It then picks a kickoff side, sets control flags and places
	 * everyone through initPitch.
	 */
	public void startMatch() {
		int ownTeam, otherTeam;
		int ratingDiff;

		selectionHold[0] = selectionHold[1] = 0;

		pendingSound = -1;
		pendingBlink = 0;

		keys = 0;
		previousKeys = 0;
		bottomSide = 0;
		matchOver = false;

		animState = 0;
		flags = 0;

		matchClock = 0;

		lastTickTime = System.currentTimeMillis();
		// Both sides' plans start out expired.
		planExpiry[0] = planExpiry[1] = lastTickTime;

		// sidesSwapped swaps which of board[406] and board[407] counts as this side's pick.
		if (sidesSwapped) {
			ownTeam = board[407];
			otherTeam = board[406];
		} else {
			ownTeam = board[406];
			otherTeam = board[407];
		}

		// teamRatings values are 0..3, so ratingDiff lies in -3..3.
		ratingDiff = teamRatings[ownTeam] - teamRatings[otherTeam];

		// board[400] is read before it is forced to 0 below. When it is nonzero the values come
		// from fixed gameData entries instead of the aiLevel row. A stronger own team raises side
		// 0's unit 0 chances and lowers side 1's: ratingDiff 2 adds 4 to board[396] and takes 6
		// from board[397].
		if (board[400] == 0) {
			// Each entry has a row of 9 values starting at gameData[158]; entry 2 uses 176..184.
			board[396] = gameData[158 + (aiLevel * 9 + 0)] + ratingDiff * 2;
			board[398] = gameData[158 + (aiLevel * 9 + 1)] + ratingDiff * 2;
			board[397] = gameData[158 + (aiLevel * 9 + 2)] - ratingDiff * 3;
			board[399] = gameData[158 + (aiLevel * 9 + 3)] - ratingDiff * 3;
			aggression = gameData[158 + (aiLevel * 9 + 4)] - ratingDiff * 3;

			if (aggression < 2)
				aggression = 2;

			// tackleModulus grows by 50 per rating step, making the computer's tackles rarer
			// against a stronger team.
			tackleModulus = gameData[158 + (aiLevel * 9 + 5)] + ratingDiff * 50;

			dodgeChance = gameData[158 + (aiLevel * 9 + 6)] - ratingDiff * 3;
			attackChance = gameData[158 + (aiLevel * 9 + 7)] - ratingDiff * 3;
			// Integer division truncates toward zero: a ratingDiff of -3 adds 1, and 3 subtracts 1.
			longBallChance = gameData[158 + (aiLevel * 9 + 8)] - ratingDiff / 2;
			if (longBallChance < 2)
				longBallChance = 2;
		} else {
			board[396] = gameData[168];
			board[398] = gameData[169];
			board[397] = gameData[168];
			board[399] = gameData[169];
			aggression = gameData[180];
			tackleModulus = gameData[181];
			dodgeChance = gameData[182];
			attackChance = gameData[183];
			longBallChance = gameData[184];

		}

		// A bonusCounter of 2 keeps the previous kickoffSide. The & 1 yields 0 or 1 even for
		// negative ints.
		if (bonusCounter != 2)
			kickoffSide = random.nextInt() & 1;

		possessionSide = kickoffSide;
		lastTouchSide = kickoffSide;

		board[392] = -1;
		board[393] = -1;
		// Side 0 always starts under key control.
		board[400] = 0;

		// Side 1 is computer-controlled unless linked, in which case the peer's keys drive it.
		if (linked)
			board[401] = 0;
		else
			board[401] = 1;

		resetCamera();

		initPitch();

		// Taken after initPitch, from board[23] and board[55] as they stand then.
		cameraX = (board[23] >> 5) - 120;
		cameraY = (board[55] >> 5) - 160;

		// Reset only after kickoffSide was kept above, so the carry-over applies to one call.
		if (bonusCounter == 2)
			bonusCounter = 0;

		if (!sidesSwapped) {
			stepAnimation();
		}

		// A new match starts without a peer pause carried over.
		pausedByPeer = 0;

	}

	// translates the last key into movement and action flags
	private int readInputFlags() {

		// Codes -3, 52, 49 and 55 set 1 (left), -4, 54, 51 and 57 set 2 (right), -1, 50, 49 and 51
		// set 32 (up), -2, 56, 55 and 57 set 64 (down). -5 or 53 set 8 in a match, -6 or 42 set
		// 16, and -7 or 35 set 4. Outside the match the 8 and 16 cases give 4.
		int bits = 0;

		if (controller.keyDown || controller.keyPressed) {
			// keyPressed is consumed here, while keyDown, when set, keeps producing bits on every
			// tick.
			controller.keyPressed = false;

			if (controller.keyCode == -3 || controller.keyCode == 52 || controller.keyCode == 49 || controller.keyCode == 55)
			{
				bits |= 1;
			} else if (controller.keyCode == -4 || controller.keyCode == 54 || controller.keyCode == 51 || controller.keyCode == 57)
			{
				bits |= 2;
			}

			if (controller.keyCode == -1 || controller.keyCode == 50 || controller.keyCode == 49 || controller.keyCode == 51)
				bits |= 32;
			else if (controller.keyCode == -2 || controller.keyCode == 56 || controller.keyCode == 55 || controller.keyCode == 57)
				bits |= 64;

			if (controller.keyCode == -5 || controller.keyCode == 53)
			{
				bits |= state == 1 ? 8 : 4;
			}

			if (controller.keyCode == -7 || controller.keyCode == 35)
			{
				bits |= 4;
			}
			if (controller.keyCode == -6 || controller.keyCode == 42)
			{
				bits |= state == 1 ? 16 : 4;
			}
		}

		return bits;
	}

	/**
	 * Pause menu. run's pause handling reads its keys directly rather than through pollMenu.
	 */
	private void showPauseMenu() {
		controller.clearMenu(1);
		controller.addItem((short) 0x3E);

		controller.setMenuCommands((short) 0x95, (short) 0x8C, (short) 0x89);
		menuCursor = 0;

	}

	/**
	 * Rows 1..4 are in the order the pause options cycle them: sound, vibration, control mode,
	 * keypad.
	 */
	private void showMatchOptions() {
		controller.clearMenu(0);

		controller.addItem((short) 0x99);

		controller.addItem(soundText(soundLevel));
		controller.addItem(vibrationText(vibration));
		controller.addItem(controlModeText(controlMode));
		controller.addItem(keypadText(keypadLayout));

		controller.setSoftKeys((short) 0x97, (short) 0x89);
		menuCursor = 1;

	}

	/**
	 * menuCursor is set to 0 and then replaced by the current state's saved cursor, if any.
	 */
	private void showQuitConfirm() {
		controller.clearMenu(1);
		controller.addItem((short) 0x31);
		controller.setMessage((short) 0x7E);
		controller.setSoftKeys((short) 0x9A, (short) 0x93);
		menuCursor = 0;

		restoreCursor(0);

	}

	/**
	 * Shows record row menuCursor - 1, clamped to 0..recordCount-1: a header, the row number, the
	 * place, the points, and goals scored and conceded. The team int is not shown.
	 */
	private void showRecord() {

		int index = menuCursor - 1;

		if (index >= recordCount)
			index = recordCount - 1;
		else if (index < 0)
			index = 0;

		controller.clearMenu(1);
		controller.setBackground(1);
		controller.addItem((short) 0x21);

		textArgs = new String[1];
		textArgs[0] = "" + (index + 1);

		controller.addFormattedItem((short) 0x1B, textArgs);

		textArgs[0] = "" + records[index * recordSize + 0];
		controller.addFormattedItem((short) 0x1C, textArgs);

		textArgs = new String[1];
		textArgs[0] = "" + records[index * recordSize + 1];
		controller.addFormattedItem((short) 0x38, textArgs);

		textArgs = new String[2];
		textArgs[0] = "" + records[index * recordSize + 2];
		textArgs[1] = "" + records[index * recordSize + 3];

		controller.addFormattedItem((short) 0x37, textArgs);
		controller.setSoftKeys((short) -1, (short) 0x89);

		if (menuCursor < 1)
			menuCursor = 1;

	}

	/**
	 * Uses the cursor saved for the state being entered, or stage when none was saved, so a stage
	 * of -1 leaves the cursor at -1.
	 */
	private void restoreCursor(int stage) {
		menuCursor = savedCursor(state);

		if (menuCursor == -1)
			menuCursor = stage;
	}

	/**
	 * Text id for each team number 0..33; any other number gives -1.
	 */
	public short teamNameId(int k) {
		int id = -1;
		switch (k) {
		case 0:
			id = 0x5C;
			break;
		case 1:
			id = 0x67;
			break;
		case 2:
			id = 0x72;
			break;
		case 3:
			id = 0x78;
			break;
		case 4:
			id = 0x76;
			break;
		case 5:
			id = 0x79;
			break;
		case 6:
			id = 0x7A;
			break;
		case 7:
			id = 0x7B;
			break;
		case 8:
			id = 0x7C;
			break;
		case 9:
			id = 0x7D;
			break;
		case 10:
			id = 0x5D;
			break;
		case 11:
			id = 0x5E;
			break;
		case 12:
			id = 0x5F;
			break;
		case 13:
			id = 0x60;
			break;
		case 14:
			id = 0x61;
			break;
		case 15:
			id = 0x77;
			break;
		case 16:
			id = 0x62;
			break;
		case 17:
			id = 0x63;
			break;
		case 18:
			id = 0x64;
			break;
		case 19:
			id = 0x65;
			break;
		case 20:
			id = 0x66;
			break;
		case 21:
			id = 0x68;
			break;
		case 22:
			id = 0x69;
			break;
		case 23:
			id = 0x6A;
			break;
		case 24:
			id = 0x6B;
			break;
		case 25:
			id = 0x6C;
			break;
		case 26:
			id = 0x6D;
			break;
		case 27:
			id = 0x6E;
			break;
		case 28:
			id = 0x6F;
			break;
		case 29:
			id = 0x70;
			break;
		case 30:
			id = 0x71;
			break;
		case 31:
			id = 0x73;
			break;
		case 32:
			id = 0x74;
			break;
		case 33:
			id = 0x75;
			break;
		}
		return (short) id;
	}

	/**
	 * This lookup and the ones after it return -1 for a value outside their cases.
	 */
	public short controlModeText(int value) {

		int id = -1;
		switch (value) {
		case 0:
			id = 0x4b;
			break;
		case 1:
			id = 0x0D;
			break;
		}

		return (short) id;
	}

	public short keypadText(int value)
	{
		int id = -1;
		switch (value) {
		case 0:
			id = 0x3;
			break;
		case 1:
			id = 0x2;
			break;
		case 2:
			id = 0x4;
			break;
		}

		return (short) id;
	}

	public short vibrationText(int value)
	{
		int id = -1;
		switch (value) {
		case 0:
			id = 0x82;
			break;
		case 1:
			id = 0x81;
			break;
		}

		return (short) id;
	}

	public short soundText(int value)
	{
		int id = -1;
		switch (value) {
		case 0:
			id = 0x86;
			break;
		case 1:
			id = 0x84;
			break;
		case 2:
			id = 0x85;
			break;
		case 3:
			id = 0x83;
			break;
		}

		return (short) id;
	}

	/**
	 * matchLength 0, 1 and 2 are shown as 3, 5 and 7.
	 */
	public short matchMinutes(int value)
	{
		int minutes = -1;
		switch (value) {
		case 0:
			minutes = 0x3;
			break;
		case 1:
			minutes = 0x5;
			break;
		case 2:
			minutes = 0x7;
			break;
		}

		return (short) minutes;
	}

	public short aiLevelText(int value)
	{
		int id = -1;
		switch (value) {
		case 0:
			id = 0xE;
			break;
		case 1:
			id = 0x30;
			break;
		case 2:
			id = 0x18;
			break;
		}

		return (short) id;
	}

	// skips the index already taken by the other side
	public int teamAtRow(int index) {
		// Rows at or past the other slot's team shift up by one. For example, with the other team
		// at 5, row 4 gives team 4 and row 5 gives team 6. The last row index is left unshifted.
		int max = controller.menuLength() - 1;
		if (index < max) {

			if (index >= board[406 + (1 - pickSide)])
				index++;

		}

		return index;
	}

	/**
	 * Messages are [value, type]. A value of -1 sends nothing and only polls. Without
	 * Menu.CONNECTED in the status the state moves to 33 and false is returned. A reply counts
	 * only if its type matches type.
	 */
	private boolean exchangeCommand(int type, byte value) {

		if (value != -1) {
			byte[] message = new byte[2];
			message[0] = value;
			message[1] = (byte) type;
			channel.send(message, message.length);
		}

		// The connection flag is tested after sending and before reading.
		if ((channel.status & Menu.CONNECTED) == 0) {
			setState(33);
			return false;
		}

		// A null message or one shorter than two bytes counts as no reply.
		byte[] message = channel.receive();

		if (message == null || message.length < 2)
			return false;

		// Types 0x1A, 0x22 and 0x23 are 26, 34 and 35, the states that send them.
		switch (message[1]) {
		case 0x1A:
			if (type == 0x1A && message[0] == 1)
				return true;
			break;
		case 0x22:
			if (type == 0x22) {
				// The value is range-checked because startMatch indexes teamRatings with
				// board[406] and board[407].
				if (message[0] < 0 || message[0] >= teamRatings.length)
					return false;

				// isHost chooses which side's slot the remote value fills.
				if (isHost)
					board[407] = message[0];
				else
					board[406] = message[0];

				return true;
			}
			break;
		case 0x23:
			if (type == 0x23) {
				// A formation fills the other end's lineup row.
				if (isHost)
					board[389] = message[0];
				else
					board[388] = message[0];

				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Client message: kickPower, keys, controlMode and keypadLayout as ints, then the pause and
	 * match-over flags, 18 bytes in all. loadState on the host reads this exact order.
	 */
	private byte[] saveState() {
		try {
			byteBuffer.reset();
			DataOutputStream dos = new DataOutputStream(byteBuffer);
			dos.writeInt(kickPower);
			dos.writeInt(keys);
			dos.writeInt(controlMode);
			dos.writeInt(keypadLayout);

			// A pause taken over from the remote side (pausedByPeer 1) is sent as false, so it is
			// not echoed back to the peer that started it.
			if (pausedByPeer == 0)
				dos.writeBoolean(controller.paused);
			else
				dos.writeBoolean(false);

			dos.writeBoolean(matchOver);

		} catch (Exception ex) {
		}

		return byteBuffer.toByteArray();
	}

	/**
	 * Reads the client's message. The peer's inputs take effect in the next advanceFrame. A peer
	 * pause is adopted only when this side is running, and it is marked with pausedByPeer.
	 */
	private void loadState(byte b[]) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(b);
			DataInputStream dis = new DataInputStream(bais);
			peerKickPower = dis.readInt();
			peerKeys = dis.readInt();
			peerControlMode = dis.readInt();

			peerKeypadLayout = dis.readInt();

			boolean newState = dis.readBoolean();

			// follow the remote side's pause state
			if (newState) {
				if (!controller.paused) {
					pausedByPeer = 1;
					controller.paused = newState;
				}
			} else {
				if (controller.paused && pausedByPeer != 0) {
					pausedByPeer = 0;
					controller.paused = newState;
				}
			}

			// State 44 reads this to know the client has also finished.
			peerMatchOver = dis.readBoolean();

			if (peerMatchOver) {
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Host message of 330 bytes: a version short of 1, match flags, ball, sides, the clock and
	 * scores, then position, speed, facing, sprite set and frame of each of the 22 units as
	 * shorts, then sound, blink and possession. Positions stay below 10048, inside the range of a
	 * short.
	 */
	private byte[] saveFullState() {
		try {
			byteBuffer.reset();
			DataOutputStream dos = new DataOutputStream(byteBuffer);

			dos.writeShort(0x01);

			dos.writeInt(delayTicks);
			dos.writeShort(mode);

			if (pausedByPeer == 0)
				dos.writeBoolean(controller.paused);
			else
				dos.writeBoolean(false);

			dos.writeShort(ballHeight);
			dos.writeShort(board[23]);
			dos.writeShort(board[55]);
			dos.writeShort(throwInSide);
			dos.writeShort(cornerSide);
			dos.writeShort(board[384]);
			dos.writeShort(board[385]);
			dos.writeShort(attackPlan[1]);
			dos.writeShort(aimAngle[1]);
			// matchClock goes as an int, because it exceeds a short after its first 32,767.
			dos.writeInt(matchClock);
			dos.writeShort(animState);
			dos.writeShort(bottomSide);
			dos.writeShort(breakKind);
			dos.writeShort(banner);
			dos.writeShort(freeKickSide);
			dos.writeBoolean(matchOver);
			dos.writeShort(board[390]);
			dos.writeShort(board[391]);
			dos.writeInt(ownGoal);

			for (int x = 0; x < 22; x++) {
				dos.writeShort(board[x + 0]);
				dos.writeShort(board[x + 32]);
				dos.writeShort(board[x + 192]);
				dos.writeShort(board[x + 224]);
				dos.writeShort(board[x + 256]);
				dos.writeShort(board[x + 288]);
			}

			dos.writeInt(pendingSound);
			dos.writeInt(pendingBlink);
			dos.writeInt(possessionSide);
			dos.writeInt(lastTouchSide);

			// Sound and blink are sent once, then cleared so the client does not replay them on
			// the next message.
			pendingSound = -1;
			pendingBlink = 0;

		} catch (Exception ex) {
		}

		return byteBuffer.toByteArray();
	}

	/**
	 * Applies the host's message only when its version short is 1. It plays the host's pending
	 * sound, starts its blink, and puts slot 22 on side 1's selected unit, which is this end's
	 * player.
	 */
	private void loadFullState(byte b[]) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(b);
			DataInputStream dis = new DataInputStream(bais);

			int version = dis.readShort();

			if (version == 0x01) {

				delayTicks = dis.readInt();
				mode = dis.readShort();

				boolean newState = dis.readBoolean();

				// follow the remote side's pause state
				if (newState) {
					if (!controller.paused) {
						pausedByPeer = 1;
						controller.paused = newState;
					}
				} else {
					if (controller.paused && pausedByPeer != 0) {
						pausedByPeer = 0;
						controller.paused = newState;
					}
				}

				ballHeight = dis.readShort();
				board[23] = dis.readShort();
				board[55] = dis.readShort();

				throwInSide = dis.readShort();
				cornerSide = dis.readShort();
				board[384] = dis.readShort();
				board[385] = dis.readShort();
				attackPlan[1] = dis.readShort();
				aimAngle[1] = dis.readShort();
				matchClock = dis.readInt();
				animState = dis.readShort();
				bottomSide = dis.readShort();
				breakKind = dis.readShort();
				banner = dis.readShort();

				freeKickSide = dis.readShort();

				matchOver = dis.readBoolean();
				peerMatchOver = matchOver;

				if (peerMatchOver) {
				}

				board[390] = dis.readShort();
				board[391] = dis.readShort();

				ownGoal = dis.readInt();

				for (int x = 0; x < 22; x++) {
					board[x + 0] = dis.readShort();
					board[x + 32] = dis.readShort();
					board[x + 192] = dis.readShort();
					board[x + 224] = dis.readShort();
					board[x + 256] = dis.readShort();
					board[x + 288] = dis.readShort();
				}

				pendingSound = dis.readInt();
				pendingBlink = dis.readInt();
				possessionSide = dis.readInt();
				lastTouchSide = dis.readInt();

				if (pendingSound != -1) {
					playSound(pendingSound);
				}

				if (pendingBlink > 0) {
					controller.startBlink(pendingBlink);
				}

				// board[385] comes from the message, so it is range-checked before it is used as
				// an index.
				if (board[385] >= 0 && board[385] + 11 < 22) {
					board[22] = board[board[385] + 11 + 0];
					board[54] = board[board[385] + 11 + 32];
				}

			}

		} catch (Exception e) {
		}
	}

	private void initRecords() {
		// Five rows of five ints: place, points, scored, conceded and team, as setRecord writes
		// them.
		recordSize = 5;
		recordCount = 5;

		// recordCount rows of recordSize ints, followed by 3 running totals at 25, 26 and 27.
		records = new int[recordCount * recordSize + 3];

		clearRecords();
	}

	/**
	 * Fills every row with place 99 and 999 conceded, so any real league result ranks above them.
	 * addTotals(0, 0, 0) leaves the totals unchanged.
	 */
	private void clearRecords() {
		int index = 0;

		setRecord(index++, 99, 0, 0, 999, 0);
		setRecord(index++, 99, 0, 0, 999, 0);
		setRecord(index++, 99, 0, 0, 999, 0);
		setRecord(index++, 99, 0, 0, 999, 0);
		setRecord(index++, 99, 0, 0, 999, 0);
		addTotals(0, 0, 0);
	}

	// keeps the table ordered; returns the slot used, or -1
	private int insertRecord(int place, int points, int scored, int conceded, int team) {
		int index = -1;

		// Rows are ordered by first field ascending, then points descending, then scored minus
		// conceded descending. A tie goes above the older entry. Returns -1 when the entry ranks
		// below every row.
		for (int row = 0; row < recordCount; row++) {
			int entry[] = getRecord(row);

			if (place < entry[0]) {
				index = row;
				insertAt(index, place, points, scored, conceded, team);
				break;
			}

			if (place == entry[0]) {
				if (points > entry[1]) {
					index = row;
					insertAt(index, place, points, scored, conceded, team);
					break;
				}

				if (points == entry[1]) {
					if (scored - conceded >= entry[2] - entry[3]) {

						index = row;
						insertAt(index, place, points, scored, conceded, team);
						break;
					}
				}
			}
		}

		return index;
	}

	private void insertAt(int index, int place, int points, int scored, int conceded, int team) {
		if (index >= recordCount || index <= -1)
			return;

		// Shifts rows index..recordCount-2 down by one; the last row is dropped.
		for (int row = (recordCount - 2); row >= index; row--) {
			records[(row + 1) * recordSize + 0] = records[row * recordSize + 0];
			records[(row + 1) * recordSize + 1] = records[row * recordSize + 1];
			records[(row + 1) * recordSize + 2] = records[row * recordSize + 2];
			records[(row + 1) * recordSize + 3] = records[row * recordSize + 3];
			records[(row + 1) * recordSize + 4] = records[row * recordSize + 4];
		}

		setRecord(index, place, points, scored, conceded, team);

	}

	/**
	 * Adds to the three totals after the table: won at offset 0, lost at 1 and drawn at 2.
	 */
	private void addTotals(int won, int lost, int drawn) {
		records[recordCount * recordSize] += won;
		records[recordCount * recordSize + 1] += lost;
		records[recordCount * recordSize + 2] += drawn;

	}

	/**
	 * Returns a new array, or null for an index outside 0..recordCount-1.
	 */
	public int[] getRecord(int index) {
		if (index >= 0 && index < recordCount) {
			int e[] = new int[recordSize];
			e[0] = records[index * recordSize + 0];
			e[1] = records[index * recordSize + 1];
			e[2] = records[index * recordSize + 2];
			e[3] = records[index * recordSize + 3];
			e[4] = records[index * recordSize + 4];
			return e;
		}
		return null;

	}

	/**
	 * A row outside 0..recordCount-1 is ignored.
	 */
	public void setRecord(int row, int place, int points, int scored, int conceded, int team) {
		if (row >= 0 && row < recordCount) {
			records[row * recordSize + 0] = place;
			records[row * recordSize + 1] = points;
			records[row * recordSize + 2] = scored;
			records[row * recordSize + 3] = conceded;
			records[row * recordSize + 4] = team;
		}
	}
}
