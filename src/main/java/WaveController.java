/**
 * Drives one wave's spawning at one gate through phases: 0 waits out initialDelay, first showing
 * briefing banners or the opening ready countdown, 1 spawns units from waveEntries on timers, 2
 * waits for every gate to finish and the field to clear, and 3 after 2000 moves on to the next
 * wave or level. Static fields share currentWave, totals, banners and per-gate waveStatus among
 * all controllers; update acts only on the controller for currentWave, and resetAll rewinds or
 * discards them.
 */
final class WaveController {
    GameUnit gate;
    int waveNumber;
    private int initialDelay;
    private int mode;
    private int[] briefingLabels = new int[4];
    /**
     * Five (unit index, amount) pairs from data[7..16]; a unit index of -1 ends the list early,
     * and slot 10 holds data[4].
     */
    short[] waveEntries = new short[11];
    private short[] waveDelays = new short[5];
    private int phase;
    private int tick;
    private int spawnTimer;
    private int entryIndex;
    private int entryCount;
    static int currentWave;
    static int totalSpawned;
    static int maxWave;
    private boolean hasBriefing;
    static GameUnit leftBanner = null;
    static GameUnit rightBanner = null;
    static boolean transitioning = false;
    /**
     * Per-gate spawn state: phase 0 ends only when this gate holds 1, phases 2 and 3 wait while
     * any gate holds 1, and 2 marks a finished gate.
     */
    static int[] waveStatus;
    /**
     * Maps a waveEntries unit index 0-9 to the unit type spawned, e.g. index 3 spawns 24.
     */
    private static int[] unitTypes = {12,13,20,24,26,32,34,35,38,42};
    static boolean[][] spawnedGrid = new boolean[100][10];

    /**
     * Reads a record laid out as [4] extra entry, [5] wave number, [6] delay, [7..16] pairs,
     * [17..21] delays, [22] mode and [23..26] banner labels.
     */
    WaveController(short[] data) {
        this.waveEntries[10] = data[4];
        this.waveNumber = data[5];
        System.arraycopy(data, 7, this.waveEntries, 0, 10);
        System.arraycopy(data, 17, this.waveDelays, 0, 5);
        if (maxWave < this.waveNumber) {
            maxWave = this.waveNumber;
        }
        for (int t = 0; t < 10; t += 2) {
            short ut = this.waveEntries[t];
            short ua = this.waveEntries[t + 1];
            // Only pairs with a unit and a non-zero amount mark spawnedGrid; spawnFlags goes to 1
            // only from 0, so other non-zero values stay.
            if (ut != -1 && ua != 0) {
                spawnedGrid[this.waveNumber][ut] = true;
                if (GameEngine.spawnFlags[ut] == 0) {
                    GameEngine.spawnFlags[ut] = 1;
                }
            }
        }
        this.mode = data[22];
        // Modes 5 and 10 pick a banner layout; any other value disables the briefing.
        switch (this.mode) {
            case 5:
            case 10:
                break;
            default:
                this.mode = 0;
                break;
        }
        this.initialDelay = data[6];
        // Waves after the first wait 3500 longer, e.g. data[6] 1000 gives 4500.
        if (this.waveNumber != 0) {
            this.initialDelay += 3500;
        }
        if (this.mode != 0) {
            for (int i = 0; i < 4; i++) {
                this.briefingLabels[i] = data[i + 23];
            }
            this.hasBriefing = true;
        }
        this.entryIndex = 0;
        this.entryCount = 0;
    }

    /**
     * At entryIndex 10 the first test reads slot 10, filled from data[4], so the read stays in the
     * array, and the second test ends the list.
     */
    private boolean isEntryDone() {
        return this.waveEntries[this.entryIndex] == -1 || this.entryIndex >= 10;
    }

    private int currentEntry() {
        return this.waveEntries[this.entryIndex];
    }

