import java.util.Random;
import java.util.TimerTask;

public class GameLoopTask extends TimerTask {
    private int fireInput;
    private int aimInput;
    public int[] attackState = {0, 0};
    public int[] aimAngle = {0, 0};
    public int[] moveCooldowns = {0, 0};
    public long[] lapTimes = {0L, 0L};
    int[] pairSlots = {0, 0};
    /**
     * Per-unit freeze counters: while positive, tickUnit holds the unit still and counts down.
     */
    int[] cardFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Both burst tables are indexed by levelIndex, which must stay within 0..2.
     */
    int[] burstLimits = {8, 6, 4};
    int[] burstChance = {80, 60, 50};
    private Board controller;
    public int mode;
    public int cursorY2;
    public int depth;
    public int bonus;
    public int lastSide;
    public int activeIndex;
    public int frameCounter;
    public int homeSide;
    public int homeX;
    public int homeY;
    public int damageTaken;
    /**
     * Per-unit fields sit at fixed offsets: +0 x, +32 y, +64/+96 home placing, +192 speed state,
     * +224 direction 0..7, +288 animation frame, +320 role. Entries 384+side hold the side's
     * leader slot, 386+side a distance record, and 400+side the leader's control choice.
     */
    public int[] board;
    public int[] cardValues;
    private int fitness;
    private int delayTicks;
    private int assists;
    private int flashLimit;
    private int cursorX;
    private int cursorY;
    private int cards;
    private int lastFiredSide;
    private int cursorIndex;
    private int animDelay;
    private int aimY;
    private int endIndex;
    private int matchCount;
    private int aggression;
    private int gravityBonus;
    private int dodgeChance;
    private int attackChance;
    private int fallDelay;
    private int choiceSeed;
    private int alignValue;
    private int levelIndex;
    private int clearedLines;
    private int hitCount;
    private Random random;

