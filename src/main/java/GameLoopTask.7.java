import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.TimerTask;

public class GameLoopTask extends TimerTask {
	private Board controller;
	public int mode;

	public int animationStep = 0;

	public int menuCursor;
	private int choiceSlot;
	private int pendingCmd1;
	private int pendingCmd2;

	public int lastSide;
	public int playerSide;

	public int homeSide;
	public int[] attackState = { 0, 0 };
	public int[] aimAngle = { 0, 0 };

	private int flags;

	private int[] pendingCommands = null;

	private int savedValue;
	private int savedValueB;
	public boolean inMenu = false;

	public int progress;
	public int stateFlags;
	public int difficulty;
	public int roundCount;
	public int opponentIndex;
	public int matchCount;
	public int stageIndex;
	public int pauseTimer;
	public int bonusMode;
	public int savedTimer;
	public int animState;
	public int pendingAction;
	public int blinkPhase;
	public int damageTaken;
	public int[] board;
	public int[] cardValues;

	private int delayTicks;
	private int driftX;
	private int driftY;
	private int driftTimer;
	private int activeUnit;
	private int startingSide;
	private int animValue;
	private int animDelay;
	private int bufferSize;
	private int tickCount;
	private int pendingCommand;
	private int attackTimer;
	private int endIndex;
	private int aggression;
	private int boardEntryCount;
	private int levelIndex;
	private int hypeOn;
	private int hitCount;
	private Random random;
	public boolean autoPlay;
	private boolean animating;

	/**
	 * 0..3 map to 5..8, 4 to 0, 5 to 4 and 6..8 to 1..3. 9..33 map to themselves, and anything
	 * else to -1.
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

	private void initSlots() {
		int i;
		// Every slot starts at -1, meaning unset.
		pendingCommands = new int[47];

		for (i = 0; i < 47; i++)
			pendingCommands[i] = -1;
	}

	/**
	 * Slot 0 and anything outside 1..46 are ignored. getSlot returns -1 for them, the same as for
	 * an unset slot.
	 */
	private void setSlot(int s, int cmd) {
		if (s > 0 && s < 47)
			pendingCommands[s] = cmd;
	}

	private int getSlot(int s) {
		int r = -1;

		if (s > 0 && s < 47)
			r = pendingCommands[s];

		return r;
	}

	private String[] textArgs;

	private int cursorX2;
	private int cursorY2;

	public int countdown;

	public int bestScore;
	private int spareCount = 0;

	public int bestRank;
	public int activeIndex;
	public int phase;

	private boolean lastPaused = false;

	public void stepAnimation() {
		if (animState == 0) {
			advanceFrame();
			updatePhysics();
		} else {
			int s = 0;
			int f = animValue;

			if (phase == 2) {

				for (int p = 0; p < 2; p++)

					for (int l = 0; l < 11; l++) {

						int j = l + p * 11;

						// Board layout per unit j (0..21, each side p owning 11): x at j, y at
						// j+32, target at j+64 and j+96, state at j+192, slope at j+224. Units
						// more than 16 from their target keep moving; the rest snap onto it and
						// are counted in s.
						if (getDistance(j, board[j + 64], board[j + 96]) > 16) {
							board[j + 224] = getSlope(j, board[j + 64], board[j + 96]);
							board[j + 192] = 2;
							setAnimRot(j);
						} else {
							board[j + 0] = board[j + 64];
							board[j + 32] = board[j + 96];
							board[j + 192] = 0;
							s++;
						}
					}

				// Once all 22 units are placed, or the timer passes 2560, the cursor resets.
				// Positions are stored times 32 and shifted right by 5 when used, so 133 * 32 =
				// 4256 reads back as 133.
				if (animValue > 2560 || s >= 22) {
					cursorX2 = 133 * 32;
					cursorY2 = 177 * 32;
					damageTaken = 0;
					driftX = 0;
					driftY = 0;
					driftTimer = 0;
					board[23] = cursorX2;
					board[55] = cursorY2;
					board[24] = cursorX2;
					board[56] = cursorY2;
				}

				// With every unit in place, animValue is set to 160 * 64, the threshold case 1
				// tests, to force the next step.
				if (s < 22)
					animDelay = 128;
				else
					animValue = 160 * 64; // force next step

				// board[384] picks one of the 22 units. Its position is copied only while
				// board[400] is 0.
				if (board[400] == 0 && board[384] >= 0 && board[384] < 22) {
					board[22] = board[board[384] + 0];
					board[54] = board[board[384] + 32];
				}

			}

			switch (animState) {
			case 1:
				animValue += animDelay;
				animDelay += 18;

				// The speed grows by 18 per tick. On reaching 10240 it reverses at 40%, e.g. 200
				// becomes -80, and the value restarts at 5120.
				if (animValue >= 160 * 64) {
					animState = 2;
					animDelay = -(animDelay * 4) / 10;
					animValue = 160 * 32;
				}

				break;
			case 2:

				animState = 3;
				animDelay = 28;

				// bufferSize 2 puts animState back to 2, so this case runs again on the next call.
				// Values other than 0, 1 and 2 leave state 3.
				switch (bufferSize) {
				case 0:
				case 1:
					resetGame();

					// With the reset cursor, 4256 gives 133 - 120 = 13 and 5664 gives 177 - 160 =
					// 17.
					homeX = (cursorX2 >> 5) - 120;
					homeY = (cursorY2 >> 5) - 160;

					f = animValue;
					break;
				case 2:
					animating = true;
					animDelay = 0;
					animState = 2;
					break;
				}
				break;
			case 3:
				animState = 0;
				break;
			}

			// f is animValue as it was before this call's update, except after resetGame, where it
			// is read again.
			board[58] = f;
		}
	}

