/**
 * Represents every object on the map as one class whose integer type picks its setup in configure,
 * its per-frame behaviour in update and its drawing in render. New units come from the static
 * factories (fromData, createUnit, spawnWith and the spawnAt/spawnFor/spawnAtTile chain into
 * spawnInternal), which configure the unit and pass it to GameEngine.registerUnit. update moves a
 * unit by its velocity and runs its type's state machine, updateState rebuilds its hitbox and
 * visibility bits, and render draws it relative to the camera. Positions and velocities are pixels
 * shifted left by 8 on a grid of 24-pixel tiles. Route-following units use RouteFinder through
 * planRoute, setRoute and stepAlongRoute, and the types run by updateDefender pick targets with
 * findTargetInRange, fire in attack and hurt in applyDamage. Much state is shared: static fields
 * here and GameEngine tables such as tileTypes, activeUnits, gates and clusters are read and
 * written by many methods.
 */
final class GameUnit implements MenuKeys, ButtonLayouts
{
    GameUnit() {}

    private static int hitCount;
    /**
     * Smallest distance from the screen centre (200,120) to an off-screen unit with bit 0x80, as
     * found at the end of render; render only ever lowers it from its start of 999.
     */
    static int minDistance = 999;
    /**
     * Health-bar colours: barColor, or barAltColor when GameEngine.altColors is set, with
     * barTextColor for enemy bars; barBackColor and barBorderColor draw the countdown bar over a
     * unit whose params[5] is 1.
     */
    private int barColor = 0x33cc66;
    private int barAltColor = 0xff0000;
    private int barTextColor = 0xffffff;
    private int barBorderColor = 0x225089;
    private int barBackColor = 0xe60202;
    /**
     * Set by render after the first drawBubbleLayer pass of a 0x2000 unit, so that pass uses the
     * extra true argument once and later frames draw layers 0 and 1.
     */
    public boolean bubbleShown = false;
    /**
     * Colours for the extra line pairs drawn by drawRing; the array length caps how many pairs are
     * drawn.
     */
    private static final int[] ringColors = {1721892822, -2011234403, -1442775206, -872284379, -301535450};
    // x/y pixel offsets for each of the 16 facing directions
    private int[] directionOffsets = {0, -23, -10, -24, -15, -21, -20, -15, -23, -9, -21, -1, -18, 4, -11, 6, -2, 7, 9, 6, 14, 3, 18,
            -1, 19, -10, 16, -16, 14, -23, 9, -24};
    /**
     * lastArrow holds the type-11 unit spawned by weapon 3 in attack, lastMissile the type-6 unit
     * spawned by weapon 1, and lastCreated the type-15 unit fired by a type-35 enemy; each is
     * configured straight after its spawn call returns.
     */
    private static GameUnit lastArrow;
    private static GameUnit lastMissile;
    private static GameUnit lastCreated;
    /**
     * Read by the cursor unit: in mode 3, buying without moving takes drop validity from canDrop;
     * in mode 4, moving issues order 0 only when movingUnit sits on a different tile from the
     * cursor unit.
     */
    static boolean buying = false;
    static boolean moving = false;
    static GameUnit movingUnit;
    /**
     * Milliseconds a type-20 unit waits between spawning type-12 units; when the tile under it is
     * not type 0 or 2 it retries after half of this.
     */
    private static int attackCooldown = 3000;
    /**
     * For the types run by updateDefender, the current turning direction 0..15, stepped one slot
     * per frame toward facing and used by render to pick the idle frame; spawnInternal starts it
     * at 6 for weapon 0 and 7 for weapon 1.
     */
    private int slotIndex = 0;
    /**
     * prevSlot keeps the facing before the latest retarget and returns to -1 once the turn
     * completes; moved is true when counting up through the 16 directions is the shorter way.
     */
    private int prevSlot = -1;
    private boolean moved;
    /**
     * Anim choices for type-41 units from spawnWith; one is picked with GameManager.random and
     * passed as ss[5].
     */
    private static int[] spriteIds = {13, 14, 15, 16};
    /**
     * Rows of two values passed to GameManager.random for the y pixel of a type-41 spawn, the row
     * chosen by GameEngine.frameCounter % 3.
     */
    private static int[][] spawnPositions = {
        {360, 560},
        {440, 870},
        {0, 0}
    };
    /**
     * Unit chosen by a kind-0 type-28 unit in building state 2; setSelection(true, ...) drops it
     * and its bubble.
     */
    public static GameUnit selected;
    /**
     * Corner points of a dragged type-40 unit's footprint in pixels, ordered top-left,
     * bottom-left, bottom-right, top-right and inset by one pixel; static, so only one drag at a
     * time can use it, and filled by updateCollider before its blocking tests.
     */
    private static int[][] gridCorners = new int[4][2];

    /**
     * partner is a linked unit (the type-0 companion made for a gate with anim 2, the exit found
     * by id for type 33, the unit type 21 cues); owner is the unit passed in at spawn; goal is the
     * unit a route leads to.
     */
    GameUnit   partner;
    GameUnit   owner;
    GameUnit   goal;
    /**
     * Chooses the branch in every switch of configure, update, render and the spawn helpers; set
     * once when the unit is built.
     */
    int        type;
    /**
     * Copied from ss[1]; gates compare it with waveEntries[10] of wave controllers and with other
     * gates, and attachSlots compares it with params[6] of units to place them in a type-40 unit.
     */
    int        groupId;
    /**
     * Per-type value set in configure or the spawn helpers; types that reach the end of configure
     * take it from ss[6].
     */
    int        layer;
    int        posX, posY;     // pixel position << 8
    /**
     * Added to posX/posY once per update for every type except 201..208, so it is in pixels
     * shifted left by 8 per frame, e.g. 256 moves one pixel a frame.
     */
    int        velX, velY;
    /**
     * Read only by the cursor unit in mode 12, which adds it to velocity each frame until velocity
     * reaches or crosses zero.
     */
    int        accelX, accelY;
    /**
     * Pixel position minus the camera, rewritten by updateScreenPos at the start of render; other
     * units' values may be a frame old when read in update.
     */
    int        screenX, screenY;
    /**
     * Bit field. This class uses 0x1 and 0x2 to mirror hitbox offsets (0x1 also flips type-0
     * sprites), 0x20 for overlap with playerBounds, 0x80 for units that findTargetInRange and area
     * attacks may hit, 0x100 to freeze while paused, 0x800 for a fired type-18 zone, 0x1000 to
     * skip updateState, 0x2000 to draw through bubble layers, 0x4000 to stop sprite ticking and
     * 0x8000 for a pending re-route; 0x40 on another unit excludes it as target or goal.
     */
    int        flags;
    /**
     * Palette passed to setPalette in render. Slowed enemies get 1 from weapon 4; stepAlongRoute
     * resets it to 0 (2 for type 34) when the slow ends; types 32 and 38 use 2 for the state in
     * which bit 0x80 is clear and their bar is hidden.
     */
    private int phase;
    /**
     * Per-type array whose size is set in configure; the meaning of each slot depends on type and
     * is noted where it is used.
     */
    int[]      params;
    /**
     * Only for type 12: one entry per tunnel index; a type-33 tunnel writes -1 into its entry
     * after moving the unit, so neither that tunnel nor planRoute picks it again for this unit.
     */
    private int[] usedTunnels;
    private int[] bounds;      // {minX, minY, maxX, maxY}
    int       mode;
    /**
     * Millisecond counter in most uses, counted up or down by GameManager.frameTime depending on
     * type; -1 marks an idle countdown for type 0.
     */
    int       timer;
    /**
     * pathIndex walks the route from pathLength - 1 down to 0, so lower indices are nearer the
     * destination.
     */
    public RouteFinder path;
    int       pathIndex;
    int       lastPathIndex;
    /**
     * Direction index: 0..3 for route walkers (0 up, 1 left, 2 down, 3 right, as set by
     * stepAlongRoute), 0..15 for updateDefender types and type-6 missiles, and the directionTo
     * result for types 20, 26 and 38.
     */
    private int facing;
    /**
     * Weapon 0..5 for the types run by updateDefender; it picks the branch in attack and the
     * column in GameConfigTables.unitCosts, which is laid out in rows of six, one per weapon.
     */
    int weaponType;
    Sprite    sprite;
    /**
     * Renderer last passed to setRenderer; computeHitbox falls back to its frame bounds when the
     * hit box is empty.
     */
    private ScreenRenderer renderer;
    /**
     * Overlay sprite created on a unit by another unit's showBubble, ticked in update, and dropped
     * by drawBubble once its anim finishes.
     */
    private Sprite bubble;
    private int[] groupBounds = null; // {minX, minY, maxX, maxY}
    int[] slotBounds = null; // {minX, minY, maxX, maxY}
    /**
     * Units held by a type-40 unit, 4, 6 or 8 entries by size; snapToGrid and updateCollider set
     * each held unit's position to half a tile (3072) off the cluster's corner point in each axis.
     */
    GameUnit[] slots = null;
    /**
     * Current target of a defender or missile; type 18 reuses it for the unit found by id
     * params[3], and type 33 for the last unit it moved, so the same unit is not moved again
     * straight away.
     */
    private GameUnit attackTarget;
    /**
     * Health for enemies, starting at enemyMaxHp for their kind; a type-1 unit uses it for the
     * alarm limit 20.
     */
    int hp;
    /**
     * Upgrade level for defenders (indexes tables and anims as level << 4); spawned enemies copy
     * it from their owner.
     */
    int level;
    /**
     * When bit 0x8000 is set, update rebuilds the route on the frame this equals frameTag;
     * stepAlongRoute zeroes it for wave units whose next tile got blocked.
     */
    int stepCount;
    static int spawnSerial;
    static int frameTag;
    /**
     * Anim base per weapon type used by render and animate; only weapon 1 is offset, by one.
     */
    private static int[] directionFrameOffsets = {0, 1, 0, 0, 0, 0};
    public static int[] upgradeLevels = { 5, 6, 7, 9, 8, 10 };
    private static GameUnit created;
    /**
     * Max health per enemy kind, indexes 0..9 matching types 12, 13, 20, 24, 26, 32, 34, 35, 38
     * and 42 as render and spawnInternal read them; applyWaveScale multiplies the entries in
     * place, so each call compounds on the last.
     */
    public static int[] enemyMaxHp = new int[10];
    private static GameUnit tmpUnit;
    /**
     * Set by spawnAtTile when linkX is not 65535 and consumed by the next updateDefender-type
     * spawn while loading, which stores them in params[6]/params[7] instead of marking its tile;
     * -1 means none pending.
     */
    private static int pendingTargetX = -1;
    private static int pendingTargetY = -1;
    private static GameUnit tmpSpawn;
    private static GameUnit tmpTarget;
    private static GameUnit tmpRoute;
    /**
     * Set on a type-33 unit by checkReach when no route runs from its exit to the base; planRoute
     * skips such tunnels.
     */
    private boolean unreachable = false;
    /**
     * True once the unit has reached targetX/targetY; stepAlongRoute then chooses the next tile
     * and velocity and clears it.
     */
    private boolean atCorner;
    /**
     * Centre of the tile the unit is heading for, in shifted pixels: tile * 24 * 256 + 3072, where
     * 3072 is 12 pixels.
     */
    private int targetX, targetY;

    /**
     * Sets up a unit from a record: ss[0] type, ss[1] group id, ss[2]/ss[3] pixel position, ss[4]
     * flags, ss[5] start anim, ss[6] layer and ss[7] onward type-specific values. Types that break
     * out of the switch run the shared tail that starts anim ss[5] and takes layer from ss[6];
     * types that return set their own. Several types append themselves to GameEngine arrays with a
     * post-increment, so each call registers once more.
     */
    private void configure(short[] ss)
    {
        type       = ss[0];
        groupId    = ss[1];
        // Positions are stored as pixels shifted left by 8.
        posX       = ss[2] << 8;
        posY       = ss[3] << 8;
        flags      = ss[4];
        // Every type gets fresh bounds; type 18 fills them here, the rest get them from
        // computeHitbox.
        bounds     = new int[4];
        phase = 0;
        switch (type) {
            case 0:
                params = new int[1];
                params[0] = 0;
                setRenderer(GameEngine.renderers[23]);
                // Each new gate reallocates waveStatus to the new gate count, which also zeroes
                // every entry.
                GameEngine.gates[GameEngine.gateCount++] = this;
                WaveController.waveStatus = new int[GameEngine.gateCount];
                flags |= 0x400;
                // A record with anim 2 also gets a type-0 companion at the same position
                // (params[0] 1, so isDoor is true) and the gate sits one layer above 200.
                if (ss[5] == 2)
                {
                    partner = spawnWith(0, this, null);
                    layer = 201;
                }
                else layer = 200;
                setFrame(ss[5], -1);
                return;

            case 1:
                params = new int[1];
                // Bit mask: render blinks anim index + 1 for each of bits 0..3 that is set.
                params[0] = ss[7];
                setRenderer(GameEngine.renderers[22]);
                GameEngine.baseUnit = this;
                flags |= 0x400;
                break;

            case 2:
                params = new int[1];
                setRenderer(GameEngine.renderers[12]);
                layer = 300;
                return;

            case 3:
                setRenderer(GameEngine.renderers[10]);
                break;

            case 4:
                mode = 0;
                GameEngine.playerUnit = this;
                // Becomes the cursor unit, with the camera starting at its position.
                flags |= 0x18;
                GameEngine.cameraX = posX;
                GameEngine.cameraY = posY;
                GameEngine.refreshCursor();
                layer = 100;
                return;

            case 5:
                params = new int[8];
                setRenderer(GameEngine.renderers[18]);
                break;

            case 6:
                params = new int[1];
                setRenderer(GameEngine.renderers[13]);
                break;

            case 7:
                params = new int[8];
                setRenderer(GameEngine.renderers[14]);
                break;

            case 8:
                params = new int[8];
                setRenderer(GameEngine.renderers[15]);
                break;

            case 9:
                params = new int[8];
                setRenderer(GameEngine.renderers[16]);
                break;

            case 10:
                params = new int[8];
                setRenderer(GameEngine.renderers[17]);
                break;

            case 12:
                params = new int[3];
                params[0] = 0;
                params[2] = 0;
                usedTunnels = new int[4];
                setRenderer(GameEngine.renderers[20]);
                break;

            case 13:
                params = new int[3];
                params[0] = 0;
                setRenderer(GameEngine.renderers[21]);
                break;

            case 14:
                params = new int[2];
                setRenderer(GameEngine.renderers[24]);
                flags |= 0x400;
                flags |= 0x2000;
                break;

            case 15:
                params = new int[6];
                setRenderer(GameEngine.renderers[13]);
                return;

            case 17:
                setRenderer(GameEngine.renderers[13]);
                break;

            case 18: // trigger zone; ss[6] and ss[7] give its size
                // Bounds come straight from the record in shifted pixels; updateState returns
                // early for type 18, so they are never recomputed from a sprite.
                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = posX + (ss[6] << 8);
                bounds[3] = posY + (ss[7] << 8);
                params = new int[4];
                // params[2] selects what the zone tests (0 playerBounds, 1 or 2 the unit found by
                // the id in params[3]).
                params[0] = ss[5];
                params[1] = ss[8];
                params[2] = ss[9];
                params[3] = ss[10];
                flags |= 0x10;
                layer = 0;
                return;

            case 19:
                setRenderer(GameEngine.renderers[13]);
                return;

            case 20:
                params = new int[3];
                setRenderer(GameEngine.renderers[25]);
                return;

            case 21: // banner; ss[7..9] are label indices
                setRenderer(GameEngine.renderers[26]);
                params = new int[4];
                params[0] = ss[7];
                params[1] = ss[8];
                params[2] = ss[9];
                // -1 means no label shown yet; mode 1 increments it, and render shows label
                // params[1 + params[3]].
                params[3] = -1;
                break;

            case 22:
                setRenderer(GameEngine.renderers[25]);
                return;

            case 23:
                setRenderer(GameEngine.renderers[27]);
                flags |= 0x400;
                // A zero ss[7] makes the unit draw through bubble layers and keeps bit 0x20 set in
                // updateState.
                if (ss[7] == 0) flags |= 0x2000;
                layer = 200;
                setFrame(ss[5], -1);
                return;

            case 24:
                params = new int[3];
                params[0] = 0;
                setRenderer(GameEngine.renderers[28]);
                break;

            case 26:
                params = new int[3];
                // Speed from a percentage stat: (stat << 8) / 100, e.g. 50 gives 128, half a pixel
                // per frame.
                params[2] = (GameConfigTables.unitStats[24] << 8) / 100;
                setRenderer(GameEngine.renderers[31]);
                break;

            case 27:
            case 34:
                if (type == 34)
                {
                    params = new int[3];
                    params[0] = 0;
                }
                else
                    params = new int[1];
                setRenderer(GameEngine.renderers[36]);
                break;

            case 28:
                params = new int[1];
                // ss[7] picks the kind stored in params[0]; kind 0 also sets tutorialStep 5 and
                // falls into default, kind 2 sets tutorialStep 1, and every kind is appended to
                // GameEngine.buildings.
                switch (ss[7]) {
                    case 0:
                        GameEngine.tutorialStep = 5;
                    default:
                        setRenderer(GameEngine.renderers[32]);
                        setFrame(0, -1);
                        params[0] = 0;
                        GameEngine.buildings[GameEngine.buildingCount++] = this;
                        break;
                    case 1:
                        setRenderer(GameEngine.renderers[41]);
                        setFrame(0, -1);
                        params[0] = 1;
                        GameEngine.buildings[GameEngine.buildingCount++] = this;
                        break;
                    case 2:
                        GameEngine.tutorialStep = 1;
                        setRenderer(GameEngine.renderers[43]);
                        setFrame(0, -1);
                        params[0] = 2;
                        GameEngine.buildings[GameEngine.buildingCount++] = this;
                        break;
                }
                // Replaces the frame set above with the record's anim.
                setFrame(ss[5], -1);
                layer = 200;
                flags |= 0x400;
                return;

            case 29:
                params = new int[8];
                setRenderer(GameEngine.renderers[19]);
                break;

            case 30:
                params = new int[2];
                setRenderer(GameEngine.renderers[33]);
                flags |= 0x400;
                if (ss[7] == 0) flags |= 0x2000;
                break;

            case 31:
                setRenderer(GameEngine.renderers[34]);
                return;

            case 32:
                params = new int[3];
                params[0] = 0;
                setRenderer(GameEngine.renderers[35]);
                break;

            case 33:
                params = new int[5];
                // params: [0] id of the linked exit, [1] wait given to a moved unit's params[2],
                // [2] nonzero for an exit, [3] tunnel index, [4] 1 when checkReach found no route.
                params[1] = ss[8];
                setRenderer(GameEngine.renderers[37]);
                params[0] = ss[7];
                params[2] = ss[9];
                params[4] = 0;
                mode = 0;
                flags |= 0x400;
                setFrame(ss[5], -1);
                layer = 199;
                // Only entries (params[2] 0) take a slot in GameEngine.tunnels and store its index
                // in params[3].
                if (params[2] == 0) {
                    GameEngine.tunnels[GameEngine.tunnelCount] = this;
                    params[3] = GameEngine.tunnelCount;
                    GameEngine.tunnelCount++;
                }
                return;

            case 35:
                params = new int[3];
                params[0] = 0;
                params[2] = 0;
                setRenderer(GameEngine.renderers[38]);
                break;

            case 36:
                params = new int[8];
                setRenderer(GameEngine.renderers[39]);
                break;

            case 37:
                params = new int[2];
                setRenderer(GameEngine.renderers[40]);
                flags |= 0x400;
                if (ss[7] == 0) flags |= 0x2000;
                params[1] = ss[5];
                mode = 0;
                break;

            case 38:
                params = new int[4];
                params[0] = 0;
                setRenderer(GameEngine.renderers[42]);
                break;

            case 39:
                setRenderer(GameEngine.renderers[43]);
                setFrame(4, -1);
                layer = 199;
                flags |= 0x400;
                return;

            case 40: // cluster; ss[5] selects its size
                // params: [0..7] tile indices under the unit (snapToGrid), [8] size 0, 1 or 2,
                // [9]/[10] the pixel position the drag offset is added to, [11] slot count,
                // [12]/[13] idle and dragged anims, [14]/[15] record position restored by
                // resetClusters.
                params = new int[16];
                params[14] = ss[2];
                params[15] = ss[3];
                slotBounds = new int[4];
                groupBounds = new int[4];
                // Runs on the record position, before snapToGrid moves the unit.
                computeBounds();
                setRenderer(GameEngine.renderers[44]);
                switch (ss[5]) {
                    case 0:
                        params[8] = 0;
                        params[11] = 4;
                        slots = new GameUnit[4];
                        break;
                    case 2:
                        params[8] = 1;
                        params[11] = 6;
                        slots = new GameUnit[6];
                        break;
                    case 4:
                        params[8] = 2;
                        params[11] = 8;
                        slots = new GameUnit[8];
                        break;
                    // Any other size returns here with no slots, layout, snapping or registration.
                    default:
                        return;
                }
                layoutSlots();
                // Needs slots allocated above, because it writes tile types 1 or 4 by slot
                // occupancy.
                snapToGrid();
                GameEngine.clusters[GameEngine.clusterCount] = this;
                GameEngine.clusterCount++;
                params[12] = ss[5];
                params[13] = ss[5] + 1;
                setFrame(ss[5], -1);
                layer = 1;
                return;

            case 41:
                params = new int[4];
                setRenderer(GameEngine.renderers[45]);
                flags |= 0x400;
                params[0] = ss[5];
                if (ss[7] == 0) flags |= 0x2000;
                // Anims 13..16 make the unit one updateRetreat drives; 0x4000 stops its sprite
                // ticking until it starts moving.
                if (isDefenderType()) {
                    setFrame(params[0], -1);
                    layer = -1;
                    flags |= 0x4000;
                } else {
                    setFrame(params[0], -1);
                    layer = 0;
                }
                // Whole seconds added to the first random wait in updateRetreat.
                params[3] = ss[8];
                return;

            case 42:
                params = new int[3];
                params[0] = 0;
                setRenderer(GameEngine.renderers[47]);
                break;

            default:
                break;
        }

        // Shared tail for types that broke out of the switch.
        setFrame(ss[5], -1);
        layer = ss[6];
    }

