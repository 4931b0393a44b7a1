package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Registered as the purchase screen's listener in state 28, so a finished or failed purchase comes
 * back through onPayResult on this object.
 */
public final class GameEngine implements PayCallback {
    /**
     * Intro step counter for state 5: confirm keys raise it by one and back keys set it to 2, and
     * gameplay keys take effect only once it is 2.
     */
    public byte phase = 0;
    /**
     * Ticks of invincibility, set to 480 by a paid revive. While it is nonzero in state 5 the
     * hero's energy is refilled every tick, enemy hits cost no hp and the special attack costs no
     * energy; a lost task (battleResult 3) zeroes it.
     */
    public int invincibleTimer = 0;
    public game.GameScreen canvas;
    /**
     * Ticks since the current state was entered. changeState and applyPendingState zero it, and
     * updateGame increments it before the per-state work, so that work sees 1 on its first tick.
     */
    public int tick = -1;
    /**
     * Free-running tick count. It starts at -1, so the first increment yields 0 and clears
     * comboCount at once; after that comboCount is cleared every 100 ticks.
     */
    private int tickCount = -1;
    private Random random = null;
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    /**
     * Last pressed key code, or -1 for none. State 5 reads it every tick for movement and attacks,
     * while the menu handling takes it only once per press.
     */
    private int pressedKey = 0;
    /**
     * keyHeld and keyFresh together let updateGame handle a press once: pressKey sets both, the
     * menu handler clears keyFresh after reading the key, and releaseKey clears both.
     */
    private boolean keyHeld = false;
    private boolean keyFresh = true;
    // music id played for each game state
    private byte[] stateMusic = {-1, -1, 4, 4, -1, -1, -1, -1, 4, -1, 2, -1, -1, 4, -1, 4, 4, 4, -1, 4, 4, 4, 4, 4,
            -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Track now loaded, or -1. stopMusic resets it to -1 so the next comparison in updateGame
     * loads a track again.
     */
    private byte currentMusic = -1;
    /**
     * Track used in state 5 on chapters other than a task's last one; enterStage sets it to 6 when
     * a task starts.
     */
    private byte stageMusic = 6;
    public int state = 0;
    /**
     * State to return to on back in the volume, help and purchase screens. changeState records the
     * old state here unless leaving state 7, and applyPendingState unless leaving resumeState.
     */
    private int previousState = -1;
    /**
     * Target of a deferred changeState request, committed by applyPendingState.
     */
    private int pendingState = -1;
    /**
     * State that state 7 returns to on key 4.
     */
    public int resumeState = -1;
    /**
     * Main menu entries are state numbers handed to changeState, except 27, which stops the
     * canvas; 13 (new game) and 5 (continue) get extra checks when no save exists.
     */
    private byte[] menuItems = {13, 5, 17, 21, 16, 27};
    private byte menuIndex = 0;
    /**
     * Copy of menuIndex that state 2 updates only when the slide is idle or one step from its
     * target.
     */
    public byte menuFlag = 0;
    /**
     * Pause menu entries for state 6. Entry 0 opens the purchase choice instead of changing state,
     * 15 asks for a quit confirmation, and back goes to entry 1, state 5.
     */
    private byte[] subMenuItems = {29, 5, 17, 21, 15};
    public int subMenuIndex = 0;
    private Player player;
    private boolean soundEnabled = true;
    /**
     * Volume from 0 to 5; the player receives volumeLevel * 20, so level 2 sets 40 on the 0 to 100
     * VolumeControl scale.
     */
    public int volumeLevel = 2;
    private VolumeControl volumeControl;
    public Unit hero;
    public Unit[] enemies;
    // AI modes an enemy of each kind picks from at random
    private byte[][] enemyAiModes = {{1, 1, 0, 2, 2, 2, 0, 0, 0, 0}, {1, 1, 0, 2, 2, 5, 5, 2, 3, 0},
            {1, 1, 1, 5, 2, 2, 2, 2, 2, 5}, {1, 2, 5, 2, 1, 2, 2, 1, 5, 2}, {1, 1, 2, 5, 2, 2, 2, 1, 2, 5},
            {1, 1, 1, 5, 2, 2, 2, 2, 2, 5}, {2, 5, 1, 2, 1, 2, 2, 2, 5, 1}};
    // horizontal and vertical distance at which an enemy of each kind attacks
    private byte[][] attackRanges = {new byte[0], new byte[0], {20, 6}, {20, 6}, {120, 6}, {40, 8}};
    /**
     * Camera offset added to world coordinates. Each tick in state 5 it centres the hero and is
     * then clamped between minCameraX and 0; with the 176-pixel screen and the 256-pixel world,
     * minCameraX is -80.
     */
    public int cameraX = 0;
    public int cameraY = 0;
    private int minCameraX = 0;
    private int minCameraY = 0;
    /**
     * Loader scripts indexed by scriptIndex; state 1 runs one byte of the chosen script per tick,
     * and playScript rewrites bytes of scripts 4 and 5 before running them.
     */
    public byte[][] scripts = null;
    public byte scriptIndex = 0;
    /**
     * State entered once the running script has no bytes left.
     */
    private int scriptNextState = 15;
    /**
     * Area number: 1 is the town with the three stalls, 2 and up are the waves of the current
     * task, and the first value of a task's stageWaves row is its last chapter.
     */
    public int chapter = 1;
    /**
     * Hits the hero has taken since the last clear; the third one sends the hero into state 6
     * instead of 5 and clears the count.
     */
    private int comboCount = 0;
    /**
     * Deferred switch progress: changeState(.., 0) sets 1, and applyPendingState applies the
     * switch at 2 and moves it to 3. While it is above 0, keys are ignored, changeState drops new
     * requests and updateBattleLogic skips its popup and result checks.
     */
    public int transitionState = 0;
    public int transitionFrame = 0;
    /**
     * Open resource stream while a loader reads a file's header and body; it is closed and cleared
     * as soon as the body is buffered.
     */
    private DataInputStream resourceStream = null;
    /**
     * Index of the enemy involved in the latest hit, -1 when none; cleared when that enemy's death
     * countdown runs.
     */
    public int targetEnemy = -1;
    /**
     * Hero states counted as attacks; a hit taken outside them also clears pressedKey so held
     * movement stops.
     */
    private int[] attackStates = {2, 3, 4};
    /**
     * Number of attack animations per npc index, set by loadNpcData and used to limit hero combo
     * chains and enemy attack picks.
     */
    private byte[] attackCounts = null;
    /**
     * Enemy states in which updateEnemies turns the enemy to face the hero on the first step of
     * the animation.
     */
    private int[] hurtStates = {5, 5, 6};
    public int taskPage = 0;
    public int taskCategory = 0;
    public int taskSelection = 0;
    /**
     * Six shorts per npc index and attack animation (2, 3, 4), at offset (index * 3 + slot) * 6;
     * filled by buildNpcBounds.
     */
    private short[] npcBounds;
    /**
     * Shared handle for both record stores; each save method opens it, works and closes it in a
     * finally block.
     */
    private RecordStore recordStore;
    /**
     * savedHp through savedLevel mirror fields of the save record written by writeSave and read
     * back by loadSave.
     */
    private int savedHp = 0;
    /**
     * Money, floored at 0 whenever the save is written.
     */
    public int money = 500;
    /**
     * Charge count that hero kind 1 needs above 0 to open an attack combo, unless rule 10 is
     * active in a task. It is saved; under rule 10 each kind-1 attack reaching step 3 of state 2
     * adds one, and the value held at task start is restored after a win.
     */
    public byte chargeTimer = 0;
    private int savedAttack = 0;
    private int savedDefense = 1;
    private int savedX = 0;
    private int savedY = 0;
    private int savedChapter = -1;
    /**
     * Active task, -1 when none. It indexes stageWaves, stageRules, stageProgress and stageInfo,
     * and task 55 counts as the final one.
     */
    public int stageIndex = -1;
    /**
     * Start area for setupStage: 1 the town (chapter 1), 2 chapter 9, 0 chapter 0. Value 1 also
     * blocks stall use in chapter 9 and value 2 in chapter 1.
     */
    private byte savedWeapon = 1;
    private byte savedArmor = 41;
    /**
     * Difficulty of the current task, 0 to 2; it picks the {0, 5, 8} bonus in recalcStats, the
     * reward and deposit rates, and which of the three taskCounts entries grows.
     */
    private byte savedLevel = 0;
    /**
     * Per task: -1 locked, 0 open, above 0 the number of clears.
     */
    public int[] stageProgress = null;
    /**
     * Three clear counters per task, one per difficulty, at stageIndex * 3 + savedLevel.
     */
    public int[] taskCounts = null;
    /**
     * Ten pairs: stats[2k] is a level and stats[2k + 1] the progress toward it. Hits raise the
     * progress of pairs 0, 1, 4 and 5 by hero kind, the shop raises levels, stats[2] sets
     * attackPower and stats[14] the hero's max hp.
     */
    public int[] stats = null;
    public boolean canMove = true;
    public byte shopIndex = 0;
    /**
     * Per shop item, whether it can be bought; shopPrices holds its price, both rebuilt by
     * initShop.
     */
    public boolean[] shopAvailable = null;
    public int[] shopPrices = null;
    private int[] shopCosts = null;
    /**
     * hpTable, moneyTable and dropTable are indexed by unit level with slot 0 reserved for the
     * hero; damageTable rows are indexed by unit kind with one column per subType.
     */
    private int[] hpTable;
    private int[] moneyTable;
    private int[] dropTable;
    private int[][] damageTable;
    private byte activeEffects = 0;
    /**
     * Fixed pool of 30 effects; a slot is in use while its free flag is false.
     */
    private Effect[] effects;
    /**
     * Slide animation: transitionPos moves one step per tick toward transitionTarget, and
     * transitioning clears when they meet.
     */
    public boolean transitioning = false;
    public byte transitionPos = 0;
    private byte transitionTarget = 0;
    public boolean alertStatus = false;
    /**
     * Stall trigger rows in the town: stall id, left, top, right, bottom and a 0 to 2 value
     * derived from the id; null in task chapters.
     */
    public short[][] enemySpawns;
    /**
     * Row of enemySpawns whose area contains the hero, or -1.
     */
    public byte targetIndex = -1;
    /**
     * Pool slot of the marker shown above the stall the hero stands in, or -1.
     */
    private byte effectIndex = -1;
    /**
     * Set each tick when any live, visible enemy has behavior 2; a change starts the alert slide
     * in updateBattleLogic.
     */
    public boolean enemyInRange = false;
    private boolean prevEnemyInRange = false;
    public byte statusTab = 0;
    /**
     * stageReady, stageStarted, inBattle and battleTimer gate the start of a chapter: input, enemy
     * AI and the right-edge exit run only while inBattle is set, which state 5 turns on after a
     * six-tick wait.
     */
    private boolean stageReady = false;
    private boolean stageStarted = false;
    public boolean inBattle = false;
    public byte battleTimer;
    /**
     * True while the difficulty choice is shown on the task map.
     */
    public boolean selecting = false;
    public byte selectionDelay = 0;
    public boolean eventsLoaded = false;
    /**
     * Display state per task, rebuilt by updateUnlocks.
     */
    public byte[] taskStates;
    /**
     * Difficulty cursor on the task map, 0 to 2.
     */
    public byte difficulty = 0;
    /**
     * statFormula(10, stats[2] + 1), which works out to stats[2] + 6.
     */
    public byte attackPower = 6;
    /**
     * Notice on screen, or -1; with the default messageDuration of 32 a notice stays for 33 ticks.
     */
    public byte messageIndex = -1;
    public byte messageTimer = 0;
    public byte messageDuration = 32;
    /**
     * Queue of up to nine pending notice ids, -1 for empty, shown one at a time by updateGame.
     */
    private byte[] effectQueue = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    public boolean inStage = false;
    /**
     * Outcome of the running task: 0 undecided, 2 won, 3 lost; any value above 1 starts the end
     * sequence.
     */
    private byte battleResult = 0;
    /**
     * One flag per rule id from stageRules; goalTargets and goalValues hold that rule's parameter
     * and limit, and goalProgress is one counter shared by the counting rules.
     */
    public boolean[] goalFlags = {false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false, false, false, false};
    public int goalProgress = 0;
    public int[] goalTargets;
    public int[] goalValues;
    /**
     * Charge count saved when a rule-10 task starts, restored on a win.
     */
    private byte savedChargeTimer = 0;
    private boolean hasBonus = false;
    public boolean showLabels = false;
    /**
     * Reward breakdown of the last won task, null otherwise; updateBattleLogic fills it.
     */
    public int[] battleReward = null;
    private boolean enemyHasRage = false;
    /**
     * Saved counters of how often the task map was opened with savedWeapon 1 (winCount) or another
     * value (loseCount).
     */
    private int winCount = 0;
    private int loseCount = 0;
    private boolean hasFlag = false;
    /**
     * Whether a save has been made; without it the continue entry only shows a notice.
     */
    public boolean hasSaved = false;
    /**
     * False while the end-of-task sequence runs; cleared when a result is first seen, and set
     * again when stunTimer has run out or a new area is entered.
     */
    private boolean canRespawn = true;
    /**
     * Ticks left in the end-of-task pause, starting at 80; enemies stand idle, collisions are
     * skipped and the hero cannot walk off the edge.
     */
    public byte stunTimer = 0;
    /**
     * Set by updateUnlocks when a new task can be taken; the town queues notice 24 once on entry
     * and clears it.
     */
    private boolean newTaskNotice = false;
    private int tipIndex = -1;
    public byte helpPage = 0;
    /**
     * Ticks a reward popup stays alive.
     */
    public byte popupTicks = 16;
    /**
     * Four pairs of timer and money amount; -1 marks a free slot.
     */
    public short[] rewardPopups = {-1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Background image id: 9 in town, else stageBackgrounds[stageIndex / 7], so each run of seven
     * tasks shares one background.
     */
    public byte backgroundTile = 0;
    /**
     * Healing spot active in chapter 5 until the hero reaches (125, 110).
     */
    public boolean showMarker = false;
    public String message = "";
    private byte[] stageBackgrounds = {9, 8, 10, 11, 12, 9, 12, 12, 12};
    // per stage: number of chapters, then enemy count and enemy kind for each chapter
    private byte[][] stageWaves = {{2, 1, 2}, {2, 2, 2}, {4, 1, 3, 2, 3, 2, 3}, {4, 1, 2, 2, 2, 2, 2},
            {5, 1, 2, 2, 2, 1, 2, 1, 2}, {4, 2, 4, 2, 4, 1, 4}, {6, 1, 3, 1, 3, 1, 3, 1, 3, 1, 3},
            {5, 2, 3, 2, 3, 3, 3, 3, 3}, {2, 1, 3}, {3, 1, 2, 2, 2}, {4, 2, 3, 2, 3, 1, 3}, {5, 2, 4, 2, 2, 1, 2, 2, 2},
            {5, 3, 3, 2, 3, 3, 3, 2, 3}, {5, 2, 3, 2, 3, 3, 3, 3, 3}, {2, 4, 3}, {4, 4, 2, 4, 2, 2, 2}, {2, 3, 2},
            {3, 1, 2, 2, 2}, {4, 3, 2, 1, 2, 1, 2}, {3, 3, 2, 3, 2}, {4, 2, 3, 2, 3, 2, 3}, {4, 2, 2, 2, 2, 1, 2, 1, 2},
            {4, 2, 2, 2, 2, 1, 2, 1, 2}, {6, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3}, {4, 1, 2, 1, 2, 3, 2},
            {6, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3}, {6, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2}, {6, 3, 3, 4, 3, 3, 3, 4, 3, 1, 3},
            {6, 2, 2, 4, 2, 4, 2, 2, 2, 3, 2}, {4, 5, 2, 5, 2, 5, 2}, {5, 5, 2, 5, 2, 5, 2, 5, 2},
            {7, 2, 3, 4, 3, 6, 3, 2, 3, 2, 3, 1, 5}, {3, 2, 3, 3, 3}, {3, 3, 2, 2, 2}, {3, 5, 2, 5, 2},
            {3, 5, 2, 5, 2, 5, 2}, {3, 5, 2, 5, 2, 5, 2}, {6, 4, 2, 4, 2, 4, 2, 4, 2, 4, 2},
            {5, 4, 3, 6, 3, 4, 3, 6, 3}, {7, 2, 2, 4, 2, 6, 2, 2, 2, 2, 2, 1, 5},
            {7, 5, 2, 5, 2, 5, 2, 5, 2, 5, 2, 5, 2}, {3, 5, 3, 5, 3}, {6, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2},
            {6, 2, 3, 4, 3, 2, 3, 4, 3, 3, 3}, {7, 4, 2, 4, 2, 4, 2, 4, 2, 4, 2, 4, 2},
            {6, 3, 3, 4, 3, 3, 3, 4, 3, 6, 3}, {2, 6, 4}, {7, 4, 2, 4, 2, 6, 2, 5, 2, 2, 2, 1, 5},
            {7, 5, 2, 5, 2, 5, 2, 5, 2, 5, 2, 5, 2}, {4, 5, 3, 5, 3, 5, 3}, {6, 5, 3, 5, 3, 5, 3, 5, 3, 5, 3},
            {7, 5, 2, 5, 2, 5, 2, 5, 2, 5, 2, 1, 5}, {7, 8, 2, 8, 2, 8, 2, 8, 2, 8, 2, 5, 2},
            {7, 5, 2, 5, 2, 5, 2, 5, 2, 5, 2, 5, 2}, {2, 8, 3}, {7, 8, 2, 8, 2, 8, 2, 8, 2, 8, 2, 2, 5}};
    // per stage: triples of rule id, limit and parameter
    private short[][] stageRules = {{5, 1, 1}, {5, 2, 1}, {5, 5, 2}, {5, 5, 1}, {5, 5, 1}, {5, 5, 3}, {10, 0, 0, 5, 5, 2},
            {5, 10, 2}, {5, 1, 2}, {5, 3, 1}, {5, 5, 2}, {5, 5, 1}, {5, 10, 2}, {5, 10, 2},
            {1, 1930, 1930, 15, 0, 0, 10, 0, 0}, {5, 10, 1}, {5, 3, 1}, {5, 3, 1}, {5, 5, 1}, {5, 6, 1}, {5, 6, 2},
            {5, 5, 1}, {5, 5, 1}, {5, 15, 2}, {5, 5, 1}, {5, 15, 2}, {5, 15, 1}, {5, 15, 2}, {5, 15, 1}, {5, 15, 1},
            {5, 20, 1}, {5, 1, 4}, {5, 5, 2}, {5, 5, 1}, {5, 10, 1}, {5, 10, 1}, {5, 10, 1}, {5, 20, 1}, {5, 20, 2},
            {5, 1, 4}, {5, 30, 1}, {5, 10, 2}, {5, 15, 1}, {5, 15, 2}, {5, 20, 1}, {5, 20, 2, 10, 0, 0},
            {1, 2910, 2910, 15, 0, 0, 10, 0, 0}, {5, 1, 4}, {5, 30, 1}, {5, 15, 2}, {5, 25, 2}, {5, 1, 4}, {5, 45, 1},
            {5, 30, 1}, {1, 2910, 2910, 15, 0, 0, 10, 0, 0}, {5, 2, 4}};
    /**
     * Kind of the first enemy in the current wave; updateStageFlow compares the previous wave's
     * kind against it to decide whether to reload enemy assets.
     */
    private byte currentEnemyType = 4;
    /**
     * Recovery stall choice: 0 heals hp, 1 refills energy, each for 100 money.
     */
    public byte recoverSelection = 0;
    public String[] taskLabels = {"常规", "常规", "常规", "常规", "常规", "常规", "常规", "主线"};
    /**
     * Purchase progress: 1 waiting for the purchase screen, 2 failed, 3 succeeded, 0 idle.
     */
    public byte sessionState = 0;
    /**
     * Seventeen bytes kept in the "Master_1_Sms" store: [0] and [1] are unlock flags, [5 + item]
     * counts successful purchases of an item toward purchaseLimits, and [16] adds up
     * purchasePrices of completed items.
     */
    public byte[] purchasedFlags = null;
    /**
     * Screen within state 28: 0 to 4 offer the item with that index, 5 follows a purchase still
     * below its limit, 6 waits for the result, 7 is the two-option choice menu.
     */
    public int subState = -1;
    /**
     * subState to return to on back when returnPending is false.
     */
    private int returnState = -1;
    /**
     * Item index of the purchase in progress.
     */
    public int pendingItem = -1;
    /**
     * When set, back from state 28 restores previousState instead of returnState.
     */
    private boolean returnPending = false;
    /**
     * Purchases needed per item before it takes effect; purchasePrices holds the amount each
     * completion adds to purchasedFlags[16].
     */
    private byte[] purchaseLimits = {1, 1, 1, 1, 1};
    private byte[] purchasePrices = {2, 2, 2, 2, 2};
    /**
     * Highlighted entry 0 to 2 in state 30, handed to canvas.openUrl.
     */
    public int selectedIndex = 0;
    /**
     * Horizontal offset of the scrolling notice in state 30.
     */
    public int marqueeX = 0;
    private String[] smsFields = {"", "", "", "", "", ""};
    private String[] smsHeaders = {"", ""};
    private String[] smsSenders = {"", ""};
    private String smsServiceCode = "096";
    private game.GameScreen midlet;
    private String[] smsCodesA = {"01", "03", "06", "15", "02"};
    private String[] smsCodesB = {"01", "02", "03", "04", "05"};
    private int smsStage = -1;
    private String[] smsTargets = new String[5];
    private String[] smsContents = new String[5];
    /**
     * Task list animation: animationState 1 or 2 scrolls down or up and 3 or 4 slides rows;
     * animationValue is the scroll offset and animationTarget its maximum.
     */
    public int animationState = 0;
    private int animationFrame = 0;
    public int animationValue = 0;
    private int animationStep = 0;
    private int animationTarget = 0;
    /**
     * Per-row offsets for the slide-out and slide-in animations; slideInStart holds the values
     * restored when a slide-in ends.
     */
    public int[] slideOutOffsets = {0, 0, 0, 0, 0, 0, 0, 0};
    public int[] slideInOffsets = {128, 128, 128, 128, 128, 128, 128, 128};
    private int[] slideInStart = {128, 128, 128, 128, 128, 128, 128, 128};
    private byte[][] menuGroups = {{0, 1, 2, 3}, {4}, {5}, {6}, {7}, {8}, {9}, {10}, {11}};
    /**
     * Task list cursor: maxSteps is the last row and stepCount the cursor's position 0 to 5 among
     * six visible rows.
     */
    private int maxSteps = 0;
    private int stepCount = 0;
    /**
     * Set when the task being played is task 55; the result screen then leads to the ending state
     * 9.
     */
    private boolean isFinalStage = false;
    /**
     * confirmQuit is the quit prompt of the pause menu; confirmPending is the unlock prompt raised
     * by key 14 during play.
     */
    public boolean confirmQuit = false;
    public boolean confirmPending = false;
    private byte[] shopStatIndices = {5, 0, 1, 4, 7};
    /**
     * Ticks the no-save notice stays visible.
     */
    public int noticeTimer = 15;
    public boolean showStartNotice = false;
    /**
     * Factor applied to the hero's damage in resolveCollisions.
     */
    private int damageMultiplier = 1;
    /**
     * Sprite rows to draw this tick, sorted by y; built by buildDrawList.
     */
    public int[][] drawList = null;
    /**
     * dialogText, dialogFlags, dialogItems and dialogCodes hold one entry per purchasable item 0
     * to 4, passed to the purchase screen.
     */
    private String[][] dialogText = {{"尊敬的用户，您将获得正版验证，"}, {"尊敬的用户，您将获得摩托车，"},
            {"尊敬的用户，您将获得金钱20000，"}, {"尊敬的用户，您将获得10000元气，"}, {"尊敬的用户，您将获得原地复活，"}};
    private int[] dialogFlags = {4, 2, 2, 2, 2};
    private String[] dialogItems = {"正版验证", "摩托车", "金钱20000", "10000元气", "战斗复活"};
    private String[] dialogCodes = {"01", "02", "03", "04", "05"};
    private PurchaseScreen purchaseScreen;
    /**
     * Cursor in the two-option purchase choice, 0 or 1.
     */
    public int menuCursor = 0;

    /**
     * Fixes the screen at 176 by 220, sizes the per-npc GameData tables and counters by
     * GameData.npcNames.length, allocates the task and stat arrays, and loads purchase flags from
     * their store before the message texts are built.
     */
    public GameEngine(game.GameScreen midlet, game.GameScreen canvasRef, int width, int height) {
        this.canvas = canvasRef;
        this.midlet = midlet;
        this.screenWidth = 176;
        this.screenHeight = 220;
        this.centerX = this.screenWidth >> 1;
        this.centerY = this.screenHeight >> 1;
        this.random = new Random();
        this.soundEnabled = false;
        int length = GameData.npcNames.length;
        GameData.npcAnimations = new short[length][][][];
        GameData.npcFrames = new short[length][][][];
        GameData.npcAttackBoxes = new byte[length][];
        GameData.npcBodyBoxes = new byte[length][];
        this.npcBounds = new short[870];
        this.attackCounts = new byte[length];
        this.stageProgress = new int[56];
        this.taskCounts = new int[this.stageProgress.length * 3];
        this.stats = new int[20];
        this.effects = new Effect[30];
        initEffects();
        // GameData keeps each level's stat as a base and increment pair, so each table gets half
        // the length.
        this.hpTable = new int[GameData.hpStats.length / 2];
        this.moneyTable = new int[GameData.rewardStats.length / 2];
        this.dropTable = new int[GameData.extraStats.length / 2];
        this.damageTable = new int[GameData.attackStats.length][3];
        this.tick = 0;
        this.soundEnabled = false;
        // Defaults written as the first record of the purchase store when it is empty; otherwise
        // the stored record replaces them.
        this.purchasedFlags = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        this.purchasedFlags = loadSmsFlags(this.purchasedFlags);
        initSmsTexts();
    }

    /**
     * Builds target and text for each of the five items when smsStage is 0, and clears them when
     * it is 1; other values leave them untouched.
     */
    private void initSmsTexts() {
        if (smsStage == 0) {
            for (int i = 0; i < 5; i++) {
                if (i == 5) {
                    smsTargets[i] = smsHeaders[1];
                    smsContents[i] = smsHeaders[0] + " 58 " + smsServiceCode + " Z600 " + smsFields[0] + " "
                            + smsFields[1] + " " + smsFields[2] + " " + smsFields[3] + " " + smsFields[4] + " "
                            + smsCodesA[i] + " " + smsCodesB[i] + " Z600";
                } else {
                    smsTargets[i] = smsSenders[1];
                    smsContents[i] = smsSenders[0] + " 58 " + smsServiceCode + " Z600 " + smsFields[0] + " "
                            + smsFields[1] + " " + smsFields[2] + " " + smsFields[3] + " " + smsFields[4] + " "
                            + smsCodesA[i] + " " + smsCodesB[i] + " Z600";
                }
            }
            return;
        }
        if (smsStage == 1) {
            for (int i = 0; i < 5; i++) {
                String[] contents = {null, null, null, null, null};
                String[] targets = {null, null, null, null, null};
                smsTargets[i] = targets[i];
                smsContents[i] = contents[i];
            }
        }
    }

    /**
     * Sets up area newChapter: camera limits, task start rules when chapter 2 of a task is
     * entered, the town stalls or the enemy wave, effects, stats and per-chapter flags. Callers
     * set the hero's position and battle flags after it returns.
     */
    private void enterStage(int newChapter) {
        canvas.collectGarbage();
        chapter = newChapter;
        // The world is 256 by 208; these lower camera limits keep its right and bottom edges on
        // screen, for example 176 - 256 = -80.
        minCameraX = screenWidth - 256;
        minCameraY = screenHeight - 208;
        canRespawn = true;
        stunTimer = 0;
        if (cameraX > 0) {
            cameraX = 0;
        }
        if (cameraY > 0) {
            cameraY = 0;
        }
        if (cameraX < minCameraX) {
            cameraX = minCameraX;
        }
        if (cameraY < minCameraY) {
            cameraY = minCameraY;
        }
        showLabels = false;
        // Walking past a task's last chapter, stageWaves[stageIndex][0], fails the task.
        if (inStage) {
            if (newChapter > stageWaves[stageIndex][0]) {
                failStage();
            }
        } else if (stageIndex >= 0 && newChapter == 2) {
            inStage = true;
            queueEvent(5);
            if (goalFlags[10]) {
                savedChargeTimer = chargeTimer;
                if (hero.kind != 1) {
                    hero.previousState = hero.kind;
                    hero.kind = 1;
                }
            }
            if (goalFlags[11]) {
                hero.kind = 0;
                hero.previousState = 1;
            }
            if (goalFlags[12]) {
                hero.kind = (byte) goalTargets[12];
            } else {
                finishBattle();
            }
            // Rule 5 tasks show state 4 at once.
            if (goalFlags[5]) {
                changeState(4, 2);
            }
            inStage = true;
            stageMusic = 6;
        }
        enemyInRange = false;
        prevEnemyInRange = false;
        showMarker = false;
        clearEventQueue();
        for (int i = 0; i < rewardPopups.length; i++) {
            rewardPopups[i] = -1;
        }
        message = "";
        initEffects();
        recalcStats();
        // Outside a task the difficulty bonus is cleared before recalcStats runs.
        if (stageIndex < 0) {
            savedLevel = 0;
        }
        enemies = null;
        enemySpawns = null;
        targetIndex = -1;
        // Town: each keeper's trigger area spans 15 pixels left and right and 10 above and below
        // its position; state 5 dispatches on the stall id in column 0 (19 shop, 20 task map, 22
        // recovery).
        if (chapter == 1) {
            // town: three stall keepers with their trigger areas
            short[][] stalls = {{168, 114, 20}, {44, 124, 19}, {98, 148, 22}};
            enemies = new Unit[3];
            enemySpawns = new short[3][6];
            int spawnIndex = 0;
            for (int i = 0; i < enemies.length; i++) {
                enemies[i] = new Unit();
                enemies[i].spawn(3, 0, 0, 4, stalls[i][0], stalls[i][1] + 16);
                enemySpawns[spawnIndex][0] = stalls[i][2];
                enemySpawns[spawnIndex][1] = (short) (enemies[i].posX - 15);
                enemySpawns[spawnIndex][2] = (short) (enemies[i].posY - 10);
                enemySpawns[spawnIndex][3] = (short) (enemies[i].posX + 15);
                enemySpawns[spawnIndex][4] = (short) (enemies[i].posY + 10);
                switch (stalls[i][2]) {
                    case 19:
                        enemySpawns[spawnIndex][5] = 1;
                        break;
                    case 20:
                        enemySpawns[spawnIndex][5] = 0;
                        break;
                    case 22:
                        enemySpawns[spawnIndex][5] = 2;
                        break;
                    default:
                        break;
                }
                // Hit points come from hpTable by the unit's level, which recalcStats filled just
                // above with the current difficulty bonus.
                enemies[i].hp = enemies[i].maxHp = hpTable[enemies[i].level];
                spawnIndex++;
            }
        } else {
            // Each chapter from 2 on reads a count and kind pair at 1 + (chapter - 2) * 2. For the
            // row {4, 1, 3, 2, 3, 2, 3}, chapter 3 reads indices 3 and 4: two enemies of kind 3.
            byte count = stageWaves[stageIndex][1 + (chapter - 2 << 1)];
            byte kind = stageWaves[stageIndex][2 + (chapter - 2 << 1)];
            enemies = new Unit[count];
            for (int i = 0; i < enemies.length; i++) {
                enemies[i] = new Unit();
                // Wave enemies spawn at the right edge, x 256, at y 110 plus nextRandom() % 90.
                enemies[i].spawn(kind, 0, 0, 2, 256, 110 + nextRandom() % 90);
                enemies[i].hp = enemies[i].maxHp = hpTable[enemies[i].level];
            }
        }
        // Remembers the wave's kind for the asset check on the next chapter change.
        if (enemies != null) {
            currentEnemyType = enemies[0].kind;
        }
        if (chapter == 1) {
            if (newTaskNotice) {
                queueEvent(24);
                newTaskNotice = false;
            }
            showLabels = true;
        }
        targetEnemy = -1;
        stageReady = true;
        inBattle = false;
        battleTimer = 0;
        pressedKey = -1;
        battleReward = null;
        enemyHasRage = false;
        if (chapter == 5) {
            showMarker = true;
        }
        // Only these stages set rage, under which defeated enemies reset off screen (see
        // updateEnemyDeath).
        if (inStage && (stageIndex == 14 || stageIndex == 46 || stageIndex == 54) && chapter == 2) {
            enemyHasRage = true;
        }
        // The camera is centred on the hero here without clamping; the next state 5 tick clamps
        // it.
        if (hero != null) {
            cameraX = centerX - hero.posX;
            cameraY = centerY - hero.posY;
        }
        drawList = null;
        backgroundTile = 9;
        // Task chapters use the background of their group of seven tasks.
        if (chapter > 1 && inStage && stageIndex >= 0) {
            backgroundTile = stageBackgrounds[stageIndex / 7];
        }
        canvas.collectGarbage();
    }

    /**
     * Called once per frame. A fresh key press is handled first by the current state's menu logic,
     * then the notice queue and invincibility timer advance, the per-state tick work runs, the
     * deferred state switch is applied and the music follows the resulting state.
     */
    public final void updateGame() {
        // While a deferred switch is in progress the press is neither handled nor consumed, so it
        // acts once the transition has ended if the key is still held.
        if (keyHeld && keyFresh && transitionState <= 0) {
            keyFresh = false;
            int key = pressedKey;
            // The unlock prompt overrides every state: confirm opens the purchase choice menu
            // (state 28, subState 7), key 6 closes it, and other keys are consumed without effect.
            if (confirmPending) {
                if (key != 5 && key != 4) {
                    if (key == 6) {
                        confirmPending = false;
                    }
                } else {
                    previousState = state;
                    subState = 7;
                    state = 28;
                    returnPending = true;
                    confirmPending = false;
                }
            } else {
                switch (state) {
                    // Main menu: keys 2 and 3 move the cursor with wrap-around, 4 and 5 choose;
                    // input waits for the slide to finish.
                    case 2:
                        if (!transitioning) {
                            switch (key) {
                                case 2:
                                    if (--menuIndex < 0) {
                                        menuIndex = (byte) (menuItems.length - 1);
                                    }
                                    break;
                                case 3:
                                    if (++menuIndex >= menuItems.length) {
                                        menuIndex = 0;
                                    }
                                    break;
                                case 4:
                                case 5:
                                    if (menuItems[menuIndex] == 27) {
                                        canvas.stop();
                                    } else {
                                        // Continue without a save only shows a notice for 15
                                        // ticks.
                                        if (!hasSaved && menuItems[menuIndex] == 5) {
                                            noticeTimer = 15;
                                            showStartNotice = true;
                                            break;
                                        }
                                        // New game without a save wipes progress, writes it and
                                        // marks the save present.
                                        if (!hasSaved && menuItems[menuIndex] == 13) {
                                            hero = null;
                                            enemies = null;
                                            resetGame();
                                            writeSave();
                                            hasSaved = true;
                                            changeState(3, 0);
                                        }
                                    }
                                    // This call is dropped after a new game, because
                                    // changeState(3, 0) above has already set transitionState. A new
                                    // game therefore goes to state 3, not to menuItems[menuIndex].
                                    changeState(menuItems[menuIndex], 0);
                                    // Continue reloads the saved task's rules and runs loader
                                    // script 1, which ends in state 5. playScript clears
                                    // transitionState and switches to state 1 at once, taking over
                                    // from the deferred request made just above.
                                    if (menuItems[menuIndex] == 5) {
                                        loadStageEvents(stageIndex);
                                        playScript(1, 5);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 3:
                        // Back keys in state 3 start play through loader script 6, which ends in
                        // state 5.
                        if (key != 6 && key != 7) {
                            break;
                        }
                        changeState(5, 2);
                        playScript(6, 5);
                        break;
                    case 4:
                        if (key == 5) {
                            changeState(5, 2);
                        }
                        break;
                    // State 5 menu keys: while phase is below 2 they only advance the intro; after
                    // that 5 opens the status screen, 6 the pause menu, and 10 to 14 switch hero
                    // kind or fire the special attack.
                    case 5:
                        if (phase != 2) {
                            if (key != 5 && key != 4) {
                                if (key != 6 && key != 7) {
                                    break;
                                }
                                phase = 2;
                                break;
                            }
                            phase++;
                            break;
                        }
                        switch (key) {
                            case 5:
                                // Opening the status screen also drops any queued notices.
                                changeState(18, 2);
                                clearEventQueue();
                                break;
                            case 6:
                                changeState(6, 2);
                                // Each visit to the pause menu advances the tip shown, wrapping at
                                // the end of GameData.tips.
                                if (++tipIndex >= GameData.tips.length) {
                                    tipIndex = 0;
                                }
                                break;
                            // Keys 10, 11 and 12 change the hero's kind only while it stands idle
                            // (state 0), and restart its frame.
                            case 10:
                                if (hero.state == 0) {
                                    hero.kind = 0;
                                    hero.frameIndex = 0;
                                }
                                break;
                            case 11:
                                if (hero.state == 0) {
                                    hero.kind = 1;
                                    hero.frameIndex = 0;
                                }
                                break;
                            case 12:
                                if (hero.state == 0) {
                                    hero.kind = 6;
                                    hero.frameIndex = 0;
                                }
                                break;
                            case 13:
                                // The special attack needs 100 energy, taken unless invincible,
                                // and is refused during a rule-12 task, while the hero is already
                                // in state 8 or for kind 7; keyHeld and keyFresh are cleared so
                                // the press does not repeat.
                                if (hero.energy >= 100) {
                                    if (invincibleTimer == 0) {
                                        hero.energy -= 100;
                                    }
                                    if ((!inStage || !goalFlags[12]) && hero.nextState != 8 && hero.state != 8
                                            && hero.kind != 7) {
                                        hero.nextState = 8;
                                        hero.update(hero.nextState);
                                        keyHeld = false;
                                        keyFresh = false;
                                    }
                                }
                                break;
                            case 14:
                                // Kind 7 needs both unlock flags: without flag 0 notice 0 shows,
                                // without flag 1 the unlock prompt opens.
                                if (purchasedFlags[0] == 0) {
                                    queueEvent(0);
                                    break;
                                }
                                if (purchasedFlags[1] == 0) {
                                    confirmPending = true;
                                    break;
                                }
                                if (hero.state == 0) {
                                    hero.kind = 7;
                                    hero.frameIndex = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        // With the quit prompt open, confirm saves and runs loader script 0, which
                        // ends in state 15; key 6 closes the prompt.
                        if (confirmQuit) {
                            if (key != 5 && key != 4) {
                                if (key == 6) {
                                    confirmQuit = false;
                                }
                                break;
                            }
                            hasSaved = true;
                            writeSave();
                            playScript(0, 15);
                            confirmQuit = false;
                            break;
                        }
                        // Keys 0 and 1 move the pause cursor with wrap-around.
                        if (key == 0) {
                            subMenuIndex--;
                            if (subMenuIndex < 0) {
                                subMenuIndex = subMenuItems.length - 1;
                            }
                            break;
                        }
                        if (key == 1) {
                            subMenuIndex++;
                            if (subMenuIndex >= subMenuItems.length) {
                                subMenuIndex = 0;
                            }
                            break;
                        }
                        if (key != 5 && key != 4) {
                            if (key != 6 && key != 7) {
                                break;
                            }
                            changeState(subMenuItems[1], 2);
                            break;
                        }
                        // Entry 0 enters the purchase choice by setting state directly, without a
                        // transition, and only when unlock flag 0 is set.
                        if (subMenuIndex == 0) {
                            if (purchasedFlags[0] != 0) {
                                state = 28;
                                subState = 7;
                            }
                            break;
                        }
                        if (subMenuItems[subMenuIndex] == 15) {
                            confirmQuit = true;
                            break;
                        }
                        // Index 0 returned above, so this switch is always deferred.
                        changeState(subMenuItems[subMenuIndex], subMenuIndex == 0 ? 2 : 0);
                        break;
                    case 7:
                        if (key == 4) {
                            changeState(resumeState, 2);
                        }
                        break;
                    // Back keys restart from the town: hero at (80, 150) with full hp and kind 0,
                    // no task, all task progress locked, the save written, then loader script 0
                    // ending in state 15.
                    case 8:
                        if (key != 6 && key != 7) {
                            break;
                        }
                        hero.posX = 80;
                        hero.posY = 150;
                        chapter = 0;
                        hero.hp = hero.maxHp;
                        hero.kind = 0;
                        hero.previousState = 1;
                        stageIndex = -1;
                        stateMusic[8] = 4;
                        savedWeapon = 1;
                        savedArmor = 41;
                        stageProgress = null;
                        stageProgress = new int[56];
                        for (int i = 0; i < stageProgress.length; i++) {
                            stageProgress[i] = -1;
                        }
                        writeSave();
                        changeState(15, 0);
                        playScript(0, 15);
                        break;
                    // Revive from the death screen for 50 money. When that drives money below
                    // zero, money becomes 0 and hp maxHp; otherwise hp is set to 50. The save is
                    // written and loader script 1 returns to state 5.
                    case 10:
                        if (key != 6 && key != 7) {
                            break;
                        }
                        hero.reloadTimer = 50;
                        recalcStats();
                        money -= 50;
                        if (money < 0) {
                            money = 0;
                            hero.hp = hero.maxHp;
                        } else {
                            hero.hp = 50;
                        }
                        writeSave();
                        playScript(1, 5);
                        break;
                    case 11:
                        if (key == 5) {
                            // After the final task the result screen leads to the ending, state 9;
                            // otherwise back into play through script 1.
                            if (isFinalStage) {
                                changeState(9, 2);
                                break;
                            }
                            changeState(5, 2);
                            playScript(1, 5);
                        }
                        break;
                    case 12:
                        // Sound prompt: confirm turns sound on at level 2, back turns it off; both
                        // open or create the save and run loader script 0.
                        if (key != 5 && key != 4) {
                            if (key != 6 && key != 7) {
                                break;
                            }
                            state = 1;
                            playScript(0, 15);
                            tick = 0;
                            volumeLevel = 0;
                            soundEnabled = false;
                            volumeLevel = 0;
                            openOrCreateSave();
                            canvas.collectGarbage();
                            break;
                        }
                        state = 1;
                        playScript(0, 15);
                        tick = 0;
                        soundEnabled = true;
                        volumeLevel = 2;
                        openOrCreateSave();
                        canvas.collectGarbage();
                        break;
                    case 13:
                        // New game confirmation: confirm wipes and rewrites the save, reloads it
                        // and enters state 3 through script 6; back returns to the main menu.
                        if (key != 4 && key != 5) {
                            if (key != 6 && key != 7) {
                                break;
                            }
                            returnToMenu();
                            break;
                        }
                        hero = null;
                        enemies = null;
                        resetGame();
                        writeSave();
                        loadGame();
                        changeState(3, 0);
                        playScript(6, 3);
                        break;
                    case 15:
                        if (key == 4) {
                            returnToMenu();
                        }
                        break;
                    case 16:
                        if (key != 6 && key != 7) {
                            break;
                        }
                        changeState(2, 2);
                        break;
                    case 17:
                        // Volume: key 2 lowers and key 3 raises the level within 0 to 5; reaching
                        // 0 stops the music, and a raise from silence restarts the track of state
                        // 17. Back keeps sound on only at a nonzero level and returns to
                        // previousState.
                        if (key == 2) {
                            if (--volumeLevel < 0) {
                                volumeLevel = 0;
                            }
                            if (!soundEnabled && volumeLevel > 0) {
                                // Forcing currentMusic to -1 makes the next comparison in
                                // updateGame load a track.
                                currentMusic = -1;
                            }
                            soundEnabled = volumeLevel != 0;
                            if (!soundEnabled) {
                                stopMusic();
                            } else {
                                volumeControl.setLevel(volumeLevel * 20);
                            }
                        }
                        if (key == 3) {
                            if (++volumeLevel > 5) {
                                volumeLevel = 5;
                            }
                            if (!soundEnabled) {
                                soundEnabled = true;
                                currentMusic = stateMusic[17];
                                playMusic(currentMusic);
                                resumeMusic();
                            }
                            volumeControl.setLevel(volumeLevel * 20);
                            break;
                        }
                        if (key != 6 && key != 7) {
                            break;
                        }
                        soundEnabled = volumeLevel != 0;
                        if (!soundEnabled) {
                            stopMusic();
                        }
                        if (state != 2) {
                            changeState(previousState, 2);
                        }
                        break;
                    case 18:
                        // Status screen: keys 2 and 3 wrap the tab across GameData.categories, 5
                        // on tab 2 abandons the running task, and back returns to play.
                        switch (key) {
                            case 2:
                                if (--statusTab < 0) {
                                    statusTab = (byte) (GameData.categories.length - 1);
                                }
                                break;
                            case 3:
                                if (++statusTab > GameData.categories.length - 1) {
                                    statusTab = 0;
                                }
                                break;
                            case 5:
                                // Abandoning clears the task, writes the save and reloads play
                                // through script 1.
                                if (statusTab == 2 && stageIndex >= 0) {
                                    stageIndex = -1;
                                    inStage = false;
                                    writeSave();
                                    drawList = null;
                                    stunTimer = 0;
                                    playScript(1, 5);
                                }
                                break;
                            case 6:
                            case 7:
                                changeState(5, 2);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 19: {
                        // Same values as shopStatIndices: shop item i levels stat pair
                        // statIndices[i].
                        byte[] statIndices = {5, 0, 1, 4, 7};
                        if (!transitioning) {
                            switch (key) {
                                case 2:
                                    if (--shopIndex < 0) {
                                        shopIndex = (byte) (statIndices.length - 1);
                                    }
                                    break;
                                case 3:
                                    if (++shopIndex >= statIndices.length) {
                                        shopIndex = 0;
                                    }
                                    break;
                                case 4:
                                case 5:
                                    // A purchase raises the stat level, resets its progress,
                                    // recomputes stats, heals fully and rebuilds the shop. When
                                    // money is short, notice 22 shows without unlock flag 0, and
                                    // the money offer (subState 2) opens with it.
                                    if (shopAvailable[shopIndex]) {
                                        if (money >= shopPrices[shopIndex]) {
                                            stats[statIndices[shopIndex] << 1]++;
                                            money -= shopPrices[shopIndex];
                                            stats[(statIndices[shopIndex] << 1) + 1] = 0;
                                            recalcStats();
                                            hero.hp = hero.maxHp;
                                            initShop();
                                            break;
                                        }
                                        if (money < shopPrices[shopIndex] && purchasedFlags[0] == 0) {
                                            queueEvent(22);
                                            break;
                                        }
                                        if (purchasedFlags[0] != 0) {
                                            previousState = state;
                                            subState = 2;
                                            state = 28;
                                            returnPending = true;
                                        }
                                    }
                                    break;
                                case 6:
                                case 7:
                                    // Leaving the shop saves through finishBattle.
                                    changeState(5, 2);
                                    finishBattle();
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    case 20:
                        // Task map input waits for the scroll and the slide. In difficulty mode
                        // keys 0 and 1 wrap difficulty 0 to 2, 4 and 5 pay and start the task, and
                        // 6 cancels.
                        if (animationState == 0 && !transitioning) {
                            if (selecting) {
                                switch (key) {
                                    case 0:
                                        if (--difficulty < 0) {
                                            difficulty = 2;
                                        }
                                        break;
                                    case 1:
                                        if (++difficulty > 2) {
                                            difficulty = 0;
                                        }
                                        break;
                                    case 4:
                                    case 5: {
                                        // cell / 3 is the task index, as the stageIndex assignment
                                        // below uses; the entry cost is that task's fourth
                                        // stageInfo value scaled by depositRates[difficulty]
                                        // percent. For a value of 200 and a rate of 150 the cost
                                        // is 300. Cell 0 on difficulty 0 is free.
                                        short cell = GameData.stageGrid[taskCategory][taskSelection];
                                        int cost = GameData.stageInfo[(cell / 3 << 2) + 3]
                                                * GameData.depositRates[difficulty] / 100;
                                        if (cell == 0 && difficulty == 0) {
                                            cost = 0;
                                        }
                                        // Short of money: with unlock flag 0 the money offer
                                        // opens, otherwise nothing happens.
                                        if (money < cost) {
                                            if (purchasedFlags[0] != 0) {
                                                previousState = state;
                                                subState = 2;
                                                state = 28;
                                                returnPending = true;
                                            }
                                            break;
                                        }
                                        money -= cost;
                                        savedLevel = difficulty;
                                        stageIndex = GameData.stageGrid[taskCategory][taskSelection] / 3;
                                        if (stageIndex == 55) {
                                            isFinalStage = true;
                                        }
                                        // loadStageEvents unpacks the task's rules, updateUnlocks
                                        // marks it current, and exitMap leaves the map with a
                                        // save.
                                        loadStageEvents(stageIndex);
                                        updateUnlocks();
                                        selecting = false;
                                        exitMap();
                                        break;
                                    }
                                    case 6:
                                        selecting = false;
                                        updateUnlocks();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            // Browsing mode: keys 0 and 1 move the row, and at the top or bottom
                            // of the six visible rows they also start a scroll animation instead
                            // of moving stepCount further.
                            switch (key) {
                                case 0:
                                    if (taskSelection < 7 && taskSelection > 0 && stepCount == 0) {
                                        if (animationState != 0) {
                                            break;
                                        }
                                        animationState = 2;
                                    }
                                    if (taskSelection > 0) {
                                        taskSelection--;
                                        if (stepCount > 0) {
                                            stepCount--;
                                        }
                                    }
                                    break;
                                case 1:
                                    if (taskSelection >= 5 && taskSelection < maxSteps && stepCount == 5) {
                                        if (animationState != 0) {
                                            break;
                                        }
                                        animationState = 1;
                                    }
                                    if (taskSelection < maxSteps) {
                                        taskSelection++;
                                        if (stepCount < 5) {
                                            stepCount++;
                                        }
                                    }
                                    break;
                                // Keys 2 and 3 change the page within GameData.starLabels;
                                // taskCategory follows it on the next tick.
                                case 2:
                                    if (animationState == 0) {
                                        if (taskPage > 0) {
                                            taskPage--;
                                            break;
                                        }
                                        taskPage = 0;
                                    }
                                    break;
                                case 3:
                                    if (animationState == 0 && taskPage < GameData.starLabels.length - 1) {
                                        taskPage++;
                                    }
                                    break;
                                case 4:
                                    // Row 7 of category 0 is behind unlock flag 0 and opens its
                                    // offer. Other rows can be chosen only when the task is open
                                    // (1) or current (2); otherwise notice 29 shows.
                                    if (purchasedFlags[0] == 0 && taskCategory == 0 && taskSelection == 7) {
                                        returnPending = true;
                                        previousState = state;
                                        state = 28;
                                        subState = 0;
                                        break;
                                    }
                                    if (taskStates[GameData.stageGrid[taskCategory][taskSelection] / 3] != 1
                                            && taskStates[GameData.stageGrid[taskCategory][taskSelection] / 3] != 2) {
                                        queueEvent(29);
                                        break;
                                    }
                                    selecting = true;
                                    selectionDelay = 0;
                                    break;
                                case 6:
                                case 7:
                                    exitMap();
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 21:
                        // Help has two pages, 0 and 1.
                        switch (key) {
                            case 2:
                                if (--helpPage < 0) {
                                    helpPage = 0;
                                }
                                break;
                            case 3:
                                if (++helpPage >= 1) {
                                    helpPage = 1;
                                }
                                break;
                            case 6:
                            case 7:
                                if (state != 2) {
                                    helpPage = 0;
                                    changeState(previousState, 2);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 22:
                        // Recovery stall: keys 0 and 1 toggle between hp and energy; a refill
                        // costs 100, and notices 26 or 27 report a value that is already full.
                        switch (key) {
                            case 0:
                            case 1:
                                recoverSelection = (byte) (recoverSelection == 0 ? 1 : 0);
                                break;
                            case 4:
                            case 5:
                                // Below 100 money the money offer opens with unlock flag 0, else
                                // notice 22 shows.
                                if (money < 100) {
                                    if (purchasedFlags[0] != 0) {
                                        previousState = state;
                                        subState = 2;
                                        state = 28;
                                        returnPending = true;
                                        break;
                                    }
                                    queueEvent(22);
                                    break;
                                }
                                if (recoverSelection == 0 && hero.hp != hero.maxHp) {
                                    hero.hp = hero.maxHp;
                                    money -= 100;
                                } else if (recoverSelection == 0) {
                                    queueEvent(26);
                                }
                                if (recoverSelection == 1 && hero.energy != hero.maxEnergy) {
                                    hero.energy = hero.maxEnergy;
                                    money -= 100;
                                    break;
                                }
                                if (recoverSelection == 1) {
                                    queueEvent(27);
                                }
                                break;
                            case 6:
                            case 7:
                                changeState(5, 2);
                                finishBattle();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 23:
                        switch (key) {
                            case 4:
                            case 5:
                                // Confirm runs loader script 0 into state 8 only after task 55 has
                                // been cleared.
                                if (stageProgress[55] > 0) {
                                    playScript(0, 8);
                                }
                                break;
                            case 6:
                            case 7:
                                changeState(5, 2);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 27:
                        // Any key passes selectedIndex to canvas.openUrl.
                        canvas.openUrl(selectedIndex);
                        break;
                    case 28:
                        switch (subState) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                // Offers 0 to 4: key 5 shows the purchase screen for that item and
                                // waits in subState 6 for onPayResult.
                                if (key == 5) {
                                    int item = subState;
                                    sessionState = 1;
                                    subState = 6;
                                    pendingItem = item;
                                    // The purchase screen replaces the current display; its result
                                    // comes back through onPayResult.
                                    purchaseScreen = new PurchaseScreen(midlet.midlet, midlet, "406", "094",
                                            dialogCodes[item], null, dialogFlags[item], dialogItems[item],
                                            dialogText[item][0], "000-00000000");
                                    Display.getDisplay(midlet.midlet).setCurrent(purchaseScreen);
                                    purchaseScreen.setListener(this);
                                    break;
                                }
                                if (key != 6 && key != 7) {
                                    break;
                                }
                                // Declining the revive offer goes to the death screen; other
                                // offers return to previousState or returnState.
                                if (subState == 4) {
                                    changeState(10, 0);
                                    clearEventQueue();
                                    returnPending = false;
                                    break;
                                }
                                if (returnPending) {
                                    state = previousState;
                                    returnPending = false;
                                    break;
                                }
                                subState = returnState;
                                break;
                            case 6:
                                // After a success, back returns; after a failure, key 6 shows the
                                // same offer again.
                                if (sessionState == 3) {
                                    if (key != 6 && key != 7) {
                                        break;
                                    }
                                    if (returnPending) {
                                        state = previousState;
                                    } else {
                                        subState = returnState;
                                    }
                                    sessionState = 0;
                                    break;
                                }
                                if (sessionState == 2 && key == 6) {
                                    subState = pendingItem;
                                }
                                break;
                            case 7: {
                                // Option 0 offers item 2 and option 1 item 1; item 1 cannot be
                                // chosen once its unlock flag is set. returnState 7 brings back
                                // from the offer to this menu.
                                int[] options = {2, 1};
                                if (key == 0) {
                                    menuCursor = menuCursor == 0 ? options.length - 1 : menuCursor - 1;
                                    break;
                                }
                                if (key == 1) {
                                    menuCursor = menuCursor == options.length - 1 ? 0 : menuCursor + 1;
                                    break;
                                }
                                if (key != 5 && key != 4) {
                                    if (key != 6 && key != 7) {
                                        break;
                                    }
                                    menuCursor = 0;
                                    state = 6;
                                    break;
                                }
                                if (options[menuCursor] == 1 && purchasedFlags[1] == 1) {
                                    break;
                                }
                                returnPending = false;
                                subState = options[menuCursor];
                                returnState = 7;
                                menuCursor = 0;
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    case 30:
                        // Keys 10, 17 and 11 pick entries 0 to 2 directly and others step the
                        // highlight with wrap-around; each press restarts the auto-advance timer.
                        // Key 6 goes to the main menu, 4 and 5 open the entry.
                        if (key == 10) {
                            tick = 0;
                            selectedIndex = 0;
                        }
                        if (key == 17) {
                            tick = 0;
                            selectedIndex = 1;
                        }
                        if (key == 11) {
                            tick = 0;
                            selectedIndex = 2;
                        }
                        if (key == 2 || key == 0 || key == 18) {
                            tick = 0;
                            selectedIndex--;
                            if (selectedIndex < 0) {
                                selectedIndex = 2;
                            }
                        }
                        if (key == 3 || key == 1 || key == 19 || key == 12 || key == 20 || key == 13 || key == 14
                                || key == 16 || key == 15) {
                            tick = 0;
                            selectedIndex++;
                            if (selectedIndex > 2) {
                                selectedIndex = 0;
                            }
                        }
                        if (key == 6) {
                            changeState(2, 2);
                        }
                        if (key != 5 && key != 4) {
                            break;
                        }
                        canvas.openUrl(selectedIndex);
                        break;
                    default:
                        break;
                }
            }
        }
        // show queued notices one at a time
        if (messageIndex >= 0) {
            // messageTimer wraps to 0 each time; notice 28 keeps cycling instead of ending.
            if (++messageTimer > messageDuration) {
                messageTimer = 0;
                if (messageIndex != 28) {
                    messageIndex = -1;
                }
            }
        } else if (effectQueue[0] >= 0) {
            // The next queued notice is taken from the front and the rest shift down one slot.
            messageIndex = effectQueue[0];
            messageTimer = 0;
            for (int i = 0; i < effectQueue.length - 1; i++) {
                effectQueue[i] = effectQueue[i + 1];
            }
            effectQueue[effectQueue.length - 1] = -1;
        }
        if (state == 5) {
            // In play, invincibility counts down; while it runs, energy stays full.
            invincibleTimer--;
            if (invincibleTimer < 0 || battleResult == 3) {
                invincibleTimer = 0;
            }
            if (invincibleTimer != 0) {
                hero.energy = hero.maxEnergy;
            }
        }
        tickCount++;
        if (tickCount % 100 == 0) {
            comboCount = 0;
        }
        tick++;
        switch (state) {
            case 0:
                // Splash: after 80 ticks the sound prompt opens.
                if (tick > 80) {
                    changeState(12, 2);
                }
                break;
            case 1:
                // One script byte runs per tick. tick is 1 on the first tick, because
                // changeState zeroes it and it is incremented above, so the first read is index 0.
                if (tick - 1 < scripts[scriptIndex].length) {
                    canvas.collectGarbage();
                    // 1..40 load/release images, 41..70 load/release npc data, above that special commands
                    byte command = scripts[scriptIndex][tick - 1];
                    byte magnitude = (byte) (command > 0 ? command : -command);
                    if (magnitude != 0) {
                        if (magnitude <= 40) {
                            // For example, command 3 loads picture 2 and -3 releases images 2;
                            // command 45 loads npc data 4 and -45 unloads it.
                            if (command > 0) {
                                canvas.loadPicture(command - 1);
                            } else {
                                canvas.releaseImages(-command - 1);
                            }
                        } else if (magnitude > 40 && magnitude <= 70) {
                            if (command > 0) {
                                loadNpcData(command - 41);
                            } else {
                                unloadNpcData(-command - 41);
                            }
                        } else {
                            // Special commands: 72 and -72 load and drop the task texts, 100 loads
                            // the save and places the hero, 101 to 103 and 105 release fixed
                            // groups of images or npc data, and 106 resets the hero's kind to 0.
                            switch (command) {
                                case -72:
                                    GameData.taskTexts = null;
                                    break;
                                case 72:
                                    GameData.taskTexts = readLines("/data/task.txt");
                                    break;
                                case 100:
                                    loadGame();
                                    setupStage(savedWeapon);
                                    break;
                                case 101:
                                    for (int i = 8; i <= 12; i++) {
                                        canvas.releaseImages(i);
                                    }
                                    break;
                                case 102:
                                    for (int i = 0; i < 6; i++) {
                                        unloadNpcData(i);
                                    }
                                    break;
                                case 103:
                                    for (int i = 0; i < 22; i++) {
                                        canvas.releaseImages(i);
                                    }
                                    break;
                                case 105:
                                    canvas.releaseImages(2);
                                    canvas.releaseImages(3);
                                    canvas.releaseImages(4);
                                    canvas.releaseImages(5);
                                    unloadNpcData(2);
                                    unloadNpcData(3);
                                    unloadNpcData(4);
                                    unloadNpcData(5);
                                    break;
                                case 106:
                                    hero.kind = 0;
                                    hero.previousState = 1;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    canvas.collectGarbage();
                    break;
                }
                // scriptNextState names the state that follows the script. 1 is replaced by 5 so the
                // loader does not run again.
                if (scriptNextState == 1) {
                    scriptNextState = 5;
                }
                // The follow-up switch is deferred, so state 1 stays current until the transition
                // applies it.
                changeState(scriptNextState, 0);
                break;
            case 2:
                // The menu cursor shown is updated only when the slide is idle or one step from
                // done.
                if (absValue(transitionPos - transitionTarget) == 1 || !transitioning) {
                    menuFlag = menuIndex;
                }
                updateTransition();
                break;
            case 5: {
                int key = pressedKey;
                // Movement and attack input acts only while the hero is alive and the chapter's
                // start wait is over.
                if (hero.hp > 0 && inBattle) {
                    switch (key) {
                        case -1:
                            hero.nextState = 0;
                            break;
                        case 0:
                            // Vertical moves stop at y 110 and 200, the arena bounds used by
                            // clampPosition.
                            if (hero.posY <= 110) {
                                hero.nextState = 0;
                                hero.moveDir = 4;
                                break;
                            }
                            hero.nextState = 1;
                            hero.moveDir = 4;
                            break;
                        case 1:
                            if (hero.posY >= 200) {
                                hero.nextState = 0;
                                hero.moveDir = 4;
                                break;
                            }
                            hero.nextState = 1;
                            hero.moveDir = 8;
                            break;
                        case 2:
                            if (hero.state <= 1) {
                                hero.facing = 1;
                            }
                            hero.nextState = 1;
                            hero.moveDir = 1;
                            break;
                        case 3:
                            if (hero.state <= 1) {
                                hero.facing = 0;
                            }
                            hero.nextState = 1;
                            hero.moveDir = 2;
                            break;
                        case 4:
                            // Standing in a stall area, key 4 uses the stall instead of attacking.
                            if (targetIndex >= 0) {
                                if (savedWeapon == 1 && chapter == 9) {
                                    queueEvent(13);
                                    break;
                                }
                                if (savedWeapon == 2 && chapter == 1) {
                                    queueEvent(12);
                                    break;
                                }
                                switch (enemySpawns[targetIndex][0]) {
                                    case 19:
                                        transitionPos = 0;
                                        clearEventQueue();
                                        initShop();
                                        changeState(19, 2);
                                        break;
                                    case 20:
                                        if (stageIndex < 0) {
                                            updateUnlocks();
                                            changeState(20, 2);
                                            // Task list setup: seven rows with scroll step 5, so
                                            // animationTarget is 5 * (7 * 5 - 5) = 150.
                                            maxSteps = 7;
                                            animationStep = 5;
                                            animationTarget = animationStep * (maxSteps * 5 - 5);
                                            clearEventQueue();
                                            selecting = false;
                                            selectionDelay = 0;
                                            savedLevel = 0;
                                            if (savedWeapon == 1) {
                                                state = 20;
                                                winCount++;
                                                break;
                                            }
                                            state = 20;
                                            loseCount++;
                                            break;
                                        }
                                        queueEvent(7);
                                        break;
                                    case 22:
                                        changeState(22, 2);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            // chain the next attack animation while a combo is running
                            if (hero.state == 2) {
                                // attackCounts holds the number of attack animations, so attacks chain
                                // 2, 3, 4 only as far as the kind allows. With two attacks the
                                // chain runs 2, 3, 2, 3.
                                hero.nextState = attackCounts[hero.kind] >= 2 ? 3 : 2;
                            } else if (hero.state == 3) {
                                hero.nextState = attackCounts[hero.kind] >= 3 ? 4 : 2;
                            } else {
                                hero.nextState = 2;
                            }
                            // Kind 1 entering attack state 2 needs a positive chargeTimer unless
                            // rule 10 is active in a task; otherwise notice 0 shows and the hero
                            // stays idle.
                            if (hero.nextState == 2 && hero.kind == 1 && (!inStage || !goalFlags[10])
                                    && chargeTimer <= 0) {
                                queueEvent(0);
                                hero.nextState = 0;
                            }
                            break;
                        // Key 12 leaves the hero's next state as it was.
                        case 12:
                            break;
                        default:
                            hero.nextState = 0;
                            break;
                    }
                }
                // Enemy AI runs only for live, visible enemies while the chapter is active; during
                // the end pause they stand idle.
                enemyInRange = false;
                if (hero != null && hero.visible) {
                    updateSpriteBounds(hero);
                    if (enemies != null && inBattle) {
                        for (int i = 0; i < enemies.length; i++) {
                            if (enemies[i].hp > 0 && enemies[i].visible) {
                                if (stunTimer > 0) {
                                    enemies[i].nextState = 0;
                                } else {
                                    if (enemies[i].behavior == 2) {
                                        enemyInRange = true;
                                    }
                                    updateSpriteBounds(enemies[i]);
                                    int distY = absValue(enemies[i].posY - hero.posY);
                                    int distX = absValue(enemies[i].posX - hero.posX);
                                    // Behavior 4 enemies pick no modes: they turn toward the hero
                                    // while idle and set done once their current animation reaches
                                    // its last frame.
                                    if (enemies[i].behavior == 4) {
                                        if (!enemies[i].done && enemies[i].frameIndex
                                                == GameData.npcAnimations[enemies[i].kind][enemies[i].state].length - 1) {
                                            enemies[i].done = true;
                                        }
                                        if (enemies[i].nextState == 0) {
                                            if (enemies[i].bodyLeft > hero.posX) {
                                                enemies[i].facing = 1;
                                            } else if (enemies[i].bodyRight < hero.posX) {
                                                enemies[i].facing = 0;
                                            }
                                        }
                                    } else {
                                        if (enemies[i].state <= 1) {
                                            if (enemies[i].bodyLeft > hero.posX) {
                                                enemies[i].facing = 1;
                                            } else if (enemies[i].bodyRight < hero.posX) {
                                                enemies[i].facing = 0;
                                            }
                                        }
                                        // The roll is taken every tick, and its value modulo 100
                                        // feeds the attack choice of mode 6.
                                        int roll = nextRandom();
                                        if (enemies[i].modeTimer < 0) {
                                            enemies[i].mode = 0;
                                        }
                                        // During the first ten ticks of a state, enemies restart
                                        // from mode 0 unless they are in mode 10.
                                        if (tick < 10 && enemies[i].mode != 10) {
                                            enemies[i].mode = 0;
                                        }
                                        int chance = roll % 100;
                                        switch (enemies[i].mode) {
                                            case 0:
                                                // Mode 0 draws a new mode from the kind's row, so
                                                // repeated entries weight the draw: kind 0 draws 0
                                                // again with five chances in ten and then draws once
                                                // more next tick.
                                                enemies[i].mode = enemyAiModes[enemies[i].kind][nextRandom()
                                                        % enemyAiModes[enemies[i].kind].length];
                                                enemies[i].modeTimer = 20;
                                                break;
                                            case 1:
                                                // Mode 1 walks horizontally toward the hero until
                                                // their bodies overlap horizontally, and switches to
                                                // mode 6 when in attack range.
                                                enemies[i].nextState = 1;
                                                if (enemies[i].bodyLeft > hero.bodyRight) {
                                                    enemies[i].moveDir = 1;
                                                } else if (enemies[i].bodyRight < hero.bodyLeft) {
                                                    enemies[i].moveDir = 2;
                                                }
                                                markEnemyAttack(i, distX, distY);
                                                if (enemies[i].modeTimer <= 0) {
                                                    enemies[i].mode = 0;
                                                }
                                                break;
                                            case 2:
                                                // Mode 2 first lines up vertically, stepping while
                                                // the gap is over 6 pixels, and turns into mode 1
                                                // once the gap is under 6.
                                                enemies[i].nextState = 1;
                                                if (enemies[i].mode == 2) {
                                                    if (enemies[i].posY - hero.posY > 6) {
                                                        enemies[i].moveDir = 4;
                                                    } else if (hero.posY - enemies[i].posY > 6) {
                                                        enemies[i].moveDir = 8;
                                                    } else if (absValue(enemies[i].posY - hero.posY) < 6) {
                                                        enemies[i].mode = 1;
                                                    }
                                                }
                                                markEnemyAttack(i, distX, distY);
                                                if (enemies[i].modeTimer <= 0) {
                                                    enemies[i].mode = 0;
                                                }
                                                break;
                                            case 5:
                                                // Mode 5 waits in place but still switches to an
                                                // attack when the hero comes into range.
                                                enemies[i].nextState = 0;
                                                markEnemyAttack(i, distX, distY);
                                                if (enemies[i].mode == 5 && enemies[i].modeTimer <= 0) {
                                                    enemies[i].mode = 0;
                                                }
                                                break;
                                            case 6:
                                                // Picks an attack state from 2 up to 1 + attackCounts;
                                                // for example, 3 attack animations give states 2..4.
                                                // After the timer runs out the enemy waits 10 ticks
                                                // in mode 5.
                                                enemies[i].nextState = 2 + chance % attackCounts[enemies[i].kind];
                                                if (enemies[i].modeTimer <= 0) {
                                                    enemies[i].mode = 5;
                                                    enemies[i].modeTimer = 10;
                                                }
                                                break;
                                            case 9:
                                                // Modes 9 and 10 are set by resolveCollisions when
                                                // the enemy is struck: the enemy plays hurt state 5
                                                // or 6 and then chases in mode 2 for 10 ticks.
                                                enemies[i].nextState = 5;
                                                enemies[i].mode = 2;
                                                enemies[i].modeTimer = 10;
                                                break;
                                            case 10:
                                                enemies[i].nextState = 6;
                                                enemies[i].mode = 2;
                                                enemies[i].modeTimer = 10;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (hero != null) {
                    cameraX = centerX - hero.posX;
                    cameraY = centerY - hero.posY;
                    if (cameraX > 0) {
                        cameraX = 0;
                    }
                    if (cameraY > 0) {
                        cameraY = 0;
                    }
                    if (cameraX < minCameraX) {
                        cameraX = minCameraX;
                    }
                    if (cameraY < minCameraY) {
                        cameraY = minCameraY;
                    }
                    if (hero != null) {
                        // Finds the first stall area containing the hero. Entering a new one frees
                        // the old marker and starts effect 2 at the area's left + 8 and top - 45;
                        // leaving all areas frees it.
                        if (enemySpawns != null) {
                            byte found = -1;
                            int i = 0;
                            while (i < enemySpawns.length) {
                                if (!pointInRect(hero.posX, hero.posY, enemySpawns[i][1], enemySpawns[i][2],
                                        enemySpawns[i][3], enemySpawns[i][4])) {
                                    found = -1;
                                    i++;
                                    continue;
                                }
                                found = (byte) i;
                                if (i != targetIndex) {
                                    if (effectIndex != -1) {
                                        effects[effectIndex].free = true;
                                    }
                                    effectIndex = findFreeEffect();
                                    effects[effectIndex].start(2, 0, enemySpawns[i][1] + 8, enemySpawns[i][2] - 45, -1,
                                            0, 1);
                                    targetIndex = found;
                                }
                                break;
                            }
                            if (found == -1 && effectIndex != -1) {
                                effects[effectIndex].free = true;
                                effectIndex = -1;
                                targetIndex = found;
                            }
                        }
                        // The hero is advanced after input and enemy AI have chosen next states.
                        hero.update(hero.nextState);
                        // Under rule 10, each kind-1 attack that reaches step 3 of state 2 adds a
                        // charge.
                        if (hero.kind == 1 && hero.state == 2 && hero.stepIndex == 3) {
                            if (chargeTimer < 0) {
                                chargeTimer = 0;
                            }
                            if (inStage && goalFlags[10]) {
                                chargeTimer++;
                            }
                        }
                        // Rule 8 wins once the hero has reached step 2 of the target state
                        // goalValues[8] times.
                        if (inStage && goalFlags[8] && goalTargets[8] == hero.state && hero.stepIndex == 2
                                && ++goalProgress >= goalValues[8]) {
                            battleResult = 2;
                        }
                    }
                    updateEnemies();
                }
                // Order matters: updateStageFlow may move to a new chapter and rebuild enemies
                // before collisions, death countdowns, drawing and result checks run on them.
                updateStageFlow();
                if (hero != null && enemies != null) {
                    resolveCollisions();
                }
                updateHeroRecovery();
                updateEnemyDeath();
                buildDrawList();
                updateBattleLogic();
                updateTransition();
                if (!inBattle) {
                    // After a chapter change the fight waits: battleTimer climbs until it passes
                    // 5, then inBattle turns on. If stageStarted and stageReady are both set at
                    // that point, only stageStarted is cleared and the wait runs again.
                    if (battleTimer > 5) {
                        if (stageStarted && stageReady) {
                            stageStarted = false;
                            battleTimer = 0;
                            break;
                        }
                        stageReady = false;
                        stageStarted = false;
                        inBattle = true;
                        battleTimer = 0;
                        break;
                    }
                    battleTimer++;
                }
                break;
            }
            case 9:
                // Ending: after 60 ticks loader script 0 leads to state 15.
                if (tick > 60) {
                    changeState(15, 0);
                    playScript(0, 15);
                }
                break;
            case 20:
                // The task category follows the page only when the slide is idle or one step from
                // done.
                if (absValue(transitionPos - transitionTarget) == 1 || !transitioning) {
                    taskCategory = taskPage;
                }
                updateAnimation();
                updateTransition();
                break;
            case 30:
                // Scrolls the notice to the left and restarts it at the right edge after 528
                // pixels; the highlight moves every 55 ticks.
                marqueeX -= 2;
                // The notice moves 2 pixels per tick and re-enters at the right screen edge once
                // it has passed -528.
                if (marqueeX < -528) {
                    marqueeX = screenWidth;
                }
                if (tick > 55) {
                    selectedIndex++;
                    tick = 0;
                    if (selectedIndex > 2) {
                        selectedIndex = 0;
                    }
                }
                break;
            default:
                break;
        }
        applyPendingState();
        // In play the track is 9 on a task's last chapter, stageMusic on its other chapters, and 6
        // when stageIndex is not above 0. A change is copied into the entries for states 6, 18 to
        // 20 and 22 to 25 so those screens keep the current track.
        if (soundEnabled) {
            byte music = stateMusic[state];
            if (state == 5) {
                if (stageIndex > 0) {
                    if (stageWaves[stageIndex][0] == chapter) {
                        music = 9;
                    } else {
                        music = stageMusic;
                    }
                } else {
                    music = 6;
                }
            }
            if (music != currentMusic) {
                currentMusic = music;
                stateMusic[18] = currentMusic;
                stateMusic[6] = currentMusic;
                stateMusic[22] = currentMusic;
                stateMusic[19] = currentMusic;
                stateMusic[23] = currentMusic;
                stateMusic[20] = currentMusic;
                stateMusic[24] = currentMusic;
                stateMusic[25] = currentMusic;
                playMusic(currentMusic);
                resumeMusic();
            }
        }
    }

    /**
     * Modes 1 and 2 scroll the task list by animationStep for five ticks. Modes 3 and 4 slide the
     * rows: slideInOffsets go 128, 98, 68, 38, 8, -22, then reset on the sixth tick.
     * slideOutOffsets climb by 30 until the last one is capped at 177.
     */
    private void updateAnimation() {
        if (animationState == 1) {
            animationFrame++;
            // With step 5, five frames add 25 and the final step adds 1, so each downward scroll
            // moves animationValue by 26 unless it already sits at animationTarget.
            if (animationValue != animationTarget) {
                animationValue += animationStep;
            }
            if (animationFrame == 5) {
                animationFrame = 0;
                animationState = 0;
                if (animationStep != 10) {
                    animationValue++;
                }
            }
        } else if (animationState == 2) {
            animationFrame++;
            if (animationValue != 0) {
                animationValue -= animationStep;
            }
            if (animationFrame == 5) {
                animationFrame = 0;
                animationState = 0;
                if (animationStep != 10) {
                    animationValue--;
                }
            }
        } else if (animationState == 3) {
            for (int i = 0; i < slideInOffsets.length; i++) {
                if (slideInOffsets[i] > 0) {
                    slideInOffsets[i] -= 30;
                } else {
                    slideInOffsets[i] = 0;
                    if (i == slideInOffsets.length - 1) {
                        for (int j = 0; j < slideInOffsets.length; j++) {
                            slideInOffsets[j] = slideInStart[j];
                        }
                        animationState = 0;
                        // A finished slide-in on the task map moves on to the next page.
                        if (state == 20) {
                            taskPage++;
                        }
                    }
                }
            }
        } else if (animationState == 4) {
            for (int i = 0; i < slideOutOffsets.length; i++) {
                if (slideOutOffsets[i] < 177) {
                    slideOutOffsets[i] += 30;
                } else {
                    slideOutOffsets[i] = 177;
                    if (i == slideOutOffsets.length - 1) {
                        for (int j = 0; j < slideOutOffsets.length; j++) {
                            slideOutOffsets[j] = 0;
                        }
                        animationState = 0;
                    }
                }
            }
        }
    }

    /**
     * Only one key is tracked; a new press replaces the previous one and is marked fresh for the
     * menu handler.
     */
    public final void pressKey(int keyCode) {
        pressedKey = keyCode;
        keyHeld = true;
        keyFresh = true;
    }

    /**
     * Releasing a key other than the last one pressed clears the press flags but keeps pressedKey,
     * so state 5 still reads it.
     */
    public final void releaseKey(int keyCode) {
        keyHeld = false;
        keyFresh = false;
        if (pressedKey == keyCode) {
            pressedKey = -1;
        }
    }

    /**
     * Leaves the task map for play: clears inStage, saves through finishBattle, switches to state
     * 5 at once and presets the status screen to tab 2.
     */
    private void exitMap() {
        inStage = false;
        finishBattle();
        changeState(5, 2);
        statusTab = 2;
    }

    /**
     * Rebuilds the level tables with the difficulty bonus: each entry is base + bonus * increment
     * from the GameData pairs, so base 100, increment 10 and difficulty 2 (bonus 8) give 180. Slot
     * 0 of hpTable is the hero, 1000 + 200 * stats[14]. Damage rows 2 to 5 take the bonus; rows 0,
     * 1, 6 and 7 come from stat levels in loadGame.
     */
    private void recalcStats() {
        int bonus = new int[] {0, 5, 8}[savedLevel];
        for (int i = 1; i < hpTable.length; i++) {
            hpTable[i] = GameData.hpStats[i << 1] + bonus * GameData.hpStats[i * 2 + 1];
        }
        for (int i = 1; i < moneyTable.length; i++) {
            moneyTable[i] = GameData.rewardStats[i << 1] + bonus * GameData.rewardStats[i * 2 + 1];
        }
        for (int i = 1; i < dropTable.length; i++) {
            dropTable[i] = GameData.extraStats[i << 1] + bonus * GameData.extraStats[i * 2 + 1];
        }
        hpTable[0] = statFormula(13, stats[14] + 1);
        for (int i = 2; i < 6; i++) {
            damageTable[i][0] = GameData.attackStats[i][1] + bonus * GameData.attackStats[i][0];
            damageTable[i][1] = GameData.attackStats[i][2] + bonus * GameData.attackStats[i][0];
            damageTable[i][2] = GameData.attackStats[i][3] + bonus * GameData.attackStats[i][0];
        }
        attackPower = (byte) statFormula(10, stats[2] + 1);
        // The hero's hp is capped to the new maximum.
        if (hero != null) {
            hero.maxHp = hpTable[0];
            if (hero.hp > hero.maxHp) {
                hero.hp = hero.maxHp;
            }
        }
    }

    /**
     * For each of the five items, level is the stat level plus one. Its price is
     * statFormula(priceTypes[i], level), and it is available up to level 49 once its progress
     * reaches statFormula(requirementTypes[i], level). Item 0 at stat level 0 costs (20 + 0) << 4
     * = 320 and needs 100 progress; item 4's requirement type -1 yields 0, so only the level cap
     * applies.
     */
    private void initShop() {
        shopAvailable = null;
        shopCosts = null;
        shopAvailable = new boolean[5];
        shopCosts = new int[5];
        shopPrices = new int[5];
        byte[] requirementTypes = {6, 6, 6, 1, -1};
        byte[] priceTypes = {7, 7, 7, 2, 11};
        byte[] costTypes = {8, 8, 8, 3, 12};
        for (int i = 0; i < shopStatIndices.length; i++) {
            int level = stats[shopStatIndices[i] << 1] + 1;
            int progress = stats[(shopStatIndices[i] << 1) + 1];
            shopPrices[i] = statFormula(priceTypes[i], level);
            shopCosts[i] = statFormula(costTypes[i], level);
            if (level <= 49 && progress >= statFormula(requirementTypes[i], level)) {
                shopAvailable[i] = true;
            } else {
                shopAvailable[i] = false;
            }
        }
    }

    // immediate == 0 defers the switch until the screen transition finishes
    private void changeState(int newState, int immediate) {
        // Requests made while transitionState is above 0 are dropped, immediate or not, so the
        // first request wins until the transition ends.
        if (transitionState > 0) {
            return;
        }
        // The held key is cleared so it does not act in the new state.
        pressedKey = -1;
        if (immediate == 0) {
            pendingState = newState;
            transitionFrame = 0;
            transitionState = 1;
            return;
        }
        // Leaving state 7 keeps previousState, so back from the next screen skips state 7.
        if (state != 7) {
            previousState = state;
        }
        state = newState;
        tick = 0;
    }

    /**
     * Applies a deferred switch only when transitionState is exactly 2, then moves it to 3, so each
     * request is applied once. tick restarts even when the state does not change.
     */
    private void applyPendingState() {
        if (transitionState == 2) {
            if (pendingState != state) {
                // A switch made from resumeState does not overwrite previousState, so a later
                // "back" skips over that state.
                if (state != resumeState) {
                    previousState = state;
                }
                state = pendingState;
            }
            transitionState = 3;
            tick = 0;
        }
    }

    /**
     * Loads /data/mid/<id>.mid into a new realized player at the current volume, closing the old
     * player first. -1 stops the music, nothing loads while sound is off, and resumeMusic starts
     * playback.
     */
    private void playMusic(int musicId) {
        if (musicId == -1) {
            stopMusic();
            return;
        }
        if (!soundEnabled) {
            return;
        }
        try {
            InputStream stream = getClass().getResourceAsStream("/data/mid/" + musicId + ".mid");
            if (player != null) {
                player.close();
                player = null;
                canvas.collectGarbage();
            }
            player = Manager.createPlayer(stream, "audio/midi");
            player.realize();
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            volumeControl.setLevel(volumeLevel * 20);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the player looping without end; exceptions are ignored.
     */
    private void resumeMusic() {
        try {
            if (soundEnabled) {
                player.setLoopCount(-1);
                player.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Closes the player and marks no track loaded, so the next music check loads one again.
     */
    public final void stopMusic() {
        if (player != null) {
            player.close();
            player = null;
            currentMusic = -1;
            canvas.collectGarbage();
        }
    }

    private static int absValue(int value) {
        if (value < 0) {
            value = -value;
        }
        return value;
    }

    /**
     * Switches the enemy to mode 6 (attack) when both distances are under its kind's range; kind
     * 2, for example, attacks at up to 19 pixels horizontally and 5 vertically.
     */
    private void markEnemyAttack(int enemyIndex, int deltaX, int deltaY) {
        if (deltaX < attackRanges[enemies[enemyIndex].kind][0] && deltaY < attackRanges[enemies[enemyIndex].kind][1]) {
            enemies[enemyIndex].mode = 6;
        }
    }

    /**
     * Advances each enemy to its chosen next state; an enemy starting a hurt animation turns to
     * face the hero.
     */
    private void updateEnemies() {
        if (enemies == null) {
            return;
        }
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].update(enemies[i].nextState);
            if (enemies[i].stepIndex == 0 && containsValue(enemies[i].state, hurtStates)) {
                if (enemies[i].bodyLeft > hero.posX) {
                    enemies[i].facing = 1;
                } else if (enemies[i].bodyRight < hero.posX) {
                    enemies[i].facing = 0;
                }
            }
        }
    }

    /**
     * True when enemies is null or none of them is both visible and has reloadTimer above 0.
     */
    private boolean allEnemiesDefeated() {
        if (enemies == null) {
            return true;
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].reloadTimer > 0 && enemies[i].visible) {
                return false;
            }
        }
        return true;
    }

    private void updateStageFlow() {
        if (inBattle) {
            // The hero may not leave through the edge while an alert is on in a task, during the
            // end pause or when dead.
            if (inStage && enemyInRange || stunTimer > 0 || hero.hp <= 0) {
                canMove = false;
            } else {
                canMove = true;
            }
            // walking off the right edge moves on to the next chapter
            if (canMove && hero.state == 1) {
                // Passing x 251 moves on, except in the town without a task, in chapter 7, or past
                // a task's last chapter.
                if (hero.posX > 251) {
                    byte next = (byte) (chapter + 1);
                    if (chapter == 1 && stageIndex < 0 || chapter == 7) {
                        return;
                    }
                    if (stageIndex >= 0 && next > stageWaves[stageIndex][0]) {
                        return;
                    }
                    // The new chapter restarts the start wait and puts the hero at x 0. Chapter 2
                    // runs script 4, which loads the background and first enemy; later chapters
                    // run script 5 only when the previous chapter's kind, read at 2 + (chapter -
                    // 3) * 2, differs from the new wave's.
                    enterStage(next);
                    stageReady = false;
                    stageStarted = true;
                    inBattle = false;
                    battleTimer = 0;
                    hero.posX = 0;
                    if (chapter >= 2) {
                        if (chapter == 2) {
                            playScript(4, 5);
                        }
                        if (chapter > 2 && stageIndex >= 0
                                && stageWaves[stageIndex][1 + (chapter - 3 << 1) + 1] != currentEnemyType) {
                            playScript(5, 5);
                        }
                    }
                }
            }
        }
        // Positions are clamped after the move; enemies only once they have entered the arena, so
        // reset enemies can walk in from outside.
        if (hero != null) {
            clampPosition(hero);
        }
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].inArena) {
                    clampPosition(enemies[i]);
                }
            }
        }
    }

    /**
     * Arena bounds: x 0 to 256, y 110 to 200.
     */
    private static void clampPosition(Unit unit) {
        if (unit.posX < 0) {
            unit.posX = 0;
        }
        if (unit.posY < 110) {
            unit.posY = 110;
        }
        if (unit.posX > 256) {
            unit.posX = 256;
        }
        if (unit.posY > 200) {
            unit.posY = 200;
        }
    }

    /**
     * Checks each visible, on-screen enemy that has a body width against the hero. A face-to-face
     * mutual hit is a clash: both get hurt effects and states but neither loses hp. Otherwise the
     * hero's strike and the enemy's strike are checked separately. Nothing is checked during the
     * end pause.
     */
    private void resolveCollisions() {
        if (stunTimer > 0) {
            return;
        }
        boolean hit = false;
        int target = -1;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].visible && enemies[i].onScreen && enemies[i].bodyLeft != enemies[i].bodyRight) {
                if (collides(hero, enemies[i]) && collides(enemies[i], hero)
                        && enemies[i].facing == (hero.facing + 1) % 2 && enemies[i].behavior != 4) {
                    // both strike each other face to face
                    if (target == -1) {
                        target = i;
                    }
                    enemies[i].mode = 9;
                    hero.nextState = 5;
                    hero.update(hero.nextState);
                    hit = true;
                    playEffect(hero.kind, enemies[i].posX, enemies[i].posY, enemies[i].facing);
                    playEffect(enemies[i].kind, hero.posX, hero.posY, hero.facing);
                } else {
                    // The hero's strike costs hero.damage * damageMultiplier hp, adds 5 energy
                    // while below 100 and puts the enemy in mode 10 (state 6) for hero kind 1 or
                    // mode 9 (state 5) otherwise.
                    if (collides(hero, enemies[i]) && enemies[i].behavior != 4) {
                        hit = true;
                        if (hero.kind == 1) {
                            enemies[i].mode = 10;
                        } else {
                            enemies[i].mode = 9;
                        }
                        enemies[i].modeTimer = 20;
                        if (target == -1) {
                            target = i;
                        }
                        enemies[i].hp -= hero.damage * damageMultiplier;
                        if (hero.energy < 100) {
                            hero.energy += 5;
                        }
                        playEffect(hero.kind, enemies[i].posX, enemies[i].posY, enemies[i].facing);
                        // Kill checks run only on the hit that takes hp from above 0 to 0 or
                        // below. Rule 2 loses at once on a kill by the wrong hero kind; rules 5, 4
                        // and 14 count kills of a level, kills in a hero state, or any kill toward
                        // their limits; rules 9 and 16 lose on a kill of the target kind or on any
                        // kill.
                        if (inStage && enemies[i].hp <= 0 && enemies[i].hp + hero.damage * damageMultiplier > 0) {
                            if (goalFlags[2] && goalTargets[2] != hero.kind) {
                                battleResult = 3;
                                return;
                            }
                            if (goalFlags[5] && goalTargets[5] == enemies[i].level
                                    && ++goalProgress >= goalValues[5]) {
                                battleResult = 2;
                            }
                            if (goalFlags[4] && goalTargets[4] == hero.state && ++goalProgress >= goalValues[4]) {
                                battleResult = 2;
                            }
                            if (goalFlags[14] && ++goalProgress >= goalValues[14]) {
                                battleResult = 2;
                            }
                            if (goalFlags[9] && goalTargets[9] == enemies[i].kind) {
                                battleResult = 3;
                            }
                            if (goalFlags[16]) {
                                battleResult = 3;
                            }
                        }
                    }
                    if (collides(enemies[i], hero)) {
                        // The reported target prefers the enemy of lower level.
                        if (target == -1 || enemies[target].level > enemies[i].level) {
                            target = i;
                        }
                        hero.nextState = 5;
                        comboCount++;
                        // Every third hit since comboCount was last cleared knocks the hero into
                        // state 6 instead of 5.
                        if (comboCount > 2) {
                            comboCount = 0;
                            hero.nextState = 6;
                        }
                        hero.update(hero.nextState);
                        hero.facing = (byte) ((enemies[i].facing + 1) % 2);
                        // Hp loss is skipped while invincible; energy still rises by 20 up to
                        // maxEnergy.
                        if (invincibleTimer == 0) {
                            hero.hp -= enemies[i].damage;
                            if (hero.energy < hero.maxEnergy) {
                                hero.energy += 20;
                            } else {
                                hero.energy = hero.maxEnergy;
                            }
                        }
                        if (!containsValue(hero.state, attackStates)) {
                            pressedKey = -1;
                        }
                        playEffect(enemies[i].kind, hero.posX, hero.posY, hero.facing);
                        // Rule 3 loses the task on any hit taken.
                        if (inStage && goalFlags[3]) {
                            battleResult = 3;
                        }
                    }
                }
            }
        }
        if (hit) {
            targetEnemy = target;
            // With a 90 percent chance a hit raises the progress counter of the hero's kind (stats
            // 1, 3, 9 or 11) and starts effect 3.
            if (nextRandom() % 100 < 90) {
                if (hero.kind == 0) {
                    stats[1]++;
                } else if (hero.kind == 1) {
                    stats[3]++;
                } else if (hero.kind == 6) {
                    stats[9]++;
                } else if (hero.kind == 7) {
                    stats[11]++;
                }
                effects[findFreeEffect()].start(3, 0, GameData.hitEffectOffsets[2], GameData.hitEffectOffsets[3], 1, 0,
                        4);
            }
        }
    }

    /**
     * A hero whose reloadTimer is below reloadTime is dying: a task in progress is lost, state 7
     * is forced and the timer counts down. At 0 the paid revive opens with unlock flag 0;
     * otherwise the death screen is requested.
     */
    private void updateHeroRecovery() {
        if (hero == null) {
            return;
        }
        if (hero.reloadTimer < hero.reloadTime) {
            if (inStage) {
                battleResult = 3;
            }
            hero.reloadTimer--;
            hero.nextState = 7;
            if (hero.reloadTimer <= 0) {
                if (purchasedFlags[0] != 0) {
                    previousState = state;
                    subState = 4;
                    state = 28;
                    returnPending = true;
                    return;
                }
                System.out.println("ssssssssss");
                changeState(10, 0);
                clearEventQueue();
            }
        }
    }

    /**
     * Dying enemies blink and count down. At zero they pay moneyTable of their level and log the
     * payout.
     */
    private void updateEnemyDeath() {
        if (enemies == null) {
            return;
        }
        for (int i = 0; i < enemies.length; i++) {
            // Enemies in state 6 are skipped, so the countdown waits for that animation to end.
            if (enemies[i].reloadTimer < enemies[i].reloadTime && enemies[i].state != 6) {
                if (enemies[i].state != 7) {
                    enemies[i].nextState = 7;
                }
                enemies[i].update(enemies[i].nextState);
                enemies[i].reloadTimer--;
                // blink while dying
                if (enemies[i].reloadTimer > 8) {
                    // Above 8 the enemy toggles every four ticks, so at 12, 12 / 4 = 3 hides it;
                    // from 8 down it toggles every two ticks.
                    enemies[i].visible = enemies[i].reloadTimer / 4 % 2 == 0;
                } else if (enemies[i].reloadTimer > 0) {
                    enemies[i].visible = enemies[i].reloadTimer / 2 % 2 == 0;
                }
                if (enemies[i].reloadTimer == 0) {
                    enemies[i].visible = false;
                    // The enemy's level picks the money paid.
                    money += moneyTable[enemies[i].level];
                    int reward = moneyTable[enemies[i].level];
                    int slot;
                    // rewardPopups holds four pairs of timer and amount. The loop ages each
                    // timer and stops at the first expired slot. When none has expired, entries
                    // shift down one pair to make room.
                    for (slot = 0; slot < rewardPopups.length; slot += 2) {
                        rewardPopups[slot]--;
                        if (rewardPopups[slot] < 0) {
                            break;
                        }
                    }
                    if (slot >= rewardPopups.length) {
                        for (int next = 2; next < rewardPopups.length; next += 2) {
                            slot = next - 2;
                            rewardPopups[slot] = rewardPopups[next];
                            rewardPopups[slot + 1] = rewardPopups[next + 1];
                        }
                    }
                    // The chosen pair gets a fresh timer of popupTicks and the amount.
                    rewardPopups[slot] = (short) popupTicks;
                    rewardPopups[slot + 1] = (short) reward;
                    // Under rage the enemy is reset off screen at x -20 or 276 to walk in again.
                    if (enemyHasRage) {
                        enemies[i].reset(0, nextRandom() % 2 == 0 ? -20 : 276, enemies[i].posY);
                    }
                }
                if (i == targetEnemy) {
                    targetEnemy = -1;
                }
            }
        }
    }

    /**
     * Builds one row for the hero and one per visible, on-screen enemy, then sorts by y so that
     * sprites further down are drawn later.
     */
    private void buildDrawList() {
        if (hero == null) {
            return;
        }
        drawList = null;
        int count = 0;
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].visible && enemies[i].onScreen) {
                    count++;
                }
            }
        }
        // The five-int rows allocated here are replaced by addDrawEntry's twelve-int rows before
        // the sort reads them.
        drawList = new int[count + 1][5];
        int slot = 1;
        addDrawEntry(0, hero.level, hero.state, hero.frameIndex, hero.kind, hero.posX, hero.posY, hero.facing, -1,
                hero.startX, hero.startY, hero.stepIndex);
        if (count != 0) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].visible && enemies[i].onScreen) {
                    addDrawEntry(slot++, enemies[i].level, enemies[i].state, enemies[i].frameIndex, enemies[i].kind,
                            enemies[i].posX, enemies[i].posY, enemies[i].facing, -1, enemies[i].startX,
                            enemies[i].startY, hero.stepIndex);
                }
            }
        }
        // sort by y so lower sprites are drawn on top
        for (int i = 0; i < drawList.length - 1; i++) {
            for (int j = i; j < drawList.length; j++) {
                if (drawList[i][5] > drawList[j][5]) {
                    int[] entry = drawList[i];
                    drawList[i] = drawList[j];
                    drawList[j] = entry;
                }
            }
        }
    }

    private void addDrawEntry(int index, int level, int state, int frame, int kind, int posX, int posY, int facing,
            int priority, int startX, int startY, int stepIndex) {
        // Layout: level, state, frame, kind, x, y, 0, facing, -1, startX, startY, stepIndex. The
        // sort reads field 5.
        int[] entry = {level, state, frame, kind, posX, posY, 0, facing, -1, startX, startY, stepIndex};
        drawList[index] = entry;
    }

    /**
     * Returns the first free slot; when all 30 are in use, slot 0 is reused.
     */
    private byte findFreeEffect() {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i].free) {
                return (byte) i;
            }
        }
        return 0;
    }

    /**
     * Runs the alert slide and effect animations every tick; outside transitions it also ages
     * popups and decides the task's result.
     */
    private void updateBattleLogic() {
        if (enemyInRange != prevEnemyInRange) {
            prevEnemyInRange = enemyInRange;
            if (enemyInRange) {
                // An alert slides in from -12 to 0 over 12 ticks and back out the same way.
                startTransition(-12, 0);
            } else {
                startTransition(0, -12);
            }
        }
        if (effects != null) {
            activeEffects = 0;
            for (int i = 0; i < effects.length; i++) {
                if (!effects[i].free && effects[i].visible && effects[i].enabled) {
                    Effect effect = effects[i];
                    // Each frame lasts the tick count in column 1 of its effectAnimations row.
                    // After the last frame, an effect with loopMode above 0 uses up one loop and
                    // is freed at 0, loopMode -1 repeats, and loopMode 0 stays on its frame.
                    if (effect.loopMode != 0 && effect.visible && !effect.free) {
                        if (effect.ticks <= 0) {
                            effect.frame++;
                            if (effect.frame >= GameData.effectAnimations[effect.animation].length) {
                                if (effect.loopMode > 0) {
                                    effect.loopsLeft--;
                                    if (effect.loopsLeft == 0) {
                                        effect.free = true;
                                    }
                                    effect.frame = 0;
                                    effect.ticks = GameData.effectAnimations[effect.animation][0][1];
                                } else if (effect.loopMode == -1) {
                                    effect.frame = 0;
                                    effect.ticks = GameData.effectAnimations[effect.animation][0][1];
                                }
                            } else {
                                effect.ticks = GameData.effectAnimations[effect.animation][effect.frame][1];
                                effect.ticks--;
                            }
                        } else {
                            effect.ticks--;
                        }
                    }
                    activeEffects++;
                }
            }
        }
        if (transitionState > 0) {
            return;
        }
        // Popup timers age only while the first slot is live.
        if (rewardPopups[0] >= 0) {
            for (int i = 0; i < rewardPopups.length; i += 2) {
                rewardPopups[i]--;
            }
        }
        battleCheck: {
            if (inStage) {
                // The first result seen starts an 80-tick pause; notice 3 (won) or 4 (lost) shows
                // at 64, and the result is applied at 0.
                if (battleResult > 1 && canRespawn) {
                    canRespawn = false;
                    stunTimer = 80;
                    enemyInRange = false;
                }
                if (!canRespawn) {
                    if (stunTimer > 0) {
                        stunTimer--;
                        if (stunTimer == 64) {
                            queueEvent(battleResult == 2 ? 3 : 4);
                        }
                    } else {
                        canRespawn = true;
                        if (battleResult == 2) {
                            // A win counts the clear, restores the charge count under rule 10,
                            // shows the result screen and pays the reward.
                            stageProgress[stageIndex]++;
                            // Three completion counters per stage, one per difficulty.
                            taskCounts[stageIndex * 3 + savedLevel]++;
                            if (goalFlags[10]) {
                                chargeTimer = savedChargeTimer;
                            }
                            changeState(11, 2);
                            hasBonus = true;
                            if (hasBonus) {
                                // Layout: [0] difficulty, [1] and [2] the task's base values from
                                // stageInfo, [3] and [4] their extra from rewardRates, [5] the
                                // base money at the depositRates percentage used for the entry
                                // cost, [6] and [7] the totals; [7] is paid. With a base of 200, a
                                // reward rate of 150 and a deposit rate of 120: [4] = 100, [5] =
                                // 240, [7] = 540.
                                battleReward = new int[9];
                                battleReward[0] = savedLevel;
                                battleReward[1] = GameData.stageInfo[(stageIndex << 2) + 2];
                                battleReward[2] = GameData.stageInfo[(stageIndex << 2) + 3];
                                battleReward[3] = battleReward[1] * GameData.rewardRates[savedLevel] / 100
                                        - battleReward[1];
                                battleReward[4] = battleReward[2] * GameData.rewardRates[savedLevel] / 100
                                        - battleReward[2];
                                battleReward[5] = battleReward[2] * GameData.depositRates[savedLevel] / 100;
                                battleReward[6] = battleReward[1] + battleReward[3];
                                battleReward[7] = battleReward[2] + battleReward[4] + battleReward[5];
                                money += battleReward[7];
                                // stageIndex is -1 while finishBattle saves, so the record holds
                                // no active task; it is then restored so updateUnlocks marks the
                                // task, and cleared again.
                                int stage = stageIndex;
                                isFinalStage = stage == 55;
                                stageIndex = -1;
                                finishBattle();
                                stageIndex = stage;
                            }
                            inStage = false;
                            updateUnlocks();
                            stageIndex = -1;
                        } else if (battleResult == 3) {
                            // A loss reloads the rules, leaves the task and puts the hero back in
                            // the start area through script 1.
                            failStage();
                            playScript(1, 5);
                            setupStage(savedWeapon);
                        }
                    }
                } else if (goalFlags[6] && previousState == goalTargets[6]) {
                    // Rule 6 wins when previousState equals its target.
                    battleResult = 2;
                } else {
                    // Rule 1 is a time limit: goalValues[1] drops each tick, and once below 0 the
                    // task is won under rule 15, else lost. With 1930 the limit passes on the
                    // 1931st tick.
                    if (goalFlags[1]) {
                        goalValues[1]--;
                        if (goalValues[1] < 0) {
                            battleResult = (byte) (goalFlags[15] ? 2 : 3);
                            break battleCheck;
                        }
                    }
                    // On the last chapter, rules 0 and 3 win when the wave is cleared. Rule 9
                    // loses when all are gone or the last enemy alive is of another kind, and wins
                    // when it is of the target kind. Otherwise clearing the wave without rule 6 or
                    // rage, and before a win, loses.
                    if (chapter == stageWaves[stageIndex][0]) {
                        if (goalFlags[0] && allEnemiesDefeated()) {
                            battleResult = 2;
                        } else if (goalFlags[3] && allEnemiesDefeated()) {
                            battleResult = 2;
                        } else if (goalFlags[9]) {
                            if (allEnemiesDefeated()) {
                                battleResult = 3;
                            } else {
                                int alive = 0;
                                int aliveOfKind = 0;
                                for (int i = 0; i < enemies.length; i++) {
                                    if (enemies[i].hp > 0) {
                                        alive++;
                                        if (goalTargets[9] == enemies[i].kind) {
                                            aliveOfKind++;
                                        }
                                    }
                                }
                                if (alive == 1 && aliveOfKind != 1) {
                                    battleResult = 3;
                                }
                                if (alive == 1 && aliveOfKind == 1) {
                                    battleResult = 2;
                                }
                            }
                        } else if (!goalFlags[6] && !enemyHasRage && battleResult != 2 && allEnemiesDefeated()) {
                            battleResult = 3;
                        }
                    }
                }
            }
        }
        // Chapter 5's healing spot: within 6 pixels of (125, 110) the hero heals 40 percent of
        // maxHp once; notice 14 shows only if hp was not full.
        if (showMarker && hero != null && Math.abs(hero.posX - 125) <= 6 && Math.abs(hero.posY - 110) <= 6) {
            if (hero.hp < hero.maxHp) {
                queueEvent(14);
            }
            hero.hp += hero.maxHp * 40 / 100;
            if (hero.hp > hero.maxHp) {
                hero.hp = hero.maxHp;
            }
            showMarker = false;
        }
    }

    /**
     * Reads /data/other/m<id>.data: a 4-byte big-endian total length including itself, then the
     * body. The body starts with the row count as a negative short, then four shorts per row, so
     * -3 followed by 12 shorts yields a 3 by 4 array. Returns null when the file cannot be read; a
     * short body leaves later rows zero.
     */
    public final short[][] loadSpriteData(int id) {
        byte[] header = new byte[4];
        DataInputStream stream = null;
        short[][] data = null;
        try {
            resourceStream = new DataInputStream(getClass().getResourceAsStream("/data/other/m" + id + ".data"));
            resourceStream.readFully(header);
            int size = new DataInputStream(new ByteArrayInputStream(header)).readInt();
            byte[] body = new byte[size - 4];
            resourceStream.readFully(body);
            resourceStream.close();
            resourceStream = null;
            stream = new DataInputStream(new ByteArrayInputStream(body));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        try {
            data = new short[-stream.readShort()][4];
            for (int i = 0; i < data.length; i++) {
                for (int j = 0; j < data[i].length; j++) {
                    data[i][j] = stream.readShort();
                }
            }
        } catch (IOException e) {
        }
        canvas.collectGarbage();
        return data;
    }

    /**
     * Reads an npc file with the same length header. The body holds attack boxes and body boxes,
     * each led by a negative byte count of four-byte boxes (-3 gives 12 bytes), then frames of
     * five shorts and animations of two shorts, with every list and sub-list led by a negative
     * short count. Column 0 of an animation row is the box index used for hit boxes.
     */
    private void loadNpcData(int index) {
        byte[] header = new byte[4];
        DataInputStream stream = null;
        try {
            resourceStream = new DataInputStream(getClass().getResourceAsStream("/data/npc/" + GameData.npcNames[index] + ".data"));
            resourceStream.readFully(header);
            int size = new DataInputStream(new ByteArrayInputStream(header)).readInt();
            byte[] body = new byte[size - 4];
            resourceStream.readFully(body);
            resourceStream.close();
            resourceStream = null;
            stream = new DataInputStream(new ByteArrayInputStream(body));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        canvas.collectGarbage();
        try {
            GameData.npcAttackBoxes[index] = new byte[-stream.readByte() << 2];
            for (int i = 0; i < GameData.npcAttackBoxes[index].length; i++) {
                GameData.npcAttackBoxes[index][i] = stream.readByte();
            }
            GameData.npcBodyBoxes[index] = new byte[-stream.readByte() << 2];
            for (int i = 0; i < GameData.npcBodyBoxes[index].length; i++) {
                GameData.npcBodyBoxes[index][i] = stream.readByte();
            }
            GameData.npcFrames[index] = new short[-stream.readShort()][][];
            for (int i = 0; i < GameData.npcFrames[index].length; i++) {
                GameData.npcFrames[index][i] = new short[-stream.readShort()][5];
                for (int j = 0; j < GameData.npcFrames[index][i].length; j++) {
                    for (int k = 0; k < GameData.npcFrames[index][i][j].length; k++) {
                        GameData.npcFrames[index][i][j][k] = stream.readShort();
                    }
                }
            }
            GameData.npcAnimations[index] = new short[-stream.readShort()][][];
            for (int i = 0; i < GameData.npcAnimations[index].length; i++) {
                GameData.npcAnimations[index][i] = new short[-stream.readShort()][2];
                for (int j = 0; j < GameData.npcAnimations[index][i].length; j++) {
                    for (int k = 0; k < GameData.npcAnimations[index][i][j].length; k++) {
                        GameData.npcAnimations[index][i][j][k] = stream.readShort();
                    }
                }
            }
            // Attack bounds and the attack count come from animations 2 to 4; indices 19, 15 and 7
            // count one attack fewer.
            buildNpcBounds(index, 2);
            buildNpcBounds(index, 3);
            buildNpcBounds(index, 4);
            // number of attack animations this npc has
            int attacks = 0;
            if (GameData.npcAnimations[index][2].length != 0) {
                attacks++;
            }
            if (GameData.npcAnimations[index][3].length != 0) {
                attacks++;
            }
            if (GameData.npcAnimations[index][4].length != 0) {
                attacks++;
            }
            if (index == 19) {
                attacks--;
            }
            if (index == 15) {
                attacks--;
            }
            if (index == 7) {
                attacks--;
            }
            attackCounts[index] = (byte) attacks;
            canvas.collectGarbage();
        } catch (IOException e) {
        }
    }

    private void unloadNpcData(int index) {
        GameData.npcAttackBoxes[index] = null;
        GameData.npcBodyBoxes[index] = null;
        GameData.npcFrames[index] = null;
        GameData.npcAnimations[index] = null;
        canvas.collectGarbage();
    }

    /**
     * Stores left, top, right and bottom of the attack box named by the first frame of the
     * animation, followed by the negated right and left for the mirrored side. An empty animation
     * is skipped.
     */
    private void buildNpcBounds(int index, int type) {
        if (GameData.npcAnimations[index][type].length == 0) {
            return;
        }
        int slot = 0;
        switch (type) {
            case 2:
                slot = 0;
                break;
            case 3:
                slot = 1;
                break;
            case 4:
                slot = 2;
                break;
            default:
                break;
        }
        int box = GameData.npcAnimations[index][type][0][0] << 2;
        // For example, index 4 with type 3 (slot 1) starts at (4 * 3 + 1) * 6 = 78.
        int base = (index * 3 + slot) * 6;
        npcBounds[base] = (short) GameData.npcAttackBoxes[index][box];
        npcBounds[base + 1] = (short) GameData.npcAttackBoxes[index][box + 1];
        npcBounds[base + 2] = (short) GameData.npcAttackBoxes[index][box + 2];
        npcBounds[base + 3] = (short) GameData.npcAttackBoxes[index][box + 3];
        for (int i = 1; i < GameData.npcAnimations[index][type].length; i++) {
            if (npcBounds[base] > GameData.npcAttackBoxes[index][box]) {
                npcBounds[base] = (short) GameData.npcAttackBoxes[index][box];
            }
            if (npcBounds[base + 1] > GameData.npcAttackBoxes[index][box + 1]) {
                npcBounds[base + 1] = (short) GameData.npcAttackBoxes[index][box + 1];
            }
            if (npcBounds[base + 2] < GameData.npcAttackBoxes[index][box + 2]) {
                npcBounds[base + 2] = (short) GameData.npcAttackBoxes[index][box + 2];
            }
            if (npcBounds[base + 3] < GameData.npcAttackBoxes[index][box + 3]) {
                npcBounds[base + 3] = (short) GameData.npcAttackBoxes[index][box + 3];
            }
        }
        npcBounds[base + 4] = (short) -npcBounds[base + 2];
        npcBounds[base + 5] = (short) -npcBounds[base];
    }

    /**
     * Turns the current frame's box offsets into world rectangles. Facing 0 adds the offsets and
     * facing 1 mirrors them, so a box from -5 to 10 at x 100 covers 95 to 110 facing 0 and 90 to
     * 105 facing 1; vertical offsets ignore facing.
     */
    private void updateSpriteBounds(Unit entity) {
        if (!entity.visible) {
            return;
        }
        int box = GameData.npcAnimations[entity.kind][entity.state][entity.frameIndex][0] << 2;
        if (entity.facing == 0) {
            entity.bodyLeft = entity.posX + GameData.npcBodyBoxes[entity.kind][box];
            entity.bodyRight = entity.posX + GameData.npcBodyBoxes[entity.kind][box + 2];
            entity.attackLeft = entity.posX + GameData.npcAttackBoxes[entity.kind][box];
            entity.attackRight = entity.posX + GameData.npcAttackBoxes[entity.kind][box + 2];
        } else if (entity.facing == 1) {
            entity.bodyLeft = entity.posX - GameData.npcBodyBoxes[entity.kind][box + 2];
            entity.bodyRight = entity.posX - GameData.npcBodyBoxes[entity.kind][box];
            entity.attackLeft = entity.posX - GameData.npcAttackBoxes[entity.kind][box + 2];
            entity.attackRight = entity.posX - GameData.npcAttackBoxes[entity.kind][box];
        }
        entity.bodyTop = entity.posY + GameData.npcBodyBoxes[entity.kind][box + 1];
        entity.bodyBottom = entity.posY + GameData.npcBodyBoxes[entity.kind][box + 3];
        entity.attackTop = entity.posY + GameData.npcAttackBoxes[entity.kind][box + 1];
        entity.attackBottom = entity.posY + GameData.npcAttackBoxes[entity.kind][box + 3];
        // On screen means within 32 pixels of the visible area after the camera offset.
        entity.onScreen = pointInRect(entity.posX + cameraX, entity.posY + cameraY, -32, -32, screenWidth + 32,
                screenHeight + 32);
        // A behavior-2 enemy is marked in the arena once it has entered it, and updateStageFlow
        // clamps it from then on.
        if (!entity.inArena && entity.behavior == 2) {
            entity.inArena = pointInRect(entity.posX, entity.posY, 0, 110, 256, 200);
        }
        // Boxes with zero width or height count as absent.
        entity.hasAttackBox = entity.attackTop != entity.attackBottom && entity.attackLeft != entity.attackRight;
        entity.hasBodyBox = entity.bodyLeft != entity.bodyRight && entity.bodyTop != entity.bodyBottom;
        if (entity.subType != -1) {
            entity.damage = damageTable[entity.kind][entity.subType];
        }
    }

    /**
     * Edges are inclusive.
     */
    private static boolean pointInRect(int px, int py, int left, int top, int right, int bottom) {
        if (px >= left && px <= right && py >= top && py <= bottom) {
            return true;
        }
        return false;
    }

    // true when the attack box of attacker overlaps the body box of defender
    private boolean collides(Unit attacker, Unit defender) {
        // Overlap is strict, so boxes that only touch do not collide.
        if (attacker.hasAttackBox && defender.hasBodyBox) {
            if (attacker.attackLeft < defender.bodyRight && attacker.attackRight > defender.bodyLeft
                    && attacker.attackTop < defender.bodyBottom && attacker.attackBottom > defender.bodyTop) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsValue(int value, int[] arr) {
        if (arr == null) {
            return false;
        }
        for (int i = 0; i < arr.length; i++) {
            if (value == arr[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * New-game values; all tasks start locked at -1 and updateUnlocks opens the first ones on
     * load.
     */
    private void resetGame() {
        savedHp = 1000;
        hasSaved = false;
        money = 510;
        chargeTimer = 6;
        savedAttack = 0;
        savedDefense = 1;
        savedX = 98;
        savedY = 148;
        savedChapter = 0;
        chapter = 0;
        stageIndex = -1;
        savedWeapon = 1;
        savedArmor = 41;
        stageProgress = null;
        stageProgress = new int[56];
        for (int i = 0; i < stageProgress.length; i++) {
            stageProgress[i] = -1;
        }
        stats = null;
        stats = new int[20];
        savedLevel = 0;
        winCount = 0;
        loseCount = 0;
        hasFlag = false;
        taskCounts = null;
        taskCounts = new int[stageProgress.length * 3];
    }

    /**
     * Reads the save record in exactly the order writeSave writes it, so a change to one needs the
     * same change to the other. Negative stats are raised to 0. A missing record or short read
     * throws, is ignored, and leaves the fields read so far in place.
     */
    private void loadSave() {
        try {
            recordStore = RecordStore.openRecordStore("Master", true);
            recordStore.getRecordSize(1);
            byte[] record = recordStore.getRecord(1);
            ByteArrayInputStream input = new ByteArrayInputStream(record);
            DataInputStream stream = new DataInputStream(input);
            savedHp = stream.readInt();
            money = stream.readInt();
            chargeTimer = stream.readByte();
            savedAttack = stream.readInt();
            savedDefense = stream.readInt();
            savedX = stream.readInt();
            savedY = stream.readInt();
            savedChapter = stream.readInt();
            stageIndex = stream.readInt();
            savedWeapon = stream.readByte();
            savedArmor = stream.readByte();
            for (int i = 0; i < stageProgress.length; i++) {
                stageProgress[i] = stream.readInt();
            }
            for (int i = 0; i < stats.length; i++) {
                stats[i] = stream.readInt();
                if (stats[i] < 0) {
                    stats[i] = 0;
                }
            }
            savedLevel = stream.readByte();
            winCount = stream.readInt();
            loseCount = stream.readInt();
            hasFlag = stream.readBoolean();
            hasSaved = stream.readBoolean();
            for (int i = 0; i < taskCounts.length; i++) {
                taskCounts[i] = stream.readInt();
            }
            updateUnlocks();
            attackPower = (byte) statFormula(10, stats[2] + 1);
            stream.close();
            input.close();
            canvas.collectGarbage();
        } catch (Exception e) {
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * An empty store gets a one-byte placeholder as record 1, which writeSave then replaces with a
     * full record; otherwise the save is loaded.
     */
    private void openOrCreateSave() {
        try {
            recordStore = RecordStore.openRecordStore("Master", true);
            if (recordStore.getNumRecords() <= 0) {
                byte[] data = new byte[1];
                data[0] = 0;
                recordStore.addRecord(data, 0, data.length);
                resetGame();
                writeSave();
            } else {
                loadSave();
            }
        } catch (Exception e) {
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes savedHp, money, chargeTimer, four ints of hero data and the chapter, stageIndex, two
     * bytes, 56 progress ints, 20 stats, the difficulty, two counters, two flags and 168 task
     * counters: 1021 bytes. setRecord needs record 1 to exist, which openOrCreateSave provides.
     */
    private void writeSave() {
        try {
            recordStore = RecordStore.openRecordStore("Master", true);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(output);
            if (hero != null) {
                savedHp = hero.hp;
                savedAttack = hero.kind;
                savedDefense = hero.previousState;
                savedX = hero.posX;
                savedY = hero.posY;
            }
            savedAttack = 0;
            savedDefense = 1;
            savedChapter = chapter;
            stream.writeInt(savedHp);
            // Money is floored at 0 in memory as well as in the record.
            if (money < 0) {
                money = 0;
            }
            stream.writeInt(money);
            stream.writeByte(chargeTimer);
            stream.writeInt(savedAttack);
            stream.writeInt(savedDefense);
            stream.writeInt(savedX);
            stream.writeInt(savedY);
            stream.writeInt(savedChapter);
            stream.writeInt(stageIndex);
            stream.writeByte(savedWeapon);
            stream.writeByte(savedArmor);
            for (int i = 0; i < stageProgress.length; i++) {
                stream.writeInt(stageProgress[i]);
            }
            for (int i = 0; i < stats.length; i++) {
                stream.writeInt(stats[i]);
            }
            stream.writeByte(savedLevel);
            stream.writeInt(winCount);
            stream.writeInt(loseCount);
            stream.writeBoolean(hasFlag);
            stream.writeBoolean(hasSaved);
            for (int i = 0; i < taskCounts.length; i++) {
                stream.writeInt(taskCounts[i]);
            }
            byte[] data = output.toByteArray();
            recordStore.setRecord(1, data, 0, data.length);
            stream.close();
            output.close();
            canvas.collectGarbage();
        } catch (Exception e) {
            System.out.println("rms_Write_RMS have error." + e.toString());
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    private int nextRandom() {
        return absValue(random.nextInt());
    }

    /**
     * Replaces every pool slot with a new free Effect.
     */
    private void initEffects() {
        for (int i = 0; i < effects.length; i++) {
            effects[i] = null;
            effects[i] = new Effect();
            effects[i].free = true;
        }
    }

    /**
     * Picks one of two hit effects by kind: kinds 0 and 2 share one, every other kind uses the
     * other.
     */
    private void playEffect(int kind, int x, int y, int facing) {
        if (kind != 0 && kind != 2) {
            effects[findFreeEffect()].start(1, 0, x, y, 1, facing, 2);
            return;
        }
        effects[findFreeEffect()].start(0, 0, x, y, 1, facing, 2);
    }

    /**
     * Moves transitionPos one step toward its target per tick and clears transitioning on arrival.
     */
    private void updateTransition() {
        if (transitioning) {
            if (transitionPos > transitionTarget) {
                transitionPos--;
                return;
            }
            if (transitionPos < transitionTarget) {
                transitionPos++;
                return;
            }
            transitioning = false;
        }
    }

    /**
     * Equal ends start no slide.
     */
    private void startTransition(int from, int to) {
        transitionPos = (byte) from;
        transitionTarget = (byte) to;
        transitioning = from != to;
    }

    /**
     * Reads a UTF-8 text resource in 10 KB chunks and splits it into lines. Each line loses the
     * character before its line feed, and the line feed that then starts the next piece is
     * removed, so ab, carriage return, line feed, cd gives ab and cd. A missing resource yields
     * one empty line.
     */
    private String[] readLines(String path) {
        String text = "";
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        byte[] chunk = new byte[10240];
        try {
            InputStream input;
            if ((input = getClass().getResourceAsStream(path)) != null) {
                int read;
                while ((read = input.read(chunk)) > 0) {
                    output.write(chunk, 0, read);
                }
                text = new String(buffer.toByteArray(), "UTF-8");
                input.close();
            }
            output.close();
            buffer.close();
        } catch (Exception e) {
            System.out.println("getTextByUTF Error:" + e.toString());
        }
        // split on line breaks, dropping the character before each '\n'
        Vector lines = new Vector();
        int start = 0;
        for (int end = text.indexOf("\n", 1); end != -1; end = text.indexOf("\n", start + 1)) {
            lines.addElement(text.substring(start, end - 1));
            start = end;
        }
        lines.addElement(text.substring(start, text.length()));
        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            result[i] = (String) lines.elementAt(i);
            if (result[i].length() != 0 && result[i].charAt(0) == '\n') {
                result[i] = result[i].substring(1);
            }
        }
        return result;
    }

    /**
     * Opens tasks from progress. Tasks 0 to 6 open at once; task 7 opens only when 0 to 6 are all
     * cleared. A locked type-1 task at index 8 or more opens once the seven before it are cleared;
     * when those seven are all uncleared while the task eight back is cleared, the seven are
     * opened and the type-1 task stays locked. Locked type-0 tasks raise the notice flag.
     */
    private void updateUnlocks() {
        newTaskNotice = false;
        for (int i = 0; i < stageProgress.length; i++) {
            if (stageProgress[i] < 0) {
                if (i - 7 <= 0) {
                    stageProgress[i] = 0;
                }
                if (GameData.stageTypes[i] == 0) {
                    newTaskNotice = true;
                }
                if (GameData.stageTypes[i] == 1 && i - 8 >= 0) {
                    if (stageProgress[i - 1] <= 0 && stageProgress[i - 2] <= 0 && stageProgress[i - 3] <= 0
                            && stageProgress[i - 4] <= 0 && stageProgress[i - 5] <= 0 && stageProgress[i - 6] <= 0
                            && stageProgress[i - 7] <= 0 && stageProgress[i - 8] > 0) {
                        for (int j = 0; j < 8; j++) {
                            stageProgress[i - j] = 0;
                        }
                    }
                    stageProgress[i] = 0;
                    if (stageProgress[i - 1] > 0 && stageProgress[i - 2] > 0 && stageProgress[i - 3] > 0
                            && stageProgress[i - 4] > 0 && stageProgress[i - 5] > 0 && stageProgress[i - 6] > 0
                            && stageProgress[i - 7] > 0) {
                        newTaskNotice = true;
                    } else {
                        stageProgress[i] = -1;
                    }
                }
                if (i == 7 && (stageProgress[i - 1] <= 0 || stageProgress[i - 2] <= 0 || stageProgress[i - 3] <= 0
                        || stageProgress[i - 4] <= 0 || stageProgress[i - 5] <= 0 || stageProgress[i - 6] <= 0
                        || stageProgress[i - 7] <= 0)) {
                    stageProgress[i] = -1;
                }
            }
        }
        // taskStates: 0 locked, 1 open, 2 current stage, 3 cleared gate stage, 4 locked type 4
        // stage.
        taskStates = null;
        taskStates = new byte[GameData.stageTypes.length];
        for (int i = 0; i < taskStates.length; i++) {
            taskStates[i] = GameData.stageTypes[i];
        }
        // A cleared type-1 task shows 3, a locked type-4 task 4, and the running task 2 over
        // anything else.
        for (int i = 0; i < stageProgress.length; i++) {
            if (stageProgress[i] < 0) {
                taskStates[i] = 0;
            }
            if (stageProgress[i] >= 0) {
                taskStates[i] = 1;
            }
            switch (GameData.stageTypes[i]) {
                case 1:
                    if (stageProgress[i] > 0) {
                        taskStates[i] = 3;
                    }
                    break;
                case 4:
                    if (stageProgress[i] < 0) {
                        taskStates[i] = 4;
                    }
                    break;
                default:
                    break;
            }
            if (i == stageIndex) {
                taskStates[i] = 2;
            }
        }
    }

    /**
     * Loads the save and rebuilds play in the town. Damage rows 0 and 1 come from stat pairs 0 and
     * 1 and rows 6 and 7 from pairs 4 and 5, as base + level * increment. The hero is spawned with
     * saved hp capped to the new maximum (full when 0 or less) and x kept within 20 to 236.
     */
    private void loadGame() {
        loadSave();
        clearEventQueue();
        enemies = null;
        canRespawn = true;
        stunTimer = 0;
        inStage = false;
        savedChapter = 1;
        enterStage(savedChapter);
        if (stageIndex >= 0) {
            loadStageEvents(stageIndex);
        }
        inBattle = true;
        battleTimer = 0;
        hpTable[0] = statFormula(13, stats[14] + 1);
        int[] statIndices = {0, 1, 4, 5};
        for (int i = 0; i < statIndices.length; i++) {
            if (i < 2) {
                damageTable[i][0] = GameData.attackStats[i][1]
                        + stats[statIndices[i] << 1] * GameData.attackStats[i][0];
                damageTable[i][1] = GameData.attackStats[i][2]
                        + stats[statIndices[i] << 1] * GameData.attackStats[i][0];
                damageTable[i][2] = GameData.attackStats[i][3]
                        + stats[statIndices[i] << 1] * GameData.attackStats[i][0];
            } else {
                damageTable[i + 4][0] = GameData.attackStats[i + 4][1]
                        + stats[statIndices[i] << 1] * GameData.attackStats[i + 4][0];
                damageTable[i + 4][1] = GameData.attackStats[i + 4][2]
                        + stats[statIndices[i] << 1] * GameData.attackStats[i + 4][0];
                damageTable[i + 4][2] = GameData.attackStats[i + 4][3]
                        + stats[statIndices[i] << 1] * GameData.attackStats[i + 4][0];
            }
        }
        hero = null;
        hero = new Unit();
        hero.spawn(0, 0, 1, 0, 100, 100);
        recalcStats();
        hero.maxHp = hpTable[0];
        if (savedHp > hpTable[0]) {
            savedHp = hpTable[0];
        }
        hero.hp = savedHp <= 0 ? hpTable[0] : savedHp;
        hero.posX = savedX;
        hero.posY = savedY;
        savedHp = hero.hp;
        if (hero.posX < 20) {
            hero.posX = 20;
            hero.facing = 1;
        }
        if (hero.posX > 236) {
            hero.posX = 236;
            hero.facing = 0;
        }
        hero.kind = (byte) savedAttack;
        hero.previousState = (byte) savedDefense;
        canRespawn = true;
        stunTimer = 0;
        hero.facing = 0;
    }

    // adds a notice unless it repeats the last queued one
    private void queueEvent(int eventId) {
        // The new id goes into the first empty slot unless the entry before it is the same id; a
        // full queue drops it.
        for (int i = 0; i < effectQueue.length; i++) {
            if (effectQueue[i] >= 0) {
                continue;
            }
            if (i == 0) {
                effectQueue[i] = (byte) eventId;
                return;
            }
            if (i > 0 && effectQueue[i - 1] != eventId) {
                effectQueue[i] = (byte) eventId;
                return;
            }
            break;
        }
    }

    private void clearEventQueue() {
        for (int i = 0; i < effectQueue.length; i++) {
            effectQueue[i] = -1;
        }
        messageIndex = -1;
    }

    /**
     * Unpacks the task's rule triples into the goal arrays indexed by rule id and resets progress
     * and result. {5, 1, 1} sets rule 5 with limit 1 and target 1, a win after one kill of a
     * level-1 enemy; {10, 0, 0, 5, 5, 2} adds rule 10 to five kills of level 2.
     */
    private void loadStageEvents(int index) {
        if (index < 0) {
            return;
        }
        battleResult = 0;
        goalProgress = 0;
        goalFlags = null;
        goalTargets = null;
        goalValues = null;
        goalFlags = new boolean[18];
        goalTargets = new int[18];
        goalValues = new int[18];
        for (int i = 0; i < stageRules[index].length; i += 3) {
            goalFlags[stageRules[index][i]] = true;
            goalValues[stageRules[index][i]] = stageRules[index][i + 1];
            goalTargets[stageRules[index][i]] = stageRules[index][i + 2];
        }
        eventsLoaded = false;
    }

    /**
     * Places the hero in the start area for savedWeapon and forces an idle update. Type 1 enters
     * the town at (200, 121) facing 1 and type 2 chapter 9 at the same spot; type 0 enters chapter
     * 0 at (100, 120) facing 0.
     */
    private void setupStage(byte type) {
        if (type == 1) {
            enterStage(1);
        } else if (type == 2) {
            enterStage(9);
        }
        hero.posX = 200;
        hero.posY = 121;
        hero.facing = 1;
        if (type == 0) {
            enterStage(0);
            hero.posX = 100;
            hero.posY = 120;
            hero.facing = 0;
        }
        // Setting state 1 before updating to 0 makes the idle animation start over.
        hero.state = 1;
        hero.nextState = 0;
        hero.update(hero.nextState);
    }

    /**
     * Lost task: notice 4, the rules reloaded, which clears battleResult and goalProgress, and the
     * task left.
     */
    private void failStage() {
        queueEvent(4);
        loadStageEvents(stageIndex);
        inStage = false;
    }

    /**
     * Saves and queues notice 9; notice 25 follows when a hero kind's stat has progress over 100,
     * statFormula type 1, while its level is below 49.
     */
    private void finishBattle() {
        hasSaved = true;
        writeSave();
        queueEvent(9);
        if (stats[0] < 49 && stats[1] > statFormula(1, stats[0] + 1)
                || stats[2] < 49 && stats[3] > statFormula(1, stats[2] + 1)
                || stats[8] < 49 && stats[9] > statFormula(1, stats[8] + 1)
                || stats[10] < 49 && stats[11] > statFormula(1, stats[10] + 1)) {
            queueEvent(25);
        }
    }

    /**
     * Opens the main menu with the cursor on continue when a save exists, else on new game.
     */
    private void returnToMenu() {
        changeState(2, 2);
        if (hasSaved) {
            menuIndex = 1;
            menuFlag = 1;
            return;
        }
        menuIndex = 0;
        menuFlag = 0;
    }

    /**
     * Starts script index immediately. transitionState is cleared first so that no pending request
     * can block the switch to state 1. nextState is the state entered once the script ends; see case 1
     * of the update switch.
     */
    private void playScript(int index, int nextState) {
        scriptIndex = (byte) index;
        scriptNextState = nextState;
        transitionState = 0;
        changeState(1, 2);
        // Scripts 4 and 5 are patched before they run: byte 4 loads the first enemy's image (kind
        // + 1) and byte 5 its npc data (kind + 41); script 4 also loads the background at byte 3
        // and always ends in state 4. enemies must be set.
        switch (scriptIndex) {
            case 4:
                scripts[scriptIndex][3] = (byte) (backgroundTile + 1);
                scripts[scriptIndex][4] = (byte) (enemies[0].kind + 1);
                scripts[scriptIndex][5] = (byte) (enemies[0].kind + 41);
                scriptNextState = 4;
                break;
            case 5:
                scripts[scriptIndex][4] = (byte) (enemies[0].kind + 1);
                scripts[scriptIndex][5] = (byte) (enemies[0].kind + 41);
                break;
            default:
                break;
        }
        canvas.collectGarbage();
    }

    /**
     * Level is 1-based and the formulas use level - 1. Addition binds before the shift, so types
     * 2, 7 and 11 give (20 + n * n) << 4; level 3 gives 24 << 4 = 384. Types 3, 8 and 12 stay 0
     * below level 30. Results of 0 or less, and unknown types, return 0.
     */
    public static int statFormula(int type, int level) {
        level--;
        int value = 0;
        switch (type) {
            case 0:
                value = 100 + level * 2;
                break;
            case 1:
                value = 100;
                break;
            case 2:
                value = 20 + level * level << 4;
                break;
            case 3:
                value = (level - 24) / 5;
                break;
            case 4:
                value = 20 + level * level;
                break;
            case 5:
                value = 100 + level * 2;
                break;
            case 6:
                value = 100;
                break;
            case 7:
                value = 20 + level * level << 4;
                break;
            case 8:
                value = (level - 24) / 5;
                break;
            case 9:
                value = 100 + level * 4;
                break;
            case 10:
                value = level + 6;
                break;
            case 11:
                value = 20 + level * level << 4;
                break;
            case 12:
                value = (level - 24) / 5;
                break;
            case 13:
                value = 1000 + level * 200;
                break;
            default:
                break;
        }
        if (value > 0) {
            return value;
        }
        return 0;
    }

    /**
     * Reads record 1 of the purchase store, first adding data as that record when the store has
     * never held one. Returns the defaults when the store cannot be used; the returned array has
     * the stored length.
     */
    private byte[] loadSmsFlags(byte[] data) {
        try {
            recordStore = RecordStore.openRecordStore("Master_1_Sms", true);
            if (recordStore.getNextRecordID() == 1) {
                recordStore.addRecord(data, 0, data.length);
            }
            byte[] record = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            return record;
        } catch (Exception e) {
            e.printStackTrace();
            return data;
        }
    }

    /**
     * Called by the purchase screen. A success counts toward the item's limit, and reaching it
     * applies the item, resets its counter and adds its price to purchasedFlags[16]; with all
     * limits at 1 a single success applies it. Items 0 and 1 set their unlock flags, item 2 adds
     * 20000 money and saves, and item 4 revives the hero at full hp and energy with 480 ticks of
     * invincibility. The flags are written back on every call.
     */
    public final void onPayResult(boolean success) {
        if (success) {
            purchasedFlags[5 + pendingItem]++;
            sessionState = 3;
        }
        if (success && purchasedFlags[5 + pendingItem] != purchaseLimits[pendingItem]) {
            subState = 5;
        } else if (success && purchasedFlags[5 + pendingItem] == purchaseLimits[pendingItem]) {
            switch (pendingItem) {
                case 0:
                    purchasedFlags[0] = 1;
                    break;
                case 1:
                    purchasedFlags[1] = 1;
                    break;
                case 2:
                    money += 20000;
                    initShop();
                    finishBattle();
                    break;
                case 4:
                    hero.reloadTimer = 50;
                    hero.nextState = 0;
                    hero.energy = hero.maxEnergy;
                    hero.hp = hero.maxHp;
                    battleResult = 0;
                    invincibleTimer = 480;
                    break;
                default:
                    break;
            }
            purchasedFlags[5 + pendingItem] = 0;
            purchasedFlags[16] += purchasePrices[pendingItem];
        } else {
            sessionState = 2;
        }
        byte[] flags = purchasedFlags;
        try {
            recordStore = RecordStore.openRecordStore("Master_1_Sms", true);
            recordStore.setRecord(1, flags, 0, flags.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
