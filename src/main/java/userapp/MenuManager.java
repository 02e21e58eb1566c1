/*
 * Drives the menu screens through an array of MenuPanel objects, one per screen id, which
 * setupScreens fills in. A current screen id and a history stack decide which panel is drawn and
 * which one gets input. handleCommand and handleKeyRelease dispatch on the current screen and its
 * selected item, then push, pop or switch screens, or set static MainGame fields such as
 * requestedState, sound settings and cheat flags. pollCommand is called with elapsed time: it
 * counts down an input lockout, keeps the menu sound looping, returns any state MainGame
 * requested, and moves timed splash screens on. The result and status screens show values taken
 * from the last refreshStatus call.
 */
package userapp;

import vallevel.InputHandler;
import vallevel.SoundManager;
import vallevel.SpriteCanvas;
import vallevel.StringTable;

final class MenuManager
{
    /**
     * When true, checkCheatCode returns at once, so typed codes have no further effect; the
     * constructor sets it when the application property is present.
     */
    public static boolean cheatsEnabled = false;
    public static final int KEY_SOFT_LEFT_ACTION = 0;
    public static final int KEY_SOFT_RIGHT_ACTION = 1;
    public static final int SCREEN_MARINE_LEVELS = 2;
    public static final int SCREEN_PREDATOR_LEVELS = 3;
    public static final int SCREEN_OPTIONS = 4;
    public static final int SCREEN_PAUSE_MENU = 5;
    public static final int SCREEN_HELP_MENU = 6;
    public static final int SCREEN_INSTRUCTIONS = 7;
    public static final int SCREEN_ABOUT = 8;
    public static final int SCREEN_CREDITS = 9;
    public static final int SCREEN_QUIT = 10;
    public static final int SCREEN_BRIEFING = 11;
    public static final int SCREEN_MISSION_RESULT = 12;
    public static final int SCREEN_STATUS = 13;
    public static final int SCREEN_CONFIRM = 15;
    public static final int SCREEN_WARNING = 16;
    public static final int SCREEN_DIFFICULTY = 17;
    public static final int SCREEN_SOUND_PROMPT = 18;
    public static final int SCREEN_SPLASH_SUPERSCAPE = 19;
    public static final int SCREEN_SPLASH_FOX = 20;
    public static final int SCREEN_SPLASH_LOGO = 21;
    public static final int SCREEN_QUIT_MISSION = 22;
    public static final int SCREEN_RESTART_MISSION = 23;
    public static final int SCREEN_SPLASH_EXIT = 24;
    public static final int SCREEN_LANGUAGE = 25;
    public static final int SCREEN_END = 26;
    public static final int ITEM_COUNT_DEFAULT = 3;
    /**
     * Holds the row index chosen on the language screen; handleCommand stores it and does not
     * change screens.
     */
    public static int selectedLanguage = 0;

    public static final int CHOICE_0 = 0;
    public static final int CHOICE_1 = 1;
    public static final int CHOICE_2 = 2;
    public static final int CHOICE_3 = 3;
    public static final int CHOICE_4 = 4;
    public static final int MODE_0 = 0;
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_3 = 3;
    public static final int KIND_0 = 0;
    public static final int KIND_1 = 1;
    public static final int KIND_2 = 2;
    public static final int STEP_0 = 0;
    public static final int STEP_1 = 1;
    public static final int STEP_2 = 2;
    public static final int STEP_3 = 3;
    public static final int STEP_4 = 4;
    public static final int STEP_5 = 5;
    public static final int GROUP_0 = 0;
    public static final int GROUP_1 = 1;
    public static final int GROUP_2 = 2;
    public static final int GROUP_3 = 3;
    public static final int GROUP_4 = 4;
    public static final int GROUP_5 = 5;
    public static final int GROUP_6 = 6;
    public static final int FLAG_0 = 0;
    public static final int FLAG_1 = 1;
    public static final int FLAG_2 = 2;
    public static final int DEFAULT_FLAG = 0;
    public static final int LAYER_0 = 0;
    public static final int LAYER_1 = 1;
    public static final int LAYER_2 = 2;
    public static final int PHASE_0 = 0;
    public static final int PHASE_1 = 1;
    public static final int PHASE_2 = 2;
    public static final int PHASE_3 = 3;
    public static final int ITEM_0 = 0;
    public static final int ITEM_1 = 1;
    public static final int ITEM_2 = 2;
    public static final int ITEM_3 = 3;
    public static final int ITEM_4 = 4;
    public static final int ITEM_5 = 5;
    public static final int INDEX_MINUS_TWO = -2;
    public static final int INDEX_NONE = -1;
    public static final int INDEX_ZERO = 0;
    public static final int INDEX_ONE = 1;
    public static final int INDEX_TWO = 2;
    /**
     * Indexed by the SCREEN_* values and by 0 and 1, which are the top menu and the two-item mode
     * menu; every slot gets a panel in the constructor.
     */
    public MenuPanel[] screens;