	public void smoothCursor() {
		// Each call moves half the remaining distance. From 0 toward 20 this gives 10, 15, 17, 18,
		// 19 and then stops, since 1 >> 1 is 0. The result is then clamped to 0..24 and 0..32.
		homeX += (((board[23] >> 5) - 120) - homeX) >> 1;
		homeY += (((board[55] >> 5) - 160) - homeY) >> 1;

		if (homeX < 0)
			homeX = 0;
		if (homeY < 0)
			homeY = 0;
		if (homeX > 24)
			homeX = 24;
		if (homeY > 32)
			homeY = 32;

	}

	public void resetCursor() {
		homeX = 0;
		homeY = 0;
	}

	private int gravityBonus;

	public int homeX;
	public int homeY;

	private int dodgeChance;
	private int attackChance;
	private int fallDelay;

	public int[] moveTable = { 0, 3, 0, 3, 1, 0, 1, 2, 3, 1, 3, 3, 3, 2, 0, 2, 2, 2, 2, 1, 1, 3, 3, 0, 1, 2, 0, 1, 2, 0,
			0, 1, 1, 2 };

	public int[] moveCooldowns = { 0, 0 };
	public long[] lapTimes = { 0, 0 };
	public long lastSoundTime, elapsedTime;

	private int bonusCounter;

