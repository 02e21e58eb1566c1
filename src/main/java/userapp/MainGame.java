/*
 * Runs the game's main loop as a subclass of vallevel.InputHandler, keeping nearly all game state
 * in static fields that the menu, the map view, the script VM and the units share. The constructor
 * starts a boot thread that reads the unit data tables, sprite sheets and a background map for the
 * menu. After that, getNextDelay advances a two-state machine each tick (0 for menu screens, 1 for
 * gameplay), and onPaint draws the loading, paused, menu or map screens; onPaint also starts a
 * second thread that prepares the chosen level. Level resources are parsed section by section into
 * map pieces, item slots, tile flags and units, and package-level entry points such as runCommand,
 * spawnUnit and the find helpers let other classes drive the level. Positions use fixed point with
 * 12 fractional bits, where 4096 is one tile, and the fixed-point math, byte readers and a 48-bit
 * random generator that the rest depends on close out the file.
 */
package userapp;

public final class MainGame extends vallevel.InputHandler {

    public static MainGame instance = null; // Singleton instance

    private static int screenTimer = 0;
    /**
     * Counts consecutive menu ticks in which sound 2 is not playing; the loop restarts only once
     * this exceeds 5, so the seventh such tick starts it and the count goes back to 0.
     */
    private static int alertTicks = 0;
    public static boolean firstDraw = true;

    /**
     * Read cursor into dataArray for nextData; both are meaningful only during loadDataTables,
     * which clears them through resetDataCursor when done.
     */
    static int dataPos = 0;
    static int[] dataArray = null;

    public static boolean soundOn = false; // Sound enabled
    private static boolean pendingResume = false; // Music restart pending

    /**
     * Index into mapIds, itemIds and scriptIds, so it must stay within their 11 entries (0 to 10);
     * runCommand also compares it with unlockedLevel.
     */
    public static int levelIndex = 0;
    /**
     * In the gameplay state, true while the level is still being prepared: onPaint then shows the
     * loading screen and starts the loader thread, and getNextDelay skips all gameplay updates.
     */
    private static boolean menuActive = true;
    /**
     * Guards onPaint so the loader thread is started once per preparation; the thread clears it
     * when it finishes.
     */
    private static boolean introStarted = false;
    private static boolean loading = false; // Loading flag
    private static int animTicks = 2; // Dots drawn on the loading screen
    private static final int minLoadingDots = 2; // Fewest loading dots
    private static final int maxLoadingDots = 7; // Most loading dots

    public static boolean paused = false;

    /**
     * spawnUnit marks each sprite slot a spawned unit uses, and loadLevelAssets loads only the
     * marked sheets; releaseSprites(true) clears the marks before a new level is parsed.
     */
    private static boolean[] usedSprites = new boolean[20]; // Sprites used per level

    public static boolean gameWon = false;
    /**
     * Result counters reset by loadLevel: enemyValue sums getValue of each spawned enemy,
     * itemsTaken counts pickups, livesUsed counts respawns and playTime adds unclamped
     * milliseconds of play.
     */
    public static int killedValue = 0;
    public static int enemyValue = 0;
    public static int enemiesKilled = 0;
    public static int startLives = 0;
    public static int livesUsed = 0;
    public static int itemsOnMap = 0;
    public static int itemsTaken = 0;
    public static int playTime = 0;

    /**
     * Four ints per entry: type, x and y in fixed point at the tile centre, and a parameter; type
     * -1 marks a free slot and 128 a checkpoint item already taken.
     */
    private static int[] mapData = null; // Items/traps data array
    /**
     * Highest level index the player may start; runCommand raises it on a win, and saveParams
     * stores it as the first byte of record 109.
     */
    static int unlockedLevel; // Highest unlocked level, persisted

    public static final int stateNone = 0;
    public static final int stateA = 1;
    public static final int stateB = 2;

    public static final int stepSize = 3;
    public static final int maxSteps = 4;
    public static final int lastState = 5;

    public static final int unitFlagX = 6;
    public static final int unitEnd = 0;
    public static final int unitStart = 1;
    public static final int typeBase = 2;
    public static final int typeEnd = 3;

	/**
	 * Level n uses mapIds[n], itemIds[n] and scriptIds[n] together in the loader thread of
	 * onPaint; the menu background instead uses the fixed ids 94 and 95 with no script.
	 */
	public static final int[] mapIds = new int[]{ 37, 40, 44, 47, 50, 19, 22, 25, 28, 31, 34 }; // Map resource id per level
	public static final int[] itemIds = new int[]{ 38, 41, 45, 48, 51, 20, 23, 26, 29, 32, 35 }; // Item resource id per level
	public static final int[] scriptIds = new int[]{ 39, 42, 46, 49, 52, 21, 24, 27, 30, 33, 36 }; // Script resource id per level

	/**
	 * runCommand type 0 uses its index argument into this table; a string of at most one character
	 * opens no dialog.
	 */
	public static final int[] dialogIds = new int[]{ 55, 56, 57, 83, 81, 82, 68, 69, 70, 71, 72, 73, 74, 68, 87, 68, 62, 63, 64, 66, 58, 59, 60, 75, 76, 77, 78, 88, 89, 86, 90, 91, 96, 95, 94, 61, 84, 79, 2, 92, 93, 85, 65 }; // Map dialog text ids

    /**
     * Tuning values with built-in defaults; loadLevelConstants sets them again, and loadDataTables
     * then overwrites them from the data resource in a fixed order.
     */
    public static int followSpeed = 6;
    public static int scrollSpeed = 4;
    public static int startX;
    public static int startY;
    public static int scaleA;
    public static int scaleB;
    public static int halfScale;
    public static int thirdScale;
    public static int mapWidth;
    public static int mapHeight;
    public static int spawnCount;
    public static int spawnRange;
    public static int shotHitRadius;
    public static int spawnDelay;
    public static int spawnTimeout;
    public static int spawnSpeed;
    public static int spawnLimit;
    public static int spawnBonus;
    public static int spawnPenalty;
    public static int spawnRadius;
    public static int grenadeBlastRadius;
    public static int spawnWidth;
    public static int discBlastRadius;

	public static final int dirNone = 0;
	public static final int dirOne = 1;
	public static final int dirZero = 0;
	public static final int dirOneB = 1;
	public static final int dirTwo = 2;
	public static final int dirNeg2 = -2;
	public static final int dirNeg1 = -1;
	public static final int phaseNone = 0;
	public static final int phaseOne = 1;
	public static final int tileMax = 4;
    public static final int unitSide0 = 0;
    public static final int unitSide1 = 1;
    public static final int unitSide2 = 2;
    public static final int stateCount = 2;
    /**
     * Unit types 0 to 30 index the per-type tables below; spawnUnit adds 29 to the type of a
     * side-0 unit, so types 0 and 1 become the player types 29 and 30.
     */
    private static final int grid = 31; // Number of unit types

	/**
	 * Per-type stats filled once by loadDataTables and indexed by the value units report from
	 * getUnitType, as updateEntities does with unitRadius.
	 */
	static int[] unitHp = new int[grid];
	static int[] unitMaxHp = new int[grid];
	static int[] unitAtk = new int[grid];
	static int[] unitRadius = new int[grid];
	static int[] unitSpeed = new int[grid];
	static int[] unitRange = new int[grid];
	static int[] unitSprites = new int[grid];
	/**
	 * Per-type frame tables with one entry per frame, as counted by unitSprites; initFrames
	 * allocates and fills them.
	 */
	static int[][] frameX = new int[grid][];
	static int[][] frameY = new int[grid][];
	static int[][] frameW = new int[grid][];
	static int[][] frameH = new int[grid][];
	static int[][] frameAnchorX = new int[grid][];
	static int[][] frameAnchorY = new int[grid][];
	static int[] unitSpeedAlt = new int[grid];
	static int[] unitCooldown = new int[grid];
	static int[] unitArmor = new int[grid];
	static int[] unitKnockback = new int[grid];
	static int[] unitMorale = new int[grid];
	static boolean[] unitFlying = new boolean[grid];
	static boolean[] unitRanged = new boolean[grid];
	static boolean[] unitHidden = new boolean[grid];
    public static final int spawnRate = 4;

    /**
     * Eight (x, y) pairs in fixed point indexed by facing 0 to 7, running clockwise from up
     * (negative y); directionOf returns indexes in the same order, and findBestTarget reads
     * entries facing*2 and facing*2+1.
     */
    private static final int[] facingVectors = new int[] {
         0,      -4096,
      5792,      -5792,
      4096,          0,
      5792,       5792,
         0,       4096,
     -5792,       5792,
     -4096,          0,
     -5792,      -5792
         
    };

    private static final int tileScale = 20480;
    
    /**
     * Sum of the unclamped frame deltas, passed to Unit.update as the running clock.
     */
    private static int totalTicks = 0; // Main update loop tick
    /**
     * Time since the previous tick, clamped to at most 100 ms, so units and scrolling never jump
     * more than 100 ms after a long stall.
     */
    private static int frameDelta;
    private static MapView canvasWorld = null;
    
    /**
     * Bits of the held key: 1 up, 2 down, 4 left, 8 right, 0x10 OK; the player unit receives it
     * only in phase 0 when no unit is being followed.
     */
    private static byte keyMask = 0; // Keyboard input state
    
    // Hero tile animation state
    private static int animState = 0;
    /**
     * animState and animFrame pick the hero portrait frame that paintHud draws from sprite sheet
     * 17; updateAnim advances them once per update.
     */
    private static int animFrame = 0;
    /**
     * Second portrait track driven by movement: -1 when idle, 3 while its frames run.
     */
    private static int fxState = -1;
    private static int fxFrame = -1;
    
    /**
     * Milliseconds the lives count blinks after a respawn; paintHud hides it during every other
     * 500 ms window.
     */
    private static final int livesBlinkTime = 3000;
    private static int livesBlinkTimer = 0;
    
    /**
     * Counts calls to getNextDelay, including the calls that return early.
     */
    private static int frameCounter;
    /**
     * The clock value passed to the previous getNextDelay call, from which frameDelta is derived.
     */
    private static int lastTick;
    
    private static String messageText = null;
    private static int messageTimer;

    public static final int maxUnits = 64;
    public static final int maxEffects = 15;

    /**
     * Fixed pool of unit slots; null marks a free slot, and dead units are dropped by
     * updateEntities or replaced by spawnUnit.
     */
    private static Unit[] units = new Unit[maxUnits];
    /**
     * Projectile pool; when it is full, launchProjectile replaces a random slot instead of
     * failing.
     */
    static Projectile[] effects = new Projectile[maxEffects];
	
	/**
	 * Unit the camera follows instead of the player, set by script command 5; while it is set, the
	 * player unit gets no key input.
	 */
	private static Unit selectedUnit = null;
    
    private static SpriteAnimation[] sprites = new SpriteAnimation[20];
	
	private static Unit playerUnit = null;
	
    /**
     * One packed short per map cell, with the type in the low byte and the id in the high byte;
     * loadLevel allocates width times height entries before parseEffects writes them.
     */
    private static short[] tileFlags;
    
    /**
     * When set, confirming a dialog also leaves gameplay for screen 13.
     */
    private static boolean needsRedraw;

    /**
     * While true, gameplay updates stop; it is set when a dialog opens or a screen change is
     * requested, and cleared when a dialog is confirmed or a level finishes loading.
     */
    private static boolean transitionPending;
	
	private static final int maxCheckpoints = 8;
    /**
     * Tile coordinates of reached checkpoints stored as bytes, so they are read back with & 0xff
     * to give 0 to 255; respawnAtCheckpoint uses the last one.
     */
    private static byte[] checkpointX = new byte[maxCheckpoints];
    private static byte[] checkpointY = new byte[maxCheckpoints];
    private static byte checkpointCount;
	
