/*
 * Checks the engine's rules directly: stat formulas, shop offers, stage unlocks, kill goals and
 * chapter results, battle rewards and the save record. One engine is started for the whole class
 * and parked on state 18. Each test sets public fields by hand and reaches private methods and
 * fields by reflection through call, get and set. Because the tests share that engine, most of
 * them put back what they changed (stats, stageIndex to -1, battleResult and savedLevel to 0), so
 * the outcome does not depend on run order.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameEngine;
import unnamed.Unit;

/**
 * The rules the jobs rest on, called on one engine parked in the status panel (state 18), where
 * the game loop touches none of them.
 */
public class RulesTest {
    /**
     * Shared by every test; assigned once in parkInTheStatusPanel.
     */
    private static GameEngine engine;

    /**
     * Runs once before all tests: start the game, reach the town, press LSK and wait for state 18.
     * If that state never comes, the class fails here.
     */
    @BeforeClass
    public static void parkInTheStatusPanel() throws Exception {
        engine = Phone.game();
        Phone.toTown(engine);
        Phone.press(Phone.LSK);
        assertTrue(Phone.await(engine, 18));
    }

    /**
     * The first argument picks the formula and the second is the level. Several results reappear
     * as the shop prices checked below (320, 336, 384, 38736).
     */
    @Test
    public void statFormulaGivesHpPricesAndRequirements() {
        assertEquals(1000, GameEngine.statFormula(13, 1));              // hero hp by life level
        assertEquals(1200, GameEngine.statFormula(13, 2));
        assertEquals(320, GameEngine.statFormula(7, 1));                // weapon and motorbike price
        assertEquals(336, GameEngine.statFormula(7, 2));
        assertEquals(384, GameEngine.statFormula(11, 3));               // life price
        assertEquals(38736, GameEngine.statFormula(2, 50));             // nunchaku price, (20 + 49 * 49) << 4
        assertEquals(100, GameEngine.statFormula(6, 30));               // progress an upgrade needs
        assertEquals(6, GameEngine.statFormula(10, 1));
        assertEquals(0, GameEngine.statFormula(8, 1));                  // (0 - 24) / 5 is raised to 0
        assertEquals(0, GameEngine.statFormula(-1, 5));                 // the life slot needs no progress
    }

    @Test
    public void upgradeIsOfferedOnFullProgressBelowTheTopLevel() throws Exception {
        // Copied so the whole array can be written back at the end. Each item uses a pair of
        // entries, level minus one and then progress, so [2]=1 means dagger level 2.
        int[] stats = engine.stats.clone();
        engine.stats[0] = 0;
        engine.stats[1] = 99;                                           // fist: one hit short
        engine.stats[2] = 1;
        engine.stats[3] = 100;                                          // dagger level 2, full
        engine.stats[8] = 49;
        engine.stats[9] = 500;                                          // nunchaku at level 50, the top
        engine.stats[10] = 0;
        engine.stats[11] = 0;                                           // motorbike
        engine.stats[14] = 2;
        engine.stats[15] = 0;                                           // life level 3
        call("initShop");
        // Dagger has 100 progress of the 100 needed at level 2, so it is offered. Nunchaku has 500
        // progress but is at the top level, so it is not. Life needs 0 progress, so it is offered
        // at statFormula(11, 3) = 384.
        assertArrayEquals(new boolean[] {false, false, true, false, true}, engine.shopAvailable);
        assertArrayEquals(new int[] {320, 320, 336, 38736, 384}, engine.shopPrices);
        // Restores the stats so the save test and later tests see the values from before this
        // test.
        System.arraycopy(stats, 0, engine.stats, 0, stats.length);
    }

    @Test
    public void clearingARunOfStagesOpensTheNext() throws Exception {
        // This is the engine's own array, not a copy, so fills here change what updateUnlocks
        // reads.
        int[] progress = engine.stageProgress;
        Arrays.fill(progress, -1);
        // -1 means no task is taken.
        engine.stageIndex = -1;
        call("updateUnlocks");                                          // a new game
        assertEquals(0, progress[6]);
        assertEquals(-1, progress[7]);
        // An opened stage (progress 0) shows task state 1, and a locked one (-1) shows 0.
        assertEquals(1, engine.taskStates[6]);
        assertEquals(0, engine.taskStates[7]);

        // Marks stages 0..6 as cleared (1).
        Arrays.fill(progress, 0, 7, 1);
        call("updateUnlocks");
        assertEquals(0, progress[7]);                                   // opens once 0..6 are cleared
        assertEquals(-1, progress[8]);

        progress[7] = 1;
        call("updateUnlocks");
        assertEquals(0, progress[8]);                                   // 8..14 open together
        assertEquals(0, progress[14]);
        assertEquals(-1, progress[15]);
        assertEquals(3, engine.taskStates[7]);                          // 完成

        Arrays.fill(progress, 8, 15, 1);
        // Stage 9 counts as the taken task, which the check at 97 relies on.
        engine.stageIndex = 9;
        call("updateUnlocks");
        assertEquals(0, progress[15]);
        assertEquals(-1, progress[16]);
        assertEquals(2, engine.taskStates[9]);                          // the task taken: 进行中

        // Resets unlocks and the task so other tests start with nothing open.
        engine.stageIndex = -1;
        Arrays.fill(progress, -1);
        call("updateUnlocks");
    }