	public void refreshLayout() {
		int keySpeed, machineSpeed;
		int diffSpeed;

		moveCooldowns[0] = moveCooldowns[1] = 0;

		pendingAction = -1;
		blinkPhase = 0;

		pendingCommand = 0;
		attackTimer = 0;
		homeSide = 0;
		animating = false;

		animState = 0;
		flags = 0;

		progress = 0;

		lastSoundTime = System.currentTimeMillis();
		lapTimes[0] = lapTimes[1] = lastSoundTime;

		// autoPlay swaps which of board[406] and board[407] counts as this side's pick.
		if (autoPlay) {
			keySpeed = board[407];
			machineSpeed = board[406];
		} else {
			keySpeed = board[406];
			machineSpeed = board[407];
		}

		// moveTable values are 0..3, so diffSpeed lies in -3..3.
		diffSpeed = moveTable[keySpeed] - moveTable[machineSpeed];

		if (board[400] == 0) {
			// Each entry has a row of 9 values starting at cardValues[158]; entry 2 uses 176..184.
			board[396] = cardValues[158 + (boardEntryCount * 9 + 0)] + diffSpeed * 2;
			board[398] = cardValues[158 + (boardEntryCount * 9 + 1)] + diffSpeed * 2;
			board[397] = cardValues[158 + (boardEntryCount * 9 + 2)] - diffSpeed * 3;
			board[399] = cardValues[158 + (boardEntryCount * 9 + 3)] - diffSpeed * 3;
			aggression = cardValues[158 + (boardEntryCount * 9 + 4)] - diffSpeed * 3;

			if (aggression < 2)
				aggression = 2;

			gravityBonus = cardValues[158 + (boardEntryCount * 9 + 5)] + diffSpeed * 50;

			dodgeChance = cardValues[158 + (boardEntryCount * 9 + 6)] - diffSpeed * 3;
			attackChance = cardValues[158 + (boardEntryCount * 9 + 7)] - diffSpeed * 3;
			// Integer division truncates toward zero: a diffSpeed of -3 adds 1, and 3 subtracts 1.
			fallDelay = cardValues[158 + (boardEntryCount * 9 + 8)] - diffSpeed / 2;
			if (fallDelay < 2)
				fallDelay = 2;
		} else {
			board[396] = cardValues[168];
			board[398] = cardValues[169];
			board[397] = cardValues[168];
			board[399] = cardValues[169];
			aggression = cardValues[180];
			gravityBonus = cardValues[181];
			dodgeChance = cardValues[182];
			attackChance = cardValues[183];
			fallDelay = cardValues[184];

		}

		// A bonusCounter of 2 keeps the previous startingSide. The & 1 yields 0 or 1 even for
		// negative ints.
		if (bonusCounter != 2)
			startingSide = random.nextInt() & 1;

		lastSide = startingSide;
		activeUnit = startingSide;

		// board[400] is cleared only after the branch above has read it.
		board[392] = -1;
		board[393] = -1;
		board[400] = 0;

		if (inMenu)
			board[401] = 0;
		else
			board[401] = 1;

		resetCursor();

		initLevel();

		// Taken after initLevel, from board[23] and board[55] as they stand then.
		homeX = (board[23] >> 5) - 120;
		homeY = (board[55] >> 5) - 160;

		// Reset only after startingSide was kept above, so the carry-over applies to one call.
		if (bonusCounter == 2)
			bonusCounter = 0;

		if (!autoPlay) {
			stepAnimation();
		}

		animationStep = 0;

	}

	// translates the last key into movement and action flags
	private int readInputFlags() {

		int f = 0;

		// keyPressed is consumed here, while a held key (keyDown) keeps producing flags on every
		// read.
		if (controller.keyDown || controller.keyPressed) {
			controller.keyPressed = false;

			// Negative codes and digit characters both count: '4', '1' and '7' set bit 1; '6', '3'
			// and '9' set bit 2.
			if (controller.keyCode == -3 || controller.keyCode == 52 || controller.keyCode == 49 || controller.keyCode == 55)
			{
				f |= 1;
			} else if (controller.keyCode == -4 || controller.keyCode == 54 || controller.keyCode == 51 || controller.keyCode == 57)
			{
				f |= 2;
			}

			// '2', '1' and '3' set 32; '8', '7' and '9' set 64, so corner keys add a second bit.
			if (controller.keyCode == -1 || controller.keyCode == 50 || controller.keyCode == 49 || controller.keyCode == 51)
				f |= 32;
			else if (controller.keyCode == -2 || controller.keyCode == 56 || controller.keyCode == 55 || controller.keyCode == 57)
				f |= 64;

			// '5' gives 8 on side 1, otherwise 4. '#' always gives 4, and '*' gives 16 on side 1,
			// otherwise 4.
			if (controller.keyCode == -5 || controller.keyCode == 53)
			{
				f |= playerSide == 1 ? 8 : 4;
			}

			if (controller.keyCode == -7 || controller.keyCode == 35)
			{
				f |= 4;
			}
			if (controller.keyCode == -6 || controller.keyCode == 42)
			{
				f |= playerSide == 1 ? 16 : 4;
			}
		}

		return f;
	}

	private void loadResources() {
		controller.beginScreen(1);
		controller.addText((short) 0x3E);

		controller.setMenuCommands((short) 0x95, (short) 0x8C, (short) 0x89);
		menuCursor = 0;

	}

