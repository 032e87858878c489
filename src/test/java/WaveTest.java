/*
 * Runs level waves through GameEngine.frame and checks spawns per gate, the move to the next wave,
 * the route given to an early spawn, bounties, a loss after 20 leaks and its retry, a win leading
 * to the next level, hp growth per wave, and an engineer at the base. The shared seen vector
 * remembers enemies already counted across run calls, so the counting tests clear it first.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class WaveTest {
    /**
     * Shared by every call to run and by the tests, so each enemy is counted once until a test
     * clears it.
     */
    private static final Vector seen = new Vector();

    // runs frames, noting each new enemy; killAll puts every enemy's hp to 0 as a defender would
    private static int[] run(int frames, boolean killAll, int gateTile) {
        // Counts new enemies by unit type index, from 0 to 42.
        int[] spawned = new int[43];
        for (int f = 0; f < frames && !GameEngine.levelOver; f++) {
            // 200 ms frames move the waves along in fewer iterations.
            GameEngine.frame(200);
            for (int i = 0; i < GameEngine.activeCount; i++) {
                GameUnit e = GameEngine.activeUnits[i];
                if (!seen.contains(e)) {
                    seen.addElement(e);
                    // A gateTile of -1 counts every new enemy; otherwise only enemies first seen
                    // on that tile are counted.
                    if (gateTile < 0 || e.gridIndex() == gateTile) spawned[e.type]++;
                }
                // Zero hp is left to the engine to handle like any other death.
                if (killAll) e.hp = 0;
            }
        }
        return spawned;
    }

    @Test
    public void aWaveSpawnsItsCountsAtItsGateEndsWhenClearedAndTheNextStarts() {
        Play.level(0);
        seen.removeAllElements();
        int gate = GameEngine.gates[0].gridIndex();
        int[] spawned = new int[43];
        for (int f = 0; f < 400 && WaveController.currentWave == 0; f++) {
            int[] now = run(1, false, gate);
            for (int t = 0; t < 43; t++) spawned[t] += now[t];
            // Once the first wave's 8 type-12 and 4 type-13 enemies have all appeared, one killing
            // frame clears them, so the wave can end and currentWave moves to 1.
            if (spawned[12] == 8 && spawned[13] == 4) run(1, true, gate);
        }
        assertEquals(8, spawned[12]);
        assertEquals(4, spawned[13]);
        assertEquals(1, WaveController.currentWave);
        int[] next = run(300, false, gate);
        // The next wave brings type 42 and no type 12.
        assertTrue(next[42] > 0);
        assertEquals(0, next[12]);
    }

    @Test
    public void anEnemySpawnedBeforeTheFirstFrameGetsItsGatesRoute() {
        Play.level(0);
        // Reloading without a frame leaves the gate without a route, so spawning must find one and
        // share the gate's path object, which is 19 long.
        GameEngine.loadLevel(0);   // no frame yet: the gate has no route
        GameUnit gate = GameEngine.gates[0];
        GameUnit heavy = Play.enemy(13, gate.gridIndex());
        assertSame(GameEngine.baseUnit, gate.goal);
        assertSame(gate.path, heavy.path);
        assertEquals(19, gate.path.pathLength);
    }

    @Test
    public void aKillPaysTheBounty() {
        Play.quiet(0);
        GameUnit heavy = Play.enemy(13, Play.tile(4, 6));
        Play.frames(1);
        int gold = GameEngine.gold;
        heavy.hp = 0;
        Play.frames(30);
        // Killing a type-13 enemy pays unitStats[31] within 30 frames and leaves no active units.
        assertEquals(gold + GameConfigTables.unitStats[31], GameEngine.gold);
        assertEquals(1, GameEngine.kills);
        assertEquals(0, GameEngine.activeCount);
    }

    @Test
    public void twentyLeaksEndTheLevelOnce() {
        Play.quiet(0);
        int tile = Play.tile(4, 8);
        Play.drag(25, 220, Play.sx(tile), Play.sy(tile));
        assertNotNull(Play.unitOn(7, tile));
        // Twenty type-42 enemies start at (15, 6), far along the route; the level must end lost
        // with alarm level 20.
        for (int i = 0; i < 20; i++) Play.enemy(42, Play.tile(15, 6));
        for (int f = 0; f < 200 && !GameEngine.levelOver; f++) GameEngine.frame(66);
        assertTrue(GameEngine.levelOver);
        assertFalse(GameEngine.won);
        assertEquals(20, GameEngine.alarmLevel);
        // After a loss, advanceLevel keeps won false. The tap at (200, 155) reloads the level,
        // which removes the bought gun, restores slotUnits[0][2] to 1 and 200 gold, and resets the
        // counters.
        GameEngine.advanceLevel();
        assertFalse(GameEngine.won);
        GameEngine.slotUnits[0][2] = -1;
        Play.tap(200, 155);
        assertEquals(1, GameEngine.slotUnits[0][2]);
        assertNull(Play.unitOn(7, tile));
        assertEquals(0, GameEngine.tileTypes[tile]);
        assertEquals(2, Play.count(7));
        assertEquals(200, GameEngine.gold);
        assertFalse(GameEngine.levelOver);
        assertEquals(0, GameEngine.alarmLevel);
        assertEquals(0, WaveController.currentWave);
        assertEquals(0, GameEngine.activeCount);
    }

    @Test
    public void theLastWaveWinsAndTheNextLevelLoads() {
        Play.level(0);
        seen.removeAllElements();
        // Every enemy is killed as it appears for up to 3000 frames, until the last wave, index 4,
        // is cleared and the level is won.
        run(3000, true, -1);
        assertTrue(GameEngine.levelOver);
        assertTrue(GameEngine.won);
        assertEquals(4, WaveController.currentWave);
        Play.tap(200, 155);
        assertEquals(1, GameEngine.level);
        assertEquals(17, GameEngine.mapWidth);
        assertFalse(GameEngine.levelOver);
    }

    @Test
    public void enemyHpGrowsWithTheWave() {
        Play.level(1);
        seen.removeAllElements();
        int[] base = {GameConfigTables.unitStats[0], GameConfigTables.unitStats[1]};
        for (int f = 0; f < 400 && WaveController.currentWave == 0; f++) run(1, true, -1);
        // After wave 0, enemyMaxHp[1] equals unitStats[1] scaled by unitStats[11] percent, and the
        // next type-13 spawn starts at that hp.
        assertEquals(base[1] * GameConfigTables.unitStats[11] / 100, GameUnit.enemyMaxHp[1]);
        for (int f = 0; f < 400 && GameEngine.activeCount == 0; f++) GameEngine.frame(200);
        assertEquals(13, GameEngine.activeUnits[0].type);
        assertEquals(GameUnit.enemyMaxHp[1], GameEngine.activeUnits[0].hp);
    }

    @Test
    public void anEngineerThatHeldTheBaseLeavesItStanding() {
        Play.quiet(0);
        // Removing the gun at (9, 7) lets the type-38 engineer reach the base. After params[3] is
        // set to -1 and three frames run, the base must still be listed and lack flag 0x40.
        GameEngine.removeUnit(Play.unitOn(7, Play.tile(9, 7)));
        GameUnit base = GameEngine.baseUnit, engineer = Play.enemy(38, Play.tile(18, 11));
        for (int f = 0; f < 600 && engineer.mode == 0; f++) GameEngine.frame(66);
        assertSame(base, engineer.goal);
        engineer.params[3] = -1;
        Play.frames(3);
        assertEquals(0, base.flags & 0x40);
        boolean listed = false;
        for (int i = 0; i < GameEngine.allUnitCount; i++) listed |= GameEngine.allUnits[i] == base;
        assertTrue(listed);
    }
}