	/**
	 * Spare lives beyond the current one; the HUD shows livesLeft + 1.
	 */
	private static int livesLeft = 0;
    public static final int maxTimers = 20;
    
	// Level state flags
    private static boolean levelLoaded = false;

    private static String dialogText = null; // Dialog text for current level
    private static int dialogWait = 0; // Dialog state
	
	/**
	 * Remaining script timer in milliseconds, counted down with unclamped deltas while timerActive
	 * is set.
	 */
	private static int timeLeft = 0;
    private static boolean timerActive = false;
    
    private static String checkpointText = null;

    private static String loadingText = null;

    // 1 = viewport scroll mode 2 = animation update
    private static int levelPhase;
		
	/**
	 * Read from the data resource by loadDataTables; defaultTile becomes the starting parameter of
	 * each item slot, and probeStep is passed to getDamage when the player wears an item down.
	 */
	private static int gameMode;
	private static int defaultTile;
	private static int probeStep;
	private static int unused1;
	private static int unused2;

    /**
     * 0 for menu screens and 1 for gameplay; getNextDelay is where it changes, and onPaint chooses
     * what to draw from it.
     */
    public static int gameState = 0;
	private static MenuManager menu = null;
    /**
     * Menu screen shown at the next switch to state 0; onPress and onDeactivate treat the language
     * screen value as a special case.
     */
    private static int nextScreen = 0;
    /**
     * Next state read on every gameplay tick: -1 keeps playing, 0 leaves for the menu, and 1 sends
     * play back through the level-prepare path.
     */
    public static int requestedState = 0;

    public static boolean exitRequested = false;

    public static boolean cheatsEnabled = false;
    public static boolean noDamageCheat = false;
	public static boolean killAllCheat = false;
		
	private static char[] charBuffer = new char[16]; // Reusable char conversion buffer
    /**
     * 48-bit linear congruential state; seedRandom and randomBits keep it masked to the low 48
     * bits.
     */
    private static long randSeed;

    public static boolean repaintNeeded = false;

    /**
     * Builds the menu at the language screen, loads saved progress and sound volumes, then sets
     * loading and starts a boot thread; until that thread clears loading, ticks return early and
     * paint shows the loading screen.
     */
    public MainGame()
	{
        repaintNeeded = true;
        if (instance == null) instance = this;

        // Strings 2 and 3 are cached here, and onPress reads them again after a new locale is set.
        checkpointText = vallevel.StringTable.getString(2);
        loadingText = vallevel.StringTable.getString(3);
		
		// The menu starts on the language screen; onPress replaces it with a new one after the
		// language choice.
		menu = new MenuManager();
        nextScreen = MenuManager.SCREEN_LANGUAGE;
        menu.setupScreens(nextScreen);

        vallevel.SpriteCanvas.prefetch(726);
        vallevel.SpriteCanvas.prefetch(727);
        vallevel.SpriteCanvas.prefetch(720);

        seedRandom(0xDEADBEEF); // Deterministic seed for reproducible randomness
        loadParams(); // Load saved progress
		
		vallevel.SoundManager.setMusicVolume(30);
		vallevel.SoundManager.setSfxVolume(30);
		
		setSoundOn(false);

		// Enter loading mode while asynchronous boot work executes.
		loading = true;

        // The order matters: the map view must exist before anything calls getMapView,
        // loadDataTables must precede the level so defaultTile is ready for loadTileData, and
        // loadTiles must precede it because spawnUnit hands sprites entries to each new Unit.
        new Thread() {
            public void run()
            {
				setWorld(new MapView());
				getMapView().setViewport(0, 0, vallevel.InputHandler.getScreenWidth(), vallevel.InputHandler.getScreenHeight());

				// Load core metadata tables and UI tilesets
				loadDataTables();
				loadTiles(); // Initialize core UI sprites
				
				// Menu background map with no script; loadLevelAssets then loads the sheets its
				// units marked in usedSprites.
				loadLevelById(94, 95, -1);
				loadLevelAssets(); // Select and bind level sprite resources
				// Phase 2 makes updateEntities call applyTargetScroll each tick instead of
				// following a unit, and the viewport becomes a 160-pixel band starting 40 pixels
				// down.
				setLevelPhase(2);
				getMapView().setViewport(0, 40, vallevel.InputHandler.getScreenWidth(), 160);

				// Clearing loading last means ticks and normal painting start only after every
				// step above has run.
				setLoading(false);
			}
		}.start();
	}

    protected void onActivate()
	{
	}

    /**
     * On the language screen, or when already paused, nothing changes. In gameplay it requests the
     * pause menu through transitionPending and requestedState; elsewhere it pauses the menu and
     * sets paused, so ticks stop and paintPaused draws until a confirm key is pressed.
     */
    public void onDeactivate()
	{
		if (nextScreen == MenuManager.SCREEN_LANGUAGE) return;
		if (paused) return;
		
		// Clear out any button state when deactivating
		keyMask = 0;

        if (soundOn)
        {
            vallevel.SoundManager.stopActiveSfx();
        }
        
		if (gameState == 1)
		{
			transitionPending = true;
            nextScreen = MenuManager.SCREEN_PAUSE_MENU;
            requestedState = 0;
        }
		else
		{
			menu.pause();
            paused = true;
        }
    }

    /**
     * Clears the held keys and calls the base class reset; resumeMenu is called first only when
     * not paused.
     */
    public void onResume()
	{
		if (!paused) resumeMenu();
		
        keyMask = 0;
        reset();
    }
	
	private void resumeMenu()
	{
	}

    /**
     * One gameplay step: projectiles, then units, then the camera for the current phase, then the
     * script timer, the lives blink and the portrait. elapsed is the unclamped delta and drives
     * only the timer; units and scrolling use the clamped frameDelta.
     */
    private static void updateEntities(int elapsed)
    {
        Unit unit;
        for (int i = 0; i < maxEffects; i++)
		{
			if (effects[i] != null)
			{
				effects[i].update(frameDelta);
                if (effects[i] != null && effects[i].isFinished()) // a shot's kill may have ended the level
				{
					effects[i] = null;
				}
			}
		}
        for (int i = 0; i < maxUnits; i++)
		{
            unit = units[i];
			if (unit != null)
			{
				// A unit is removed once isDead reports true, which frees its slot for spawnUnit.
				if (unit.isDead())
				{
					// Release dead units
					units[i] = null;
                } else
                {
                    // AI active only if nearby map scroll view
                    if (getMapView().isNearView(unit.getX(), unit.getY(), unitRadius[unit.getUnitType()])
                            || (unit.getUnitType() == 25
                            && getMapView().isUnitVisible(unit.getX(), unit.getY(), 16384))
                            || (unit.getUnitType() == 9) || (unit.getUnitType() == 22) || (unit.getUnitType() == 23))
					{
                        // Units that pass none of these checks are frozen where they are, not
                        // removed. The key mask reaches update only in phase 0 with no followed
                        // unit; in every other case units get dirZero.
                        unit.update(
                            ((levelPhase == phaseNone) && (selectedUnit == null))
                            ? (int) keyMask : dirZero, totalTicks, frameDelta);
                    }
                }
            }
        }
        
        // Phase 0 follows selectedUnit if it is set and the player otherwise, phase 1 scrolls from
        // the keys, and phase 2 uses the stored target.
        switch (levelPhase)
		{
            case phaseNone:
                {
                    if (selectedUnit == null)
					{
						if (getPlayerUnit() != null) getMapView().scrollToward(playerUnit.getX(), playerUnit.getY(), frameDelta);
					}
					else getMapView().scrollToward(selectedUnit.getX(), selectedUnit.getY(), frameDelta);
                }
                break;
            case phaseOne:
                getMapView().adjustScroll(keyMask, frameDelta);
                break;
            case 2: getMapView().applyTargetScroll(frameDelta);
                break;
        }
        
        // The event fires once, because timerActive is cleared in the same step and the remainder
        // is pinned at 0 for the HUD. Example: 500 ms left and a 700 ms tick give -200, then 0 and
        // EVT_TIME_UP.
        if (timerActive)
        {
            timeLeft -= elapsed;
            if (timeLeft < 0)
            {
                timeLeft = 0;
                timerActive = false;
                ScriptVm.dispatchEvent(ScriptVm.EVT_TIME_UP, null);
            }
        }
        
        // Counts down by the clamped delta, so it stops somewhere between -99 and 0.
        if (livesBlinkTimer > 0)
            livesBlinkTimer -= frameDelta;

        updateAnim();
    }

    protected static void setSoundOn(boolean val)
    {
        soundOn = val;
    }
	
	/**
	 * Acts only with sound on. true marks the menu loop for a restart on the next tick that is
	 * neither loading nor paused; false stops the active sound at once and drops any pending
	 * restart.
	 */
	public static void setMusicState(boolean val)
	{
        if (soundOn)
        {
            if (val)
            {
                pendingResume = true;
            }
			else
			{
				vallevel.SoundManager.stopActiveSfx();
				pendingResume = false;
			}
		}
	}

    /**
     * Main tick. The argument acts as a running clock, and the delta is its difference from the
     * previous call. Returns 100 while loading or paused, 100 - frameDelta when a level is loaded
     * and no dialog is up (a 30 ms frame gives 70), and -1 otherwise.
     */
    protected int getNextDelay(int deltaMs)
	{		
		// The menu loop check runs before the loading check, so the loop can start while the boot
		// thread is still working.
		if ((gameState == 0) && soundOn)
		{

			// Play menu background loop
			if ((!paused) && (!vallevel.SoundManager.isPlaying(2)))
			{
                if (alertTicks > 5)
				{
					vallevel.SoundManager.playSfx(2, true);
					alertTicks = 0;
				}

                alertTicks++;
			}
		}

        // Handle J2ME lifecycle and exit
        if (exitRequested) exitApp();
		
        // dt keeps the raw delta for timers and playTime after the clamp below. Example: after a
        // 5-second stall, dt is 5000 and the script timer loses 5 s, while units move as if only
        // 100 ms had passed.
        frameDelta = deltaMs - lastTick;
        lastTick = deltaMs;
        totalTicks += frameDelta;
        int dt = frameDelta; // Store original frame delta before clamp
		
		// Limit excessive delay on game resume
        if (frameDelta > 100)
            frameDelta = 100;
		
		frameCounter++;		

		// Do nothing until loading flag is cleared
        if (loading) return 100;

        // A paused tick returns before the music restart and before any update, so messages,
        // timers and units all freeze.
        if (paused) return 100;

		// Restarts the menu loop that setMusicState(true) requested.
		if (pendingResume)
		{
			pendingResume = false;
			repaintNeeded = true;
            screenTimer = 5;
			vallevel.SoundManager.playSfx(2, true);
		}
		
        // Expire the on-screen message
        if (messageText != null)
		{
			// Messages from setMessage last 1000 ms of clamped time.
			messageTimer -= frameDelta;
            if (messageTimer <= 0)
                messageText = null;
		}
		
		// Update state machine
        int nextState = gameState;
		switch(gameState)
		{
            case 0:
                // The menu state runs the loaded level only while it has no player unit, so a
                // level that still has a hero stays frozen behind menu screens.
                if ((levelLoaded) && (getPlayerUnit() == null))
                {
                    updateEntities(dt);
                }
                // pollCommand gets the clamped delta and returns the next state, or -1 for no
                // change.
                nextState = menu.pollCommand(frameDelta);
				break;
            case 1:
                // Gameplay advances only when no dialog or screen change is pending and the level
                // is fully prepared.
                if (!transitionPending)
                {
                    if (!menuActive)
                    {
                        updateEntities(dt);
                        ScriptVm.updateTimers(frameDelta);
                        
                        // playTime counts unclamped milliseconds, so stalls count toward it.
                        playTime += dt;
                    }
                }
                // requestedState must hold -1 for play to continue; openScreen and runCommand set
                // it to 0.
                nextState = requestedState;
				break;
		}
		
		// State transitions
        if (nextState != -1)
		{
            // Entering state 1 always goes through the prepare path: onPaint sees menuActive and
            // starts the loader thread.
            if (nextState == 1)
			{
                // Enter gameplay from menu
				menuActive = true;
            }
			else if (nextState == 0)
			{
				// Sprite sheets are freed for the menu, but usedSprites is kept, so
				// loadLevelAssets can reload the same sheets later.
				releaseSprites(false);
                // The result screen gets fresh status from the menu before it is shown.
                if (nextScreen == MenuManager.SCREEN_MISSION_RESULT) menu.refreshStatus();

                menu.switchScreen(nextScreen);
                // Setup music for new menu screen
                if ((nextScreen == MenuManager.SCREEN_SOUND_PROMPT) || (nextScreen == MenuManager.SCREEN_SPLASH_FOX) ||
                        (nextScreen == MenuManager.SCREEN_SPLASH_SUPERSCAPE) || (nextScreen == MenuManager.SCREEN_SPLASH_LOGO))
				{
                    // These screens start no music, and nextScreen is set to 0 once the switch is
                    // done.
                    nextScreen = 0;
				}
				else if (!paused) setMusicState(true);
				
            }
			
			// gameState changes only here, after the screen and music work above.
			gameState = nextState;
		}
		
		// Schedule next update tick
        if (levelLoaded && dialogText == null)
			return 100 - frameDelta;
		else
			return -1;
	}
	