    private long startTime;
    private int lastKeyCode;

    private static final int STAGE_0 = 0;
    private static final int STAGE_1 = 1;
    private static final int STAGE_2 = 2;
    private static final int STAGE_3 = 3;

    /**
     * Static, so the current screen id is shared by all instances; every screen change writes it
     * through enterScreen.
     */
    private static int currentScreen = 0;
    /**
     * Stack of screen ids saved by pushScreen; historyDepth is the number of valid entries and the
     * index of the next free slot.
     */
    private int[] screenHistory;
    private int historyDepth;
    /**
     * 0 to 4 for the first level list, and 5 upward for the second list (selectPredatorLevel adds
     * 5); copied to MainGame.levelIndex when the briefing is confirmed.
     */
    private int selectedLevel;
    private MainGame game;
    /**
     * Set to 200 on every enterScreen and reduced by delta in pollCommand; while it is above zero,
     * both input handlers ignore input, so one key press cannot act on a screen that has just
     * opened.
     */
    private int inputDelay;
    /**
     * scorePercent through kills are computed in refreshStatus and read later by enterScreen and
     * paint for the status screen.
     */
    private int scorePercent;
    private int healthPercent;
    private int itemsPercent;
    private int elapsedSeconds;
    private int kills;
    /**
     * Copy of MainGame.gameWon from the last refreshStatus; it picks the result text and what
     * confirming the result screen does.
     */
    private boolean hasContinue;

    // Cheat code detection
    private static final int CHEAT_CODE_LENGTH = 7;
    private static final int CHEAT_WINDOW = 8;
    /**
     * Last seven digits typed on the about screen, oldest first; it starts as zeros.
     */
    private byte[] cheatBuffer;
    /**
     * Candidate sequences compared against cheatBuffer; the row index of the first match selects
     * the effect in checkCheatCode.
     */
    private byte[][] cheatCodes;

    MenuManager()
    {
        this.lastKeyCode = -1;
        this.screens = new MenuPanel[SCREEN_END];
        this.screenHistory = new int[SCREEN_END];
        this.historyDepth = 0;
        this.selectedLevel = 0;
        this.game = null;
        this.inputDelay = 0;
        this.cheatBuffer = new byte[CHEAT_CODE_LENGTH];
        cheatCodes = new byte[][]
            {
                {7, 7, 3, 2, 8, 7, 8},
                {2, 6, 2, 4, 3, 6, 8},
                {7, 7, 2, 3, 8, 6, 7},
            };
        // When the property exists, all three cheat effects are switched on and saved at once, the
        // same as typing every code.
        if (MainGame.getAppProperty("Glu-Cheats-Enable") != null)
        {
            cheatsEnabled = true;
            MainGame.unlockedLevel = 100;
            MainGame.cheatsEnabled = true;
            MainGame.saveParams();
            MainGame.noDamageCheat = true;
            MainGame.killAllCheat = true;
        }
        // Every panel must exist before setupScreens or any screen change touches it.
        for (int i = 0; i < SCREEN_END; i++)
        {
            this.screens[i] = new MenuPanel();
        }
    }

