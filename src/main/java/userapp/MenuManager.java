package userapp;

import vallevel.InputHandler;
import vallevel.SoundManager;
import vallevel.SpriteCanvas;
import vallevel.StringTable;

final class MenuManager
{
    public static boolean cheatsEnabled = false;
    public static final int KEY_SOFT_LEFT_ACTION = 0;
    public static final int KEY_SOFT_RIGHT_ACTION = 1;
    public static final int SCREEN_CHEAT_ENTRY = 2;
    public static final int SCREEN_MAIN = 3;
    public static final int SCREEN_OPTIONS = 4;
    public static final int SCREEN_HELP = 5;
    public static final int SCREEN_LOADING = 6;
    public static final int SCREEN_PAUSE = 7;
    public static final int SCREEN_RESULTS = 8;
    public static final int SCREEN_SCORE = 9;
    public static final int SCREEN_LEVEL_SELECT = 10;
    public static final int SCREEN_CREDITS = 11;
    public static final int SCREEN_SETTINGS = 12;
    public static final int SCREEN_STATUS = 13;
    public static final int SCREEN_CONFIRM = 15;
    public static final int SCREEN_WARNING = 16;
    public static final int SCREEN_INTRO = 17;
    public static final int SCREEN_TUTORIAL = 18;
    public static final int SCREEN_PROMPT = 19;
    public static final int SCREEN_SUMMARY = 20;
    public static final int SCREEN_DETAIL = 21;
    public static final int SCREEN_LIST = 22;
    public static final int SCREEN_EXTRA = 23;
    public static final int SCREEN_ABOUT = 24;
    public static final int SCREEN_EXIT = 25;
    public static final int SCREEN_END = 26;
    public static final int ITEM_COUNT_DEFAULT = 3;
    public static int gSelectedLevelIndex = 0;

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
    public MenuPanel[] screens;

    private long startTime;
    private int lastKeyCode;

    private static final int STAGE_0 = 0;
    private static final int STAGE_1 = 1;
    private static final int STAGE_2 = 2;
    private static final int STAGE_3 = 3;

    private static int currentScreen = 0;
    private int[] screenHistory;
    private int historyDepth;
    private int selectedIndex;
    private MainGame game;
    private int inputDelay;
    private int scorePercent;
    private int healthPercent;
    private int energyPercent;
    private int timeLeftSeconds;
    private int levelNumber;
    private boolean hasContinue;

    // Cheat code detection
    private static final int CHEAT_CODE_LENGTH = 7;
    private static final int CHEAT_WINDOW = 8;
    private byte[] cheatBuffer;
    private byte[][] cheatCodes;

    MenuManager()
    {
        this.lastKeyCode = -1;
        this.screens = new MenuPanel[26];
        this.screenHistory = new int[26];
        this.historyDepth = 0;
        this.selectedIndex = 0;
        this.game = null;
        this.inputDelay = 0;
        this.cheatBuffer = new byte[CHEAT_CODE_LENGTH];
        cheatCodes = new byte[][]
            {
                {7, 7, 3, 2, 8, 7, 8},
                {2, 6, 2, 4, 3, 6, 8},
                {7, 7, 2, 3, 8, 6, 7},
            };
        MainGame game = this.game;
        if (MainGame.getAppProperty("Glu-Cheats-Enable") != null)
        {
            cheatsEnabled = true;
            game = this.game;
            MainGame.cheatLevel = 100;
            game = this.game;
            MainGame.cheatsEnabled = true;
            game = this.game;
            MainGame.saveParams();
            game = this.game;
            MainGame.noDamageCheat = true;
            game = this.game;
            MainGame.killAllCheat = true;
        }
        for (int i = 0; i < 26; i++)
        {
            this.screens[i] = new MenuPanel();
        }
    }