    /**
     * Steps the hero portrait animation once per update; it does nothing when there is no player.
     */
    private static void updateAnim()
	{
        if (playerUnit == null) return;
		
        playerUnit.getUnitType();
        // Frame count of the current portrait state, used as the intro length in state 0 and as
        // the scale in state 2.
        int countIdle = sprites[17].getFrameCount(animState);

		// State 0 plays once and then settles in 1; state 1 waits for an attack; state 2 tracks
		// attack progress and returns to 1 when the attack ends.
		switch(animState)
		{
			case 0: 
				animFrame++;
				if (animFrame == countIdle)
				{
					animState = 1;
					animFrame = 0;
				}
				break;
			case 1: 	
				if (playerUnit.isAttacking())
				{
					animState = 2;
					animFrame = 0;
				}
				break;
			case 2: 
				if (!playerUnit.isAttacking())
				{
					animState = 1;
					animFrame = 0;
				}
				else
				{
					// Maps progress onto the frames in reverse, and the frame then moves one step
					// per update toward it. Example: with 5 frames and a quarter of the duration
					// done, the target is 4 - 4/4 = 3. getDuration must not be 0 while attacking.
					int iteration = countIdle - 1 - (playerUnit.getProgress() * (countIdle - 1) / playerUnit.getDuration());
					if (animFrame < iteration) animFrame++;
					else if (animFrame > iteration) animFrame--;
				}
				break;
		}
		
		// While the player moves, track 3 plays forward and holds on its last frame; when movement
		// stops it plays back to -1.
		if (playerUnit.isMoving())
		{
			if (fxState == -1)
			{
				fxState = 3;
				fxFrame = 0;
			}
			else
			{
				if (fxState == 3)
				{
					fxFrame++;
					// Reaching the frame count steps back by one, which keeps fxFrame on the last
					// frame.
					if (fxFrame == sprites[17].getFrameCount(3))
					{
						fxState = 3;
						fxFrame--;
					}
				}
			}
		}
		else
		{
			if ((fxState != -1) && (fxState != 3))
			{
				fxState = 3;
				fxFrame = sprites[17].getFrameCount(3) - 1;
			}
			else
			{
				fxFrame--;
				if (fxFrame == -1) fxState = -1;					
			}
		}
    }
		
    /**
     * Ignored while already in the menu state. Otherwise it freezes gameplay and asks the next
     * tick to switch to the given menu screen.
     */
    public void openScreen(int screen)
	{
		if (gameState == 0) return;
		
		keyMask = 0;
		
        transitionPending = true;
        nextScreen = screen;
        requestedState = 0;
    }
		
    /**
     * Routes a press by priority: the language screen, then pause, loading, the menu, an open
     * dialog, and finally the gameplay bindings. Codes -1 to -7 and -11 are device keys named in
     * the comments below, and the letters are alternates.
     */
    protected void onPress(int keyCode)
	{
		// Each press starts from an empty mask, so only the latest key's bit is held.
		keyMask = 0;
        
        // Checked before loading, so the language choice works while the boot thread is still
        // running.
        if (nextScreen == MenuManager.SCREEN_LANGUAGE)
		{
            MainGame.menu.handleCommand(keyCode);

            // Reload localization tables on language switch
            if ((keyCode == -5) || (keyCode == 103) || (keyCode == -6))
			{
				// Selections 1 and 2 switch the locale, and any other selection keeps the current
				// one. The menu is then rebuilt from scratch so that its screens use the new
				// strings.
				if (MenuManager.selectedLanguage == 1) vallevel.ResourceManager.setLocale("es");
                else if (MenuManager.selectedLanguage == 2) vallevel.ResourceManager.setLocale("pt");
                
                if (instance == null) instance = this;

                checkpointText = vallevel.StringTable.getString(2);
                loadingText = vallevel.StringTable.getString(3);
				
				// The old menu is dropped before System.gc so it can be freed before the new one
				// is built.
				MainGame.menu = null;
				System.gc();
				MainGame.menu = new MenuManager();
                nextScreen = MenuManager.SCREEN_SPLASH_FOX;
                MainGame.menu.setupScreens(nextScreen);
			}
			
			return;
		}
		
        // While paused, only a confirm key (-5, 103 which is 'g', or -6) has an effect: it
        // unpauses and, with sound on, stops the current sound and asks for the menu loop again.
        if (paused)
		{
            if ((keyCode == -5) || (keyCode == 103) || (keyCode == -6))
			{
				paused = false;
				if (soundOn)
				{
					vallevel.SoundManager.stopActiveSfx();
					setSoundOn(true);
                    setMusicState(true);
                }
				resumeMenu();
            }			
			return;
		}
		
		// Presses during loading are dropped, but only after the language and pause checks above.
		if (loading) return;

		// State handling for menu state
		if (gameState == 0)
		{
			if (MainGame.menu != null) MainGame.menu.handleCommand(keyCode);
			return;
		}


        // Dialog OK selection
        if (dialogText != null)
        {
            // Only these three keys close a dialog, and only while dialogWait is 0; any other key
            // falls through to the gameplay bindings below.
            switch (keyCode)
            {
                case -11:
                case -5:
                case 103:
                    if (dialogWait == 0)
                    {
                        // Clearing transitionPending lets updates resume, and firstDraw makes the
                        // next dialog's first paint request a repaint.
                        dialogText = null;
                        transitionPending = false;
                        firstDraw = true;
                        repaintNeeded = true;
                        screenTimer = 5;

                        if (needsRedraw)
                        {
                            nextScreen = 13;
                            requestedState = 0;
                        }
                    }
                return;
            }
        }
		
        // post is passed to the player's setDirection after the switch: 1 for OK, 2 for 'r', and 0
        // for every other key, arrows included.
        int post = 0;
        switch(keyCode)
		{
            case -7: // Menu
            case -6:
                // Menu keys are ignored while a transition is already pending, so the pause menu
                // cannot be requested twice.
                if (!transitionPending)
                {
                    openScreen(MenuManager.SCREEN_PAUSE_MENU);
                }
                break;

            // Gameplay keyboard bindings
            case -1: // UP
            case 't':
                keyMask |= 0x001;
                break;
            case -2: // DOWN
            case 'b':
                keyMask |= 0x002;
                break;

            case -3: // LEFT
            case 'f':
                keyMask |= 0x004;
                break;

            case -4: // RIGHT
            case 'h':
                keyMask |= 0x008;
                break;

            case -5: // OK
            case 'g':
                keyMask |= 0x010;
                post = 1;
                break;

            case 'r':
                post = 2;
                break;

            case 'j': // Toggle no-damage cheat
                // The cheat toggles work only when cheatsEnabled is set; paintHud shows a label
                // while each cheat is on.
                if (cheatsEnabled) noDamageCheat = !noDamageCheat;
            break;

            case 'm': // Toggle kill-all cheat
                if (cheatsEnabled) killAllCheat = !killAllCheat;
            break;
        }
		
        Unit playerUnit = getPlayerUnit();
		if (playerUnit != null) playerUnit.setDirection(post);
    }
	
    /**
     * In the menu state the release goes to the menu; in play it clears the released key's bit.
     * keyMask is set to zero first on every release.
     */
    protected void onRelease(int keyCode)
	{
		keyMask = 0;
		
		if (loading) return;
		
		// Pass inputs to menu
		if (gameState == 0)
		{
            menu.handleKeyRelease(keyCode);
			return;
		}
		
		switch(keyCode)
		{
            case -5: // OK
            case 'g':
                keyMask &= 0xEF;
                break;
            case -4: // RIGHT
            case 'h':
                keyMask &= 0xF7;
                break;
            case -3: // LEFT
            case 'f':
                keyMask &= 0xFB;
                break;
            case -2: // DOWN
            case 'b':
                keyMask &= 0xFD;
                break;
            case -1: // UP
            case 't':
                keyMask &= 0xFE;
                break;
        }
    }
	
    /**
     * Paint priority is the loading screen, then the paused screen, then the menu or gameplay. In
     * gameplay the map, the HUD and any dialog are drawn in that order, and only once the level is
     * prepared.
     */
    protected void onPaint(vallevel.SpriteCanvas g)
	{
        if (loading)
		{
			paintLoading(g);
			return;
		}

        if (paused)
		{
			paintPaused(g);
			return;
		}
		
		switch(gameState)
		{
            case 0:
                menu.paint(g);
                break;
            case 1:
				if (menuActive)
				{
					// The loader thread runs apart from painting, and paintLoading keeps
					// requesting repaints so the dots animate while it works.
					if (!introStarted)
					{
						introStarted = true;
                        animTicks = minLoadingDots;

						new Thread() {
	            		public void run()
						{							
							// Stops the music, then trims the sprite cache and the string table
							// and runs collectGarbage, all before the new level is read.
							setMusicState(false);
							
							vallevel.SpriteCanvas.trimCache(0);
                            vallevel.StringTable.reset();
							
							sleepShort();
							
                            // A level that is still loaded is reused. Otherwise usedSprites is
                            // cleared before parsing, so spawnUnit marks only this level's sheets
                            // and loadLevelAssets loads only those.
                            if (!isLevelLoaded())
							{
								releaseSprites(true);
								loadLevelById(mapIds[levelIndex], itemIds[levelIndex], scriptIds[levelIndex]);
							}
                            
                            loadLevelAssets();
							getMapView().setViewport(0, 0, vallevel.InputHandler.getScreenWidth(), vallevel.InputHandler.getScreenHeight());							
							// A dialog opened by the level script during loading keeps
							// transitionPending set until the player confirms it.
							if (getDialogText() == null) setTransition(false);
							
                            // Clearing menuActive last hands control to the gameplay ticks and map
                            // painting.
                            setMenuActive(false);
                            setIntroStarted(false);
                            setLevelPhase(phaseNone);
						}
						}.start();
					}
					paintLoading(g);
				}
				else
				{
					getMapView().render(g);
					paintHud(g);
                    if (dialogText != null) paintDialog(g);					
				}
				break;
		}
	}