    /**
     * Configures every panel's items, titles, messages and icons, then switches to the given
     * screen, which clears the history. In the list screens the first argument to open equals the
     * number of items added right after it, for example 4 for screen 0. Text is passed as
     * StringTable ids. It must run before the screens are used, since the constructor only creates
     * empty panels.
     */
    void setupScreens(int screen)
    {
        MainGame.repaintNeeded = true;

        MenuPanel panel = this.screens[SCREEN_LANGUAGE];
        panel.open(3, 0);
        panel.setLabel(-1, false);
        panel.setLabel(16, true);
        panel.addItem("ENGLISH");
        panel.addItem("ESPA\u00d1OL");
        panel.addItem("PORTUGU\u00caS");

        panel = this.screens[0];
        panel.open(4, 0);
        panel.setLabel(9, false);
        panel.addItemById(5);
        panel.addItemById(6);
        panel.addItemById(7);
        panel.addItemById(9);

        panel = this.screens[1];
        panel.open(2, 0);
        panel.addItemById(10);
        panel.addItemById(11);

        panel = this.screens[SCREEN_MARINE_LEVELS];
        panel.open(5, 0);
        panel.addItemById(24);
        panel.addItemById(25);
        panel.addItemById(26);
        panel.addItemById(27);
        panel.addItemById(28);

        panel = this.screens[SCREEN_PREDATOR_LEVELS];
        panel.open(6, 0);
        panel.addItemById(29);
        panel.addItemById(30);
        panel.addItemById(31);
        panel.addItemById(32);
        panel.addItemById(33);
        panel.addItemById(34);

        panel = this.screens[SCREEN_QUIT];
        panel.open(2, 3);
        panel.setTitleById(13);

        panel = this.screens[SCREEN_HELP_MENU];
        panel.open(3, 0);
        panel.addItemById(46);
        panel.addItemById(14);
        panel.addItemById(15);

        panel = this.screens[SCREEN_INSTRUCTIONS];
        panel.open(0, 2);
        panel.setTitleById(52);
        panel.setMessageById(46);

        panel = this.screens[SCREEN_ABOUT];
        panel.open(0, 2);
        panel.setMessageById(14);

        panel = this.screens[SCREEN_CREDITS];
        panel.open(0, 2);
        panel.setMessageById(15);

        panel = this.screens[SCREEN_BRIEFING];
        panel.open(0, 2);
        panel.setLabel(18, true);

        panel = this.screens[SCREEN_OPTIONS];
        panel.open(2, 0);
        panel.addItemById(47);
        panel.addItemById(20);

        panel = this.screens[SCREEN_DIFFICULTY];
        panel.open(3, 0);
        panel.addItemById(23);
        panel.addItemById(40);
        panel.addItemById(41);

        panel = this.screens[SCREEN_CONFIRM];
        panel.open(2, 1);
        panel.setTitleById(21);
        panel.addItemById(48);
        panel.addItemById(49);
        panel.setMessageById(47);

        panel = this.screens[SCREEN_WARNING];
        panel.open(2, 1);
        panel.setTitleById(22);
        panel.addItemById(16);
        panel.addItemById(17);

        panel = this.screens[SCREEN_PAUSE_MENU];
        panel.open(5, 0);
        panel.addItemById(44);
        panel.addItemById(43);
        panel.addItemById(47);
        panel.addItemById(46);
        panel.addItemById(45);

        panel = this.screens[SCREEN_QUIT_MISSION];
        panel.open(2, 3);
        panel.setTitleById(37);

        panel = this.screens[SCREEN_RESTART_MISSION];
        panel.open(2, 3);
        panel.setTitleById(42);

        panel = this.screens[SCREEN_SOUND_PROMPT];
        panel.open(2, 3);
        panel.setTitleById(21);
        panel.setMessageById(47);

        panel = this.screens[SCREEN_MISSION_RESULT];
        panel.open(0, 2);
        panel.addItemById(16);
        panel.setLabel(18, true);
        panel.setLabel(4, false);

        panel = this.screens[SCREEN_SPLASH_SUPERSCAPE];
        panel.open(0, 4);
        panel.setIcon(726, 0);

        panel = this.screens[SCREEN_SPLASH_FOX];
        panel.open(0, 4);
        panel.setIcon(727, 16777215);

        panel = this.screens[SCREEN_SPLASH_LOGO];
        panel.open(0, 4);
        panel.setIcon(720, 0);

        panel = this.screens[SCREEN_SPLASH_EXIT];
        panel.open(0, 4);
        panel.setIcon(728, 16777215);

        panel = this.screens[SCREEN_STATUS];
        panel.open(0, 2);
        panel.setLabel(18, true);
        panel.setLabel(4, false);
        panel.setMessageById(35);
        switchScreen(screen);
    }

