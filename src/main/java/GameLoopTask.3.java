import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.TimerTask;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Timer task holding match, league and option state, persisted to the RMS stores "options",
 * "league" and "single". Each store is kept at one record, and every reader must consume fields in
 * exactly the order its writer emits them.
 */
public class GameLoopTask extends TimerTask {
   public boolean soundEnabled;
   private int delayCounter;
   private int[] pendingPair = {0, 0};
   public int[] attackState = {0, 0};
   public int[] aimAngle = {0, 0};
   int[] order = {6, 7, 0, 1, 2, 3, 4, 5};
   private Board controller;
   private boolean loadFailed;
   public int chosenSlot;
   public int mode;
   public int cursorY2;
   public int menuSelection;
   public int teamSelection;
   public int opponentSelection;
   public int lastSide;
   public int countdown;
   public int bestScore;
   public int activeIndex;
   public int frameCounter;
   public int homeSide;
   public int tickCount;
   public int phaseStep;
   public int bestRank;
   public int activeSlots;
   public int bonusPoints;
   public int phase;
   public int flipIndex;
   public int difficulty;
   public int animState;
   public int pendingIndex;
   public int damageTaken;
   public int[] board;
   public int[] cardValues;
   public int[] pointsTotal;
   private int coins;
   private int rank;
   private int averageScore;
   private int fitness;
   private int cursorSlot;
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
   private int animValue;
   private int animDelay;
   private int bufferSize;
   private int kindIndex;
   private int aimY;
   private int attackTimer;
   private int endIndex;
   private int scrollPosition;
   private int stepCount;
   private int accumTick;
   private int anchorY;
   private int levelIndex;
   private int ballCount;
   private int difficultyLevel;
   private int clearedLines;
   private int doubleFlag;
   private int hasLeagueSave;
   private int[] boardData;
   private int entryCount;
   private int colStride;
   private Random random;
   private Thread worker;
   public boolean autoPlay;