    /**
     * Fills the screen black and draws loadingText with a dot count that cycles from 2 to 7. The x
     * position uses the width without dots, so the text stays put as dots are added. It sleeps 200
     * ms inside paint, which sets the pace of the animation.
     */
    static void paintLoading(vallevel.SpriteCanvas g)
	{
		repaintNeeded = true;

        int width = getScreenWidth();
        int height = getScreenHeight();

        g.setDrawMode(1);
        g.setFillColor(0);
        g.drawRect(0, 0, width, height);
        
        g.setFont(1);
		g.setColor(0xFFFFFF);

		String str = loadingText;
        int strLength = vallevel.SpriteCanvas.measureString(1, str);
		
        for (int i = 0; i < animTicks; i++)
		{
			str += '.';
        }

        // Example: 7 dots becomes 8, which exceeds maxLoadingDots, so the next frame shows 2.
        animTicks = ++animTicks <= maxLoadingDots ? animTicks : minLoadingDots;
		
        g.drawString(str, (width - strLength) / 2, height / 2, 0);
        try
		{
            Thread.sleep(200);
        }
		catch (Throwable t)
		{
			t.printStackTrace();
        }
    }
	
    /**
     * Black screen with string 44 centred and string 16 at the bottom left; it keeps requesting
     * repaints until the game is unpaused.
     */
    static void paintPaused(vallevel.SpriteCanvas g)
	{
        int width = getScreenWidth();
        int height = getScreenHeight();

        g.setDrawMode(1);
        g.setFillColor(0);
        g.drawRect(0, 0, width, height);
		
        g.setFont(1);
		g.setColor(0xFFFFFF);

		repaintNeeded = true;
		
		g.drawString(vallevel.StringTable.getString(44), width / 2, height / 2, 17);
		
		g.drawString(vallevel.StringTable.getString(16), 15, height - 2, 36);
    }

    /**
     * Draws dialogText in a framed box 90 percent of the screen wide, sized to its wrapped lines
     * and centred. The text is wrapped twice, once to count lines and once to draw them, with the
     * same width so both passes agree.
     */
    static void paintDialog(vallevel.SpriteCanvas g)
	{
		if (dialogText == null) return;
		
		// The first paint of a dialog requests a repaint; onPress sets firstDraw again when the
		// dialog is closed.
		if (firstDraw)
		{
			repaintNeeded = true;
            screenTimer = 5;
			firstDraw = false;
		}
		
        // Dialog size and position
        int rectWidth = getScreenWidth() * 9 / 10;
        int lineHeight = vallevel.SpriteCanvas.getLineHeight(0);

		final int margin = 6;
        
        int i = 0;
        int iStart = 0;
		
        int linesCount = 0;
		
		// Count the wrapped lines
		while(i < dialogText.length())
		{
			linesCount++;
            // wrapPosition gives the end of the next line that fits, and findLineEnd gives where
            // the following line starts. Example: a 240-pixel screen gives a 216-pixel box and 204
            // pixels of text per line.
            iStart = vallevel.SpriteCanvas.wrapPosition(dialogText, i, rectWidth - 2 * margin, 0);
            i = vallevel.StringTable.findLineEnd(dialogText, iStart);
        }
		
		// Example: 3 lines at 14 pixels give 3 * 14 + 12 = 54 pixels.
		int rectHeight = linesCount * lineHeight + 2 * margin;
        int rectX = (getScreenWidth() - rectWidth) / 2;
        int rectY = (getScreenHeight() - rectHeight) / 2;
		
        // The caller's clip is saved here and restored after the frame is drawn, because each part
        // below sets its own clip.
        int pX = g.getClipX();
        int pY = g.getClipY();
        int pWidth = g.getClipWidth();
        int pHeight = g.getClipHeight();
		
        // Frame 690 tiles the body, 686 to 689 are the edges and 682 to 685 the corners; the sizes
        // of these frames set the border thickness and the tiling step.
        int bodyWidth = vallevel.SpriteCanvas.getSpriteWidth(690);
        int bodyHeight = vallevel.SpriteCanvas.getSpriteHeight(690);
        int cellSide = vallevel.SpriteCanvas.getSpriteWidth(686);
        int cellTop = vallevel.SpriteCanvas.getSpriteHeight(688);
		
		// Render background
        g.setClip(rectX, rectY, rectWidth, rectHeight);
        int x = 0;
        int y = 0;
        // Body frames repeat across the box and are clipped to it, so partial tiles at the right
        // and bottom are cut off.
        while(x < rectWidth)
		{
            y = 0;
            while(y < rectHeight)
			{
				g.drawFrame(690,
                        rectX + x ,
                        rectY + y,
                        20);
                y += bodyHeight;
			}
            x += bodyWidth;
		}
		
		// Render horizontal edges
        g.setClip(rectX, rectY - cellTop, rectWidth, rectHeight + 2 * cellTop);
        // The top and bottom edges sit just outside the box, and the clip is widened by cellTop on
        // each side to include them.
        x = 0;
        while(x < rectWidth)
		{
			g.drawFrame(688,
                    rectX + x,
                    rectY - cellTop,
                    20);

			g.drawFrame(689,
                    rectX + x,
                    rectY + cellTop + rectHeight,
                    36);
            x += bodyWidth;
		}
		
		// Render vertical edges
        g.setClip(rectX - cellSide, rectY, rectWidth + 2 * cellSide, rectHeight);
        y = 0;
        while (y < rectHeight)
		{
			g.drawFrame(686,
                    rectX - cellSide,
					rectY + y,
                    20);
            
			g.drawFrame(687,
                    rectX + cellSide + rectWidth,
					rectY + y,
                    24);
			
            y += bodyHeight;
		}
		
		// Render corners
        g.setClip(rectX - cellSide, rectY - cellTop, rectWidth + 2 * cellSide, rectHeight + 2 * cellTop);
		
        // Each corner is drawn with the anchor that matches its point: 20 for top-left, 24 for
        // top-right, 36 for bottom-left and 40 for bottom-right.
        g.drawFrame(682,
                rectX - cellSide, rectY - cellTop,
                20);

        g.drawFrame(683,
                rectX + cellSide + rectWidth, rectY - cellTop,
                24);
		
        g.drawFrame(684,
                rectX - cellSide, rectY + cellTop + rectHeight,
                36);
		
        g.drawFrame(685,
                rectX + cellSide + rectWidth, rectY + cellTop + rectHeight,
                40);
		
        g.setClip(pX, pY, pWidth, pHeight);
		
		if (linesCount != 0)
		{
            int drawX = rectX + margin;
            int drawY = rectY + margin;
			
            g.setFont(0);
            g.setColor(6332671);

			i = 0;

			// Draws exactly the counted lines, with i carrying the start of each line from one
			// iteration to the next.
			while (--linesCount >= 0)
			{
                iStart = vallevel.SpriteCanvas.wrapPosition(dialogText, i, rectWidth - margin * 2, 0);

                g.drawSubstring(dialogText, i, iStart - i, drawX, drawY, 20);
                i = vallevel.StringTable.findLineEnd(dialogText, iStart);
                drawY += lineHeight;
			}
		}
	}

    /**
     * Draws the hero portrait at the bottom-left of the clip, then the lives count (blinking after
     * a respawn), the script timer and the cheat labels.
     */
    static void paintHud(vallevel.SpriteCanvas g)
	{
        if (playerUnit == null) return;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        g.getClipWidth();
        int clipHeight = g.getClipHeight();
        playerUnit.getUnitType();
        sprites[17].paintFrame(g, clipX, clipY + clipHeight, animState, animFrame, 0);

        // Example: 2700 ms left gives 5, which is odd, so the count is hidden; 2300 gives 4 and it
        // shows.
        if ((livesBlinkTimer / 500) % 2 == 0)
		{
			g.setFont(3);
            // livesLeft counts spare lives, so the life in use is added: 2 spares show "3".
            g.drawString("" + (livesLeft + 1), 8, clipHeight - 2, 33);
		}

		if (timerActive)
		{
            // Example: 75000 ms gives 1 minute and 15 seconds, "1:15"; 65000 gives "1:05".
            int seconds = (timeLeft / 1000) % 60;
            String str_min = "" + ((timeLeft / 1000) / 60) + ":";

            if (seconds < 10) str_min += "0" + seconds;
            else
                str_min += seconds;

			g.setFont(3);
            g.drawString(str_min, 5, 5, 20);
		}
		
		if (noDamageCheat)
		{
            g.setFont(0);
            g.drawString("m_no_damage", 5, 10, 20);
		}

		if (killAllCheat)
		{
            g.setFont(0);
            g.drawString("m_kill_all", 5, 20, 20);
		}
    }

    /**
     * Picks a random tile and passes its top-left corner, in fixed point, to setTargetScroll.
     */
    static void scrollToRandomPoint()
	{
        getMapView().setTargetScroll(randomBelow(getMapView().getMapWidth()) * 4096,
                                randomBelow(getMapView().getMapHeight()) * 4096);
	}
	
	// Load the sprite sheets listed in SpriteAnimation.RANGES
	private static void loadSprites()
	{
		repaintNeeded = true;
		
        for (int i = 0; i < 20; i++)
		{
            // Each slot reads three consecutive RANGES entries: a resource id, skipped when
            // negative, and two values passed to load.
            if (SpriteAnimation.RANGES[i * 3] >= 0)
			{
            	byte[] data = vallevel.ResourceManager.readResourceBytes(SpriteAnimation.RANGES[i * 3]);
				SpriteAnimation spr = new SpriteAnimation();
                spr.load(data, SpriteAnimation.RANGES[i * 3 + 1], SpriteAnimation.RANGES[i * 3 + 2]);
				sprites[i] = spr;
            }
        }
    }
	
	/**
	 * Reloads the menu background level on its own thread, with loading set meanwhile so ticks and
	 * paint wait; the steps match the end of the boot thread.
	 */
	public static void loadMenuBackground()
    {
		loading = true;
		new Thread() {
	    	public void run()
    		{
	            loadLevelById(94, 95, -1);
	    		loadLevelAssets();
	            setLevelPhase(2);
	    		getMapView().setViewport(0, 40, vallevel.InputHandler.getScreenWidth(), 160);
	          	setLoading(false);
	    	}
			}.start();
    }
    
    public static void update()
	{
    	
    }
	
    /**
     * Resets the level and the result counters, loads the map, then the item, tile flag and unit
     * data, then the script, and finally places the camera.
     */
    private static void loadLevel(int idMap, int idItems, int idScript)
	{
		resetLevel(); // Release allocated arrays

		// Reset tracking counters
        killedValue = 0;
        enemiesKilled = 0;
        livesUsed = 0;
        itemsTaken = 0;
        playTime = 0;
        enemyValue = 0;
        itemsOnMap = 0;
		
		if (getMapView().loadMap(vallevel.ResourceManager.readResourceBytes(idMap)) == -1)
		{
			resetLevel();
		}
        
        // Initialize tile cache buffer
        tileFlags = new short[getMapView().getMapWidth() * getMapView().getMapHeight()];
		
        // The tile flag array is sized before this point because parseEffects, inside
        // loadMapBlock, writes into it. An item id of 0 means the level has no item block.
        if (idItems != 0)
		{
            if (loadMapBlock(vallevel.ResourceManager.readResourceBytes(idItems)) == -1)
			{
                resetLevel();
			}
		}
        
        // Gives the map view the same unit and projectile arrays; they are only ever cleared in
        // place, never replaced, so this link stays valid.
        if (units != null) getMapView().setEntities(units, effects);

        ScriptVm.resetVm(); // the menu background has no script: no level script may hear its events
        // -1 means no script; dispatchInit runs right after the script loads, so its commands take
        // effect before the lives, the checkpoint and the camera are set.
        if (idScript != -1)
        {
            if (!ScriptVm.load(idScript))
            {
                resetLevel();
            }

            ScriptVm.dispatchInit();
        }
		// Each level starts with two spare lives and one checkpoint at the player's spawn tile,
		// which respawnAtCheckpoint relies on.
		livesLeft = 2;
        checkpointCount = 0;
        recordCheckpoint();
		startLives = livesLeft;

        // Center viewport on spawned hero
        if (getPlayerUnit() != null)
        {
            getMapView().setScroll(playerUnit.getX(), playerUnit.getY());
        }
		else
		{
            // Fallback center if hero absent
            getMapView().setScroll(getMapView().getMapWidth() * 4096 / 2,
                                getMapView().getMapHeight() * 4096 / 2);
        }
		
        levelLoaded = true;
        transitionPending = false;
	}

