import java.util.Random;
import java.util.TimerTask;

/**
 * Coordinates are in 1/32 pixel (<< 5). Per-slot segments of board: +0 x, +32 y, +64 home x, +96
 * home y, +192 speed, +224 direction 0 to 7, +256 ps, +288 frame, +320 posSkill, +352 walk step.
 * Slots 0 to 21 are players, with 0 to 10 on side 0. Slots 23 and 24 follow the ball. From 384 on:
 * 388 and 389 lineup row, 390 and 391 score, 394 and 395 animation cursor.
 */
public class GameLoopTask extends TimerTask {
    private int slotIndex;
    private int[] pendingPair = {0, 0}; // 两队方向输入的缓冲计数
    public int aimAngle[] = {0, 0};
    /**
     * Each direction maps to the one a quarter turn counter-clockwise; used by chooseDirection.
     */
    int order[] = {6, 7, 0, 1, 2, 3, 4, 5};
    int cardFlags[] = {0,0,0, 0,0,0, 0,0,0, 0,0,0, 0,0,0, 0,0,0, 0,0,0, 0};
    private Board controller;

    public int mode;
    public int cursorY2;
    public int lives;
    public int depth;
    public int fireInput;
    public int lastSide;          // 最后触球的一方
    public int countdown;
    public int bestScore;
    public int activeIndex;
    public int homeSide;
    public int bestRank;
    public int activeSlots;
    public int bonusPoints;
    public int savedTimer;
    public int phase;
    public int unitCount;
    public int animState;
    public int damageTaken;
    public int board[];   // 精灵状态数据，按 32 个槽位分段存放
    public int cardValues[];

    private int attackChance;
    private int assists, flashLimit, cursorX, cursorY, cards, injuries, opponentSide, isTurned, dribbles, crosses;
    private int activeUnit, kickoffSide, animValue, animDelay, bufferSize, kindIndex, matchCount, cursorIndex, clearedLines, hitCount;
    private Random random;

    int directionTo(int x, int y) {
        // Right shift rounds toward minus infinity. A y gap just under one pixel upward becomes -1
        // and gives a vertical direction, while the same gap downward becomes 0 and gives a
        // sideways one.
        return quantizeDirection((assists - x), ((flashLimit - y) >> 5));
    }

    int directionFromSprite(int slot, int x, int y) {
        return quantizeDirection((x - board[slot+0]), ((y - board[slot+32]) >> 5));
    }

