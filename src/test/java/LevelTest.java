/*
 * Loads level 0 and checks its unit counts, tile types and the link from every wave to the gate.
 * It then runs RouteFinder from the gate to the base to check the route's length, its turns, and
 * how it handles blocked tiles.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelTest {
    @Test
    public void loadsTheUnitsAndLinksEachWaveToItsGate() {
        Play.level(0);
        assertEquals(20, GameEngine.mapWidth);
        assertEquals(1, GameEngine.gateCount);
        assertEquals(3, GameEngine.buildingCount);
        assertEquals(1, GameEngine.clusterCount);
        assertEquals(1, GameEngine.tunnelCount);
        assertEquals(2, Play.count(7));
        assertNotNull(GameEngine.baseUnit);
        assertNotNull(GameEngine.playerUnit);
        assertEquals(5, GameEngine.waveLimit);
        GameUnit cluster = GameEngine.clusters[0];
        assertSame(cluster.slots[0], Play.unitOn(7, Play.tile(7, 4)));
        assertEquals(4, GameEngine.tileTypes[Play.tile(7, 4)]);
        assertEquals(1, GameEngine.tileTypes[Play.tile(8, 5)]);
        assertEquals(4, GameEngine.tileTypes[Play.tile(9, 7)]);
        for (int i = 0; i < GameEngine.waveLimit; i++) assertSame(GameEngine.gates[0], GameEngine.waveControllers[i].gate);
        assertEquals(0x400, GameEngine.gates[0].flags & 0x400);   // the gate's frame reads its flip bit, keeps the rest
    }

    // direction changes along a route, from the start facing right as RouteFinder begins
    private static int turns(RouteFinder route) {
        // Each step is read backwards from the path's stored end, with dx + 2 * dy as its code:
        // right is 1, left is -1, down is 2 and up is -2. Starting last at 1 makes an opening step
        // to the right count as no turn.
        int n = 0, last = 1;
        for (int i = route.pathLength - 2; i >= 0; i--) {
            int dir = route.pathFinder.getPathX(i) - route.pathFinder.getPathX(i + 1)
                    + 2 * (route.pathFinder.getPathY(i) - route.pathFinder.getPathY(i + 1));
            if (dir != last) n++;
            last = dir;
        }
        return n;
    }

    @Test
    public void theGateRoutesToTheBaseAndAroundABlockedTile() {
        Play.quiet(0);
        GameUnit gate = GameEngine.gates[0], base = GameEngine.baseUnit;
        RouteFinder route = new RouteFinder();
        // Positions are shifted from fixed point to pixels, and on the open map findRoute returns
        // a length of 19 that passes through (5, 6).
        int straight = route.findRoute(gate.posX >> 8, gate.posY >> 8, base.posX >> 8, base.posY >> 8, gate);
        assertEquals(19, straight);
        assertTrue(route.isOnRoute(Play.tile(5, 6)));
        // up beside the cluster, then right: one climb, not two
        assertEquals(6, route.findRoute(5 * 24 + 12, 3 * 24 + 12, 8 * 24 + 12, 24 + 12, gate));
        assertEquals(2, turns(route));
        // Tile type 4, the value found under a placed gun, blocks (5, 6), so the route must go
        // around it and grow longer.
        GameEngine.tileTypes[Play.tile(5, 6)] = 4;
        int around = route.findRoute(gate.posX >> 8, gate.posY >> 8, base.posX >> 8, base.posY >> 8, gate);
        assertTrue(around > straight);
        assertFalse(route.isOnRoute(Play.tile(5, 6)));
        // Blocking (1, 6) as well leaves no way through, so findRoute returns zero or less.
        GameEngine.tileTypes[Play.tile(1, 6)] = 4;
        assertTrue(route.findRoute(gate.posX >> 8, gate.posY >> 8, base.posX >> 8, base.posY >> 8, gate) <= 0);
    }
}