	private void sendStatus() {
		controller.beginScreen(0);

		controller.addText((short) 0x99);

		controller.addText(encodeRotation(levelIndex));
		controller.addText(encodeFlag(activeIndex));
		controller.addText(encodeAck(hypeOn));
		controller.addText(encodeMode(bonusMode));

		controller.setCommands((short) 0x97, (short) 0x89);
		menuCursor = 1;

	}

	private void sendReady() {
		controller.beginScreen(1);
		controller.addText((short) 0x31);
		controller.addHighlightText((short) 0x7E);
		controller.setCommands((short) 0x9A, (short) 0x93);
		menuCursor = 0;

		applyStage(0);

	}

	private void finishRound() {

		// A menuCursor of 1 shows row 0; the index is clamped to the table.
		int index = menuCursor - 1;

		if (index >= entryCount)
			index = entryCount - 1;
		else if (index < 0)
			index = 0;

		controller.beginScreen(1);
		controller.setAlignment(1);
		controller.addText((short) 0x21);

		textArgs = new String[1];
		textArgs[0] = "" + (index + 1);

		controller.addFormattedText((short) 0x1B, textArgs);

		textArgs[0] = "" + boardData[index * colStride + 0];
		controller.addFormattedText((short) 0x1C, textArgs);

		textArgs = new String[1];
		textArgs[0] = "" + boardData[index * colStride + 1];
		controller.addFormattedText((short) 0x38, textArgs);

		textArgs = new String[2];
		textArgs[0] = "" + boardData[index * colStride + 2];
		textArgs[1] = "" + boardData[index * colStride + 3];

		controller.addFormattedText((short) 0x37, textArgs);
		controller.setCommands((short) -1, (short) 0x89);

		if (menuCursor < 1)
			menuCursor = 1;

	}

	private void applyStage(int stage) {
		// A slot still at -1 falls back to the given stage.
		menuCursor = getSlot(playerSide);

		if (menuCursor == -1)
			menuCursor = stage;
	}

	/**
	 * Any k outside 0..33 gives -1.
	 */
	public short toKeyCode(int k) {
		int kk = -1;
		switch (k) {
		case 0:
			kk = 0x5C;
			break;
		case 1:
			kk = 0x67;
			break;
		case 2:
			kk = 0x72;
			break;
		case 3:
			kk = 0x78;
			break;
		case 4:
			kk = 0x76;
			break;
		case 5:
			kk = 0x79;
			break;
		case 6:
			kk = 0x7A;
			break;
		case 7:
			kk = 0x7B;
			break;
		case 8:
			kk = 0x7C;
			break;
		case 9:
			kk = 0x7D;
			break;
		case 10:
			kk = 0x5D;
			break;
		case 11:
			kk = 0x5E;
			break;
		case 12:
			kk = 0x5F;
			break;
		case 13:
			kk = 0x60;
			break;
		case 14:
			kk = 0x61;
			break;
		case 15:
			kk = 0x77;
			break;
		case 16:
			kk = 0x62;
			break;
		case 17:
			kk = 0x63;
			break;
		case 18:
			kk = 0x64;
			break;
		case 19:
			kk = 0x65;
			break;
		case 20:
			kk = 0x66;
			break;
		case 21:
			kk = 0x68;
			break;
		case 22:
			kk = 0x69;
			break;
		case 23:
			kk = 0x6A;
			break;
		case 24:
			kk = 0x6B;
			break;
		case 25:
			kk = 0x6C;
			break;
		case 26:
			kk = 0x6D;
			break;
		case 27:
			kk = 0x6E;
			break;
		case 28:
			kk = 0x6F;
			break;
		case 29:
			kk = 0x70;
			break;
		case 30:
			kk = 0x71;
			break;
		case 31:
			kk = 0x73;
			break;
		case 32:
			kk = 0x74;
			break;
		case 33:
			kk = 0x75;
			break;
		}
		return (short) kk;
	}

	/**
	 * Inputs not listed return -1, as in the other encode methods.
	 */
	public short encodeAck(int f) {

		int v = -1;
		switch (f) {
		case 0:
			v = 0x4b;
			break;
		case 1:
			v = 0x0D;
			break;
		}

		return (short) v;
	}