    final void update() {
        // Returns before the last line leave tick unchanged, so the same phase condition is
        // checked again on the next call.
        if (this.waveNumber != currentWave) {
            return;
        }
        int matchedUnit = -1;
        // matchedUnit is the last gate whose groupId matches this gate's; it indexes waveStatus
        // below.
        for (int u = 0; u < GameEngine.gateCount; u++) {
            if (this.gate.groupId == GameEngine.gates[u].groupId) {
                GameEngine.gateTriggered[u] = true;
                matchedUnit = u;
            }
        }
        switch (this.phase) {
            case 0:
                // tick is still 0 after each early return below, so this block can run again;
                // slots already set to -1, the cleared hasBriefing and the set readyCountdown keep
                // its steps from repeating.
                if (this.tick == 0) {
                    GameEngine.screenState = 0;
                    for (int s = 0; s < GameEngine.slotUnits[GameEngine.currentSide].length; s++) {
                        if (GameEngine.slotUnits[GameEngine.currentSide][s] == currentWave) {
                            GameEngine.lastSlot = s;
                            GameEngine.slotUnits[GameEngine.currentSide][s] = -1;
                            GameEngine.playSound(19);
                        }
                    }
                    if (this.mode != 0 && !GameEngine.briefingActive && !transitioning && this.hasBriefing) {
                        // Mode 5 gives the left banner labels 0 and 2 and mode 5; mode 10 swaps
                        // the label pairs and hands mode 5 to the right banner.
                        if (this.mode == 5) {
                            int[] leftParams = {0, 5, this.briefingLabels[0], this.briefingLabels[2]};
                            int[] rightParams = {1, 10, this.briefingLabels[1], this.briefingLabels[3]};
                            leftBanner = GameUnit.spawnWith(21, null, leftParams);
                            rightBanner = GameUnit.spawnWith(21, null, rightParams);
                            leftBanner.mode = 5;
                            rightBanner.mode = 0;
                        } else {
                            int[] leftParams = {0, 5, this.briefingLabels[1], this.briefingLabels[3]};
                            int[] rightParams = {1, 10, this.briefingLabels[0], this.briefingLabels[2]};
                            leftBanner = GameUnit.spawnWith(21, null, leftParams);
                            rightBanner = GameUnit.spawnWith(21, null, rightParams);
                            leftBanner.mode = 0;
                            rightBanner.mode = 5;
                        }
                        leftBanner.timer = 0;
                        rightBanner.timer = 0;
                        leftBanner.partner = rightBanner;
                        rightBanner.partner = leftBanner;
                        GameEngine.briefingActive = true;
                        this.hasBriefing = false;
                        GameEngine.showDialog(8, 5, true);
                        return;
                    }
                    // The ready countdown runs only before the first wave, while readyCountdown is
                    // -1 and tutorialStep is not 19.
                    if (GameEngine.tutorialStep != 19 && currentWave == 0 && GameEngine.readyCountdown == -1) {
                        GameEngine.briefingActive = true;
                        GameEngine.screenState = 2;
                        GameEngine.readyTime = 4000;
                        GameEngine.readyStep = 0;
                        GameEngine.readyCountdown = 10000;
                        GameEngine.showDialog(8, 5, true);
                        return;
                    }
                }
                // The first timer is the unitStats entry at the first unit index plus 60.
                if (this.tick >= this.initialDelay && waveStatus[matchedUnit] == 1) {
                    this.tick = 0;
                    this.phase = 1;
                    this.spawnTimer = GameConfigTables.unitStats[currentEntry() + 60];
                    transitioning = false;
                    GameEngine.spawnDone = false;
                    if (GameEngine.hasWaveDelay() && !GameEngine.waveFinishing) {
                        GameEngine.waveFinishing = true;
                        GameEngine.waitingForClear = true;
                        GameEngine.pendingAction = GameEngine.pendingActionDelay;
                    }
                    return;
                }
                break;

            case 1:
                // speedShift divides the interval: 1 keeps it and 2 halves it, e.g. 800 becomes
                // 400.
                if (this.tick >= this.spawnTimer >> (GameEngine.speedShift - 1)) {
                    this.tick = 0;
                    int prevIdx = this.entryIndex;
                    GameUnit.spawnAt(unitTypes[this.waveEntries[this.entryIndex]], this.gate.posX, this.gate.posY, this.gate);
                    this.entryCount += 1;
                    // A pair ends when its amount is reached; an amount of 0 is capped at 30
                    // spawns and logged.
                    if (this.entryCount == this.waveEntries[this.entryIndex + 1] ||
                            (this.waveEntries[this.entryIndex + 1] == 0 && this.entryCount >= 30)) {
                        if (this.waveEntries[this.entryIndex + 1] == 0 && this.entryCount >= 30) {
                            System.out.println(" Forget to set m_currentAmount in wave: " + (currentWave + 1));
                        }
                        this.entryIndex += 2;
                        this.entryCount = 0;
                    }
                    if (!isEntryDone()) {
                        this.spawnTimer = GameConfigTables.unitStats[currentEntry() + 60];
                    }
                    // Moving to a new pair adds the finished pair's delay, e.g. leaving index 2
                    // adds waveDelays[1].
                    if (prevIdx < this.entryIndex) {
                        this.spawnTimer += this.waveDelays[prevIdx >> 1];
                    }
                }
                if (isEntryDone()) {
                    this.phase = 2;
                    this.gate.level += 1;
                    totalSpawned += 1;
                    waveStatus[matchedUnit] = 2;
                    return;
                }
                break;

            case 2:
                boolean allSpawned = true;
                for (int w = 0; w < waveStatus.length; w++) {
                    if (waveStatus[w] == 1) {
                        allSpawned = false;
                        break;
                    }
                }
                // Beyond every gate leaving 1, phase 2 waits until no enemy, pending spawn,
                // pending action or clear wait remains.
                if (allSpawned && GameEngine.activeEnemies == 0 && GameEngine.pendingSpawns == 0 && GameEngine.pendingAction == -1 && !GameEngine.waitingForClear) {
                    this.tick = 0;
                    this.phase = 3;
                    // spawnDone shows the wave info once per wave, and only when a later wave
                    // number exists.
                    if (!GameEngine.spawnDone) {
                        GameEngine.spawnDone = true;
                        if (maxWave > currentWave) {
                            GameEngine.showWaveInfo(-1);
                        }
                    }
                }
                break;

            case 3:
                // While any gate still holds 1, the return keeps tick past 2000, so this check
                // repeats on each call until they finish.
                if (this.tick >= 2000) {
                    leftBanner = null;
                    rightBanner = null;
                    for (int c = 0; c < waveStatus.length; c++) {
                        if (waveStatus[c] == 1) {
                            return;
                        }
                    }
                    this.tick = 0;
                    // The level advances once totalSpawned reaches waveLimit or the last wave
                    // number is done; otherwise the next wave becomes current.
                    if ((totalSpawned >= GameEngine.waveLimit) || (maxWave <= currentWave)) {
                        GameEngine.advanceLevel();
                    } else {
                        currentWave += 1;
                    }
                    GameEngine.statusTimer = 24;
                    GameUnit.applyCurrentWave();
                    if (GameEngine.isWaveOver()) {
                        GameEngine.waveProgress += 1;
                    }
                    // At wavesPerRound, round mode 1 counts a round and restarts progress at 0;
                    // other modes hold it at wavesPerRound.
                    if (GameEngine.waveProgress == GameEngine.wavesPerRound) {
                        GameEngine.waveProgress = GameEngine.wavesPerRound;
                        if (GameEngine.roundMode == 1) {
                            GameEngine.roundCount += 1;
                            GameEngine.waveProgress = 0;
                        }
                        if (GameEngine.scrollOffset > 220) {
                            GameEngine.scrollOffset = -220;
                        }
                    }
                    GameEngine.waveFinishing = false;
                    for (int b = 0; b < GameEngine.gateCount; b++) {
                        GameEngine.gateTriggered[b] = false;
                    }
                    GameEngine.refreshWaves();
                }
                break;
        }
        // tick grows by GameManager.frameTime, the unit of every delay compared above.
        this.tick += GameManager.frameTime;
    }