    @Test
    public void killGoalCountsItsLevelAndTheLastChapterDecides() throws Exception {
        engine.stageIndex = 3;                                          // 后巷: 4 chapters, beat 5 混混
        call("loadStageEvents", 3);
        engine.inStage = true;
        // Chapter 4 is the last of stage 3's four chapters; this matters for the failure case at
        // 133.
        engine.chapter = 4;
        engine.stunTimer = 0;
        Unit hunhun = enemy(2);                                         // 混混, level 1
        Unit woman = enemy(3);                                          // 女流氓, level 2
        // Replaces the enemy list so collisions and the all-down check see only these two.
        engine.enemies = new Unit[] {hunhun, woman};

        // A 20-damage blow on a 10 hp 混混 downs it and counts it toward the goal: 0 → 1.
        strike(hunhun);
        assertEquals(1, engine.goalProgress);
        hunhun.visible = false;                                         // blinked out
        strike(woman);
        assertEquals(1, engine.goalProgress);                           // not the goal's kind
        woman.visible = false;
        // Preset to 4 so the next 混混 down is the fifth of five.
        engine.goalProgress = 4;
        hunhun.hp = 10;
        hunhun.visible = true;
        strike(hunhun);
        assertEquals(2, get("battleResult"));                           // the fifth: goal met

        set("battleResult", (byte) 0);
        engine.goalProgress = 4;
        // Every enemy is hidden, so the chapter is over with the goal at 4 of 5.
        hunhun.visible = false;                                         // all down, one short
        engine.chapter = 3;
        call("updateBattleLogic");
        assertEquals(0, get("battleResult"));                           // a later chapter still to come
        engine.chapter = 4;
        call("updateBattleLogic");
        assertEquals(3, get("battleResult"));                           // the last one: failed

        set("battleResult", (byte) 0);
        // Reloading the events for stage 14 resets its goals before the timed case.
        engine.stageIndex = 14;                                         // 1930 ticks, then success (rule 15)
        call("loadStageEvents", 14);
        // Zeroing this value lets one update reach the stage's end.
        engine.goalValues[1] = 0;
        call("updateBattleLogic");
        assertEquals(2, get("battleResult"));
        // Loads the events again so the second run differs from the first only in goalFlags[15].
        call("loadStageEvents", 14);
        engine.goalFlags[15] = false;
        engine.goalValues[1] = 0;
        call("updateBattleLogic");
        assertEquals(3, get("battleResult"));                           // a plain timeout fails

        set("battleResult", (byte) 0);
        // Leaves the stage and drops the task so other tests see the engine out of battle.
        engine.inStage = false;
        engine.stageIndex = -1;
    }

    @Test
    public void aFallingEnemyIsCountedOnce() throws Exception {
        engine.stageIndex = 3;
        call("loadStageEvents", 3);
        engine.inStage = true;
        engine.stunTimer = 0;
        Unit hunhun = enemy(2);
        engine.enemies = new Unit[] {hunhun};
        // 10 hp against 20 damage downs the enemy on the first strike. The second strike lands
        // while its hp is already at or below 0, and it must not add another count.
        strike(hunhun);
        strike(hunhun);                                                 // the next tick of the same blow
        assertEquals(1, engine.goalProgress);
        engine.inStage = false;
        engine.stageIndex = -1;
    }

    @Test
    public void rewardsOnHardPayTheBaseTwiceAndTheDepositBack() throws Exception {
        engine.stageIndex = 5;                                          // 切磋: base money 400
        call("loadStageEvents", 5);
        set("savedLevel", (byte) 2);                                    // 困难: deposit 120 was paid
        engine.inStage = true;
        engine.stunTimer = 0;
        // A known balance lets the 920 reward be checked exactly.
        engine.money = 1000;
        engine.stageProgress[5] = 0;
        // The index is stage * 3 + difficulty, here 5 * 3 + 2.
        engine.taskCounts[5 * 3 + 2] = 0;
        set("battleResult", (byte) 2);
        // Bounded so a missing change to state 11 fails at the assertion instead of hanging.
        for (int i = 0; i < 100 && engine.state != 11; i++) {
            call("updateBattleLogic");                                  // 80 ticks of the end pause
        }
        assertEquals(11, engine.state);
        // On hard the 400 base money is paid twice and the 120 deposit comes back: 400 + 400 + 120
        // = 920.
        assertArrayEquals(new int[] {2, 0, 400, 0, 400, 120, 0, 920, 0}, engine.battleReward);
        assertEquals(1000 + 920, engine.money);
        assertEquals(1, engine.stageProgress[5]);
        assertEquals(1, engine.taskCounts[5 * 3 + 2]);                  // the row's 1次
        // Paying the reward also ends the task.
        assertEquals(-1, engine.stageIndex);
        set("savedLevel", (byte) 0);
    }