    /**
     * Calls clearState on every panel and then trims the sprite cache with argument 0.
     */
    void tick()
    {
        for (int i = 0; i < SCREEN_END; i++)
        {
            this.screens[i].clearState();
        }
        SpriteCanvas.trimCache(0);
    }

    /**
     * Turns MainGame's counters into whole percentages by integer division, with zero-denominator
     * guards: no enemies gives 0 score, no starting lives gives 100 health, and no items gives 0.
     * It also sets the result panel title.
     */
    void refreshStatus()
    {
        MainGame.repaintNeeded = true;

        MenuPanel panel = this.screens[SCREEN_MISSION_RESULT];

        if (MainGame.enemyValue != 0)
        {
            this.scorePercent = (100 * MainGame.killedValue) / MainGame.enemyValue;
        }
        else
        {
            this.scorePercent = 0;
        }

        // Scores above 96 round up to 100: 49 of 50 kills gives 98, shown as 100, while 48 of 50
        // gives 96 and stays.
        if (this.scorePercent > 96)
            this.scorePercent = 100;

        if (MainGame.startLives != 0)
        {
            // Truncates: with 3 starting lives and 1 used, 200 / 3 gives 66.
            this.healthPercent = (100 * (MainGame.startLives - MainGame.livesUsed)) / MainGame.startLives;
        }
        else
        {
            this.healthPercent = 100;
        }

        if (MainGame.itemsOnMap != 0)
        {
            this.itemsPercent = (100 * MainGame.itemsTaken) / MainGame.itemsOnMap;
        }
        else
        {
            this.itemsPercent = 0;
        }

        // Converts milliseconds to whole seconds: 125400 gives 125.
        this.elapsedSeconds = MainGame.playTime / 1000;

        this.kills = MainGame.enemiesKilled;

        this.hasContinue = MainGame.gameWon;
        int resultTextId = 54;
        if (this.hasContinue)
        {
            resultTextId = 53;
        }

        // A won mission uses text 53 followed by the kill count; a lost one uses text 54 alone,
        // and only then does the panel get label 19.
        String strMsg = StringTable.getString(resultTextId);
        if (this.hasContinue)
        {
            strMsg = strMsg + this.kills;
        }
        panel.setTitle(strMsg);

        if(this.hasContinue)
        {
            return;
        }
        panel.setLabel(19, true);
    }

    /**
     * Returns a state requested through MainGame.requestedState, or -1 when there is none.
     */
    int pollCommand(int delta)
    {
        // Starts sound 2 looping only if sound is on, the game is not paused, sound 2 is not
        // already playing and no exit is pending; it is checked on every poll.
        if (MainGame.soundOn)
        {
            if (!MainGame.paused)
            {
                if (!SoundManager.isPlaying(2))
                {
                    if (!MainGame.exitRequested)
                    {
                        SoundManager.playSfx(2, true);
                    }
                }
            }
        }

        if (this.inputDelay > 0)
        {
            this.inputDelay -= delta;
        }
        this.screens[currentScreen].updateScroll(delta);

        // The request is consumed: requestedState is reset to -1 so the same state is returned
        // only once, and timeouts are skipped on that poll.
        int nextState = MainGame.requestedState;
        if (nextState != -1)
        {
            nextState = MainGame.requestedState;
            MainGame.requestedState = -1;
            return nextState;
        }

        // Panels that have run out their time, such as the splash screens, move on through
        // advanceAfterTimeout.
        if (this.screens[currentScreen].isExpired())
        {
            advanceAfterTimeout();
        }
        return -1;
    }

    /**
     * Clears the whole screen to fill colour 0, then draws the current panel.
     */
    void paint(SpriteCanvas canvas)
    {
        canvas.setDrawMode(1);
        canvas.setFillColor(0);

        int width = MainGame.getScreenWidth();
        canvas.drawRect(0, 0, width, MainGame.getScreenHeight());

        this.screens[currentScreen].drawMenu(canvas);

        // The status screen also gets bars in item slots 1, 3 and 5 for the score, health and
        // items percentages, in that order.
        if (currentScreen == SCREEN_STATUS)
        {
            int statusCount = 3;
            int[] slotIndices = new int[]{1, 3, 5};
            int[] stats = new int[]{scorePercent, healthPercent, itemsPercent};
            this.screens[currentScreen].drawBars(canvas, statusCount, slotIndices, stats);
        }
    }