    /**
     * Ends spawning as phase 1 does, leaving waveStatus unchanged.
     */
    final void finishSpawn() {
        this.phase = 2;
        this.gate.level += 1;
        totalSpawned += 1;
    }

    /**
     * Always clears the shared wave state. full rewinds the first waveLimit controllers and
     * returns gates showing animation 11, 9 or 1 to animation 2 with partner frame 3; otherwise
     * spawnedGrid is cleared and waveControllers and maxWave dropped, so controllers must be built
     * again.
     */
    static void resetAll(boolean full) {
        currentWave = 0;
        totalSpawned = 0;
        transitioning = false;
        leftBanner = null;
        rightBanner = null;
        for (int i = 0; i < GameEngine.gateTriggered.length; i++) {
            GameEngine.gateTriggered[i] = false;
        }
        for (int j = 0; j < waveStatus.length; j++) {
            waveStatus[j] = 0;
        }
        GameEngine.hoverIndex = -1;
        GameEngine.screenState = -1;
        GameEngine.waveFinishing = false;
        GameEngine.spawnDone = false;
        if (full) {
            for (int k = 0; k < GameEngine.waveLimit; k++) {
                GameEngine.waveControllers[k].entryIndex = 0;
                GameEngine.waveControllers[k].entryCount = 0;
                GameEngine.waveControllers[k].phase = 0;
                GameEngine.waveControllers[k].gate.level = 0;
                GameEngine.waveControllers[k].tick = 0;
            }
            for (int m = 0; m < waveStatus.length; m++) {
                GameEngine.gates[m].mode = 4;
                if (GameEngine.gates[m].sprite.getAnim() == 11 ||
                        GameEngine.gates[m].sprite.getAnim() == 9 ||
                        GameEngine.gates[m].sprite.getAnim() == 1) {
                    GameEngine.gates[m].sprite.setAnim(2, -1);
                    if (GameEngine.gates[m].partner != null) {
                        GameEngine.gates[m].partner.setFrame(3, -1);
                    }
                }
            }
        } else {
            for (int r = 0; r < 100; r++) {
                for (int c = 0; c < 10; c++) {
                    spawnedGrid[r][c] = false;
                }
            }
            GameEngine.waveControllers = null;
            maxWave = 0;
        }
    }
}