    void setupScreens(int screen)
    {
        MainGame game = this.game;

        MainGame.repaintNeeded = true;

        Object obj = null;

        MenuPanel panel = this.screens[SCREEN_EXIT];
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

        panel = this.screens[SCREEN_CHEAT_ENTRY];
        panel.open(5, 0);
        panel.addItemById(24);
        panel.addItemById(25);
        panel.addItemById(26);
        panel.addItemById(27);
        panel.addItemById(28);

        panel = this.screens[SCREEN_MAIN];
        panel.open(6, 0);
        panel.addItemById(29);
        panel.addItemById(30);
        panel.addItemById(31);
        panel.addItemById(32);
        panel.addItemById(33);
        panel.addItemById(34);

        panel = this.screens[SCREEN_LEVEL_SELECT];
        panel.open(2, 3);
        panel.setTitleById(13);

        panel = this.screens[SCREEN_LOADING];
        panel.open(3, 0);
        panel.addItemById(46);
        panel.addItemById(14);
        panel.addItemById(15);

        panel = this.screens[SCREEN_PAUSE];
        panel.open(0, 2);
        panel.setTitleById(52);
        panel.setMessageById(46);

        panel = this.screens[SCREEN_RESULTS];
        panel.open(0, 2);
        panel.setMessageById(14);

        panel = this.screens[SCREEN_SCORE];
        panel.open(0, 2);
        panel.setMessageById(15);

        panel = this.screens[SCREEN_CREDITS];
        panel.open(0, 2);
        panel.setLabel(18, true);

        panel = this.screens[SCREEN_OPTIONS];
        panel.open(2, 0);
        panel.addItemById(47);
        panel.addItemById(20);

        panel = this.screens[SCREEN_INTRO];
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

        panel = this.screens[SCREEN_HELP];
        panel.open(5, 0);
        panel.addItemById(44);
        panel.addItemById(43);
        panel.addItemById(47);
        panel.addItemById(46);
        panel.addItemById(45);

        panel = this.screens[SCREEN_LIST];
        panel.open(2, 3);
        panel.setTitleById(37);

        panel = this.screens[SCREEN_EXTRA];
        panel.open(2, 3);
        panel.setTitleById(42);

        panel = this.screens[SCREEN_TUTORIAL];
        panel.open(2, 3);
        panel.setTitleById(21);
        panel.setMessageById(47);

        panel = this.screens[SCREEN_SETTINGS];
        panel.open(0, 2);
        panel.addItemById(16);
        panel.setLabel(18, true);
        panel.setLabel(4, false);

        panel = this.screens[SCREEN_PROMPT];
        panel.open(0, 4);
        panel.setIcon(726, 0);

        panel = this.screens[SCREEN_SUMMARY];
        panel.open(0, 4);
        panel.setIcon(727, 16777215);

        panel = this.screens[SCREEN_DETAIL];
        panel.open(0, 4);
        panel.setIcon(720, 0);

        panel = this.screens[SCREEN_ABOUT];
        panel.open(0, 4);
        panel.setIcon(728, 16777215);

        panel = this.screens[SCREEN_STATUS];
        panel.open(0, 2);
        panel.setLabel(18, true);
        panel.setLabel(4, false);
        panel.setMessageById(35);
        switchScreen(screen);
    }

    void tick()
    {
        for (int i = 0; i < 26; i++)
        {
            this.screens[i].clearState();
        }
        SpriteCanvas.trimCache(0);
    }

    void refreshStatus()
    {
        MainGame game = this.game;

        MainGame.repaintNeeded = true;

        MenuPanel panel = this.screens[SCREEN_SETTINGS];

        game = this.game;
        if (MainGame.killCount != 0)
        {
            game = this.game;
            game = this.game;
            this.scorePercent = (100 * MainGame.scoreCounter) / MainGame.killCount;
        }
        else
        {
            this.scorePercent = 0;
        }

        if (this.scorePercent > 96)
            this.scorePercent = 100;

        game = this.game;
        if (MainGame.turnCount != 0)
        {
            game = this.game;
            int lVar1 = MainGame.turnCount;

            game = this.game;
            lVar1 = 100 * (lVar1 - MainGame.moveCount);

            game = this.game;
            this.healthPercent = lVar1 / MainGame.turnCount;
        }
        else
        {
            this.healthPercent = 100;
        }

        game = this.game;
        if (MainGame.enemyCount != 0)
        {
            game = this.game;
            int lVar1 = MainGame.hitCount;

            game = this.game;
            lVar1 = 100 * lVar1;

            game = this.game;
            this.energyPercent = lVar1 / MainGame.enemyCount;
        }
        else
        {
            this.energyPercent = 0;
        }

        game = this.game;
        this.timeLeftSeconds = MainGame.stepCount / 1000;

        game = this.game;
        this.levelNumber = MainGame.deathCount;

        game = this.game;
        this.hasContinue = MainGame.gameWon;
        int heap = 54;
        if (this.hasContinue)
        {
            heap = 53;
        }

        String strMsg = StringTable.getString(heap);
        if (this.hasContinue)
        {
            strMsg = strMsg + this.levelNumber;
        }
        panel.setTitle(strMsg);

        if(this.hasContinue)
        {
            return;
        }
        panel.setLabel(19, true);
    }