    /**
     * Clears both pools in place, along with the dialog, the tile flags, the followed unit, the
     * timer and the keys, and returns to phase 0; mapData and the checkpoints are left as they
     * are.
     */
    public static void resetLevel()
	{
		levelLoaded = false;
        for (int i = 0; i < maxUnits; i++) units[i] = null;
        for (int i = 0; i < maxEffects; i++) effects[i] = null;

		dialogText = null;
        tileFlags = null;

		// Reset active unit references
        playerUnit = null;
        levelPhase = phaseNone;
        selectedUnit = null;
		
		timerActive = false;
		keyMask = 0;
	}
	
	/**
	 * The sections follow one another in the order read here, and each reader returns the offset
	 * just after its section; a null resource gives -1.
	 */
	private static int loadMapBlock(byte[] data)
	{
		if (data == null) return -1; // Null means the resource failed to load
        int p = 0;
        p = getMapView().loadCoords(data, p);
        p = getMapView().loadPieces(data, p);
		p = loadTileData(data, p);
		p = skipUnitTable(data, p);
		p = parseEffects(data, p);
		p = parseUnits(data, p);
		return 0;
    }
	
    /**
     * Records are 7 bytes: side, type, tile x, tile y, direction, param, last; the 16-bit
     * little-endian length is divided by 7. Side-0 records spawn in a first pass, so playerUnit
     * exists before the others, which spawnUnit needs in order to add their value to enemyValue.
     */
    static int parseUnits(byte[] payload, int offset)
	{
        final int count = ((payload[offset++] & 0xff) | ((payload[offset++] & 0xff) << 8)) / 7;
        int rp = offset;
       
        // Initialize all units first
        int side;
        for (int i = 0; i < count; i++)
        {
            side = payload[offset] & 0xff;
            if (side == 0)
            {
				// Tile coordinates become fixed-point tile centres: tile 3 gives 3 * 4096 + 2048 =
				// 14336.
				spawnUnit(payload[offset + 1] & 0xff, side, (payload[offset + 2] & 0xff) * 4096 + 2048, (payload[offset + 3] & 0xff) * 4096 + 2048, payload[offset + 4] & 0xff);
            }
            offset += 7;
        }
       
        for (int i = 0; i < count; i++)
        {
            side = payload[rp] & 0xff;
           
            if (side == 0)
            {
                rp += 7;
                continue;
            }
           
            // Side 255 in the data stands for -1, the same side that spawnAt and spawnNearTile
            // use.
            if (side == 255)
				side = -1;
           
            int unitId = spawnUnit(payload[rp + 1] & 0xff, side, (payload[rp + 2] & 0xff) * 4096 + 2048, (payload[rp + 3] & 0xff) * 4096 + 2048, payload[rp + 4] & 0xff);

            if (unitId != -1)
            {
                // A param of 255 leaves the unit's params unset, and a failed spawn (-1) skips
                // them as well.
                int param = payload[rp + 5] & 0xff;
                int last = payload[rp + 6] & 0xff;
                if (param != 255)
					getUnit(unitId).setParams(param, last);
            }
            rp += 7;
        }
       
        return rp;
    }

    /**
     * Spawns on side -1 at the centre of the stored map coordinate index; returns -1 if loadCoord
     * rejects the index, and the unit's slot otherwise.
     */
    static int spawnAt(int type, int index, int last)
	{
        int xPos = 0;
        int yPos = 0;
        
        if (!getMapView().loadCoord(index)) return -1;
        
        xPos = getMapView().screenPoint[0] * 4096 + 2048;
        yPos = getMapView().screenPoint[1] * 4096 + 2048;
        
        return spawnUnit(type, -1, xPos, yPos, last);
    }
	
    /**
     * Takes a random index below getPieceId(piece), spawns on side -1 at that cell's centre, and
     * returns the slot from spawnUnit.
     */
    static int spawnNearTile(int type, int piece, int last)
	{
        int xPos = 0;
        int yPos = 0;
        
		int index = randomBelow(getMapView().getPieceId(piece));
		
		xPos = getMapView().getPieceX(piece, index) * 4096 + 2048;
		yPos = getMapView().getPieceY(piece, index) * 4096 + 2048;
       
        return spawnUnit(type, -1, xPos, yPos, last);
    }
	
	/**
	 * Executes a script command: 0 opens a dialog, 1 is a win, 2 a loss, 4 starts a timer in
	 * minutes, 5 follows a side and 6 stops following; other types do nothing.
	 */
	static void runCommand(int type, int index)
	{
		switch(type)
		{
		case 0:
            repaintNeeded = true;
            screenTimer = 5;
            // Load story narrative text
            dialogText = vallevel.StringTable.getString(dialogIds[index]);
            // A string of at most one character counts as empty, so no dialog opens and play is
            // not frozen.
            if (dialogText.length() <= 1)
			{
				dialogText = null;
			}
			else
			{
				transitionPending = true;
			}
			break;
			
		case 1:
			gameWon = true;
            nextScreen = MenuManager.SCREEN_MISSION_RESULT;
            requestedState = 0;
			// A win unlocks the next level only once; replaying an older level saves nothing.
			if (levelIndex + 1 > unlockedLevel)
			{
                unlockedLevel = levelIndex + 1;
				saveParams();
			}
            
            resetLevel();
			break;
		case 2:
            gameWon = false;
            nextScreen = MenuManager.SCREEN_MISSION_RESULT;
            requestedState = 0;
			resetLevel();
			break;
		case 4:
            timerActive = true;
            // Example: an index of 3 gives 180000 ms.
            timeLeft = index * 1000 * 60;
			break;
		case 5:
			// findUnitsOfSide returns the living unit in the lowest slot on that side, or null, in
			// which case the camera follows the player again.
			selectedUnit = MainGame.findUnitsOfSide(index);
			break;
		case 6:
			selectedUnit = null;
			break;
		}
	}
	
	/**
	 * Reads the item block: 3 bytes per item (type, tile x, tile y) under a 16-bit little-endian
	 * length, stored as four ints per item. Types 1 and 4 are not counted in itemsOnMap.
	 */
	static int loadTileData(byte[] data, int offset)
    {	
		itemsOnMap = 0;
		
		// Calculate number of slots
        final int size = ((data[offset++] & 0xff) | ((data[offset++] & 0xff) << 8)) / 3;

		// Load item data
        int count = size * 4;
        
		// The 80 extra ints give 20 spare slots, marked free, where notifyUnitDied can drop new
		// type-1 items.
		mapData = new int[count + 80]; // Each data slot
        
        for (int i = 0; i < count; i += 4, offset += 3)
        {
            mapData[i + 0] = (data[offset] & 0xff);         // Item type
            mapData[i + 1] = ((data[offset + 1] & 0xff) * 4096) + 2048;   // X
            mapData[i + 2] = ((data[offset + 2] & 0xff) * 4096) + 2048;   // Y
            mapData[i + 3] = defaultTile;             // Parameter
			
			if ((mapData[i + 0] != 1) && (mapData[i + 0] != 4))
			{
				itemsOnMap++;
			}
        }
		
		for (int i = count; i< count + 80; i += 4)
        {
            mapData[i + 0] = -1;
        }
		
		return offset;
    }
	
	static int[] getMapData()
	{
		return mapData;
	}
	
    /**
     * Moves past a table of 3-byte records without reading them. Example: a length of 9 skips 3
     * records, 9 bytes.
     */
    static int skipUnitTable(byte[] data, int offset)
    {
        // Calculate number of slots
        final int size = ((data[offset++] & 0xff) | ((data[offset++] & 0xff) << 8)) / 3;
		
		for (int i = 0; i < size; i++, offset += 3);
		
		return offset;
	}
	
    /**
     * Unlike the other blocks, the length here is in bytes, and each record takes 4 of them: type,
     * id, tile x, tile y. Example: a length of 8 holds 2 records.
     */
    static int parseEffects(byte[] data, int offset)
    {
        int count = ((data[offset++] & 0xff) | ((data[offset++] & 0xff) << 8));
        int end = offset + count;

        while (offset < end)
		{
            int tileType = data[offset++] & 0xff;
            int tileId = data[offset++] & 0xff;
            setTileFlag(data[offset++] & 0xff, data[offset++] & 0xff, tileType, tileId);
        }
        return offset;
    }

	static Unit getUnit(int index)
	{
		return units[index];
	}

    /**
     * Returns the unit's slot index, or -1 for type 17 (launched instead as projectile type 3) or
     * when the pool is full. The unit takes the first null slot or the first slot holding a dead
     * unit.
     */
    static int spawnUnit(int unitType, int unitSide, int unitX, int unitY, int unitDirection)
	{
		int i;
		
		if (unitType == 17)
		{
            launchProjectile(3, null, null, unitX, unitY, 0, 0);
			return -1;
		}
		
		for (i = 0; i < maxUnits; i++)
		{
			if (units[i] == null) break;

			if (units[i].isDead())
			{
				units[i] = null;
				break;
			}
		}

        if (i == maxUnits)
		{
			// Unit cap reached.
			return -1;
		}
		
		// Types not listed use sprite slot 0, and types 6 and 20 share slot 4.
		int spriteIndex = 0;
		
		switch(unitType)
		{
		case 2:
			spriteIndex = 2;
			break;
		
		case 1:
			spriteIndex = 1;
			break;
		
		case 21:
			spriteIndex = 11;
			break;
		
		case 6:
		case 20:
			spriteIndex = 4;
			break;
			
		case 15:
			spriteIndex = 12;
			break;
		
		case 10:
			spriteIndex = 5;
			break;
		
		case 9:
			spriteIndex = 13;
			break;
			
		case 22:
			spriteIndex = 14;
			break;
			
		case 23:
			spriteIndex = 15;
			break;
			
		case 5:
			spriteIndex = 3;
			break;

        case 28:
            spriteIndex = 16;
        break;
		}

        // The side-0 offset is applied after the sprite choice, so the player's sprite comes from
        // its base type.
        if (unitSide == 0) unitType += 29;

		if (!usedSprites[spriteIndex])
		{
			usedSprites[spriteIndex] = true;
		}

        units[i] = new Unit(unitType, sprites[spriteIndex], unitSide);
		if (unitSide == 0)
		{
			playerUnit = units[i];
			playerUnit.setFacing(0);
		}
		units[i].activate();
        units[i].initState(unitX, unitY, unitDirection);

        // Only units that the player counts as enemies add to enemyValue; without a player,
        // nothing is added.
        if ((playerUnit != null) && (playerUnit.isEnemy(units[i])))
        {
            enemyValue += units[i].getValue();
        }

        return i;
    }
    
    /**
     * Passes the death on to the script. When the player is type 29 and the dead unit is type 5,
     * it also drops a type-1 item at the dead unit's position with parameter defaultTile.
     */
    static void notifyUnitDied(Unit u)
    {
        ScriptVm.dispatchDied(u);
        
        if ((getPlayerUnit() != null) && (getPlayerUnit().getUnitType() == 29) && (u.getUnitType() == 5))
        {
            for (int i = 0; i < mapData.length; i += 4)
            {
                // Reuses the first free slot, or a type-1 slot whose parameter has gone negative;
                // if there is neither, no item is dropped.
                if (mapData[i] == -1 || ((mapData[i] == 1) && (mapData[i + 3] < 0)))
                {
                    mapData[i] = 1;
                    mapData[i + 1] = u.getX();
                    mapData[i + 2] = u.getY();
                    mapData[i + 3] = defaultTile;
                    break;
                }
            }
        }
    }
	
