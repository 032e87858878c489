/*
 * Runs the levels of a tower-defence game on a 400x240 canvas: it loads sprites, labels, sounds
 * and level files, keeps every unit in shared static lists, steps them each frame, and paints the
 * tile map, units and HUD. Canvas callbacks only queue input events; frame() drains the queue on
 * the game thread, then updates gates, units and wave controllers, and finally compacts the units
 * flagged 0x40 out of the lists. Positions are 8.8 fixed point (world pixel << 8) on 24-pixel
 * tiles, and tileTypes holds the current tile state while baseTiles keeps the loaded map, so
 * freeing a tile restores its original value. canDrop marks the target tile blocked for a trial
 * and runs RouteFinder from every gate and tunnel exit, refusing any tile that would cut a route
 * to the base. A level ends through advanceLevel or failLevel, and the result button then reloads
 * the same level or the next one.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameEngine extends GameManager implements MenuKeys {
    // shop weapon 0..5 -> defender unit type
    static final int[] SHOP_TYPES = {7, 5, 9, 29, 8, 36};
    /**
     * HUD labels, indexed by shop slot like SHOP_TYPES.
     */
    private static final String[] WEAPON_NAMES = {"Gun", "Missile", "Laser", "Fan", "Slow", "Radar"};
    /**
     * Index k names the enemy of type ENEMY_TYPES[k]; the same k picks its kill reward
     * unitStats[30 + k] and its column in WaveController.spawnedGrid.
     */
    private static final String[] ENEMY_NAMES = {"Infantry", "Heavy", "Airship", "Tough", "Flyer", "Stealth", "Saboteur", "Artillery",
            "Engineer", "Fast"};
    private static final int[] ENEMY_TYPES = {12, 13, 20, 24, 26, 32, 34, 35, 38, 42};
    /**
     * Each id is loaded from /sound/<id>.wav and must stay below 30 to fit soundDurations and
     * playSound's range check.
     */
    private static final int[] SOUND_IDS = {8, 9, 10, 11, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27};
    /**
     * A win on the last level wraps back to level 0.
     */
    static final int LEVELS = 2;
    // HUD rects {x1,y1,x2,y2}: 0 pause, 1 shop bar, 2..7 shop slots, 8 mines, 9 bomb, 10 runner tool
    private static final int[][] HUD_RECTS = {{360, 0, 399, 20}, {0, 200, 399, 239}, {0, 200, 49, 239}, {50, 200, 99, 239},
            {100, 200, 149, 239}, {150, 200, 199, 239}, {200, 200, 249, 239}, {250, 200, 299, 239}, {300, 200, 332, 239},
            {333, 200, 365, 239}, {366, 200, 399, 239}};
    // pause menu: Resume, Speed, Restart, Exit, Sound
    private static final int[][] MENU_RECTS = {fullButtonRects[0], fullButtonRects[1], fullButtonRects[2], fullButtonRects[3],
            {150, 185, 250, 220}};
    /**
     * The single result button is index 0, which hitsButton uses while levelOver is set.
     */
    private static final int[][] RESULT_RECTS = {{150, 135, 250, 175}};

    /**
     * Every slot gets a ScreenRenderer in loadResources before BaseRenderer.loadAll writes into
     * it.
     */
    static ScreenRenderer[] renderers = new ScreenRenderer[48];

    // unit lists
    static GameUnit[] allUnits = new GameUnit[64];
    /**
     * Entries from allUnitCount on are null after compact.
     */
    static int allUnitCount;
    /**
     * Holds only the units whose isEnemy() was true when they were registered.
     */
    static GameUnit[] activeUnits = new GameUnit[32];
    static int activeCount;
    /**
     * compact sets this to the number of live active units.
     */
    static int activeEnemies;
    static int pendingSpawns;
    static GameUnit[] gates = new GameUnit[8];
    static int gateCount;
    /**
     * gateTriggered[g] is true when a wave controller of the current wave targets the groupId of
     * gates[g].
     */
    static boolean[] gateTriggered = new boolean[8];
    static GameUnit[] buildings = new GameUnit[3];
    static int buildingCount;
    static GameUnit[] clusters = new GameUnit[4];
    static int clusterCount;
    static GameUnit[] tunnels = new GameUnit[4];
    static int tunnelCount;
    static GameUnit[] runners = new GameUnit[3];
    static int runnerCount;
    static GameUnit[] waveUnits = new GameUnit[0];
    static int waveUnitCount;
    /**
     * playerUnit is the pointer, and its mode is the input step: 1 after a press on the map, 3
     * while carrying a purchase, mine or moved defender, 7 while panning, 10 while dragging a
     * cluster, 12 while the camera coasts after a fling.
     */
    static GameUnit baseUnit, playerUnit, pickedUnit, dragUnit;

    // map
    static int mapWidth, mapHeight;
    /**
     * 4 marks a tile a defender stands on; readMapRow gives '.' 0, '=' 2, 'H' 8, 'S' 16, 'R' 32,
     * '#' -1 and any other character 64.
     */
    static byte[] tileTypes, baseTiles, tileFlags;
    /**
     * Top-left of the view in 8.8 fixed-point world pixels.
     */
    static int cameraX, cameraY;
    /**
     * playerBounds is the visible area and enemyBounds the map plus a 64-pixel margin, both fixed
     * point and refreshed by refreshCursor.
     */
    static int[] playerBounds = new int[4];
    static int[] enemyBounds = new int[4];

    // waves and level flow
    static WaveController[] waveControllers;
    static int waveLimit;
    static int[] spawnFlags = new int[10];
    static int gateState, screenState, screenMode, hoverIndex, statusTimer;
    /**
     * slotUnits[side][w] == -1 means shop weapon w is open; any other value v shows as "wave v+1"
     * in the shop bar.
     */
    static int[][] slotUnits = new int[1][6];
    static int currentSide, lastSlot;
    static boolean briefingActive;
    /**
     * -1 is inactive; a positive value counts milliseconds down to the end of the briefing.
     */
    static int readyCountdown = -1, readyTime, readyStep;
    static int tutorialStep;
    static boolean waveFinishing, waitingForClear, spawnDone, waveSpawnDone;
    static int pendingAction = -1, pendingActionDelay = -1;
    static int waveProgress, wavesPerRound, roundMode, roundCount, scrollOffset;
    static int[] waveScales = {0, 5, 10, 20};
    static int difficultyLevel = 1;
    /**
     * The Speed menu item switches these between 1 and 2 through 3 - gameSpeed.
     */
    static int gameSpeed = 1, speedShift = 1;
    static int frameCounter;
    static boolean paused, loadingLevel;
    static int level, levelGold, kills;
    /**
     * Filled from a level's "unlock" line and copied into slotUnits[0] on every start.
     */
    private static int[] levelUnlocks = new int[6];
    static boolean levelOver, won;

    // economy and buildings
    static int gold;
    static int alarmLevel, alarmTimer;
    static boolean alertEnabled = true, alertActive;
    static int mineCount, bombCount;
    static boolean selectActive;
    static int selectedSlot = -1;
    static int buildingStateA, buildingStateB, buildingStateC;
    /**
     * The previous frame's building states, so that mines and bombs are granted once on a change
     * into state 1.
     */
    private static int prevStateA, prevStateC, sabotageTimer;

    // input and interface
    static int cursorX, cursorY;
    static boolean pointerDown, pointerDragged;
    static int dragStartX, dragStartY, dragCurrentX, dragCurrentY;
    static boolean cursorShown, dropValid, placeAllowed, altColors;
    static int hintValue, cursorHint;
    static boolean menuOpen, bombDialog, soundOn = true;
    /**
     * carryWeapon is the shop index being carried (-1 none); selectedTool 16 means the runner tool
     * is armed.
     */
    private static int carryWeapon = -1, selectedTool = -1;
    /**
     * Set by input handlers so frame() rebuilds the routes once, after the unit updates.
     */
    private static boolean carryMine, routesDirty;
    /**
     * The defender under the last press, which a drag turns into a move.
     */
    private static GameUnit pressUnit;
    /**
     * flingX/flingY hold the last drag step, which release uses to start the camera coasting.
     */
    private static int lastX, lastY, flingX, flingY;
    /**
     * canDrop's result for one tile; -1 clears it, which happens whenever the routes or the
     * selection change.
     */
    private static int dropCacheTile = -1;
    private static boolean dropCacheValue;
    /**
     * Triples of kind, x, y: room for 64 events; queueEvent drops any beyond that until the next
     * frame drains them.
     */
    private static int[] events = new int[192];
    private static int eventCount;

    // effects, panels, text and sound
    private static int bannerText = -1, bannerTimer, waveInfoWave, waveInfoTimer, flashTimer, alertTimer, pendingHint;
    /**
     * Text by id from /text.txt; ids must be below 300.
     */
    private static String[] labels = new String[300];
    /**
     * Play time in ms per sound id, worked out from each WAV header.
     */
    static int[] soundDurations = new int[30];
    static int soundIndex;
    /**
     * Translucent images keyed by colour and size, so each overlay is built once.
     */
    private static Hashtable alphaImages = new Hashtable();

    GameEngine(GloftINVD midlet, Display d) {
        super(d);
    }

    void init() {
        super.init();
        // Resources load after the base class init.
        loadResources();
    }

    /**
     * Order matters: the renderers must exist before loadAll fills them, and level 0 loads last.
     */
    static void loadResources() {
        for (int i = 0; i < renderers.length; i++) {
            renderers[i] = new ScreenRenderer();
        }
        BaseRenderer.loadAll("/sprites.txt", renderers);
        // ';' starts a comment; each line is "id text", split at the first space.
        String[] text = lines("/text.txt", ';');
        for (int i = 0; i < text.length; i++) {
            String line = text[i].trim();
            int space = line.indexOf(' ');
            if (space > 0) labels[Integer.parseInt(line.substring(0, space))] = line.substring(space + 1);
        }
        SoundPlayer.createInstance();
        for (int i = 0; i < SOUND_IDS.length; i++) {
            byte[] wav = readBytes(GameEngine.class.getResourceAsStream("/sound/" + SOUND_IDS[i] + ".wav"));
            // A missing sound file is skipped and keeps a duration of 0.
            if (wav == null) continue;
            SoundPlayer.registerSound(SOUND_IDS[i], wav, SoundPlayer.detectType(wav));
            // In the canonical 44-byte WAV header, offset 28 is the byte rate and offset 40 the
            // data size; e.g. 11025 data bytes at 22050 bytes/s give 500 ms, and the long keeps
            // the * 1000 from overflowing.
            int byteRate = le32(wav, 28);
            soundDurations[SOUND_IDS[i]] = byteRate > 0 ? (int) (le32(wav, 40) * 1000L / byteRate) : 0;
        }
        loadLevel(0);
    }

    private static int le32(byte[] b, int at) {
        // Reads four bytes little-endian, as WAV headers store them.
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    static byte[] readBytes(InputStream in) {
        // A null stream or a failed read gives null.
        if (in == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // the lines of a text resource, each cut at its comment character
    static String[] lines(String resource, char comment) {
        byte[] b = readBytes(GameEngine.class.getResourceAsStream(resource));
        // A missing resource reads as empty text and gives no lines.
        String text = b == null ? "" : new String(b);
        Vector v = new Vector();
        for (int pos = 0; pos < text.length(); ) {
            int end = text.indexOf('\n', pos);
            if (end < 0) end = text.length();
            // A trailing '\r' from CRLF files stays in the line; tokens and trim both drop it.
            String line = text.substring(pos, end);
            pos = end + 1;
            int cut = line.indexOf(comment);
            v.addElement(cut >= 0 ? line.substring(0, cut) : line);
        }
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    // whitespace separated words of a line
    static String[] tokens(String line) {
        Vector v = new Vector();
        int i = 0, n = line.length();
        while (i < n) {
            while (i < n && line.charAt(i) <= ' ') i++;
            int start = i;
            while (i < n && line.charAt(i) > ' ') i++;
            if (i > start) v.addElement(line.substring(start, i));
        }
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    // ---------------------------------------------------------------- level

    static void loadLevel(int n) {
        // Replaces every unit list, so units of the previous level are dropped.
        level = n;
        allUnits = new GameUnit[64];
        allUnitCount = activeCount = activeEnemies = pendingSpawns = 0;
        activeUnits = new GameUnit[32];
        gates = new GameUnit[8];
        gateTriggered = new boolean[8];
        gateCount = buildingCount = clusterCount = tunnelCount = runnerCount = 0;
        buildings = new GameUnit[3];
        clusters = new GameUnit[4];
        tunnels = new GameUnit[4];
        runners = new GameUnit[3];
        baseUnit = playerUnit = pickedUnit = dragUnit = null;
        spawnFlags = new int[10];
        tutorialStep = 0;
        // waveStatus must exist before resetAll runs.
        if (WaveController.waveStatus == null) WaveController.waveStatus = new int[0];
        WaveController.resetAll(false);
        Vector waves = new Vector();
        Vector defenders = new Vector();
        // A level file holds "size w h", "gold n", "unlock s0..s5", "map" followed by mapHeight
        // map rows, and records "u", "w" and "d" of numbers.
        String[] text = lines("/level" + n + ".txt", ';');
        int row = -1;
        for (int l = 0; l < text.length; l++) {
            String[] t = tokens(text[l]);
            // After "map", the next mapHeight lines are read as map rows whatever they hold, and a
            // blank one becomes a row of '#'; "size" must come first.
            if (row >= 0 && row < mapHeight) {
                readMapRow(t.length > 0 ? t[0] : "", row++);
                continue;
            }
            if (t.length == 0) continue;
            if (t[0].equals("size")) {
                mapWidth = Integer.parseInt(t[1]);
                mapHeight = Integer.parseInt(t[2]);
                baseTiles = new byte[mapWidth * mapHeight];
                tileTypes = new byte[baseTiles.length];
                tileFlags = new byte[baseTiles.length];
            } else if (t[0].equals("gold")) {
                levelGold = Integer.parseInt(t[1]);
            } else if (t[0].equals("unlock")) {
                for (int s = 0; s < 6; s++) levelUnlocks[s] = Integer.parseInt(t[s + 1]);
            } else if (t[0].equals("map")) {
                row = 0;
            } else {
                short[] rec = new short[t.length - 1];
                for (int i = 1; i < t.length; i++) rec[i - 1] = (short) Integer.parseInt(t[i]);
                if (t[0].equals("u")) GameUnit.fromData(rec);
                else if (t[0].equals("w")) waves.addElement(new WaveController(rec));
                else if (t[0].equals("d")) defenders.addElement(rec);
            }
        }
        waveControllers = new WaveController[waves.size()];
        waves.copyInto(waveControllers);
        waveLimit = waveControllers.length;
        // loadingLevel is set only while the defenders are spawned and attached to their slots.
        loadingLevel = true;
        for (int i = 0; i < defenders.size(); i++) {
            short[] d = (short[]) defenders.elementAt(i);
            // The last two values are read unsigned, so numbers up to 65535 survive their short
            // storage.
            GameUnit.spawnAtTile(d[0], d[1], d[2], d[3], d[4], d[5] & 0xFFFF, d[6] & 0xFFFF);
        }
        GameUnit.attachSlots();
        loadingLevel = false;
        wavesPerRound = WaveController.maxWave + 1;
        startLevel();
    }

    private static void readMapRow(String chars, int y) {
        for (int x = 0; x < mapWidth; x++) {
            // A row shorter than the map is padded with '#'.
            char c = x < chars.length() ? chars.charAt(x) : '#';
            int i = y * mapWidth + x;
            int v = c == '.' ? 0 : c == '=' ? 2 : c == 'H' ? 8 : c == 'S' ? 16 : c == 'R' ? 32 : c == '#' ? -1 : 64;
            // Arrows set tileFlags (they count as 64 tiles); draw reads bit 1 as horizontal and
            // bit 2 as up or left, e.g. '<' = 3 draws "<" and 0 draws "v".
            tileFlags[i] = (byte) (c == '>' ? 1 : c == '<' ? 3 : c == '^' ? 2 : 0);
            baseTiles[i] = (byte) v;
            tileTypes[i] = (byte) v;
        }
    }

    // the state every start or restart of a level begins from
    private static void startLevel() {
        gold = levelGold;
        // The shop unlock table is copied afresh so a restart undoes unlocks earned during play.
        System.arraycopy(levelUnlocks, 0, slotUnits[0], 0, 6);
        alarmLevel = alarmTimer = 0;
        gateState = 0;
        pendingAction = -1;
        readyCountdown = -1;
        briefingActive = paused = levelOver = won = waveSpawnDone = spawnDone = false;
        waitingForClear = waveFinishing = false;
        screenMode = 0;
        buildingStateA = buildingStateB = buildingStateC = prevStateA = prevStateC = 0;
        mineCount = bombCount = 0;
        selectActive = false;
        selectedSlot = -1;
        sabotageTimer = 0;
        frameCounter = 0;
        statusTimer = waveProgress = roundCount = roundMode = kills = 0;
        bannerTimer = waveInfoTimer = flashTimer = alertTimer = 0;
        // Enemy hit points go back to the first ten entries of the stats table.
        for (int k = 0; k < 10; k++) GameUnit.enemyMaxHp[k] = GameConfigTables.unitStats[k];
        if (playerUnit != null) clearSelection();
        // Marks the gates the current wave uses.
        refreshWaves();
    }

    private static void resultAction() {
        // A loss retries the same level; a win advances, wrapping to level 0 after the last one.
        if (!won) {
            loadLevel(level);
            return;
        }
        WaveController.resetAll(false);
        loadLevel(level + 1 < LEVELS ? level + 1 : 0);
    }

    // ---------------------------------------------------------------- the frame

    void updateGame(int delta) {
        frame(delta);
    }

    static void frame(int delta) {
        clock(delta);
        applyInput();
        // Input is still applied while a menu is open or the level is over, but no unit, timer or
        // wave moves.
        if (isMenuOpen() || levelOver || playerUnit == null) return;
        updateTimers();
        for (int i = 0; i < gateCount; i++) gates[i].update();
        for (int i = 0; i < allUnitCount; i++) {
            GameUnit u = allUnits[i];
            // Removed units are skipped, and so are type 0 units other than doors.
            if ((u.flags & 0x40) == 0 && (u.type != 0 || u.isDoor())) u.update();
        }
        // Wave controllers stop while paused or during the briefing, while units keep updating.
        if (!paused && !briefingActive && waveControllers != null) {
            for (int i = 0; i < waveLimit; i++) waveControllers[i].update();
        }
        // A second pass runs updateState after every unit has moved.
        for (int i = 0; i < allUnitCount; i++) {
            if ((allUnits[i].flags & 0x40) == 0) allUnits[i].updateState();
        }
        for (int b = 0; b < 3; b++) {
            // Runner slots whose unit was removed are freed here, before compact drops the units.
            if (runners[b] != null && (runners[b].flags & 0x40) != 0) {
                runners[b] = null;
                runnerCount--;
            }
        }
        // Routes are rebuilt after all updates so they see this frame's final tiles.
        if (routesDirty) rebuildRoutes();
        compact();
        // While coasting, playerUnit's position is the camera: refreshCursor clamps it and the
        // clamped value is written back, so coasting stops at the map edge.
        if (playerUnit.mode == 12) {
            cameraX = playerUnit.posX;
            cameraY = playerUnit.posY;
            refreshCursor();
            playerUnit.posX = cameraX;
            playerUnit.posY = cameraY;
        }
        frameCounter++;
    }

    private static void updateTimers() {
        int ms = frameTime;
        // When the countdown runs out, the briefing ends and play resumes.
        if (readyCountdown > 0) {
            readyCountdown -= ms;
            readyTime -= ms;
            if (readyCountdown <= 0) {
                readyCountdown = 0;
                briefingActive = false;
                paused = false;
            }
        }
        if (bannerTimer > 0) bannerTimer -= ms;
        if (waveInfoTimer > 0) waveInfoTimer -= ms;
        if (flashTimer > 0) flashTimer -= ms;
        if (alertTimer > 0) alertTimer -= ms;
        alertActive = alertTimer > 0;
        // statusTimer counts frames, while the other timers count milliseconds.
        if (statusTimer > 0) statusTimer--;
        if (buildingStateA == 2 || buildingStateC == 2) {
            // Sabotage time is scaled by game speed; every 8000 scaled ms selects slot 0.
            sabotageTimer += ms * gameSpeed;
            if (sabotageTimer >= 8000) {
                sabotageTimer = 0;
                selectActive = true;
                selectedSlot = 0;
            }
        }
        // Grants 3 mines and sets the bomb count to 1 only on a change into state 1, using the
        // previous frame's states.
        if (buildingStateC == 1 && prevStateC != 1) mineCount += 3;
        if (buildingStateA == 1 && prevStateA != 1) bombCount = 1;
        prevStateA = buildingStateA;
        prevStateC = buildingStateC;
        cursorHint = playerUnit.mode == 3 && !carryMine ? 1 : 0;
    }

    // ---------------------------------------------------------------- units

    static void registerUnit(GameUnit u) {
        // Lists double in size when full, e.g. 64 to 128 entries.
        if (allUnitCount == allUnits.length) {
            GameUnit[] grown = new GameUnit[allUnits.length * 2];
            System.arraycopy(allUnits, 0, grown, 0, allUnitCount);
            allUnits = grown;
        }
        allUnits[allUnitCount++] = u;
        if (u.isEnemy()) {
            if (activeCount == activeUnits.length) {
                GameUnit[] grown = new GameUnit[activeUnits.length * 2];
                System.arraycopy(activeUnits, 0, grown, 0, activeCount);
                activeUnits = grown;
            }
            activeUnits[activeCount++] = u;
        }
    }

    static void removeUnit(GameUnit u) {
        // Only flags the unit; compact removes it at the end of the frame, so lists can be walked
        // safely during updates.
        u.flags |= 0x40;
    }

    // drops the removed units from the lists at the end of a frame
    static void compact() {
        int n = 0;
        for (int i = 0; i < allUnitCount; i++) {
            // Keeps live units in their order and nulls the freed tail.
            if ((allUnits[i].flags & 0x40) == 0) allUnits[n++] = allUnits[i];
        }
        for (int i = n; i < allUnitCount; i++) allUnits[i] = null;
        allUnitCount = n;
        n = 0;
        for (int i = 0; i < activeCount; i++) {
            if ((activeUnits[i].flags & 0x40) == 0) activeUnits[n++] = activeUnits[i];
        }
        for (int i = n; i < activeCount; i++) activeUnits[i] = null;
        activeCount = activeEnemies = n;
        // A removed picked unit also clears the selection.
        if (pickedUnit != null && (pickedUnit.flags & 0x40) != 0) clearSelection();
    }

    static GameUnit findUnitById(int id) {
        for (int i = 0; i < allUnitCount; i++) {
            // Returns the first live unit with this groupId in list order.
            if (allUnits[i].groupId == id && (allUnits[i].flags & 0x40) == 0) return allUnits[i];
        }
        return null;
    }

    static boolean isDefender(int type) {
        // The same types as SHOP_TYPES.
        return type == 5 || type == 7 || type == 8 || type == 9 || type == 29 || type == 36;
    }

    static boolean isActive(GameUnit u) {
        return u != null && isDefender(u.type) && (u.flags & 0x40) == 0;
    }

    // airborne enemies
    static boolean isAirborne(GameUnit e) {
        return e.type == 20 || e.type == 26;
    }

    // stealth enemies, which a radar can reveal
    static boolean isStealth(GameUnit e) {
        return e.type == 32 || e.type == 38;
    }

    static GameUnit unitAt(int tx, int ty) {
        for (int i = 0; i < allUnitCount; i++) {
            GameUnit u = allUnits[i];
            // Matches live defenders whose params[5] is not 1, or live type 28 units, on tile
            // tx,ty; the first in list order wins.
            if ((isActive(u) && u.params[5] != 1 || u.type == 28 && (u.flags & 0x40) == 0) && u.gridX() == tx && u.gridY() == ty) return u;
        }
        return null;
    }

    static boolean hasTower(int tile, int type) {
        for (int i = 0; i < allUnitCount; i++) {
            GameUnit u = allUnits[i];
            if (u.type == type && (u.flags & 0x40) == 0 && u.params[2] == 1 && u.gridIndex() == tile) return true;
        }
        return false;
    }

    static boolean isBlockedAt(int tx, int ty, int mask) {
        // No bounds check: tx and ty must lie inside the map.
        return (tileTypes[ty * mapWidth + tx] & mask) != 0;
    }

    static int distance(int dx, int dy) {
        // Integer square root of dx²+dy², bit by bit, with the sum in a long so large fixed-point
        // deltas cannot overflow; e.g. dx 3 and dy 4: s 25 gives root 16, then 8, then 5.
        long s = (long) dx * dx + (long) dy * dy;
        long root = 0, bit = 1L << 62;
        while (bit > s) bit >>= 2;
        while (bit != 0) {
            if (s >= root + bit) {
                s -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int) root;
    }

    static int velocityX(int speed, int dx, int dy) {
        int d = distance(dx, dy);
        // Scales speed by dx over the length, rounding toward zero; e.g. speed 256 with dx 3, dy 4
        // gives 153, and a zero vector gives 0.
        return d == 0 ? 0 : (int) ((long) speed * dx / d);
    }

    static int velocityY(int speed, int dx, int dy) {
        int d = distance(dx, dy);
        return d == 0 ? 0 : (int) ((long) speed * dy / d);
    }

    // ---------------------------------------------------------------- waves and results

    static void refreshWaves() {
        if (levelOver || waveControllers == null) return;
        boolean any = false;
        for (int g = 0; g < gateCount; g++) {
            boolean on = false;
            for (int i = 0; i < waveLimit; i++) {
                // A gate lights when any controller of the current wave has its groupId in
                // waveEntries[10].
                on |= waveControllers[i].waveNumber == WaveController.currentWave && waveControllers[i].waveEntries[10] == gates[g].groupId;
            }
            gateTriggered[g] = on;
            any |= on;
        }
        if (any) gateState = 2;
    }

    static boolean hasWaveDelay() {
        return false;
    }

    static boolean isWaveOver() {
        return spawnDone && activeEnemies == 0;
    }

    static void advanceLevel() {
        // Only the first end counts; later calls while the level is over do nothing.
        if (levelOver) return;
        levelOver = won = true;
        screenMode = 12;
        playSound(26);
    }

    static void failLevel(int state, boolean flag) {
        if (levelOver) return;
        levelOver = true;
        won = false;
        screenMode = 12;
        playSound(27);
    }

    static void onUnitDeath(int type) {
        for (int k = 0; k < 10; k++) {
            // Only enemies in ENEMY_TYPES pay a reward, but every death adds a kill.
            if (ENEMY_TYPES[k] == type) gold += GameConfigTables.unitStats[30 + k];
        }
        kills++;
    }

    static void showDialog(int screen, int sub, boolean pause) {
        paused = pause;
    }

    static void showBanner(int screen, int textId, boolean autoHide) {
        bannerText = textId;
        bannerTimer = 2000;
        briefingActive = false;
    }

    static void showWaveInfo(int wave) {
        // A negative wave means the wave after the current one.
        waveInfoWave = wave < 0 ? WaveController.currentWave + 1 : wave;
        waveInfoTimer = 3000;
    }

    static void addAlert(int ms) {
        alertTimer = ms;
        alertActive = true;
    }

    static void spawnEffect(int ms, int a, int b, int n) {
        flashTimer = ms;
    }

    static String getLabel(int id) {
        return id >= 0 && id < labels.length && labels[id] != null ? labels[id] : "";
    }

    static String getShortLabel(String s) {
        return s;
    }

    static void playSound(int id) {
        // Plays only with sound on, a player created, and a registered id below 30.
        if (soundOn && SoundPlayer.instance != null && id >= 0 && id < 30 && SoundPlayer.hasSound(id)) {
            SoundPlayer.instance.play(id, 1);
        }
    }

    // ---------------------------------------------------------------- economy and building

    static int weaponCost(int w, int level) {
        // unitCosts holds six weapons per row: rows 0..2 are the prices of levels 0..2, rows 4..6
        // the params[3] values and rows 8..10 the ranges.
        return GameConfigTables.unitCosts[w + 6 * level];
    }

    // half of what the defender's build and upgrades cost
    private static int refund(GameUnit u) {
        int paid = 0;
        // Sums the price of every level reached; e.g. prices 10 and 15 at level 1 refund 12.
        for (int l = 0; l <= u.level; l++) paid += weaponCost(u.weaponType, l);
        return paid / 2;
    }

    static boolean canAfford(boolean upgrade) {
        // Level 2 is the highest, and the next level's price must be affordable.
        return pickedUnit != null && pickedUnit.level < 2 && gold >= weaponCost(pickedUnit.weaponType, pickedUnit.level + 1);
    }

    static void issueOrder(int order, GameUnit u) {
        if (order == 0) {
            int t = playerUnit.gridIndex();
            GameUnit placed;
            // Moving an existing defender frees its old tile and puts it at the centre of the
            // cursor tile, e.g. tile x 2 gives pixel 60.
            if (GameUnit.moving) {
                placed = GameUnit.movingUnit;
                releaseTile(placed);
                placed.posX = (t % mapWidth * 24 + 12) << 8;
                placed.posY = (t / mapWidth * 24 + 12) << 8;
            } else {
                gold -= weaponCost(carryWeapon, 0);
                placed = GameUnit.spawnFor(SHOP_TYPES[carryWeapon], t, null, carryWeapon);
                playSound(21);
            }
            // A tile of value 1 is a cluster slot; any other tile becomes 4 (occupied).
            if (tileTypes[t] == 1) joinCluster(placed, t);
            else tileTypes[t] = 4;
        } else if (order == 1) {
            gold -= weaponCost(u.weaponType, u.level + 1);
            u.level++;
            // The range is stored in fixed point (drawPicked shifts it back), read from the
            // level's rows 8..10.
            u.params[0] = GameConfigTables.unitCosts[u.weaponType + 6 * (8 + u.level)] << 8;
            u.params[3] = GameConfigTables.unitCosts[u.weaponType + 6 * (4 + u.level)];
            playSound(22);
            // An upgrade leaves the map as it is, so routes are not rebuilt.
            return;
        } else {
            if (!isDefender(u.type)) return;
            // The refund is paid only for the picked unit with the sell panel open (pendingAction
            // 6).
            if (u == pickedUnit && pendingAction == 6) {
                gold += refund(u);
                playSound(22);
            }
            releaseTile(u);
            removeUnit(u);
        }
        rebuildRoutes();
    }

    private static GameUnit clusterOf(GameUnit u) {
        for (int i = 0; i < clusterCount; i++) {
            if (clusters[i].groupId == u.params[6]) return clusters[i];
        }
        return null;
    }

    // frees the tile or cluster slot a defender stands on
    private static void releaseTile(GameUnit u) {
        GameUnit cluster = clusterOf(u);
        // A defender in a cluster frees its slot and its cluster re-snaps; any other frees its
        // tile back to the map value.
        if (u.params[6] != -1 && cluster != null) {
            cluster.slots[u.params[7]] = null;
            u.params[6] = u.params[7] = -1;
            cluster.snapToGrid();
        } else {
            int t = u.gridIndex();
            tileTypes[t] = baseTiles[t];
        }
    }

    private static void joinCluster(GameUnit u, int t) {
        for (int i = 0; i < clusterCount; i++) {
            GameUnit c = clusters[i];
            for (int k = 0; k < c.slots.length; k++) {
                // c.params[k] holds the tile index of slot k; the first free slot on tile t is
                // taken.
                if (c.params[k] == t && c.slots[k] == null) {
                    u.params[6] = c.groupId;
                    u.params[7] = k;
                    c.slots[k] = u;
                    c.snapToGrid();
                    return;
                }
            }
        }
    }

    // new routes for the gates and tunnels after the map changed
    static void rebuildRoutes() {
        routesDirty = false;
        // Tiles changed, so the cached canDrop result is dropped.
        dropCacheTile = -1;
        for (int g = 0; g < gateCount; g++) {
            GameUnit gate = gates[g];
            gate.goal = baseUnit;
            gate.path = new RouteFinder();
            // Routes run in world pixels from each gate to the base.
            gate.path.findRoute(gate.posX >> 8, gate.posY >> 8, baseUnit.posX >> 8, baseUnit.posY >> 8, gate);
        }
        for (int i = 0; i < tunnelCount; i++) GameUnit.checkReach(tunnels[i]);
    }

    private static boolean routesOpen() {
        for (int g = 0; g < gateCount; g++) {
            if (!reaches(gates[g])) return false;
        }
        for (int i = 0; i < tunnelCount; i++) {
            // Each tunnel's exit is found by its id in params[0]; a tunnel without a live exit is
            // not checked.
            GameUnit exit = findUnitById(tunnels[i].params[0]);
            if (exit != null && !reaches(exit)) return false;
        }
        return true;
    }

    private static boolean reaches(GameUnit from) {
        // A findRoute result above 0 counts as reachable.
        return new RouteFinder().findRoute(from.posX >> 8, from.posY >> 8, baseUnit.posX >> 8, baseUnit.posY >> 8, from) > 0;
    }

    static boolean canDrop() {
        int px = playerUnit.posX >> 8, py = playerUnit.posY >> 8;
        if (px < 0 || py < 0 || px >= mapWidth * 24 || py >= mapHeight * 24) return false;
        // A purchase also needs gold for the level-0 price; a move does not.
        if (!GameUnit.moving && (carryWeapon < 0 || gold < weaponCost(carryWeapon, 0))) return false;
        int t = playerUnit.gridIndex();
        // Cluster slots are allowed without a route check.
        if (tileTypes[t] == 1) return true;
        if (tileTypes[t] != 0) return false;
        // No enemy may stand on the tile.
        for (int i = 0; i < activeCount; i++) {
            if (activeUnits[i].gridIndex() == t && (activeUnits[i].flags & 0x40) == 0) return false;
        }
        if (t == dropCacheTile) return dropCacheValue;
        // When a loose defender is moved, its old tile is opened for the trial so the check sees
        // the map as it will be after the move.
        int from = GameUnit.moving && GameUnit.movingUnit.params[6] == -1 ? GameUnit.movingUnit.gridIndex() : -1;
        if (from >= 0) tileTypes[from] = baseTiles[from];
        tileTypes[t] = 4;
        boolean ok = routesOpen();
        // The target tile was 0 to get here, so writing 0 restores it.
        tileTypes[t] = 0;
        if (from >= 0) tileTypes[from] = 4;
        dropCacheTile = t;
        dropCacheValue = ok;
        return ok;
    }

    private static boolean mineAllowed() {
        int t = playerUnit.gridIndex();
        int v = t >= 0 && t < tileTypes.length ? tileTypes[t] : -1;
        // Mines go on tiles 0, 32 or 64, and never over the shop bar.
        return mineCount > 0 && (v == 0 || v == 32 || v == 64) && !hitsButton(cursorX, cursorY, 1);
    }

    // ---------------------------------------------------------------- input

    static int selectedType() {
        return selectedTool == 16 ? 16 : carryWeapon;
    }

    static void clearSelection() {
        if (playerUnit != null) {
            playerUnit.mode = 0;
            playerUnit.velX = playerUnit.velY = playerUnit.accelX = playerUnit.accelY = 0;
        }
        if (dragUnit != null) {
            // A dragged cluster snaps to the grid and asks for new routes.
            dragUnit.snapToGrid();
            dragUnit = null;
            routesDirty = true;
        }
        pickedUnit = null;
        if (pendingAction == 6 || pendingAction == 8) pendingAction = -1;
        GameUnit.buying = GameUnit.moving = false;
        GameUnit.movingUnit = null;
        dropValid = placeAllowed = cursorShown = pointerDragged = carryMine = false;
        carryWeapon = selectedTool = -1;
        hintValue = cursorHint = 0;
        dropCacheTile = -1;
    }

    static boolean inBox(int x, int y, int[] box) {
        return GameUnit.insideBox(x, y, box);
    }

    static boolean isMenuOpen() {
        return menuOpen || bombDialog;
    }

    static boolean isDragging() {
        return pointerDragged && !hitsButton(cursorX, cursorY, 1);
    }

    static boolean hitsButton(int x, int y, int n) {
        // Which rects n means depends on the screen: result, menu, bomb dialog, or else the HUD;
        // an n out of range gives false.
        int[][] rects = levelOver ? RESULT_RECTS : menuOpen ? MENU_RECTS : bombDialog ? fullButtonRects : HUD_RECTS;
        return n >= 0 && n < rects.length && inBox(x, y, rects[n]);
    }

    static void refreshCursor() {
        // The view's map area is 400x200 (the bottom 40 pixels are the shop bar); e.g. a
        // 30x10-tile map allows camera x 0..320 and y 0..40, and a map smaller than the view pins
        // the camera at 0.
        int maxX = mapWidth * 24 - 400, maxY = mapHeight * 24 - 200;
        cameraX = Math.max(0, Math.min(cameraX, Math.max(0, maxX) << 8));
        cameraY = Math.max(0, Math.min(cameraY, Math.max(0, maxY) << 8));
        if (playerUnit != null) {
            playerUnit.updateScreenPos();
            cursorX = playerUnit.screenX;
            cursorY = playerUnit.screenY;
        }
        playerBounds[0] = cameraX;
        playerBounds[1] = cameraY;
        playerBounds[2] = cameraX + (400 << 8);
        playerBounds[3] = cameraY + (240 << 8);
        enemyBounds[0] = enemyBounds[1] = -(64 << 8);
        enemyBounds[2] = (mapWidth * 24 + 64) << 8;
        enemyBounds[3] = (mapHeight * 24 + 64) << 8;
    }

    private static void setPointer(int x, int y) {
        playerUnit.posX = cameraX + (x << 8);
        playerUnit.posY = cameraY + (y << 8);
        refreshCursor();
    }

    // pointer (0 press, 1 drag, 2 release) and key (3) events, applied on the game thread
    static synchronized void queueEvent(int kind, int x, int y) {
        // When the queue is full the event is dropped.
        if (eventCount * 3 + 3 > events.length) return;
        events[eventCount * 3] = kind;
        events[eventCount * 3 + 1] = x;
        events[eventCount * 3 + 2] = y;
        eventCount++;
    }

    private static void applyInput() {
        int[] batch;
        int n;
        // The queue is copied under the lock and handled outside it, so input callbacks never wait
        // for the handlers.
        synchronized (GameEngine.class) {
            n = eventCount;
            batch = new int[n * 3];
            System.arraycopy(events, 0, batch, 0, n * 3);
            eventCount = 0;
        }
        for (int i = 0; i < n && playerUnit != null; i++) {
            int x = batch[i * 3 + 1], y = batch[i * 3 + 2];
            switch (batch[i * 3]) {
                case 0: press(x, y); break;
                case 1: drag(x, y); break;
                case 2: release(x, y); break;
                default: key(x, y); break;
            }
        }
    }

    protected void pointerPressed(int x, int y) {
        queueEvent(0, x, y);
    }

    protected void pointerDragged(int x, int y) {
        queueEvent(1, x, y);
    }

    protected void pointerReleased(int x, int y) {
        queueEvent(2, x, y);
    }

    protected void keyPressed(int code) {
        int action = 0;
        try {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key;
            // action then stays 0.
            action = getGameAction(code);
        } catch (Exception e) {
        }
        queueEvent(3, code, action);
    }

    private static void press(int x, int y) {
        pointerDown = true;
        pointerDragged = false;
        dragStartX = dragCurrentX = lastX = x;
        dragStartY = dragCurrentY = lastY = y;
        flingX = flingY = 0;
        if (levelOver || isMenuOpen()) return;
        setPointer(x, y);
        pressUnit = null;
        if (hitsButton(x, y, 1)) {
            // Slots are 50 pixels wide, so x below 300 gives weapon 0..5 and anything right of
            // that falls through to the mine button.
            int w = x / 50;
            if (w < 6 && slotUnits[currentSide][w] == -1 && gold >= weaponCost(w, 0)) {
                clearSelection();
                carryWeapon = w;
                GameUnit.buying = true;
                playerUnit.mode = 3;
                cursorShown = true;
            } else if (hitsButton(x, y, 8) && mineCount > 0) {
                clearSelection();
                carryMine = true;
                playerUnit.mode = 3;
                cursorShown = true;
            }
            return;
        }
        // The pause button acts on release, not on press.
        if (hitsButton(x, y, 0)) return;
        int wx = playerUnit.posX >> 8, wy = playerUnit.posY >> 8;
        for (int i = 0; i < clusterCount && pickedUnit == null; i++) {
            GameUnit c = clusters[i];
            if (inBox(wx, wy, c.slotBounds)) {
                clearSelection();
                dragUnit = c;
                // Remembers where the cluster started and frees its slot tiles to their map values
                // while it is dragged.
                c.params[9] = c.posX >> 8;
                c.params[10] = c.posY >> 8;
                for (int k = 0; k < c.slots.length; k++) tileTypes[c.params[k]] = baseTiles[c.params[k]];
                hintValue = 2;
                playerUnit.mode = 10;
                return;
            }
        }
        GameUnit u = unitAt(wx / 24, wy / 24);
        if (isActive(u)) pressUnit = u;
        playerUnit.mode = 1;
    }

    private static void drag(int x, int y) {
        if (!pointerDown) return;
        dragCurrentX = x;
        dragCurrentY = y;
        // A press counts as a drag once it moves more than 8 pixels on either axis.
        if (absValue(x - dragStartX) > 8 || absValue(y - dragStartY) > 8) pointerDragged = true;
        int dx = x - lastX, dy = y - lastY;
        lastX = x;
        lastY = y;
        if (levelOver || isMenuOpen() || playerUnit.mode == 10) return;
        if (playerUnit.mode == 1 && pointerDragged) {
            if (pressUnit != null && pressUnit.params[5] != 1) {
                clearSelection();
                // clearSelection resets pointerDragged, so it is set again to keep the drag going.
                pointerDragged = true;
                GameUnit.moving = true;
                GameUnit.movingUnit = pressUnit;
                cursorShown = true;
                playerUnit.mode = 3;
            } else {
                playerUnit.mode = 7;
            }
        }
        if (playerUnit.mode == 7) {
            // The camera moves against the finger, in fixed point.
            cameraX -= dx << 8;
            cameraY -= dy << 8;
            flingX = dx;
            flingY = dy;
        }
        setPointer(x, y);
        if (playerUnit.mode == 3) {
            if (carryMine) placeAllowed = mineAllowed();
            else if (GameUnit.moving) dropValid = canDrop();
        }
    }

    private static void release(int x, int y) {
        pointerDown = false;
        if (levelOver) {
            if (hitsButton(x, y, 0)) resultAction();
            return;
        }
        if (bombDialog) {
            if (hitsButton(x, y, 0)) playerUnit.mode = 9;
            if (hitsButton(x, y, 0) || hitsButton(x, y, 1)) {
                bombDialog = false;
                paused = false;
            }
            return;
        }
        if (menuOpen) {
            menuAction(x, y);
            return;
        }
        setPointer(x, y);
        int mode = playerUnit.mode;
        if (mode == 3) {
            if (hitsButton(x, y, 1)) {
                clearSelection();
            } else if (carryMine) {
                placeAllowed = mineAllowed();
                playerUnit.mode = 8;
            } else {
                // Only a purchase is placed here, and only when canDrop agrees.
                if (GameUnit.buying && (dropValid = canDrop())) issueOrder(0, playerUnit);
                playerUnit.mode = 4;
            }
        } else if (mode == 10) {
            playerUnit.mode = 11;
            routesDirty = true;
        } else if (mode == 7) {
            // A fling needs more than 6 pixels in the last step; the camera then coasts against
            // the drag and slows by an eighth of the start speed each step, e.g. flingX 10 gives
            // velX -2560 and accelX 320.
            if (absValue(flingX) + absValue(flingY) > 6) {
                playerUnit.posX = cameraX;
                playerUnit.posY = cameraY;
                playerUnit.velX = -flingX << 8;
                playerUnit.velY = -flingY << 8;
                playerUnit.accelX = -playerUnit.velX / 8;
                playerUnit.accelY = -playerUnit.velY / 8;
                playerUnit.mode = 12;
            } else {
                clearSelection();
            }
        } else if (hitsButton(x, y, 0)) {
            openMenu();
        } else if (hitsButton(x, y, 1)) {
            if (hitsButton(x, y, 9) && bombCount > 0) {
                clearSelection();
                bombDialog = true;
                paused = true;
            } else if (hitsButton(x, y, 10) && buildingCount > 0) {
                // The runner button toggles the tool: a second tap disarms it.
                boolean armed = selectedTool == 16;
                clearSelection();
                selectedTool = armed ? -1 : 16;
            }
        } else if (mode == 1) {
            playerUnit.mode = 2;
            cursorShown = true;
        }
    }

    private static void openMenu() {
        // A carry in progress is set to mode 6 when the menu opens.
        if (playerUnit.mode == 3) playerUnit.mode = 6;
        menuOpen = true;
        hoverIndex = 0;
    }

    private static void menuAction(int x, int y) {
        for (int i = 0; i < MENU_RECTS.length; i++) {
            if (inBox(x, y, MENU_RECTS[i])) choose(i);
        }
    }

    private static void choose(int item) {
        if (item == 0) {
            menuOpen = false;
        } else if (item == 1) {
            // Toggles between speeds 1 and 2.
            gameSpeed = speedShift = 3 - gameSpeed;
        } else if (item == 2) {
            menuOpen = false;
            loadLevel(level);
        } else if (item == 3) {
            GameManager.destroy();
        } else {
            soundOn = !soundOn;
            // Turning sound off also releases the sound player.
            if (!soundOn) SoundPlayer.release();
        }
    }

    private static void key(int code, int action) {
        boolean fire = code == KeyCodes.FIRE || action == Canvas.FIRE;
        int dx = code == KeyCodes.LEFT || action == Canvas.LEFT ? -1 : code == KeyCodes.RIGHT || action == Canvas.RIGHT ? 1 : 0;
        // Up and down come only from game actions; left and right also match raw key codes.
        int dy = action == Canvas.UP ? -1 : action == Canvas.DOWN ? 1 : 0;
        if (levelOver) {
            if (fire) resultAction();
        } else if (bombDialog) {
            if (fire || code == KeyCodes.SOFT_RIGHT) {
                if (fire) playerUnit.mode = 9;
                bombDialog = false;
                paused = false;
            }
        } else if (menuOpen) {
            if (code == KeyCodes.SOFT_RIGHT) menuOpen = false;
            else if (fire || code == KeyCodes.SOFT_LEFT) choose(hoverIndex);
            else if (dx != 0 || dy != 0) hoverIndex = (hoverIndex + dx + 2 * dy + MENU_RECTS.length) % MENU_RECTS.length;
        } else if (code == KeyCodes.SOFT_LEFT) {
            openMenu();
        } else if (code == KeyCodes.SOFT_RIGHT) {
            if (playerUnit.mode == 3) playerUnit.mode = 6;
            else openMenu();
        } else if (fire) {
            if (playerUnit.mode == 3) {
                // Fire while carrying acts like releasing the pointer at the cursor.
                release(cursorX, cursorY);
            } else {
                playerUnit.mode = 2;
                cursorShown = true;
            }
        } else if (dx != 0 || dy != 0) {
            int x = (playerUnit.posX >> 8) / 24 + dx, y = (playerUnit.posY >> 8) / 24 + dy;
            // The cursor moves one tile and stays inside the map.
            if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) return;
            playerUnit.posX = (x * 24 + 12) << 8;
            playerUnit.posY = (y * 24 + 12) << 8;
            // The camera scrolls one tile when the cursor comes within 24 pixels of the view's
            // edges; refreshCursor then clamps it.
            if ((playerUnit.posX >> 8) - (cameraX >> 8) < 24 || (playerUnit.posX >> 8) - (cameraX >> 8) > 376) cameraX += dx * (24 << 8);
            if ((playerUnit.posY >> 8) - (cameraY >> 8) < 24 || (playerUnit.posY >> 8) - (cameraY >> 8) > 176) cameraY += dy * (24 << 8);
            refreshCursor();
            cursorShown = true;
        }
    }

    // ---------------------------------------------------------------- drawing

    void paintGame(Graphics g) {
        draw(g);
    }

    static void draw(Graphics g) {
        g.setClip(0, 0, 400, 240);
        g.setColor(0);
        g.fillRect(0, 0, 400, 240);
        if (tileTypes == null || playerUnit == null) return;
        int camX = cameraX >> 8, camY = cameraY >> 8;
        // Only the tiles in view are drawn, starting at the camera's tile.
        for (int ty = camY / 24; ty < mapHeight && ty * 24 - camY < 240; ty++) {
            for (int tx = camX / 24; tx < mapWidth && tx * 24 - camX < 400; tx++) {
                int i = ty * mapWidth + tx;
                // Occupied tiles (4) are drawn in the colour of their map value.
                int v = tileTypes[i] == 4 ? baseTiles[i] : tileTypes[i];
                g.setColor(tileColor(v));
                g.fillRect(tx * 24 - camX, ty * 24 - camY, 24, 24);
                g.setColor(0x283818);
                g.drawRect(tx * 24 - camX, ty * 24 - camY, 23, 23);
                if (v == 64) {
                    g.setColor(0xC0E0FF);
                    g.drawString((tileFlags[i] & 1) == 0 ? ((tileFlags[i] & 2) == 0 ? "v" : "^") : ((tileFlags[i] & 2) == 0 ? ">" : "<"),
                            tx * 24 - camX + 12, ty * 24 - camY + 4, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        // each cluster's handle, where its slotBounds takes the press that drags it
        for (int i = 0; i < clusterCount; i++) {
            int[] b = clusters[i].slotBounds;
            renderers[44].paint(g, b[0] - camX, b[1] - camY, b[2] - b[0], b[3] - b[1]);
        }
        // Insertion sort by layer keeps list order among equal layers; removed units and the
        // pointer are left out, and the pointer draws last, under only the HUD.
        GameUnit[] order = new GameUnit[allUnitCount];
        int n = 0;
        for (int i = 0; i < allUnitCount; i++) {
            GameUnit u = allUnits[i];
            if ((u.flags & 0x40) != 0 || u == playerUnit) continue;
            int j = n++;
            while (j > 0 && order[j - 1].layer > u.layer) {
                order[j] = order[j - 1];
                j--;
            }
            order[j] = u;
        }
        GameUnit.minDistance = 999;
        for (int i = 0; i < n; i++) order[i].render();
        if (pendingHint != 0) drawHint(g, camX, camY);
        playerUnit.render();
        drawHud(g);
    }

    private static int tileColor(int v) {
        switch (v) {
            case 0: return 0x4A6A34;
            case 1: return 0x6A7890;
            case 2: return 0x8A7050;
            case 8: return 0x505868;
            case 16: return 0x806040;
            case 32: return 0x74946C;
            case 64: return 0x3C6CA0;
            // Walls (-1) and any other value get the dark colour.
            default: return 0x282828;
        }
    }

    // tints, once a frame, the tiles a carried defender may go on (1) or the rails of the dragged cluster (2)
    private static void drawHint(Graphics g, int camX, int camY) {
        for (int i = 0; i < tileTypes.length; i++) {
            boolean on = pendingHint == 1 ? tileTypes[i] == 0 || tileTypes[i] == 1 : baseTiles[i] == 8;
            if (on) fillAlpha(g, i % mapWidth * 24 - camX, i / mapWidth * 24 - camY, 24, 24, pendingHint == 1 ? 0x4000FF00 : 0x50FFFF00);
        }
        pendingHint = 0;
    }

    static void showHint(int camX, int camY, int hint) {
        // A zero hint leaves a pending hint in place; draw clears it after one frame, so it must
        // be asked for again every frame.
        if (hint != 0) pendingHint = hint;
    }

    // a translucent rectangle: an ARGB image, since drawRGB here overwrites instead of blending
    static void fillAlpha(Graphics g, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0) return;
        // One image per colour and size, so e.g. the full-screen flash is built once.
        String key = argb + "," + w + "," + h;
        Image img = (Image) alphaImages.get(key);
        if (img == null) {
            int[] pixels = new int[w * h];
            for (int i = 0; i < pixels.length; i++) pixels[i] = argb;
            img = Image.createRGBImage(pixels, w, h, true);
            alphaImages.put(key, img);
        }
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    static void drawRect(Graphics g, int x, int y, int w, int h) {
        fillAlpha(g, x, y, w, h, drawColor);
    }

    static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int argb) {
        g.setColor(argb & 0xFFFFFF);
        g.drawLine(x1, y1, x2, y2);
    }

    static void drawBar(int x, int y, int w, int h, int fill, int back, int percent) {
        Graphics g = graphics;
        g.setColor(back);
        g.fillRect(x, y, w, h);
        g.setColor(fill);
        // The fill is clamped to 0..100 percent, e.g. width 40 at 25 percent gives 10 pixels.
        g.fillRect(x, y, w * Math.max(0, Math.min(100, percent)) / 100, h);
    }

    static void drawOverlay(GameUnit u, ScreenRenderer r, int row) {
        // Drawn at the unit's screen position without mirroring.
        r.drawFrame(graphics, row, u.screenX, u.screenY, 0);
    }

    static void drawCursor() {
        Graphics g = graphics;
        int t = playerUnit.gridIndex();
        int x = t % mapWidth * 24 - (cameraX >> 8), y = t / mapWidth * 24 - (cameraY >> 8);
        boolean ok = carryMine ? placeAllowed : dropValid;
        // The tile is tinted and the weapon's level-0 range (unitCosts row 8) drawn only while a
        // carry is dragged.
        if (playerUnit.mode == 3 && isDragging()) {
            fillAlpha(g, x, y, 24, 24, ok ? 0x6000FF00 : 0x60FF0000);
            int w = carryWeapon >= 0 ? carryWeapon : GameUnit.movingUnit != null ? GameUnit.movingUnit.weaponType : -1;
            if (w >= 0) {
                int r = GameConfigTables.unitCosts[w + 48];
                g.setColor(ok ? 0x00FF00 : 0xFF0000);
                g.drawArc(x + 12 - r, y + 12 - r, 2 * r, 2 * r, 0, 360);
            }
        }
        g.setColor(playerUnit.mode == 3 ? (ok ? 0x00FF00 : 0xFF0000) : 0xFFFFFF);
        g.drawRect(x, y, 23, 23);
    }

    // centres of the sell and upgrade buttons around a picked defender, as GameUnit hit-tests them
    static int[] pickedButtons(GameUnit u) {
        int sx = u.screenX, sy = u.screenY, ux = u.screenX, uy = u.screenY;
        // Sell goes 40 pixels left unless that leaves no room on the left, then up-right in the
        // lower half or below otherwise; upgrade goes right unless too close to the right edge,
        // then below; e.g. screen 50,150 puts both at x 90, sell at y 110 and upgrade at y 150.
        if (sx - 86 < 0) {
            if (sy > 120) {
                sx += 40;
                sy -= 40;
            } else {
                sy += 40;
            }
        } else {
            sx -= 40;
        }
        if (ux + 40 > 380) uy += 40;
        else ux += 40;
        return new int[] {sx, sy, ux, uy};
    }

    static void drawPicked(GameUnit u) {
        Graphics g = graphics;
        int[] box = new int[4];
        // pendingAction 6 shows the range ring with sell and upgrade buttons; 8 shows a send
        // button costing 50.
        if (pendingAction == 6) {
            int r = u.params[0] >> 8;
            g.setColor(0xFFFFFF);
            g.drawArc(u.screenX - r, u.screenY - r, 2 * r, 2 * r, 0, 360);
            int[] c = pickedButtons(u);
            button(g, box, c[0], c[1], "Sell", "+" + refund(u), true);
            boolean up = canAfford(true);
            button(g, box, c[2], c[3], u.level < 2 ? "Up" : "Max", u.level < 2 ? "-" + weaponCost(u.weaponType, u.level + 1) : "", up);
        } else if (pendingAction == 8) {
            button(g, box, u.screenX, u.screenY, "Send", "-50", gold >= 50);
        }
    }

    private static void button(Graphics g, int[] box, int x, int y, String title, String price, boolean enabled) {
        // The button box comes from renderer 10's anim 6 placed at x,y.
        renderers[10].getAnimBounds(box, 6, x, y, 0);
        g.setColor(enabled ? 0x306090 : 0x505050);
        g.fillRect(box[0], box[1], box[2] - box[0], box[3] - box[1]);
        g.setColor(0xFFFFFF);
        g.drawRect(box[0], box[1], box[2] - box[0] - 1, box[3] - box[1] - 1);
        text(g, title, x, y - 14, Graphics.HCENTER, enabled ? 0xFFFFFF : 0xA0A0A0);
        text(g, price, x, y, Graphics.HCENTER, 0xFFFF80);
    }

    private static void text(Graphics g, String s, int x, int y, int anchor, int color) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(color);
        g.drawString(s, x, y, anchor | Graphics.TOP);
    }

    private static void panel(Graphics g, int x, int y, int w, int h, String title, String line) {
        fillAlpha(g, x, y, w, h, 0xC0101018);
        text(g, title, x + w / 2, y + 6, Graphics.HCENTER, 0xFFFF80);
        text(g, line, x + w / 2, y + 24, Graphics.HCENTER, 0xFFFFFF);
    }

    private static void drawHud(Graphics g) {
        if (flashTimer > 0) fillAlpha(g, 0, 0, 400, 240, 0x80FFFFFF);
        if (alertActive) {
            g.setColor(0xFF0000);
            g.drawRect(0, 0, 399, 239);
            g.drawRect(1, 1, 397, 237);
        }
        fillAlpha(g, 0, 0, 400, 20, 0xA0000000);
        text(g, "Gold " + gold + "   Wave " + (WaveController.currentWave + 1) + "/" + (WaveController.maxWave + 1) + "   Base "
                + (20 - alarmLevel) + "/20" + (gameSpeed == 2 ? "   x2" : ""), 4, 3, Graphics.LEFT, 0xFFFFFF);
        text(g, "II", 380, 3, Graphics.HCENTER, 0xFFFFFF);
        fillAlpha(g, 0, 200, 400, 40, 0xC0000000);
        for (int w = 0; w < 6; w++) {
            boolean open = slotUnits[currentSide][w] == -1;
            boolean afford = open && gold >= weaponCost(w, 0);
            g.setColor(carryWeapon == w ? 0x508050 : afford ? 0x304860 : 0x303030);
            g.fillRect(w * 50 + 1, 201, 48, 38);
            text(g, WEAPON_NAMES[w], w * 50 + 25, 203, Graphics.HCENTER, open ? 0xFFFFFF : 0x808080);
            text(g, open ? "" + weaponCost(w, 0) : "wave " + (slotUnits[currentSide][w] + 1), w * 50 + 25, 220, Graphics.HCENTER,
                    afford ? 0xFFFF80 : 0x808080);
        }
        if (mineCount > 0) text(g, "Mine " + mineCount, 316, 212, Graphics.HCENTER, 0xFFFFFF);
        if (bombCount > 0) text(g, "Bomb", 349, 212, Graphics.HCENTER, 0xFF8080);
        if (buildingCount > 0) text(g, "Run", 383, 212, Graphics.HCENTER, selectedTool == 16 ? 0x80FF80 : 0xFFFFFF);
        // One panel at a time: countdown first, then banner, wave info, and status; the countdown
        // shows 1..999 ms as 1 s.
        if (readyCountdown > 0) panel(g, 120, 70, 160, 50, "Get ready!", "Enemies in " + (readyCountdown / 1000 + 1) + " s");
        else if (bannerTimer > 0) panel(g, 100, 70, 200, 50, getLabel(bannerText), "");
        else if (waveInfoTimer > 0) {
            String kinds = "";
            for (int k = 0; k < 10; k++) {
                // Lists the enemy kinds spawnedGrid marks for that wave.
                if (waveInfoWave < 100 && WaveController.spawnedGrid[waveInfoWave][k]) kinds += (kinds.length() > 0 ? ", " : "") + ENEMY_NAMES[k];
            }
            panel(g, 60, 70, 280, 50, "Next wave: " + (waveInfoWave + 1), kinds);
        } else if (statusTimer > 0) {
            panel(g, 140, 70, 120, 40, "Wave " + (WaveController.currentWave + 1), "");
        }
        if (menuOpen) {
            fillAlpha(g, 0, 0, 400, 240, 0xA0000000);
            String[] items = {"Resume", "Speed x" + gameSpeed, "Restart level", "Exit", "Sound " + (soundOn ? "on" : "off")};
            for (int i = 0; i < MENU_RECTS.length; i++) menuButton(g, MENU_RECTS[i], items[i], i == hoverIndex);
        } else if (bombDialog) {
            panel(g, 80, 20, 240, 40, "Set off the bomb?", "");
            menuButton(g, fullButtonRects[0], "Yes", false);
            menuButton(g, fullButtonRects[1], "No", false);
        } else if (levelOver) {
            // On the last level a win offers to play again, since resultAction wraps to level 0.
            boolean last = level + 1 >= LEVELS;
            panel(g, 80, 60, 240, 60, won ? (last ? "You won the game!" : "Level complete!") : "The base has fallen",
                    "Kills " + kills + "   Gold " + gold);
            menuButton(g, RESULT_RECTS[0], won ? (last ? "Play again" : "Next level") : "Retry", true);
        }
    }

    private static void menuButton(Graphics g, int[] r, String label, boolean lit) {
        g.setColor(lit ? 0x406090 : 0x304060);
        g.fillRect(r[0], r[1], r[2] - r[0], r[3] - r[1]);
        g.setColor(0xFFFFFF);
        g.drawRect(r[0], r[1], r[2] - r[0] - 1, r[3] - r[1] - 1);
        // The label sits about 7 pixels above the button's middle so the small font looks centred.
        text(g, label, (r[0] + r[2]) / 2, (r[1] + r[3]) / 2 - 7, Graphics.HCENTER, 0xFFFFFF);
    }
}