    int pollCommand(int delta)
    {
        MainGame game = this.game;
        if (MainGame.soundOn)
        {
            game = this.game;
            if (!MainGame.paused)
            {
                if (!SoundManager.isReady(2))
                {
                    game = this.game;
                    if (!MainGame.pauseKeyHeld)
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

        game = this.game;
        int heap = MainGame.stateTimer;
        if (heap != -1)
        {
            game = this.game;

            heap = MainGame.stateTimer;
            game = this.game;
            MainGame.stateTimer = -1;
            return heap;
        }

        if (this.screens[currentScreen].isExpired())
        {
            advanceAfterTimeout();
        }
        return -1;
    }

    void paint(SpriteCanvas canvas)
    {
        canvas.setDrawMode(1);
        canvas.setFillColor(0);

        MainGame game = this.game;
        int width = MainGame.getScreenHeight();
        game = this.game;
        canvas.drawRect(0, 0, width, MainGame.getScreenWidth());

        this.screens[currentScreen].drawMenu(canvas);

        if (currentScreen == SCREEN_STATUS)
        {
            int statusCount = 3;
            int[] slotIndices = new int[]{1, 3, 5};
            int[] stats = new int[]{scorePercent, healthPercent, energyPercent};
            this.screens[currentScreen].drawBars(canvas, statusCount, slotIndices, stats);
        }
    }

    boolean handleCommand(int command)
    {
        if (this.inputDelay > 0)
        {
            return false;
        }
        this.checkCheatCode(command);

        int selectedIndex = this.screens[currentScreen].getSelectedIndex();
        int target = 0;
        MainGame game = this.game;

        switch (command)
        {
        case -7:
            switch (currentScreen)
            {
            case 0:
                pushScreen(10, true);
                break;

            case 5:
                game = this.game;
                MainGame.stateTimer = 1;

                exitScreen(currentScreen);
                break;

            case 12:
                game = this.game;
                MainGame.drainExpired();
                switchScreen(0);
                break;

            case 13:
                switchScreen(0);
                break;

            case 15:
                if (canGoBack())
                {
                    popScreen();
                    break;
                }
                InputHandler.exitApp();
                break;

            case 18:
                game = this.game;
                MainGame.update();
                game = this.game;
                MainGame.processNext(false);
                switchScreen(0);
                break;

            default:
                popScreen();
                break;
            }

            game = this.game;
            MainGame.flushPending();
            return true;

        case -6:
        case -5:
        case 103:
            switch (currentScreen)
            {
            case 0:
                switch (selectedIndex)
                {
                case 0:
                    target = 1;
                    break;

                case 1:
                    target = 4;
                    break;

                case 2:
                    target = 6;
                    break;

                case 3:
                    target = 10;
                    break;
                }
                pushScreen(target, true);
                break;

            case 1:
                if (selectedIndex == 0)
                {
                    pushScreen(2, true);
                    break;
                }
                pushScreen(3, true);
                break;

            case 2:
                selectLevel(selectedIndex);
                break;

            case 3:
                selectOption(selectedIndex);
                break;

            case 4:
                switch (selectedIndex)
                {
                case 0:
                    target = 15;
                    break;
                case 1:
                    target = 16;
                    break;
                }
                pushScreen(target, true);
                break;

            case 5:
                switch (selectedIndex)
                {
                case 0:
                    game = this.game;
                    MainGame.stateTimer = 1;

                    exitScreen(currentScreen);
                    break;

                case 1:
                    pushScreen(23, true);
                    break;

                case 2:
                    pushScreen(15, true);
                    break;

                case 3:
                    pushScreen(7, true);
                    break;

                case 4:
                    pushScreen(22, true);
                    break;
                }
                break;

            case 6:
                switch (selectedIndex)
                {
                case 0:
                    target = 7;
                    break;

                case 1:
                    target = 8;
                    break;

                case 2:
                    target = 9;
                    break;
                }
                pushScreen(target, true);
                break;

            case 10:
                switchScreen(24);
                break;

            case 11:
                game = this.game;
                MainGame.levelIndex = this.selectedIndex;

                game = this.game;
                MainGame.stateTimer = 1;

                exitScreen(currentScreen);

                game = this.game;
                MainGame.resetLevel();
                break;

            case 12:
                if (this.hasContinue)
                {
                    game = this.game;
                    MainGame.drainExpired();
                    switchScreen(13);
                    break;
                }
                restart();
                break;

            case 13:
            {
                game = this.game;
                int tmp = MainGame.levelIndex + 1;
                if (tmp != 5 && tmp < 11)
                {
                    if (tmp < 5)
                    {
                        selectLevel(tmp);
                        break;
                    }

                    selectOption(tmp - 5);
                    break;
                }
                switchScreen(0);
                break;
            }

            case 15:
                game = this.game;
                MainGame.processNext(selectedIndex == 0);

                if (selectedIndex != 0)
                {
                    SoundManager.stopActiveSfx();
                }

                game = this.game;
                MainGame.setMusicState(true);

                if (canGoBack())
                {
                    popScreen();
                    break;
                }
                switchScreen(0);
                break;

            case 16:
                if (selectedIndex == 0)
                {
                    game = this.game;
                    MainGame.resetParams();
                }
                popScreen();
                break;

            case 18:
                game = this.game;
                MainGame.update();
                game = this.game;
                MainGame.processNext(true);
                game = this.game;
                MainGame.setMusicState(true);
                switchScreen(0);
                break;

            case 22:
                game = this.game;
                MainGame.drainExpired();
                switchScreen(0);
                break;

            case 23:
                restart();
                break;

            case 25:
                gSelectedLevelIndex = selectedIndex;
                break;
            }

            game = this.game;
            MainGame.flushPending();
            return true;

        case 98:
        case 116:
        case -1:
        case -2:
            boolean handled = screens[currentScreen].handleKeyPress(command);

            if (handled)
            {
                game = this.game;
                MainGame.flushPending();
            }
            return handled;
        }
        return false;
    }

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
                pushScreen(10, true);
                break;

            case 5:
                MainGame game = this.game;
                MainGame.stateTimer = 1;
                this.exitScreen(currentScreen);
                break;

            case 18:
            case 19:
            case 20:
            case 21:
                break;

            default:
                popScreen();
                break;
            }
            return false;
        }
        return false;
    }

