import java.util.Random;
import java.util.TimerTask;

/**
 * Timer task that advances the match state by one frame at a time.
 */
public class GameLoopTask extends TimerTask {

	private int fireInput;

	private int aimInput;

	public boolean inMenu = false;

	private int[] pendingPair = { 0, 0 };

	public int[] aimAngle = { 0, 0 };

	public int[] moveCooldowns = { 0, 0 };

	/**
	 * One flag per unit, 2 sides by 11 units.
	 */
	int[] cardFlags = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	public int mode;
	public int cursorY2;
	public int depth;
	public int countdown;
	public int period;
	public int kickerSide;
	public int cornerSide;
	public int bestScore;
	public int activeIndex;
	public int superRechargeCounter;
	public int activeSlots;
	public int direction;

	public int[] board;

	public int[] cardValues;

	private int lastSide;
	private int attackChance;
	private int assists, flashLimit;
	private int sampleTimer;
	private int injuries;
	private int lastFiredSide;
	private int cursorIndex;
	private int delayTicks;
	private int activeUnit;
	private int bonus;
	private int stepCount;
	private int kindIndex;
	private int aimY;
	private int endIndex;
	private int phase;
	private int alignValue;

	private Random random;

	/**
	 * Advances one frame. Units of side j sit at j * 11 + i. The board blocks at offsets 0, 32,
	 * 64, 96, 192, 224 and 288 hold per-unit values, and board[384 + j] holds side j's selected
	 * unit. A zero board[400 + j] routes side j through aimY and aimAngle; a nonzero value makes
	 * the side pick its own targets.
	 */
	public void advanceFrame() {
		int vx = 0;
		int vy = 0;
		int s = 0;
		int w = 0;
		int x = 0;
		int z = 0;
		// Clears board[192 + ...] for units 1..10 of both sides; unit 0 keeps its value. Modes 3
		// and 6 also turn nearby units away: squared radius 400 on side f, 1600 elsewhere, and
		// 3600 for the other side in mode 3, skipping f's selected unit.
		if (mode == 2 || mode == 3 || mode == 4 || mode == 6 || mode == 7) {
			for (int j = 0; j < 2; j++) {
				if (mode != 6 && mode != 3) {
					for (int i = 1; i < 11; i++) {
						board[j * 11 + i + 192] = 0;
					}
				} else {
					int f = activeIndex;
					if (mode == 3)
						f = bestScore;
					int e;
					if (j != f)
						e = 1600;
					else
						e = 400;
					if (mode == 3 && e > 400)
						e = 3600;
					for (int i = 1; i < 11; i++) {
						int ind = j * 11 + i;
						board[ind + 192] = 0;
						if ((j != f || j == f && i != board[384 + f])
								&& distanceSquaredTo(board[ind + 0], board[ind + 32]) < e) {
							// Addition binds tighter than &, so this is (direction + 4) & 7, the
							// opposite of eight directions: 6 gives 2.
							board[ind + 224] = directionTo(board[ind + 0], board[ind + 32]) + 4 & 7;
							board[ind + 192] = 3;
							advanceAnimation(ind);
						}
					}
				}
			}
		}
		switch (mode) {
			case 0: {
				int base = 0;
				for (int j = 0; j < 2; j++) {
					alignValue = board[384 + j];
					for (int i = 0; i < 11; i++) {
						if (board[392 + j] != i) {
							// Skips the unit stored in board[392 + j], which modes 3 and 4 set to
							// the unit that just launched.
							tickUnit(j * 11 + i, i, j);
						}
					}
					// alignValue is written back only while this side's cooldown is zero, so a
					// selection set in mode 6 with a cooldown of 9 holds for those frames.
					if (moveCooldowns[j] == 0) {
						board[384 + j] = alignValue;
					}
					endIndex = 0;
					base += 11;
				}
				if (mode == 2) {
					board[224] = (board[32] < 5664 ? 4 : 0);
				}
				break;
			}
			case 1:
				if (activeSlots > 0) {
					activeSlots--;
				} else {

					board[384 + activeUnit] = 10;
					endIndex = 0;

					// The launch fires once, when delayTicks is 2. After the count runs down to 0,
					// unit 10 of activeUnit is ticked every frame.
					if (delayTicks == 0) {

						tickUnit(activeUnit * 11 + 11 - 1, 10, activeUnit);
					} else {
						if (delayTicks == 2) {
							if (bonus == 0)
								playSound(2);
							launch(30, board[kickerSide * 11 + 11 - 2 + 224], kickerSide);
						}

						delayTicks--;
					}

				}
				break;
			case 2: {
				int base = 0;
				board[394] = 0;
				board[395] = 0;
				for (int j = 0; j < 2; j++) {

					if ((inMenu)) {
						if (j == 1) {
							aimY = aimInput;
							endIndex = fireInput;
						}
					}
					for (int i = 0; i < 11; i++) {
						int ind = base + i;
						// Only unit 0 of lastFiredSide takes this branch. It heads for 832 above
						// or below board[ind + 96], chosen by cursorIndex, and acts once within
						// 224 of that point.
						if ((i == 0) && (j == lastFiredSide)) {
							int d2;
							if (cursorIndex == 0)
								d2 = (board[ind + 96] + 832);
							else
								d2 = (board[ind + 96] - 832);
							if ((Math.abs(board[ind + 32] - d2) < 224)) {

								board[ind + 192] = 0;

								// target selection
								if ((board[400 + j] == 0)) {
									pendingPair[j] = 4;
									int dir = chooseDirection(ind, board[ind + 224], aimY, j);
									board[ind + 224] = (turnToward(board[ind + 224], dir));

									spawnAt(ind, board[ind + 224], j);
									if (endIndex != 0) {
										// aimAngle counts 128 steps per turn (360 / 128 = 2.8125
										// degrees). Step 32 is 90 degrees, giving kx 32 and ky
										// about 0; step 0 gives (0, -32).
										int kx = (int) (Math.sin(Math.toRadians(aimAngle[j] * 2.8125F)) * 32.0);
										int ky = (int) (-Math.cos(Math.toRadians(aimAngle[j] * 2.8125F)) * 32.0);
										launchVector(endIndex, kx, ky, j);
										mode = 0;
										// i is 0 here, so the selection becomes 1 after a launch
										// and stays 0 while waiting.
										board[384 + j] = i + 1;
									} else
										board[384 + j] = i;
								} else {
									board[ind + 224] = (cursorIndex != 0 ? 0 : 4);

									// kindIndex reaches 21 only when all 21 other units (the other
									// side's unit 0 included) took the settled branch since unit 0
									// last reset it, so the computed side waits until the field
									// has settled.
									if ((kindIndex >= 21)) {
										int roll = ((random.nextInt() & 0x7FFFFFFF) % 100);

										board[ind + 224] = (directionFromSprite(ind,
												4256 + ((((random.nextInt() & 0x7FFFFFFF) % 218) - 109) << 5), 5664));
										// nextInt() % 16 keeps its sign, so the angle spreads
										// -15..15 steps around dir * 16.
										int angle = (board[ind + 224] * 16 + (random.nextInt() % 16));
										int kx = (int) (Math.sin(Math.toRadians(angle * 2.8125F)) * 32.0);
										int ky = (int) (-Math.cos(Math.toRadians(angle * 2.8125F)) * 32.0);
										launchVector(((random.nextInt() & 0x7FFFFFFF) % 150) + 100, kx, ky, j);
										mode = 0;
									}
								}
								board[ind + 288] = (board[ind + 224] * 3);
							} else {

								spawnAt(ind, stepTowardDirection(ind, board[ind + 64], d2), j);

								board[ind + 224] = (cursorIndex != 0 ? 0 : 4);

							}
							kindIndex = (0);
						} else {

							// A unit farther than 2496 from 5664 aims halfway in: y 1000 gives a
							// target of 3332. Within 320 of its target the unit stops and counts
							// as settled.
							int e = board[ind + 32];
							if (Math.abs(e - 5664) > 2496)
								e = (e + 5664) / 2;
							if (Math.abs(e - board[ind + 32]) < 320) {
								kindIndex++;

								board[ind + 224] = (directionTo(board[ind + 0], board[ind + 32]));
								board[ind + 288] = (board[ind + 224] * 3);
								board[ind + 192] = (0);

							} else {
								board[ind + 224] = (directionFromSprite(ind, board[ind + 64], e));
								board[ind + 192] = (3);
								advanceAnimation(ind);
							}
						}
					}
					base += 11;
				}

			}
				break;
			case 3: {
				int i = (board[384 + bestScore]);

				// Picks the next two own units: board[402] is in 1..9 and board[403] in 2..10.
				// Selection 8 gives 9 and 10, and selection 9 wraps to 1 and 2. Unit 0 is never
				// picked.
				board[402] = (board[384 + bestScore] + 1);

				if (board[402] > 9)
					board[402] = (1);

				board[403] = (board[402] + 1);
				// A nonzero board[400 + other] takes the other side's own selection; otherwise the
				// one after it is used. board[404] and board[405] wrap past 10 to 1.
				if ((board[400 + (1 - bestScore)] != 0)) {
					board[404] = (board[384 + (1 - bestScore)]);
				} else {
					board[404] = (board[384 + (1 - bestScore)] + 1);
					if ((board[404] > 10))
						board[404] = (1);
				}
				board[405] = (board[404] + 1);
				if (board[405] > 10)
					board[405] = (1);
				if ((inMenu)) {
					if (bestScore == 1) {
						aimY = aimInput;
						endIndex = fireInput;
					}
				}
				int l = bestScore * 11 + i;

				int facing = board[l + 224];
				int h;
				if (injuries == 0) {
					if (((facing < 1) || (facing > 3)))
						board[l + 224] = 2;
					h = board[l + 224];
				} else {
					if (((facing < 5) || (facing > 7)))
						board[l + 224] = 6;
					h = board[l + 224];
				}

				if (distanceSquaredTo(board[l + 0], board[l + 32]) > 24) {
					board[l + 224] = (directionTo(board[l + 0], board[l + 32]));
					board[l + 192] = (3);
					advanceAnimation(l);
				} else {

					if (injuries != 0)
						board[l + 0] = (7840);
					else
						board[l + 0] = (768);

					if ((board[400 + bestScore] == 0)) {
						pendingPair[bestScore] = 4;
						h = chooseDirection(l, board[l + 224], aimY, bestScore);
					} else {
						endIndex = 0;
						int k = bestScore * 11 + board[402];
						int dir = directionFromSprite(l, board[k + 0], board[k + 32]);
						if (h == dir) {
							// A squared distance below 4900 means within 70. Power 100..149 is
							// launched at 8/10, giving 80..119.
							if ((distanceSquaredToSprite(l, board[k + 0], board[k + 32]) < 4900)) {
								endIndex = ((random.nextInt() & 0x7FFFFFFF) % 50) + 100;
								board[384 + bestScore] = (board[402]);
							}
						} else
							h = dir;

						if ((board[400 + (1 - bestScore)] == 0)) {
							pendingPair[bestScore] = 4;
							chooseAndMove(board[384 + bestScore] + bestScore * 11, aimY, endIndex);
						}
					}

					if (injuries == 0) {
						if (((h < 1) || (h > 3)) && (board[400 + bestScore] != 0)) {
							h = board[l + 224];
						}
						board[l + 288] = (24);
					} else {
						if (((h < 5) || (h > 7)) && (board[400 + bestScore] != 0)) {
							h = board[l + 224];
						}
						board[l + 288] = (24);
					}

					// cardValues from index 138 holds an x,y pair per direction h; one eighth of
					// it is added here.
					assists = (board[l + 0] + ((cardValues[138 + h * 2] * 1) / 8));
					flashLimit = (board[l + 32] + ((cardValues[138 + (h * 2 + 1)] * 1) / 8));

					sampleTimer = (0);
					board[l + 224] = (h);

					if (endIndex != 0) {
						board[l + 288] = (h * 3);
						if ((board[400 + bestScore] == 0)) {
							int kx = (int) (Math.sin(Math.toRadians(aimAngle[bestScore] * 2.8125F)) * 32.0);
							int ky = (int) (-Math.cos(Math.toRadians(aimAngle[bestScore] * 2.8125F)) * 32.0);
							if (injuries != 0)
								assists = (7712);
							launchVector(endIndex * 8 / 10, kx, ky, bestScore);

						} else {
							launch(endIndex * 8 / 10, h, bestScore);
						}
						for (int j = 1; j < 11; j++) {
							// After a launch, the other side's units 1..10 get flag 10.
							cardFlags[(1 - bestScore) * 11 + j] = 10;
						}

						mode = 0;

						board[392 + bestScore] = (i);
						board[386 + bestScore] = (99999);

					}
					direction = (288);
				}

				for (int k = 0; k < 4; k++) {
					int unitBase = (k < 2) ? (bestScore * 11) : ((1 - bestScore) * 11);
					int ind = unitBase + board[402 + k];
					// On about 40% of frames each nearby unit re-aims at a point reach ahead of
					// assists/flashLimit along aimAngle, jittered by -640..608.
					if ((random.nextInt() & 0x7FFFFFFF) % 100 < 40) {
						int reach = 640;
						if (k > 1)
							reach = 1920;

						int dx = (assists + (int) (Math.sin(Math.toRadians(aimAngle[bestScore] * 2.8125F)) * reach)
								+ (((random.nextInt() & 0x7FFFFFFF) % 40 - 20) << 5));
						int dy = (flashLimit + (int) (-Math.cos(Math.toRadians(aimAngle[bestScore] * 2.8125F)) * reach)
								+ (((random.nextInt() & 0x7FFFFFFF) % 40 - 20) << 5));
						board[ind + 224] = (directionFromSprite(ind, dx, dy));

					}
					board[ind + 192] = (3);
					advanceAnimation(ind);
				}

			}
				break;

			case 4: {
				int i = (board[384 + cornerSide]);

				board[402] = (board[384 + cornerSide] + 1);
				if (board[402] > 9)
					board[402] = (1);

				board[403] = (board[402] + 1);
				if ((board[400 + (1 - cornerSide)] != 0)) {
					board[404] = (board[384 + (1 - cornerSide)]);
				} else {
					board[404] = (board[384 + (1 - cornerSide)] + 1);
					if ((board[404] > 10))
						board[404] = (1);
				}
				board[405] = (board[404] + 1);
				if (board[405] > 10)
					board[405] = (1);
				if ((inMenu)) {
					if (cornerSide == 1) {
						aimY = aimInput;
						endIndex = fireInput;
					}
				}
				int l = cornerSide * 11 + i;
				int h = board[l + 224];
				if (distanceSquaredTo(board[l + 0], board[l + 32]) > 24) {
					board[l + 224] = (directionTo(board[l + 0], board[l + 32]));
					board[l + 192] = (3);
					advanceAnimation(l);
				} else {
					if (board[l + 192] != 0) {
						h = directionFromSprite(l, 4256, 5664);
					}
					board[l + 192] = 0;
					// injuries 0 gives x 768; injuries 1 gives 7744.
					board[l + 0] = ((24 + injuries * 218) << 5);
					// flashLimit still holds the value from an earlier frame here; it is
					// recomputed below.
					if (flashLimit < 5664)
						board[l + 32] = 1280;
					else
						board[l + 32] = 10048;

					if ((board[400 + cornerSide] == 0)) {
						pendingPair[cornerSide] = 4;
						int dir = chooseDirection(l, h, aimY, cornerSide);
						h = turnToward(board[l + 224], dir);
					} else {
						endIndex = 0;
						int k = cornerSide * 11 + board[402];
						int dir = directionFromSprite(l, board[k + 0], board[k + 32]);
						if (h == dir) {
							if ((distanceSquaredToSprite(l, board[k + 0], board[k + 32]) < 4900)) {
								// Power is 120..199, and 30 is added at launch, giving 150..229.
								endIndex = ((random.nextInt() & 0x7FFFFFFF) % 80) + 120;
								board[384 + cornerSide] = (board[402]);
							}
						} else
							h = dir;

						// With cursorIndex set, 3 becomes 2 and 4 or 5 become 6; otherwise h is
						// clamped to 2..6. The injuries rule below then folds h again.
						if (cursorIndex != 0) {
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
						if (injuries != 0) {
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

						if ((board[400 + (1 - cornerSide)] == 0)) {
							pendingPair[cornerSide] = 4;
							int marker = board[384 + (1 - cornerSide)] + (1 - cornerSide) * 11;
							if (distanceSquaredTo(board[marker + 0], board[marker + 32]) > 900) {
								chooseAndMove(marker, aimY, endIndex);
							} else {
								board[marker + 224] = directionFromSprite(marker, 4256, board[marker + 32]);
								board[marker + 192] = 3;
								advanceAnimation(marker);
							}
						}
					}

					board[l + 288] = (h * 3);
					// * 6 >> 2 is 1.5 times the pair, rounding toward negative infinity for
					// negative values.
					assists = (board[l + 0] + ((cardValues[138 + h * 2] * 6) >> 2));
					flashLimit = (board[l + 32] + ((cardValues[138 + (h * 2 + 1)] * 6) >> 2));
					board[l + 224] = (h);

					if (endIndex != 0) {
						if ((board[400 + cornerSide] == 0)) {
							int kx = (int) (Math.sin(Math.toRadians(aimAngle[cornerSide] * 2.8125F)) * 32.0);
							int ky = (int) (-Math.cos(Math.toRadians(aimAngle[cornerSide] * 2.8125F)) * 32.0);
							launchVector(endIndex + 30, kx, ky, cornerSide);
						} else {
							launch(endIndex + 30, h, cornerSide);
						}

						mode = 0;

						board[392 + cornerSide] = (i);
						board[386 + cornerSide] = (99999);
					}
				}

				for (int k = 0; k < 4; k++) {
					int unitBase = (k < 2) ? (cornerSide * 11) : ((1 - cornerSide) * 11);
					int ind = unitBase + board[402 + k];
					if ((random.nextInt() & 0x7FFFFFFF) % 100 < 30) {
						int offsetX = (random.nextInt() & 0x7FFFFFFF) % 40 - 20;
						int tx;
						// The offset is 20..59 scaled by 32 (640..1888), placed on either side of
						// 4256 by injuries.
						if (injuries == 0)
							tx = 4256 - ((40 + offsetX) << 5);
						else
							tx = 4256 + ((40 + offsetX) << 5);
						int offsetY = (random.nextInt() & 0x7FFFFFFF) % 40 - 20;
						int ty;
						if (flashLimit < 5664)
							ty = (70 + offsetY) << 5;
						else
							ty = (284 + offsetY) << 5;
						board[ind + 224] = (directionFromSprite(ind, tx, ty));
					}
					board[ind + 192] = (2);
					advanceAnimation(ind);
				}

				updateAi(0, 0);

				updateAi(11, 1);

			}
				break;

			case 6: {
				int j = board[384 + activeIndex] + activeIndex * 11;
				board[402] = (board[384 + activeIndex] + 1);
				if (board[402] > 9)
					board[402] = (1);
				board[403] = (board[402] + 1);
				if ((board[400 + (1 - activeIndex)] != 0)) {
					board[404] = (board[384 + (1 - activeIndex)]);
				} else {
					board[404] = (board[384 + (1 - activeIndex)] + 1);
					if ((board[404] > 10))
						board[404] = (1);
				}
				board[405] = (board[404] + 1);
				if (board[405] > 10)
					board[405] = (1);
				if ((inMenu)) {
					if (activeIndex == 1) {
						aimY = aimInput;
						endIndex = fireInput;
					}
				}
				int k = -1;
				superRechargeCounter++;
				int i;
				if ((board[400 + activeIndex] == 0)) {
					pendingPair[activeIndex] = 4;

					i = (chooseDirection(j, 0, aimY, activeIndex));
				} else if (superRechargeCounter < 30) {
					endIndex = (0);
					i = (board[j + 224]);
				} else {
					i = (board[j + 224]);
					endIndex = (0);
					for (int l = activeIndex * 11 + 1; l < activeIndex * 11 + 11; l++) {
						if (l != j) {
							int mateX = board[l + 0];
							int mateY = board[l + 32];
							if (Math.abs(i - directionFromSprite(j, mateX, mateY)) < 2) {
								int dx = mateX - board[j + 0];
								int dy = mateY - board[j + 32];
								int adx = Math.abs(dx);
								int ady = Math.abs(dy);
								// The larger axis sets the power and is scaled to 32: dx 3200 and
								// dy -1600 give endIndex 213, d 100 and vector (32, -16).
								endIndex = ((adx < ady) ? ady / 15 : adx / 15);
								int d = ((adx < ady) ? ady >> 5 : adx >> 5);
								vx = (dx / d);
								vy = (dy / d);
								k = (l);
								// ends the search
								l = activeIndex * 11 + 11;
							} else if ((superRechargeCounter & 3) == 0) {
								// In frames where the counter is a multiple of 4, each teammate
								// that is not lined up turns i one step further.
								i = ((i + 1) & 7);
							}
						}
					}
				}
				board[j + 224] = (i);
				// Nothing launches before the 15th frame of this mode.
				if ((endIndex != 0) && (superRechargeCounter >= 15)) {
					if ((board[400 + activeIndex] == 0)) {
						int bestDist = Integer.MAX_VALUE;
						int bestDiff = Integer.MAX_VALUE;
						for (int l = activeIndex * 11 + 1; l < activeIndex * 11 + 11; l++) {
							if (l != j) {
								int mateX = board[l + 0];
								int mateY = board[l + 32];

								int diff = Math.abs(directionFromSprite(j, mateX, mateY) - i);
								// Wraps the difference so that 7 against 0 counts as 1. Only exact
								// matches (diff 0) are kept, and the nearest by squared distance
								// wins.
								if (diff > 5)
									diff = (8 - diff);
								if (diff < 1) {
									int dx = mateX - board[j + 0];
									int dy = mateY - board[j + 32];
									int dd = (dx * dx + dy * dy);
									if ((diff <= bestDiff) && dd <= bestDist) {
										bestDiff = (diff);
										bestDist = (dd);
										k = (l);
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
							endIndex = ((adx < ady) ? ady / 15 : adx / 15);
							int d = ((adx < ady) ? ady >> 5 : adx >> 5);
							vx = (dx / d);
							vy = (dy / d);
						} else {
							vx = (int) (Math.sin(Math.toRadians(aimAngle[activeIndex] * 2.8125F)) * 32.0);
							vy = (int) (-Math.cos(Math.toRadians(aimAngle[activeIndex] * 2.8125F)) * 32.0);

						}

					}
					// Power is clamped to 100..220.
					if (endIndex < 100)
						endIndex = (100);
					if (endIndex > 220)
						endIndex = (220);
					launchVector(endIndex, vx, vy, activeIndex);

					if (k > -1) {
						// k % 11 turns the board index back into a unit number. The 9-frame
						// cooldown stops case 0 from overwriting it.
						board[384 + activeIndex] = (k % 11);
						if ((board[400 + activeIndex] == 0)) {

							moveCooldowns[activeIndex] = (9);

						}
					}

					mode = 0;
				}

				// Places the unit 128 behind the point, with signs opposite to the launch vector:
				// aimAngle 0 puts it at (assists, flashLimit + 128).
				board[j + 0] = (assists
						- (int) (Math.sin(Math.toRadians(aimAngle[activeIndex] * 2.8125F)) * 128.0));
				board[j + 32] = (flashLimit
						+ (int) (Math.cos(Math.toRadians(aimAngle[activeIndex] * 2.8125F)) * 128.0));
				for (int n = 0; n < 4; n++) {
					int unitBase = (n < 2) ? (activeIndex * 11) : ((1 - activeIndex) * 11);
					int ind = unitBase + board[402 + n];
					if ((random.nextInt() & 0x7FFFFFFF) % 100 < 30) {
						int dx = (assists
								+ (int) (Math.sin(Math.toRadians(aimAngle[activeIndex] * 2.8125F)) * 1280.0)
								+ (((random.nextInt() & 0x7FFFFFFF) % 40 - 20) << 5));
						int dy = (flashLimit
								+ (int) (-Math.cos(Math.toRadians(aimAngle[activeIndex] * 2.8125F)) * 1280.0)
								+ (((random.nextInt() & 0x7FFFFFFF) % 40 - 20) << 5));

						board[ind + 224] = (directionFromSprite(ind, dx, dy));

					}
					board[ind + 192] = (2);
					advanceAnimation(ind);
				}

				updateAi(0, 0);

				updateAi(11, 1);

			}
				break;
			case 7: {
				if ((inMenu)) {
					if (activeIndex == 1) {
						aimY = aimInput;
						endIndex = fireInput;
					}
				}
				int j = board[384 + activeIndex] + activeIndex * 11;

				int k = -1;
				int i = board[j + 224];
				if (distanceSquaredTo(board[j + 0], board[j + 32]) > 32) {
					board[j + 224] = (directionTo(board[j + 0], board[j + 32]));
					board[j + 192] = (3);
					advanceAnimation(j);
				} else {
					board[j + 192] = (0);
					int dir;
					if ((board[400 + activeIndex] == 0)) {
						pendingPair[activeIndex] = 4;

						dir = (chooseDirection(j, 0, aimY, activeIndex));
					} else {
						dir = board[j + 224];
					}

					board[j + 224] = (dir);
					if (endIndex != 0) {
						if ((board[400 + activeIndex] == 0)) {
							vx = (int) (Math.sin(Math.toRadians(aimAngle[activeIndex] * 2.8125F)) * 32.0);
							vy = (int) (-Math.cos(Math.toRadians(aimAngle[activeIndex] * 2.8125F)) * 32.0);
						}
						// Power is clamped to 90..220.
						if (endIndex < 90)
							endIndex = (90);
						if (endIndex > 220)
							endIndex = (220);
						launchVector(endIndex, vx, vy, activeIndex);

						mode = 0;
					}

					board[j + 0] = (assists
							- (int) (Math.sin(Math.toRadians(aimAngle[activeIndex] * 2.8125F)) * 96.0));
					board[j + 32] = (flashLimit
							+ (int) (Math.cos(Math.toRadians(aimAngle[activeIndex] * 2.8125F)) * 96.0));
				}
				for (int k2 = 0, b2 = 0; k2 < 2; k2++) {
					for (int i2 = 0; i2 < 11; i2++) {
						int ind = b2 + i2;
						if (i2 == 0) {
							if (k2 == lastFiredSide) {

								int d2 = ((board[ind + 64] - board[ind + 0]) < 0
										? -(board[ind + 64] - board[ind + 0])
										: (board[ind + 64] - board[ind + 0]));
								int e2 = ((board[ind + 96] - board[ind + 32]) < 0
										? -(board[ind + 96] - board[ind + 32])
										: (board[ind + 96] - board[ind + 32]));
								// Within 128 on both axes, unit 0 snaps onto its target and stops;
								// otherwise it keeps moving toward it.
								if (((d2 < 128) && (e2 < 128))) {

									board[ind + 0] = board[ind + 64];
									board[ind + 32] = board[ind + 96];
									board[ind + 224] = (directionFromSprite(ind, 4256, 5152));
									board[ind + 192] = (0);
								} else {
									board[ind + 224] = (directionFromSprite(ind, board[ind + 64], board[ind + 96]));
									board[ind + 192] = (3);
									clampToBounds(ind);
								}
							}
						} else if ((k2 != activeIndex) || (i2 != j % 11)) {
							int e2 = board[ind + 32];
							if (Math.abs(e2 - 5664) > 2496)
								e2 = (e2 + 5664) / 2;
							if (Math.abs(e2 - board[ind + 32]) < 320) {

								kindIndex++;
								board[ind + 224] = (directionTo(board[ind + 0], board[ind + 32]));
								board[ind + 288] = (board[ind + 224] * 3);
								board[ind + 192] = (0);

							} else {
								board[ind + 224] = (directionFromSprite(ind, board[ind + 64], e2));
								board[ind + 192] = (3);
								advanceAnimation(ind);
							}
						}
					}
					b2 += 11;
				}
			}
				break;
			default:
				break;
		}

		// When board[400] is zero, side 0's selected unit's x and y are copied into slot 22 of
		// each block, just past the 22 units.
		if (board[400] == 0) {
			board[22] = board[board[384] + 0];
			board[54] = board[board[384] + 32];

		}
		// Cooldowns stop at 0.
		if (moveCooldowns[0] > 0)
			moveCooldowns[0]--;
		if (moveCooldowns[1] > 0)
			moveCooldowns[1]--;
	}

}
