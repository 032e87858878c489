// Test helpers: load a level, run the engine's own frames, and touch the screen as a player would.
final class Play {
    private static boolean loaded;

    static void level(int n) {
        // Resources load once per run. The level reloads every time.
        if (!loaded) {
            GameEngine.loadResources();
            loaded = true;
        }
        GameEngine.soundOn = false;
        GameEngine.gameSpeed = GameEngine.speedShift = 1;
        GameEngine.menuOpen = GameEngine.bombDialog = false;
        GameEngine.loadLevel(n);
        // One frame lets each gate work out its route; right after loadLevel a gate has none.
        GameEngine.frame(66);
    }

    // level n with no waves, so that a test places its own enemies
    static void quiet(int n) {
        level(n);
        // Clears the waves after the load, which would otherwise set them up.
        GameEngine.waveControllers = new WaveController[0];
        GameEngine.waveLimit = 0;
        GameEngine.paused = GameEngine.briefingActive = false;
        GameEngine.readyCountdown = 0;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) GameEngine.frame(66);
    }

    // the screen positions that a render pass keeps, then one event and a frame
    static void touch(int kind, int x, int y) {
        // Hit tests read screen positions that only rendering updates, and tests never render.
        for (int i = 0; i < GameEngine.allUnitCount; i++) GameEngine.allUnits[i].updateScreenPos();
        GameEngine.queueEvent(kind, x, y);
        GameEngine.frame(66);
    }

    static void tap(int x, int y) {
        // Kind 0 presses, 1 moves and 2 releases.
        touch(0, x, y);
        touch(2, x, y);
        frames(1);
    }

    static void drag(int x0, int y0, int x1, int y1) {
        touch(0, x0, y0);
        touch(1, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(1, x1, y1);
        touch(2, x1, y1);
        frames(1);
    }

    static int sx(int tile) {
        // Tile centre in screen pixels. On a 20-wide map with the camera at 0, tile 25 gives x = 5
        // * 24 + 12 = 132.
        return tile % GameEngine.mapWidth * 24 + 12 - (GameEngine.cameraX >> 8);
    }

    static int sy(int tile) {
        return tile / GameEngine.mapWidth * 24 + 12 - (GameEngine.cameraY >> 8);
    }

    static int tile(int x, int y) {
        return y * GameEngine.mapWidth + x;
    }

    static GameUnit enemy(int type, int tile) {
        return GameUnit.spawnFor(type, tile, GameEngine.gates[0], 0);
    }

    static GameUnit unitOn(int type, int tile) {
        for (int i = 0; i < GameEngine.allUnitCount; i++) {
            GameUnit u = GameEngine.allUnits[i];
            // Units with flag 0x40 set are not counted as standing on the tile.
            if (u.type == type && u.gridIndex() == tile && (u.flags & 0x40) == 0) return u;
        }
        return null;
    }

    static int count(int type) {
        int n = 0;
        for (int i = 0; i < GameEngine.allUnitCount; i++) {
            if (GameEngine.allUnits[i].type == type) n++;
        }
        return n;
    }
}