    @Test
    public void theSaveRecordReadsBackWhatWasWritten() throws Exception {
        engine.hero.hp = 777;
        engine.money = 1234;
        engine.stageIndex = 9;
        set("savedLevel", (byte) 2);
        engine.stageProgress[3] = 5;
        engine.stats[14] = 2;
        // Negative on purpose, to check that loading raises it to 0.
        engine.stats[1] = -7;
        engine.taskCounts[9 * 3 + 2] = 4;
        call("writeSave");

        // Opened with createIfNecessary false, so the store must already exist once writeSave has
        // run.
        RecordStore store = RecordStore.openRecordStore("Master", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // The record has a fixed size of 1022 bytes whatever the values.
        assertEquals(1022, record.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        assertEquals(777, in.readInt());                                // hp, money, then the dagger ammo
        assertEquals(1234, in.readInt());
        // Skips 1 + 4 * 5 = 21 bytes, one byte and five ints, to reach the task int.
        in.skipBytes(1 + 4 * 5);
        assertEquals(9, in.readInt());                                  // the task

        // Clears every checked field so the values asserted after loadSave can only come from the
        // record.
        engine.money = 0;
        engine.stageIndex = -1;
        set("savedLevel", (byte) 0);
        engine.stageProgress[3] = 0;
        engine.stats[14] = 0;
        engine.taskCounts[9 * 3 + 2] = 0;
        call("loadSave");
        assertEquals(1234, engine.money);
        assertEquals(9, engine.stageIndex);
        assertEquals(2, get("savedLevel"));
        assertEquals(5, engine.stageProgress[3]);
        assertEquals(2, engine.stats[14]);
        assertEquals(0, engine.stats[1]);                               // negative progress is raised to 0
        assertEquals(4, engine.taskCounts[9 * 3 + 2]);
        // Puts the task and difficulty back for later tests.
        engine.stageIndex = -1;
        set("savedLevel", (byte) 0);
    }

    /** An enemy of the kind with 10 hp, standing inside the hero's attack box. */
    private static Unit enemy(int kind) {
        // An enemy of the given kind with 10 hp, whose body box spans x 40..60 and y 120..150.
        Unit enemy = new Unit();
        enemy.spawn(kind, 0, 0, 2, 50, 150);
        enemy.hp = 10;
        enemy.onScreen = true;
        enemy.hasBodyBox = true;
        enemy.bodyLeft = 40;
        enemy.bodyRight = 60;
        enemy.bodyTop = 120;
        enemy.bodyBottom = 150;
        return enemy;
    }

    /** One tick of the hero's blow landing on the enemy, through the engine's collision rules. */
    private static void strike(Unit enemy) throws Exception {
        // The hero's attack box, x 30..70 and y 125..135, crosses the enemy's body box from enemy.
        Unit hero = engine.hero;
        hero.hasAttackBox = true;
        hero.attackLeft = 30;
        hero.attackRight = 70;
        hero.attackTop = 125;
        hero.attackBottom = 135;
        // 20 damage is more than the enemy's 10 hp, so one strike downs a fresh enemy.
        hero.damage = 20;
        hero.facing = enemy.facing;                                     // from behind: no clash
        call("resolveCollisions");
    }

    /**
     * Finds the first declared method with this name and argument count. Overloads with the same
     * count are not told apart. Primitive arguments arrive boxed and invoke unboxes them.
     */
    private static Object call(String name, Object... args) throws Exception {
        for (Method method : GameEngine.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                // setAccessible is needed for private methods. Exceptions thrown inside come back
                // wrapped in InvocationTargetException.
                return method.invoke(engine, args);
            }
        }
        // Reached when no method has this name and argument count.
        throw new NoSuchMethodException(name);
    }

    /**
     * Byte values are widened to Integer so assertEquals(2, get(...)) compares two Integers; a
     * Byte would never equal the Integer 2.
     */
    private static Object get(String name) throws Exception {
        Object value = Phone.field(name).get(engine);
        return value instanceof Byte ? (int) (Byte) value : value;
    }

    /**
     * The value must already have the field's type, hence the (byte) casts at callers: Field.set
     * does not narrow an Integer to a byte field and throws instead.
     */
    private static void set(String name, Object value) throws Exception {
        Phone.field(name).set(engine, value);
    }
}