    /**
     * Returns true when the command was acted on, which for -7 and the select group is always,
     * even if the current screen has no case.
     */
    boolean handleCommand(int command)
    {
        if (this.inputDelay > 0)
        {
            return false;
        }
        // Runs before dispatch on every command that gets past the input lockout, so digits typed
        // on the about screen are recorded whatever else they do.
        this.checkCheatCode(command);

        int selectedIndex = this.screens[currentScreen].getSelectedIndex();
        int target = 0;

        switch (command)
        {
        // Command -7 leaves the current screen. On screen 0 it opens the quit prompt. On the pause
        // menu it asks MainGame for state 1. The result and status screens go back to screen 0.
        // The sound prompt turns sound off. Any other screen pops.
        case -7:
            switch (currentScreen)
            {
            case 0:
                pushScreen(SCREEN_QUIT, true);
                break;

            case SCREEN_PAUSE_MENU:
                MainGame.requestedState = 1;

                exitScreen(currentScreen);
                break;

            case SCREEN_MISSION_RESULT:
                MainGame.loadMenuBackground();
                switchScreen(0);
                break;

            case SCREEN_STATUS:
                switchScreen(0);
                break;

            // Goes back when there is history; otherwise the confirm screen was reached by
            // switchScreen and the app exits.
            case SCREEN_CONFIRM:
                if (canGoBack())
                {
                    popScreen();
                    break;
                }
                InputHandler.exitApp();
                break;

            case SCREEN_SOUND_PROMPT:
                MainGame.update();
                MainGame.setSoundOn(false);
                switchScreen(0);
                break;

            default:
                popScreen();
                break;
            }

            // Called after every command in this branch, whatever screen handled it.
            MainGame.scrollToRandomPoint();
            return true;

        // Commands -6, -5 and 103 confirm the selected item of the current screen.
        case -6:
        case -5:
        case 103:
            switch (currentScreen)
            {
            case 0:
                // If the index is outside 0 to 3, target stays 0 and screen 0 itself is pushed.
                switch (selectedIndex)
                {
                case 0:
                    target = 1;
                    break;

                case 1:
                    target = SCREEN_OPTIONS;
                    break;

                case 2:
                    target = SCREEN_HELP_MENU;
                    break;

                case 3:
                    target = SCREEN_QUIT;
                    break;
                }
                pushScreen(target, true);
                break;

            case 1:
                if (selectedIndex == 0)
                {
                    pushScreen(SCREEN_MARINE_LEVELS, true);
                    break;
                }
                pushScreen(SCREEN_PREDATOR_LEVELS, true);
                break;

            case SCREEN_MARINE_LEVELS:
                selectLevel(selectedIndex);
                break;

            case SCREEN_PREDATOR_LEVELS:
                selectPredatorLevel(selectedIndex);
                break;

            case SCREEN_OPTIONS:
                switch (selectedIndex)
                {
                case 0:
                    target = SCREEN_CONFIRM;
                    break;
                case 1:
                    target = SCREEN_WARNING;
                    break;
                }
                pushScreen(target, true);
                break;

            case SCREEN_PAUSE_MENU:
                switch (selectedIndex)
                {
                case 0:
                    MainGame.requestedState = 1;

                    exitScreen(currentScreen);
                    break;

                case 1:
                    pushScreen(SCREEN_RESTART_MISSION, true);
                    break;

                case 2:
                    pushScreen(SCREEN_CONFIRM, true);
                    break;

                case 3:
                    pushScreen(SCREEN_INSTRUCTIONS, true);
                    break;

                case 4:
                    pushScreen(SCREEN_QUIT_MISSION, true);
                    break;
                }
                break;

            case SCREEN_HELP_MENU:
                switch (selectedIndex)
                {
                case 0:
                    target = SCREEN_INSTRUCTIONS;
                    break;

                case 1:
                    target = SCREEN_ABOUT;
                    break;

                case 2:
                    target = SCREEN_CREDITS;
                    break;
                }
                pushScreen(target, true);
                break;

            case SCREEN_QUIT:
                switchScreen(SCREEN_SPLASH_EXIT);
                break;

            case SCREEN_BRIEFING:
                MainGame.levelIndex = this.selectedLevel;

                MainGame.requestedState = 1;

                exitScreen(currentScreen);

                MainGame.resetLevel();
                break;

            case SCREEN_MISSION_RESULT:
                // A won mission goes on to the status screen; a lost one restarts the same level.
                if (this.hasContinue)
                {
                    MainGame.loadMenuBackground();
                    switchScreen(SCREEN_STATUS);
                    break;
                }
                restart();
                break;

            case SCREEN_STATUS:
            {
                // Moves to the next level in order. Level index 4 gives 5, which is the end of the
                // first list, so the game returns to screen 0. Index 7 gives 8, which opens
                // predator level 3 (8 - 5). Index 10 gives 11 and also returns to screen 0.
                int nextLevel = MainGame.levelIndex + 1;
                if (nextLevel != 5 && nextLevel < 11)
                {
                    if (nextLevel < 5)
                    {
                        selectLevel(nextLevel);
                        break;
                    }

                    selectPredatorLevel(nextLevel - 5);
                    break;
                }
                switchScreen(0);
                break;
            }

            case SCREEN_CONFIRM:
                // Row 0 turns sound on, and any other row turns it off and stops the active
                // effect; music state is set to true either way.
                MainGame.setSoundOn(selectedIndex == 0);

                if (selectedIndex != 0)
                {
                    SoundManager.stopActiveSfx();
                }

                MainGame.setMusicState(true);

                if (canGoBack())
                {
                    popScreen();
                    break;
                }
                switchScreen(0);
                break;

            case SCREEN_WARNING:
                // Row 0 resets saved parameters; enterScreen preselects row 1, so an immediate
                // confirm keeps them.
                if (selectedIndex == 0)
                {
                    MainGame.resetParams();
                }
                popScreen();
                break;

            case SCREEN_SOUND_PROMPT:
                MainGame.update();
                MainGame.setSoundOn(true);
                MainGame.setMusicState(true);
                switchScreen(0);
                break;

            case SCREEN_QUIT_MISSION:
                MainGame.loadMenuBackground();
                switchScreen(0);
                break;

            case SCREEN_RESTART_MISSION:
                restart();
                break;

            case SCREEN_LANGUAGE:
                // Only records the choice; the current screen stays the same.
                selectedLanguage = selectedIndex;
                break;
            }

            MainGame.scrollToRandomPoint();
            return true;

        // Commands 98, 116, -1 and -2 go to the panel itself, and scrolling is triggered only if
        // the panel reports it handled them.
        case 98:
        case 116:
        case -1:
        case -2:
            boolean handled = screens[currentScreen].handleKeyPress(command);

            if (handled)
            {
                MainGame.scrollToRandomPoint();
            }
            return handled;
        }
        return false;
    }