	/**
	 * Spends a spare life to restore the player at the last checkpoint with direction 0 and starts
	 * the lives blink; with no spares left it runs command 2, the loss.
	 */
	static void respawnAtCheckpoint()
	{
		// Continue turn if commands remain
		if (livesLeft != 0)
		{
			int id = checkpointCount - 1;
			livesLeft--;
            playerUnit.activate();
			playerUnit.initState((checkpointX[id] & 0xff) * 4096 + 2048, (checkpointY[id] & 0xff) * 4096 + 2048, 0);
            livesUsed++;
			livesBlinkTimer = livesBlinkTime;
        }
		else // No moves left, trigger end dialog
		{
			runCommand(2, 0);
        }
    }

    /**
     * Takes the first free projectile slot; when all 15 are in use, a random one is overwritten.
     */
    static void launchProjectile(int type, Unit srcUnit, Unit targetUnit, int targetX, int targetY, int param, int p)
	{
		int free;
        for (free = 0; free < maxEffects; free++)
		{
            if (effects[free] == null) break;
		}
		if (free == maxEffects)
			free = randomBelow(maxEffects);
			
		effects[free] = new Projectile(type, param);
        effects[free].launch(srcUnit, targetUnit, targetX, targetY, p);
	}

    /**
     * Scores each unit found by findUnitInRange and returns the one with the highest score, or
     * null. Filter 0 keeps enemies, 1 keeps enemies in range, and any other value keeps all.
     * Priority 1 favours the nearest, 2 the farthest and 0 a facing-weighted score. Ties go to the
     * earlier unit in the list, which is the higher slot.
     */
    static Unit findBestTarget(Unit base, int x, int y, int radius, int filter, int priority)
	{
		// Pick the unit with the highest value
		Unit maxUnit = null;
        int maxValue = Integer.MIN_VALUE;

        for (Unit candidate = findUnitInRange(base, x, y, radius, false, false);
                candidate != null; candidate = candidate.nextCandidate)
		{
            boolean check = true;

			switch(filter)
			{
			case 0:
                check = base.isEnemy(candidate);
				break;
			case 1:
                check = base.isEnemy(candidate) && base.isInRange(candidate);
            break;
            }
			
			if (!check) continue;
			
            int value = Integer.MIN_VALUE;

            switch (priority)
			{
            case 0:
            	{
            		// Scales the candidate's offset to length radius - distance and dots it with
            		// the facing vector, so close units straight ahead score highest; a unit at
            		// zero distance uses the facing vector scaled by radius.
            		final int unitDistance = fixSqrt(sqrDistance(base.getX(), base.getY(), candidate.getX(), candidate.getY()));
                    
                    int kx = facingVectors[base.getFacing() * 2];
                    int ky = facingVectors[base.getFacing() * 2 + 1];

                    int px = 0;
                    int py = 0;
                    
                    if (unitDistance != 0)
                    {
                        int p = divFix(radius - unitDistance, unitDistance);
                        px = mulFix(candidate.getX() - base.getX(), p);
                        py = mulFix(candidate.getY() - base.getY(), p);
                    }
					else
					{
                        px = mulFix(kx, radius);
                        py = mulFix(ky, radius);
                    }
					
                    value = combineDist(px, py, kx, ky);
                    break;
                }

            case 1:
                // Subtracting from Integer.MAX_VALUE turns the smallest squared distance into the
                // largest score.
                value = Integer.MAX_VALUE - sqrDistance(base.getX(), base.getY(), candidate.getX(), candidate.getY());
                break;
                
            case 2:
                value = sqrDistance(base.getX(), base.getY(), candidate.getX(), candidate.getY());
                break;
            }
			
			if (value > maxValue)
			{	
				maxValue = value;
				maxUnit = candidate;
			}			
        }
        return maxUnit;
    }
    
	/**
	 * Runs the collector and waits 100 ms; any error is printed and ignored.
	 */
	private static void collectGarbage()
	{
		
		try
        {
            System.gc();
            Thread.sleep(100);
        }
		catch (Throwable t)
		{
			t.printStackTrace();
        }
    }
    
    /**
     * Shows msg for 1000 ms; getNextDelay clears it once that time has run out.
     */
    private static void setMessage( String msg )
    {
        messageText = msg;
        messageTimer = 1000;
    }
	
    /**
     * Packs the type into the low byte and the id into the high byte. Example: type 3 and id 2
     * give 0x0203. tileFlag reads the value back with & 0xFFFF, so high ids do not come back
     * negative.
     */
    static void setTileFlag(int tileX, int tileY, int tileType, int tileId)
	{
        tileFlags[tileX + tileY * getMapView().getMapWidth()] = (short) (tileType | (tileId << 8));
	}

    /**
     * Builds a list, linked through nextCandidate, of units within viewCone plus their own radius
     * of (unitX, unitY). checkRange keeps only enemies of base, and unitColored keeps only units
     * not behind base's velocity. Each call rewrites nextCandidate, so one list must be walked
     * before the next search; the head is the highest slot.
     */
    static Unit findUnitInRange(Unit base, int unitX, int unitY, int viewCone, boolean checkRange, boolean unitColored)
	{
		Unit firstTarget = null;

        for (int i = 0; i < maxUnits; i++)
		{
			boolean check = false;
			
			if (units[i] == null) continue;
			
			Unit unit = units[i];
			
			check = (unit != null) && (unit != base) && (unit.isTargetable());

			if ((check) && (checkRange))
			{
                check = base.isEnemy(unit);
            }
			
			if (check)
			{
				int value = sqrDistance(unitX, unitY, unit.getX(), unit.getY());
                // Compares squared distances, both scaled by fixSquare, so no square root is
                // needed.
                if (value <= fixSquare(unit.getRadius() + viewCone)) check = true; else check = false;
            }
			
			if ((check) && (unitColored))
			{
                final int dx = unit.getX() - base.getX();
                final int dy = unit.getY() - base.getY();
                // A negative dot product means the unit lies behind base's direction of travel.
                final int velocity = mulFix(dx, base.getSpeedX()) + mulFix(dy, base.getSpeedY());

                if (velocity >= 0) check = true; else check = false;
            }
			
            if (check)
			{
                unit.nextCandidate = firstTarget;
				firstTarget = unit;
            }
        }
		
		return firstTarget;
    }

	/**
	 * Maps a vector to a facing from 0 to 7, clockwise from up (negative y). An axis facing is
	 * chosen when one component is at least 1207/500 (about 2.41) times the other; otherwise the
	 * diagonal between is chosen. Example: (10, 2) gives 2 and (10, 8) gives 3.
	 */
	static int directionOf(int unitX, int unitY)
	{
        int ax = Math.abs(unitX);
        int ay = Math.abs(unitY);

        if (ax * 500 >= ay * 1207)
            return unitX > 0 ? 2 : 6;
        if (ay * 500 >= ax * 1207)
            return unitY > 0 ? 4 : 0;

        if (unitX > 0)
            return (unitY > 0) ? 3 : 1;
        else
            return (unitY > 0) ? 5 : 7;
    }

    /**
     * Lists units of any side whose own radius reaches the point.
     */
    static Unit findUnitAt(Unit base, int x, int y)
	{
        return findUnitInRange(base, x, y, 0, false, false);
    }
	
    /**
     * Walks the slots downward and prepends each match, so the list runs from the lowest slot up;
     * dead units are skipped.
     */
    static Unit findUnitsOfSide(int type)
	{
		Unit firstTarget = null;
        
		int i = maxUnits;
        
        while (--i >= 0)
		{
			if (units[i] == null) continue;
			if (units[i].isDead()) continue;
			if (units[i].getSide() != type) continue;
			
			units[i].nextCandidate = firstTarget;
			firstTarget = units[i];
        }
		
		return firstTarget;
	}
	
	
    /**
     * Tells every unit that this unit moved and has each projectile release it as a target.
     */
    static void notifyUnitMoved(Unit unit)
    {
        for (int i = 0; i < maxUnits; i++)
		{
			if (units[i] != null)
			{
                units[i].onUnitMoved(unit);
            }
        }

        for (int i = 0; i < maxEffects; i++)
        {
            if (effects[i] != null)
            {
                effects[i].releaseTarget(unit);
            }
        }
    }
	
    /**
     * Appends the player's current tile as a checkpoint; nothing is recorded when there is no
     * player.
     */
    static void recordCheckpoint()
	{
		if (playerUnit != null)
		{
            checkpointX[checkpointCount] = (byte) fixToInt(playerUnit.getX());
            checkpointY[checkpointCount] = (byte) fixToInt(playerUnit.getY());
			
			checkpointCount++;
		}
	}
	
    /**
     * Loads the sheets for every slot that usedSprites marks, plus slot 17, the hero portrait that
     * updateAnim and paintHud read.
     */
    static void loadLevelAssets()
	{
		// Load level sprite resources

		repaintNeeded = true;
        MapView.resetNothing();

		for (int i = 0; i < 20; i++)
		{
			if (usedSprites[i])
			{
				SpriteAnimation.loadResources(i);
			
				// Special cases where multiple sheets are required
				if (i == 11)
				{
					SpriteAnimation.loadResources(18);
                    SpriteAnimation.loadResources(9);
                }
			}
		}
		
		SpriteAnimation.loadResources(17);
    }
	
    /**
     * Unloads all 20 sheets; with clearUsed set, it also clears the record of which sheets the
     * level used, as the level loader does before spawning.
     */
    static void releaseSprites(boolean clearUsed)
	{
        for (int i = 0; i < 20; i++)
        {
            // Release all sprite resources
            SpriteAnimation.unloadResources(i);
        }

        if (clearUsed == true)
            for (int i = 0; i < 20; i++)
            {
                usedSprites[i] = false;
            }
    }
	
	/**
	 * Returns the next int and advances the cursor; valid only while loadDataTables has dataArray
	 * set.
	 */
	static int nextData()
	{
		return dataArray[dataPos++];
	}
	
	/**
	 * Fallback values in place before the data resource is read.
	 */
	static void loadLevelConstants()
	{
        gameMode = 3;
        defaultTile = 200;
        probeStep = 1;
        unused1 = 0;
        unused2 = 0;

        followSpeed = 6;
        scrollSpeed = 4;
        startX = 10;
        startY = 20;
        scaleA = 0x1000;
        scaleB = 0x1000;
        halfScale = 0x800;
        thirdScale = 1365;
        mapWidth = 3;
        mapHeight = 0;
        spawnCount = 0;
        spawnRange = 1;
        shotHitRadius = 1;
        spawnDelay = 1000;
        spawnTimeout = 300;
        spawnSpeed = 3;
        spawnLimit = 0;
	}

    static void resetDataCursor()
    {
        dataPos = 0;
        dataArray = null;
    }