    /**
     * Types 201..208: update does not add velocity to their position and render draws them through
     * Sprite.drawProjectile.
     */
    private boolean isProjectile()
    {
        switch (type)
        {
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 206:
            case 207:
            case 208:
                return true;
            default:
                return false;
        }
    }

    /**
     * The ten kinds with an enemyMaxHp slot; this decides pause freezing, mine and bomb victims
     * and which applyDamage row is used.
     */
    final boolean isEnemy()
    {
        switch (type)
        {
            case 12:
            case 13:
            case 20:
            case 24:
            case 26:
            case 32:
            case 34:
            case 35:
            case 38:
            case 42:
                return true;
            default:
                return false;
        }
    }

    /**
     * Per-frame step. It returns at once while paused for 0x100 units, enemies and types 27 and
     * 39; otherwise it ticks sprites, adds velocity, runs any pending re-route, then dispatches on
     * type. Nearly every branch returns, so nothing follows the switch.
     */
    final void update()
    {
        if (GameEngine.paused && ((flags & 0x100) != 0 || isEnemy() || type == 27 || type == 39)) return;

        // Sprite time is scaled by gameSpeed; 0x4000 units keep their frame.
        if (sprite != null && (flags & 0x4000) == 0)
            sprite.tick(GameManager.frameTime * GameEngine.gameSpeed);

        if (bubble != null) {
            bubble.tick(GameManager.frameTime);
            // A bubble on renderer 12 at anim 1, which showBubble sets for a type-5 attacker,
            // damages its holder every frame at one tenth strength on behalf of the holder's
            // owner.
            if (bubble.getRenderer() == GameEngine.renderers[12] && bubble.getAnim() == 1)
                applyDamage(this, owner, true, 1);
        }

        // Types 201..208 do not move here.
        if (!isProjectile())
        {
            posX += velX;
            posY += velY;
        }

        // Pending re-route: on the frame stepCount equals frameTag the route is rebuilt toward the
        // base (then planRoute for non-gates) or re-planned for a type-33 goal, and the bit is
        // cleared.
        if ((flags & 0x8000) != 0 && stepCount == frameTag)
        {
            if (goal == GameEngine.baseUnit)
            {
                path = new RouteFinder();
                path.findRoute(posX >> 8, posY >> 8, goal.posX >> 8, goal.posY >> 8, this);
                if (type != 0) planRoute(this);
            }
            else if (goal.type == 33) planRoute(this);
            flags &= ~0x8000;
        }

        switch (type)
        {
            case 0:
            {
                // Companion units built by spawnWith do nothing here.
                if (!isDoor()) {
                    // Keeps a route from the gate to the base; an empty route is discarded and
                    // searched again every frame until it has length.
                    if (path == null || path.pathLength <= 0) {
                        if (path != null) {
                            path.clearRoute();
                            path = null;
                        }
                        path = new RouteFinder();
                        goal = GameEngine.baseUnit;
                        path.findRoute(posX >> 8, posY >> 8, goal.posX >> 8, goal.posY >> 8, this);
                    }
                    boolean found = false;
                    int slot = -1;
                    // Mode 0 runs once unconditionally; later modes need a gate with the same
                    // groupId whose gateTriggered entry is set, and slot becomes that gate's
                    // index.
                    if (mode == 0) {
                        found = true;
                    }
                    if (GameEngine.gates != null && !found) {
                        for (int index = 0; index < GameEngine.gateCount; index++) {
                            if (GameEngine.gates[index].groupId == groupId && GameEngine.gateTriggered[index]) {
                                found = true;
                                slot = index;
                                break;
                            }
                        }
                    }

                    if (found) {
                        // Cycle 0 -> 4 -> 3 -> 2 -> 4. Mode 4 waits for gateState 2, mode 3 starts
                        // anim 11 with a timer, mode 2 switches to anim 1 when the timer hits 0
                        // and writes waveStatus 1, and on waveStatus 2 it plays anim 9, clears the
                        // status, sets gateState 1 and returns to mode 4.
                        switch (mode) {
                            case 0:
                                // Hands this gate to every wave controller whose waveEntries[10]
                                // equals its groupId.
                                for (int index = 0; index < GameEngine.waveLimit; index++) {
                                    if (GameEngine.waveControllers[index].waveEntries[10] == groupId)
                                        GameEngine.waveControllers[index].gate = this;
                                }
                                mode = 4;
                                timer = -1;
                                break;
                            case 2:
                                // timer equals 0 only when the countdown below finished; -1 stops
                                // it from firing again.
                                if (timer == 0) {
                                    timer = -1;
                                    if (sprite.getAnim() == 11) {
                                        sprite.setAnim(1, -1);
                                        if (partner != null)
                                            partner.setFrame(0, -1);
                                    }
                                    WaveController.waveStatus[slot] = 1;
                                }
                                if (WaveController.waveStatus[slot] == 2) {
                                    if (sprite.getAnim() == 1) {
                                        // 950 ms when the anim actually changed, 500 ms otherwise;
                                        // mode 4 acts on the expiry.
                                        timer = 950;
                                        sprite.setAnim(9, 1);
                                        if (partner != null && partner.sprite.getAnim() == 0)
                                            partner.setFrame(8, 1);
                                    } else
                                        timer = 500;
                                    mode = 4;
                                    WaveController.waveStatus[slot] = 0;
                                    GameEngine.gateState = 1;
                                }
                                break;
                            case 3:
                                // Anim 11 starts only from anim 2, with the companion set to frame
                                // 10.
                                if (sprite.getAnim() == 2) {
                                    sprite.setAnim(11, 1);
                                    if (partner != null)
                                        partner.setFrame(10, 1);
                                    timer = 950;
                                } else
                                    timer = 500;
                                mode = 2;
                                break;
                            case 4:
                                if (GameEngine.gateState == 2) {
                                    mode = 3;
                                    break;
                                }
                                if (timer == 0) {
                                    timer = -1;
                                    if (sprite.getAnim() == 9) {
                                        sprite.setAnim(2, -1);
                                        if (partner != null)
                                            partner.setFrame(3, -1);
                                    }
                                }
                                break;
                            default:
                                break;
                        }

                        // Sprite flip follows bit 0x1 every frame.
                        if ((flags & 0x1) != 0)
                            sprite.setFlip(2);
                        else
                            sprite.setFlip(0);
                        // Counts down by frame time and clamps at 0 so the mode branches see
                        // exactly 0 once; -1 means no countdown.
                        if (timer != -1) {
                            timer -= GameManager.frameTime;
                            if (timer <= 0) {
                                timer = 0;
                            }
                        }
                    }
                }
                return;
            }

            case 1:
                // hp holds the alarm limit 20. Reaching it goes to mode 3, which fails the level;
                // within 5 or 15 of it, anim 6 or 5 is set when the bubble has finished or an
                // alert is active.
                switch (mode) {
                    case 0:
                        hp = 20;
                        mode = 1;
                        break;
                    case 1:
                        if (GameEngine.alarmLevel >= hp) {
                            mode = 3;
                        } else if (GameEngine.alarmLevel >= hp - 5 && (bubble != null && bubble.isAnimDone() || GameEngine.alertEnabled && GameEngine.alertActive)) {
                            sprite.setAnim(6, -1);
                        } else if (GameEngine.alarmLevel >= hp - 15 && (bubble != null && bubble.isAnimDone() || GameEngine.alertEnabled && GameEngine.alertActive)) {
                            sprite.setAnim(5, -1);
                        }
                        // With alarmLevel exactly 5 or 15 below the limit this starts bubble anim
                        // 24 or 0 on the unit itself.
                        showBubble(this);
                        break;
                    case 3:
                        GameEngine.waveSpawnDone = true;
                        // Back to mode 1 after failing, so failLevel runs once per time the limit
                        // is reached.
                        mode = 1;
                        GameEngine.failLevel(6, false);
                        break;
                    default:
                        break;
                }
                // Counts frames down from the 5 set by raiseAlarm and plays sound 17 when it
                // reaches 0.
                if (GameEngine.alarmTimer > 0 && --GameEngine.alarmTimer <= 0) {
                    GameEngine.alarmTimer = 0;
                    GameEngine.playSound(17);
                }
                return;

            case 2:
            case 17:
            case 19:
            case 31:
                // One-shot effects: removed when their anim ends, except when flagged 0x2000 or
                // owned by a kind-2 type-28 unit.
                if ((flags & 0x2000) == 0 && sprite != null && sprite.isAnimDone()
                        && (owner.type != 28 || owner.params[0] != 2)) {
                    GameEngine.removeUnit(this);
                }
                return;

            case 3:
                return;

            case 4:
                // Cursor unit: the mode is an input state set elsewhere and handled here for one
                // frame or, for drags, every frame.
                switch (mode) {
                    case 0:
                    case 1:
                    case 7:
                        return;
                    case 2:
                        // Mode 2 is a tap. With nothing picked, it picks the unit on the cursor
                        // tile: an active unit whose params[5] is not 1 opens action 6, a pick
                        // while selectedType() is 16 and its anim is not 1 opens action 8 unless
                        // runners[params[0]] is already taken, and anything else clears the
                        // selection.
                        if (GameEngine.pickedUnit == null) {
                            if ((GameEngine.pickedUnit = GameEngine.unitAt((GameEngine.playerUnit.posX >> 8) / 24, (GameEngine.playerUnit.posY >> 8) / 24)) != null
                                    && GameEngine.isActive(GameEngine.pickedUnit) && GameEngine.pickedUnit.params[5] != 1) {
                                GameEngine.playSound(20);
                                GameEngine.pendingAction = 6;
                            } else if (GameEngine.pickedUnit != null && GameEngine.selectedType() == 16 && GameEngine.pickedUnit.sprite.getAnim() != 1) {
                                if (GameEngine.runners[GameEngine.pickedUnit.params[0]] != null) {
                                    GameEngine.clearSelection();
                                    return;
                                }
                                GameEngine.pendingAction = 8;
                            } else {
                                GameEngine.clearSelection();
                            }
                        } else {
                            switch (GameEngine.pendingAction) {
                                case 6:
                                {
                                    // Action 6 on a second tap: compute the two option boxes
                                    // around the picked unit and act on whichever contains the
                                    // cursor unit's screen position.
                                    int[] sellBox = new int[4];
                                    int[] upgradeBox = new int[4];
                                    int sellX = GameEngine.pickedUnit.screenX;
                                    int sellY = GameEngine.pickedUnit.screenY;
                                    // The first box sits 40 px left of the picked unit; within 86
                                    // px of the left edge it moves 40 px right and up (below y 120
                                    // it moves down instead).
                                    if (sellX - 86 < 0) {
                                        if (sellY > 120) {
                                            sellX += 40;
                                            sellY -= 40;
                                        } else {
                                            sellY += 40;
                                        }
                                    } else {
                                        sellX -= 40;
                                    }
                                    int upgradeX = GameEngine.pickedUnit.screenX;
                                    int upgradeY = GameEngine.pickedUnit.screenY;
                                    // The second box sits 40 px right, or 40 px down when that
                                    // would pass x 380.
                                    if (upgradeX + 40 > 380) {
                                        upgradeY += 40;
                                    } else {
                                        upgradeX += 40;
                                    }
                                    GameEngine.renderers[10].getAnimBounds(sellBox, 6, sellX, sellY, 0);
                                    // The option for order 1 exists only when canAfford(true)
                                    // holds and the picked unit's level is below 2.
                                    if (GameEngine.canAfford(true) && GameEngine.pickedUnit.level < 2) {
                                        GameEngine.renderers[10].getAnimBounds(upgradeBox, 6, upgradeX, upgradeY, 0);
                                        // Grows the box 3 px each side: indexes 0 and 1 (minimum)
                                        // minus 3, indexes 2 and 3 (maximum) plus 3, e.g.
                                        // {100,50,130,80} becomes {97,47,133,83}.
                                        for (int index = 0; index < 4; index++) {
                                            if (index > 1) {
                                                upgradeBox[index] += 3;
                                            } else {
                                                upgradeBox[index] -= 3;
                                            }
                                        }
                                        if (insideBox(GameEngine.playerUnit.screenX, GameEngine.playerUnit.screenY, upgradeBox)) {
                                            GameEngine.issueOrder(1, GameEngine.pickedUnit);
                                        }
                                    }
                                    for (int index = 0; index < 4; index++) {
                                        if (index > 1) {
                                            sellBox[index] += 3;
                                        } else {
                                            sellBox[index] -= 3;
                                        }
                                    }
                                    if (insideBox(GameEngine.playerUnit.screenX, GameEngine.playerUnit.screenY, sellBox)) {
                                        GameEngine.issueOrder(2, GameEngine.pickedUnit);
                                    }
                                    break;
                                }
                                case 8:
                                {
                                    int[] box = new int[4];
                                    GameEngine.renderers[10].getAnimBounds(box, 6, GameEngine.pickedUnit.screenX, GameEngine.pickedUnit.screenY, 0);
                                    for (int index = 0; index < 4; index++) {
                                        if (index > 1) {
                                            box[index] += 3;
                                        } else {
                                            box[index] -= 3;
                                        }
                                    }
                                    // Costs 50 gold and spawns a type-27 unit from the base aimed
                                    // at the picked unit, only while that unit's anim is not 1.
                                    if (GameEngine.inBox(GameEngine.cursorX, GameEngine.cursorY, box) && GameEngine.gold >= 50 && GameEngine.pickedUnit.sprite.getAnim() != 1) {
                                        spawnInternal(27, 0, GameEngine.baseUnit.posX, GameEngine.baseUnit.posY, GameEngine.baseUnit, GameEngine.pickedUnit, 0);
                                        GameEngine.gold -= 50;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            // The selection ends after any second tap, whether or not an option
                            // was hit.
                            GameEngine.clearSelection();
                        }
                        GameEngine.playerUnit.mode = 0;
                        return;
                    case 3:
                        // Mode 3: a drag; releasing the pointer ends it, and drop validity is
                        // refreshed while dragging.
                        if (!GameEngine.pointerDown && !GameEngine.pointerDragged) {
                            GameEngine.clearSelection();
                            return;
                        }
                        GameEngine.cursorShown = true;
                        if (!GameEngine.isDragging()) {
                            GameEngine.dropValid = false;
                            return;
                        }
                        if (buying && !moving) {
                            GameEngine.dropValid = GameEngine.canDrop();
                        }
                        return;
                    case 4:
                        // Mode 4: a release over button 1 with no menu open is ignored; otherwise
                        // a valid drop onto another tile issues order 0 and clears the selection.
                        if (!GameEngine.isMenuOpen() && GameEngine.hitsButton(GameEngine.cursorX, GameEngine.cursorY, 1)) {
                            return;
                        }
                        if (GameEngine.dropValid && moving && movingUnit.gridIndex() != GameEngine.playerUnit.gridIndex()) {
                            GameEngine.issueOrder(0, GameEngine.playerUnit);
                        }
                        GameEngine.clearSelection();
                        return;
                    case 5:
                        if (GameEngine.pickedUnit != null) {
                            mode = 0;
                        }
                        return;
                    case 6:
                        GameEngine.clearSelection();
                        return;
                    case 8:
                        // Mode 8 places a type-39 unit on the cursor tile when placeAllowed and
                        // uses one of mineCount.
                        if (GameEngine.placeAllowed) {
                            spawnFor(39, GameEngine.playerUnit.gridIndex(), null, 0);
                            GameEngine.mineCount--;
                        }
                        GameEngine.clearSelection();
                        return;
                    case 9:
                        // Mode 9 sets hp 0 on every enemy in allUnits that is not airborne, then
                        // spawns an effect and unpauses.
                        GameEngine.bombCount = 0;
                        for (int index = 0; index < GameEngine.allUnits.length; index++) {
                            if (GameEngine.allUnits[index] != null && GameEngine.allUnits[index].isEnemy() && !GameEngine.isAirborne(GameEngine.allUnits[index])) {
                                GameEngine.allUnits[index].hp = 0;
                            }
                        }
                        GameEngine.spawnEffect(1000, 2, 2, 40);
                        GameEngine.paused = false;
                        GameEngine.clearSelection();
                        return;
                    case 10:
                        // Mode 10 keeps the dragged type-40 unit on its drag anim params[13].
                        if (GameEngine.dragUnit.sprite.getAnim() != GameEngine.dragUnit.params[13]) {
                            GameEngine.dragUnit.sprite.setAnim(GameEngine.dragUnit.params[13], -1);
                        }
                        return;
                    case 11:
                        // Mode 11 drops it: idle anim params[12], drag origin cleared, then
                        // snapped to the grid and tiles re-marked.
                        GameEngine.dragUnit.sprite.setAnim(GameEngine.dragUnit.params[12], -1);
                        GameEngine.dragUnit.params[9] = 0;
                        GameEngine.dragUnit.params[10] = 0;
                        GameEngine.dragUnit.snapToGrid();
                        GameEngine.dragUnit = null;
                        GameEngine.clearSelection();
                        GameEngine.playSound(18);
                        return;
                    case 12:
                        // Mode 12 decelerates: acceleration is added until velocity reaches or
                        // crosses zero on any axis, e.g. velX 10 with accelX -2 stops after five
                        // frames.
                        velX += accelX;
                        velY += accelY;
                        if (accelX > 0 && velX >= 0 || accelX < 0 && velX <= 0 || accelY > 0 && velY >= 0 || accelY < 0 && velY <= 0) {
                            GameEngine.clearSelection();
                        }
                        return;
                    default:
                        return;
                }

            case 5:
            case 7:
            case 8:
            case 9:
            case 29:
            case 36:
                updateDefender();
                return;

            case 6:
                switch (mode) {
                    case 0:
                        // Type-6 missile, mode 0: home on a live target that is not 0x40.
                        if (attackTarget != null && (attackTarget.flags & 0x40) == 0 && attackTarget.hp > 0) {
                            int angle = angleTo(attackTarget);
                            // Speed 1280 (five pixels, shifted) times gameSpeed split by the
                            // angle; the y part is negated because angleTo measures y upward.
                            velX = 1280 * GameEngine.gameSpeed * GameManager.cosOf(angle) / 256;
                            velY = -(1280 * GameEngine.gameSpeed * GameManager.sinOf(angle) / 256);
                            facing = angleOf(velX, velY);
                            setFrame(1 + facing, -1);
                            // Within 12 px (3072) of the target on both axes it snaps onto it and
                            // explodes on the next frame.
                            if (insideBox(posX, posY, new int[]{attackTarget.posX - 3072, attackTarget.posY - 3072, attackTarget.posX + 3072, attackTarget.posY + 3072})) {
                                posX = attackTarget.posX;
                                posY = attackTarget.posY;
                                velY = 0;
                                velX = 0;
                                mode = 1;
                            }
                            return;
                        }
                        // Without a live target only the first shot of a burst (params[0] 0)
                        // retargets within the owner's range; otherwise it explodes where it is.
                        if (params[0] == 0) {
                            attackTarget = findTargetInRange(this, owner.attackRange());
                            if (attackTarget != null) {
                                return;
                            }
                        }
                        mode = 1;
                        return;
                    case 1:
                        // Mode 1 explodes: a type-17 effect, and while the target lives, damage to
                        // every 0x80 unit within 120 px (30720), divided by params[0] + 1 so later
                        // shots of a burst hit less.
                        GameEngine.playSound(8);
                        spawnAt(17, posX, posY, this);
                        if (attackTarget != null && attackTarget.hp > 0) {
                            for (int index = 0; index < GameEngine.activeCount; index++) {
                                int dist;
                                if ((GameEngine.activeUnits[index].flags & 0x80) != 0
                                        && (dist = GameEngine.distance(posX - GameEngine.activeUnits[index].posX, posY - GameEngine.activeUnits[index].posY)) < 30720
                                        && dist < 127872) {
                                    applyDamage(GameEngine.activeUnits[index], owner, false, params[0] + 1);
                                }
                            }
                        }
                        GameEngine.removeUnit(this);
                        return;
                    default:
                        return;
                }

            case 11:
                if (sprite.isAnimDone()) {
                    GameEngine.removeUnit(this);
                }
                return;

            case 12:
                // A type-12 unit from a type-20 owner starts on renderer 25 without 0x280; when
                // that anim ends it switches to renderer 20, gains the bits and routes.
                if (owner.type == 20 && sprite.getRenderer() == GameEngine.renderers[25] && sprite.isAnimDone()) {
                    flags |= 0x280;
                    sprite.setRenderer(GameEngine.renderers[20]);
                    setRenderer(GameEngine.renderers[20]);
                    planRoute(this);
                }
                // Frames of slowness left after a weapon-4 hit.
                if (params[0] > 0) {
                    params[0]--;
                }
                // Time left after a type-33 tunnel moved it; while positive the unit waits and
                // render hides it, and when it ends the unit becomes targetable again and
                // re-plans.
                if (params[2] > 0) {
                    params[2] -= GameManager.frameTime;
                    if (params[2] <= 0) {
                        flags |= 0x80;
                        params[2] = 0;
                        planRoute(this);
                    }
                    return;
                }
                // Death: velocity stops, anim 4 starts once with sound and onUnitDeath, and the
                // unit is removed when the anim ends.
                if (hp <= 0) {
                    velX = 0;
                    velY = 0;
                    if (sprite.isAnimDone()) {
                        GameEngine.removeUnit(this);
                    }
                    if (sprite.getAnim() != 4) {
                        sprite.setAnim(4, 1);
                        GameEngine.playSound(24);
                        GameEngine.onUnitDeath(type);
                    }
                } else {
                    stepAlongRoute(this);
                }
                return;

            case 13:
                if (params[0] > 0) {
                    params[0]--;
                }
                // Same death pattern as type 12, with a type-17 effect on removal.
                if (hp <= 0) {
                    velX = 0;
                    velY = 0;
                    if (sprite.isAnimDone()) {
                        spawnAt(17, posX, posY, this);
                        GameEngine.removeUnit(this);
                    } else if (sprite.getAnim() != 4) {
                        sprite.setAnim(4, 1);
                        GameEngine.playSound(25);
                        GameEngine.onUnitDeath(type);
                    }
                } else {
                    stepAlongRoute(this);
                }
                return;

            case 14:
            case 30:
            case 37:
                updateTimer();
                return;

            case 15:
                updateShell();
                return;

            case 18:
                // Type-18 zone: until it fires (0x800) it tests its bounds against playerBounds
                // (params[2] 0) or against the unit found by id params[3] (1 or 2); with params[2]
                // 1 it tracks but never fires.
                if ((flags & 0x800) == 0) {
                    int[] area = null;
                    switch (params[2]) {
                        case 0:
                            area = GameEngine.playerBounds;
                            break;
                        case 1:
                        case 2:
                            if (attackTarget == null) {
                                attackTarget = GameEngine.findUnitById(params[3]);
                            }
                            if (attackTarget != null) {
                                area = attackTarget.bounds;
                            }
                            break;
                        default:
                            break;
                    }
                    if (boxesOverlap(bounds, area) && params[2] != 1) {
                        flags |= 0x800;
                    }
                }
                return;

            case 20:
                // Type 20 spawns a type-12 unit each attackCooldown ms while params[2] is 0.
                timer += GameManager.frameTime;
                if (params[2] == 0 && timer >= attackCooldown) {
                    timer = 0;
                    // On a tile other than type 0 or 2 it waits half a cooldown instead of
                    // spawning.
                    if (GameEngine.tileTypes[gridIndex()] != 0 && GameEngine.tileTypes[gridIndex()] != 2) {
                        timer = attackCooldown >> 1;
                    } else {
                        spawnAt(12, posX, posY, this);
                    }
                }
                // After passing the base (params[2] 1) it is removed once it leaves enemyBounds.
                if (params[2] == 1 && !boxesOverlap(bounds, GameEngine.enemyBounds)) {
                    GameEngine.removeUnit(this);
                    return;
                }
                // Passing the base's x spawns a type-22 effect and switches to params[2] 1.
                if (params[2] == 0 && reachedGoal(this)) {
                    spawnAt(22, posX, posY, this);
                    params[2] = 1;
                }
                if (hp <= 0) {
                    // Death effect 64 px (16384) above the unit.
                    spawnAt(19, posX, posY - 16384, this);
                    GameEngine.removeUnit(this);
                    GameEngine.onUnitDeath(type);
                    GameEngine.playSound(8);
                }
                // Re-aims each frame at 40 px (10240) above the base with speed unitStats[22]
                // percent of a pixel, scaled by gameSpeed.
                if (params[2] == 0) {
                    int speed = (GameConfigTables.unitStats[22] << 8) / 100;
                    int aimX = GameEngine.baseUnit.posX;
                    int aimY = GameEngine.baseUnit.posY - 10240;
                    velX = GameEngine.velocityX(speed, aimX - posX, aimY - posY) * GameEngine.gameSpeed;
                    velY = GameEngine.velocityY(speed, aimX - posX, aimY - posY) * GameEngine.gameSpeed;
                }
                return;

            case 21:
                // Type-21 banner. Mode 0 waits 750 ms once a label has been shown (params[3] 0), 1
                // places it and advances the label, 2 moves it 10 px and snaps it to its rest
                // point, 3 holds 3500 ms, 4 moves it back and may remove it, 5 waits 1000 ms
                // before mode 1.
                switch (mode) {
                    case 0:
                        if (params[3] != -1 && params[3] < 1) {
                            timer += GameManager.frameTime;
                            if (timer > 750) {
                                mode = 1;
                            }
                        }
                        break;
                    case 1:
                        // Side 5 rests at x 350, side 10 at x 50; other sides are not moved.
                        if (params[0] == 5) {
                            sprite.setPosition(350, 160);
                        } else if (params[0] == 10) {
                            sprite.setPosition(50, 60);
                        }
                        mode = 2;
                        params[3]++;
                        break;
                    case 2:
                        if (params[0] == 5) {
                            sprite.setPosition(sprite.spriteX - 10, 160);
                            if (sprite.spriteX <= 350) {
                                sprite.setPosition(350, 160);
                                mode = 3;
                                timer = 3500;
                            }
                        } else if (params[0] == 10) {
                            sprite.setPosition(sprite.spriteX + 10, 60);
                            if (sprite.spriteX >= 50) {
                                sprite.setPosition(50, 60);
                                mode = 3;
                                timer = 3500;
                            }
                        }
                        break;
                    case 3:
                        timer -= GameManager.frameTime;
                        // With 1166 ms left it starts an idle partner that has not shown a label
                        // (params[3] -1) but has a first one (params[1] not -1).
                        if (timer <= 1166 && partner.mode == 0 && partner.params[3] == -1 && partner.params[1] != -1) {
                            partner.mode = 1;
                        }
                        if (timer <= 0) {
                            mode = 4;
                        }
                        if (params[0] == 5) {
                            sprite.setPosition(350, 160);
                        } else if (params[0] == 10) {
                            sprite.setPosition(50, 60);
                        }
                        break;
                    case 4:
                        if (params[0] == 5) {
                            sprite.setPosition(sprite.spriteX + 10, 160);
                            if (sprite.spriteX >= 350) {
                                mode = 0;
                                timer = 0;
                            }
                        } else if (params[0] == 10) {
                            sprite.setPosition(sprite.spriteX - 10, 60);
                            if (sprite.spriteX <= 50) {
                                mode = 0;
                                timer = 0;
                            }
                        }
                        // After the second label, or when the next label slot holds -1, it removes
                        // itself; it then unpauses, flags the wave transition and shows banner 8
                        // only if paused and no started partner is still present.
                        if (mode == 0 && (params[3] >= 1 || params[1 + params[3] + 1] == -1)) {
                            GameEngine.removeUnit(this);
                            if (partner != null && (partner.flags & 0x40) == 0 && partner.params[3] != -1 || !GameEngine.paused) {
                                break;
                            }
                            GameEngine.paused = false;
                            WaveController.transitioning = true;
                            GameEngine.showBanner(8, 101, true);
                        }
                        break;
                    case 5:
                        timer += GameManager.frameTime;
                        if (timer > 1000) {
                            mode = 1;
                            timer = 0;
                        }
                        break;
                    default:
                        break;
                }
                return;

            case 22:
                // When its anim ends it spawns a type-19 effect on the base, raises the alarm and
                // removes itself.
                if (sprite != null && sprite.isAnimDone()) {
                    spawnAt(19, GameEngine.baseUnit.posX, GameEngine.baseUnit.posY, this);
                    raiseAlarm();
                    GameEngine.removeUnit(this);
                }
                return;

            case 23:
                return;

            case 24:
            case 42:
                // Frames of slowness left after a weapon-4 hit.
                if (params[0] > 0) {
                    params[0]--;
                }
                // Death spawns type-31 remains and removes the unit at once.
                if (hp <= 0) {
                    velX = 0;
                    velY = 0;
                    spawnAt(31, posX, posY, this);
                    GameEngine.onUnitDeath(type);
                    GameEngine.removeUnit(this);
                    GameEngine.playSound(25);
                    return;
                }
                stepAlongRoute(this);
                return;

            case 26:
                // Within distance(200, 120) px of the base it starts anim 10 + facing once, and
                // after that ends it loops 5 + facing.
                if (GameEngine.distance(GameEngine.baseUnit.posX - posX, GameEngine.baseUnit.posY - posY) < GameEngine.distance(51200, 30720) && sprite.getAnim() < 5) {
                    sprite.setAnim(10 + facing, 1);
                }
                if (sprite.isAnimDone() && sprite.getAnim() == 10 + facing) {
                    sprite.setAnim(5 + facing, -1);
                }
                // On passing the base's x it is removed with an effect and raises the alarm.
                if (reachedGoal(this)) {
                    GameEngine.removeUnit(this);
                    spawnAt(17, posX, posY, this);
                    params[2] = 1;
                    raiseAlarm();
                }
                if (hp <= 0) {
                    // Death effect placed from the hitbox top plus the renderer's frame y for the
                    // current row.
                    int frame = sprite.getFrameRow();
                    int frameY = sprite.getRenderer().getFrameY(sprite.getRenderer().getOffset(frame, 0));
                    spawnAt(17, posX, bounds[1] + (frameY >> 8), this);
                    GameEngine.removeUnit(this);
                    GameEngine.onUnitDeath(type);
                    GameEngine.playSound(8);
                }
                // When the slow countdown ends, speed in params[2] returns to the stat value and
                // the palette to 0.
                if (params[0] > 0) {
                    params[0]--;
                    if (params[0] == 0) {
                        params[2] = (GameConfigTables.unitStats[24] << 8) / 100;
                        phase = 0;
                    }
                }
                {
                    // Re-aims at 40 px above the base each frame using params[2], which weapon 4
                    // may have lowered.
                    int speed = params[2];
                    int aimX = GameEngine.baseUnit.posX;
                    int aimY = GameEngine.baseUnit.posY - 10240;
                    velX = GameEngine.velocityX(speed, aimX - posX, aimY - posY) * GameEngine.gameSpeed;
                    velY = GameEngine.velocityY(speed, aimX - posX, aimY - posY) * GameEngine.gameSpeed;
                }
                return;

            case 27:
                // Stops on anim 4 when its bounds overlap any active unit's bounds, and is removed
                // when that anim ends.
                if (sprite.getAnim() != 4) {
                    for (int index = 0; index < GameEngine.activeCount; index++) {
                        if (boxesOverlap(GameEngine.activeUnits[index].bounds, bounds)) {
                            sprite.setAnim(4, 1);
                            velX = 0;
                            velY = 0;
                            break;
                        }
                    }
                }
                if (sprite.getAnim() == 4) {
                    if (sprite.isAnimDone()) {
                        GameEngine.removeUnit(this);
                    }
                } else if (stepAlongRoute(this)) {
                    // Arrival at its goal sets that goal's building state to 1, then the unit
                    // frees its runners slot and is removed.
                    switch (goal.params[0]) {
                        case 0:
                            GameEngine.buildingStateA = 1;
                            break;
                        case 1:
                            GameEngine.buildingStateB = 1;
                            break;
                        case 2:
                            GameEngine.buildingStateC = 1;
                            break;
                        default:
                            break;
                    }
                    GameEngine.removeUnit(this);
                    GameEngine.runners[goal.params[0]] = null;
                    GameEngine.runnerCount--;
                }
                return;

            case 28:
                updateBuilding();
                return;

            case 32:
                if (params[0] > 0) {
                    params[0]--;
                }
                if (hp <= 0) {
                    velX = 0;
                    velY = 0;
                    spawnAt(31, posX, posY, this);
                    GameEngine.onUnitDeath(type);
                    GameEngine.removeUnit(this);
                    GameEngine.playSound(25);
                } else {
                    stepAlongRoute(this);
                }
                // Leaving the range (params[0]) of the unit that revealed it clears the revealed
                // mark and the owner link.
                if (owner != null && GameEngine.distance(posX - owner.posX, posY - owner.posY) > owner.params[0]) {
                    params[2] = 0;
                    owner = null;
                }
                // Unless slowed (phase 1): on a type-32 tile or while revealed it shows a bubble
                // and is targetable (0x80, phase 0); otherwise it is untargetable with phase 2,
                // which also hides its bar.
                if (phase != 1) {
                    if (GameEngine.tileTypes[gridIndex()] == 32 || params[2] == 1) {
                        showBubble(this);
                        phase = 0;
                        flags |= 0x80;
                        return;
                    }
                    phase = 2;
                    flags &= ~0x80;
                }
                return;

            case 33:
                switch (mode) {
                    // Mode 0 resolves the exit by id once, then mode 1 works every frame.
                    case 0:
                        partner = GameEngine.findUnitById(params[0]);
                        mode = 1;
                        attackTarget = null;
                        return;
                    case 1:
                        // An entry whose exit reaches the base (params[4] 0) moves at most one
                        // unit per frame: a living type 12 whose bounds contain the tunnel point,
                        // not the unit moved last, and not yet through this tunnel.
                        if (params[2] == 0 && params[4] == 0) {
                            for (int index = 0; index < GameEngine.activeCount; index++) {
                                if (GameEngine.activeUnits[index].type == 12 && GameEngine.activeUnits[index].hp > 0
                                        && insideBox(posX, posY, GameEngine.activeUnits[index].bounds)
                                        && GameEngine.activeUnits[index] != attackTarget
                                        && GameEngine.activeUnits[index].usedTunnels[params[3]] != -1) {
                                    attackTarget = GameEngine.activeUnits[index];
                                    // The moved unit drops 0x80, stops at the exit, takes
                                    // params[1] as its wait in params[2] and marks this tunnel
                                    // used.
                                    attackTarget.flags &= ~0x80;
                                    attackTarget.posX = partner.posX;
                                    attackTarget.posY = partner.posY;
                                    attackTarget.computeHitbox();
                                    attackTarget.velY = 0;
                                    attackTarget.velX = 0;
                                    timer = 0;
                                    attackTarget.params[2] = params[1];
                                    attackTarget.usedTunnels[params[3]] = -1;
                                    return;
                                }
                            }
                        }
                        return;
                    default:
                        return;
                }

            case 34:
                if (params[0] > 0) {
                    params[0]--;
                }
                // Death starts anim 4 once and reports onUnitDeath; the unit is removed when the
                // anim ends.
                if (sprite.getAnim() != 4 && hp <= 0) {
                    GameEngine.onUnitDeath(type);
                    sprite.setAnim(4, 1);
                    velX = 0;
                    velY = 0;
                }
                if (sprite.getAnim() == 4) {
                    if (!sprite.isAnimDone()) {
                        return;
                    }
                } else {
                    if (!stepAlongRoute(this)) {
                        return;
                    }
                    // Arrival at its goal sets that goal's building state to 2; then the unit is
                    // removed.
                    switch (goal.params[0]) {
                        case 0:
                            GameEngine.buildingStateA = 2;
                            break;
                        case 1:
                            GameEngine.buildingStateB = 2;
                            break;
                        case 2:
                            GameEngine.buildingStateC = 2;
                            break;
                        default:
                            break;
                    }
                }
                GameEngine.removeUnit(this);
                return;

            case 35:
                if (params[0] > 0) {
                    params[0]--;
                }
                if (hp <= 0) {
                    velX = 0;
                    velY = 0;
                    // Death restores the tile beneath to its base type before spawning remains.
                    GameEngine.tileTypes[gridIndex()] = GameEngine.baseTiles[gridIndex()];
                    spawnAt(31, posX, posY, this);
                    GameEngine.onUnitDeath(type);
                    GameEngine.removeUnit(this);
                    GameEngine.playSound(25);
                } else if (params[2] == 0) {
                    // Walks until within 192 px of the base on a tile with no other type-35 unit,
                    // then stops, marks its tile 2 and starts firing.
                    if (GameEngine.distance(GameEngine.baseUnit.posX - posX >> 8, GameEngine.baseUnit.posY - posY >> 8) < 192
                            && !GameEngine.hasTower(gridIndex(), 35)) {
                        velX = 0;
                        velY = 0;
                        // Faces 3 when the base is further off in x than in y, else 2, choosing
                        // anim 4 + facing.
                        if (GameEngine.baseUnit.posX - posX > GameEngine.baseUnit.posY - posY) {
                            facing = 3;
                        } else {
                            facing = 2;
                        }
                        sprite.setAnim(4 + facing, 1);
                        timer = 0;
                        params[2] = 1;
                        flags &= ~0x200;
                        GameEngine.tileTypes[gridIndex()] = 2;
                    } else {
                        stepAlongRoute(this);
                    }
                } else if (params[2] == 1 && timer >= 6000) {
                    // Fires a type-15 unit every 6000 ms; timer counts up every frame and was
                    // zeroed on stopping.
                    timer = 0;
                    sprite.setAnim(4 + facing, 1);
                    (lastCreated = spawnAt(15, posX, posY - 1280, this)).layer = 300;
                    // The shell inherits this unit's target, which spawnInternal set to the base.
                    lastCreated.attackTarget = attackTarget;
                    lastCreated.mode = 0;
                    lastCreated.facing = lastCreated.directionIndex(lastCreated.attackTarget);
                    int frame = sprite.getFrameRow();
                    int[] offsets = sprite.getRenderer().frameOffsets(frame);
                    // params[0..5] hold the start, control and end points of the arc
                    lastCreated.params[0] = offsets[0] + (posX >> 8);
                    lastCreated.params[1] = offsets[1] + (posY >> 8);
                    // Aims at the target's position plus five frames of its velocity, with 640
                    // (2.5 px) added to y; the arc points are whole pixels, hence the shift by 8.
                    lastCreated.params[4] = lastCreated.attackTarget.posX + 5 * lastCreated.attackTarget.velX >> 8;
                    lastCreated.params[5] = lastCreated.attackTarget.posY + 5 * lastCreated.attackTarget.velY + 640 >> 8;
                    // Control point is a corner of the start/end box: (endX, startY) when the end
                    // is lower than the start, else (startX, endY).
                    lastCreated.params[2] = lastCreated.params[5] > lastCreated.params[1] ? lastCreated.params[4] : lastCreated.params[0];
                    lastCreated.params[3] = lastCreated.params[5] > lastCreated.params[1] ? lastCreated.params[1] : lastCreated.params[5];
                    lastCreated.timer = 0;
                    lastCreated.velX = 0;
                    lastCreated.velY = 0;
                }
                timer += GameManager.frameTime;
                return;

            case 38:
                if (params[0] > 0) {
                    params[0]--;
                }
                if (hp <= 0) {
                    // Death releases a claimed goal (params[5] 0) and restores its tile unless
                    // that tile is type 64 or 4.
                    if (goal != null && goal != GameEngine.baseUnit) {
                        goal.params[5] = 0;
                    }
                    velX = 0;
                    velY = 0;
                    if (GameEngine.tileTypes[gridIndex()] != 64 && GameEngine.tileTypes[gridIndex()] != 4) {
                        GameEngine.tileTypes[gridIndex()] = GameEngine.baseTiles[gridIndex()];
                    }
                    spawnAt(2, posX, posY, this);
                    GameEngine.onUnitDeath(type);
                    GameEngine.removeUnit(this);
                    GameEngine.playSound(25);
                }
                // Mode 0 walks to its goal: a goal already claimed by another is dropped; a live
                // goal is followed and on arrival claimed with a 10000 ms countdown in params[3];
                // with no usable goal findNearestTarget picks one.
                switch (mode) {
                    case 0:
                        if (goal != null && goal != GameEngine.baseUnit && goal.params[5] == 1) {
                            goal = null;
                            mode = 0;
                            break;
                        }
                        if (goal != null && (goal.flags & 0x40) == 0) {
                            if (stepAlongRoute(this)) {
                                mode = 1;
                                velX = 0;
                                velY = 0;
                                facing = directionTo(goal, 4);
                                sprite.setAnim(4 + facing, -1);
                                params[3] = 10000;
                                // Claiming a non-base goal marks it (params[5] 1, owner this),
                                // sets the tile to 2 unless type 64 or 4, and clears any
                                // selection.
                                if (goal != GameEngine.baseUnit) {
                                    goal.params[5] = 1;
                                    goal.owner = this;
                                    if (GameEngine.tileTypes[gridIndex()] != 64 && GameEngine.tileTypes[gridIndex()] != 4) {
                                        GameEngine.tileTypes[gridIndex()] = 2;
                                    }
                                    GameEngine.clearSelection();
                                }
                            }
                            break;
                        }
                        goal = findNearestTarget(this);
                        setRoute(this, goal);
                        if (GameEngine.tileTypes[gridIndex()] != 64 && GameEngine.tileTypes[gridIndex()] != 4) {
                            GameEngine.tileTypes[gridIndex()] = GameEngine.baseTiles[gridIndex()];
                        }
                        break;
                    case 1:
                        // Mode 1: when the countdown has ended (-1) it drops its route, spawns a
                        // type-2 effect on the goal, issues order 2 on it and goes back to mode 0.
                        if (params[3] == -1) {
                            if (path != null) {
                                path.clearRoute();
                                path = null;
                            }
                            spawnAt(2, goal.posX, goal.posY, this);
                            GameEngine.issueOrder(2, goal);
                            mode = 0;
                            break;
                        }
                        // Counts down by frameTime << (gameSpeed - 1), e.g. frameTime 50 at speed
                        // 2 takes 100 a frame, halving the wait.
                        params[3] -= GameManager.frameTime << GameEngine.gameSpeed - 1;
                        if (params[3] <= 0) {
                            params[3] = -1;
                        }
                        showBubble(goal);
                        break;
                    default:
                        break;
                }
                // Leaving range of a type-36 owner, or that owner being flagged 0x40, clears the
                // revealed mark.
                if (owner != null && owner.type == 36 && ((owner.flags & 0x40) != 0
                        || GameEngine.distance(posX - owner.posX, posY - owner.posY) > owner.params[0])) {
                    params[2] = 0;
                    owner = null;
                }
                if (phase != 1) {
                    // Same hidden/targetable rule as type 32, also hiding it while busy on a tile
                    // whose base type is 32.
                    if (GameEngine.tileTypes[gridIndex()] == 32 || params[2] == 1 || mode == 1 && GameEngine.baseTiles[gridIndex()] == 32) {
                        showBubble(this);
                        phase = 0;
                        flags |= 0x80;
                        return;
                    }
                    phase = 2;
                    flags &= ~0x80;
                }
                return;

            case 39:
                updateMine();
                return;

            case 40:
                // Type-40 units refresh slot bounds and follow a drag every frame.
                layoutSlots();
                updateCollider();
                return;

            case 41:
                updateRetreat();
                return;

            case 201:
            case 203:
            case 205:
            case 207:
                // The odd projectile types set the static Sprite layer to -1 each frame.
                Sprite.setLayer(-1);
                return;

            default:
                break;
        }
    }

    public final void render()
    {
        // Draws one unit. Some types draw fully in the first switch and return; others fall into
        // the shared sprite path; any unit reaching the end with 0x80 also feeds the off-screen
        // distance check.
        updateScreenPos();

        switch (type)
        {
            case 4:
                // The cursor unit draws the picked unit's overlay, or the cursor, only while
                // cursorShown.
                if (GameEngine.cursorShown)
                {
                    if (GameEngine.pickedUnit != null)
                    {
                        GameEngine.drawPicked(GameEngine.pickedUnit);
                        return;
                    }
                    GameEngine.drawCursor();
                }
                return;
            case 5:
            case 7:
            case 8:
            case 9:
            case 29:
            case 36:
            {
                // Palette from phase, so slowed enemies and defenders share the same mechanism.
                sprite.getRenderer().setPalette(phase);
                // Types 7 and 8 draw a base frame 2 + level from renderer 17: directly when linked
                // to a type-40 unit (params[6] not -1), else through drawOverlay.
                if (isMeleeType()) {
                    if (params[6] != -1) {
                        GameEngine.renderers[17].drawFrame(GameManager.graphics, 2 + level, screenX, screenY, 0);
                    } else {
                        GameEngine.drawOverlay(this, GameEngine.renderers[17], 2 + level);
                    }
                }
                // Modes 1 and 3, and mode 2 with weapon 0, draw the running anim; mode 0 and
                // turning with other weapons draw a still frame chosen by weapon.
                if (mode != 0 && (mode != 2 || weaponType == 0)) {
                    sprite.setPosition(screenX, screenY);
                    sprite.draw();
                    // Type 7 on frame 0 draws a flash at the frame's offset: frame 102 + facing +
                    // 16 * tier, tier being level capped at 1, e.g. level 2 facing 4 gives 122.
                    if (type == 7 && sprite.getFrame() == 0) {
                        int frame = sprite.getFrameRow();
                        int[] offsets = sprite.getRenderer().frameOffsets(frame);
                        int flashX = offsets[0] + screenX;
                        int flashY = offsets[1] + screenY;
                        int tier = level > 1 ? 1 : level;
                        GameEngine.renderers[13].drawFrame(GameManager.graphics, 102 + facing + (tier << 4), flashX, flashY, 0);
                    }
                } else {
                    switch (weaponType) {
                        case 0:
                        case 1:
                            // Paints the last frame of the anim for the turning slot and level,
                            // e.g. weapon 1, slotIndex 5, level 2 gives anim 1 + 5 + 32 = 38.
                            sprite.getRenderer().paint(GameManager.graphics, directionFrameOffsets[weaponType] + slotIndex + (level << 4),
                                    sprite.getRenderer().getFrameSize(directionFrameOffsets[weaponType] + slotIndex + (level << 4)) - 1, screenX, screenY, 0, 0, 0);
                            break;
                        case 2:
                            sprite.setAnim(0 + level, -1);
                            sprite.setPosition(screenX, screenY);
                            sprite.draw();
                            break;
                        case 3:
                            sprite.setAnim(0 + facing + (level << 4), -1);
                            sprite.setPosition(screenX, screenY);
                            sprite.draw();
                            break;
                        case 4:
                            sprite.setAnim(0 + level, -1);
                            sprite.setPosition(screenX, screenY);
                            sprite.draw();
                            break;
                        case 5:
                            sprite.setAnim(0 + level, 1);
                            sprite.setPosition(screenX, screenY);
                            sprite.draw();
                            break;
                        default:
                            sprite.setPosition(screenX, screenY);
                            sprite.draw();
                            break;
                    }
                }
                // params[5] 1 marks a unit claimed by a type-38 enemy: a bar of owner.params[3]
                // out of 10000 and whole seconds left plus one, e.g. 4200 ms gives 42 and "5".
                if (params[5] == 1) {
                    GameEngine.drawBar(screenX - 10, (bounds[1] >> 8) - (GameEngine.cameraY >> 8) - 5, 20, 2, barBackColor, barBorderColor,
                            owner.params[3] * 100 / 10000);
                    GameEngine.renderers[1].drawString(GameManager.graphics, "" + (owner.params[3] / 1000 + 1), screenX,
                            (bounds[1] >> 8) - (GameEngine.cameraY >> 8) - 5, 3);
                }
                if (bubble != null) {
                    drawBubble(this);
                }
                // Type 9 draws its beam for params[1] frames after each hit (attack sets 8), with
                // one fewer line pair each frame.
                if (type == 9 && attackTarget != null && params[1] > 0) {
                    drawRing(screenX, screenY + MenuKeys.laserOffsetY[level], attackTarget.screenX,
                            attackTarget.screenY - attackTarget.sprite.getRenderer().getFrameHeight(0) / 3, params[1]);
                    params[1]--;
                    return;
                }
                if (type == 9 && attackTarget == null && params[1] > 0) {
                    params[1] = 0;
                }
                return;
            }
            case 6:
            case 15:
            case 17:
                // Types 6, 15 and 17 owned by a kind-2 type-28 unit paint their clamped current
                // frame here, then continue to the shared path.
                if (owner.type == 28 && owner.params[0] == 2)
                {
                    sprite.getRenderer().paint(GameManager.graphics, sprite.getAnim(), currentFrame(), screenX, screenY, 0, 0, 0);
                    break;
                }
                hitCount++;
                break;
            case 12:
                // A type-12 unit waiting after a tunnel move is not drawn.
                if (params[2] > 0)
                    return;
                break;
            case 21:
                // Banners draw only in modes 2, 3 and 4.
                if (mode != 0 && mode != 1 && mode != 5)
                    break;
                return;
            case 25:
                return;
            case 37:
                // Type 37 is hidden on anims 23 and 24 until mode 3.
                if (sprite.getAnim() != 23 && sprite.getAnim() != 24 || mode == 3)
                    break;
                return;
            case 201:
            case 203:
            case 205:
            case 207:
                Sprite.drawProjectile(GameManager.graphics, 0);
                return;
            case 202:
            case 204:
            case 206:
            case 208:
                Sprite.drawProjectile(GameManager.graphics, 1);
                return;
            default:
                break;
        }

        // Type 3 is hidden once a wave has started.
        if (WaveController.currentWave > 0 && type == 3) return;

        if (type != 18 && !isProjectile())
        {
            // While the cursor unit drags this type-40 unit, the drag hint is shown first.
            if (GameEngine.dragUnit == this && type == 40 && GameEngine.playerUnit.mode == 10)
                GameEngine.showHint(GameEngine.cameraX >> 8, GameEngine.cameraY >> 8, GameEngine.hintValue);

            sprite.getRenderer().setPalette(phase);

            if (type != 21)
                sprite.setPosition(screenX, screenY);
            else
            {
                // Banner background: a 171x51 rectangle to the left of the sprite for side 5, to
                // the right otherwise.
                GameManager.setDrawState(-1072952820);
                if (params[0] == 5)
                    GameEngine.drawRect(GameManager.graphics, sprite.spriteX - 207, sprite.spriteY - 25, 171, 51);
                else
                    GameEngine.drawRect(GameManager.graphics, sprite.spriteX + 36, sprite.spriteY - 25, 171, 51);
            }

            // 0x2000 units draw through bubble layers instead of the sprite, with an extra true
            // argument on the first pass only.
            if ((flags & 0x2000) != 0 && !bubbleShown)
            {
                Sprite.drawBubbleLayer(0, sprite.getRenderer(), sprite.getFrameRow(), posX >> 8, posY >> 8, 0, true);
                bubbleShown = true;
            }
            else if ((flags & 0x2000) != 0 && bubbleShown)
            {
                Sprite.drawBubbleLayer(0, sprite.getRenderer(), sprite.getFrameRow(), posX >> 8, posY >> 8, 0);
                Sprite.drawBubbleLayer(1, sprite.getRenderer(), sprite.getFrameRow(), posX >> 8, posY >> 8, 0);
            }
            else
                sprite.draw();

            if (type == 21)
            {
                GameEngine.renderers[1].setPalette(0);
                // Label 197 plus the current entry, measured against 140 and drawn on the banner's
                // side.
                String label = GameEngine.getLabel(197 + params[1 + params[3]]);
                GameEngine.renderers[1].setAlign(1);
                short[] lines = GameEngine.renderers[1].measure(label, 140, false);
                String text = GameEngine.getShortLabel(label);
                if (params[0] == 5) {
                    GameEngine.renderers[1].drawText(GameManager.graphics, text, lines, sprite.spriteX - 185, sprite.spriteY, 0, 5, 6, -1);
                } else if (params[0] == 10) {
                    GameEngine.renderers[1].drawText(GameManager.graphics, text, lines, sprite.spriteX + 50, sprite.spriteY, 0, 5, 6, -1);
                }
            }

            if (type == 40 && GameEngine.cursorShown && GameEngine.pickedUnit == null)
                GameEngine.showHint(GameEngine.cameraX >> 8, GameEngine.cameraY >> 8, GameEngine.cursorHint);

            // The bar shows only for 0x80 units with hp left while params[1] > 0; applyDamage sets
            // it to 5000, so the bar lasts 5000 ms of frame time after each hit.
            if ((flags & 0x80) != 0 && hp > 0 && params[1] > 0) {
                int maxHp = 100;
                drawBar: {
                    switch (type) {
                        case 12:
                            maxHp = enemyMaxHp[0];
                            break;
                        case 13:
                            maxHp = enemyMaxHp[1];
                            break;
                        case 20:
                            maxHp = enemyMaxHp[2];
                            break;
                        case 24:
                            maxHp = enemyMaxHp[3];
                            break;
                        case 26:
                            maxHp = enemyMaxHp[4];
                            break;
                        case 32:
                            maxHp = enemyMaxHp[5];
                            // Phase 2 skips the bar but the labelled break still reaches the
                            // countdown below.
                            if (phase == 2)
                                break drawBar;
                            break;
                        case 34:
                            maxHp = enemyMaxHp[6];
                            break;
                        case 35:
                            maxHp = enemyMaxHp[7];
                            break;
                        case 38:
                            maxHp = enemyMaxHp[8];
                            if (phase == 2)
                                break drawBar;
                            break;
                        case 42:
                            maxHp = enemyMaxHp[9];
                            break;
                        default:
                            break;
                    }
                    int color;
                    if (!GameEngine.altColors)
                        color = barColor;
                    else
                        color = barAltColor;
                    // Fill percent clamps negative hp to 0, e.g. hp 30 of 120 gives 25.
                    GameEngine.drawBar(screenX - 10, (bounds[1] >> 8) - (GameEngine.cameraY >> 8) - 5, 20, 2, color, barTextColor,
                            (hp > 0 ? hp : 0) * 100 / maxHp);
                }
                params[1] -= GameManager.frameTime;
                if (params[1] < 0)
                    params[1] = 0;
            }
            if (bubble != null)
                drawBubble(this);

            // Base overlays, skipped in screen mode 12: each set bit 0..3 of params[0] blinks anim
            // index + 1 every three frames, and a running alarm blinks anim 7 every frame.
            if (type == 1 && GameEngine.screenMode != 12) {
                for (int index = 0; index < 4; index++) {
                    if ((params[0] & 1 << index) != 0)
                        sprite.getRenderer().paint(GameManager.graphics, index + 1, GameManager.frameCount % 6 < 3 ? 0 : 1, screenX, screenY, 0, 0, 0);
                }
                if (GameEngine.alarmTimer > 0) {
                    sprite.getRenderer().paint(GameManager.graphics, 7, GameManager.frameCount % 2 != 0 ? 0 : 1, screenX, screenY, 0, 0, 0);
                }
            }

            // Type 28 on anims 0 or 2 draws the cycling anim 19 above itself, 100 px up for kind 0
            // and 50 px for the others.
            if (type == 28 && (sprite.getAnim() == 0 || sprite.getAnim() == 2))
            {
                int lift = 50;
                if (params[0] == 0)
                    lift = 100;
                GameEngine.renderers[10].paint(GameManager.graphics, 19, GameManager.frameCount % GameEngine.renderers[10].getFrameSize(19), screenX, screenY - lift, 0, 0, 0);
            }
        }

        // track the nearest off-screen marked unit
        if ((flags & 0x80) != 0)
        {
            // Units inside the 400x240 screen are skipped; for the rest the distance from
            // (200,120) is compared and angleBetween is called when it is a new minimum.
            if (screenX > 0 && 400 > screenX && screenY > 0 && 240 > screenY)
                return;
            int dist = GameEngine.distance(200 - screenX, 120 - screenY);
            if (minDistance > dist) {
                minDistance = dist;
                GameManager.angleBetween(200 - screenX, 120 - screenY);
            }
        }
    }

    /**
     * True only for types 7 and 8; render uses it for the base frame and computeHitbox for the
     * frame passed to its fallback.
     */
    private boolean isMeleeType()
    {
        if (type != 7 && type != 8)
            return false;
        return true;
    }

    /**
     * Draws a beam as one line plus count pairs of lines whose target ends spread one more pixel
     * per pair, pair i using ringColors[i]; count is capped at the colour count. The four quadrant
     * tests choose which diagonal the pairs spread along, e.g. count 3 gives offsets 1, 2 and 3.
     */
    private static void drawRing(int x, int y, int tx, int ty, int count)
    {
        if (count > ringColors.length)
            count = ringColors.length;
        GameEngine.drawLine(GameManager.graphics, x, y, tx, ty, -1);
        if (x >= tx && y >= ty)
        {
            for (int i = 0; i < count; i++)
            {
                GameEngine.drawLine(GameManager.graphics, x, y, tx + i + 1, ty - i - 1, ringColors[i]);
                GameEngine.drawLine(GameManager.graphics, x, y, tx - i - 1, ty + i + 1, ringColors[i]);
            }
        }
        else if (x >= tx && y < ty)
        {
            for (int i = 0; i < count; i++)
            {
                GameEngine.drawLine(GameManager.graphics, x, y, tx - i - 1, ty - i - 1, ringColors[i]);
                GameEngine.drawLine(GameManager.graphics, x, y, tx + i + 1, ty + i + 1, ringColors[i]);
            }
        }
        else if (x <= tx && y <= ty)
        {
            for (int i = 0; i < count; i++)
            {
                GameEngine.drawLine(GameManager.graphics, x, y, tx + i + 1, ty - i - 1, ringColors[i]);
                GameEngine.drawLine(GameManager.graphics, x, y, tx - i - 1, ty + i + 1, ringColors[i]);
            }
        }
        else if (x <= tx && y > ty)
        {
            for (int i = 0; i < count; i++)
            {
                GameEngine.drawLine(GameManager.graphics, x, y, tx + i + 1, ty + i + 1, ringColors[i]);
                GameEngine.drawLine(GameManager.graphics, x, y, tx - i - 1, ty - i - 1, ringColors[i]);
            }
        }
    }

    /**
     * Ignores null; creates the sprite on first use, so types never given a renderer keep sprite
     * null and must not be drawn through it.
     */
    private void setRenderer(ScreenRenderer r) {
        if (r == null) {
            return;
        }
        if (sprite == null) {
            sprite = new Sprite();
        }
        sprite.setRenderer(r);
        renderer = r;
    }

    /**
     * Restarts the anim with the given loop count; a unit without a sprite is left unchanged.
     */
    public final void setFrame(int anim, int loops) {
        if (sprite != null) {
            sprite.startAnim(anim, loops, true);
        }
    }

    /**
     * Starts the firing anim for weaponType, level and facing, e.g. weapon 3, facing 5, level 1
     * gives 48 + 5 + 16 = 69.
     */
    public final void animate() {
        int frame = 0;
        if (!sprite.isAnimDone())
            frame = sprite.getFrame();
        if (weaponType == 4) {
            sprite.setAnim(3 + level, 1);
        } else if (weaponType == 3) {
            sprite.setAnim(48 + facing + (level << 4), 1);
        } else if (weaponType == 5) {
            sprite.setAnim(0 + level, 1);
        } else if (weaponType == 0) {
            sprite.setAnim(0 + facing + (level << 4), -1);
        } else if (weaponType == 2) {
            sprite.setAnim(3 + level, 1);
        } else {
            sprite.setAnim(directionFrameOffsets[weaponType] + facing + (level << 4), 1);
        }
        // Carries the frame over from an anim still running, when the new anim has that many
        // frames.
        if (frame < sprite.getFrameCount()) {
            sprite.setFrame(frame);
        }
    }

    /**
     * Whole-pixel position minus the camera, both shifted down by 8.
     */
    final void updateScreenPos()
    {
        screenX = (posX >> 8) - (GameEngine.cameraX >> 8);
        screenY = (posY >> 8) - (GameEngine.cameraY >> 8);
    }

    /**
     * Row-major tile index of the unit's pixel position.
     */
    final int gridIndex()
    {
        return gridIndexOf(posX >> 8, posY >> 8);
    }

    /**
     * 24-pixel tiles in row-major order, e.g. pixel (50, 30) with mapWidth 20 gives 2 + 1 * 20 =
     * 22.
     */
    static int gridIndexOf(int x, int y)
    {
        return x / 24 + y / 24 * GameEngine.mapWidth;
    }

    final int gridX()
    {
        return (posX >> 8) / 24;
    }

    final int gridY()
    {
        return (posY >> 8) / 24;
    }

    /**
     * Inclusive on all four edges; box is {minX, minY, maxX, maxY}.
     */
    public static boolean insideBox(int x, int y, int[] box)
    {
        return x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3];
    }

    /**
     * Inclusive, so boxes that only touch on an edge overlap.
     */
    static final boolean boxesOverlap(int[] a, int[] b)
    {
        return a[0] <= b[2] && a[2] >= b[0] && a[1] <= b[3] && a[3] >= b[1];
    }

    /**
     * Fires at attackTarget by weapon: 0 and 2 hit it directly, 1 launches a homing type-6 unit, 3
     * hits every targetable unit in range in the facing direction, 4 hits and slows every
     * targetable unit in range, 5 marks stealth units in range as revealed.
     */
    private void attack() {
        // A type-12 target still on renderer 25 is ignored.
        if (attackTarget.type == 12 && attackTarget.sprite.getRenderer() == GameEngine.renderers[25])
            return;
        switch (weaponType) {
            case 0:
                applyDamage(attackTarget, this, false, 1);
                showBubble(attackTarget);
                GameEngine.playSound(GameManager.random(9, 12));
                return;
            case 1:
            {
                // The launch point is the frame offset pair for the current shot: offsets[2k] and
                // offsets[2k + 1] with k = params[4].
                int frame = sprite.getFrameRow();
                int[] offsets = sprite.getRenderer().frameOffsets(frame);
                (lastMissile = spawnAt(6, (offsets[params[4] << 1] << 8) + posX, (offsets[(params[4] << 1) + 1] << 8) + posY, this)).attackTarget = attackTarget;
                // Same homing speed as update's type-6 branch; params[0] keeps the shot number for
                // the divided explosion.
                lastMissile.mode = 0;
                int angle = lastMissile.angleTo(lastMissile.attackTarget);
                lastMissile.velX = 1280 * GameEngine.gameSpeed * GameManager.cosOf(angle) / 256;
                lastMissile.velY = -(1280 * GameEngine.gameSpeed * GameManager.sinOf(angle) / 256);
                lastMissile.facing = angleOf(lastMissile.velX, lastMissile.velY);
                lastMissile.setFrame(1 + lastMissile.facing, -1);
                lastMissile.params[0] = params[4];
                GameEngine.playSound(13);
                return;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            {
                if (weaponType == 2) {
                    GameEngine.playSound(16);
                    showBubble(attackTarget);
                }
                // Distance cap applied alongside each weapon's own range.
                int maxRange = 127872;
                switch (weaponType) {
                    case 2:
                        applyDamage(attackTarget, this, false, 1);
                        // Shows the beam in render for eight frames.
                        params[1] = 8;
                        break;
                    case 3:
                    {
                        // Effect angle from the turning slot, slotIndex * 22 + 90 wrapped; it
                        // moves at 768 (three pixels, shifted) per frame.
                        int angle = GameManager.wrapAngle(slotIndex * 22 + 90);
                        (lastArrow = spawnAt(11, posX + (directionOffsets[slotIndex << 1] << 8),
                                posY - 1280 + (directionOffsets[(slotIndex << 1) + 1] << 8), this)).velX = 768 * GameManager.cosOf(angle) / 256;
                        lastArrow.velY = -(768 * GameManager.sinOf(angle) / 256);
                        GameEngine.playSound(15);
                        // Hits every 0x80 unit in range whose 16-way direction equals facing;
                        // types 12, 13, 34 and 42 also get this unit as owner and a bubble.
                        for (int index = 0; index < GameEngine.activeCount; index++) {
                            int dist;
                            if ((GameEngine.activeUnits[index].flags & 0x80) != 0
                                    && (dist = GameEngine.distance(posX - GameEngine.activeUnits[index].posX, posY - GameEngine.activeUnits[index].posY)) < attackRange()
                                    && dist < maxRange && directionIndex(GameEngine.activeUnits[index]) == facing) {
                                applyDamage(GameEngine.activeUnits[index], this, false, 1);
                                if (GameEngine.activeUnits[index].type == 12 || GameEngine.activeUnits[index].type == 13 || GameEngine.activeUnits[index].type == 34
                                        || GameEngine.activeUnits[index].type == 42) {
                                    GameEngine.activeUnits[index].owner = this;
                                    showBubble(GameEngine.activeUnits[index]);
                                }
                            }
                        }
                        break;
                    }
                    case 4:
                        // Weapon 4 skips type 20.
                        for (int index = 0; index < GameEngine.activeCount; index++) {
                            int dist;
                            if ((GameEngine.activeUnits[index].flags & 0x80) != 0 && GameEngine.activeUnits[index].type != 20
                                    && (dist = GameEngine.distance(posX - GameEngine.activeUnits[index].posX, posY - GameEngine.activeUnits[index].posY)) < attackRange()
                                    && dist < maxRange) {
                                applyDamage(GameEngine.activeUnits[index], this, false, 1);
                                // slow-down percentage
                                int slowPercent = GameConfigTables.unitCosts[weaponType + (12 + level) * 6];
                                // Each moving axis is reset to the kind's base speed with its
                                // sign, then scaled: (v << 8) * slow / 100 / 100, e.g. base 100
                                // and slow 50 give 25600 * 50 / 10000 = 128, half a pixel per
                                // frame.
                                if (GameEngine.activeUnits[index].velX != 0) {
                                    switch (GameEngine.activeUnits[index].type) {
                                        case 12:
                                        case 34:
                                            if (GameEngine.activeUnits[index].velX > 0) {
                                                GameEngine.activeUnits[index].velX = GameConfigTables.unitStats[20];
                                                break;
                                            }
                                            GameEngine.activeUnits[index].velX = -GameConfigTables.unitStats[20];
                                            break;
                                        case 13:
                                            if (GameEngine.activeUnits[index].velX > 0) {
                                                GameEngine.activeUnits[index].velX = GameConfigTables.unitStats[21];
                                                break;
                                            }
                                            GameEngine.activeUnits[index].velX = -GameConfigTables.unitStats[21];
                                            break;
                                        case 24:
                                            if (GameEngine.activeUnits[index].velX > 0) {
                                                GameEngine.activeUnits[index].velX = GameConfigTables.unitStats[23];
                                                break;
                                            }
                                            GameEngine.activeUnits[index].velX = -GameConfigTables.unitStats[23];
                                            break;
                                        case 32:
                                            if (GameEngine.activeUnits[index].velX > 0) {
                                                GameEngine.activeUnits[index].velX = GameConfigTables.unitStats[25];
                                                break;
                                            }
                                            GameEngine.activeUnits[index].velX = -GameConfigTables.unitStats[25];
                                            break;
                                        case 35:
                                            if (GameEngine.activeUnits[index].velX > 0) {
                                                GameEngine.activeUnits[index].velX = GameConfigTables.unitStats[27];
                                                break;
                                            }
                                            GameEngine.activeUnits[index].velX = -GameConfigTables.unitStats[27];
                                            break;
                                        case 38:
                                            if (GameEngine.activeUnits[index].velX > 0) {
                                                GameEngine.activeUnits[index].velX = GameConfigTables.unitStats[28];
                                                break;
                                            }
                                            GameEngine.activeUnits[index].velX = -GameConfigTables.unitStats[28];
                                            break;
                                        case 42:
                                            if (GameEngine.activeUnits[index].velX > 0) {
                                                GameEngine.activeUnits[index].velX = GameConfigTables.unitStats[29];
                                                break;
                                            }
                                            GameEngine.activeUnits[index].velX = -GameConfigTables.unitStats[29];
                                            break;
                                        default:
                                            break;
                                    }
                                    GameEngine.activeUnits[index].velX = (GameEngine.activeUnits[index].velX << 8) * slowPercent / 100 / 100;
                                }
                                if (GameEngine.activeUnits[index].velY != 0) {
                                    switch (GameEngine.activeUnits[index].type) {
                                        case 12:
                                        case 34:
                                            if (GameEngine.activeUnits[index].velY > 0) {
                                                GameEngine.activeUnits[index].velY = GameConfigTables.unitStats[20];
                                                break;
                                            }
                                            GameEngine.activeUnits[index].velY = -GameConfigTables.unitStats[20];
                                            break;
                                        case 13:
                                            if (GameEngine.activeUnits[index].velY > 0) {
                                                GameEngine.activeUnits[index].velY = GameConfigTables.unitStats[21];
                                                break;
                                            }
                                            GameEngine.activeUnits[index].velY = -GameConfigTables.unitStats[21];
                                            break;
                                        case 24:
                                            if (GameEngine.activeUnits[index].velY > 0) {
                                                GameEngine.activeUnits[index].velY = GameConfigTables.unitStats[23];
                                                break;
                                            }
                                            GameEngine.activeUnits[index].velY = -GameConfigTables.unitStats[23];
                                            break;
                                        case 32:
                                            if (GameEngine.activeUnits[index].velY > 0) {
                                                GameEngine.activeUnits[index].velY = GameConfigTables.unitStats[25];
                                                break;
                                            }
                                            GameEngine.activeUnits[index].velY = -GameConfigTables.unitStats[25];
                                            break;
                                        case 35:
                                            if (GameEngine.activeUnits[index].velY > 0) {
                                                GameEngine.activeUnits[index].velY = GameConfigTables.unitStats[27];
                                                break;
                                            }
                                            GameEngine.activeUnits[index].velY = -GameConfigTables.unitStats[27];
                                            break;
                                        case 38:
                                            if (GameEngine.activeUnits[index].velY > 0) {
                                                GameEngine.activeUnits[index].velY = GameConfigTables.unitStats[28];
                                                break;
                                            }
                                            GameEngine.activeUnits[index].velY = -GameConfigTables.unitStats[28];
                                            break;
                                        case 42:
                                            if (GameEngine.activeUnits[index].velY > 0) {
                                                GameEngine.activeUnits[index].velY = GameConfigTables.unitStats[29];
                                                break;
                                            }
                                            GameEngine.activeUnits[index].velY = -GameConfigTables.unitStats[29];
                                            break;
                                        default:
                                            break;
                                    }
                                    GameEngine.activeUnits[index].velY = (GameEngine.activeUnits[index].velY << 8) * slowPercent / 100 / 100;
                                }
                                // Type 26 keeps its speed in params[2], so the same slow is
                                // applied there.
                                if (GameEngine.activeUnits[index].type == 26) {
                                    GameEngine.activeUnits[index].params[2] = (GameConfigTables.unitStats[24] << 8) / 100 * slowPercent / 100;
                                }
                                // Slow length in frames for this level; phase 1 tints the unit and
                                // stops types 32 and 38 from changing their hidden state.
                                GameEngine.activeUnits[index].params[0] = GameConfigTables.slowFrames[level];
                                GameEngine.activeUnits[index].phase = 1;
                            }
                        }
                        GameEngine.playSound(14);
                        return;
                    case 5:
                        for (int index = 0; index < GameEngine.activeCount; index++) {
                            int dist;
                            // Weapon 5 marks stealth units in range as revealed (params[2] 1) with
                            // this unit as owner, which types 32 and 38 test.
                            if (GameEngine.isStealth(GameEngine.activeUnits[index])
                                    && (dist = GameEngine.distance(posX - GameEngine.activeUnits[index].posX, posY - GameEngine.activeUnits[index].posY)) < attackRange()
                                    && dist < maxRange) {
                                GameEngine.activeUnits[index].owner = this;
                                GameEngine.activeUnits[index].params[2] = 1;
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Gives target a bubble, choosing its renderer by this unit's type (13 for type 1, 10 for type
     * 28, 12 otherwise), then sets its anim by this unit's type. If target already has a bubble,
     * only a type-5 caller goes on to set the anim.
     */
    private void showBubble(GameUnit target) {
        if (target != null && target.bubble == null) {
            target.bubble = new Sprite();
            switch (type) {
                case 1:
                    target.bubble.setRenderer(GameEngine.renderers[13]);
                    break;
                case 28:
                    target.bubble.setRenderer(GameEngine.renderers[10]);
                    break;
                default:
                    target.bubble.setRenderer(GameEngine.renderers[12]);
                    break;
            }
        } else if (type != 5) {
            return;
        }
        switch (type) {
            case 1:
                // Type 1 starts anim 24 exactly 5 below the alarm limit and anim 0 exactly 15
                // below, unless the matching body anim is already showing.
                if (GameEngine.alarmLevel == target.hp - 5 && target.sprite.getAnim() != 6) {
                    target.bubble.setAnim(24, 1);
                    return;
                }
                if (GameEngine.alarmLevel == target.hp - 15 && target.sprite.getAnim() != 5) {
                    target.bubble.setAnim(0, 1);
                    return;
                }
                break;
            case 5:
                // Type 5 restarts anim 1 with 10 loops when finished; on a renderer-12 bubble this
                // is what update treats as ongoing damage.
                if (target.bubble.isAnimDone()) {
                    target.bubble.setAnim(1, 10);
                    return;
                }
                break;
            case 7:
                return;
            case 9:
                target.bubble.setAnim(6, 1);
                return;
            case 28:
                if (target.bubble.isAnimDone()) {
                    target.bubble.setAnim(47, -1);
                }
                break;
            case 38:
                // Type 38 marking another unit uses anim 4; marking itself falls through to the
                // type-32 anim.
                if (target.type != 38) {
                    target.bubble.setAnim(4, 1);
                    return;
                }
                // falls through
            case 32:
                if (target.bubble.isAnimDone()) {
                    target.bubble.setAnim(3, 2);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the bubble a third of the unit's frame-0 height above it, 20 px higher for renderer-10
     * bubbles, and drops it when its anim ends; type-26 bubbles are never drawn and so never
     * dropped here.
     */
    private static void drawBubble(GameUnit unit) {
        int bubbleY = unit.screenY - unit.sprite.getRenderer().getFrameHeight(0) / 3;
        if (unit.type == 26)
            return;
        if (unit.bubble.getRenderer() == GameEngine.renderers[10])
            bubbleY -= 20;
        unit.bubble.setPosition(unit.screenX, bubbleY);
        unit.bubble.draw();
        if (unit.bubble.isAnimDone()) {
            unit.bubble = null;
        }
    }

    /**
     * The type-0 companion built by spawnWith, marked by params[0] 1.
     */
    public final boolean isDoor() {
        return type == 0 && this.params[0] == 1;
    }

    /**
     * State machine for types 5, 7, 8, 9, 29 and 36: 0 finds a target, 2 turns toward it one
     * direction per frame, 3 fires during the anim, 1 cools down, then back to 0.
     */
    private void updateDefender() {
        // Except for weapon 5, a claimed unit (params[5] 1) idles in mode 0 with 0x100 cleared, so
        // it keeps updating while paused; otherwise 0x100 is set and pause freezes it.
        if (weaponType != 5)
        {
            if (this.params[5] == 1)
            {
                this.mode = 0;
                this.flags &= ~0x100;
                return;
            }
            if ((this.flags & 0x100) == 0)
            {
                this.flags |= 0x100;
            }
        }
        switch (this.mode)
        {
        case 0:
            if (this.attackTarget == null)
            {
                this.attackTarget = findTargetInRange(this, attackRange());
            }
            if (this.attackTarget != null)
            {
                this.mode = 2;
                this.timer = 0;
                return;
            }
            break;
        case 1:
            this.timer += GameManager.frameTime;
            // Cooldown from unitCosts[weaponType + 180], divided by gameSpeed.
            if (this.timer >= GameConfigTables.unitCosts[this.weaponType + 180] / GameEngine.gameSpeed)
            {
                this.mode = 0;
                this.timer = 0;
                return;
            }
            break;
        case 2:
        {
            // Weapons 0, 3 and 5 also fire on every turning frame.
            if (this.weaponType == 3 || this.weaponType == 0 || this.weaponType == 5)
            {
                attack();
            }
            // facing becomes the 16-way direction to the target and slotIndex restarts from the
            // previous facing.
            this.prevSlot = facing;
            this.facing = directionTo(this.attackTarget, 16);
            this.slotIndex = prevSlot;
            int from = prevSlot;
            int to = facing;
            // turn the shorter way round the 16 directions
            this.moved = (to > from ? to - from : to - from + 16) < (from > to ? from - to : from - to + 16);
            // e.g. from 14 to 2: counting up gives 2 - 14 + 16 = 4, counting down 14 - 2 = 12, so
            // moved is true and slotIndex steps 14, 15, 0, 1, 2.
            boolean arrived;
            if (this.slotIndex == this.facing)
            {
                arrived = true;
            }
            else
            {
                this.slotIndex += this.moved ? 1 : -1;
                // Keeps slotIndex in 0..15 after stepping past either end.
                this.slotIndex = this.slotIndex < 0 ? this.slotIndex + 16 : this.slotIndex % 16;
                arrived = this.slotIndex == this.facing;
            }
            if (arrived)
            {
                // A type-12 target waiting after a tunnel move is dropped.
                if (this.attackTarget.type == 12 && this.attackTarget.params[2] > 0)
                {
                    this.attackTarget = null;
                    this.mode = 0;
                    this.timer = 0;
                    return;
                }
                this.prevSlot = -1;
                // Weapon 1 gives up on a target that is gone, flagged 0x40 or dead before firing.
                if (this.weaponType == 1 && (this.attackTarget == null || (this.attackTarget.flags & 0x40) != 0 || this.attackTarget.hp <= 0))
                {
                    this.mode = 0;
                    this.params[4] = 0;
                    this.timer = 0;
                    this.attackTarget = null;
                    return;
                }
                // Mode 3 starts with shot count 0 and the firing anim.
                this.mode = 3;
                this.params[4] = 0;
                this.animate();
                this.timer = 0;
                return;
            }
            this.timer += GameManager.frameTime;
            return;
        }
        case 3:
        {
            boolean fire = false;
            boolean instant = false;
            // Weapons 0, 3 and 5 fire every frame of mode 3; weapon 1 fires on each frame listed
            // in shotFrames[level], counting shots in params[4]; weapons 2 and 4 fire once when
            // the frame equals unitCosts[weaponType + 186].
            if (this.weaponType != 3 && this.weaponType != 0 && this.weaponType != 5)
            {
                if (this.weaponType == 1)
                {
                    if (this.params[4] < GameConfigTables.shotFrames[this.level].length && this.sprite.getFrame() == GameConfigTables.shotFrames[this.level][this.params[4]])
                    {
                        fire = true;
                    }
                }
                else if (this.params[4] == 0 && this.sprite.getFrame() == GameConfigTables.unitCosts[this.weaponType + 186])
                {
                    fire = true;
                    this.params[4] = 1;
                }
            }
            else
            {
                fire = true;
            }
            if (fire)
            {
                attack();
            }
            if (this.weaponType == 1 && fire)
            {
                this.params[4]++;
            }
            // Weapon 0 ends mode 3 after one frame instead of waiting for the anim.
            if (this.weaponType == 0)
            {
                instant = true;
            }
            if (!this.sprite.isAnimDone() && !instant)
            {
                this.timer += GameManager.frameTime;
                break;
            }
            this.params[4] = 0;
            // The target is kept only while in range, alive, not 0x40 and still 0x80.
            if (this.attackTarget != null && (attackRange() < GameEngine.distance(this.posX - this.attackTarget.posX, this.posY - this.attackTarget.posY)
                    || this.attackTarget.hp <= 0 || (this.attackTarget.flags & 0x40) != 0 || (this.attackTarget.flags & 0x80) == 0))
            {
                this.attackTarget = null;
            }
            this.mode = 1;
            this.timer = 0;
            return;
        }
        default:
            break;
        }
    }

    /**
     * Type-15 shell: mode 0 flies along the three-point arc in params and, when time is up, mode 1
     * plays anim 23 and on its frame 1 damages every 0x80 unit, unless fired by a type 35, which
     * raises the alarm on landing instead.
     */
    private void updateShell()
    {
        switch (mode) {
            case 0:
                timer += GameManager.frameTime;
                if (attackTarget != null && attackTarget.hp > 0) {
                    // Flight lasts 375 ms, or 1500 ms against a type-1 target.
                    int duration = 375;
                    if (attackTarget.type == 1) {
                        duration = 1500;
                    }
                    if (timer >= duration) {
                        mode = 1;
                        setFrame(23, 1);
                        layer = 0;
                        timer = 0;
                        if (owner.type == 35) {
                            raiseAlarm();
                        }
                        return;
                    }
                    // Progress in 1/256 steps, e.g. timer 150 of 375 gives 102.
                    int progress = (timer << 8) / duration;
                    GameManager.interpolate(params[0], params[1], params[2], params[3], params[4], params[5], progress);
                    posX = GameManager.interpX << 8;
                    posY = GameManager.interpY << 8;
                    return;
                }
                // A target that died mid-flight cancels the shell.
                attackTarget = null;
                GameEngine.removeUnit(this);
                return;
            case 1:
                // Damage has no distance test: every 0x80 active unit is hit, once per frame that
                // frame 1 shows.
                if (sprite.getFrame() == 1 && owner.type != 35) {
                    for (int index = 0; index < GameEngine.activeCount; index++) {
                        if ((GameEngine.activeUnits[index].flags & 0x80) != 0) {
                            applyDamage(GameEngine.activeUnits[index], owner, false, 1);
                        }
                    }
                }
                if (sprite.isAnimDone()) {
                    GameEngine.removeUnit(this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Lowers target.hp by attacker.params[3] times a percent, divided by divisor, and starts the
     * bar timer. reduced keeps one tenth of the result.
     */
    private static void applyDamage(GameUnit target, GameUnit attacker, boolean reduced, int divisor)
    {
        int percent = 100;
        switch (target.type)
        {
        case 12:
            if (target.sprite.getRenderer() == GameEngine.renderers[25])
                return;
            // Each enemy kind has six percents, one per attacker weapon; rows start at 120 and
            // step 6 by kind.
            percent = GameConfigTables.unitCosts[attacker.weaponType + 120];
            break;
        case 13:
            percent = GameConfigTables.unitCosts[attacker.weaponType + 126];
            break;
        case 20:
            percent = GameConfigTables.unitCosts[attacker.weaponType + 132];
            break;
        case 24:
            percent = GameConfigTables.unitCosts[attacker.weaponType + 138];
            break;
        case 26:
            percent = GameConfigTables.unitCosts[attacker.weaponType + 144];
            break;
        case 32:
            percent = GameConfigTables.unitCosts[attacker.weaponType + 150];
            break;
        case 34:
            percent = GameConfigTables.unitCosts[attacker.weaponType + 156];
            break;
        case 35:
            percent = GameConfigTables.unitCosts[attacker.weaponType + 162];
            break;
        case 38:
            percent = GameConfigTables.unitCosts[attacker.weaponType + 168];
            break;
        case 42:
            percent = GameConfigTables.unitCosts[attacker.weaponType + 174];
            break;
        default:
            break;
        }
        // Weapon 0 scales with gameSpeed; weapon 3 gains 30 points when gameSpeed is not 1.
        if (attacker.weaponType == 0)
        {
            percent *= GameEngine.gameSpeed;
        }
        if (attacker.weaponType == 3)
        {
            percent += GameEngine.gameSpeed == 1 ? 0 : 30;
        }
        // e.g. params[3] 40, percent 150, divisor 1: 40 * 150 / 100 = 60 hp; reduced gives 60 * 10
        // / 100 = 6; divisor 2 gives 30.
        int scaled = percent / divisor;
        if (reduced)
            target.hp -= attacker.params[3] * scaled / 100 * 10 / 100;
        else
            target.hp -= attacker.params[3] * scaled / 100;
        // Shows the health bar for 5000 ms of frame time.
        target.params[1] = 5000;
    }

    /**
     * Acts only for a type-37 unit without 0x2000 on anim 23 or 24: mode 0 draws a wait with
     * random(2000, 6000), mode 1 counts it down and then shows anim params[1] in mode 3.
     */
    private void updateTimer()
    {
        if ((this.flags & 0x2000) != 0)
            return;
        if (this.type != 37)
            return;
        if (sprite.getAnim() != 23 && sprite.getAnim() != 24)
            return;
        switch (mode) {
        case 0:
            timer = GameManager.random(2000, 6000);
            mode = 1;
            return;
        case 1:
            timer -= GameManager.frameTime;
            if (timer < 0)
            {
                mode = 3;
                setFrame(params[1], -1);
                return;
            }
            break;
        case 2:
            if (sprite.getAnim() == params[1] && sprite.isAnimDone()) {
                timer = 0;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Type 41 on anims 13..16; these are moved by updateRetreat and exempt from removal in
     * updateState.
     */
    private boolean isDefenderType()
    {
        if (this.type != 41)
            return false;
        if (params[0] != 13 && params[0] != 14 && params[0] != 15 && params[0] != 16)
            return false;
        return true;
    }

    /**
     * Mode 0 waits random(2666, 8000) plus params[3] seconds, mode 1 then starts ticking and
     * drifts left for random(4000, 12000) ms, mode 2 then plays anim params[0] + 4 once, and mode
     * 3 removes the unit when it ends.
     */
    private void updateRetreat()
    {
        if ((this.flags & 0x2000) != 0)
            return;
        if (!isDefenderType())
            return;
        switch (mode) {
        case 0:
            timer = GameManager.random(2666, 8000);
            timer += params[3] * 1000;
            mode = 1;
            return;
        case 1:
            timer -= GameManager.frameTime;
            if (timer < 0) {
                mode = 2;
                flags &= ~0x4000;
                timer = GameManager.random(4000, 12000);
                // Leftward drift of random(128, 256), i.e. around half to one pixel per frame.
                velX = -GameManager.random(128, 256);
                velY = 0;
                return;
            }
            break;
        case 2:
            timer -= GameManager.frameTime;
            if (timer < 0) {
                mode = 3;
                setFrame(params[0] + 4, 1);
                return;
            }
            break;
        case 3:
            if (sprite.isAnimDone()) {
                GameEngine.removeUnit(this);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Mirrors the shared state for its kind (A, B or C for params[0] 0, 1, 2): state 0 anim 0, 1
     * anim 1, 2 anim 2. Kinds 0 and 2 in state 1 clear the selection and in state 2 clear mine and
     * bomb counts.
     */
    private void updateBuilding()
    {
        switch (params[0]) {
        case 0:
            if (GameEngine.buildingStateA == 0) {
                if (sprite.getAnim() != 0) {
                    setFrame(0, -1);
                }
                break;
            }
            if (GameEngine.buildingStateA == 1) {
                setSelection(true, false);
                if (sprite.getAnim() != 1) {
                    setFrame(1, -1);
                }
                break;
            }
            if (GameEngine.buildingStateA == 2) {
                setSelection(false, true);
                // Kind 0 re-picks when the chosen unit is gone, flagged 0x40 or no longer has
                // params[5] 1: the first active unit in allUnits meeting those conditions.
                if (selected == null || (selected.flags & 0x40) != 0 || selected.params[5] != 1) {
                    for (int index = 0; index < GameEngine.allUnitCount; index++) {
                        if (GameEngine.isActive(GameEngine.allUnits[index]) && (GameEngine.allUnits[index].flags & 0x40) == 0 && GameEngine.allUnits[index].params[5] != 1) {
                            selected = GameEngine.allUnits[index];
                            showBubble(selected);
                            break;
                        }
                    }
                }
                // When slot 0 is chosen, the picked unit gets a type-17 effect and order 2, and
                // the selection ends.
                if (GameEngine.selectActive && GameEngine.selectedSlot == 0) {
                    if (selected != null) {
                        spawnFor(17, selected.gridIndex(), this, 0);
                        GameEngine.issueOrder(2, selected);
                    }
                    setSelection(true, false);
                }
                if (sprite.getAnim() != 2) {
                    setFrame(2, -1);
                }
            }
            break;
        case 1:
            if (GameEngine.buildingStateB == 0) {
                if (sprite.getAnim() != 0) {
                    setFrame(0, -1);
                }
                break;
            }
            if (GameEngine.buildingStateB == 1) {
                if (sprite.getAnim() != 1) {
                    setFrame(1, -1);
                }
                break;
            }
            if (GameEngine.buildingStateB == 2 && sprite.getAnim() != 2) {
                setFrame(2, -1);
            }
            break;
        case 2:
            if (GameEngine.buildingStateC == 0) {
                if (sprite.getAnim() != 0) {
                    setFrame(0, -1);
                }
                break;
            }
            if (GameEngine.buildingStateC == 1) {
                setSelection(true, false);
                if (sprite.getAnim() != 1) {
                    setFrame(1, -1);
                }
                break;
            }
            if (GameEngine.buildingStateC == 2) {
                setSelection(false, true);
                // Kind 2 on slot 0 marks an empty tile 2 and spawns a type-17 effect there.
                if (GameEngine.selectActive && GameEngine.selectedSlot == 0) {
                    int tile;
                    // pick a random empty tile
                    for (tile = 0; GameEngine.tileTypes[tile] != 0; tile = GameManager.random(1, GameEngine.tileTypes.length)) {
                    }
                    // Tile 0 is tried first, then random(1, length) until a type-0 tile turns up.
                    GameEngine.tileTypes[tile] = 2;
                    spawnFor(17, tile, this, 0);
                    setSelection(true, false);
                }
                if (sprite.getAnim() != 2) {
                    setFrame(2, -1);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * clearSelected drops the selected unit and its bubble and resets selectActive and
     * selectedSlot; clearMinesAndBomb zeroes both counts.
     */
    public static void setSelection(boolean clearSelected, boolean clearMinesAndBomb) {
        if (clearSelected) {
            if (selected != null) {
                selected.bubble = null;
                selected = null;
            }
            GameEngine.selectActive = false;
            GameEngine.selectedSlot = -1;
        }

        if (clearMinesAndBomb) {
            GameEngine.mineCount = 0;
            GameEngine.bombCount = 0;
        }
    }

    private void updateMine()
    {
        switch (mode) {
            case 0:
                // Mode 0 arms when a living ground enemy overlaps its bounds and plays anim 6.
                for (int index = 0; index < GameEngine.activeCount; index++) {
                    if (GameEngine.activeUnits[index].isEnemy() && GameEngine.activeUnits[index].hp > 0 && !GameEngine.isAirborne(GameEngine.activeUnits[index]) && boxesOverlap(bounds, GameEngine.activeUnits[index].bounds)) {
                        mode = 3;
                        sprite.setAnim(6, 1);
                    }
                }
                break;
            case 3:
                if (sprite.isAnimDone()) {
                    // When that anim ends, every living ground enemy within 24 px (6144) dies, the
                    // tile returns to its base type and a type-2 effect is spawned.
                    for (int index = 0; index < GameEngine.activeCount; index++) {
                        if (GameEngine.activeUnits[index].isEnemy() && GameEngine.activeUnits[index].hp > 0 && !GameEngine.isAirborne(GameEngine.activeUnits[index])
                                && GameEngine.distance(posX - GameEngine.activeUnits[index].posX, posY - GameEngine.activeUnits[index].posY) < 6144) {
                            GameEngine.activeUnits[index].hp = 0;
                        }
                    }
                    GameEngine.tileTypes[gridIndex()] = GameEngine.baseTiles[gridIndex()];
                    GameEngine.removeUnit(this);
                    spawnAt(2, posX, posY, this);
                }
                break;
            default:
                break;
        }
    }

    // bounds of the connected area of type-8 tiles around this unit
    private void computeBounds()
    {
        if (groupBounds == null)
            return;
        if (GameEngine.tileTypes[gridIndex()] != 8)
            return;

        // Scans left and right along the unit's row, then up from the found left column and down
        // from the found right column; a start tile not of type 8 leaves groupBounds unchanged.
        int cellX = gridX();
        int cellY = gridY();
        int minX = cellX;
        int maxX = cellX;
        int minY = cellY;
        int maxY = cellY;

        for (; minX - 1 >= 0; minX--) {
            if (GameEngine.tileTypes[minX - 1 + cellY * GameEngine.mapWidth] != 8) break;
        }
        for (; minY - 1 >= 0; minY--) {
            if (GameEngine.tileTypes[minX + (minY - 1) * GameEngine.mapWidth] != 8) break;
        }
        for (; maxX + 1 <= GameEngine.mapWidth - 1; maxX++) {
            if (GameEngine.tileTypes[maxX + 1 + cellY * GameEngine.mapWidth] != 8) break;
        }
        for (; maxY + 1 <= GameEngine.mapHeight - 1; maxY++) {
            if (GameEngine.tileTypes[maxX + (maxY + 1) * GameEngine.mapWidth] != 8) break;
        }

        // Converted to inclusive pixels, e.g. columns 3..7 give x 72..191.
        groupBounds[0] = minX * 24;
        groupBounds[1] = minY * 24;
        groupBounds[2] = (maxX + 1) * 24 - 1;
        groupBounds[3] = (maxY + 1) * 24 - 1;
    }

    /**
     * A 50x35 box 20..55 px below the unit, moved 24 px down for size 1 or 24 px right for size 2.
     */
    private void layoutSlots()
    {
        if (slotBounds == null)
            return;
        slotBounds[0] = (posX >> 8) - 25;
        slotBounds[1] = (posY >> 8) + 20;
        slotBounds[2] = (posX >> 8) + 25;
        slotBounds[3] = (posY >> 8) + 55;
        if (params[8] == 1) {
            slotBounds[1] += 24;
            slotBounds[3] += 24;
            return;
        }
        if (params[8] == 2) {
            slotBounds[0] += 24;
            slotBounds[2] += 24;
        }
    }

    /**
     * Only while this unit is GameEngine.dragUnit: in mode 10 it moves by the drag offset from
     * params[9]/params[10] one axis at a time, refusing an axis when any leading corner would
     * leave its type-8 region, and carries its slots along.
     */
    private void updateCollider()
    {
        int newX = posX >> 8;
        int newY = posY >> 8;
        boolean blockedX = false;
        boolean blockedY = false;
        if (GameEngine.dragUnit == this) {
            if (type == 40) {
                // Corners are inset by one pixel so edge pixels test the unit's own cells, not the
                // neighbours.
                gridCorners[0][0] = (posX >> 8) - 24 + 1;
                gridCorners[0][1] = (posY >> 8) - 24 + 1;
                gridCorners[1][0] = (posX >> 8) - 24 + 1;
                gridCorners[1][1] = (posY >> 8) + 24 - 1;
                gridCorners[2][0] = (posX >> 8) + 24 - 1;
                gridCorners[2][1] = (posY >> 8) + 24 - 1;
                gridCorners[3][0] = (posX >> 8) + 24 - 1;
                gridCorners[3][1] = (posY >> 8) - 24 + 1;
                // Size 1 extends the bottom edge 24 px; size 2 extends the right edge 48 px.
                if (params[8] == 1) {
                    gridCorners[1][1] += 24;
                    gridCorners[2][1] += 24;
                } else if (params[8] == 2) {
                    gridCorners[2][0] += 48;
                    gridCorners[3][0] += 48;
                }
            }
            if (GameEngine.playerUnit.mode == 10) {
                int dragX = GameEngine.dragCurrentX - GameEngine.dragStartX;
                int dragY = GameEngine.dragCurrentY - GameEngine.dragStartY;
                // Drag offset is measured from the drag start, so the target position does not
                // drift.
                int x = params[9] + dragX;
                int y = params[10] + dragY;
                int left = x - 24;
                int right = x + 24;
                int top = y - 24;
                int bottom = y + 24;
                if (params[8] == 1) {
                    bottom += 24;
                } else if (params[8] == 2) {
                    right += 48;
                }
                // x is refused if a left or right corner at the new x is blocked; y likewise for
                // top and bottom.
                if (isBlockedCell(left, gridCorners[0][1], this) || isBlockedCell(left, gridCorners[1][1], this) || isBlockedCell(right, gridCorners[2][1], this)
                        || isBlockedCell(right, gridCorners[3][1], this)) {
                    blockedX = true;
                }
                if (isBlockedCell(gridCorners[0][0], top, this) || isBlockedCell(gridCorners[1][0], bottom, this) || isBlockedCell(gridCorners[2][0], bottom, this)
                        || isBlockedCell(gridCorners[3][0], top, this)) {
                    blockedY = true;
                }
                if (!blockedX) {
                    newX = x;
                }
                if (!blockedY) {
                    newY = y;
                }
                posX = newX << 8;
                posY = newY << 8;
                // Slots move only when at least one axis moved, each half a tile (3072) off the
                // corner point.
                if (!blockedX || !blockedY) {
                    if (slots[0] != null) {
                        slots[0].posX = posX - 3072;
                        slots[0].posY = posY - 3072;
                    }
                    if (slots[1] != null) {
                        slots[1].posX = posX - 3072;
                        slots[1].posY = posY + 3072;
                    }
                    if (slots[2] != null) {
                        slots[2].posX = posX + 3072;
                        slots[2].posY = posY + 3072;
                    }
                    if (slots[3] != null) {
                        slots[3].posX = posX + 3072;
                        slots[3].posY = posY - 3072;
                    }
                    if (params[8] == 1) {
                        if (slots[4] != null) {
                            slots[4].posX = posX - 3072;
                            slots[4].posY = posY + 3072 + 6144;
                        }
                        if (slots[5] != null) {
                            slots[5].posX = posX + 3072;
                            slots[5].posY = posY + 3072 + 6144;
                        }
                    } else if (params[8] == 2) {
                        if (slots[4] != null) {
                            slots[4].posX = posX + 3072 + 6144;
                            slots[4].posY = posY - 3072;
                        }
                        if (slots[5] != null) {
                            slots[5].posX = posX + 3072 + 6144;
                            slots[5].posY = posY + 3072;
                        }
                        if (slots[6] != null) {
                            slots[6].posX = posX + 3072 + 12288;
                            slots[6].posY = posY - 3072;
                        }
                        if (slots[7] != null) {
                            slots[7].posX = posX + 3072 + 12288;
                            slots[7].posY = posY + 3072;
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts each cluster back at its record position, recomputes its region, empties every slot for
     * its size and re-marks its tiles as free through snapToGrid.
     */
    public static void resetClusters()
    {
        for (int i = 0; i < GameEngine.clusterCount; i++) {
            if (GameEngine.clusters[i] != null) {
                GameEngine.clusters[i].posX = GameEngine.clusters[i].params[14] << 8;
                GameEngine.clusters[i].posY = GameEngine.clusters[i].params[15] << 8;
                GameEngine.clusters[i].computeBounds();
                switch (GameEngine.clusters[i].params[8]) {
                    case 0:
                        for (int k = 0; k < 4; k++) {
                            GameEngine.clusters[i].slots[k] = null;
                        }
                        break;
                    case 1:
                        for (int k = 0; k < 6; k++) {
                            GameEngine.clusters[i].slots[k] = null;
                        }
                        break;
                    case 2:
                        for (int k = 0; k < 8; k++) {
                            GameEngine.clusters[i].slots[k] = null;
                        }
                        break;
                    default:
                        break;
                }
                GameEngine.clusters[i].layoutSlots();
                GameEngine.clusters[i].snapToGrid();
            }
        }
    }

    /**
     * Removes every type-6 unit in allUnits.
     */
    public static void removeMissiles()
    {
        for (int i = 0; i < GameEngine.allUnitCount; i++) {
            if (GameEngine.allUnits[i].type == 6) {
                GameEngine.removeUnit(GameEngine.allUnits[i]);
            }
        }
    }

    /**
     * Puts each active unit whose params[6] equals a cluster's groupId into that cluster's slot
     * params[7], then snaps the cluster so the slots move onto it and their tiles are marked 4.
     */
    public static void attachSlots()
    {
        for (int i = 0; i < GameEngine.clusterCount; i++) {
            for (int j = 0; j < GameEngine.allUnitCount; j++) {
                if (GameEngine.isActive(GameEngine.allUnits[j]) && GameEngine.allUnits[j].params[6] == GameEngine.clusters[i].groupId) {
                    GameEngine.clusters[i].slots[GameEngine.allUnits[j].params[7]] = GameEngine.allUnits[j];
                }
            }
            GameEngine.clusters[i].snapToGrid();
        }
    }

    /**
     * A point is free only inside the cluster's groupBounds on a tile of type 8 or 1; for a
     * non-cluster everything is blocked.
     */
    private static boolean isBlockedCell(int x, int y, GameUnit cluster)
    {
        if (cluster.type != 40) {
            return true;
        }
        if (x >= cluster.groupBounds[0] && x <= cluster.groupBounds[2] && y >= cluster.groupBounds[1] && y <= cluster.groupBounds[3]) {
            if (GameEngine.tileTypes[gridIndexOf(x, y)] != 8 && GameEngine.tileTypes[gridIndexOf(x, y)] != 1) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Moves to the tile corner nearest the position, e.g. pixel (40, 10): tile (1, 0), centre (36,
     * 12), x at or past and y before it, so (48, 0). Then params[0..3] take the four tiles around
     * that corner (top-left, bottom-left, bottom-right, top-right) and params[4..7] the extra
     * tiles for sizes 1 and 2; each tile becomes 4 when its slot is filled, else 1, and filled
     * slots are placed on their tile centres.
     */
    public final void snapToGrid()
    {
        int x = posX >> 8;
        int y = posY >> 8;
        int centerX = gridX() * 24 + 12;
        int centerY = gridY() * 24 + 12;
        if (posX >> 8 < centerX && posY >> 8 < centerY) {
            x = gridX() * 24;
            y = gridY() * 24;
        } else if (posX >> 8 >= centerX && posY >> 8 < centerY) {
            x = gridX() * 24 + 24;
            y = gridY() * 24;
        } else if (posX >> 8 >= centerX && posY >> 8 >= centerY) {
            x = gridX() * 24 + 24;
            y = gridY() * 24 + 24;
        } else if (posX >> 8 < centerX && posY >> 8 >= centerY) {
            x = gridX() * 24;
            y = gridY() * 24 + 24;
        }
        posX = x << 8;
        posY = y << 8;
        params[0] = gridIndexOf((posX >> 8) - 24, (posY >> 8) - 24);
        params[1] = gridIndexOf((posX >> 8) - 24, posY >> 8);
        params[2] = gridIndexOf(posX >> 8, posY >> 8);
        params[3] = gridIndexOf(posX >> 8, (posY >> 8) - 24);
        if (params[8] == 1) {
            params[4] = gridIndexOf((posX >> 8) - 24, (posY >> 8) + 24);
            params[5] = gridIndexOf(posX >> 8, (posY >> 8) + 24);
        } else if (params[8] == 2) {
            params[4] = gridIndexOf((posX >> 8) + 24, (posY >> 8) - 24);
            params[5] = gridIndexOf((posX >> 8) + 24, posY >> 8);
            params[6] = gridIndexOf((posX >> 8) + 48, (posY >> 8) - 24);
            params[7] = gridIndexOf((posX >> 8) + 48, posY >> 8);
        }
        if (slots[0] == null) {
            GameEngine.tileTypes[params[0]] = 1;
        } else {
            slots[0].posX = posX - 3072;
            slots[0].posY = posY - 3072;
            GameEngine.tileTypes[params[0]] = 4;
        }
        if (slots[1] == null) {
            GameEngine.tileTypes[params[1]] = 1;
        } else {
            slots[1].posX = posX - 3072;
            slots[1].posY = posY + 3072;
            GameEngine.tileTypes[params[1]] = 4;
        }
        if (slots[2] == null) {
            GameEngine.tileTypes[params[2]] = 1;
        } else {
            slots[2].posX = posX + 3072;
            slots[2].posY = posY + 3072;
            GameEngine.tileTypes[params[2]] = 4;
        }
        if (slots[3] == null) {
            GameEngine.tileTypes[params[3]] = 1;
        } else {
            slots[3].posX = posX + 3072;
            slots[3].posY = posY - 3072;
            GameEngine.tileTypes[params[3]] = 4;
        }
        if (params[8] == 1 || params[8] == 2) {
            if (slots[4] == null) {
                GameEngine.tileTypes[params[4]] = 1;
            } else {
                if (params[8] == 1) {
                    slots[4].posX = posX - 3072;
                    slots[4].posY = posY - 3072 + 12288;
                } else if (params[8] == 2) {
                    slots[4].posX = posX + 3072 + 6144;
                    slots[4].posY = posY - 3072;
                }
                GameEngine.tileTypes[params[4]] = 4;
            }
            if (slots[5] == null) {
                GameEngine.tileTypes[params[5]] = 1;
            } else {
                if (params[8] == 1) {
                    slots[5].posX = posX + 3072;
                    slots[5].posY = posY - 3072 + 12288;
                } else if (params[8] == 2) {
                    slots[5].posX = posX + 3072 + 6144;
                    slots[5].posY = posY + 3072;
                }
                GameEngine.tileTypes[params[5]] = 4;
            }
        }
        if (params[8] == 2) {
            if (slots[6] == null) {
                GameEngine.tileTypes[params[6]] = 1;
            } else {
                slots[6].posX = posX + 3072 + 12288;
                slots[6].posY = posY - 3072;
                GameEngine.tileTypes[params[6]] = 4;
            }
            if (slots[7] == null) {
                GameEngine.tileTypes[params[7]] = 1;
                return;
            }
            slots[7].posX = posX + 3072 + 12288;
            slots[7].posY = posY + 3072;
            GameEngine.tileTypes[params[7]] = 4;
        }
    }

    /**
     * Range in shifted pixels, set from unitCosts at spawn; other types have 0, so
     * findTargetInRange finds nothing for them.
     */
    private int attackRange()
    {
        switch (type) {
            case 5:
            case 7:
            case 8:
            case 9:
            case 29:
            case 36:
                return params[0];
            default:
                return 0;
        }
    }

    public static GameUnit createUnit(int type)
    {
        created = new GameUnit();
        created.type = type;
        switch (type) {
            case 201:
            case 203:
            case 205:
            case 207:
                // Types 201..208 get 0x418 and a negative layer, -3 for odd and -2 for even.
                created.flags |= 0x418;
                created.layer = -3;
                break;
            case 202:
            case 204:
            case 206:
            case 208:
                created.flags |= 0x418;
                created.layer = -2;
                break;
            default:
                break;
        }
        GameEngine.registerUnit(created);
        return created;
    }

    /**
     * Builds and registers a unit from a level record.
     */
    public static GameUnit fromData(short[] ss)
    {
        created = new GameUnit();
        created.configure(ss);
        GameEngine.registerUnit(created);
        return created;
    }

    /**
     * Applies wave scaling for waves 1..waveNum in order; each call multiplies enemyMaxHp again.
     */
    public static void updateAll(int waveNum)
    {
        for (int i = 1; i <= waveNum; ++i) applyWaveScale(i);
    }

    /**
     * start inclusive, end exclusive.
     */
    public static void updateRange(int start, int end)
    {
        for (; start < end; start++) applyWaveScale(start);
    }

    public static void applyCurrentWave()
    {
        applyWaveScale(WaveController.currentWave);
    }

    /**
     * Multiplies each enemyMaxHp entry by (unitStats[i + 10] + tier) / 100, then by the difficulty
     * percent, and by 105 / 100 more while building state B is 2. e.g. 200 hp, stat 100, tier 10,
     * difficulty 2: 200 * 110 / 100 = 220, then 231.
     */
    private static void applyWaveScale(int waveNum)
    {
        int diffMult;
        switch (GameEngine.difficultyLevel) {
            case 0:
                diffMult = 97;
                break;
            case 2:
                diffMult = 105;
                break;
            default:
                diffMult = 100;
                break;
        }

        // Tier is waveScales[waveNum / 10] below wave 30, then waveScales[3].
        int tierScale = waveNum < 30 ? GameEngine.waveScales[waveNum / 10] : GameEngine.waveScales[3];

        for (int i = 0; i < 10; ++i) {
            enemyMaxHp[i] = enemyMaxHp[i] * (GameConfigTables.unitStats[i + 10] + tierScale) / 100;
            enemyMaxHp[i] = enemyMaxHp[i] * diffMult / 100;
            if (GameEngine.buildingStateB == 2) {
                enemyMaxHp[i] = enemyMaxHp[i] * 105 / 100;
            }
        }
    }

    /**
     * Type 0 makes a companion at owner's position (isDoor true); 21 builds a banner from box
     * {anim, side, first label, second label}; 41 builds a unit past the right map edge at a
     * random y with a random anim. Other types return null.
     */
    public static GameUnit spawnWith(int type, GameUnit owner, int[] box)
    {
        tmpUnit = null;
        switch (type)
        {
            case 0:
                if (owner != null)
                {
                    tmpUnit = new GameUnit();
                    tmpUnit.type = type;
                    tmpUnit.phase = 0;
                    tmpUnit.owner = owner;
                    tmpUnit.setRenderer(GameEngine.renderers[23]);
                    tmpUnit.setFrame(3, -1);
                    tmpUnit.params = new int[1];
                    tmpUnit.params[0] = 1;
                    tmpUnit.posX = owner.posX;
                    tmpUnit.posY = owner.posY;
                    tmpUnit.layer = 100;
                    GameEngine.registerUnit(tmpUnit);
                }
                break;
            case 21:
            {
                tmpUnit = new GameUnit();
                // Record: ss[6] 301 is the layer for the shared tail, and box[1..3] become
                // params[0..2].
                short[] ss = new short[]
                {
                    (short) type, -1, 0, 0, 0, (short) box[0], 301, (short) box[1], (short) box[2], (short) box[3]
                };
                tmpUnit.configure(ss);
                tmpUnit.flags |= 0xc;
                GameEngine.registerUnit(tmpUnit);
                break;
            }
            case 41:
            {
                tmpUnit = new GameUnit();
                // x is one tile past the map width; ss[7] 1 keeps bubble-layer drawing off and
                // ss[8] 0 adds no extra delay.
                int i = GameEngine.frameCounter % 3;
                short[] ss = new short[]
                {
                    (short) type, -1, (short) ((GameEngine.mapWidth + 1) * 24), (short) GameManager.random(spawnPositions[i][0], spawnPositions[i][1]), 0,
                    (short) spriteIds[GameManager.random(0, spriteIds.length)], -1, 1, 0
                };
                tmpUnit.configure(ss);
                tmpUnit.flags |= 0x4;
                GameEngine.registerUnit(tmpUnit);
                break;
            }
            default:
                break;
        }
        return tmpUnit;
    }

    /**
     * Spawns at the centre of a tile; linkX 65535 means the unit is not linked, otherwise
     * linkX/linkY become its params[6]/params[7] when spawned while loading.
     */
    public static GameUnit spawnAtTile(int type, int tileX, int tileY, int weaponType, int level, int linkX, int linkY)
    {
        int x = tileX * 24 + 12 << 8;
        int y = tileY * 24 + 12 << 8;
        if (linkX != 65535) {
            pendingTargetX = linkX;
            pendingTargetY = linkY;
        } else {
            pendingTargetX = -1;
            pendingTargetY = -1;
        }
        return spawnInternal(type, weaponType, x, y, null, null, level);
    }

    public static GameUnit spawnFor(int type, int tile, GameUnit owner, int weaponType)
    {
        // Tile index to tile-centre position, e.g. tile 45 with mapWidth 20 gives pixel (132, 60),
        // then shifted.
        return spawnInternal(type, weaponType, tile % GameEngine.mapWidth * 24 + 12 << 8, tile / GameEngine.mapWidth * 24 + 12 << 8, owner);
    }

    public static GameUnit spawnAt(int type, int x, int y, GameUnit owner)
    {
        return spawnInternal(type, 0, x, y, owner);
    }

    private static GameUnit spawnInternal(int type, int weaponType, int x, int y, GameUnit owner)
    {
        return spawnInternal(type, weaponType, x, y, owner, null, 0);
    }

    /**
     * Configures a unit at (x, y) from a short record (anim 0, layer 0), sets owner, specialises
     * it by type and registers it.
     */
    private static GameUnit spawnInternal(int type, int weaponType, int x, int y, GameUnit owner, GameUnit target, int level)
    {
        tmpSpawn = new GameUnit();
        short[] ss = new short[] {
            (short) type, -1, (short) (x >> 8), (short) (y >> 8), 0, 0, 0
        };
        tmpSpawn.configure(ss);
        tmpSpawn.owner = owner;
        switch (type)
        {
            case 2:
                tmpSpawn.layer = 202;
                switch (owner.type)
                {
                    case 38:
                        tmpSpawn.setFrame(2, 1);
                        break;
                    default:
                        tmpSpawn.setFrame(2, 1);
                        break;
                }
                tmpSpawn.flags |= 0x4;
                break;
            case 5:
            case 7:
            case 8:
            case 9:
            case 29:
            case 36:
                tmpSpawn.level = level;
                tmpSpawn.weaponType = weaponType;
                // Range is unitCosts[w + 6 * (8 + level)] shifted, damage unitCosts[w + 6 * (4 +
                // level)].
                tmpSpawn.params[0] = GameConfigTables.unitCosts[tmpSpawn.weaponType + 6 * (8 + tmpSpawn.level)] << 8;
                tmpSpawn.params[1] = 0;
                tmpSpawn.params[3] = GameConfigTables.unitCosts[tmpSpawn.weaponType + 6 * (4 + tmpSpawn.level)];
                switch (tmpSpawn.weaponType)
                {
                    case 0:
                        tmpSpawn.setFrame(0, 1);
                        tmpSpawn.slotIndex = 6;
                        break;
                    case 1:
                        tmpSpawn.setFrame(1, 1);
                        tmpSpawn.params[2] = 256;
                        tmpSpawn.slotIndex = 7;
                        break;
                    case 2:
                        tmpSpawn.setFrame(0, -1);
                        break;
                    case 3:
                        tmpSpawn.setFrame(0, -1);
                        tmpSpawn.facing = 6;
                        break;
                    case 4:
                        tmpSpawn.setFrame(0, -1);
                        break;
                    case 5:
                        tmpSpawn.setFrame(0, 1);
                        break;
                    default:
                        break;
                }
                tmpSpawn.layer = 200;
                tmpSpawn.flags |= 0x104;
                tmpSpawn.params[6] = -1;
                tmpSpawn.params[7] = -1;
                // While loading, a pending link goes into params[6]/params[7] for attachSlots;
                // otherwise its own tile is marked 4.
                if (GameEngine.loadingLevel)
                {
                    if (pendingTargetX != -1)
                    {
                        tmpSpawn.params[6] = pendingTargetX;
                        tmpSpawn.params[7] = pendingTargetY;
                        pendingTargetX = -1;
                        pendingTargetY = -1;
                        break;
                    }
                    GameEngine.tileTypes[tmpSpawn.gridIndex()] = 4;
                }
                break;
            case 6:
                tmpSpawn.setFrame(1, 1);
                tmpSpawn.layer = 300;
                tmpSpawn.flags |= 0x104;
                break;
            case 11:
                tmpSpawn.setRenderer(GameEngine.renderers[13]);
                tmpSpawn.sprite.setAnim(18, 1);
                tmpSpawn.layer = 300;
                break;
            case 12:
            case 13:
            case 24:
            case 32:
            case 34:
            case 35:
            case 38:
            case 42:
                // Enemies get 0x284 and the owner's level, so the owner must not be null here.
                tmpSpawn.flags |= 0x284;
                tmpSpawn.level = owner.level;
                switch (type)
                {
                case 12:
                    tmpSpawn.hp = enemyMaxHp[0];
                    break;
                case 13:
                    tmpSpawn.hp = enemyMaxHp[1];
                    break;
                case 24:
                    tmpSpawn.hp = enemyMaxHp[3];
                    break;
                case 32:
                    tmpSpawn.hp = enemyMaxHp[5];
                    break;
                case 34:
                {
                    tmpSpawn.hp = enemyMaxHp[6];
                    // Type 34 targets the first building whose own state is not yet 2, falling
                    // back to buildings[0].
                    tmpTarget = GameEngine.buildings[0];
                    int i = 0;
                    while (i < GameEngine.buildingCount)
                    {
                        if ((GameEngine.buildings[i].params[0] != 0 || GameEngine.buildingStateA == 2)
                            && (GameEngine.buildings[i].params[0] != 2 || GameEngine.buildingStateC == 2)
                            && (GameEngine.buildings[i].params[0] != 1 || GameEngine.buildingStateB == 2))
                        {
                            i++;
                            continue;
                        }
                        if (i != 0)
                            tmpTarget = GameEngine.buildings[i];
                        break;
                    }
                    target = tmpTarget;
                    break;
                }
                case 35:
                    tmpSpawn.hp = enemyMaxHp[7];
                    tmpSpawn.attackTarget = GameEngine.baseUnit;
                    break;
                case 38:
                    tmpSpawn.mode = 0;
                    tmpSpawn.hp = enemyMaxHp[8];
                    if (tmpSpawn.path == null)
                    {
                        tmpSpawn.path = new RouteFinder();
                    }
                    if (target == null)
                    {
                        target = findNearestTarget(tmpSpawn);
                    }
                    break;
                case 42:
                    tmpSpawn.hp = enemyMaxHp[9];
                    break;
                default:
                    break;
                }
                tmpSpawn.layer = 200;
                // For these types (type 12 only with no tunnels) each gate without a route gets
                // one to the base, and a unit spawned exactly on a gate reuses that gate's
                // RouteFinder.
                if (tmpSpawn.type == 13 || tmpSpawn.type == 12 && GameEngine.tunnelCount <= 0 || tmpSpawn.type == 32 || tmpSpawn.type == 24 || tmpSpawn.type == 35 || tmpSpawn.type == 42)
                {
                    for (int i = 0; i < GameEngine.gateCount; i++)
                    {
                        if (GameEngine.gates[i] != null && (GameEngine.gates[i].path == null || GameEngine.gates[i].path.pathFinder == null))
                        {
                            GameEngine.gates[i].path = new RouteFinder();
                            GameEngine.gates[i].goal = GameEngine.baseUnit;
                            GameEngine.gates[i].path.findRoute(GameEngine.gates[i].posX >> 8, GameEngine.gates[i].posY >> 8, GameEngine.gates[i].goal.posX >> 8, GameEngine.gates[i].goal.posY >> 8, GameEngine.gates[i]);
                        }
                    }
                    // share the route of a unit spawned at the same spot
                    for (int i = 0; i < GameEngine.gateCount; i++)
                    {
                        if (tmpSpawn.posX == GameEngine.gates[i].posX && tmpSpawn.posY == GameEngine.gates[i].posY)
                        {
                            tmpSpawn.path = GameEngine.gates[i].path;
                        }
                    }
                }
                // A type-20 owner starts the unit on renderer 25 without 0x280, and update routes
                // it later; 34 and 38 route to their target, the rest use planRoute.
                if (tmpSpawn.owner.type == 20)
                {
                    tmpSpawn.setRenderer(GameEngine.renderers[25]);
                    tmpSpawn.sprite.setAnim(8, 1);
                    tmpSpawn.flags &= ~0x280;
                }
                else if (tmpSpawn.type != 34 && tmpSpawn.type != 38)
                    planRoute(tmpSpawn);
                else
                    setRoute(tmpSpawn, target);

                // Types 32 and 38 start hidden (phase 2, no 0x80); type 34 starts with phase 2 but
                // stays targetable; others phase 0.
                if (tmpSpawn.type != 32 && tmpSpawn.type != 38)
                {
                    if (tmpSpawn.type == 34)
                    {
                        tmpSpawn.phase = 2;
                        break;
                    }
                    tmpSpawn.phase = 0;
                    break;
                }
                tmpSpawn.phase = 2;
                tmpSpawn.flags &= ~0x80;
                break;
            case 15:
                // A type-35 owner's shell uses anim 22, others anim 20 + level.
                if (owner.type == 35) tmpSpawn.setFrame(22, -1);
                else tmpSpawn.setFrame(20 + owner.level, -1);
                tmpSpawn.layer = 200;
                tmpSpawn.flags |= 0x4;
                break;
            case 17:
                tmpSpawn.flags |= 0x4;
                // An effect from a type-15 owner or a type-28 owner uses anim 23; others anim 0 on
                // layer 300.
                if (owner.type == 15)
                {
                    tmpSpawn.setFrame(23, 1);
                    tmpSpawn.layer = 0;
                    break;
                }
                if (owner.type == 28)
                {
                    tmpSpawn.setFrame(23, 1);
                    break;
                }
                tmpSpawn.layer = 300;
                tmpSpawn.setFrame(0, 1);
                break;
            case 19:
                if (tmpSpawn.owner.type != 20 && tmpSpawn.owner.type != 22)
                    tmpSpawn.setFrame(19, 1);
                else
                    tmpSpawn.setFrame(24, 1);
                tmpSpawn.layer = 300;
                tmpSpawn.flags |= 0x4;
                break;
            case 20:
            case 26:
            {
                // kind indexes enemyMaxHp and unitStats[kind + 20]: 2 for type 20, 4 for type 26.
                int kind = 4;
                tmpSpawn.flags |= 0x84;
                tmpSpawn.level = owner.level;
                tmpSpawn.layer = 201;
                tmpSpawn.posX = x;
                tmpSpawn.posY = y;

                if (owner.partner != null)
                {
                    tmpSpawn.posX = 0;
                }

                switch (type)
                {
                    case 20:
                        kind = 2;
                        tmpSpawn.facing = tmpSpawn.directionTo(GameEngine.baseUnit, 8);
                        tmpSpawn.setFrame(0 + tmpSpawn.facing, -1);
                        break;
                    case 26:
                        kind = 4;
                        tmpSpawn.facing = tmpSpawn.directionTo(GameEngine.baseUnit, 4);
                        tmpSpawn.setFrame(0 + tmpSpawn.facing, -1);
                        break;
                    default:
                        break;
                }

                tmpSpawn.hp = enemyMaxHp[kind];
                int speed = (GameConfigTables.unitStats[kind + 20] << 8) / 100;
                int aimX = GameEngine.baseUnit.posX;
                int aimY = GameEngine.baseUnit.posY - 10240;

                // The spawn velocity aims 40 px above the base without the gameSpeed factor update
                // applies from the next frame.
                tmpSpawn.velX = GameEngine.velocityX(speed, aimX - tmpSpawn.posX, aimY - tmpSpawn.posY);
                tmpSpawn.velY = GameEngine.velocityY(speed, aimX - tmpSpawn.posX, aimY - tmpSpawn.posY);

                if (type == 20)
                    tmpSpawn.params[2] = 0;

                GameEngine.playSound(23);
                break;
            }
            case 22:
                tmpSpawn.setFrame(9, 1);
                tmpSpawn.layer = 202;
                tmpSpawn.flags |= 0x4;
                break;
            case 27:
                // Registers in runners under the target's kind, so target must be given.
                GameEngine.runners[target.params[0]] = tmpSpawn;
                GameEngine.runnerCount++;
                tmpSpawn.flags |= 0x204;
                tmpSpawn.layer = 200;
                setRoute(tmpSpawn, target);
                break;
            case 28:
                if (tmpSpawn.layer == 0)
                    tmpSpawn.layer = 201;
                break;
            case 31:
                // Remains anim from the owner's anim plus an offset per owner type: 4 for 32, 8
                // for 35 (minus 4 while firing), 12 for 42, 0 otherwise.
                switch (owner.type)
                {
                    case 32:
                        tmpSpawn.setFrame(4 + owner.sprite.getAnim(), 1);
                        break;
                    case 35:
                        if (owner.params[2] == 1)
                        {
                            tmpSpawn.setFrame(8 + owner.sprite.getAnim() - 4, 1);
                            break;
                        }
                        tmpSpawn.setFrame(8 + owner.sprite.getAnim(), 1);
                        break;
                    case 42:
                        tmpSpawn.setFrame(12 + owner.sprite.getAnim(), 1);
                        break;
                    default:
                        tmpSpawn.setFrame(0 + owner.sprite.getAnim(), 1);
                        break;
                }
                tmpSpawn.layer = owner.layer;
                tmpSpawn.flags |= 0x4;
                break;
            case 39:
                // Marks the tile under a new type-39 unit as 2.
                GameEngine.tileTypes[gridIndexOf(x >> 8, y >> 8)] = 2;
                break;
            default:
                break;
        }
        GameEngine.registerUnit(tmpSpawn);
        return tmpSpawn;
    }

    /**
     * Finds the unit with the shortest route for a type-38 enemy and leaves that route in
     * unit.path; returns the base when none is reachable. Candidates are active, not 0x40,
     * unclaimed (params[5] 0) and unlinked (params[6] -1).
     */
    private static GameUnit findNearestTarget(GameUnit unit)
    {
        // Large starting best length so the first reachable candidate wins.
        int bestLength = 268435455;
        int bestIndex = -1;
        if (unit.path == null)
        {
            unit.path = new RouteFinder();
        }
        // baseTiles is copied because goal tiles are blocked below and must be restored
        // afterwards.
        byte[] savedTiles = new byte[GameEngine.baseTiles.length];
        System.arraycopy(GameEngine.baseTiles, 0, savedTiles, 0, GameEngine.baseTiles.length);
        // tiles already claimed by another unit are blocked while searching
        for (int i = 0; i < GameEngine.allUnitCount; i++)
        {
            if (GameEngine.allUnits[i].type == 38 && GameEngine.allUnits[i].mode == 1 && GameEngine.isActive(GameEngine.allUnits[i].goal))
            {
                GameEngine.baseTiles[GameEngine.allUnits[i].goal.gridIndex()] = -1;
            }
        }
        for (int i = 0; i < GameEngine.allUnitCount; i++)
        {
            if (GameEngine.isActive(GameEngine.allUnits[i]) && (GameEngine.allUnits[i].flags & 0x40) == 0 && GameEngine.allUnits[i].params[5] == 0 && GameEngine.allUnits[i].params[6] == -1)
            {
                int dist = manhattanDistance(GameEngine.allUnits[i], unit);
                int length;
                // Tile distance is a lower bound, so candidates already farther than the best
                // route skip the search; candidates on the same tile (distance 0) are skipped.
                if (bestLength > dist && dist >= 1
                        && (length = unit.path.findRoute(unit.posX >> 8, unit.posY >> 8, GameEngine.allUnits[i].posX >> 8, GameEngine.allUnits[i].posY >> 8, unit)) > 0
                        && length < bestLength)
                {
                    bestLength = length;
                    bestIndex = i;
                }
            }
        }
        if (bestIndex != -1)
        {
            // Searching later candidates overwrote the path, so the winner's route is searched
            // again.
            unit.path.findRoute(unit.posX >> 8, unit.posY >> 8, GameEngine.allUnits[bestIndex].posX >> 8, GameEngine.allUnits[bestIndex].posY >> 8, unit);
        }
        else if (unit.path != null)
        {
            unit.path.clearRoute();
            unit.path = null;
        }
        System.arraycopy(savedTiles, 0, GameEngine.baseTiles, 0, GameEngine.baseTiles.length);
        // path stays null only when no candidate was found.
        if (unit.path != null)
        {
            return GameEngine.allUnits[bestIndex];
        }
        return GameEngine.baseUnit;
    }

    /**
     * Type 12 heads for the nearest usable tunnel in tile distance when it is nearer than the
     * base; tunnels it used or marked unreachable are skipped. Other types go straight to setRoute
     * toward the base.
     */
    private static void planRoute(GameUnit unit) {
        if (unit.type == 12) {
            tmpRoute = GameEngine.baseUnit;
            int bestDist = manhattanDistance(unit, tmpRoute);

            for (int i = 0; i < GameEngine.tunnelCount; ++i) {
                int dist;
                if (unit.usedTunnels[i] != -1 && !GameEngine.tunnels[i].unreachable && (dist = manhattanDistance(unit, GameEngine.tunnels[i])) < bestDist) {
                    bestDist = dist;
                    tmpRoute = GameEngine.tunnels[i];
                }
            }

            // With tunnels present but the base chosen, a fresh route is searched; if it fails the
            // goal is left null, which setRoute treats as the base.
            if (GameEngine.tunnelCount > 0 && tmpRoute.type != 33) {
                unit.path = new RouteFinder();
                if (unit.path.findRoute(unit.posX >> 8, unit.posY >> 8, tmpRoute.posX >> 8, tmpRoute.posY >> 8, unit) <= 0) {
                    tmpRoute = null;
                }
            } else if (GameEngine.tunnelCount > 0 && tmpRoute.type == 33) {
                // A failed route to the tunnel falls back to a route to the base.
                if (unit.path == null) {
                    unit.path = new RouteFinder();
                }
                if (unit.path.findRoute(unit.posX >> 8, unit.posY >> 8, tmpRoute.posX >> 8, tmpRoute.posY >> 8, unit) <= 0) {
                    tmpRoute = GameEngine.baseUnit;
                    unit.path.findRoute(unit.posX >> 8, unit.posY >> 8, tmpRoute.posX >> 8, tmpRoute.posY >> 8, unit);
                }
            }

            setRoute(unit, tmpRoute);
            return;
        }
        setRoute(unit, null);
    }

    /**
     * Finds a route only when the unit has none; no route or an empty route sets hp 0. Then,
     * unless paused, it snaps the unit to the first route tile, aims at that tile and faces the
     * next, and sets atCorner so the next stepAlongRoute call chooses velocity.
     */
    private static void setRoute(GameUnit unit, GameUnit goalUnit) {

        if (goalUnit == null) {
            goalUnit = GameEngine.baseUnit;
        }

        if (unit.path == null)
        {
            unit.path = new RouteFinder();
            if (unit.path.findRoute(unit.posX >> 8, unit.posY >> 8, goalUnit.posX >> 8, goalUnit.posY >> 8, unit) <= 0)
            {
                unit.hp = 0;
                return;
            }
        }
        unit.goal = goalUnit;
        // Routes are walked from the last index down to 0.
        unit.pathIndex = unit.path.pathLength - 1;
        unit.velX = 0;
        unit.velY = 0;
        unit.facing = 0;
        if (unit.pathIndex == -1)
        {
            unit.hp = 0;
            return;
        }
        if (!GameEngine.paused)
        {
            unit.posX = unit.path.pathFinder.getPathX(unit.pathIndex) * 24 + 12 << 8;
            unit.posY = unit.path.pathFinder.getPathY(unit.pathIndex) * 24 + 12 << 8;
        }
        int tileX = unit.path.pathFinder.getPathX(unit.pathIndex);
        int tileY = unit.path.pathFinder.getPathY(unit.pathIndex);
        // Target is the tile centre: tile * 24 shifted plus 3072 (12 px).
        unit.targetX = (tileX * 24 << 8) + 3072;
        unit.targetY = (tileY * 24 << 8) + 3072;
        int nextX = unit.path.pathFinder.getPathX(unit.pathIndex - 1);
        int nextY = unit.path.pathFinder.getPathY(unit.pathIndex - 1);
        // Facing follows the step to the next route tile: right 3, left 1, down 2, up 0.
        if (nextX > tileX)
        {
            unit.facing = 3;
        }
        else if (nextX < tileX)
        {
            unit.facing = 1;
        }
        else if (nextY > tileY)
        {
            unit.facing = 2;
        }
        else if (nextY < tileY)
        {
            unit.facing = 0;
        }
        if (!GameEngine.paused)
        {
            unit.setFrame(0 + unit.facing, -1);
        }
        unit.atCorner = true;
    }

    /**
     * Routes from the exit (found by id params[0]) to the base; a non-positive length marks the
     * entry unreachable and sets params[4] 1, which stops it moving units.
     */
    public static boolean checkReach(GameUnit link)
    {
        GameUnit exit;
        if ((exit = GameEngine.findUnitById(link.params[0])).path == null)
        {
            exit.path = new RouteFinder();
        }
        int length = exit.path.findRoute(exit.posX >> 8, exit.posY >> 8, GameEngine.baseUnit.posX >> 8, GameEngine.baseUnit.posY >> 8, exit);
        link.params[4] = length <= 0 ? 1 : 0;
        if (length <= 0)
        {
            link.unreachable = true;
        }
        else
        {
            link.unreachable = false;
        }
        return link.unreachable;
    }

    /**
     * Distance in whole tiles, x plus y.
     */
    private static int manhattanDistance(GameUnit a, GameUnit b) {
        return GameManager.absValue(a.gridX() - b.gridX()) + GameManager.absValue(a.gridY() - b.gridY());
    }

    /**
     * Nearest living unit within range. Type 36 may pick any unit with hp; type 8 skips airborne
     * units; others need bit 0x80.
     */
    private static GameUnit findTargetInRange(GameUnit shooter, int range)
    {
        GameUnit best = null;
        // 255744 is 999 px shifted, so a range beyond that still finds nothing farther.
        int bestDist = 255744;
        for (int i = 0; i < GameEngine.activeCount; ++i)
        {
            if (GameEngine.activeUnits[i].hp > 0)
            {
                GameUnit candidate = GameEngine.activeUnits[i];
                boolean eligible = false;
                if (candidate.hp > 0)
                {
                    if (shooter.type == 36)
                        eligible = true;
                    else if (shooter.type != 8 || !GameEngine.isAirborne(candidate))
                        eligible = (candidate.flags & 0x80) != 0;
                }
                int dist;
                if (eligible && (dist = GameEngine.distance(shooter.posX - GameEngine.activeUnits[i].posX, shooter.posY - GameEngine.activeUnits[i].posY)) < range && dist < bestDist)
                {
                    bestDist = dist;
                    best = GameEngine.activeUnits[i];
                }
            }
        }
        return best;
    }

    /**
     * Moves a route walker one decision at a time. It detects arrival at targetX/targetY for the
     * current facing; at a corner it checks the goal (returning true on arrival), re-plans if the
     * next tile toward the base is blocked, then sets the next facing and velocity by type speed
     * and slow state, applies tile-64 push and steps pathIndex.
     */
    private static boolean stepAlongRoute(GameUnit unit) {
        switch (unit.facing) {
            case 0:
                // Facing 0 moves up: a position past the target is pulled back, and arrival is
                // when the next step would reach or pass it.
                if (unit.posY < unit.targetY) {
                    unit.posY = unit.targetY;
                }
                if (unit.posY >= unit.targetY && unit.posY + unit.velY <= unit.targetY) {
                    unit.posY = unit.targetY;
                    unit.atCorner = true;
                }
                break;
            case 1:
                if (unit.posX < unit.targetX)
                    unit.posX = unit.targetX;
                if (unit.posX >= unit.targetX && unit.posX + unit.velX <= unit.targetX)
                {
                    unit.posX = unit.targetX;
                    unit.atCorner = true;
                }
                break;
            case 2:
                if (unit.posY > unit.targetY) {
                    unit.posY = unit.targetY;
                }
                if (unit.posY <= unit.targetY && unit.posY + unit.velY >= unit.targetY) {
                    unit.posY = unit.targetY;
                    unit.atCorner = true;
                }
                break;
            case 3:
                if (unit.posX > unit.targetX)
                    unit.posX = unit.targetX;
                if (unit.posX <= unit.targetX && unit.posX + unit.velX >= unit.targetX) {
                    unit.posX = unit.targetX;
                    unit.atCorner = true;
                }
                break;
            default:
                break;
        }

        if (unit.atCorner)
        {
            int nextIndex = unit.pathIndex - 1;
            // Arrival returns true before any tile is read; the caller decides what happens next.
            if (reachedGoal(unit))
            {
                return true;
            }
            if (nextIndex < 0)
            {
                nextIndex = 0;
            }
            // A route index of -1 kills the unit.
            if (unit.pathIndex == -1)
            {
                unit.hp = 0;
                return false;
            }

            // re-plan when the next tile towards the base got blocked
            if (unit.goal == GameEngine.baseUnit)
            {
                int ahead = unit.pathIndex - 1;
                if (ahead < 0)
                {
                    ahead = 0;
                }
                // Only routes to the base re-plan; wave units also have stepCount zeroed.
                if (GameEngine.isBlockedAt(unit.path.pathFinder.getPathX(ahead), unit.path.pathFinder.getPathY(ahead), 5))
                {
                    for (int i = 0; i < GameEngine.waveUnitCount; i++)
                    {
                        if (unit == GameEngine.waveUnits[i])
                        {
                            unit.stepCount = 0;
                        }
                    }
                    unit.path = new RouteFinder();
                    unit.path.findRoute(unit.posX >> 8, unit.posY >> 8, unit.goal.posX >> 8, unit.goal.posY >> 8, unit);
                    if (unit.type != 0) planRoute(unit);
                    return false;
                }
            }
            int tileX = unit.path.pathFinder.getPathX(unit.pathIndex);
            int tileY = unit.path.pathFinder.getPathY(unit.pathIndex);
            int curX = tileX * 24 << 8;
            int curY = tileY * 24 << 8;
            unit.targetX = curX + 3072;
            unit.targetY = curY + 3072;
            tileX = unit.path.pathFinder.getPathX(nextIndex);
            tileY = unit.path.pathFinder.getPathY(nextIndex);
            int nextX = tileX * 24 << 8;
            int nextY = tileY * 24 << 8;
            int baseSpeed = 0;
            switch (unit.type)
            {
            case 12:
                baseSpeed = GameConfigTables.unitStats[20];
                break;
            case 13:
                baseSpeed = GameConfigTables.unitStats[21];
                break;
            case 24:
                baseSpeed = GameConfigTables.unitStats[23];
                break;
            case 27:
            case 34:
                baseSpeed = GameConfigTables.unitStats[20];
                break;
            case 32:
                baseSpeed = GameConfigTables.unitStats[25];
                break;
            case 35:
                baseSpeed = GameConfigTables.unitStats[27];
                break;
            case 38:
                baseSpeed = GameConfigTables.unitStats[28];
                break;
            case 42:
                baseSpeed = GameConfigTables.unitStats[29];
                break;
            default:
                break;
            }
            // Unslowed or untargetable units use (base * gameSpeed << 8) / 100, e.g. base 50 at
            // speed 2 gives 256, one pixel per frame; slowed units keep the magnitude of their
            // current slowed velocity.
            int speed = baseSpeed * GameEngine.gameSpeed;
            if ((unit.flags & 0x80) == 0)
            {
                speed = (speed << 8) / 100;
            }
            else if (unit.params[0] == 0)
            {
                speed = (speed << 8) / 100;
                if (unit.type == 34)
                {
                    unit.phase = 2;
                }
                else
                {
                    unit.phase = 0;
                }
            }
            else if (unit.velX != 0 || unit.velY != 0)
            {
                speed = GameManager.absValue(unit.velX != 0 ? unit.velX : unit.velY);
            }
            if (nextY < curY)
            {
                unit.facing = 0;
                unit.velX = 0;
                unit.velY = -speed;
            }
            else if (nextY > curY)
            {
                unit.facing = 2;
                unit.velX = 0;
                unit.velY = speed;
            }
            else if (nextX < curX)
            {
                unit.facing = 1;
                unit.velX = -speed;
                unit.velY = 0;
            }
            else if (nextX > curX)
            {
                unit.facing = 3;
                unit.velX = speed;
                unit.velY = 0;
            }
            // type-64 tiles push the unit sideways
            int cell = unit.gridIndex();
            if (GameEngine.tileTypes[cell] == 64)
            {
                // Bit 0x1 of tileFlags chooses the x axis, bit 0x2 the negative direction; half
                // the speed is added to the velocity on that axis while moving along it.
                if ((GameEngine.tileFlags[cell] & 0x1) == 0)
                {
                    if (unit.velY != 0)
                    {
                        unit.velY += (GameEngine.tileFlags[cell] & 0x2) == 0 ? GameManager.absValue(speed >> 1) : -GameManager.absValue(speed >> 1);
                    }
                }
                else if (unit.velX != 0)
                {
                    unit.velX += (GameEngine.tileFlags[cell] & 0x2) == 0 ? GameManager.absValue(speed >> 1) : -GameManager.absValue(speed >> 1);
                }
            }
            // Anim 0..3 follows facing.
            unit.setFrame(0 + unit.facing, -1);
            unit.pathIndex = nextIndex;
            unit.targetX = nextX + 3072;
            unit.targetY = nextY + 3072;
            unit.atCorner = false;
        }
        return false;
    }

    /**
     * Types 20 and 26 arrive once past the base's x in their direction of travel. Others arrive by
     * overlapping the base (which also removes them and raises the alarm), by type 38 reaching
     * route index 1, or by overlapping a type-28 goal.
     */
    private static boolean reachedGoal(GameUnit unit) {
        if (unit.type != 20 && unit.type != 26) {
            if (unit.goal == GameEngine.baseUnit && boxesOverlap(unit.bounds, unit.goal.bounds)) {
                GameEngine.removeUnit(unit);
                raiseAlarm();
                return true;
            }
            // Type 38 stops one tile short, at pathIndex 1.
            if (unit.type == 38 && unit.pathIndex - 2 == -1) {
                return true;
            }
            if (unit.goal.type == 28 && boxesOverlap(unit.bounds, unit.goal.bounds)) {
                return true;
            }
            return false;
        }
        if (unit.velX > 0 && unit.posX > GameEngine.baseUnit.posX) {
            return true;
        }
        if (unit.velX < 0 && unit.posX < GameEngine.baseUnit.posX) {
            return true;
        }
        return false;
    }

    /**
     * alarmLevel rises by one up to 20; the timer restarts at 5 only when idle; an alert of 400 is
     * added each time.
     */
    private static void raiseAlarm() {
        if (++GameEngine.alarmLevel > 20) {
            GameEngine.alarmLevel = 20;
        }
        if (GameEngine.alarmTimer == 0) {
            GameEngine.alarmTimer = 5;
        }
        GameEngine.addAlert(400);
    }

    /**
     * Current frame clamped to the last valid frame.
     */
    private int currentFrame()
    {
        int frame;
        if ((frame = sprite.getFrame()) >= sprite.getFrameCount())
        {
            return sprite.getFrameCount() - 1;
        }
        return frame;
    }

    /**
     * Rebuilds bounds in shifted pixels from the renderer's hit box for the current anim and
     * frame: width and height are added to the corner, the renderer's per-row offsets are added
     * (negated on an axis when flag 0x1 or 0x2 is set), then the box is shifted and moved to the
     * position. Returns null when there is no sprite, renderer or anim.
     */
    private int[] computeHitbox() {
        if (sprite != null && sprite.getRenderer() != null && sprite.getAnim() >= 0) {
            if (bounds == null) {
                bounds = new int[4];
            }
            int row = sprite.getRenderer().frameStart[sprite.getAnim()] + currentFrame();
            int dx = sprite.getRenderer().dx(row) << 8;
            int dy = sprite.getRenderer().dy(row) << 8;
            int offsetX = (flags & 1) != 0 ? -dx : dx;
            int offsetY = (flags & 2) != 0 ? -dy : dy;
            sprite.getRenderer().hitBounds(GameManager.normalizeAngle(sprite.getAnim(), 0), GameManager.normalizeAngle(currentFrame(), 0), 0, bounds, sprite.flipFlags);
            bounds[2] += bounds[0];
            bounds[3] += bounds[1];
            bounds[0] += offsetX >> 8;
            bounds[2] += offsetX >> 8;
            bounds[1] += offsetY >> 8;
            bounds[3] += offsetY >> 8;
            // An empty hit box falls back to the renderer's frame bounds; types 7 and 8 use frame
            // 0.
            if (bounds[0] == bounds[2] || bounds[1] == bounds[3]) {
                renderer.getFrameBounds(bounds, GameManager.normalizeAngle(sprite.getAnim(), 0), isMeleeType() ? 0 : GameManager.normalizeAngle(sprite.getFrame(), 0), 0, 0, sprite.flipFlags);
            }
            bounds[0] <<= 8;
            bounds[1] <<= 8;
            bounds[2] <<= 8;
            bounds[3] <<= 8;
            bounds[0] += posX;
            bounds[1] += posY;
            bounds[2] += posX;
            bounds[3] += posY;
            return bounds;
        }
        return null;
    }

    /**
     * Buckets the angle to target into steps sectors: for 16 and 8 half a sector is added, the
     * angle scaled to the sector count and rotated by 12 or 6; for 4 it is divided into quarters
     * and rotated by 3. Other steps, or a null target, give -1.
     */
    private int directionTo(GameUnit target, int steps) {
        int dir = -1;
        if (steps == 16) {
            dir = -1;
            if (target != null) {
                int angle = GameManager.angleBetween(target.posX - posX, posY - target.posY);
                dir = ((angle + (GameManager.angleUnit >> 5) << 4) / GameManager.angleUnit + 12) % 16;
            }
        } else if (steps == 8) {
            dir = -1;
            if (target != null) {
                int angle = GameManager.angleBetween(target.posX - posX, posY - target.posY);
                dir = ((angle + (GameManager.angleUnit >> 4) << 3) / GameManager.angleUnit + 6) % 8;
            }
        } else if (steps == 4) {
            dir = -1;
            if (target != null) {
                int angle = GameManager.angleBetween(target.posX - posX, posY - target.posY);
                dir = (angle / (GameManager.angleUnit >> 2) + 3) % 4;
                // Type 26 uses 4 within angles 184..200.
                if (type == 26 && angle <= 200 && angle >= 184) {
                    dir = 4;
                }
            }
        }
        return dir;
    }

    /**
     * Same 16-way bucketing as directionTo for a velocity; dy is negated because screen y grows
     * downward.
     */
    private static int angleOf(int dx, int dy) {
        int angle = GameManager.angleBetween(dx, -dy);
        return ((angle + (GameManager.angleUnit >> 5) << 4) / GameManager.angleUnit + 12) % 16;
    }

    /**
     * 16-way direction to target, -1 when null.
     */
    private int directionIndex(GameUnit target) {
        int dir = -1;
        if (target != null) {
            int angle = GameManager.angleBetween(target.posX - posX, posY - target.posY);
            dir = ((angle + (GameManager.angleUnit >> 5) << 4) / GameManager.angleUnit + 12) % 16;
        }
        return dir;
    }

    /**
     * Raw angle with y measured upward; 0 for null.
     */
    private int angleTo(GameUnit target)
    {
        if (target != null)
        {
            return GameManager.angleBetween(target.posX - posX, posY - target.posY);
        }
        return 0;
    }

    /**
     * Refreshes hitbox and visibility bits. Type 25 on frame counter 0 only gets 0x30; type 18 and
     * 0x1000 units are skipped.
     */
    final void updateState()
    {
        if (GameEngine.frameCounter == 0 && type == 25)
        {
            flags |= 0x30;
            return;
        }
        if (type == 18)
            return;
        if ((flags & 0x1000) != 0)
            return;
        computeHitbox();
        if (bounds == null)
            return;
        // 0x20 tracks overlap with playerBounds, and stays set for 0x2000 units.
        if (!boxesOverlap(bounds, GameEngine.playerBounds) && (flags & 0x2000) == 0)
            flags &= ~0x20;
        else
            flags |= 0x20;
        flags |= 0x10;
        // Units outside enemyBounds are removed, except type 0, updateRetreat units, type 26 and
        // type 12 owned by a type 20.
        if (type != 0 && !isDefenderType() && type != 26 && (type != 12 || owner.type != 20) && !boxesOverlap(bounds, GameEngine.enemyBounds))
            GameEngine.removeUnit(this);
    }
}