    /**
     * Release events are passed to the panel for the navigation codes. Code -11 acts like back,
     * but the method still returns false.
     */
    boolean handleKeyRelease(int keyCode)
    {
        if (this.inputDelay > 0)
        {
            return false;
        }

        switch (keyCode)
        {
        case -1:
        case -2:
        case 98:
        case 116:
            return this.screens[currentScreen].handleKeyRelease(keyCode);

        case -11:
            switch (currentScreen)
            {
            case 0:
                pushScreen(SCREEN_QUIT, true);
                break;

            case SCREEN_PAUSE_MENU:
                MainGame.requestedState = 1;
                this.exitScreen(currentScreen);
                break;

            // The sound prompt and three splash screens ignore -11, so they can only be left
            // through their own flow.
            case SCREEN_SOUND_PROMPT:
            case SCREEN_SPLASH_SUPERSCAPE:
            case SCREEN_SPLASH_FOX:
            case SCREEN_SPLASH_LOGO:
                break;

            default:
                popScreen();
                break;
            }
            return false;
        }
        return false;
    }

    /**
     * Runs the timed chain: screen 20 leads to 19, then 21, then the sound prompt. The exit splash
     * only sets exitRequested, and the screen stays unchanged.
     */
    private void advanceAfterTimeout()
    {
        switch (currentScreen)
        {
        case SCREEN_SPLASH_SUPERSCAPE:
            switchScreen(SCREEN_SPLASH_LOGO);
            break;

        case SCREEN_SPLASH_FOX:
            switchScreen(SCREEN_SPLASH_SUPERSCAPE);
            break;

        case SCREEN_SPLASH_LOGO:
            switchScreen(SCREEN_SOUND_PROMPT);
            break;

        case SCREEN_SPLASH_EXIT:
            MainGame.exitRequested = true;
        }
    }