    /**
     * Maps an offset to one of 8 directions, 0 up and clockwise through 2 right, 4 down and 6
     * left. Callers pass dx in 1/32 pixel and dy already shifted to pixels, so dx / dy is 32 times
     * the pixel ratio and len is twice it. len 4 or more means |dx| is at least twice |dy|
     * (sideways), len 1 to 3 is a diagonal, and 0 is vertical. Example: 64 px right and 32 px down
     * gives 2048 / 32 = 64, len 4, direction 2.
     */
    int quantizeDirection(int dx, int dy) {
        int direction;
        if (dy==0)
            direction = (dx >= 0)?2:6;
        else {
            int len, ddd;
            ddd = (dx / dy);
            if (ddd < 0) {len = -ddd >> 4;} else {len = ddd >> 4;}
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
     * Writes only home spots. resetGame repeats the same placement and also moves players there,
     * stops them and sets facing, so the two must stay in step. The kicking side is the one that
     * conceded after a goal; otherwise it is kickoffSide, flipped once cursorY2 reaches 2700000,
     * which also swaps ends.
     */
    public void initSpriteTargets() {
        int skillLevel;
        for (int slot = 0; slot < 22; slot++) {
            int teamSide = slot / 11;
            int positionIndex = slot % 11;
            int lineupRow1 = board[388 + teamSide];
            int lineupRow = lineupRow1;
            board[394+teamSide] = 0;
            if (animState != 0 && bufferSize == 0) {
                skillLevel = (crosses) ^ 1;
            } else {
                skillLevel = kickoffSide;
                if (cursorY2 >= 2700000) skillLevel ^= 1;
            }

            int px, py = 0;
            // Formation table: 3 entries per position (x, y, skill) and 11 positions per lineup
            // row. x gets the 24 px margin. y becomes 177 + y for the side at the bottom and 177 -
            // y for the other, so the two sides mirror about the centre.
            int skPosIndex = (lineupRow * 11 + positionIndex) * 3;
            px = cardValues[0 + skPosIndex] + 24;
            if (teamSide == 0 && cursorY2 < 2700000 || teamSide != 0 && cursorY2 >= 2700000)
            {
                py = cardValues[0 + skPosIndex +  1] + 40;
                py += 137;
                if (teamSide == skillLevel) {
                    // Positions 9 and 10 of the kicking side start next to the centre spot
                    // instead.
                    if (positionIndex == 9) {
                        py = 137 + 42;
                        px = 133;
                    } else if (positionIndex == 10) {
                        py = 137 + 40;
                        px = 113;
                    }
                }
            } else {
                py = 137 - cardValues[0 + skPosIndex + 1] + 40;
                if (teamSide == skillLevel) {
                    if (positionIndex == 9) {
                        py = 175;
                        px = 133;
                    } else if (positionIndex == 10) {
                        py = 177;
                        px = 153;
                    }
                }
            }

            px <<=5;
            py <<=5;
            board[ 64 + slot] = px;
            board[ 96 + slot] = py;
            cardFlags[slot] = 0;
        }
    }

    public void resetGame() {
        int skillLevel = 0, kickDirection = 0;
        for (int slot = 0; slot < 22; slot++) {
            int teamSide = slot / 11;
            int positionIndex = slot % 11;
            int lineupRow1 = board[388 + teamSide];
            int lineupRow = lineupRow1;
            board[394+teamSide] = 0;
            if (animState != 0 && bufferSize == 0) {
                skillLevel = (crosses) ^ 1;
            } else {
                skillLevel = kickoffSide;
                if (cursorY2 >= 2700000) skillLevel ^= 1;
            }

            int px, py = 0;
            int skPosIndex = (lineupRow * 11 + positionIndex) * 3;
            px = cardValues[0 + skPosIndex] + 24;
            if (teamSide == 0 && cursorY2 < 2700000 || teamSide != 0 && cursorY2 >= 2700000)
            {
                kickDirection = 0;
                py = cardValues[0 + skPosIndex +  1] + 40;
                py += 137;
                if (teamSide == skillLevel) {
                    if (positionIndex == 9) {
                        py = 137 + 42;
                        px = 133;
                        kickDirection = 7;
                    } else if (positionIndex == 10) {
                        py = 137 + 40;
                        px = 113;
                        kickDirection = 1;
                    }
                }
            } else {
                kickDirection = 4;
                py = 137 - cardValues[0 + skPosIndex + 1] + 40;
                if (teamSide == skillLevel) {
                    if (positionIndex == 9) {
                        py = 175;
                        px = 133;
                        kickDirection = 3;
                    } else if (positionIndex == 10) {
                        py = 177;
                        px = 153;
                        kickDirection = 5;
                    }
                }
            }

            px <<=5;
            py <<=5;
            board[ 0 + slot] = px;
            board[32 + slot] = py;
            board[ 64 + slot] = px;
            board[ 96 + slot] = py;
            board[ 224 + slot] = kickDirection;

            board[ 192 + slot] = 0;
        }

        board[384] = 9;
        board[385] = 9;
        board[386] = 9999999;
        board[387] = 9999999;

        assists = 4256;
        flashLimit = 0x1620;

        damageTaken = cursorX = cursorY = cards = 0;
        board[ 23] = assists;
        board[ 55] = flashLimit;
        board[ 24] = assists;
        board[ 56] = flashLimit;
        board[ 22] = -100;
        board[ 54] = -100;
        // skillLevel still holds the kicking side from the loop; it does not vary by slot.
        activeUnit = lastSide = skillLevel;
        mode = 1;
        dribbles = 2;
        activeSlots = 30;
    }

    /**
     * setSprite places players at raw table coordinates without margins. resetGame, called
     * afterwards, overwrites positions, home spots, facing and speed, so only the other fields set
     * here persist. Scores are cleared only after resetGame.
     */
    public void initLevel() {
        setSprite(22, 0, 0, 0, 0, 0, -1);

        setSprite(24, 133, 177, 4, 0, 0, -1);
        setSprite(23, 133, 177, 1, 0, 0, -1);

        // These are slot 23's speed and home y.
        board[215] = -1;
        board[119] = 0;

        for (int k = 0; k < 22; k++){
            int positionSkill = cardValues[0 + ((board[388 + k / 11] * 11 + k % 11) * 3) + 2];
            int px = cardValues[0 + ((board[388 + k / 11] * 11 + k % 11) * 3)];
            int py = cardValues[0 + ((board[388 + k / 11] * 11 + k % 11) * 3) + 1];

            if (k < 11) {
                if (positionSkill==0)
                    setSprite(k, px, py, 9, 0, 0, positionSkill);
                else
                    setSprite(k, px, py, 45, 0, 0, positionSkill);
            } else {
                if (positionSkill==0)
                    setSprite(k, px, py, 75, 0, 0, positionSkill);
                else
                    setSprite(k, px, py, 111, 0, 0, positionSkill);
            }
            cardFlags[k] = 0;
        }

        setSprite(25, 106, 263 + 38, 5, 0, 0, -1);
        setSprite(26, 120, -100, 6, 0, 0, -1);

        resetGame();

        board[391] = board[390] = 0;
    }

//初始化精灵的坐标、速度和动画状态
    public void setSprite(int num, int px, int py, int ps, int kickDirection, int vd, int posSkill) {
        px <<= 5;
        py <<= 5;
        board[ 0 + num] = px;
        board[ 32 + num] = py;
        board[ 64 + num] = px;
        board[ 96 + num] = py;

        // A posSkill of -1 reads cardValues[97] and [98].
        board[ 128 + num] = cardValues[99 + (posSkill * 2)] << 5;
        board[ 160 + num] = cardValues[99 + (posSkill * 2) + 1] << 5;
        board[ 192 + num] = 0;
        board[ 224 + num] = kickDirection;		//方向
        board[ 256 + num] = ps;
        board[ 288 + num] = 0;
        board[ 320 + num] = posSkill;
        board[ 352 + num] = 0;
    }

    public void updatePhysics() {
        cursorX -= 15;

        damageTaken += cursorX;

        // Bounce: once damageTaken drops to 8 or less, cursorX reverses at 70 percent and
        // damageTaken resets to 0. Example: -200 becomes 140. A ball at rest keeps making tiny
        // bounces (-15 becomes 10) rather than settling at exactly 0.
        if (damageTaken <= 8) {
            cursorX = -((cursorX * 7) / 10);
            damageTaken = 0;
        }

        assists += cursorY;
        flashLimit += cards;

        int px = assists >> 5;
        int py = flashLimit >> 5;

        // Friction removes a sixteenth of the speed per tick, so 320 becomes 300. Below 16 the
        // integer division gives 0 and the speed would never shrink, so the snap to 0 under 20 is
        // what brings the ball to rest.
        cursorY -= cursorY / 16;
        cards -= cards / 16;

        if (Math.abs(cursorY) < 20) cursorY = 0;
        if (Math.abs(cards) < 20) cards = 0;

        // 按球所在的半场和左右边记录出界后的发球方
        int yy = 0;
        // 5664 is y 177 px and 4256 (below) is x 133 px, the centre used by resetGame. yy and xx
        // select the nearer line: top 40 px or bottom 314 px, left 24 px or right 242 px.
        if (flashLimit < 5664) {
            opponentSide = homeSide ^ 1;
            isTurned = 0;
            yy = 0;
        } else {
            opponentSide = homeSide;
            isTurned = 1;
            yy = 274;
        }

        int xx = 0;
        if (assists < 4256) {
            injuries = 0;
            xx = 0;
        } else {
            injuries = 1;
            xx = 218;
        }

        if (mode == 0) {
            // Out over a side line: the restart goes to the side that did not touch last, aimed
            // into the pitch. Aim uses 128 steps per turn: 32 points right, 96 left.
            if (assists < (24 + xx) * 32 && injuries == 0 || assists > (24 + xx) * 32 && injuries != 0) {	//边线
                cursorY = cards = cursorX = damageTaken = 0;
                assists = (24 + xx) * 32;
                mode = 3;
                bestScore = 1 - activeUnit;
                playSound(2);

                if (injuries == 0) {
                    aimAngle[bestScore] = 32;
                } else {
                    aimAngle[bestScore] = 96;
                }
            }

            // Over an end line. A ball exactly on a line is still in.
            if (flashLimit < (40 + yy) * 32 && isTurned == 0 || flashLimit > (40 + yy) * 32 && isTurned != 0) {

                // Counts only strictly between 122 and 144 px and below a height of 540. crosses
                // becomes the side not defending this end, and bestRank records whether the last
                // toucher differs from it.
                if ((assists >> 5) > (122) && (assists >> 5) < (144) && damageTaken < (540)) {  //goal
                    crosses = opponentSide ^ 1;
                    ++board[ 390 + crosses];

                    if (activeUnit != crosses)
                        bestRank = 1;
                    else
                        bestRank = 0;

                    bufferSize = 0;
                    animState = 1;
                    animValue = -512;
                    animDelay = 32;
                    phase = 2;

                    // Must run after animState and bufferSize are set above, because it reads them
                    // to give the kickoff to the side that conceded.
                    initSpriteTargets();

                    playSound(0);
                    controller.pause(1500);
                } else if (activeUnit == homeSide && yy == 0 || activeUnit != homeSide && yy != 0) {
                    playSound(2);
                    mode = 2;
                    kindIndex = 0;
                    activeUnit ^= 1;
                    if (yy == 0) {
                        aimAngle[activeUnit] = 64;
                    } else {
                        aimAngle[activeUnit] = 0;
                    }
                } else {
                    // The defending side touched last: the ball moves to this corner of the pitch,
                    // the other side takes it, and the aim points diagonally inward.
                    assists = (24 + xx) * 32;
                    mode = 4;
                    countdown = 1 - activeUnit;
                    if (yy == 0) {
                        if (xx == 0) {
                            aimAngle[countdown] = 36;
                        } else {
                            aimAngle[countdown] = 92;
                        }
                    } else {
                        if (xx == 0) {
                            aimAngle[countdown] = 28;
                        } else {
                            aimAngle[countdown] = 100;
                        }
                    }
                    playSound(2);
                }
                flashLimit = (40 + yy) * 32;
                cursorY = cards = cursorX = damageTaken = 0;
            }
        }

        // Cycles slot 23's frame through 0 to 2, but only while the ball is moving.
        if (Math.abs(cursorY) + Math.abs(cards) > 8) board[311] = (board[311] + 1)%3;

        board[ 23] = assists;
        board[ 55] = flashLimit;
        board[ 24] = assists;
        board[ 56] = flashLimit;
    }

    public void spawnAt(int num, int a, int d) {
        int b = a + a;
        // (v << 7) >> 5 equals v * 4, placing the ball four direction-table steps from the sprite.
        // The touching side d becomes both possessor and last toucher.
        assists = board[ 0 + num] + ((cardValues[138 + b] << 7) >> 5);
        flashLimit = board[ 32 + num] + ((cardValues[138 + b + 1] << 7) >> 5);
        cursorX = 0;
        cursorY = 0;
        cards = 0;
        damageTaken = 0;
        lastSide = d;
        activeUnit = d;

        if (mode == 1)
            mode = 0;

        board[ 392] = -1;

        board[ 393] = -1;
    }

    /**
     * Power split: v / 2 upward speed, v / 4 extra height, and horizontal speed equal to the
     * direction vector times v / 30 + 2. Example: v 300 gives 150, 75 and 12. The ball is also
     * moved two ticks' worth immediately.
     */
    public void launch(int v, int a, int dd) {
        cursorX = v / 2;
        damageTaken += v/4;
        int b = a + a;
        v /= 30;
        v += 2;
        cursorY = cardValues[138 + b] * v;
        cards = cardValues[138 + b + 1] * v;
        assists += cursorY << 1;
        flashLimit += cards << 1;
        activeUnit = dd;
        // -1 means neither side counts as last toucher until someone touches the ball again.
        lastSide = -1;

        if (mode != 1 && mode != 3)
            playSound(1);

        board[ 392] = -1;

        board[ 393] = -1;
    }

    /**
     * Same power split as launch, but with a caller-supplied vector, and the ball is moved only
     * one tick's worth immediately.
     */
    public void launchVector(int v, int dx, int dy, int teamIndex) {
        cursorX = v/2;
        damageTaken += v/4;
        v /= 30;
        v += 2;
        cursorY = dx * v;
        cards = dy * v;
        assists += cursorY;
        flashLimit += cards;
        activeUnit = teamIndex;
        lastSide = -1;

        if (mode != 1 && mode != 3)
            playSound(1);

        board[ 392] = -1;

        board[ 393] = -1;
    }

    // 每次向目标方向旋转一格（共 8 个方向）
    public int turnToward(int a, int dd) {
        int grad = a;
        int d = dd - grad;
        if (d != 0) {
            // Wraps the difference into -4..4 so the turn takes the short way. Example: 7 toward 1
            // gives -6, then 2, so the result is 0. A difference of exactly 4 or -4 keeps its
            // sign.
            if (d > 4) d -= 8;
            if (d < -4) d += 8;

            grad = (grad + ((d < 0) ? -1 : 1))&7;
        }
        return grad;
    }

    public int distanceSquaredTo(int x, int y) {
        // Shifting to pixels before squaring keeps the products small; the result is in square
        // pixels.
        int dx = (x - assists) >> 5;
        int dy = (y - flashLimit) >> 5;
        return (dx * dx) + (dy * dy);
    }

    public int distanceSquaredToSprite(int num, int x, int y) {
        int dx = (x - board[num+0]) >> 5;
        int dy = (y - board[num+32]) >> 5;
        return (dx * dx) + (dy * dy);
    }

    /**
     * Also moves the sprite one step at speed board[192+num] along its direction, then clamps it
     * to the pitch, 24 to 242 px by 40 to 314 px. With speed 0 it returns before the clamp.
     */
    public void clampToBounds(int num) {
        int vd = board[192 + num];
        if (vd == 0) return;
        int d = board[224 + num];
        int a = d + d;
        int x = board[num+0];
        int y = board[num+32];
        x += cardValues[138 + a] * vd;
        y += cardValues[138 + a + 1] * vd;
        //修正坐标的原因是边界

        x = Math.max(x, (24) * 32);
        x = Math.min(x, (218 + 24) * 32);
        y = Math.max(y, (40) * 32);
        y = Math.min(y, (274 + 40) * 32);

        board[num+0] = x;
        board[num+32] = y;
    }

    public void advanceAnimation(int num) {
        clampToBounds(num);
        if (board[ 192 + num] != 0)
        {
            // Frame is a table base for the walk step plus three frames per direction. The step
            // counter wraps 0 to 3.
            board[ 288 + num] = cardValues[154 + board[352 + num]] + board[ 224 + num] * 3;
            ++board[ 352 + num];
            board[ 352 + num] &= 3;
        }
    }

    public int stepTowardDirection(int num, int x, int y) {
        int kickDirection = directionFromSprite(num, x, y);
        int a = kickDirection << 1;
        board[ 0 + num] += cardValues[138 + a ] * 2;
        board[ 32 + num] += cardValues[138 + a + 1] * 2;
        // a + kickDirection equals 3 * kickDirection, the same frame layout as advanceAnimation.
        // The move is twice the direction vector and is not clamped.
        board[ 288 + num] = cardValues[154 + board[352 + num]] + a + kickDirection;
        ++board[ 352 + num];
        board[ 352 + num] &= 3;
        return kickDirection;
    }

    public void updateAi(int num, int teamIndex) {
        // Every call gives the player speed 3; only the return-home snap sets it back to 0.
        board[ 192 + num] = 3;
        int dy = Math.abs(board[ 96 + num] - flashLimit);
        // The player chases only while the ball is within 63 px vertically of its home spot and
        // mode is not 6; otherwise it walks home.
        if (dy < (63 * 32) && mode != 6) {
            int x1 = board[ num]; int y1 = board[ 32 + num];//当前球员坐标
            int x2 = assists; int y2 = flashLimit;//当前足球坐标
            int d1 = damageTaken;
            int x3 = board[ 64 + num]; int y3 = board[ 96 + num];
            int dy1 = Math.abs(y3 - y2);
            int dx = Math.abs(x3 - x2);

            // These gaps are measured from the home spot; inside this zone they are recomputed
            // from the player's current position.
            if (dy < 20 * 32 && dx < 24 * 32) {
                dy1 = y1 - flashLimit;  //当前球员和足球的Y坐标差
                dy = (dy1 < 0) ? -dy1 : dy1;
                dx = assists - x1; //当前球员和足球的X坐标差
                dx = (dx < 0) ? -dx : dx;

                if (dy < 7 * 32 && dx < 10 * 32) {
                    if (d1 < damageTaken)
                        d1 = d1;
                    else
                        d1 = damageTaken;

                    x3 = assists;//当前足球坐标
                    if (board[ 394 + teamIndex] != 0)
                    {
                        int v = cardValues[board[ 394 + teamIndex]];

                        if (v == -1 && dx < 7 * 32 && d1 < 6 * 32) {
                            mode = 2;
                            kindIndex = 0;
                            d1 = 0;
                            if (isTurned == 0) {
                                aimAngle[teamIndex] = 64;
                            } else {
                                aimAngle[teamIndex] = 0;
                            }
                        }
                    } else if (dx < 4 * 32) {
                        if (d1 < 5 * 32)
                        {
                            // The mask keeps the remainder non-negative, giving 0 to 99.
                            // board[396+side] and board[398+side] therefore act as percentages: 0
                            // never fires, 100 or more always does.
                            if ((random.nextInt()&0x7FFFFFFF)%100 < board[398+teamIndex])
                            {
                                board[394+teamIndex] = 119;
                            }
                        } else {
                            board[394+teamIndex] = 122;
                            if (d1 < (9 * 32))
                            {
                                if ((random.nextInt()&0x7FFFFFFF)%100 < board[396+teamIndex] )
                                {
                                    // 160 is under the 6 * 32 height limit, so the pickup check
                                    // below takes the ball.
                                    d1 = 5 * 32;
                                }
                            }
                        }
                    }
                    else	//dx >= 4*32
                    {
                        if (x3 < x1) {	//足球在球员左侧
                            board[394+teamIndex] = 132;
                        } else {
                            board[394+teamIndex] = 126;
                        }

                        if (dx < 9 * 32) {
                            if ((random.nextInt()&0x7FFFFFFF)%100 < board[396+teamIndex]) {
                                // dx 0 always passes the reach test in the pickup check below.
                                dx = 0;
                            }
                        }
                    }
                    //球员碰到球时把球放到他脚下
                    if (dx < 7*32 && d1 < 6 *32) {
                        // Above the centre line (177 px) the ball is placed on the player's down
                        // side; otherwise on its up side.
                        if (y1 < 177*32) {
                            spawnAt(num, 4, teamIndex);
                        } else {
                            spawnAt(num, 0, teamIndex);
                        }
                    }
                } else {
                    if ((random.nextInt()&0x7FFFFFFF)%100 < board[396+teamIndex] ){
                        board[224 + num] = directionFromSprite(num, (board[64+num] + x2) / 2, (board[96+num] + y2) / 2);
                    }
                    clampToBounds(num);
                }
            } else {

                if ((random.nextInt()&0x7FFFFFFF)%100 < board[398+teamIndex]) {
                    if (dy < (10 * 32) && dx < (15 * 32)) {
                        board[ 224 + num] = directionFromSprite(num, (board[64+num] + x2) / 2, (board[96 + num] + y2) / 2);
                    } else {
                        // m is the ball's pixel x minus 133. Within 15 px of the centre the player
                        // follows the ball's x; otherwise it heads for x 123 or 143 px and keeps
                        // its home y.
                        int m = (assists >> 5) - 167 + 34;

                        if ((m < 0 ? -m : m) < 15) {
                            m = assists;
                        } else if (m < 0) {
                            m = 3936;
                        } else {
                            m = 4576;
                        }

                        board[ 224 + num] = directionFromSprite(num, m, board[96+num]);
                    }
                }

                clampToBounds(num);
            }
        } else {
            int x1 = board[0 + num] - board[64 + num];
            int y1 = board[32 + num] - board[96 + num];

            // 3200 is in squared 1/32-pixel units, so this means within about 1.8 px. The player
            // then snaps home, stops and faces the centre (133, 177 px).
            if (x1 * x1 + y1 * y1 < 3200) {	//球员回到了原位
                board[394 + teamIndex] = 0;

                board[224 + num] = directionFromSprite(num, 4256, 5664);
                board[288 + num] = 0; //动作索引重置
                board[192 + num] = 0;
                board[0 + num] = board[64 + num];
                board[32 + num] = board[96 + num];
            } else {
                //未回到原位，转向原位继续走
                board[224 + num] = directionFromSprite(num, board[64 + num], board[96 + num]);
                clampToBounds(num);
            }
        }//继续播放步骤动画
        // The cursor is stored per side, so every call for any player of that side advances it one
        // entry. Frames are offset by 6 per side relative to homeSide, starting at 24.
        if (board[394+teamIndex] != 0) {
            int offset = (teamIndex ^ homeSide) * 6 + 24;
            int kick = cardValues[board[394+teamIndex]++];
            if (kick != -1) {
                board[288 + num] = offset + kick;
            } else {
                board[394+teamIndex] = 0;
                board[288 + num] = board[224 + num] * 3;
            }
        } else {
            board[288 + num] = board[224 + num] * 3;
        }
    }

    /**
     * Side 1 reads hitCount and savedTimer; side 0 reads clearedLines and bonusPoints. mode1 0
     * selects relative key turning; d 0 remaps absolute directions through order.
     */
    public int chooseDirection(int num, int kickDirection, int keys, int teamIndex) {
        int rotate = 0;
        int handle = -1;
        int mode1;
        int d = 0;

        if (teamIndex == 1) {
            mode1 = hitCount;
            d = savedTimer;
        } else {
            mode1 = clearedLines;
            d = bonusPoints;
        }

        int nextDirection;
        // The side taking the current restart aims instead of steering, and only while its player
        // is stopped.
        if (mode == 2 && lastSide == teamIndex ||
                mode == 3 && bestScore == teamIndex ||
                mode == 4 && countdown == teamIndex ||
                mode == 6 && activeIndex == teamIndex ||
                mode == 7 && activeIndex == teamIndex) {

            if (board[ 192 + num] == 0) {
                if ((keys & 1) != 0)
                    rotate = -1;
                else if ((keys & 2) != 0)
                    rotate = 1;

                // Each press moves the aim 2 of 128 steps; &127 wraps it.
                aimAngle[teamIndex] += (rotate << 1);
                aimAngle[teamIndex] &= 127;

                if (mode == 2 || mode == 4) {

                    if (isTurned == 0) {
                        if (aimAngle[teamIndex] < 32 + 4) aimAngle[teamIndex] = 32 + 4;
                        if (aimAngle[teamIndex] > (88 + 4)) aimAngle[teamIndex] = 88 + 4;
                    } else {
                        if (aimAngle[teamIndex] < (64 + 0) && aimAngle[teamIndex] > (24 + 4)) aimAngle[teamIndex] = 24 + 4;
                        if (aimAngle[teamIndex] > (63 + 0) && aimAngle[teamIndex] < (96 + 4)) aimAngle[teamIndex] = 96 + 4;
                    }
                }

                // In mode 4 both this block and the one above apply, in that order.
                if (mode == 3 || mode == 4) {
                    if (injuries == 0){
                        if (aimAngle[teamIndex] < 0 + 4 || aimAngle[teamIndex] > (91 + 4))
                            aimAngle[teamIndex] = 0 + 4;
                        if (aimAngle[teamIndex] > (56 + 4) && aimAngle[teamIndex] < (92 + 4))
                            aimAngle[teamIndex] = 56 + 4;
                    }else {
                        if (aimAngle[teamIndex] > ((120)) || aimAngle[teamIndex] < ((32)))
                            aimAngle[teamIndex] = 120;
                        if (aimAngle[teamIndex] < (72) && aimAngle[teamIndex] > ((32)))
                            aimAngle[teamIndex] = 72;
                    }
                }

                if(mode == 7){
                    if (isTurned == 0) {
                        if (aimAngle[teamIndex] < 0 + 112 && aimAngle[teamIndex] >= 64) aimAngle[teamIndex] = 0+ 112;
                        if (aimAngle[teamIndex] > 16 && aimAngle[teamIndex] < 64) aimAngle[teamIndex] = 16;
                    } else {
                        if (aimAngle[teamIndex] < (48)) aimAngle[teamIndex] = 48;
                        if (aimAngle[teamIndex] > (80)) aimAngle[teamIndex] = 80;
                    }
                }
            }
            // Adding 8 rounds to the nearest of 8 directions: 36 gives 44 / 16 = 2, and 120 wraps
            // to 0.
            nextDirection = ((aimAngle[teamIndex] + 8) & 127) / 16;	//瞄准角换算成 8 个方向
        } else if (mode1 == 0) {
            if ((keys & 1) != 0)	//向左
            {
                rotate = -1;
            } else if ((keys & 2) != 0)	//向右
            {
                rotate = 1;
            }
            nextDirection = (kickDirection + rotate) & 7;

            if (rotate != 0) {
                // A key press holds the direction for 8 calls, counting this one, before automatic
                // turning resumes.
                pendingPair[teamIndex] = 8;
            }

            if (pendingPair[teamIndex] == 0) {	//一段时间没有输入时自动转向
                // A side holding the ball faces the end line it attacks (10048 is y 314 px, 1280
                // is y 40 px); any other side faces the ball.
                if (lastSide == teamIndex) {
                    if (homeSide != teamIndex) {
                        nextDirection = directionFromSprite(num, 4256, 10048);
                    } else {
                        nextDirection = directionFromSprite(num, 4256, 1280);
                    }
                } else {
                    nextDirection = directionTo(board[0 + num], board[32 + num]);
                }
            } else if (pendingPair[teamIndex] != 0) {
                pendingPair[teamIndex]--;
            }
            matchCount = 1;
        } else {
            matchCount = 1;
            // Bit 1 is left, 2 right, 32 up and 64 down. A side key pressed together with up or
            // down gives a diagonal.
            if ((keys & 1) != 0)	//向左
            {
                if ((keys & 32) != 0) {
                    nextDirection = 7;
                } else if ((keys & 64) != 0) {
                    nextDirection = 5;
                } else {
                    nextDirection = 6;
                }
            } else if ((keys & 2) != 0)	//向右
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
                matchCount = 0;	//没有方向输入
                nextDirection = kickDirection;
            }

            if (matchCount > 0) {
                pendingPair[teamIndex] = 8;
            }

            if (pendingPair[teamIndex] == 0) {
                if (lastSide != teamIndex) {
                    nextDirection = directionTo(board[0 + num], board[32 + num]);
                }

                // Here automatic turning moves only one step per call.
                nextDirection = turnToward(kickDirection, nextDirection);
            } else if (pendingPair[teamIndex] != 0) {
                pendingPair[teamIndex]--;
            }

            if (d == 0) {
                if (matchCount > 0)
                {
                    // order turns a direction a quarter turn counter-clockwise: up (0) becomes
                    // left (6), and right (2) becomes up (0).
                    nextDirection = order[nextDirection];
                }
            }

            matchCount = 1;
        }

        if (mode == 1 && dribbles < 2) {
            matchCount = 1;
            nextDirection = turnToward(kickDirection, directionTo(board[0 + num], board[32 + num]));
        }

        return nextDirection;
    }
}
