/*
 * Drives player actions through Play's touch helpers on level 0 with no waves: buying, a refused
 * build, upgrading and selling, moving a defender, scrolling, combat, and the pause menu's speed
 * switch. Gold is checked against the level's 200 starting gold.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayerTest {
    /**
     * Dragging from the shop point (25, 220) to the tile centre buys a type-7 gun.
     */
    private static void buyGun(int tile) {
        Play.drag(25, 220, Play.sx(tile), Play.sy(tile));
    }

    /**
     * Reads the gate's stored path, so it stays false until a route exists.
     */
    private static boolean gateRouteUses(int tile) {
        GameUnit gate = GameEngine.gates[0];
        return gate.path.pathLength > 0 && gate.path.isOnRoute(tile);
    }

    @Test
    public void aBuildPaysPlacesAndBlocksTheRoute() {
        Play.quiet(0);
        int tile = Play.tile(5, 6);
        assertTrue(gateRouteUses(tile));
        buyGun(tile);
        // The gun costs 10: 200 - 190. Its tile turns to type 4, and the gate's route then avoids
        // it.
        assertEquals(190, GameEngine.gold);
        assertEquals(4, GameEngine.tileTypes[tile]);
        assertNotNull(Play.unitOn(7, tile));
        assertFalse(gateRouteUses(tile));
        assertEquals(0, GameEngine.playerUnit.mode);
    }

    @Test
    public void aBuildThatCutsTheRouteIsRefused() {
        Play.quiet(0);
        int tile = Play.tile(1, 6);
        // Moving without releasing lets the test check the cursor mid-drag. (1, 6) is the tile
        // whose block leaves no route, so the drop is marked invalid.
        Play.touch(0, 25, 220);
        Play.touch(1, 60, 150);
        Play.touch(1, Play.sx(tile), Play.sy(tile));
        assertTrue(GameEngine.cursorShown);
        assertFalse(GameEngine.dropValid);
        // Releasing on an invalid drop keeps all 200 gold and leaves the tile at type 0.
        Play.touch(2, Play.sx(tile), Play.sy(tile));
        assertEquals(200, GameEngine.gold);
        assertEquals(0, GameEngine.tileTypes[tile]);
    }

    @Test
    public void upgradeAndSellChangeGoldLevelRangeAndTile() {
        Play.quiet(0);
        int tile = Play.tile(4, 8);
        // The missile unit bought from (75, 220) costs 25: 200 - 175.
        Play.drag(75, 220, Play.sx(tile), Play.sy(tile));
        GameUnit missile = Play.unitOn(5, tile);
        assertEquals(175, GameEngine.gold);
        Play.tap(Play.sx(tile), Play.sy(tile));
        assertEquals(6, GameEngine.pendingAction);
        // Used here as x, y pairs: indices 0 and 1 sell, and indices 2 and 3 upgrade.
        int[] buttons = GameEngine.pickedButtons(missile);
        Play.tap(buttons[2], buttons[3]);
        assertEquals(1, missile.level);
        // The upgrade costs 35: 175 - 140. At level 1, params[0] becomes 60 pixels in fixed point
        // and params[3] becomes 50, and the pending action clears.
        assertEquals(140, GameEngine.gold);
        assertEquals(60 << 8, missile.params[0]);
        assertEquals(50, missile.params[3]);
        assertEquals(-1, GameEngine.pendingAction);
        Play.tap(Play.sx(tile), Play.sy(tile));
        Play.tap(buttons[0], buttons[1]);
        // Selling returns half of everything spent: (25 + 35) / 2 = 30, for 170 gold, and frees
        // the tile.
        assertEquals(140 + (25 + 35) / 2, GameEngine.gold);
        assertEquals(0, GameEngine.tileTypes[tile]);
        assertNull(Play.unitOn(5, tile));
    }

    @Test
    public void aDefenderCanBeMovedAndTheViewScrolled() {
        Play.quiet(0);
        int from = Play.tile(9, 7), to = Play.tile(11, 8);
        GameUnit gun = Play.unitOn(7, from);
        Play.drag(Play.sx(from), Play.sy(from), Play.sx(to), Play.sy(to));
        assertEquals(to, gun.gridIndex());
        assertEquals(0, GameEngine.tileTypes[from]);
        assertEquals(4, GameEngine.tileTypes[to]);
        int camera = GameEngine.cameraY;
        // A 60-pixel upward drag on empty ground scrolls the camera down by at least as much.
        // Twenty frames later the camera settles back at 136 pixels, and the player unit is in
        // mode 0.
        Play.drag(100, 180, 100, 120);
        assertTrue(GameEngine.cameraY >= camera + (60 << 8));
        Play.frames(20);
        assertEquals(0, GameEngine.playerUnit.mode);
        assertEquals(136 << 8, GameEngine.cameraY);
    }

    @Test
    public void aDefenderKillsAnEnemyInRange() {
        Play.quiet(0);
        GameUnit heavy = Play.enemy(13, Play.tile(7, 6));
        // Lowering hp to 12 lets the nearby defenders finish the enemy within 150 frames.
        heavy.hp = 12;
        for (int f = 0; f < 150 && GameEngine.kills == 0; f++) GameEngine.frame(66);
        assertEquals(1, GameEngine.kills);
        assertTrue(heavy.hp <= 0);
    }

    @Test
    public void aMissileHitsEveryMarkedEnemyNearItsTarget() {
        Play.quiet(0);
        int tile = Play.tile(4, 8);
        Play.drag(75, 220, Play.sx(tile), Play.sy(tile));
        GameUnit[] heavies = new GameUnit[3];
        for (int i = 0; i < 3; i++) (heavies[i] = Play.enemy(13, Play.tile(2, 6))).hp = 100000;
        // Three enemies are stacked on one tile and the loop waits for the first damage; each
        // enemy must then have lost the same amount.
        for (int f = 0; f < 150 && heavies[0].hp + heavies[1].hp + heavies[2].hp == 300000; f++) GameEngine.frame(66);
        int hit = 100000 - heavies[0].hp;
        assertTrue(hit > 0);
        assertEquals(hit, 100000 - heavies[1].hp);
        assertEquals(hit, 100000 - heavies[2].hp);
    }

    @Test
    public void thePauseMenuStopsTheGameAndSwitchesSpeed() {
        Play.quiet(0);
        GameUnit fast = Play.enemy(42, Play.tile(1, 6));
        GameUnit flyer = GameUnit.spawnAt(20, 12 << 8, 60 << 8, GameEngine.gates[0]);
        Play.frames(2);
        int x = fast.posX, fx = flyer.posX;
        Play.frames(10);
        // Distances covered in 10 frames at normal speed, which serve as the baseline.
        int normal = fast.posX - x, flying = flyer.posX - fx;
        // Tapping (380, 10) opens the menu, and while it is open the frames leave units in place.
        Play.tap(380, 10);
        assertTrue(GameEngine.isMenuOpen());
        x = fast.posX;
        Play.frames(5);
        assertEquals(x, fast.posX);
        // Tapping (260, 85) switches to speed 2 with shift 2, and tapping (140, 85) closes the
        // menu.
        Play.tap(260, 85);
        assertEquals(2, GameEngine.gameSpeed);
        assertEquals(2, GameEngine.speedShift);
        Play.tap(140, 85);
        assertFalse(GameEngine.isMenuOpen());
        Play.frames(10);
        x = fast.posX;
        fx = flyer.posX;
        Play.frames(10);
        // At double speed, the distance covered in 10 frames must be above 1.8 times the baseline,
        // and for the flyer also below 2.2 times.
        assertTrue(fast.posX - x > normal * 18 / 10);
        assertTrue(flyer.posX - fx > flying * 18 / 10);
        assertTrue(flyer.posX - fx < flying * 22 / 10);
    }
}