    public void chooseAndMove(int unitIndex, int x, int duration) {
        int currentDirection = this.board[unitIndex + 224];
        // Units 0..10 are side 0 and units 11..21 are side 1, which is why cardFlags has 22
        // entries.
        int side = unitIndex > 10 ? 1 : 0;
        int aimX = x;
        int aimY = duration;
        // Side 1 ignores the arguments and reads the stored inputs and hitCount instead.
        int turnMode = this.clearedLines;
        if (side == 1) {
            aimX = this.aimInput;
            aimY = this.fireInput;
            turnMode = this.hitCount;
        }
        int aimDirection = chooseDirection(unitIndex, currentDirection, aimX, side);
        int desired;
        // turnMode 0 turns one step at a time through turnToward, while any other value snaps to
        // the aim direction.
        if (turnMode == 0) {
            desired = turnToward(currentDirection, aimDirection);
        } else {
            desired = aimDirection;
        }
        this.board[unitIndex + 192] = this.matchCount != 0 ? 3 : 0;
        // Shooting and passing are only considered while the side's distance record is below 49
        // and damageTaken is below 160.
        if (this.board[386 + side] < 49 && this.damageTaken < 160) {
            if (this.lastSide != (side ^ 1)) {
                int targetIndex = -1;
                int enemyX;
                int enemyY;
                if (this.attackState[side] > 0 && System.currentTimeMillis() < this.lapTimes[side]) {
                    if (this.attackState[side] == 1) {
                        enemyX = 4256;
                        if (this.homeSide != side) {
                            enemyY = 10048;
                        } else {
                            enemyY = 1280;
                        }
                        this.aimAngle[side] = directionFromSprite(unitIndex, enemyX, enemyY);
                    } else {
                        targetIndex = this.pairSlots[side];
                        enemyX = this.board[targetIndex + 0];
                        enemyY = this.board[targetIndex + 32];
                        this.aimAngle[side] = directionFromSprite(unitIndex, enemyX, enemyY);
                    }
                } else {
                    this.attackState[side] = 0;
                    this.lapTimes[side] = System.currentTimeMillis() + 1200L;
                    enemyX = 4256;
                    if (this.homeSide != side) {
                        enemyY = 10048;
                    } else {
                        enemyY = 1280;
                    }
                    this.aimAngle[side] = directionFromSprite(unitIndex, enemyX, enemyY);
                    // Direction difference on the 8-way compass. A raw difference of 7 counts as 1
                    // and 6 counts as 2.
                    int directionDelta = Math.abs(this.aimAngle[side] - desired);
                    if (directionDelta > 5) {
                        directionDelta = 8 - directionDelta;
                    }
                    if (directionDelta < 3) {
                        // The shift binds after the subtraction, so the jitter is -10..9 pixels
                        // times 32, from -320 to 288 board units.
                        enemyX += (this.random.nextInt() & 0x7fffffff) % 20 - 10 << 5;
                        int dx = enemyX - this.board[unitIndex + 0];
                        int dy = enemyY - this.board[unitIndex + 32];
                        int absX = Math.abs(dx);
                        int absY = Math.abs(dy);
                        // 5017600 is 2240 squared, so the shot state is set only within 2240 units
                        // (70 pixels) of the aim point.
                        if (absX * absX + absY * absY < 5017600) {
                            this.attackState[side] = 1;
                        }
                    }
                    if (this.attackState[side] == 0) {
                        // Pick the teammate lying closest to the desired direction, weighing its distance.
                        int bestDistSq = Integer.MAX_VALUE;
                        int bestScore = Integer.MAX_VALUE;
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
                                    // A better angle is taken only if it is at most 1.5 times
                                    // farther. A worse angle needs to be at most 2/3 as far, and
                                    // an equal angle must be strictly nearer.
                                    if (diff < bestScore && distSq <= bestDistSq * 3 / 2 || diff > bestScore && distSq <= bestDistSq * 2 / 3
                                            || diff == bestScore && distSq < bestDistSq) {
                                        bestScore = diff;
                                        bestDistSq = distSq;
                                        targetIndex = index;
                                    }
                                }
                            }
                        }
                        if (targetIndex > -1) {
                            this.attackState[side] = 2;
                            this.pairSlots[side] = targetIndex;
                            enemyX = this.board[targetIndex + 0];
                            enemyY = this.board[targetIndex + 32];
                            this.aimAngle[side] = directionFromSprite(unitIndex, enemyX, enemyY);
                        }
                    }
                }
                if (aimY != 0) {
                    if (this.attackState[side] == 0) {
                        launch(aimY, desired, side);
                    } else {
                        int dx;
                        int dy;
                        int absX;
                        int absY;
                        if (this.attackState[side] == 1) {
                            dx = enemyX + ((this.random.nextInt() & 0x7fffffff) % 20 - 10 << 5) - this.board[unitIndex + 0];
                            dy = enemyY - this.board[unitIndex + 32];
                            absX = Math.abs(dx);
                            absY = Math.abs(dy);
                            if (aimY != 0) {
                                aimY = 180;
                            }
                        } else {
                            // Leads the moving target by its table entry for its direction, times
                            // its speed state, times 3. The lead is added to the target's current
                            // position.
                            int leadX = enemyX + this.cardValues[138 + this.board[targetIndex + 224]] * this.board[targetIndex + 192] * 3;
                            int leadY = enemyY + this.cardValues[138 + (this.board[targetIndex + 224] + 1)] * this.board[targetIndex + 192] * 3;
                            dx = leadX - this.board[unitIndex + 0];
                            dy = leadY - this.board[unitIndex + 32];
                            absX = Math.abs(dx);
                            absY = Math.abs(dy);
                            // Strength comes from the larger axis divided by 15, clamped to
                            // 90..220. For example, absX = 1500 gives 100, and absX = 600 gives
                            // 40, raised to 90.
                            if (absX < absY) {
                                aimY = absY / 15;
                            } else {
                                aimY = absX / 15;
                            }
                            if (aimY < 90) {
                                aimY = 90;
                            }
                            if (aimY > 220) {
                                aimY = 220;
                            }
                        }
                        // The larger axis divided by 32 sets the step count, so that axis moves
                        // about 32 units per step. For example, dx = 3200 gives 100 steps and a
                        // step of 32.
                        int steps;
                        if (absX < absY) {
                            steps = absY >> 5;
                        } else {
                            steps = absX >> 5;
                        }
                        launchVector(aimY, dx / steps, dy / steps, side);
                        if (this.attackState[side] == 2 && targetIndex > -1) {
                            // Stores the receiver as a slot within its side (0..10) and holds it
                            // for 7 ticks.
                            this.board[384 + side] = targetIndex % 11;
                            this.moveCooldowns[side] = 7;
                        }
                    }
                    // Any launch ends the attack state, so the next call re-plans from 0.
                    this.attackState[side] = 0;
                } else if (Math.abs(this.cursorY) <= 180 && Math.abs(this.cards) <= 180) {
                    spawnAt(unitIndex, desired, side);
                    if (this.matchCount != 0) {
                        this.board[unitIndex + 192] = 2;
                        this.board[311] = (this.board[311] + 1) % 3;
                    }
                }
            } else {
                if (this.attackState[side] == 1) {
                    this.attackState[side] = 0;
                }
                if (aimY != 0) {
                    // roll is 0..99. When strength exceeds 100, the lowest (strength - 100) / 2
                    // rolls switch possession. With strength 180, rolls 0..39 switch, even rolls
                    // launch at 90, and odd rolls dribble.
                    int roll = (this.random.nextInt() & 0x7fffffff) % 100;
                    if (roll < aimY) {
                        if (aimY > 100 && roll < (aimY - 100) / 2) {
                            playSound(2);
                            this.controller.vibrate(500);
                            this.activeIndex = 1 - side;
                            int spawnIndex = this.board[384 + this.activeIndex] + this.activeIndex * 11;
                            this.cursorY = 0;
                            this.cards = 0;
                            this.damageTaken = 0;
                            this.cursorX = 0;
                            int maxX = 4256;
                            int maxY;
                            if (this.homeSide == side) {
                                maxY = 10048;
                            } else {
                                maxY = 1280;
                            }
                            int ax = this.board[spawnIndex + 0];
                            int ay = this.board[spawnIndex + 32];
                            // The new holder is within 1344 in y and 2240 in x of the goal point,
                            // which starts mode 7 with flashLimit 928 units in front of the goal.
                            // Otherwise mode 6 restarts play from that unit.
                            if (Math.abs(ay - maxY) < 1344 && Math.abs(ax - maxX) < 2240) {
                                this.assists = maxX;
                                if (this.homeSide == side) {
                                    this.flashLimit = maxY - 928;
                                    this.aimAngle[this.activeIndex] = 64;
                                } else {
                                    this.flashLimit = maxY + 928;
                                    this.aimAngle[this.activeIndex] = 0;
                                }
                                this.mode = 7;
                            } else {
                                spawnAt(spawnIndex, 0, this.activeIndex);
                                this.board[spawnIndex + 192] = 0;
                                this.mode = 6;
                                if (this.homeSide == side) {
                                    this.aimAngle[this.activeIndex] = 64;
                                } else {
                                    this.aimAngle[this.activeIndex] = 0;
                                }
                            }
                            this.frameCounter = 0;
                        } else if (aimY > 140 && roll % 2 == 0) {
                            launch(aimY >> 1, desired, side);
                        } else {
                            spawnAt(unitIndex, desired, side);
                        }
                    }
                }
            }
        } else {
            if (this.attackState[side] == 1) {
                this.attackState[side] = 0;
            }
            // The comparison is in pixels (board units >> 5), so this is 50 pixels from unit 23.
            // Beyond that the unit turns back and takes speed state 5.
            int dx = (this.board[unitIndex + 0] >> 5) - (this.board[23] >> 5);
            int dy = (this.board[unitIndex + 32] >> 5) - (this.board[55] >> 5);
            if (dx * dx + dy * dy > 2500) {
                desired = directionTo(this.board[unitIndex + 0], this.board[unitIndex + 32]);
                this.board[unitIndex + 192] = 5;
            }
        }
        this.board[unitIndex + 224] = desired;
        advanceAnimation(unitIndex);
    }

    public void planMove(int unitIndex, int side) {
        int unitX = this.board[unitIndex + 0];
        int unitY = this.board[unitIndex + 32];
        int directionIndex = this.board[unitIndex + 224];
        if (this.board[386 + side] < 49 && this.damageTaken < 160) {
            if (this.lastSide != side) {
                if (this.lastSide == 1 - side) {
                    if ((this.random.nextInt() & 0x7fffffff) % 100 < this.aggression * 8 / 10) {
                        // endIndex holds the planned kick strength, 80..249 here. Zero means
                        // nothing is planned.
                        this.endIndex = (this.random.nextInt() & 0x7fffffff) % 170 + 80;
                    }
                } else if (this.random.nextInt() % 100 < this.burstChance[this.levelIndex] && this.mode == 0) {
                    this.cardFlags[unitIndex] = this.random.nextInt() % this.burstLimits[this.levelIndex] + 3;
                }
            } else {
                int corridorX;
                if ((side ^ this.homeSide) != 0) {
                    corridorX = 264;
                    if (unitY >> 5 > 244 && directionIndex > 2 && directionIndex < 6 && directionIndex == directionFromSprite(unitIndex, 4256, 10048)) {
                        this.endIndex = (this.random.nextInt() & 0x7fffffff) % 70 + 180;
                    }
                } else {
                    corridorX = 90;
                    if (unitY >> 5 < 110 && (directionIndex == 7 || directionIndex < 2) && directionIndex == directionFromSprite(unitIndex, 4256, 1280)) {
                        this.endIndex = (this.random.nextInt() & 0x7fffffff) % 70 + 180;
                    }
                }
                if (this.endIndex == 0) {
                    if ((this.random.nextInt() & 0x7fffffff) % 100 < this.dodgeChance) {
                        directionIndex = directionFromSprite(unitIndex, 4256, corridorX << 5);
                        // The direction from the other side's leader slot to this unit, reversed
                        // by adding 4 mod 8. A turn of 0 picks a side from bit 2 of choiceSeed,
                        // and ±1 (or ∓7 after wrap) nudges one step away.
                        int turn = directionIndex - (directionFromSprite(this.board[384 + (1 - side)], unitX, unitY) + 4 & 7);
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
                    int enemyIndex = this.board[384 + (1 - side)];
                    int enemyDistSq = distanceSquaredToSprite(unitIndex, this.board[enemyIndex + 0], this.board[enemyIndex + 32]);
                    // An enemy within 50 units forces this branch regardless of attackChance.
                    if ((this.random.nextInt() & 0x7fffffff) % 100 < this.attackChance || enemyDistSq < 2500) {
                        int enemyDirection = directionFromSprite(unitIndex, this.board[enemyIndex + 0], this.board[enemyIndex + 32]);
                        // Slot 0 and the side's own leader slot are never chosen as pass targets.
                        int mateSlot = this.choiceSeed % 11;
                        if (mateSlot != 0 && mateSlot != this.board[384 + side]) {
                            int mateIndex = 11 * side + mateSlot;
                            int mateDistSq = distanceSquaredToSprite(unitIndex, this.board[mateIndex + 0], this.board[mateIndex + 32]);
                            // Squared bounds: only teammates between 20 and 80 units away are
                            // considered for a pass.
                            if (mateDistSq < 6400 && mateDistSq > 400) {
                                int mateDirection = directionFromSprite(unitIndex, this.board[mateIndex + 0], this.board[mateIndex + 32]);
                                if (Math.abs(directionIndex - mateDirection) < 2 && mateDirection != enemyDirection) {
                                    directionIndex = mateDirection;
                                    this.alignValue = mateSlot;
                                    // Clearing the side's distance record lets steerUnit claim a
                                    // new closest unit on its next pass.
                                    this.board[386 + side] = 0;
                                    this.endIndex = (this.random.nextInt() & 0x7fffffff) % 80 + 120;
                                }
                            }
                        }
                        // Only within 3200 units of y = 5664 is a long kick of 90..119 planned.
                        if (this.endIndex == 0 && (this.random.nextInt() & 0x7fffffff) % 100 < this.fallDelay && Math.abs(unitY - 5664) < 3200) {
                            this.endIndex = (this.random.nextInt() & 0x7fffffff) % 30 + 90;
                        }
                    }
                }
            }
        } else if ((this.random.nextInt() & 0x7fffffff) % 100 < this.dodgeChance || this.mode == 1) {
            directionIndex = directionTo(unitX, unitY);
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
            // An idle unit's frame is its direction times 3, the first frame of that direction.
            this.board[unitIndex + 288] = selectedDirection * 3;
            this.board[unitIndex + 352] = 0;
        }
        if (this.board[386 + side] < 49 && this.damageTaken < 160) {
            if (this.lastSide != 1 - side) {
                if (this.endIndex != 0) {
                    launch(this.endIndex, selectedDirection, side);
                } else if (this.lastSide == side) {
                    spawnAt(unitIndex, selectedDirection, side);
                    if (directionIndex > -1) {
                        this.board[unitIndex + 192] = 2;
                        this.board[311] = (this.board[311] + 1) % 3;
                    }
                } else if (Math.abs(this.cursorY) <= 180 && Math.abs(this.cards) <= 180) {
                    spawnAt(unitIndex, selectedDirection, side);
                    if (this.board[unitIndex + 192] > 2) {
                        this.board[unitIndex + 192] = 2;
                    }
                }
            } else if (this.endIndex > 0) {
                // gravityBonus must be positive or the modulo throws. A larger value makes every
                // endIndex less likely to succeed.
                int roll = (this.random.nextInt() & 0x7fffffff) % (this.gravityBonus * 1 / 1);
                if (roll < this.endIndex) {
                    // Same possession switch as in chooseAndMove. It needs endIndex above 100, and
                    // roll must fall below half the excess.
                    if (this.endIndex > 100 && roll < (this.endIndex - 100) / 2) {
                        playSound(2);
                        this.activeIndex = 1 - side;
                        int spawnIndex = this.board[384 + this.activeIndex] + this.activeIndex * 11;
                        this.board[spawnIndex + 192] = 0;
                        this.cursorY = 0;
                        this.cards = 0;
                        this.damageTaken = 0;
                        this.cursorX = 0;
                        int maxX = 4256;
                        int maxY;
                        if (this.homeSide == side) {
                            maxY = 10048;
                        } else {
                            maxY = 1280;
                        }
                        if (Math.abs(this.board[spawnIndex + 32] - maxY) < 1344 && Math.abs(this.board[spawnIndex + 0] - maxX) < 2240) {
                            this.assists = maxX;
                            if (this.homeSide == side) {
                                this.flashLimit = maxY - 928;
                                this.aimAngle[this.activeIndex] = 64;
                            } else {
                                this.flashLimit = maxY + 928;
                                this.aimAngle[this.activeIndex] = 0;
                            }
                            this.mode = 7;
                        } else {
                            spawnAt(spawnIndex, 0, this.activeIndex);
                            this.board[spawnIndex + 192] = 0;
                            this.mode = 6;
                            if (this.homeSide == side) {
                                this.aimAngle[this.activeIndex] = 64;
                            } else {
                                this.aimAngle[this.activeIndex] = 0;
                            }
                        }
                        this.frameCounter = 0;
                    } else {
                        if (this.random.nextInt() % 100 < this.burstChance[this.levelIndex] && this.mode == 0) {
                            this.cardFlags[unitIndex] = this.random.nextInt() % this.burstLimits[this.levelIndex] + 3;
                        }
                        // Only strong plans (endIndex > 170) on an even roll launch at quarter
                        // strength.
                        if (this.endIndex > 170 && roll % 2 == 0) {
                            launch(this.endIndex >> 2, selectedDirection, side);
                        } else {
                            spawnAt(unitIndex, selectedDirection, side);
                        }
                    }
                }
            }
        } else {
            int dx = (this.board[unitIndex + 0] >> 5) - this.homeX;
            int dy = (this.board[unitIndex + 32] >> 5) - this.homeY;
            // Out-of-bounds box in pixels relative to home: x outside 8..232 or y outside 10..310
            // turns the unit back at speed state 5.
            if (dx < 8 || dx > 232 || dy < 10 || dy > 310) {
                selectedDirection = directionTo(unitX, unitY);
                this.board[unitIndex + 192] = 5;
            }
        }
        this.board[unitIndex + 224] = selectedDirection;
        advanceAnimation(unitIndex);
    }

    public void steerUnit(int unitIndex, int side, int index) {
        // Only the side matching the low bit of choiceSeed is steered.
        if (side == (this.choiceSeed & 1)) {
            int speedState = this.board[unitIndex + 192];
            int maxSpeed = 3;
            int x = this.board[unitIndex + 0];
            int y = this.board[unitIndex + 32];
            int targetIndex = this.board[unitIndex + 320];
            int targetPlacingX = this.board[unitIndex + 64];
            int targetPlacingY = this.board[unitIndex + 96];
            int aimX = targetPlacingX;
            int aimY = targetPlacingY;
            // Positioning by role applies only while this side has not just fired, and not while
            // the other side holds the ball near the y = 5664 line.
            if (this.lastFiredSide != side && (Math.abs(this.flashLimit - 5664) >= 960 || this.lastSide != 1 - side)) {
                int leaderDirection = this.board[this.board[384 + side] + side * 11 + 224];
                switch (targetIndex) {
                    case 1:
                    case 2:
                    case 3:
                        aimY = (targetPlacingY + this.flashLimit + 5664) / 3;
                        break;
                    case 4:
                    case 6:
                        aimY = this.board[this.board[384 + side] + side * 11 + 32] + this.cardValues[138 + (leaderDirection + leaderDirection + 1)] * 5;
                        break;
                    case 5:
                        aimY = (5664 + this.flashLimit) / 2;
                        break;
                    case 7:
                    case 8:
                    case 9:
                        aimY = this.board[this.board[384 + side] + side * 11 + 32] + this.cardValues[138 + (leaderDirection + leaderDirection + 1)] * 30;
                        break;
                    default:
                        break;
                }
            } else {
                int distance = this.assists - targetPlacingX;
                // Board offsets +160 and +128 are the unit's y and x reach for closing in on
                // flashLimit and assists.
                if (Math.abs(this.flashLimit - targetPlacingY) < this.board[unitIndex + 160]) {
                    aimY = (targetPlacingY + this.flashLimit) / 2;
                    if (Math.abs(distance) < this.board[unitIndex + 128] && this.lastSide != side) {
                        // The shift applies to the whole sum: cursorIndex 0 gives 40 << 5 = 1280
                        // and cursorIndex 1 gives 314 << 5 = 10048, the same two y values used as
                        // goal rows elsewhere.
                        int laneY = 40 + this.cursorIndex * 274 << 5;
                        aimX = (targetPlacingX + this.assists) / 2;
                        aimY = (laneY + targetPlacingY + this.flashLimit) / 3;
                    }
                }
            }
            // A target more than 960 units ahead in y raises the speed cap from 3 to 5.
            if (y - aimY > 960) {
                maxSpeed = 5;
            }
            int acceleration;
            // Within 256 units on both axes the unit brakes to a stop, then faces directionTo at
            // 524.
            if (Math.abs(x - aimX) < 256 && Math.abs(y - aimY) < 256) {
                acceleration = -32;
            } else {
                acceleration = 32;
            }
            int desiredDirection = directionFromSprite(unitIndex, aimX, aimY);
            this.board[unitIndex + 224] = desiredDirection;
            // The ±32 step always overshoots the 0..maxSpeed range, so speed jumps straight to 0
            // or to the cap. Speed 2 plus 32 gives 34, which clamps to 3.
            int newSpeedState = speedState + acceleration;
            if (newSpeedState < 0) {
                newSpeedState = 0;
            }
            if (newSpeedState > maxSpeed) {
                newSpeedState = maxSpeed;
            }
            this.board[unitIndex + 192] = newSpeedState;
            int distanceSq = distanceSquaredTo(x, y);
            // The 24 margin stops a unit that is only marginally closer from taking over the
            // recorded closest slot.
            if (distanceSq + 24 < this.board[386 + side]) {
                this.alignValue = index;
                this.board[386 + side] = distanceSq;
            }
            if (newSpeedState == 0) {
                int restDirection = directionTo(x, y);
                this.board[unitIndex + 224] = restDirection;
                this.board[unitIndex + 288] = restDirection * 3;
            }
        }
        advanceAnimation(unitIndex);
    }

    public void tickUnit(int unitIndex, int slot, int side) {
        // A frozen unit skips AI entirely this tick.
        if (this.cardFlags[unitIndex] > 0) {
            this.board[unitIndex + 192] = 0;
            this.board[unitIndex + 288] = this.board[unitIndex + 224] * 3;
            this.board[unitIndex + 352] = 0;
            this.cardFlags[unitIndex]--;
        } else if (slot != this.board[384 + side]) {
            if (slot == 0) {
                updateAi(unitIndex, side);
            } else {
                steerUnit(unitIndex, side, slot);
            }
        } else {
            // The leader refreshes the side's distance record every tick before choosing how it is
            // controlled.
            this.board[386 + side] = distanceSquaredTo(this.board[unitIndex + 0], this.board[unitIndex + 32]);
            // Zero selects chooseAndMove with the stored aim and endIndex, and any other value
            // selects planMove.
            if (this.board[400 + side] == 0) {
                chooseAndMove(unitIndex, this.aimY, this.endIndex);
            } else {
                planMove(unitIndex, side);
            }
        }
    }
}