    private void advanceAfterTimeout()
    {
        switch (currentScreen)
        {
        case 19:
            switchScreen(21);
            break;

        case 20:
            switchScreen(19);
            break;

        case 21:
            switchScreen(18);
            break;

        case 24:
            MainGame game = this.game;
            MainGame.pauseKeyHeld = true;
        }
    }

    void pause()
    {
        MainGame game = this.game;
        if (MainGame.soundOn)
        {
            SoundManager.stopActiveSfx();
        }
        if (this.screens[currentScreen] != null)
        {
            this.screens[currentScreen].stopScroll();
        }
    }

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

    void switchScreen(int screen)
    {
        MainGame game = this.game;

        MainGame.repaintNeeded = true;

        this.exitScreen(currentScreen);
        this.historyDepth = 0;
        currentScreen = screen;
        screens[screen].setSelectedIndex(0);
        this.enterScreen(currentScreen);
    }

    void enterScreen(int screen)
    {
        int levelHigh;
        String message;
        currentScreen = screen;
        MenuPanel panel = this.screens[screen];

        panel.resetScroll();
        this.inputDelay = 200;

        switch (screen)
        {
        case 1:
        {
            MainGame game = this.game;
            if (game.cheatLevel < 5)
            {
                panel.setItemFlag(1, false);
            }
            else
            {
                panel.setItemFlag(1, true);
            }
            break;
        }

        case 2:
            for (levelHigh = 0; levelHigh < 5; levelHigh++)
            {
                MainGame game1 = this.game;
                boolean flag = levelHigh <= MainGame.cheatLevel;
                panel.setItemFlag(levelHigh, flag);
            }
            break;

        case 3:
            for (levelHigh = 0; levelHigh < 6; levelHigh++)
            {
                MainGame game1 = this.game;
                boolean flag = levelHigh <= MainGame.cheatLevel - 5;
                panel.setItemFlag(levelHigh, flag);
            }
            break;

        case 8:
        {
            String version = MainGame.getAppProperty("MIDlet-Version");
            message = version;
            if (version == null)
            {
                message = "";
            }
            String[] heap1 = new String[1];
            heap1[0] = message;

            panel.setTitle(StringTable.formatIndexed(97, heap1));
            break;
        }

        case 9:
            panel.setTitleById(98);
            break;

        case 12:
        {
            MainGame game1 = this.game;
            panel.setMessageById(MainGame.levelIndex + 24);
            if (this.hasContinue)
            {
                panel.setLabel(18, true);
                break;
            }
            panel.setLabel(19, true);
            break;
        }

        case 13:
        {
            String minutes = new Integer(this.timeLeftSeconds / 60).toString();
            String seconds;
            int secondsPart = this.timeLeftSeconds % 60;

            // Seconds are always shown with two digits
            if (secondsPart < 10)
                seconds = "0" + secondsPart;
            else
                seconds = new Integer(this.timeLeftSeconds % 60).toString();

            String heap[] = new String[6];
            heap[0] = new Integer(this.scorePercent).toString();
            heap[1] = new Integer(this.healthPercent).toString();
            heap[2] = new Integer(this.energyPercent).toString();
            heap[3] = new Integer(this.levelNumber).toString();
            heap[4] = minutes;
            heap[5] = seconds;
            panel.setTitle(StringTable.formatIndexed(36, heap));
            break;
        }

        case 15:
        {
            MainGame game1 = this.game;
            if (!MainGame.soundOn)
            {
                panel.setSelectedIndex(1);
            }
            break;
        }

        case 16:
            panel.setSelectedIndex(1);
            break;
        }
        this.requestRepaint();
    }