	public short encodeMode(int t)
	{
		int v = -1;
		switch (t) {
		case 0:
			v = 0x3;
			break;
		case 1:
			v = 0x2;
			break;
		case 2:
			v = 0x4;
			break;
		}

		return (short) v;
	}

	public short encodeFlag(int f)
	{
		int v = -1;
		switch (f) {
		case 0:
			v = 0x82;
			break;
		case 1:
			v = 0x81;
			break;
		}

		return (short) v;
	}

	public short encodeRotation(int f)
	{
		int v = -1;
		switch (f) {
		case 0:
			v = 0x86;
			break;
		case 1:
			v = 0x84;
			break;
		case 2:
			v = 0x85;
			break;
		case 3:
			v = 0x83;
			break;
		}

		return (short) v;
	}

	public short encodeSize(int f)
	{
		int v = -1;
		switch (f) {
		case 0:
			v = 0x3;
			break;
		case 1:
			v = 0x5;
			break;
		case 2:
			v = 0x7;
			break;
		}

		return (short) v;
	}

	public short encodeDirection(int f)
	{
		int v = -1;
		switch (f) {
		case 0:
			v = 0xE;
			break;
		case 1:
			v = 0x30;
			break;
		case 2:
			v = 0x18;
			break;
		}

		return (short) v;
	}

	// skips the index already taken by the other side
	public int advanceCursor(int index) {
		// Skips the other side's pick: with that pick at 2, index 2 becomes 3. The last option is
		// never shifted.
		int max = controller.getOptionCount() - 1;
		if (index < max) {

			if (index >= board[406 + (1 - choiceSlot)])
				index++;

		}

		return index;
	}