    /**
     * Stops the active sound effect only when sound is on, and stops panel scrolling.
     */
    void pause()
    {
        if (MainGame.soundOn)
        {
            SoundManager.stopActiveSfx();
        }
        if (this.screens[currentScreen] != null)
        {
            this.screens[currentScreen].stopScroll();
        }
    }

    /**
     * Leaves the current panel, saves its id when asked, resets the new panel's selection to 0 and
     * enters it. enterScreen runs last, so its own preselection for the confirm and warning
     * screens overrides the 0.
     */
    void pushScreen(int screen, boolean saveCurrent)
    {
        exitScreen(currentScreen);
        if (saveCurrent)
        {
            this.screenHistory[this.historyDepth++] = currentScreen;
        }
        currentScreen = screen;
        screens[screen].setSelectedIndex(0);
        this.enterScreen(currentScreen);
    }

    /**
     * Does nothing with an empty history. The restored panel's selection is not reset, so it
     * returns to the row it had.
     */
    void popScreen()
    {
        if (this.historyDepth == 0)
        {
            return;
        }
        exitScreen(currentScreen);
        currentScreen = this.screenHistory[--this.historyDepth];
        this.enterScreen(currentScreen);
    }

    /**
     * Like pushScreen but empties the history, so back commands afterwards cannot return past this
     * screen.
     */
    void switchScreen(int screen)
    {
        MainGame.repaintNeeded = true;

        this.exitScreen(currentScreen);
        this.historyDepth = 0;
        currentScreen = screen;
        screens[screen].setSelectedIndex(0);
        this.enterScreen(currentScreen);
    }

    /**
     * Also sets currentScreen, because popScreen and others reach panels through it. It resets
     * scrolling, starts the 200-unit input lockout, refreshes per-screen content and then asks for
     * a repaint.
     */
    void enterScreen(int screen)
    {
        int level;
        String message;
        currentScreen = screen;
        MenuPanel panel = this.screens[screen];

        panel.resetScroll();
        this.inputDelay = 200;

        switch (screen)
        {
        // The second mode item is enabled only once unlockedLevel reaches 5, which is past the
        // first five levels.
        case 1:
        {
            if (MainGame.unlockedLevel < 5)
            {
                panel.setItemFlag(1, false);
            }
            else
            {
                panel.setItemFlag(1, true);
            }
            break;
        }

        case SCREEN_MARINE_LEVELS:
            // Item i is enabled when i is at most unlockedLevel: with unlockedLevel 2, items 0 to
            // 2 are open.
            for (level = 0; level < 5; level++)
            {
                panel.setItemFlag(level, level <= MainGame.unlockedLevel);
            }
            break;

        case SCREEN_PREDATOR_LEVELS:
            // Offset by 5: with unlockedLevel 7, items 0 to 2 are open; below 5 none are, since
            // even item 0 needs unlockedLevel of 5.
            for (level = 0; level < 6; level++)
            {
                panel.setItemFlag(level, level <= MainGame.unlockedLevel - 5);
            }
            break;

        case SCREEN_ABOUT:
        {
            // A missing version property becomes an empty string, so text 97 is always formatted
            // with one argument.
            String version = MainGame.getAppProperty("MIDlet-Version");
            message = version;
            if (version == null)
            {
                message = "";
            }
            String[] args = new String[1];
            args[0] = message;

            panel.setTitle(StringTable.formatIndexed(97, args));
            break;
        }

        case SCREEN_CREDITS:
            panel.setTitleById(98);
            break;

        case SCREEN_MISSION_RESULT:
        {
            // levelIndex + 24 gives the same text ids used for the level items: 24 to 28 for the
            // first list, and 29 up for the second, whose indices start at 5.
            panel.setMessageById(MainGame.levelIndex + 24);
            if (this.hasContinue)
            {
                panel.setLabel(18, true);
                break;
            }
            panel.setLabel(19, true);
            break;
        }

        case SCREEN_STATUS:
        {
            // With 125 seconds this gives minutes "2" and seconds "05".
            String minutes = new Integer(this.elapsedSeconds / 60).toString();
            String seconds;
            int secondsPart = this.elapsedSeconds % 60;

            // Seconds are always shown with two digits
            if (secondsPart < 10)
                seconds = "0" + secondsPart;
            else
                seconds = new Integer(this.elapsedSeconds % 60).toString();

            // The argument order matters to text 36: score, health, items, kills, minutes,
            // seconds.
            String args[] = new String[6];
            args[0] = new Integer(this.scorePercent).toString();
            args[1] = new Integer(this.healthPercent).toString();
            args[2] = new Integer(this.itemsPercent).toString();
            args[3] = new Integer(this.kills).toString();
            args[4] = minutes;
            args[5] = seconds;
            panel.setTitle(StringTable.formatIndexed(36, args));
            break;
        }

        case SCREEN_CONFIRM:
        {
            // The selection follows the current setting: row 0 when sound is on, row 1 when it is
            // off.
            if (!MainGame.soundOn)
            {
                panel.setSelectedIndex(1);
            }
            break;
        }

        case SCREEN_WARNING:
            panel.setSelectedIndex(1);
            break;
        }
        this.requestRepaint();
    }

