/*
 * Five scenario tests on level 0 with its waves removed by Play.quiet: dragging a cluster, taking
 * a building with a runner, laying a mine, using a bomb, and a briefing raised by a hand-built
 * wave record. Each test writes GameEngine statics, touches the screen through Play, and then runs
 * 66 ms frames.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FieldTest {
    @Test
    public void aClusterDropSnapsAndRetilesItsCells() {
        Play.quiet(0);
        GameUnit cluster = GameEngine.clusters[0];
        GameUnit gun = cluster.slots[0];
        // Unit positions are 1/256-pixel fixed point, so both are shifted to pixels before
        // subtracting the camera; the grab point is 40 pixels below the cluster's screen origin.
        int x = (cluster.posX >> 8) - (GameEngine.cameraX >> 8), y = (cluster.posY >> 8) - (GameEngine.cameraY >> 8) + 40;
        Play.drag(x, y, x + 50, y);
        assertNull(GameEngine.dragUnit);
        // After the 50-pixel drag, the cluster sits at 192 + 48 pixels, written in fixed point.
        assertEquals((192 + 48) << 8, cluster.posX);
        // The cells left behind now read 8, while the cells taken read 4 under the gun and 1 at
        // the free slot that the next step fills.
        assertEquals(8, GameEngine.tileTypes[Play.tile(7, 4)]);
        assertEquals(8, GameEngine.tileTypes[Play.tile(8, 5)]);
        assertEquals(4, GameEngine.tileTypes[Play.tile(9, 4)]);
        assertEquals(1, GameEngine.tileTypes[Play.tile(10, 5)]);
        assertEquals(Play.tile(9, 4), gun.gridIndex());
        int slot = Play.tile(10, 5);
        // The drag from the shop point (25, 220) onto the free slot buys a type-7 unit, which
        // joins the cluster as slot 2 and turns that cell to 4.
        Play.drag(25, 220, Play.sx(slot), Play.sy(slot));
        GameUnit joined = Play.unitOn(7, slot);
        assertSame(joined, cluster.slots[2]);
        assertEquals(10, joined.params[6]);
        assertEquals(4, GameEngine.tileTypes[slot]);
    }

    @Test
    public void aRunnerWinsABuildingAndASaboteurTakesItBack() {
        Play.quiet(0);
        GameEngine.cameraY = 136 << 8;
        GameEngine.refreshCursor();
        GameUnit a = GameEngine.buildings[0];
        // Tapping (383, 220) and then the building sets pending action 8. A second tap commits it,
        // so the 200 starting gold drops by 50 to 150 and a runner is sent.
        Play.tap(383, 220);
        Play.tap(a.screenX, a.screenY);
        assertEquals(8, GameEngine.pendingAction);
        Play.tap(a.screenX, a.screenY);
        assertEquals(150, GameEngine.gold);
        assertNotNull(GameEngine.runners[0]);
        // The frame loops are bounded, so a stuck state fails the assert instead of hanging the
        // test.
        for (int f = 0; f < 600 && GameEngine.buildingStateA == 0; f++) GameEngine.frame(66);
        assertEquals(1, GameEngine.buildingStateA);
        assertNull(GameEngine.runners[0]);
        Play.frames(2);
        assertEquals(1, GameEngine.bombCount);
        // The type-34 enemy at the gate gets 100000 hp so that it outlasts any damage while it
        // works on the building.
        Play.enemy(34, GameEngine.gates[0].gridIndex()).hp = 100000;
        for (int f = 0; f < 900 && GameEngine.buildingStateA != 2; f++) GameEngine.frame(66);
        assertEquals(2, GameEngine.buildingStateA);
        Play.frames(1);
        assertEquals(0, GameEngine.bombCount);
        int defenders = Play.count(7);
        // Once state 2 is reached, one type-7 defender must disappear within 200 frames.
        for (int f = 0; f < 200 && Play.count(7) == defenders; f++) GameEngine.frame(66);
        assertEquals(defenders - 1, Play.count(7));
    }

    @Test
    public void aMineKillsTheEnemyThatStepsOnIt() {
        Play.quiet(0);
        // With one mine granted, the drag from (316, 220) lays a type-39 unit on (6, 6), a tile on
        // the route that a type-13 enemy from (2, 6) then reaches.
        GameEngine.mineCount = 1;
        int tile = Play.tile(6, 6);
        Play.drag(316, 220, Play.sx(tile), Play.sy(tile));
        assertEquals(0, GameEngine.mineCount);
        assertNotNull(Play.unitOn(39, tile));
        GameUnit heavy = Play.enemy(13, Play.tile(2, 6));
        for (int f = 0; f < 300 && GameEngine.kills == 0; f++) GameEngine.frame(66);
        assertTrue(heavy.hp <= 0);
        assertNull(Play.unitOn(39, tile));
    }

    @Test
    public void theBombKillsGroundEnemiesAndSparesFlyers() {
        Play.quiet(0);
        GameEngine.bombCount = 1;
        GameUnit heavy = Play.enemy(13, Play.tile(3, 6));
        GameUnit flyer = GameUnit.spawnAt(26, 12 << 8, 60 << 8, GameEngine.gates[0]);
        // Tapping (349, 220) opens the bomb dialog, which pauses the game, and tapping (140, 85)
        // confirms it.
        Play.tap(349, 220);
        assertTrue(GameEngine.paused);
        Play.tap(140, 85);
        assertFalse(GameEngine.paused);
        assertEquals(0, GameEngine.bombCount);
        assertTrue(heavy.hp <= 0);
        assertTrue(flyer.hp > 0);
    }

    @Test
    public void briefingBannersPauseTheGameThenShowTheirClosingLabel() {
        Play.quiet(0);
        // The fields are set by index as WaveController reads them, and the rest are left zero.
        // The test expects this record to raise a briefing that pauses the game with two type-21
        // units.
        short[] rec = new short[27];
        rec[4] = 1;
        rec[7] = 0;
        rec[8] = 1;
        rec[9] = -1;
        rec[22] = 5;
        rec[23] = 0;
        rec[24] = 1;
        rec[25] = 2;
        rec[26] = -1;
        GameEngine.waveControllers = new WaveController[] {new WaveController(rec)};
        GameEngine.waveControllers[0].gate = GameEngine.gates[0];
        GameEngine.waveLimit = 1;
        GameEngine.readyCountdown = 0;
        Play.frames(2);
        assertTrue(GameEngine.paused);
        assertTrue(GameEngine.briefingActive);
        assertEquals(2, Play.count(21));
        // The banners clear within the frame budget, which unpauses the game, removes both type-21
        // units and leaves label 197 non-empty.
        for (int f = 0; f < 1000 && GameEngine.paused; f++) GameEngine.frame(66);
        assertFalse(GameEngine.paused);
        assertFalse(GameEngine.briefingActive);
        assertEquals(0, Play.count(21));
        assertTrue(GameEngine.getLabel(197).length() > 0);
    }
}