	/**
	 * Messages are [value, type]. A b of -1 sends nothing and only polls. Without status bit 512
	 * the state moves to 33 and false is returned. A reply counts only if its type matches t.
	 */
	private boolean exchangeCommand(int t, byte b) {

		if (b != -1) {
			byte[] a = new byte[2];
			a[0] = b;
			a[1] = (byte) t;
			menu.send(a, a.length);
		}

		if ((menu.status & 512) == 0) {
			setState(33);
			return false;
		}

		byte[] a = menu.receive();

		if (a == null || a.length < 2)
			return false;

		switch (a[1]) {
		case 0x1A:
			if (t == 0x1A && a[0] == 1)
				return true;
			break;
		case 0x22:
			if (t == 0x22) {
				// The value is range-checked because refreshLayout indexes moveTable with
				// board[406] and board[407].
				if (a[0] < 0 || a[0] >= moveTable.length)
					return false;

				// canContinue chooses which side's slot the remote value fills.
				if (canContinue)
					board[407] = a[0];
				else
					board[406] = a[0];

				return true;
			}
			break;
		case 0x23:
			if (t == 0x23) {
				if (canContinue)
					board[389] = a[0];
				else
					board[388] = a[0];

				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Layout is four ints, then two booleans. loadState reads them in the same order, so both must
	 * change together.
	 */
	private byte[] saveState() {
		try {
			byteBuffer.reset();
			DataOutputStream dos = new DataOutputStream(byteBuffer);
			dos.writeInt(endIndex);
			dos.writeInt(pendingCommand);
			dos.writeInt(hypeOn);
			dos.writeInt(bonusMode);

			// A pause taken over from the remote side (animationStep 1) is sent as false, so it is
			// not echoed back to the peer that started it.
			if (animationStep == 0)
				dos.writeBoolean(controller.paused);
			else
				dos.writeBoolean(false);

			dos.writeBoolean(animating);

		} catch (Exception ex) {
		}

		return byteBuffer.toByteArray();
	}

	/**
	 * Fields are read in saveState's order. A stream that ends early leaves the later fields
	 * unchanged, because the exception is caught.
	 */
	private void loadState(byte b[]) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(b);
			DataInputStream dis = new DataInputStream(bais);
			savedValue = dis.readInt();
			savedValueB = dis.readInt();
			hitCount = dis.readInt();

			savedTimer = dis.readInt();

			boolean newState = dis.readBoolean();

			// follow the remote side's pause state
			if (newState) {
				if (!controller.paused) {
					animationStep = 1;
					controller.paused = newState;
				}
			} else {
				// Only a pause that came from the remote side is lifted; a pause set locally
				// stays.
				if (controller.paused && animationStep != 0) {
					animationStep = 0;
					controller.paused = newState;
				}
			}

			lastPaused = dis.readBoolean();

			if (lastPaused) {
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Most values go out as 16-bit shorts, so positions and counters must stay within
	 * -32768..32767; 5664 fits. The field order must match loadFullState.
	 */
	private byte[] saveFullState() {
		try {
			byteBuffer.reset();
			DataOutputStream dos = new DataOutputStream(byteBuffer);

			dos.writeShort((short) 0x01);

			dos.writeInt(delayTicks);
			dos.writeShort((short) mode);

			if (animationStep == 0)
				dos.writeBoolean(controller.paused);
			else
				dos.writeBoolean(false);

			dos.writeShort((short) damageTaken);
			dos.writeShort((short) board[23]);
			dos.writeShort((short) board[55]);
			dos.writeShort((short) bestScore);
			dos.writeShort((short) countdown);
			dos.writeShort((short) board[384]);
			dos.writeShort((short) board[385]);
			dos.writeShort((short) attackState[1]);
			dos.writeShort((short) aimAngle[1]);
			dos.writeInt(progress);
			dos.writeShort((short) animState);
			dos.writeShort((short) homeSide);
			dos.writeShort((short) bufferSize);
			dos.writeShort((short) phase);
			dos.writeShort((short) stageIndex);
			dos.writeBoolean(animating);
			dos.writeShort((short) board[390]);
			dos.writeShort((short) board[391]);
			dos.writeInt(bestRank);

			for (int x = 0; x < 22; x++) {
				dos.writeShort((short) board[x + 0]);
				dos.writeShort((short) board[x + 32]);
				dos.writeShort((short) board[x + 192]);
				dos.writeShort((short) board[x + 224]);
				dos.writeShort((short) board[x + 256]);
				dos.writeShort((short) board[x + 288]);
			}

			dos.writeInt(pendingAction);
			dos.writeInt(blinkPhase);
			dos.writeInt(lastSide);
			dos.writeInt(activeUnit);

			// These are cleared after writing, so each sound and blink is sent once and replayed
			// by the receiver in loadFullState.
			pendingAction = -1;
			blinkPhase = 0;

		} catch (Exception ex) {
		}

		return byteBuffer.toByteArray();
	}

	private void loadFullState(byte b[]) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(b);
			DataInputStream dis = new DataInputStream(bais);

			int version = dis.readShort();

			// Buffers with any other version tag are ignored entirely.
			if (version == 0x01) {

				delayTicks = dis.readInt();
				mode = dis.readShort();

				boolean newState = dis.readBoolean();

				// follow the remote side's pause state
				if (newState) {
					if (!controller.paused) {
						animationStep = 1;
						controller.paused = newState;
					}
				} else {
					if (controller.paused && animationStep != 0) {
						animationStep = 0;
						controller.paused = newState;
					}
				}

				damageTaken = dis.readShort();
				board[23] = dis.readShort();
				board[55] = dis.readShort();

				bestScore = dis.readShort();
				countdown = dis.readShort();
				board[384] = dis.readShort();
				board[385] = dis.readShort();
				attackState[1] = dis.readShort();
				aimAngle[1] = dis.readShort();
				progress = dis.readInt();
				animState = dis.readShort();
				homeSide = dis.readShort();
				bufferSize = dis.readShort();
				phase = dis.readShort();

				stageIndex = dis.readShort();

				animating = dis.readBoolean();
				lastPaused = animating;

				if (lastPaused) {
				}

				board[390] = dis.readShort();
				board[391] = dis.readShort();

				bestRank = dis.readInt();

				for (int x = 0; x < 22; x++) {
					board[x + 0] = dis.readShort();
					board[x + 32] = dis.readShort();
					board[x + 192] = dis.readShort();
					board[x + 224] = dis.readShort();
					board[x + 256] = dis.readShort();
					board[x + 288] = dis.readShort();
				}

				pendingAction = dis.readInt();
				blinkPhase = dis.readInt();
				lastSide = dis.readInt();
				activeUnit = dis.readInt();

				if (pendingAction != -1) {
					playSound(pendingAction);
				}

				if (blinkPhase > 0) {
					controller.startBlink(blinkPhase);
				}

				// board[385] picks one of the second side's units (11..21). Only values 0..10 copy
				// that unit into board[22] and board[54].
				if (board[385] >= 0 && board[385] + 11 < 22) {
					board[22] = board[board[385] + 11 + 0];
					board[54] = board[board[385] + 11 + 32];
				}

			}

		} catch (Exception e) {
		}
	}

	private int[] boardData;
	private int entryCount;
	private int colStride;

	private void initBoard() {
		colStride = 5;
		entryCount = 5;

		// entryCount rows of colStride ints, followed by 3 running totals at 25, 26 and 27.
		boardData = new int[entryCount * colStride + 3];

		fillBoard();
	}

	private void fillBoard() {
		int index = 0;

		// Every row starts at 99 with 999 lines, so any entry whose first field is below 99 ranks
		// above it.
		setEntry(index++, 99, 0, 0, 999, 0);
		setEntry(index++, 99, 0, 0, 999, 0);
		setEntry(index++, 99, 0, 0, 999, 0);
		setEntry(index++, 99, 0, 0, 999, 0);
		setEntry(index++, 99, 0, 0, 999, 0);
		addTotals(0, 0, 0);
	}

	// keeps the table ordered; returns the slot used, or -1
	private int insertSorted(int player, int level, int points, int lines, int num) {
		int index = -1;

		// Rows are ordered by first field ascending, then level descending, then points minus
		// lines descending. A tie goes above the older entry. Returns -1 when the entry ranks
		// below every row.
		for (int b = 0; b < entryCount; b++) {
			int e[] = getEntry(b);

			if (player < e[0]) {
				index = b;
				insertAt(index, player, level, points, lines, num);
				break;
			}

			if (player == e[0]) {
				if (level > e[1]) {
					index = b;
					insertAt(index, player, level, points, lines, num);
					break;
				}

				if (level == e[1]) {
					if (points - lines >= e[2] - e[3]) {

						index = b;
						insertAt(index, player, level, points, lines, num);
						break;
					}
				}
			}
		}

		return index;
	}

	private void insertAt(int index, int player, int level, int points, int lines, int num) {
		if (index >= entryCount || index <= -1)
			return;

		// Shifts rows index..entryCount-2 down by one; the last row is dropped.
		for (int b = (entryCount - 2); b >= index; b--) {
			boardData[(b + 1) * colStride + 0] = boardData[b * colStride + 0];
			boardData[(b + 1) * colStride + 1] = boardData[b * colStride + 1];
			boardData[(b + 1) * colStride + 2] = boardData[b * colStride + 2];
			boardData[(b + 1) * colStride + 3] = boardData[b * colStride + 3];
			boardData[(b + 1) * colStride + 4] = boardData[b * colStride + 4];
		}

		setEntry(index, player, level, points, lines, num);

	}

	private void addTotals(int l, int t, int s) {
		boardData[entryCount * colStride] += l;
		boardData[entryCount * colStride + 1] += t;
		boardData[entryCount * colStride + 2] += s;

	}

	/**
	 * Returns a new array, or null for an index outside 0..entryCount-1.
	 */
	public int[] getEntry(int index) {
		if (index >= 0 && index < entryCount) {
			int e[] = new int[colStride];
			e[0] = boardData[index * colStride + 0];
			e[1] = boardData[index * colStride + 1];
			e[2] = boardData[index * colStride + 2];
			e[3] = boardData[index * colStride + 3];
			e[4] = boardData[index * colStride + 4];
			return e;
		}
		return null;

	}

	public void setEntry(int indx, int player, int level, int points, int lines, int num) {
		if (indx >= 0 && indx < entryCount) {
			boardData[indx * colStride + 0] = player;
			boardData[indx * colStride + 1] = level;
			boardData[indx * colStride + 2] = points;
			boardData[indx * colStride + 3] = lines;
			boardData[indx * colStride + 4] = num;
		}
	}

	private ByteArrayOutputStream byteBuffer = null;

	public boolean canContinue = true;
	private Menu menu = null;

}