    /**
     * Wakes MainGame only when its instance exists.
     */
    public void requestRepaint()
    {
        if (MainGame.instance != null)
        {
            MainGame.requestWake();
        }
    }

    void exitScreen(int screenHandle)
    {
        this.screens[screenHandle].onExit();
    }

    /**
     * Resets the level, requests state 1 from MainGame and closes the current panel without
     * changing currentScreen.
     */
    void restart()
    {
        MainGame.resetLevel();
        MainGame.requestedState = 1;
        this.exitScreen(currentScreen);
    }

    /**
     * Watches for digit sequences, and only on the about screen while cheats are not yet enabled.
     */
    void checkCheatCode(int command)
    {
        if (cheatsEnabled)
            return;
        if (currentScreen != SCREEN_ABOUT)
            return;
        // Commands 48 to 57 are taken as the digits 0 to 9 by subtracting 48.
        if (command >= 48 && command <= 57)
        {
            byte digit = (byte)(command - 48);
            // Shifts the buffer left by one and puts the newest digit at index 6, so it always
            // holds the latest seven digits.
            for (int j = 0; j < 6; j++)
            {
                this.cheatBuffer[j] = this.cheatBuffer[j + 1];
            }
            this.cheatBuffer[6] = digit;
            int code;
            // Stops at the first full match; code ends at 3 when no sequence matched.
            for (code = 0; code < 3; code++)
            {
                boolean matched = true;
                for (int j = 0; j < CHEAT_CODE_LENGTH; j++)
                {
                    if (this.cheatBuffer[j] != cheatCodes[code][j])
                    {
                        matched = false;
                    }
                }
                if (matched)
                {
                    break;
                }
            }
            if (code < 3)
            {
                switch (code)
                {
                // Code 0 unlocks up to level 100, marks cheats in MainGame and saves. Codes 1 and
                // 2 set a single flag each and are not saved here.
                case 0:
                    MainGame.unlockedLevel = 100;
                    MainGame.cheatsEnabled = true;
                    MainGame.saveParams();
                    break;

                case 1:
                    MainGame.noDamageCheat = true;
                    break;

                case 2:
                    MainGame.killAllCheat = true;
                    break;
                }
            }
        }
    }

    /**
     * Sets the briefing title to text 99 + level (153 - 54) and the message to 24 + level, then
     * pushes the briefing so back returns to the list.
     */
    void selectLevel(int level)
    {
        this.selectedLevel = level;
        this.screens[SCREEN_BRIEFING].setTitleById(153 - 54 + level);
        this.screens[SCREEN_BRIEFING].setMessageById(24 + level);
        pushScreen(SCREEN_BRIEFING, true);
    }

    /**
     * Stores level + 5 so the second list follows the first in levelIndex. The title is 105 +
     * level and the message is 29 + level.
     */
    void selectPredatorLevel(int level)
    {
        this.selectedLevel = level + 5;
        this.screens[SCREEN_BRIEFING].setTitleById(159 - 54 + level);
        this.screens[SCREEN_BRIEFING].setMessageById(29 + level);
        pushScreen(SCREEN_BRIEFING, true);
    }

    /**
     * True when popScreen has a screen to return to.
     */
    boolean canGoBack()
    {
        return this.historyDepth > 0;
    }

}