    public void requestRepaint()
    {
        MainGame game = this.game;
        if (MainGame.instance != null)
        {
            game = this.game;
            MainGame.requestWake();
        }
    }

    void exitScreen(int screenHandle)
    {
        this.screens[screenHandle].onEnter();
    }

    void restart()
    {
        MainGame game = this.game;
        MainGame.resetLevel();
        game = this.game;
        MainGame.stateTimer = 1;
        this.exitScreen(currentScreen);
    }

    void checkCheatCode(int command)
    {
        if (cheatsEnabled)
            return;
        if (currentScreen != SCREEN_RESULTS)
            return;
        if (command >= 48 && command <= 57)
        {
            byte digit = (byte)(command - 48);
            for (int j = 0; j < 6; j++)
            {
                this.cheatBuffer[j] = this.cheatBuffer[j + 1];
            }
            this.cheatBuffer[6] = digit;
            int code;
            for (code = 0; code < 3; code++)
            {
                boolean matched = true;
                for (int j = 0; j < 7; j++)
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
                case 0:
                    MainGame game = this.game;
                    MainGame.cheatLevel = 100;
                    game = this.game;
                    MainGame.cheatsEnabled = true;
                    game = this.game;
                    MainGame.saveParams();
                    break;

                case 1:
                    game = this.game;
                    MainGame.noDamageCheat = true;
                    break;

                case 2:
                    game = this.game;
                    MainGame.killAllCheat = true;
                    break;
                }
            }
        }
    }

    void selectLevel(int level)
    {
        this.selectedIndex = level;
        this.screens[SCREEN_CREDITS].setTitleById(153 - 54 + level);
        this.screens[SCREEN_CREDITS].setMessageById(24 + level);
        pushScreen(SCREEN_CREDITS, true);
    }

    void selectOption(int option)
    {
        this.selectedIndex = option + 5;
        this.screens[SCREEN_CREDITS].setTitleById(159 - 54 + option);
        this.screens[SCREEN_CREDITS].setMessageById(29 + option);
        pushScreen(SCREEN_CREDITS, true);
    }

    boolean canGoBack()
    {
        return this.historyDepth > 0;
    }

}