   /**
    * Sets each flag to 1 only when the store holds at least one record. A flag stays 0 if the
    * store is empty or an RMS call throws.
    */
   private void checkSaveSlots() {
      this.hasLeagueSave = 0;
      this.doubleFlag = 0;

      RecordEnumeration enumeration;
      RecordStore store;
      try {
         // Passing true creates the store if it is absent, so this check never fails merely
         // because nothing was saved yet.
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
            this.doubleFlag = 1;
         }

         enumeration.destroy();
         store.closeRecordStore();
      } catch (Exception ignored) {
      }
   }

   /**
    * Clears the flag before touching the store, so it reads 0 even if the delete throws.
    */
   private void clearHighlight() {
      this.hasLeagueSave = 0;

      try {
         RecordStore store = RecordStore.openRecordStore("league", true);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
         if (enumeration.numRecords() != 0) {
            // Only the first record the enumeration returns is deleted.
            store.deleteRecord(enumeration.nextRecordId());
         }

         enumeration.destroy();
         store.closeRecordStore();
      } catch (Exception ignored) {
      }
   }

   /**
    * Replaces the single options record. Layout: one boolean, eight ints, then entryCount *
    * colStride + 3 ints of boardData.
    */
   public void saveOptions() {
      try {
         RecordStore store = RecordStore.openRecordStore("options", true);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
         if (enumeration.numRecords() != 0) {
            // The old record is deleted before the new one is added, so loadOptions, which reads
            // the first record, finds this one.
            store.deleteRecord(enumeration.nextRecordId());
         }

         enumeration.destroy();
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteStream);
         out.writeBoolean(this.soundEnabled);
         out.writeInt(this.difficultyLevel);
         out.writeInt(this.coins);
         out.writeInt(this.rank);
         out.writeInt(this.levelIndex);
         out.writeInt(this.flipIndex);
         out.writeInt(this.clearedLines);
         out.writeInt(this.bonusPoints);
         out.writeInt(this.difficulty);

         // The count depends on entryCount and colStride, which must be the same at load time or
         // every later int shifts. For example, 10 entries with stride 4 write 43 ints, and the
         // record is 33 + 4 * 43 = 205 bytes.
         for(int i = 0; i < this.entryCount * this.colStride + 3; ++i) {
            out.writeInt(this.boardData[i]);
         }

         byte[] data = byteStream.toByteArray();
         store.addRecord(data, 0, data.length);
         byteStream.close();
         store.closeRecordStore();
      } catch (Exception ignored) {
      }
   }

   /**
    * Reads the options record written by saveOptions, field for field in the same order.
    */
   public void loadOptions() {
      try {
         // Passing false makes a missing store throw, which routes a first run into the defaults
         // below.
         RecordStore store = RecordStore.openRecordStore("options", false);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
         // Throws on an empty store, which also ends in the defaults.
         byte[] data = enumeration.nextRecord();
         enumeration.destroy();
         store.closeRecordStore();
         ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(byteStream);
         this.soundEnabled = in.readBoolean();
         this.difficultyLevel = in.readInt();
         this.coins = in.readInt();
         this.rank = in.readInt();
         this.levelIndex = in.readInt();
         this.flipIndex = in.readInt();
         this.clearedLines = in.readInt();
         this.bonusPoints = in.readInt();
         this.difficulty = in.readInt();

         for(int i = 0; i < this.entryCount * this.colStride + 3; ++i) {
            this.boardData[i] = in.readInt();
         }

         byteStream.close();
         this.loadFailed = false;
      } catch (Exception e) {
         // no stored options yet: fall back to defaults
         this.soundEnabled = true;
         // Only these scalars are reset. boardData keeps its prior contents, or the ints already
         // read before a mid-record failure.
         this.difficultyLevel = 0;
         this.coins = 0;
         this.rank = 0;
         this.levelIndex = 1;
         this.flipIndex = 1;
         this.clearedLines = 0;
         this.bonusPoints = 1;
         this.difficulty = 1;
         this.loadFailed = true;
      }

   }

   /**
    * Rewrites the league record. The header and eight team rows come first, then the match block
    * only while phaseStep > 0. Without a match the record is 245 bytes; with one it is 1465.
    */
   public void advanceFrame2() {
      try {
         RecordStore store = RecordStore.openRecordStore("league", true);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
         if (enumeration.numRecords() != 0) {
            store.deleteRecord(enumeration.nextRecordId());
         }

         enumeration.destroy();
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteStream);
         out.writeInt(this.comboCount);
         out.writeInt(this.phaseStep);
         out.writeInt(this.ballCount);
         out.writeInt(this.levelIndex);
         out.writeBoolean(this.autoPlay);
         out.writeInt(this.cursorSlot);
         out.writeInt(this.averageScore);
         out.writeInt(this.chosenSlot);
         // The header order here differs from the "single" record, so each must be changed only
         // together with its own reader in loadLeague.
         out.writeInt(this.board[406]);
         out.writeInt(this.board[407]);
         out.writeInt(this.board[388]);
         out.writeInt(this.board[389]);
         out.writeInt(this.board[400]);
         out.writeInt(this.board[401]);

         int i;
         // Per team i, this writes six ints in this order: two board slots, the rank entry, league
         // points, accumulated own score, and pointsTotal[i]. playRound fills these slots.
         for(i = 0; i < 8; ++i) {
            out.writeInt(this.board[408 + i]);
            out.writeInt(this.board[458 + i]);
            out.writeInt(this.board[474 + i]);
            out.writeInt(this.board[442 + (i + i + 0)]);
            out.writeInt(this.board[442 + (i + i + 1)]);
            out.writeInt(this.pointsTotal[i * 1]);
         }

         // a match in progress is stored along with the table
         if (this.phaseStep > 0) {
            // This 41-int block plus the 12 x 22 grid is the same sequence drawScreen writes and
            // both match loaders read. All four copies must stay in step.
            out.writeInt(this.board[390]);
            out.writeInt(this.board[391]);
            out.writeInt(this.cursorY2);
            out.writeInt(this.mode);
            out.writeInt(this.homeSide);
            out.writeInt(this.animValue);
            out.writeInt(this.animDelay);
            out.writeInt(this.animState);
            out.writeInt(this.bufferSize);
            out.writeInt(this.phase);
            out.writeInt(this.assists);
            out.writeInt(this.flashLimit);
            out.writeInt(this.damageTaken);
            out.writeInt(this.cursorX);
            out.writeInt(this.cursorY);
            out.writeInt(this.cards);
            out.writeInt(this.cursorIndex);
            out.writeInt(this.lastFiredSide);
            out.writeInt(this.injuries);
            out.writeInt(this.attackState[0]);
            out.writeInt(this.attackState[1]);
            out.writeInt(this.aimAngle[0]);
            out.writeInt(this.aimAngle[1]);
            out.writeInt(this.bestScore);
            out.writeInt(this.countdown);
            out.writeInt(this.activeIndex);
            out.writeInt(this.crosses);
            out.writeInt(this.frameCounter);
            out.writeInt(this.lastSide);
            out.writeInt(this.activeUnit);
            out.writeInt(this.board[384]);
            out.writeInt(this.board[385]);
            out.writeInt(this.board[392]);
            out.writeInt(this.board[393]);
            out.writeInt(this.board[394]);
            out.writeInt(this.board[395]);
            out.writeInt(this.kindIndex);
            out.writeInt(this.dribbles);
            out.writeInt(this.activeSlots);
            out.writeInt(this.bestRank);
            out.writeInt(this.fitness);

            // Twelve rows at stride 32, of which only the first 22 slots of each row are stored.
            // Slots 22 to 31 of each row are not kept.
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
         // Set only after addRecord succeeded. Any earlier exception leaves the flag as it was.
         this.hasLeagueSave = 1;
      } catch (Exception ignored) {
      }

   }

   /**
    * Restores the league record. Whether the match block is read depends on the in-memory
    * phaseStep before loading as well as on the stored one.
    */
   public void loadLeague() {
      try {
         RecordStore store = RecordStore.openRecordStore("league", false);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
         byte[] data = enumeration.nextRecord();
         enumeration.destroy();
         store.closeRecordStore();
         ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(byteStream);
         // Captured before the stored phaseStep overwrites it, because the branch below needs both
         // values.
         int previousPhaseStep = this.phaseStep;
         this.comboCount = in.readInt();
         this.phaseStep = in.readInt();
         this.ballCount = in.readInt();
         this.levelIndex = in.readInt();
         this.autoPlay = in.readBoolean();
         this.cursorSlot = in.readInt();
         this.averageScore = in.readInt();
         this.chosenSlot = in.readInt();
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
            this.pointsTotal[i * 1] = in.readInt();
         }

         // With no match in memory but one stored, phaseStep becomes 3 and the stored match block
         // is left unread. If the stored phaseStep is 0, no block was written and none is read.
         if (previousPhaseStep == 0 && this.phaseStep > 0) {
            this.phaseStep = 3;
         } else if (previousPhaseStep > 0 && this.phaseStep > 0) {
            // A match exists both in memory and on record, so the block is read and phaseStep
            // becomes 1.
            this.phaseStep = 1;
            this.board[390] = in.readInt();
            this.board[391] = in.readInt();
            this.cursorY2 = in.readInt();
            this.mode = in.readInt();
            this.homeSide = in.readInt();
            this.animValue = in.readInt();
            this.animDelay = in.readInt();
            this.animState = in.readInt();
            this.bufferSize = in.readInt();
            this.phase = in.readInt();
            this.assists = in.readInt();
            this.flashLimit = in.readInt();
            this.damageTaken = in.readInt();
            this.cursorX = in.readInt();
            this.cursorY = in.readInt();
            this.cards = in.readInt();
            this.cursorIndex = in.readInt();
            this.lastFiredSide = in.readInt();
            this.injuries = in.readInt();
            this.attackState[0] = in.readInt();
            this.attackState[1] = in.readInt();
            this.aimAngle[0] = in.readInt();
            this.aimAngle[1] = in.readInt();
            this.bestScore = in.readInt();
            this.countdown = in.readInt();
            this.activeIndex = in.readInt();
            this.crosses = in.readInt();
            this.frameCounter = in.readInt();
            this.lastSide = in.readInt();
            this.activeUnit = in.readInt();
            this.board[384] = in.readInt();
            this.board[385] = in.readInt();
            this.board[392] = in.readInt();
            this.board[393] = in.readInt();
            this.board[394] = in.readInt();
            this.board[395] = in.readInt();
            this.kindIndex = in.readInt();
            this.dribbles = in.readInt();
            this.activeSlots = in.readInt();
            this.bestRank = in.readInt();
            this.fitness = in.readInt();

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

         // tickCount 1 makes the next playRound settle a league round. Single-game loads set it to
         // 0 instead.
         this.tickCount = 1;
         this.accumTick = 0;
         this.anchorY = 0;
         this.pendingPair[0] = 0;
         this.pendingPair[1] = 0;
         this.endIndex = 0;
         this.aimY = 0;
         this.attackTimer = 0;
         byteStream.close();
         this.loadFailed = false;
      } catch (Exception e) {
         // Fields read before the failure keep their new values; nothing is rolled back.
         this.loadFailed = true;
      }

   }

   /**
    * Clears the flag first so it is 0 even when the store cannot be opened.
    */
   private void deleteSingleSave() {
      this.doubleFlag = 0;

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
    * Rewrites the "single" record: a 37-byte header followed by the 1220-byte match block, 1257
    * bytes in total.
    */
   public void drawScreen() {
      try {
         RecordStore store = RecordStore.openRecordStore("single", true);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
         if (enumeration.numRecords() != 0) {
            store.deleteRecord(enumeration.nextRecordId());
         }

         enumeration.destroy();
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteStream);
         // The header holds six board ints, then levelIndex, ballCount, comboCount and autoPlay.
         // loadSingleProgress and restoreSingleGame read it in this same order.
         out.writeInt(this.board[406]);
         out.writeInt(this.board[407]);
         out.writeInt(this.board[400]);
         out.writeInt(this.board[401]);
         out.writeInt(this.board[388]);
         out.writeInt(this.board[389]);
         out.writeInt(this.levelIndex);
         out.writeInt(this.ballCount);
         out.writeInt(this.comboCount);
         out.writeBoolean(this.autoPlay);
         out.writeInt(this.board[390]);
         out.writeInt(this.board[391]);
         out.writeInt(this.cursorY2);
         out.writeInt(this.mode);
         out.writeInt(this.homeSide);
         out.writeInt(this.animValue);
         out.writeInt(this.animDelay);
         out.writeInt(this.animState);
         out.writeInt(this.bufferSize);
         out.writeInt(this.phase);
         out.writeInt(this.assists);
         out.writeInt(this.flashLimit);
         out.writeInt(this.damageTaken);
         out.writeInt(this.cursorX);
         out.writeInt(this.cursorY);
         out.writeInt(this.cards);
         out.writeInt(this.cursorIndex);
         out.writeInt(this.lastFiredSide);
         out.writeInt(this.injuries);
         out.writeInt(this.attackState[0]);
         out.writeInt(this.attackState[1]);
         out.writeInt(this.aimAngle[0]);
         out.writeInt(this.aimAngle[1]);
         out.writeInt(this.bestScore);
         out.writeInt(this.countdown);
         out.writeInt(this.activeIndex);
         out.writeInt(this.crosses);
         out.writeInt(this.frameCounter);
         out.writeInt(this.lastSide);
         out.writeInt(this.activeUnit);
         out.writeInt(this.board[384]);
         out.writeInt(this.board[385]);
         out.writeInt(this.board[392]);
         out.writeInt(this.board[393]);
         out.writeInt(this.board[394]);
         out.writeInt(this.board[395]);
         out.writeInt(this.kindIndex);
         out.writeInt(this.dribbles);
         out.writeInt(this.activeSlots);
         out.writeInt(this.bestRank);
         out.writeInt(this.fitness);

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
         // Set only after the record was stored.
         this.doubleFlag = 1;
      } catch (Exception ignored) {
      }

   }

   /**
    * Reads only the 37-byte header and ignores the match block that follows.
    */
   public void loadSingleProgress() {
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
         this.levelIndex = in.readInt();
         this.ballCount = in.readInt();
         this.comboCount = in.readInt();
         this.autoPlay = in.readBoolean();
         // tickCount 0 means a later playRound deletes the single save instead of settling a
         // league round.
         this.tickCount = 0;
         byteStream.close();
         this.loadFailed = false;
      } catch (Exception e) {
         this.loadFailed = true;
      }

   }

   /**
    * Reads the full "single" record: the header, the 41-int match block and the 12 x 22 grid, in
    * drawScreen's order.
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
         this.levelIndex = in.readInt();
         this.ballCount = in.readInt();
         this.comboCount = in.readInt();
         this.autoPlay = in.readBoolean();
         this.board[390] = in.readInt();
         this.board[391] = in.readInt();
         this.cursorY2 = in.readInt();
         this.mode = in.readInt();
         this.homeSide = in.readInt();
         this.animValue = in.readInt();
         this.animDelay = in.readInt();
         this.animState = in.readInt();
         this.bufferSize = in.readInt();
         this.phase = in.readInt();
         this.assists = in.readInt();
         this.flashLimit = in.readInt();
         this.damageTaken = in.readInt();
         this.cursorX = in.readInt();
         this.cursorY = in.readInt();
         this.cards = in.readInt();
         this.cursorIndex = in.readInt();
         this.lastFiredSide = in.readInt();
         this.injuries = in.readInt();
         this.attackState[0] = in.readInt();
         this.attackState[1] = in.readInt();
         this.aimAngle[0] = in.readInt();
         this.aimAngle[1] = in.readInt();
         this.bestScore = in.readInt();
         this.countdown = in.readInt();
         this.activeIndex = in.readInt();
         this.crosses = in.readInt();
         this.frameCounter = in.readInt();
         this.lastSide = in.readInt();
         this.activeUnit = in.readInt();
         this.board[384] = in.readInt();
         this.board[385] = in.readInt();
         this.board[392] = in.readInt();
         this.board[393] = in.readInt();
         this.board[394] = in.readInt();
         this.board[395] = in.readInt();
         this.kindIndex = in.readInt();
         this.dribbles = in.readInt();
         this.activeSlots = in.readInt();
         this.bestRank = in.readInt();
         this.fitness = in.readInt();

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

         // The same transient fields loadLeague clears are reset here, but tickCount is 0 rather
         // than 1.
         this.tickCount = 0;
         this.accumTick = 0;
         this.anchorY = 0;
         this.pendingPair[0] = 0;
         this.pendingPair[1] = 0;
         this.endIndex = 0;
         this.aimY = 0;
         this.attackTimer = 0;
         byteStream.close();
         this.loadFailed = false;
      } catch (Exception e) {
         this.loadFailed = true;
      }

   }

   /**
    * When tickCount is 1, settles one league round. Team 0's and its opponent's scores come from
    * board[390] and board[391], and the other six teams get random scores. The table is then
    * re-ranked and a worker thread is started.
    */
   private void playRound() {
      // Incrementing first means cursorSlot 7 maps back to fixture row 0. Fixture rows repeat
      // every 7 rounds, as 8 teams need.
      if (this.tickCount == 1) {
         ++this.cursorSlot;
         if (this.board[390] > this.board[391]) {
            // The new value is a quarter of the old value plus three quarters of the higher match
            // score. For example, old 4 with scores 6 and 2 gives (4 + 18) / 4 = 5.
            this.averageScore = (this.averageScore + this.board[390] * 3) / 4;
         } else {
            this.averageScore = (this.averageScore + this.board[391] * 3) / 4;
         }

         // The floor of 3 keeps the modulus below above zero, so random scores are at least 0 to
         // 2.
         if (this.averageScore < 3) {
            this.averageScore = 3;
         }

         // Team 0's round score is board[390] and its running own-score total is board[443].
         this.board[458] = this.board[390];
         this.board[443] += this.board[390];
         // Each fixture row holds 8 team numbers in four pairs. Position 1 is taken as team 0's
         // opponent.
         int opponent = this.cardValues[455 + (this.cursorSlot % 7 * 8 + 1)];
         this.board[458 + opponent] = this.board[391];
         this.board[442 + (opponent * 2 + 1)] += this.board[391];

         // random scores for the other teams of this round
         int team;
         int first;
         for(team = 1; team < 8; ++team) {
            if (team != opponent) {
               // Masking the sign bit keeps the value non-negative, so the score lies in 0 to
               // averageScore - 1.
               this.board[458 + team] = (this.random.nextInt() & Integer.MAX_VALUE) % this.averageScore;
               this.board[442 + (team + team + 1)] += this.board[458 + team];
            }
         }

         // A win adds 3 league points and a draw adds 1. Each side's pointsTotal gathers the
         // opponent's score, so own total minus pointsTotal is the score difference.
         for(team = 0; team < 4; ++team) {
            first = this.cardValues[455 + (this.cursorSlot % 7 * 8 + team + team + 0)];
            int second = this.cardValues[455 + (this.cursorSlot % 7 * 8 + team + team + 1)];
            int firstScore = this.board[458 + first];
            int secondScore = this.board[458 + second];
            this.pointsTotal[first * 1] += secondScore;
            this.pointsTotal[second * 1] += firstScore;
            if (firstScore > secondScore) {
               this.board[442 + (first + first + 0)] += 3;
               this.board[442 + (second + second + 0)] += 0;
            } else if (firstScore < secondScore) {
               this.board[442 + (first + first + 0)] += 0;
               this.board[442 + (second + second + 0)] += 3;
            } else {
               this.board[442 + (first + first + 0)] += 1;
               this.board[442 + (second + second + 0)] += 1;
            }
         }

         // Marks all eight teams as unranked. A slot becomes -1 once its team has been placed.
         for(team = 0; team < 8; ++team) {
            this.board[466 + team] = team;
         }

         // rank the table by points, then by goal difference
         for(team = 0; team < 8; ++team) {
            // Starting at -1 makes any unplaced team with 0 or more points win the first
            // comparison.
            first = -1;
            int bestDifference = -999999;
            int bestTeam = 0;

            for(int candidate = 0; candidate < 8; ++candidate) {
               if (this.board[466 + candidate] > -1) {
                  if (this.board[442 + (candidate + candidate + 0)] > first) {
                     first = this.board[442 + (candidate + candidate + 0)];
                     bestDifference = this.board[442 + (candidate + candidate + 1)] - this.pointsTotal[candidate * 1];
                     bestTeam = candidate;
                  } else if (this.board[442 + (candidate + candidate + 0)] == first && this.board[442 + (candidate + candidate + 1)] - this.pointsTotal[candidate * 1] > bestDifference) {
                     bestDifference = this.board[442 + (candidate + candidate + 1)] - this.pointsTotal[candidate * 1];
                     bestTeam = candidate;
                  }
               }
            }

            // Removing the pick from later passes makes this a selection sort. board[474 + k] ends
            // as the team in place k.
            this.board[466 + bestTeam] = -1;
            this.board[474 + team] = bestTeam;
         }

         // Priority 5 is Thread.NORM_PRIORITY. The round is settled before the thread starts, so
         // the thread sees the new table.
         this.worker = new Thread(new ActionRunnable(this, this.controller, -2));
         this.worker.setPriority(5);
         this.worker.start();
      } else if (this.tickCount == 0 && this.doubleFlag == 1) {
         // tickCount 0 with a stored single game means the single save is discarded here.
         this.deleteSingleSave();
      }

   }

   /**
    * Drops references to the first 192 frames of each sprite array so they can be collected. Every
    * array must have at least 192 entries.
    */
   private void resetBoard() {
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

      // -1 marks no pending sprite. Resetting it after the release stops a second call from
      // releasing the same index again.
      if (this.pendingIndex != -1) {
         this.controller.releaseSprite(this.pendingIndex);
         this.pendingIndex = -1;
      }

   }
}