    /**
     * Reads resource 108 as little-endian ints and assigns them in a fixed order. The order of the
     * nextData calls below is the file layout, so adding or moving a read shifts every later
     * value.
     */
    static int loadDataTables()
    {
        repaintNeeded = true;
        loadLevelConstants();

        // Load unit and map metadata
        byte[] data = vallevel.ResourceManager.readResourceBytes(12 * 9);

        // Calculate number of slots
        int count = data.length / 4;
        
        int[] dat = dataArray = readIntArray(data, 0, count);

        // Initialize unit parameter arrays
        if (dat != null)
        {
            gameMode = nextData();
            defaultTile = nextData();
            probeStep = nextData();
            unused1 = nextData();
            unused2 = nextData();

            followSpeed = nextData();
            scrollSpeed = nextData();
            startX = nextData();
            startY = nextData();
            scaleA = nextData();
            scaleB = nextData();
            halfScale = nextData();
            thirdScale = nextData();
            mapWidth = nextData();
            mapHeight = nextData();
            spawnCount = nextData();
            spawnRange = nextData();
            shotHitRadius = nextData();
            spawnDelay = nextData();
            spawnTimeout = nextData();
            spawnSpeed = nextData();
            spawnLimit = nextData();
            spawnBonus = nextData();
            spawnPenalty = nextData();
            spawnRadius = nextData();
            grenadeBlastRadius = nextData();
            spawnWidth = nextData();
            discBlastRadius = nextData();

            // Types 0 and 1 each read nine stats, a frame count and their frames; the player types
            // 29 and 30 read seven stats and are marked ranged.
            unitHp[0] = nextData();
            unitRadius[0] = nextData();
            unitAtk[0] = nextData();
            unitMaxHp[0] = nextData();
            unitSpeed[0] = nextData();
            unitSpeedAlt[0] = nextData();
            unitCooldown[0] = nextData();
            unitKnockback[0] = nextData();
            unitMorale[0] = nextData();

            unitSprites[0] = nextData();

            initFrames(0);
            
            unitHp[29] = nextData();
            unitRadius[29] = nextData();
            unitAtk[29] = nextData();
            unitMaxHp[29] = nextData();
            unitSpeed[29] = nextData();
            unitSpeedAlt[29] = nextData();
            unitCooldown[29] = nextData();
            unitRanged[29] = true;
            
            unitSprites[29] = nextData();
            
            initFrames(29);
            
            unitHp[1] = nextData();
            unitRadius[1] = nextData();
            unitAtk[1] = nextData();
            unitMaxHp[1] = nextData();
            unitSpeed[1] = nextData();
            unitSpeedAlt[1] = nextData();
            unitCooldown[1] = nextData();
            unitKnockback[1] = nextData();
            unitMorale[1] = nextData();

            unitSprites[1] = nextData();

            initFrames(1);

            unitHp[30] = nextData();
            unitRadius[30] = nextData();
            unitAtk[30] = nextData();
            unitMaxHp[30] = nextData();
            unitSpeed[30] = nextData();
            unitSpeedAlt[30] = nextData();
            unitCooldown[30] = nextData();
            unitRanged[30] = true;

            unitSprites[30] = nextData();

            initFrames(30);
		
            unitHp[2] = nextData();
            unitRadius[2] = nextData();
            unitAtk[2] = nextData();
            unitMaxHp[2] = nextData();
            unitSpeed[2] = nextData();
            // Type 2 reads armour in place of the second speed, and its cooldown comes after the
            // frame count.
            unitArmor[2] = nextData();
            unitKnockback[2] = nextData();
            unitMorale[2] = nextData();		
		
            unitSprites[2] = nextData();
			unitCooldown[2] = nextData();
			
			initFrames(2);
				
            unitHp[21] = nextData();
            unitRadius[21] = nextData();
            unitAtk[21] = nextData();
            unitMaxHp[21] = nextData();
            unitSpeed[21] = nextData();
            unitArmor[21] = nextData();
            unitKnockback[21] = nextData();
            unitMorale[21] = nextData();
            unitSpeedAlt[21] = nextData();
			unitCooldown[21] = nextData();
            unitSprites[21] = nextData();
			
			initFrames(21);
			
            unitHp[5] = nextData();
            unitRadius[5] = nextData();
            unitAtk[5] = nextData();
            unitMaxHp[5] = nextData();
            unitSpeed[5] = nextData();

			initFrames(5);
			
            unitHp[6] = nextData();
            unitRadius[6] = nextData();
            unitAtk[6] = nextData();
            unitMaxHp[6] = nextData();
            unitSpeed[6] = nextData();
            unitSpeedAlt[6] = nextData();
			unitCooldown[6] = nextData();
            unitKnockback[6] = nextData();
            unitMorale[6] = nextData();

            unitSprites[6] = nextData();

            initFrames(6);
			
            
            unitHp[20] = nextData();
            unitRadius[20] = nextData();
            unitAtk[20] = nextData();
            unitMaxHp[20] = nextData();
            unitSpeed[20] = nextData();
            unitSpeedAlt[20] = nextData();
            unitCooldown[20] = nextData();
            unitKnockback[20] = nextData();
            unitMorale[20] = nextData();
            unitRanged[20] = true;

            unitSprites[20] = nextData();

            initFrames(20);
			            
            unitHp[10] = nextData();
            unitRadius[10] = nextData();
			unitRanged[10] = true;
					
            unitHp[11] = nextData();
            unitRadius[11] = nextData();
			unitRanged[11] = true;
				
            // Types 12 and 13 share one hp value and one radius value.
            unitHp[13] = unitHp[12] = nextData();
            unitRadius[13] = unitRadius[12] = nextData();
            unitFlying[12] = true;
            unitFlying[13] = true;

            unitHp[15] = nextData();
            unitRadius[15] = nextData();
            // Type 15 reads its flying flag from the data; every other flag here is set in code.
            unitFlying[15] = (nextData() != 0);

            unitSpeedAlt[16] = nextData();
			unitCooldown[16] = nextData();
            unitSpeedAlt[18] = nextData();
			unitCooldown[18] = nextData();
            unitSpeedAlt[19] = nextData();
			unitCooldown[19] = nextData();
			unitFlying[16] = true;
			unitFlying[18] = true;
			unitFlying[19] = true;
			
            // Type 9 has a fixed max hp of 8192, which is 2.0 in fixed point.
            unitMaxHp[9] = 8192;

            unitHp[9] = nextData();
            unitRadius[9] = nextData();
            // Types 9, 22 and 23 store a single width value in frameW instead of a frame table.
            frameW[9] = new int[1];
            frameW[9][0] = nextData();
            
            unitHp[22] = nextData();
            unitRadius[22] = nextData();
            frameW[22] = new int[1];
            frameW[22][0] = nextData();
            
            unitHp[23] = nextData();
            unitRadius[23] = nextData();
            frameW[23] = new int[1];
            frameW[23][0] = nextData();

            unitFlying[9] = true;
            unitFlying[22] = true;
            unitFlying[23] = true;
			
			unitSpeedAlt[24] = nextData();
			unitCooldown[24] = nextData();
            unitSpeedAlt[25] = nextData();
			unitCooldown[25] = nextData();
            unitSpeedAlt[26] = nextData();
			unitCooldown[26] = nextData();
			

            unitHp[27] = nextData();
            unitRadius[27] = nextData();
            unitAtk[27] = nextData();
            unitMaxHp[27] = nextData();
            unitSpeed[27] = nextData();
            unitArmor[27] = nextData();
            unitKnockback[27] = nextData();
            unitMorale[27] = nextData();
            unitSpeedAlt[27] = nextData();
            unitCooldown[27] = nextData();
            unitSprites[27] = nextData();
            initFrames(27);
            unitFlying[27] = true;
            unitHidden[27] = true;

            unitHp[8] = nextData();
            unitRadius[8] = nextData();
            unitMaxHp[8] = nextData();
            unitCooldown[8] = nextData();
            unitSpeedAlt[8] = nextData();
            unitSprites[8] = nextData();

            initFrames(8);
            unitFlying[8] = true;
        }

        resetDataCursor();
        
        return 0;
    }

    // Walks the step (stepX, stepY) from (x, y) across tile borders and stops at the
    // first border whose tiles are not connected.
    static boolean sweepLine(int x, int y, int stepX, int stepY, boolean initial)
    {
        // In initial mode the possibly shortened step is written to screenPoint, and the result
        // says whether the whole step was clear; otherwise it returns false at the first blocked
        // border. Example: x at 1.5 tiles (6144) with stepX of 2 tiles (8192) checks the borders
        // at 8192 and 12288; if the second is blocked, stepX becomes 6144 and the move ends on it.
        boolean result = true;

        int offsetX;
        int offsetY;
        int mapIndex;

		int nx = 0;
		int ny = 0;

		boolean connected;
        
        if (stepX != 0)
        {
            // Offset to the first vertical border ahead: the next multiple of 4096 when moving
            // right, or the floor of x (zero or negative offset) when moving left.
            offsetX = (fixFloor(x) + ((stepX > 0) ? 4096 : 0) - x);

            while (Math.abs(offsetX) < Math.abs(stepX))
            {
				// The y offset is scaled in proportion so the test point stays on the line of
				// travel.
				offsetY = ((offsetX * stepY) / stepX);

                nx = x + offsetX;
                ny = y + offsetY;
                
                mapIndex = getMapView().pixelToCellIndex(nx, ny);

				// A border is open when the cells on its two sides, mapIndex - 1 and mapIndex, are
				// connected; a negative index counts as blocked.
				connected = (mapIndex >= 0) && ((mapIndex - 1) >= 0)
						&& getMapView().isConnected(mapIndex - 1, mapIndex);
				
				if (connected)
				{
                    offsetX += ((stepX > 0) ? 4096 : -4096);
                }
				else
				{
					// The step is cut to end at the blocked border, and the y pass below then uses
					// the cut step.
					stepX = offsetX;
					stepY = offsetY;
					
					result = false;
					
					if (!initial) return false;
					
					break;
				}
            }
        }
        
        if (stepY != 0)
        {
            offsetY = (fixFloor(y) + ((stepY > 0) ? 4096 : 0) - y);

            while (Math.abs(offsetY) < Math.abs(stepY))
            {
                offsetX = ((offsetY * stepX) / stepY);

                nx = x + offsetX;
                ny = y + offsetY;
                
                mapIndex = getMapView().pixelToCellIndex(nx, ny);

                // Horizontal borders compare a cell with the one a row above it.
                connected = (mapIndex >= 0) && ((mapIndex - getMapView().getMapWidth()) >= 0)
                        && getMapView().isConnected(mapIndex - getMapView().getMapWidth(), mapIndex);

                if (connected)
                {
                    offsetY += ((stepY > 0) ? 4096 : -4096);
                } else
                {
                    stepX = offsetX;
                    stepY = offsetY;
                    result = false;


                    if (!initial) return false;

                    break;
                }
            }
        }
		
        if (initial)
        {
            getMapView().screenPoint[0] = stepX;
            getMapView().screenPoint[1] = stepY;
            
            return result;
        }
		else return result;
	}

    /**
     * Finds the first mapData entry on the player's tile and acts on it, returning true if one was
     * found. Types 1 and 4 are worn down by getDamage(probeStep), but only by player types 29 and
     * 30 respectively; every other type is applied to the player and then removed.
     */
    static boolean checkTileCollision()
    {
        if (playerUnit == null) return false;

        int x = fixToInt(playerUnit.getX());
        int y = fixToInt(playerUnit.getY());
		boolean markup = false;

		int row = mapData.length;
		int id;
		int tx;
		int ty;
		for (int i = 0; i < row; i += 4)
		{
			id = mapData[i + 0];
			if (id == -1) continue;
			
			// Type 128 is a checkpoint item already taken, kept so it cannot be collected twice.
			if (id == 128) continue; // Already collected
			
			tx = fixToInt(mapData[i + 1]);
            ty = fixToInt(mapData[i + 2]);	
            // Compares whole tiles, so the player standing anywhere in the item's tile counts.
            if ((tx == x) && (ty == y))
            {
				if (id == 1)
				{
                    if ((mapData[i + 3] > 0) && (playerUnit.getUnitType() == 29))
                    {
                        mapData[i + 3] -= playerUnit.getDamage(probeStep);
                    }
                }
				else if (id == 4)
                {
                    if ((mapData[i + 3] > 0) && (playerUnit.getUnitType() == 30))
                    {
                        mapData[i + 3] -= playerUnit.getDamage(probeStep);
                    }
                }
                else
                {
                    playerUnit.applyEffect(id);
                    
                    if (id != 5)
						itemsTaken++;
                    
                    if (id != 5)
                    {
                        repaintNeeded = true;
                        screenTimer = 5;
                    }
                    else
                    {
                        repaintNeeded = true;
                        screenTimer = 5;
                        // Type 5 shows checkpointText as a dialog and freezes play; it does not
                        // count toward itemsTaken and is marked 128 instead of being freed.
                        dialogText = checkpointText;
                        transitionPending = true;
                    }
					
					// Plays music 0 once, only in gameplay with sound on.
					if ((gameState == 1) && (soundOn)) vallevel.SoundManager.playMusic(0, false);
					
					if (id != 5)
						mapData[i + 0] = -1;
					else
						mapData[i + 0] = 128;
                }
				markup = true;
                break;
            }
        }
		return markup;
    }
	


	static int probeTile(int unitX, int unitY, int typeId)
	{
		return 0;
	}
	
    /**
     * Returns a cell's packed flags: type in the low byte, id in the high byte.
     */
    static int tileFlag(int tx, int ty)
    {
        return tileFlags[tx + ty * getMapView().getMapWidth()] & 0xFFFF;
    }
	
    static Unit getPlayerUnit()
	{
		return playerUnit;
	}
	
	/**
	 * Returns the same object as getMapView.
	 */
	static MapView getMapBuffer()
	{
        return canvasWorld;
	}
	
	static int getFrameCount()
	{
		return frameCounter;
	}
	
	/**
	 * Linear search by identity; returns -1 when the unit holds no slot.
	 */
	static int indexOfUnit(Unit unit)
	{
		for (int i = 0; i < maxUnits; i++)
		{
			if (unit == units[i]) return i;
		}
		return -1;
	}
	
	static int getTotalTicks()
	{
		return totalTicks;
	}
	
	static int getLastDelta()
	{
		return frameDelta;
    }

    static SpriteAnimation getTileSet(int type)
	{
        return sprites[type];
    }

    /**
     * Writes a 2-byte record whose first byte is unlockedLevel; the second byte stays 0.
     */
    public static void saveParams()
    {
        repaintNeeded = true;
        screenTimer = 5;

        byte[] data = new byte[2];

        data[0] = (byte) unlockedLevel;

        // Save record to storage
        vallevel.ResourceManager.writeRecord(109, data, null);
    }
    
    /**
     * Reads record 109 back; when there is no record, unlockedLevel keeps its current value.
     */
    public static void loadParams()
    {
        repaintNeeded = true;
        screenTimer = 5;

        byte[] data = vallevel.ResourceManager.readResourceBytes(109);
        
        if (data == null) return;

        System.out.println("load - params are: " + data[0]);

        unlockedLevel = data[0];
    }

    /**
     * Locks every level but the first and saves at once.
     */
    public static void resetParams()
    {
        unlockedLevel = 0;
        saveParams();
    }

    /**
     * Allocates unitSprites[i] entries per table and reads five ints per frame in the order x, y,
     * h, anchorX, w; frameAnchorY is allocated but not read here, so it holds zeros. Must be
     * called right after unitSprites[i] is read, because it continues the same cursor.
     */
    static void initFrames(int i)
	{
		// Read the frame table of unit type i
		frameX[i] = new int[unitSprites[i]];
		frameY[i] = new int[unitSprites[i]];
		frameW[i] = new int[unitSprites[i]];
		frameH[i] = new int[unitSprites[i]];
		frameAnchorX[i] = new int[unitSprites[i]];
		frameAnchorY[i] = new int[unitSprites[i]];
		
		Object slot = null;

		for (int k = 0; k < unitSprites[i]; k++)
		{
			frameX[i][k] = nextData();
			frameY[i][k] = nextData();
			frameH[i][k] = nextData();
			frameAnchorX[i][k] = nextData();
			frameW[i][k] = nextData();
		}
	}
	
	/**
	 * Fixed-point product with 12 fractional bits, computed in long so the intermediate does not
	 * overflow. Example: 8192 (2.0) times 6144 (1.5) gives 12288 (3.0).
	 */
	static int mulFix(int a, int b)
	{
		return  (int)((long)a * b >> 12);
	}
	
	/**
	 * Fixed-point dot product of (cx, cy) and (dx, dy).
	 */
	static int combineDist(int cx, int cy, int dx, int dy)
	{
		return mulFix(cx, dx) + mulFix(cy, dy);
	}
	
	// Fixed-point division: returns (dividend << 12) / diameter
	static int divFix(int dividend, int divisor)
	{
		// Example: 4096 (1.0) over 8192 (2.0) gives 2048 (0.5). A zero divisor throws
		// ArithmeticException.
		return (int) (((long) dividend << 12) / divisor);
	}
	
	/**
	 * The arithmetic shift rounds toward negative infinity, so -1 gives -1 and 4095 gives 0.
	 */
	static int fixToInt(int x)
	{
		// Remove fractional bits
		return x >> 12;
	}
	
	
	/**
	 * Rounds a fixed-point value with 12 fractional bits down to a whole unit.
	 */
	static int fixFloor(int k)
	{
		// Integer division truncates toward zero, so negative values are first moved down by 4095.
		// Example: -1 gives -4096, -4096 stays -4096, and 5000 gives 4096.
		if (k < 0) k -= 4095;
		return k / 4096 * 4096;
	}
	
	// Square root of a fixed-point value with 12 fractional bits
	static int fixSqrt(int x)
	{
		// Bit-by-bit integer square root in which iterationRoot holds twice the root; the final
		// shift by 5 multiplies the integer root by 64, the square root of 4096. Example: 4096
		// (1.0) has integer root 64 and gives 4096, and 16384 (4.0) gives 8192 (2.0).
		int remainder = x;
		int iterationRoot = 0; // Twice the root found so far

		for (int bit = 15; bit >= 0; bit--)
		{
			// trial is (2r + 2^bit) * 2^bit, the amount the square grows if this bit is set in the
			// root r.
			int trial = (iterationRoot + (1 << bit)) << bit;
			if (remainder >= trial)
			{
				remainder -= trial;
				iterationRoot |= 1 << (bit + 1);
			}
		}

		return iterationRoot << 5;
	} 

    /**
     * Squared distance in fixed point; each square is shifted by 12, so the result compares
     * directly with fixSquare of a radius.
     */
    static int sqrDistance(int ax, int ay, int bx, int by)
	{
        return fixSquare(ax - bx) + fixSquare(ay - by);
	}
	
	static int signOf(int x)
	{
		return x == 0 ? 0 : (x < 0) ? -1 : 1;
	}
	
    /**
     * Example: 8192 (2.0) gives 16384 (4.0).
     */
    static int fixSquare(int a)
	{
        return (int) ((long) a * a >> 12);
	}

    /**
     * t runs from 0, which gives a, to 4096, which gives b. Example: a 0, b 8192 and t 2048 give
     * 4096.
     */
    static int lerpFix(int a, int b, int t)
	{
        return (int) (((long) a * (4096 - t) + (long) b * t) >> 12);
	}

    /**
     * Curve through a at d = 0, b at d = 2048 and c at d = 4096; each weight is 1.0 at its own
     * point and 0 at the other two. Example: at d = 0 the weights are 1, 0 and 0, so the result is
     * a.
     */
    static int cubicFix(int a, int b, int c, int d)
	{
        return mulFix(a, mulFix(d - 2048, d - 4096) << 1)
            + mulFix(b, -mulFix(d, d - 4096) << 2)
            + mulFix(c, mulFix(d, d - 2048) << 1);
	}
	
	
	
    /**
     * Big-endian 16-bit value from 0 to 65535, whereas readInt below is little-endian.
     */
    static int readShort(byte[] buffer, int offset)
    {
        return (buffer[offset] << 8) & 0xff00 | buffer[offset + 1] & 0xff;
    }

    /**
     * Little-endian, so byte 0 is the lowest. Example: bytes 1, 2, 0, 0 give 513.
     */
    static int readInt(byte[] buffer, int offset)
    {
        return (buffer[offset + 3] << 24) & 0xff000000 | (buffer[offset + 2] << 16) & 0xff0000
            | (buffer[offset + 1] << 8) & 0xff00
            | buffer[offset] & 0xff;
    }
	
    /**
     * Reads size consecutive little-endian ints starting at offset; the buffer must hold offset +
     * size * 4 bytes.
     */
    static int[] readIntArray(byte[] buffer, int offset, int size)
    {
        int[] out = new int[size];

		for (int index = size; --index >= 0;)
        {
            out[index] = readInt(buffer, offset + index * 4);
        }

        return out;
    }
	
    static short readShortValue(byte[] buffer, int offset)
    {
        return (short) readShort(buffer, offset);
    }
	
    /**
     * Reads size big-endian shorts, each sign-extended through readShortValue.
     */
    static short[] readShortArray(byte[] buffer, int offset, int size)
    {
        short[] out = new short[size];

		for (int index = size; --index >= 0;)
        {
            out[index] = readShortValue(buffer, offset + index * 2);
        }

        return out;
    }
	
    /**
     * Copies the text into the shared char array, growing the array only when the text is longer,
     * so repeated draws avoid allocating a new array each time.
     */
    static void drawBuffer(vallevel.SpriteCanvas g, StringBuffer s, int
            x, int y, int anchor)
    {
        if (s.length() > charBuffer.length)
		{
            charBuffer = new char[s.length()];
		}
		s.getChars(0, s.length(), charBuffer, 0);
        g.drawChars(charBuffer, 0, s.length(), x, y, anchor);
	}
	
    /**
     * Mixes the seed with the multiplier and keeps the low 48 bits, after the int has been
     * sign-extended. The constructor seeds with a fixed value, so the sequence is the same on
     * every run.
     */
    public static void seedRandom(int seed)
	{
        randSeed = (seed ^ 0x5DEECE66DL) & ((1L << 48) - 1);
    }

    static int nextRandom()
	{
        return randomBits(32);
	}

    /**
     * One linear congruential step on the 48-bit state, returning its top bits bits.
     */
    static int randomBits(int bits)
	{
		randSeed = (randSeed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
		return (int)(randSeed >>> (48 - bits));
	}

    // Script OP_MATH_ADD: a plus the share r/8 of b
    static int mixValues(int a, int b, int r)
    {
        // Example: a 10, b 16 and r 4 give 10 + 64 / 8 = 18.
        return a + b * r / 8;
    }

    // Script OP_RANDOM: the point r/8 of the way from a to b
    static int mixValuesAlt(int a, int b, int r)
    {
        // Example: a 10, b 26 and r 4 give 10 + 16 * 4 / 8 = 18.
        return a + (b - a) * r / 8;
    }

    /**
     * Uniform value from 0 to bound - 1; a bound of 0 or less gives 0.
     */
    static int randomBelow(int bound)
	{
		if (bound <= 0) return 0;
		
        // For a power of two, the top bits are scaled directly. Example: a bound of 16 takes the
        // top 4 of 31 bits.
        if ((bound & -bound) == bound) return (int) ((bound * (long) randomBits(31)) >> 31);
		
		int bits;
		int val;
		// Rejects draws from the last, partial block of 31-bit values, detected when the sum
		// overflows to negative, so every result stays equally likely.
		do
		{
			bits = randomBits(31);
			val = bits % bound;
        } while (bits - val + (bound - 1) < 0);
		
		return val;
    }
    
    static MapView setWorld(MapView value)
    {
        canvasWorld = value;
        return value;
    }

    static MapView getMapView()
    {
        return canvasWorld;
    }

    static void loadTiles()
    {
        loadSprites();
    }

    /**
     * Thin wrapper called from the loader threads above.
     */
    static void loadLevelById(int map, int items, int script)
    {
        loadLevel(map, items, script);
    }

    static int setLevelPhase(int value)
    {
        levelPhase = value;
        return value;
    }

    static boolean setLoading(boolean value)
    {
        loading = value;
        return value;
    }

    static void sleepShort()
    {
        collectGarbage();
    }

    static boolean isLevelLoaded()
    {
        return levelLoaded;
    }

    static String getDialogText()
    {
        return dialogText;
    }

    static boolean setTransition(boolean value)
    {
        transitionPending = value;
        return value;
    }

    static boolean setMenuActive(boolean value)
    {
        menuActive = value;
        return value;
    }

    static boolean setIntroStarted(boolean value)
    {
        introStarted = value;
        return value;
    }
}
