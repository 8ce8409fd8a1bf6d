/*
 * Runs the playable world of a side-scrolling game. Changes to the scene state are queued by
 * changeState and applied by applyPendingState, and the per-frame update, handleInput and paint
 * methods each branch on that state. Entering a scene starts a transition (state 3). During it,
 * update calls loadStep at fixed timer steps to read the map's object table into the shared static
 * lists of markers, monsters, fighters, actors, pickups, platforms and spawners, and to place the
 * player. In play (state 1), actors, collisions, the player and the camera are updated in a fixed
 * order each frame, with tile collision, slope movement and ladders handled by the static helpers
 * here. Script commands arrive through dispatch, and progress is saved to and loaded from
 * slot-indexed Device records.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most state is static and reached through instance, which init sets; the dialog, tip, menu and
 * several count fields belong to the instance itself.
 */
public final class GameWorld {
    /**
     * States handled here: 1 runs gameplay, 3 runs a loading transition, 5 shows a banner image, 7
     * draws the world under the HUD menu, 8 shows the stage result, 9 shows the defeat dialog over
     * the world, and 100 shows the score-upload prompt.
     */
    public static int sceneState;
    /**
     * Set by applyPendingState to the state being left.
     */
    private static int previousState = -1;
    /**
     * Requested next state, or -1 when none. changeState sets it and applyPendingState consumes
     * it, so a request takes effect only when applyPendingState next runs.
     */
    private static int pendingState = -1;
    public static GameScreen game;
    public static GameWorld instance;
    private static int stageIndex = 0;
    /**
     * Rows of level settings. startNewGame reads only row 0: column 0 is the level passed to
     * GameData.stageMap and stageScene, and column 1 is the scene offset added to the stage's
     * first scene.
     */
    private static int[][] levelTable = {{5, 1, 1560, 1740, 330}, {3, 1, 1560, 1740, 290}, {5, 1, 1560, 1740, 330}};
    /**
     * Written by setSceneIndex (script command 72) and by startNewGame.
     */
    private static int sceneIndex;
    /**
     * Transition type given to startTransition. The state-3 branch of update switches on it to
     * choose which load steps run and what happens once the timer passes 110.
     */
    private byte sceneType;
    /**
     * True while setBanner holds an image. paintDialog then places the text box below the banner
     * icon, and showDialog shortens the text layout by the icon height plus 20.
     */
    private boolean hasBanner;
    private boolean hasBottomBanner;
    /**
     * Zero-based index for GameMenuScreen.getSmallIcon, one less than the image number given to
     * setBanner.
     */
    private int bannerIndex;
    private int bannerX;
    private int bannerY;
    /**
     * Height of the banner icon. State 5 uses it as the clip height, so the icon is drawn within
     * exactly that band.
     */
    private int bannerHeight;
    /**
     * Counted down once per frame in state 5 until it reaches zero.
     */
    private int bannerTimer;
    /**
     * Frames of play counted in state 1 while no script runs. The HUD shows playTime / 12 / 60
     * minutes and playTime / 12 % 60 seconds, so 12 counts make one shown second and 2160 counts
     * make three shown minutes.
     */
    private static int playTime;
    /**
     * Subtracted from playTime before the time rank is taken on entering state 8; set by
     * setTimeOffset (script command 73).
     */
    private static int timeOffset;
    /**
     * Raised when an exit marker moves on to the next scene. The type-2 transition writes slot 0
     * once the new scene is built and then lowers it.
     */
    public static boolean saveRequested;
    /**
     * Pixels per step of a scripted camera pan, and also the distance within which the pan counts
     * as arrived.
     */
    private static int moveStep;
    /**
     * Centre point a scripted pan heads for.
     */
    private static int targetX;
    private static int targetY;
    /**
     * Camera centre during a pan, moved in moveStep steps by updateCamera.
     */
    private static int curX;
    private static int curY;
    /**
     * Top-left corner of the 208 by 208 view in map pixels; centerCamera derives it as the clamped
     * centre minus 104.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Left, top, right and bottom of the visible area, filled by centerCamera.
     */
    private static int[] cameraBounds = new int[4];
    /**
     * A box reaching 208 pixels each way from the camera centre, twice the visible half-width.
     */
    private static int[] viewBounds = new int[4];
    /**
     * cameraBounds widened by two tiles on every side.
     */
    private static int[] scrollBounds = new int[4];
    /**
     * Sprite the camera centres on in modes 1 and 3.
     */
    private static Sprite focusActor;
    /**
     * Camera mode: 0 leaves the camera still, 1 follows focusActor and calls map.follow, 2 runs a
     * scripted pan, and 3 follows focusActor without map.follow.
     */
    private static int camMode = 0;
    /**
     * Mode in force before the last setCamMode call; a finished pan returns to it.
     */
    private static int prevCamMode = 0;
    /**
     * One flag per map pickup slot, set to 1 when a pickup of type 1 to 4 is taken. Loading step 9
     * hides pickups whose flag is set. Every transition except type 4 replaces the array with
     * zeros, and save and load store all 40 entries.
     */
    private static int[] collectedFlags = new int[40];
    /**
     * Saved with the game. While true, markers with variant -1000 or less are visible and the
     * group-3 actors are not created.
     */
    public static boolean tutorialMode = false;
    /**
     * While true and a boss is set, paintWorld draws the boss name and health bar. A respawn
     * during a pause also keeps the player where he died instead of moving him to the save point.
     */
    public static boolean paused = false;
    public static Monster boss;
    public static MapManager map;
    /**
     * Created on the first init and kept across later init calls.
     */
    public GameData resources;
    public static boolean retryRequested = false;
    /**
     * Index of the current level, 0 to 9 by the size of sceneCounts; saved and loaded.
     */
    public static int levelIndex = 0;
    /**
     * Scene within the current level, counted from 0. Reaching sceneCounts[levelIndex] ends the
     * level and shows the result.
     */
    public static int levelInStage = 0;
    /**
     * Scene count per level. Example: level 4 has 4 scenes, so its fourth exit sets levelInStage
     * back to 0 and enters state 8.
     */
    private static int[] sceneCounts = {2, 2, 2, 2, 4, 2, 2, 2, 1, 1};
    /**
     * Map, scene and start marker for the next load, read by loading steps 5 and 8. A marker of -1
     * makes findMarker look for variant -1.
     */
    private int startMap;
    private int startScene;
    private int startMarker;
    public static Player player;
    /**
     * Map objects of every kind without a list of its own, such as exits, save signs, hazards and
     * script triggers. The array is sized in loading step 5 and filled in step 6.
     */
    private static Item[] markers;
    /**
     * Fighters built from map kind 3.
     */
    public static ObjectList fighters;
    /**
     * Collectable items from map kind 20 plus any added by spawnPickup. A taken item is hidden,
     * not removed.
     */
    private static ObjectList pickups;
    /**
     * Moving platforms from map kinds 13 and 18, rebuilt by createPlatforms on every respawn.
     */
    private static Platform[] platforms;
    /**
     * Kind-4 monsters plus the group-3 actors. This list is what updates, collides and draws them
     * each frame.
     */
    private static ObjectList monsters;
    private EnemySpawner[] spawners;
    /**
     * Scripted actors indexed by their map id, with 20 slots; script commands 50 to 56 address
     * actors by that index.
     */
    private static Monster[] actors;
    /**
     * Transition progress: it rises from 0 to 100 in steps of 5, then from 101 to 111 one per
     * frame.
     */
    private int transitionTimer;
    /**
     * Rows of menu text loaded by loadMenuText; openMenu and paintMenu show them one row at a
     * time.
     */
    private DataTable menuBox;
    private DataTable textBox;
    /**
     * Shown flags indexed by tip id. When null, every tip counts as shown, so none opens.
     */
    private byte[] tipFlags;
    private int currentTipId;
    /**
     * Tip waiting to open, or -1. showTip queues a tip only when nothing is already waiting.
     */
    private int pendingTipId = -1;
    /**
     * Used flag per save slot, set to 1 once the slot has been written and mirrored in record 113.
     */
    private byte[] saveSlots;
    /**
     * Current and last menuBox rows of an openMenu run.
     */
    private int dialogIndex;
    private int lastDialogIndex;
    /**
     * 1 while an openMenu run is active; paintMenu and showText act only on that value.
     */
    private int menuMode;
    /**
     * The last ten key codes, newest at the end, filled by recordKey; 268435455 marks an empty
     * entry.
     */
    private int[] recentKeys = new int[10];
    /**
     * Counts tick calls since the last recordKey.
     */
    private int tickCounter;
    /**
     * Object counts taken from the map table in loading step 5 and used in steps 6 to 9 to size or
     * enable each list.
     */
    private int markerCount;
    private int fighterCount;
    private int monsterCount;
    private static int dynamicCount;
    private static int platformCount;
    private int pickupCount;
    private static int actorCount;
    private int decorCount;
    private int spawnerCount;
    /**
     * Set by changeState; applyPendingState takes its short path when it is false.
     */
    private boolean firstFrame = true;
    /**
     * Frames left in the blink shown after the boss's health reaches zero.
     */
    private int flashTicks = 0;
    /**
     * Respawn point recorded by the last save sign the player stood at. A value of -1 means none,
     * so a respawn falls back to marker 1.
     */
    private static int savedX = -1;
    private static int savedY = -1;
    /**
     * Target x of a scripted player walk; updatePlayer ends the walk within 10 pixels of it.
     */
    private static int walkTargetX;
    /**
     * Shake pattern: 0 shakes sideways, 1 up and down, and 2 on both axes in turn.
     */
    private static int shakeMode = -1;
    /**
     * Nonzero while a shake runs; paintWorld advances it and ends the shake when it reaches 8.
     */
    private static int shakeTimer;
    private static int shakeDx;
    private static int shakeDy;
    /**
     * Size in pixels of each shake offset.
     */
    private static int shakeAmount = 4;
    /**
     * Animation drawn at 144, 88 while bannerFrames counts down.
     */
    private static Animation banner;
    private static int bannerFrames;

    /**
     * Stores the screen in the static game field, through which the rest of the world reaches the
     * HUD, keys and script control. init must still run before the world is used.
     */
    public GameWorld(GameScreen game) {
        Device.random(240, 480);
        GameWorld.game = game;
    }

    /**
     * Resets per-game state: points instance at this world, zeroes playTime, and creates a fresh
     * player, text boxes, tip flags and save-slot flags. Resources and script statics are created
     * only on the first call, so later calls keep them.
     */
    public final void init() {
        instance = this;
        playTime = 0;
        saveRequested = false;
        player = new Player();
        menuBox = new DataTable();
        textBox = new DataTable();
        tipFlags = new byte[20];
        saveSlots = new byte[3];
        // Reached only on the first call; later calls reuse the loaded data instead of building it
        // again.
        if (resources == null) {
            resources = new GameData();
            resources.init();
            ScriptVm.allocateStatics();
        }
    }

    public static void setSceneIndex(int index) {
        sceneIndex = index;
    }

    public static void setTimeOffset(int offset) {
        timeOffset = offset;
    }

    /**
     * Ranks a time given in play frames: under 2160 gives 2, under 4320 gives 1, and anything
     * longer gives 0. At 12 frames per shown second these limits are three and six minutes; for
     * example, 3000 frames rank 1.
     */
    private static int timeRank(int time) {
        if (time < 2160) {
            return 2;
        }
        if (time >= 2160 && time < 4320) {
            return 1;
        }
        return 0;
    }

    /**
     * Gives 2 when the player never died and 0 otherwise; there is no middle rank.
     */
    private static int lifeRank(int deaths) {
        if (deaths <= 0) {
            return 2;
        }
        return 0;
    }

    /**
     * Switches to the requested state and runs its entry work; with nothing pending it does
     * nothing. Keys are cleared first, so a press held on the old screen does not act on the new
     * one.
     */
    public final void applyPendingState() {
        if (pendingState < 0) {
            return;
        }
        previousState = sceneState;
        sceneState = pendingState;
        pendingState = -1;
        GameScreen.clearKeys();
        // The short path only redoes the HUD setup for states 7 and 8. Here state 8 ranks the raw
        // playTime, without timeOffset, and adds nothing to the score.
        if (!firstFrame) {
            firstFrame = true;
            switch (sceneState) {
                case 7:
                    game.hud.resetMenu();
                    return;
                case 8: {
                    int[][] result = {{player.getLives(), lifeRank(player.getDeaths())}, {playTime, timeRank(playTime)},
                            {LevelTable.index(lifeRank(player.getDeaths()), timeRank(playTime))},
                            LevelTable.table[levelIndex][LevelTable.index(lifeRank(player.getDeaths()), timeRank(playTime))]};
                    game.hud.setData(result);
                    break;
                }
                default:
                    break;
            }
            return;
        }
        switch (sceneState) {
            // No entry work happens for play. Whichever delay the level, pause or retry produces,
            // the case either returns or breaks, and both end the method.
            case 1: {
                int delay = -1;
                switch (levelIndex) {
                    case 0:
                    case 7:
                    case 8:
                    case 9:
                        delay = 4;
                        break;
                    case 1:
                    case 2:
                    case 3:
                        delay = 4;
                        break;
                    case 4:
                    case 5:
                    case 6:
                        delay = 4;
                        break;
                    default:
                        break;
                }
                if (paused) {
                    switch (levelIndex) {
                        case 2:
                        case 3:
                        case 5:
                        case 6:
                            delay = 4;
                            break;
                        default:
                            break;
                    }
                }
                if (retryRequested) {
                    delay = 4;
                }
                if (delay >= 0) {
                    return;
                }
                break;
            }
            // Entering a transition drops any pause and boss bar and resets the HUD.
            case 3:
                paused = false;
                boss = null;
                game.hud.init();
                return;
            // The banner flag is cleared when the banner state starts.
            case 5:
                hasBanner = false;
                break;
            case 7:
                game.hud.resetMenu();
                return;
            // Level result. The rows hold lives with the life rank; raw playTime with the rank of
            // playTime minus timeOffset; the combined LevelTable index; and that level's
            // LevelTable row. Example: no deaths and 3000 frames with offset 0 give ranks 2 and 1.
            case 8: {
                paused = false;
                boss = null;
                int[][] result = {{player.getLives(), lifeRank(player.getDeaths())}, {playTime, timeRank(playTime - timeOffset)},
                        {LevelTable.index(lifeRank(player.getDeaths()), timeRank(playTime - timeOffset))},
                        LevelTable.table[levelIndex][LevelTable.index(lifeRank(player.getDeaths()), timeRank(playTime - timeOffset))]};
                game.hud.setData(result);
                for (int i = 0; i < game.hud.data[3].length / 2; i++) {
                    // data[3] holds pairs, and the second value of each pair adds to the
                    // score. Example: level 2 with one pair holding 3 adds 3 * 5 + 2 * 220 + 200 =
                    // 655.
                    GameScreen.score += game.hud.data[3][(i << 1) + 1] * 5 + levelIndex * 220 + 200;
                }
                return;
            }
            // Defeat: pause and boss are cleared before the defeat dialog opens.
            case 9:
                paused = false;
                boss = null;
                GameMenuScreen.showDefeatDialog();
                return;
            // Score-upload prompt: input is turned off while the prompt text, which includes the
            // current score, is laid out at 188 by 168 in mode 8.
            case 100: {
                Device.setInputEnabled(false);
                game.hud.promptText.position = 0;
                game.hud.promptText.setText(new StringBuffer()
                        .append("\u662f\u5426\u4e0a\u4f20\u6210\u7ee9?\n\u5f53\u524d\u79ef\u5206\uff1a").append(GameScreen.score)
                        .append("\n\u9009\u62e9\u786e\u8ba4 \u63d0\u4ea4\u6210\u7ee9\n\u9009\u62e9\u8fd4\u56de \u7ee7\u7eed\u6e38\u620f")
                        .toString());
                game.hud.promptText.setSize(188, 168);
                game.hud.promptText.mode = 8;
                return;
            }
            default:
                break;
        }
    }

    /**
     * True only in state 7; the key argument is not consulted.
     */
    public static boolean isPauseState(int key) {
        if (sceneState == 7) {
            return true;
        }
        return false;
    }

    /**
     * Only records the request; the state changes when applyPendingState next runs.
     * startTransition and the end of a transition call applyPendingState straight after, so their
     * change is immediate.
     */
    public final void changeState(int state) {
        firstFrame = true;
        pendingState = state;
    }

    public final void handleInput() {
        // While a script runs, gameplay input is ignored. Only fire on message boxes of type 0 or
        // 1 is handled, and it lets the script continue once: the box stays visible while it
        // animates closed, so the result is reset, else it would release the following commands.
        if (game.scriptActive) {
            if (MessageBox.isVisible()) {
                switch (MessageBox.dialogType) {
                    case 0:
                    case 1:
                        if (MessageBox.isClosed()) {
                            game.nextCommand();
                            game.setWaitMode(0);
                            MessageBox.reset();
                        }
                        break;
                    default:
                        break;
                }
            }
            return;
        }
        // Only play state 1 takes input in this method; every other state ignores it here.
        switch (sceneState) {
            case 1: {
                boolean handled;
                if (game.scriptActive) {
                    if (MessageBox.isVisible()) {
                        switch (MessageBox.dialogType) {
                            case 0:
                            case 1:
                                if (MessageBox.isClosed()) {
                                    game.nextCommand();
                                    game.setWaitMode(0);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    handled = true;
                } else {
                    handled = false;
                }
                // Keys act only when no message box is open or animating, so a press that closes a
                // box does not also move the hero.
                if (!handled && !(MessageBox.isVisible() || MessageBox.isOpening() || MessageBox.isClosing())) {
                    switch (Device.keyCode) {
                        // Key -6 opens the pause menu (state 7).
                        case -6:
                            changeState(7);
                            return;
                        default:
                            // Each player state has its own input handling: 1 standing, 2 walking,
                            // 3 rising, 4 falling, 7 after a stomp bounce, 12 on a ladder, 8
                            // ducking.
                            switch (player.getState()) {
                                case 1:
                                    instance.inputStand(false);
                                    return;
                                case 2:
                                    instance.inputWalk(false);
                                    return;
                                case 3:
                                    instance.inputJump(false);
                                    return;
                                case 4:
                                    instance.inputFall(false);
                                    break;
                                case 7:
                                    // Air steering after a stomp. A single horizontal key steers,
                                    // while both or neither leave the speed as it is. Keys -3 and
                                    // 52 move left (direction 1), and -4 and 54 move right
                                    // (direction 2).
                                    if (!game.isKeyDown(-4) && !game.isKeyDown(54) && !game.isKeyDown(-3) && !game.isKeyDown(52)) {
                                        break;
                                    }
                                    if (!game.isKeyDown(-4) && !game.isKeyDown(54)) {
                                        instance.walk(1);
                                        return;
                                    }
                                    if (!game.isKeyDown(-3) && !game.isKeyDown(52)) {
                                        instance.walk(2);
                                        return;
                                    }
                                    break;
                                case 12:
                                    // On a ladder, up (-1 or 50) climbs and down (-2 or 56)
                                    // descends. With neither held, the vertical speed stops so the
                                    // hero holds his place.
                                    if (game.isKeyDown(-1) || game.isKeyDown(50)) {
                                        instance.walk(3);
                                    } else if (game.isKeyDown(-2) || game.isKeyDown(56)) {
                                        instance.walk(4);
                                    } else {
                                        player.setVy(0);
                                    }
                                    return;
                                case 8:
                                    // Releasing down before frame 4 sends the animation to frame
                                    // 4, where the hero gets up.
                                    if (!game.isKeyDown(-2) && !game.isKeyDown(56) && player.getAnimation().getFrame() < 4) {
                                        player.getAnimation().setFrame(4);
                                        return;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Advances one frame of the current state. Gameplay runs only in state 1 and pauses while a
     * message box is shown or animating. State 3 drives the loading transition, and state 5 only
     * counts down its timer.
     */
    public final void update() {
        switch (sceneState) {
            case 1: {
                if (!MessageBox.isVisible() && !MessageBox.isOpening() && !MessageBox.isClosing()) {
                    if (!game.scriptActive) {
                        // The clock counts only while no script runs, so scripted scenes add
                        // nothing to the result time.
                        playTime++;
                    }
                    // The order matters. Actors move and collide first, then the player moves,
                    // then exits and triggers are tested against the new positions, and the camera
                    // follows last so the frame is drawn around the player's final position.
                    updateMarkers(false);
                    instance.updateFighters(fighters, false);
                    instance.updateMonsters(false);
                    checkCollisions(false);
                    updatePlatforms(false);
                    updatePickups(false);
                    instance.updatePlayer(false);
                    instance.updateSpawners(false);
                    instance.checkMarkers(false);
                    player.updateTimers();
                    clampPlayer(false);
                    player.applyMotion();
                    updateCamera(player);
                    // A grounded player carries no velocity into the next frame; walking sets it
                    // again from input.
                    if (player.isOnGround()) {
                        player.setVx(0);
                        player.setVy(0);
                    }
                    return;
                }
                break;
            }
            case 2:
                return;
            case 3: {
                // All transition types share one timer. loadStep runs at timer 0, 10, ..., 90
                // (steps 0 to 9) while the timer climbs by 5, so loading takes 20 frames. Steps 10
                // and 11, at timer 100 and 110, do nothing, and the timer then climbs by 1 until
                // it passes 110, 11 frames later.
                switch (sceneType) {
                    case 1:
                        if (transitionTimer % 10 == 0) {
                            loadStep(transitionTimer / 10);
                        }
                        if (transitionTimer >= 100) {
                            transitionTimer++;
                        } else {
                            transitionTimer += 5;
                        }
                        // The map is drawn once step 5 has loaded it, that is from timer 60 on.
                        if (transitionTimer / 10 > 5 && map != null) {
                            map.render();
                        }
                        // Type 1 only releases the script; it does not change the state itself.
                        if (transitionTimer > 110) {
                            game.nextCommand();
                            return;
                        }
                        break;
                    case 2:
                        if (transitionTimer % 10 == 0) {
                            loadStep(transitionTimer / 10);
                        }
                        if (transitionTimer >= 100) {
                            transitionTimer++;
                        } else {
                            transitionTimer += 5;
                        }
                        if (transitionTimer / 10 > 5 && map != null) {
                            map.render();
                        }
                        if (transitionTimer > 110) {
                            // Exits raise saveRequested, and the save happens here after the new
                            // scene is built, so slot 0 holds the new scene's level, scene and
                            // player position. Index 3 of record 113 is set to 0 as the slot to
                            // resume.
                            if (saveRequested) {
                                Device.writeValue(0, 113, 3);
                                save(0);
                                saveRequested = false;
                            }
                            // Play begins at once instead of waiting for the next
                            // applyPendingState.
                            changeState(1);
                            applyPendingState();
                            game.nextCommand();
                            return;
                        }
                        break;
                    // Type 3 loads nothing and only runs the timer, giving the script a fixed wait
                    // before it goes on.
                    case 3:
                        if (transitionTimer >= 100) {
                            transitionTimer++;
                        } else {
                            transitionTimer += 5;
                        }
                        if (transitionTimer > 110) {
                            game.nextCommand();
                            return;
                        }
                        break;
                    // Type 4 resumes a save. Once the scene is built, the slot stored at index 3
                    // of record 113 is loaded again, so the saved position and counters replace
                    // those set by the load steps.
                    case 4:
                        if (transitionTimer % 10 == 0) {
                            loadStep(transitionTimer / 10);
                        }
                        if (transitionTimer >= 100) {
                            transitionTimer++;
                        } else {
                            transitionTimer += 5;
                        }
                        if (transitionTimer / 10 > 5 && map != null) {
                            map.render();
                        }
                        if (transitionTimer > 110) {
                            load(Device.readValue(113, 3));
                            changeState(1);
                            applyPendingState();
                            game.nextCommand();
                            return;
                        }
                        break;
                    case 5:
                        // Type 5 runs only the unload steps 0 to 3, then returns to state 0,
                        // requests screen 2 and restarts the game.
                        if (transitionTimer / 10 < 4 && transitionTimer % 10 == 0) {
                            loadStep(transitionTimer / 10);
                        }
                        if (transitionTimer >= 100) {
                            transitionTimer++;
                        } else {
                            transitionTimer += 5;
                        }
                        if (transitionTimer > 110) {
                            changeState(0);
                            applyPendingState();
                            GameScreen.requestScreen(2);
                            game.restart();
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 5: {
                if (bannerTimer > 0) {
                    bannerTimer--;
                }
                break;
            }
            case 7:
                return;
            case 8:
                return;
            default:
                break;
        }
    }

    /**
     * Draws the current state. States 1, 7 and 9 draw the world first and then the HUD, menu or
     * exit prompt over it. State 3 draws the loading bar, 5 the banner screen, 8 the stage result
     * and 100 the score prompt.
     */
    public final void paint(Graphics graphics) {
        switch (sceneState) {
            case 1:
                paintWorld(graphics);
                // A queued tip opens only when no message box is open, busy or waiting, no script
                // runs (closing a box releases the script's held command), and the player is on the
                // ground or riding a platform.
                if (this.pendingTipId > 0) {
                    int id = this.pendingTipId;
                    if (!isTipShown(id) && !game.scriptActive && (!MessageBox.isVisible() && !MessageBox.isClosing() && !MessageBox.isOpening())
                            && (player.isOnGround() || player.riding)) {
                        currentTipId = id;
                        pendingTipId = -1;
                        // Opening a tip stops the hero. On the ground he stands; in the air he
                        // switches to the rising state at frame 1, with any upward speed set to 0.
                        if (player != null && !player.isState(1)) {
                            if (player.isOnGround()) {
                                player.setState(1);
                            } else if (!player.isState(3)) {
                                player.setState(3);
                                player.getAnimation().setFrame(1);
                                if (player.getVy() < 0) {
                                    player.setVy(0);
                                }
                            }
                        }
                        switch (id) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                                // Tip ids 1 to 15 map to tipStrings[id - 1]. pendingTipId is already
                                // cleared above, so any other id is dropped without a message.
                                MessageBox.openMessage(TextTables.tipStrings[id - 1], -1);
                                setTipShown(currentTipId, 1);
                                break;
                            default:
                                break;
                        }
                    }
                }
                // The banner animation is counted down here in paint, one frame per call, not in
                // update.
                if (bannerFrames > 0) {
                    bannerFrames--;
                    banner.draw(144, 88);
                }
                return;
            case 2:
                return;
            case 3:
                // The loading bar is capped at 100 while the timer runs on to 111.
                game.hud.drawLoading(graphics, transitionTimer > 100 ? 100 : transitionTimer);
                return;
            case 5: {
                // Banner screen: a box 5 pixels wider than the icon on each side is centred on the
                // 208-pixel screen, then the icon is drawn centred (anchor 17, HCENTER|TOP) and
                // clipped to bannerHeight. Example: a 100-wide icon gives a box starting at x 49,
                // 110 wide.
                Device.setClearColor(4970984);
                if (hasBanner) {
                    Image image = GameMenuScreen.getSmallIcon(bannerIndex);
                    graphics.setColor(16777215);
                    graphics.fillRect((208 - image.getWidth() >> 1) - 5, 19, image.getWidth() + 10, bannerHeight + 10);
                    graphics.setClip(0, 24, 208, bannerHeight);
                    graphics.drawImage(image, 104, 24, 17);
                    graphics.setClip(0, 0, 208, 208);
                }
                return;
            }
            case 7:
                paintWorld(graphics);
                game.hud.drawMenu(graphics);
                return;
            case 8:
                game.hud.drawStageResult(graphics, 0, 0, 0L);
                break;
            case 9:
                paintWorld(graphics);
                game.hud.drawConfirmExit(graphics);
                return;
            case 100:
                game.hud.drawScorePrompt(graphics);
                return;
            default:
                break;
        }
    }

    /**
     * Starts a transition of the given type and enters state 3 at once. Types: 1 loads and
     * continues the script, 2 loads and starts play, 3 is a timed wait, 4 loads and restores a
     * save, 5 unloads and restarts. Every type except 4 clears collectedFlags, so a freshly
     * entered scene shows all its pickups again.
     */
    public final void startTransition(byte type) {
        this.sceneType = type;
        transitionTimer = 0;
        switch (type) {
            case 4:
                break;
            default:
                collectedFlags = new int[40];
                break;
        }
        changeState(3);
        applyPendingState();
    }

    // Loads the scene in steps while the transition runs; steps 0-3 also release a quarter of the cached sprite bins each.
    private void loadStep(int step) {
        // Steps must run in order. Step 5 reads the map table and counts objects, 6 builds
        // markers, 8 places the player (using the markers from step 6) and creates monsters,
        // fighters and actors, and 9 creates pickups, platforms and spawners. Steps 4 and 7 do
        // nothing.
        switch (step) {
            case 0:
                // A new scene starts with no screen shake.
                shakeTimer = 0;
                shakeDx = 0;
                shakeDy = 0;
                break;
            case 1:
            case 2:
            case 3:
                break;
            case 5: {
                // The map manager is created once and reused; each load points it at the start map
                // and scene.
                if (map == null) {
                    map = new MapManager(GameData.mapData());
                }
                map.load(instance.startMap, instance.startScene);
                // The surface offset becomes half the grid size, for example 8 for a grid of 16.
                // Surfaces are then found that far above a cell's bottom.
                map.setSurfaceOffset(map.gridSize() >> 1);
                // Object table rows: column 0 is x, 1 is y, 2 the kind, 3 a per-kind value
                // (variant, patrol, actor id or platform code), 4 a subtype passed as
                // loadKind(value + 1), and 5 a facing flag.
                int[][] table = map.objectTable();
                // Counts for the lists built in steps 6 to 9. Every kind without its own case is
                // counted as a marker.
                instance.markerCount = 0;
                instance.fighterCount = 0;
                dynamicCount = 0;
                instance.monsterCount = 0;
                platformCount = 0;
                markers = null;
                if (fighters == null) {
                    fighters = new ObjectList();
                } else {
                    fighters.clear();
                }
                monsters = new ObjectList();
                actors = null;
                actors = new Monster[20];
                fighters = null;
                platforms = null;
                instance.spawners = null;
                pickups = new ObjectList();
                for (int i = 0; i < map.objectCount(); i++) {
                    switch (table[i][2]) {
                        case 3:
                            instance.fighterCount++;
                            break;
                        case 4:
                            instance.monsterCount++;
                            break;
                        case 13:
                        case 18:
                            platformCount++;
                            break;
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 19:
                            instance.decorCount++;
                            break;
                        case 20:
                            instance.pickupCount++;
                            break;
                        case 23:
                            actorCount++;
                            break;
                        case 24:
                            instance.spawnerCount++;
                            break;
                        case 27:
                        case 28:
                            dynamicCount++;
                            break;
                        default:
                            instance.markerCount++;
                            break;
                    }
                }
                return;
            }
            case 6: {
                // markerCount also counts kinds 21 and 22, the save signs; the loops over markers
                // check each slot for null.
                markers = new Item[instance.markerCount];
                int[][] table = map.objectTable();
                int index = 0;
                for (int i = 0; i < map.objectCount(); i++) {
                    switch (table[i][2]) {
                        case 3:
                        case 4:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 23:
                        case 24:
                        case 27:
                        case 28:
                            break;
                        default: {
                            // Each marker takes its variant and kind. When table 6 has a row for
                            // the kind, fields 1 and 2 give the draw offset and fields 3 to 6 the
                            // hit bounds.
                            markers[index] = new Item();
                            markers[index].variant = table[i][3];
                            // Markers with variant -1000 or less are visible only while
                            // tutorialMode is set.
                            if (markers[index].variant <= -1000) {
                                markers[index].setVisible(tutorialMode);
                            }
                            Item item = markers[index];
                            item.kind = table[i][2];
                            item.update();
                            // Table 6 is fetched on first use and kept in the shared Item.table.
                            if (Item.table == null) {
                                Item.table = GameData.getTable(6);
                            }
                            String[] rows;
                            if ((rows = GameData.findRows(Item.table, new int[]{0}, new String[]{String.valueOf(item.kind)})) != null
                                    && rows.length >= 1) {
                                String row = rows[0];
                                item.setOffsetX(GameData.intField(row, 1));
                                item.setOffsetY(GameData.intField(row, 2));
                                item.setBounds(GameData.intField(row, 5), GameData.intField(row, 6), GameData.intField(row, 3),
                                        GameData.intField(row, 4));
                            }
                            // Facing flag 0 turns a marker left (direction 1); any other value
                            // turns it right.
                            markers[index].setDirection(table[i][5] == 0 ? 1 : 2);
                            markers[index].setPosition(table[i][0] + markers[index].offsetX(), table[i][1] + markers[index].offsetY());
                            markers[index].setState(1);
                            index++;
                            break;
                        }
                    }
                }
                return;
            }
            case 7:
                return;
            case 8: {
                // The player object survives scene loads; only his state, ground flag and speed
                // are reset.
                if (player == null) {
                    player = new Player();
                }
                player.setState(1);
                player.setOnGround(true);
                // A loaded hero stands still, as on a respawn: a fall's speed is not carried on.
                player.setVx(0);
                player.setVy(0);
                // advanceStage hides the hero while the next level loads; he is shown again here.
                player.setActive(true);
                // Type 4 keeps the position that load gave the player. Every other type puts him
                // on the start marker, 8 pixels in and snapped to the surface of his cell. Example
                // with grid 16 and surface offset 8: marker y 100 gives (108 / 16 + 1) * 16 - 8 =
                // 104.
                if (this.sceneType != 4) {
                    int[] position = findMarker(this.startMarker);
                    player.setPosition(position[0] + 8, ((position[1] + 8) / map.gridSize() + 1) * map.gridSize() - map.surfaceOffset());
                }
                player.setDirection(2);
                // The camera is centred on the player, and the map is scrolled by the difference
                // between the new camera corner and its current origin.
                centerCamera(player.getX(), player.getY());
                map.scrollBy(cameraX - MapManager.originX(), cameraY - MapManager.originY());
                // Normal follow mode (1) is set for the new scene.
                setFocus(player, false);
                // Kind-4 objects become monsters standing on the surface of their cell, facing
                // right for flag 0, with column 3 as the patrol value and a hit box centred on the
                // position plus the kind's box offsets.
                if (instance.monsterCount > 0) {
                    int[][] table = map.objectTable();
                    for (int i = 0; i < map.objectCount(); i++) {
                        if (table[i][2] == 4) {
                            Monster monster = new Monster();
                            monster.loadKind(table[i][4] + 1);
                            monster.setPosition(table[i][0] + monster.offsetX(),
                                    ((table[i][1] + monster.offsetY()) / map.gridSize() + 1) * map.gridSize() - map.surfaceOffset());
                            monster.setDirection(table[i][5] == 0 ? 2 : 1);
                            monster.setPatrol(table[i][3]);
                            int boxWidth = monster.boxWidth;
                            int boxHeight = monster.boxHeight;
                            monster.setHitBox(monster.getX() - boxWidth / 2 + monster.boxOffsetX,
                                    monster.getY() - boxHeight / 2 + monster.boxOffsetY, boxWidth, boxHeight);
                            monster.setState(1);
                            monsters.add(monster);
                        }
                    }
                }
                if (instance.fighterCount > 0) {
                    if (fighters == null) {
                        fighters = new ObjectList();
                    } else {
                        fighters.clear();
                    }
                    // Level 8 creates no fighters from the map, though the fighters list is still emptied.
                    if (levelIndex != 8) {
                        int[][] table = map.objectTable();
                        for (int i = 0; i < map.objectCount(); i++) {
                            if (table[i][2] == 3) {
                                Fighter fighter = new Fighter();
                                fighter.loadKind(table[i][4] + 1);
                                fighter.setPosition(table[i][0] + fighter.offsetX(),
                                        ((table[i][1] + fighter.offsetY()) / map.gridSize() + 1) * map.gridSize() - map.surfaceOffset());
                                fighter.setDirection(table[i][5] == 0 ? 2 : 1);
                                fighter.setPatrol(table[i][3]);
                                // A patrol of 0 makes a fighter stand (state 1); any other value
                                // starts it walking (state 2).
                                fighter.setState(fighter.getPatrol() == 0 ? 1 : 2);
                                fighters.add(fighter);
                            }
                        }
                    }
                }
                // Kind-23 objects carry an actor id in column 3: ids 1 to 3 form group 1, 4 to 13
                // group 2, 14 to 19 group 3, and anything else group 0. Only group 3 is created
                // here.
                if (actorCount > 0) {
                    actors = new Monster[20];
                    int[][] table = map.objectTable();
                    for (int i = 0; i < map.objectCount(); i++) {
                        if (table[i][2] == 23) {
                            int id = table[i][3];
                            int group;
                            switch (id) {
                                case 1:
                                case 2:
                                case 3:
                                    group = 1;
                                    break;
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                case 13:
                                    group = 2;
                                    break;
                                case 14:
                                case 15:
                                case 16:
                                case 17:
                                case 18:
                                case 19:
                                    group = 3;
                                    break;
                                default:
                                    group = 0;
                                    break;
                            }
                            switch (group) {
                                case 3:
                                    if (!tutorialMode) {
                                        Monster monster = new Monster();
                                        monster.loadKind(table[i][4] + 1);
                                        monster.setPosition(table[i][0] + monster.offsetX(),
                                                ((table[i][1] + monster.offsetY()) / map.gridSize() + 1) * map.gridSize() - map.surfaceOffset());
                                        monster.setDirection(table[i][5] == 0 ? 2 : 1);
                                        monster.setPatrol(360);
                                        monster.group = 1;
                                        // On level 7 every created actor gets role 19; on other
                                        // levels the role is its id.
                                        monster.role = levelIndex == 7 ? 19 : table[i][3];
                                        int boxWidth = monster.boxWidth;
                                        int boxHeight = monster.boxHeight;
                                        monster.setHitBox(monster.getX() - boxWidth / 2 + monster.boxOffsetX,
                                                monster.getY() - boxHeight / 2 + monster.boxOffsetY, boxWidth, boxHeight);
                                        monster.setState(1);
                                        // After one act call, level 4 doubles both current and
                                        // maximum health of kind-5 actors, and level 6 triples
                                        // them for kind-4 actors.
                                        monster.act();
                                        switch (levelIndex) {
                                            case 4:
                                                if (monster.isKind(5)) {
                                                    monster.setHealth(monster.getHealth() << 1);
                                                    monster.setMaxHealth(monster.getMaxHealth() << 1);
                                                }
                                                break;
                                            case 6:
                                                if (monster.isKind(4)) {
                                                    monster.setHealth(monster.getHealth() * 3);
                                                    monster.setMaxHealth(monster.getMaxHealth() * 3);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        // actors is indexed by the map id (14 to 19 here), which
                                        // stays inside its 20 slots. The same monster also goes
                                        // into monsters, and that list is what updates and draws
                                        // it.
                                        actors[id] = monster;
                                        monsters.add(monster);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                return;
            }
            case 9: {
                if (instance.pickupCount > 0) {
                    if (pickups == null) {
                        pickups = new ObjectList();
                    }
                    // Level 8 gets one fixed pickup of type 21 at 590, 320 instead of the map's
                    // pickups, level 7 gets none, and every other level uses the map's kind-20
                    // objects.
                    if (levelIndex == 8) {
                        Enemy pickup = new Enemy();
                        pickup.init(21);
                        pickup.setPosition(590, 320);
                        pickup.setState(1);
                        pickup.setVisible(true);
                        pickups.add(pickup);
                    } else if (levelIndex != 7) {
                        int[][] table = map.objectTable();
                        int index = 0;
                        for (int i = 0; i < map.objectCount(); i++) {
                            if (table[i][2] == 20) {
                                Enemy pickup = new Enemy();
                                pickup.init(table[i][4] + 1);
                                pickup.setPosition(table[i][0] + pickup.offsetX(), table[i][1] + pickup.offsetY());
                                pickup.setState(1);
                                // slot is the order of this kind-20 row among all kind-20 rows,
                                // and it indexes collectedFlags. Reordering those rows in the map
                                // data changes which saved flags apply to which pickup.
                                pickup.slot = index;
                                pickup.setVisible(collectedFlags[index] == 0);
                                pickups.add(pickup);
                                index++;
                            }
                        }
                    }
                }
                // Platforms are built from the map now and rebuilt again on each respawn.
                createPlatforms();
                if (instance.spawnerCount > 0) {
                    // A spawner left over from the previous scene is disposed before the new ones
                    // are made.
                    if (EnemySpawner.current != null) {
                        EnemySpawner.current.dispose();
                    }
                    instance.spawners = new EnemySpawner[instance.spawnerCount];
                    int[][] table = map.objectTable();
                    int index = 0;
                    for (int i = 0; i < map.objectCount(); i++) {
                        if (table[i][2] == 24) {
                            instance.spawners[index] = new EnemySpawner();
                            instance.spawners[index].loadLevel(table[i][3]);
                            // Each spawner is centred horizontally on its map x.
                            instance.spawners[index].setPosition(table[i][0] - instance.spawners[index].width / 2, table[i][1]);
                            instance.spawners[index].setVisible(true);
                            index++;
                        }
                    }
                }
                return;
            }
            default:
                return;
        }
        // Worked example: count 12 gives a chunk of 3, so step 2 passes from 6 and to 9. The chunk
        // is rounded up, so step 3 reaches the last bin (count 51: chunks of 13, step 3 from 39).
        int chunk = (GameData.count + 3) / 4;
        int from = step * chunk;
        int to = (step + 1) * chunk;
        if (from < GameData.count) {
            if (to >= GameData.count) {
                to = GameData.count;
            }
            GameData.unloadSprites(from, to);
        }
    }

    /**
     * Draws the world back to front, offset by the current shake, then the HUD and boss bar on top
     * without the shake.
     */
    private void paintWorld(Graphics graphics) {
        Device.setClearColor(16777215);
        if (shakeTimer != 0) {
            // Shake patterns over the 8 frames: mode 0 alternates x between +4 and -4; mode 1
            // alternates y between -4 and +4; mode 2 cycles x +4, x -4, y -4, y +4, keeping the
            // last value on the other axis.
            switch (shakeMode) {
                case 0:
                    if (shakeTimer % 2 == 0) {
                        shakeDx = shakeAmount;
                    }
                    if (shakeTimer % 2 == 1) {
                        shakeDx = -shakeAmount;
                    }
                    shakeDy = 0;
                    break;
                case 1:
                    if (shakeTimer % 2 == 0) {
                        shakeDy = -shakeAmount;
                    }
                    if (shakeTimer % 2 == 1) {
                        shakeDy = shakeAmount;
                    }
                    shakeDx = 0;
                    break;
                case 2:
                    if (shakeTimer % 4 == 0) {
                        shakeDx = shakeAmount;
                    }
                    if (shakeTimer % 4 == 1) {
                        shakeDx = -shakeAmount;
                    }
                    if (shakeTimer % 4 == 2) {
                        shakeDy = -shakeAmount;
                    }
                    if (shakeTimer % 4 == 3) {
                        shakeDy = shakeAmount;
                    }
                    break;
                default:
                    break;
            }
            // The shake ends once the timer reaches 8, clearing both offsets.
            if (++shakeTimer >= 8) {
                shakeDx = 0;
                shakeDy = 0;
                shakeTimer = 0;
            }
        }
        // This translate is undone after the front layer, so the HUD drawn afterwards does not
        // shake.
        graphics.translate(shakeDx, shakeDy);
        if (map != null) {
            map.render();
        }
        if (markers != null) {
            for (int i = 0; i < markers.length; i++) {
                if (markers[i] != null) {
                    // Every world object draws with the same offset, the map origin minus the view
                    // position.
                    markers[i].draw(MapManager.originX() - MapManager.viewX(), MapManager.originY() - MapManager.viewY());
                }
            }
        }
        if (platforms != null) {
            for (int i = 0; i < platforms.length; i++) {
                if (platforms[i] != null) {
                    platforms[i].draw(MapManager.originX() - MapManager.viewX(), MapManager.originY() - MapManager.viewY());
                }
            }
        }
        if (monsters != null) {
            for (int i = 0; i < monsters.count; i++) {
                if (monsters.get(i) != null) {
                    ((Monster) monsters.get(i)).draw(MapManager.originX() - MapManager.viewX(), MapManager.originY() - MapManager.viewY());
                }
            }
        }
        // Only actors with roles 1 to 3 are drawn from this array. The group-3 actors made in
        // loadStep have larger roles and are drawn through monsters instead.
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    switch (actors[i].role) {
                        case 1:
                        case 2:
                        case 3:
                            actors[i].draw(MapManager.originX() - MapManager.viewX(), MapManager.originY() - MapManager.viewY());
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        if (fighters != null) {
            for (int i = 0; i < fighters.count; i++) {
                if (fighters != null) {
                    ((Fighter) fighters.get(i)).draw(MapManager.originX() - MapManager.viewX(), MapManager.originY() - MapManager.viewY());
                }
            }
        }
        if (spawners != null) {
            for (int i = 0; i < this.spawners.length; i++) {
                if (this.spawners[i] != null) {
                    this.spawners[i].drawFighters(MapManager.originX() - MapManager.viewX(), MapManager.originY() - MapManager.viewY());
                }
            }
        }
        if (pickups != null) {
            for (int i = 0; i < pickups.count; i++) {
                if (pickups.get(i) != null) {
                    ((Enemy) pickups.get(i)).draw(MapManager.originX() - MapManager.viewX(), MapManager.originY() - MapManager.viewY());
                }
            }
        }
        // The player is drawn after all enemies and items, and the map's front layer over
        // everything.
        player.draw(MapManager.originX() - MapManager.viewX(), MapManager.originY() - MapManager.viewY());
        if (map != null) {
            MapManager.drawFront();
        }
        graphics.translate(-shakeDx, -shakeDy);
        // The HUD is hidden while a script runs. Time is shown as minutes and seconds at 12 frames
        // a second; for example, playTime 1500 shows 2:05.
        if (!game.scriptActive) {
            game.hud.drawHud(graphics, 5, 2, player.getHealth(), player.getMaxHealth(), player.getLives(), playTime / 12 / 60,
                    playTime / 12 % 60, player.coinCount, player.gemCount);
            // While paused with a boss set, the boss name and health bar are drawn. When the
            // boss's health reaches 0, flashTicks starts at 12 and both blink, visible when
            // flashTicks % 4 is 2 or 3, until the count runs out and the boss is cleared.
            if (paused && boss != null) {
                if (flashTicks > 0) {
                    flashTicks--;
                    if (flashTicks % 4 > 1) {
                        GameScreen.drawText(graphics, TextTables.nameStrings[boss.kind - 1], 104, 194, 33, 16776960, 0);
                        GameMenuScreen.drawProgress(graphics, boss.getHealth(), boss.getMaxHealth());
                    }
                    if (flashTicks <= 0) {
                        boss = null;
                        return;
                    }
                } else {
                    GameScreen.drawText(graphics, TextTables.nameStrings[boss.kind - 1], 104, 194, 33, 16776960, 0);
                    GameMenuScreen.drawProgress(graphics, boss.getHealth(), boss.getMaxHealth());
                    if (boss.getHealth() <= 0) {
                        flashTicks = 12;
                    }
                }
            }
        }
    }

    /**
     * Draws and runs an openMenu page over a dimmed screen in menuMode 1; other modes draw
     * nothing. The keys are read here, so the menu advances from paint.
     */
    public final void paintMenu(Graphics graphics) {
        switch (menuMode) {
            case 1: {
                graphics.setClip(0, 0, 208, 208);
                Device.dimRect(0, 0, 208, 208, 0, 60);
                // animatePanel reports the panel's progress: 3 means it has closed, which clears
                // the banner and releases the script. Codes other than 0, 2 and 3 draw the text.
                switch (game.hud.animatePanel(graphics, 0, 208 - (GameMenuScreen.panelHeight + (GameMenuScreen.cornerHeight << 1)), true)) {
                    case 0:
                    case 2:
                        break;
                    case 3:
                        hasBanner = false;
                        game.nextCommand();
                        game.setWaitMode(0);
                        break;
                    default:
                        textBox.draw(20, 151, 20, false, 1, true, true, false, 1);
                        break;
                }
                // Keys are read only when no message box is up. Key -7 closes the menu through HUD
                // state 2. Fire (-5 or 53) pages the text, then moves to the next row, and closes
                // after lastDialogIndex.
                if (!MessageBox.isVisible() && !MessageBox.isOpening() && !MessageBox.isClosing()) {
                    switch (Device.keyCode) {
                        case -7:
                            game.hud.setState(2);
                            return;
                        case -5:
                        case 53:
                            if (textBox.isFinished()) {
                                dialogIndex++;
                                if (dialogIndex > lastDialogIndex) {
                                    game.hud.setState(2);
                                } else {
                                    showText(menuBox.getRow(dialogIndex));
                                }
                            } else {
                                textBox.scroll(false, 1);
                            }
                            // Overwriting keyCode with the filler value stops the same press from
                            // being read again on the next paint.
                            Device.keyCode = 268435455;
                            return;
                        default:
                            return;
                    }
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Draws a text box set up by showDialog and handles its keys. Rows are 19 pixels high (1 +
     * 18), and the background is 16 pixels taller than the visible lines, starting 8 pixels above
     * the text.
     */
    public final void paintDialog(Graphics graphics) {
        DataTable box;
        int x;
        int y;
        int anchor;
        if (hasBanner) {
            GameScreen.fillRoundRect(Device.graphics, 12, 24 + GameMenuScreen.getSmallIcon(bannerIndex).getHeight() + 20 - 8, 184,
                    this.textBox.visibleLines * (1 + 18) + 16, 16, 16, 16318378);
            box = this.textBox;
            x = 20;
            y = 24 + GameMenuScreen.getSmallIcon(bannerIndex).getHeight() + 20;
            anchor = 20;
        } else {
            // Without a banner the box is centred vertically. Example: with 2 visible lines the
            // text starts at (208 - 3 * 19) / 2 = 75, on a 54-high background from 67.
            GameScreen.fillRoundRect(Device.graphics, 12, (208 - (this.textBox.visibleLines + 1) * (1 + 18)) / 2 - 8, 184,
                    this.textBox.visibleLines * (1 + 18) + 16, 16, 16, 16318378);
            box = this.textBox;
            // A single line is centred at x 104 (anchor 17, HCENTER|TOP); longer text starts at x
            // 20 (anchor 20, TOP|LEFT).
            x = this.textBox.lineCount <= 1 ? 104 : 20;
            y = (208 - (this.textBox.visibleLines + 1) * (1 + 18)) / 2;
            if (this.textBox.lineCount <= 1) {
                anchor = 17;
            } else {
                anchor = 20;
            }
        }
        box.draw(x, y, anchor, false, 1, true, false, true, 1);
        GameMenuScreen.drawCursor(graphics, 104, 207);
        switch (Device.keyCode) {
            // Key -7 skips an unfinished dialog and releases the script. Fire ends a finished
            // dialog, resetting visibleLines to 2, or otherwise scrolls the text on.
            case -7:
                if (!this.textBox.isFinished()) {
                    game.nextCommand();
                    game.setWaitMode(0);
                }
                break;
            case -5:
            case 53:
                if (this.textBox.isFinished()) {
                    game.nextCommand();
                    game.setWaitMode(0);
                    this.textBox.visibleLines = 2;
                    break;
                }
                this.textBox.scroll(true, 1);
                break;
            default:
                break;
        }
        // The right soft-button label is shown only while text remains.
        if (!this.textBox.isFinished()) {
            GameScreen.drawRightSoftButton(null, "\u8df3\u8fc7", 0, 16777215);
        }
    }

    /**
     * Prepares a load of the given map, scene and start marker, then runs a type-2 transition,
     * which loads, saves if an exit asked for it, and starts play.
     */
    public final void enterScene(int mapId, int scene, int marker) {
        startMap = mapId;
        startScene = scene;
        startMarker = marker;
        // Clearing the saved respawn point means a death in the new scene respawns at marker 1
        // until a save sign is touched.
        savedX = -1;
        savedY = -1;
        bannerFrames = 0;
        Device.random(240, 480);
        // Play time and full health are reset only on the first scene of a level. Later scenes
        // carry both over; a resume (continueGame) keeps the loaded health.
        if (levelInStage == 0) {
            playTime = 0;
        }
        if (levelInStage == 0 && player != null) {
            player.setHealth(player.getMaxHealth());
        }
        startTransition((byte) 2);
    }

    /**
     * Looks for a kind-0 marker with the given variant, keeping the last match. With no markers or
     * no match it returns 0, 0; a null slot met during the scan returns null.
     */
    private static int[] findMarker(int variant) {
        int[] position = new int[2];
        if (markers == null) {
            return position;
        }
        for (int i = 0; i < markers.length; i++) {
            if (markers[i] == null) {
                return null;
            }
            if (markers[i].isKind(0) && markers[i].variant == variant) {
                position[0] = markers[i].getX();
                position[1] = markers[i].getY();
            }
        }
        return position;
    }

    /**
     * Called on respawn after the player is disarmed. Every kind-5 pickup is shown again while the
     * player has no slingshot, so it can be taken once more.
     */
    public static void refreshPickups() {
        if (pickups == null) {
            return;
        }
        for (int i = 0; i < pickups.count; i++) {
            Enemy pickup;
            if (pickups.get(i) != null && (pickup = (Enemy) pickups.get(i)).isKind(5) && !player.hasSlingshot) {
                pickup.setVisible(true);
            }
        }
    }

    /**
     * Resolves contact between the player and pickups, fighters and monsters for this frame. skip,
     * or a player in the death state 18, leaves everything untouched.
     */
    public static void checkCollisions(boolean skip) {
        if (skip) {
            return;
        }
        if (!player.isState(18) && pickups != null) {
            for (int i = 0; i < pickups.count; i++) {
                Enemy pickup;
                // Pickups in state 4 and hidden pickups are ignored. A collected pickup is hidden,
                // not removed from pickups.
                if (pickups.get(i) != null && !(pickup = (Enemy) pickups.get(i)).isState(4) && pickup.isVisible() && player.hits(pickup)) {
                    // Pickup effects: 1 heals one point, 2 raises maximum health by one and
                    // refills it, 3 adds a life, 4 adds ammo, 5 adds ammo and arms the player, and
                    // 6 to 8 add a score of 5, 10 or 50. Each type also queues its tip.
                    switch (pickup.getType()) {
                        case 1:
                            instance.showTip(10);
                            player.addHealth(1);
                            // Only pickup types 1 to 4 record their slot in collectedFlags. Types 5
                            // to 8 are not recorded, so they are back when the scene is entered
                            // again.
                            if (pickup.slot >= 0) {
                                collectedFlags[pickup.slot] = 1;
                            }
                            break;
                        case 2:
                            instance.showTip(11);
                            player.setMaxHealth(player.getMaxHealth() + 1);
                            player.setHealth(player.getMaxHealth());
                            if (pickup.slot >= 0) {
                                collectedFlags[pickup.slot] = 1;
                            }
                            break;
                        case 3:
                            instance.showTip(12);
                            player.addLives(1);
                            GameMenuScreen.resetLivesBlink();
                            if (pickup.slot >= 0) {
                                collectedFlags[pickup.slot] = 1;
                            }
                            break;
                        case 4:
                            instance.showTip(1);
                            player.addAmmo(1);
                            GameMenuScreen.resetArrowBlink();
                            if (pickup.slot >= 0) {
                                collectedFlags[pickup.slot] = 1;
                            }
                            break;
                        case 5:
                            instance.showTip(4);
                            player.addAmmo(1);
                            GameMenuScreen.resetWarningBlink();
                            player.setArmed(true);
                            break;
                        case 6:
                            instance.showTip(13);
                            player.addScore(5);
                            break;
                        case 7:
                            instance.showTip(13);
                            player.addScore(10);
                            break;
                        case 8:
                            instance.showTip(13);
                            player.addScore(50);
                            break;
                        default:
                            break;
                    }
                    pickup.setVisible(false);
                }
            }
        }
        instance.checkFighters(fighters, false);
        // Only monsters on screen or near it are checked, and their drops are collected first.
        if (monsters != null && !player.isState(18)) {
            for (int i = 0; i < monsters.count; i++) {
                Monster monster;
                if (monsters.get(i) != null && ((monster = (Monster) monsters.get(i)).isInView(0) || monster.isNear(0))) {
                    if (monster.getDrops() != null) {
                        collectPickups(monster.getDrops());
                    }
                    if (!monster.isState(4)) {
                        if (player.hits(monster)) {
                            // Stomp: a falling player (positive vy) above the monster in state 3
                            // or 4 is placed 4 pixels above its top, bounced up at -24 into state
                            // 7, and the monster goes to state 6.
                            if (player.getVy() > 0 && player.getY() < monster.getY() && (player.isState(3) || player.isState(4))) {
                                player.setY(monster.getY() - monster.height - 4);
                                player.setVy(-24);
                                player.setState(7);
                                monster.setState(6);
                            } else {
                                // Damage needs the player not invincible and the monster not
                                // already in state 6. The continue also skips the player's own
                                // strike on this monster for the frame.
                                if (player.getInvincible() > 0 || monster.isState(6)) {
                                    continue;
                                }
                                // The player is turned to face the monster before the damage is
                                // applied.
                                player.setDirection(player.getX() < monster.getX() ? 2 : 1);
                                player.addHealth(-monster.getAttack());
                            }
                        } else if (player.touches(monster)) {
                            if (player.getInvincible() > 0 || monster.isState(6)) {
                                continue;
                            }
                            player.setDirection(player.getX() < monster.getX() ? 2 : 1);
                            player.addHealth(-monster.getAttack());
                        } else if (monster.strikes(player)) {
                            if (player.getInvincible() > 0) {
                                continue;
                            }
                            player.addHealth(-monster.getAttack());
                        }
                        // The player's attack turns the monster toward him and passes the negated
                        // attack value to takeDamage.
                        if (player.strikes(monster)) {
                            monster.setDirection(player.getX() > monster.getX() ? 2 : 1);
                            monster.takeDamage(-player.getAttack());
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows one menuBox row without its first five characters, in a new text box with two visible
     * lines. In menuMode 1 the text is laid out 168 by 60, with newline and $ passed to layout.
     */
    private void showText(String line) {
        String text = line.substring(5);
        this.textBox = new DataTable();
        textBox.visibleLines = 2;
        textBox.position = 0;
        textBox.setText(text);
        switch (menuMode) {
            case 1:
                textBox.layout(168, 60, "\n", "$", false, true);
                break;
            default:
                break;
        }
        game.hud.prepareDialog();
    }

    /**
     * Moves a sprite against the tile map for one frame. Upward motion stops under type-99 tiles.
     * Downward motion lands on platforms (player only), flat ground or slopes. A sprite still
     * airborne is then pushed along any slope corner it is about to enter.
     */
    public static void collideWithMap(Sprite actor) {
        if (actor.getVy() < 0) {
            int firstCol;
            int lastCol;
            // The head's column span mirrors with facing: halfWidth is measured on the back side
            // of the box.
            if (actor.isFacing(2)) {
                firstCol = (actor.getX() - actor.halfWidth) / map.tileWidth();
                lastCol = (actor.getX() - actor.halfWidth + actor.width) / map.tileWidth();
            } else if (actor.isFacing(1)) {
                firstCol = (actor.getX() + actor.halfWidth - actor.width) / map.tileWidth();
                lastCol = (actor.getX() + actor.halfWidth) / map.tileWidth();
            } else {
                firstCol = lastCol = actor.getX() / map.tileWidth();
            }
            // Rows run from the head now to the head after vy, scanned upward. Example with
            // 16-pixel tiles, topOffset 30, y 100 and vy -20: rows 4 and 3 are scanned, and a
            // type-99 tile in row 3 puts y at 4 * 16 + 30 + 1 = 95 and stops the rise.
            int fromRow = (actor.getY() - actor.topOffset) / map.tileHeight();
            int toRow = (actor.getY() - actor.topOffset + actor.getVy()) / map.tileHeight();
            for (int row = fromRow; row >= toRow; row--) {
                for (int col = firstCol; col <= lastCol; col++) {
                    if (MapManager.tileAt(row, col) == 99) {
                        actor.setY((row + 1) * map.tileHeight() + actor.topOffset + 1);
                        actor.setVy(0);
                        actor.applyMotion();
                        // This break leaves only the column loop; higher rows are still scanned.
                        break;
                    }
                }
            }
        } else {
            int col = actor.getX() / map.tileWidth();
            int fromRow = actor.getY() / map.tileHeight();
            int toRow = (actor.getY() + actor.getVy()) / map.tileHeight();
            // Platforms are tested only for an airborne player. A hit at his feet, or half a step
            // below them, sets him on the platform's surface, riding and standing.
            if (platforms != null && !actor.isOnGround() && actor instanceof Player) {
                for (int i = 0; i < platforms.length; i++) {
                    if (platforms[i] != null && (platforms[i].contains(actor.getX(), actor.getY())
                            || platforms[i].contains(actor.getX(), actor.getY() + actor.getVy() / 2))) {
                        platforms[i].applyMotion();
                        if (!((Player) actor).isState(18)) {
                            actor.setY(platforms[i].surfaceY + (platforms[i].height - platforms[i].getVy()) / 2);
                            actor.setVy(0);
                            actor.applyMotion();
                            // Platform kinds 5 and 6 switch to state 3 when landed on and queue
                            // tip 7.
                            switch (platforms[i].getKind()) {
                                case 5:
                                case 6:
                                    platforms[i].setState(3);
                                    break;
                                default:
                                    break;
                            }
                            ((Player) actor).setRiding(true, platforms[i]);
                            actor.setState(1);
                            switch (platforms[i].getKind()) {
                                case 5:
                                case 6:
                                    instance.showTip(7);
                                    break;
                                default:
                                    break;
                            }
                            actor.applyMotion();
                            return;
                        }
                    }
                }
            }
            // Ground tiles in the rows between the feet and the feet plus vy shorten vy, so the
            // feet land exactly on the surface.
            for (int row = fromRow; row <= toRow; row++) {
                int tile;
                if (isGround(tile = MapManager.tileAt(row, col))) {
                    if (isSlope(tile)) {
                        // Slopes use offset, the x position inside the tile. Tiles 4 and 5 rise to
                        // the right with surface (row + 1) * h - offset. Tiles 6 and 7 fall to the
                        // right with surface row * h + offset. Tiles 8 to 11 join a slope to a
                        // flat part at surfaceOffset.
                        switch (tile) {
                            case 4:
                            case 5: {
                                // Example with 16-pixel tiles in row 6 and x 37: offset is 5, so
                                // the surface is 112 - 5 = 107.
                                int offset = actor.getX() - actor.getX() / map.tileWidth() * map.tileWidth();
                                if (actor.getY() + actor.getVy() >= (row + 1) * map.tileHeight() - offset) {
                                    actor.setVy((row + 1) * map.tileHeight() - offset - actor.getY());
                                    // When x lies exactly on a tile edge, vy is reduced by one
                                    // more pixel.
                                    if (actor.getX() % map.tileWidth() == 0) {
                                        actor.setVy(actor.getVy() - 1);
                                    }
                                    landActor(actor);
                                }
                                break;
                            }
                            case 6:
                            case 7: {
                                int offset = actor.getX() - actor.getX() / map.tileWidth() * map.tileWidth();
                                if (actor.getY() + actor.getVy() >= row * map.tileHeight() + offset) {
                                    actor.setVy(row * map.tileHeight() + offset - actor.getY());
                                    landActor(actor);
                                }
                                break;
                            }
                            // Tile 8 is flat at the surface line for x up to surfaceOffset inside
                            // the tile, and slopes like tile 4 beyond that.
                            case 8: {
                                int tileX = actor.getX() / map.tileWidth() * map.tileWidth();
                                int surface = map.surfaceOffset();
                                if (actor.getX() - tileX > surface) {
                                    int offset = actor.getX() - tileX;
                                    if (actor.getY() + actor.getVy() >= (row + 1) * map.tileHeight() - offset) {
                                        actor.setVy((row + 1) * map.tileHeight() - offset - actor.getY());
                                        if (actor.getX() % map.tileWidth() == 0) {
                                            actor.setVy(actor.getVy() - 1);
                                        }
                                        landActor(actor);
                                    }
                                    break;
                                }
                                if (actor.getY() + actor.getVy() >= (row + 1) * map.tileHeight() - map.surfaceOffset()
                                        && actor.getY() <= (row + 1) * map.tileHeight() - map.surfaceOffset()) {
                                    actor.setVy((row + 1) * map.tileHeight() - map.surfaceOffset() - actor.getY());
                                    landActor(actor);
                                }
                                break;
                            }
                            // limit is tileWidth - surfaceOffset, so the test is x inside the tile
                            // below surfaceOffset; that part slopes like tile 4, and the rest is
                            // flat.
                            case 9: {
                                int tileX = actor.getX() / map.tileWidth() * map.tileWidth();
                                int limit = map.tileWidth() - map.surfaceOffset();
                                if (actor.getX() - tileX < map.tileWidth() - limit) {
                                    int offset = actor.getX() - tileX;
                                    if (actor.getY() + actor.getVy() >= (row + 1) * map.tileHeight() - offset) {
                                        actor.setVy((row + 1) * map.tileHeight() - offset - actor.getY());
                                        if (actor.getX() % map.tileWidth() == 0) {
                                            actor.setVy(actor.getVy() - 1);
                                        }
                                        landActor(actor);
                                    }
                                    break;
                                }
                                if (actor.getY() + actor.getVy() >= (row + 1) * map.tileHeight() - map.surfaceOffset()
                                        && actor.getY() <= (row + 1) * map.tileHeight() - map.surfaceOffset()) {
                                    actor.setVy((row + 1) * map.tileHeight() - map.surfaceOffset() - actor.getY());
                                    landActor(actor);
                                }
                                break;
                            }
                            // Tile 10 slopes like tile 6 beyond tileWidth - surfaceOffset inside
                            // the tile and is flat before that.
                            case 10: {
                                int tileX = actor.getX() / map.tileWidth() * map.tileWidth();
                                int limit = map.tileWidth() - map.surfaceOffset();
                                if (actor.getX() - tileX > limit) {
                                    int offset = actor.getX() - tileX;
                                    if (actor.getY() + actor.getVy() >= row * map.tileHeight() + offset) {
                                        actor.setVy(row * map.tileHeight() + offset - actor.getY());
                                        landActor(actor);
                                    }
                                    break;
                                }
                                if (actor.getY() + actor.getVy() >= (row + 1) * map.tileHeight() - map.surfaceOffset()
                                        && actor.getY() <= (row + 1) * map.tileHeight() - map.surfaceOffset()) {
                                    actor.setVy((row + 1) * map.tileHeight() - map.surfaceOffset() - actor.getY());
                                    landActor(actor);
                                }
                                break;
                            }
                            // Tile 11 slopes like tile 6 before tileWidth - surfaceOffset inside
                            // the tile and is flat after that.
                            case 11: {
                                int tileX = actor.getX() / map.tileWidth() * map.tileWidth();
                                int surface = map.surfaceOffset();
                                if (actor.getX() - tileX < map.tileWidth() - surface) {
                                    int offset = actor.getX() - tileX;
                                    if (actor.getY() + actor.getVy() >= row * map.tileHeight() + offset) {
                                        actor.setVy(row * map.tileHeight() + offset - actor.getY());
                                        landActor(actor);
                                    }
                                    break;
                                }
                                if (actor.getY() + actor.getVy() >= (row + 1) * map.tileHeight() - map.surfaceOffset()
                                        && actor.getY() <= (row + 1) * map.tileHeight() - map.surfaceOffset()) {
                                    actor.setVy((row + 1) * map.tileHeight() - map.surfaceOffset() - actor.getY());
                                    landActor(actor);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    } else if (actor.getY() + actor.getVy() >= (row + 1) * map.tileHeight() - map.surfaceOffset()
                            && actor.getY() <= (row + 1) * map.tileHeight() - map.surfaceOffset()) {
                        actor.setVy((row + 1) * map.tileHeight() - map.surfaceOffset() - actor.getY());
                        landActor(actor);
                    }
                }
            }
        }
        actor.applyMotion();
        // A landed sprite is finished; an airborne one is tested against the tile at its next
        // position.
        if (actor.isOnGround()) {
            return;
        }
        int nextX = actor.getX() + actor.getVx();
        int nextY = actor.getY() + actor.getVy();
        int col = nextX / map.tileWidth();
        int row = nextY / map.tileHeight();
        int tileLeft = col * map.tileWidth();
        int tileTop = row * map.tileHeight();
        // Entering a slope tile from the air pushes the sprite sideways by how far it lies past
        // the slope's diagonal, then lands it. Tiles 12 and 13 snap it to a tile corner instead.
        switch (MapManager.tileAt(row, col)) {
            case 4:
            case 5:
            case 8: {
                int tileBottom = tileTop + map.tileHeight();
                if (Math.abs(nextX - tileLeft) > Math.abs(nextY - tileBottom)) {
                    actor.setX(nextX - (Math.abs(nextX - tileLeft) - Math.abs(nextY - tileBottom)));
                    landActor(actor);
                }
                break;
            }
            case 6:
            case 7:
            case 11: {
                int tileRight = tileLeft + map.tileWidth();
                int tileBottom = tileTop + map.tileHeight();
                if (Math.abs(nextX - tileRight) > Math.abs(nextY - tileBottom)) {
                    actor.setX(nextX + (Math.abs(nextX - tileRight) - Math.abs(nextY - tileBottom)));
                    landActor(actor);
                }
                break;
            }
            case 9: {
                int tileBottom = tileTop + map.tileHeight();
                if (Math.abs(nextY - tileBottom) < map.surfaceOffset() && Math.abs(nextX - tileLeft) > Math.abs(nextY - tileBottom)) {
                    actor.setX(nextX - (Math.abs(nextX - tileLeft) - Math.abs(nextY - tileBottom)));
                    landActor(actor);
                }
                break;
            }
            case 10: {
                int tileRight = tileLeft + map.tileWidth();
                int tileBottom = tileTop + map.tileHeight();
                if (Math.abs(nextY - tileBottom) < map.surfaceOffset() && Math.abs(nextX - tileRight) > Math.abs(nextY - tileBottom)) {
                    actor.setX(nextX + (Math.abs(nextX - tileRight) - Math.abs(nextY - tileBottom)));
                    landActor(actor);
                }
                break;
            }
            case 12:
                actor.setX(col * map.tileWidth() + 1);
                actor.setY(row * map.tileHeight() - 1);
                actor.setVy(0);
                landActor(actor);
                break;
            case 13:
                actor.setX((col + 1) * map.tileWidth());
                actor.setY(row * map.tileHeight());
                actor.setVy(0);
                landActor(actor);
                break;
            default:
                break;
        }
        actor.applyMotion();
    }

    /**
     * Like landActor, but also sets state 3 and leaves applying the motion to the caller.
     */
    private static void land(Enemy entity) {
        entity.setVx(0);
        entity.setOnGround(true);
        entity.setState(3);
    }

    /**
     * The same tile rules as the sprite version, for falling items. There are no platforms, and a
     * ceiling hit puts the item directly under the tile without the extra pixel and sets state 3.
     * Flat ground only catches an item that starts strictly above the surface line.
     */
    public static void collideWithMap(Enemy entity) {
        if (entity.getVy() < 0) {
            int firstCol;
            int lastCol;
            if (entity.isFacing(2)) {
                firstCol = (entity.getX() - entity.halfWidth) / map.tileWidth();
                lastCol = (entity.getX() - entity.halfWidth + entity.width) / map.tileWidth();
            } else if (entity.isFacing(1)) {
                firstCol = (entity.getX() + entity.halfWidth - entity.width) / map.tileWidth();
                lastCol = (entity.getX() + entity.halfWidth) / map.tileWidth();
            } else {
                firstCol = lastCol = entity.getX() / map.tileWidth();
            }
            int fromRow = (entity.getY() - entity.topOffset) / map.tileHeight();
            int toRow = (entity.getY() - entity.topOffset + entity.getVy()) / map.tileHeight();
            // Every matching tile is applied in turn, so the last one scanned, in the highest row
            // reached, decides the position.
            for (int row = fromRow; row >= toRow; row--) {
                for (int col = firstCol; col <= lastCol; col++) {
                    if (MapManager.tileAt(row, col) == 99) {
                        entity.setY((row + 1) * map.tileHeight() + entity.topOffset);
                        entity.setVy(0);
                        entity.setState(3);
                    }
                }
            }
        } else {
            int col = entity.getX() / map.tileWidth();
            int fromRow = entity.getY() / map.tileHeight();
            int toRow = (entity.getY() + entity.getVy()) / map.tileHeight();
            for (int row = fromRow; row <= toRow; row++) {
                int tile;
                if (isGround(tile = MapManager.tileAt(row, col))) {
                    if (isSlope(tile)) {
                        switch (tile) {
                            case 4:
                            case 5: {
                                int offset = entity.getX() - entity.getX() / map.tileWidth() * map.tileWidth();
                                if (entity.getY() + entity.getVy() >= (row + 1) * map.tileHeight() - offset) {
                                    entity.setVy((row + 1) * map.tileHeight() - offset - entity.getY());
                                    if (entity.getX() % map.tileWidth() == 0) {
                                        entity.setVy(entity.getVy() - 1);
                                    }
                                    land(entity);
                                }
                                break;
                            }
                            case 6:
                            case 7: {
                                int offset = entity.getX() - entity.getX() / map.tileWidth() * map.tileWidth();
                                if (entity.getY() + entity.getVy() >= row * map.tileHeight() + offset) {
                                    entity.setVy(row * map.tileHeight() + offset - entity.getY());
                                    land(entity);
                                }
                                break;
                            }
                            case 8: {
                                int tileX = entity.getX() / map.tileWidth() * map.tileWidth();
                                int surface = map.surfaceOffset();
                                if (entity.getX() - tileX > surface) {
                                    int offset = entity.getX() - tileX;
                                    if (entity.getY() + entity.getVy() >= (row + 1) * map.tileHeight() - offset) {
                                        entity.setVy((row + 1) * map.tileHeight() - offset - entity.getY());
                                        if (entity.getX() % map.tileWidth() == 0) {
                                            entity.setVy(entity.getVy() - 1);
                                        }
                                        land(entity);
                                    }
                                    break;
                                }
                                if (entity.getY() + entity.getVy() >= (row + 1) * map.tileHeight() - map.surfaceOffset()
                                        && entity.getY() < (row + 1) * map.tileHeight() - map.surfaceOffset()) {
                                    entity.setVy((row + 1) * map.tileHeight() - map.surfaceOffset() - entity.getY());
                                    land(entity);
                                }
                                break;
                            }
                            case 9: {
                                int tileX = entity.getX() / map.tileWidth() * map.tileWidth();
                                int limit = map.tileWidth() - map.surfaceOffset();
                                if (entity.getX() - tileX < map.tileWidth() - limit) {
                                    int offset = entity.getX() - tileX;
                                    if (entity.getY() + entity.getVy() >= (row + 1) * map.tileHeight() - offset) {
                                        entity.setVy((row + 1) * map.tileHeight() - offset - entity.getY());
                                        if (entity.getX() % map.tileWidth() == 0) {
                                            entity.setVy(entity.getVy() - 1);
                                        }
                                        land(entity);
                                    }
                                    break;
                                }
                                if (entity.getY() + entity.getVy() >= (row + 1) * map.tileHeight() - map.surfaceOffset()
                                        && entity.getY() < (row + 1) * map.tileHeight() - map.surfaceOffset()) {
                                    entity.setVy((row + 1) * map.tileHeight() - map.surfaceOffset() - entity.getY());
                                    land(entity);
                                }
                                break;
                            }
                            case 10: {
                                int tileX = entity.getX() / map.tileWidth() * map.tileWidth();
                                int limit = map.tileWidth() - map.surfaceOffset();
                                if (entity.getX() - tileX > limit) {
                                    int offset = entity.getX() - tileX;
                                    if (entity.getY() + entity.getVy() >= row * map.tileHeight() + offset) {
                                        entity.setVy(row * map.tileHeight() + offset - entity.getY());
                                        land(entity);
                                    }
                                    break;
                                }
                                if (entity.getY() + entity.getVy() >= (row + 1) * map.tileHeight() - map.surfaceOffset()
                                        && entity.getY() < (row + 1) * map.tileHeight() - map.surfaceOffset()) {
                                    entity.setVy((row + 1) * map.tileHeight() - map.surfaceOffset() - entity.getY());
                                    land(entity);
                                }
                                break;
                            }
                            case 11: {
                                int tileX = entity.getX() / map.tileWidth() * map.tileWidth();
                                int surface = map.surfaceOffset();
                                if (entity.getX() - tileX < map.tileWidth() - surface) {
                                    int offset = entity.getX() - tileX;
                                    if (entity.getY() + entity.getVy() >= row * map.tileHeight() + offset) {
                                        entity.setVy(row * map.tileHeight() + offset - entity.getY());
                                        land(entity);
                                    }
                                    break;
                                }
                                if (entity.getY() + entity.getVy() >= (row + 1) * map.tileHeight() - map.surfaceOffset()
                                        && entity.getY() < (row + 1) * map.tileHeight() - map.surfaceOffset()) {
                                    entity.setVy((row + 1) * map.tileHeight() - map.surfaceOffset() - entity.getY());
                                    land(entity);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    } else if (entity.getY() + entity.getVy() >= (row + 1) * map.tileHeight() - map.surfaceOffset()
                            && entity.getY() < (row + 1) * map.tileHeight() - map.surfaceOffset()) {
                        entity.setVy((row + 1) * map.tileHeight() - map.surfaceOffset() - entity.getY());
                        land(entity);
                    }
                }
            }
        }
        // A landed item moves and returns here. An airborne one is only repositioned at slope
        // corners, and its caller's act call moves it.
        if (entity.isOnGround()) {
            entity.applyMotion();
            return;
        }
        int nextX = entity.getX() + entity.getVx();
        int nextY = entity.getY() + entity.getVy();
        int col = nextX / map.tileWidth();
        int row = nextY / map.tileHeight();
        int tileLeft = col * map.tileWidth();
        int tileTop = row * map.tileHeight();
        switch (MapManager.tileAt(row, col)) {
            case 4:
            case 5:
            case 8: {
                int tileBottom = tileTop + map.tileHeight();
                if (Math.abs(nextX - tileLeft) > Math.abs(nextY - tileBottom)) {
                    entity.setX(nextX - (Math.abs(nextX - tileLeft) - Math.abs(nextY - tileBottom)));
                    land(entity);
                    return;
                }
                break;
            }
            case 6:
            case 7:
            case 11: {
                int tileRight = tileLeft + map.tileWidth();
                int tileBottom = tileTop + map.tileHeight();
                if (Math.abs(nextX - tileRight) > Math.abs(nextY - tileBottom)) {
                    entity.setX(nextX + (Math.abs(nextX - tileRight) - Math.abs(nextY - tileBottom)));
                    land(entity);
                    return;
                }
                break;
            }
            case 9: {
                int tileBottom = tileTop + map.tileHeight();
                if (Math.abs(nextY - tileBottom) < map.surfaceOffset() && Math.abs(nextX - tileLeft) > Math.abs(nextY - tileBottom)) {
                    entity.setX(nextX - (Math.abs(nextX - tileLeft) - Math.abs(nextY - tileBottom)));
                    land(entity);
                    return;
                }
                break;
            }
            case 10: {
                int tileRight = tileLeft + map.tileWidth();
                int tileBottom = tileTop + map.tileHeight();
                if (Math.abs(nextY - tileBottom) < map.surfaceOffset() && Math.abs(nextX - tileRight) > Math.abs(nextY - tileBottom)) {
                    entity.setX(nextX + (Math.abs(nextX - tileRight) - Math.abs(nextY - tileBottom)));
                    land(entity);
                    return;
                }
                break;
            }
            case 12:
                entity.setX(col * map.tileWidth() + 1);
                entity.setY(row * map.tileHeight() - 1);
                entity.setVy(0);
                land(entity);
                return;
            case 13:
                entity.setX((col + 1) * map.tileWidth());
                entity.setY(row * map.tileHeight());
                entity.setVy(0);
                land(entity);
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the player's half-width inside the scroll limits and the map, then pushes him out of
     * walls on the side he is moving toward.
     */
    public static void clampPlayer(boolean skip) {
        if (skip) {
            return;
        }
        // Example: a width of 20 with minX 0 and x 5 moves x to 10.
        if (player.getX() - (player.width >> 1) < MapManager.minX()) {
            player.setX(MapManager.minX() + (player.width >> 1));
        }
        if (player.getX() + (player.width >> 1) > MapManager.maxX()) {
            player.setX(MapManager.maxX() - (player.width >> 1));
        }
        if (player.getX() - (player.width >> 1) < 0) {
            player.setX(player.width >> 1);
        }
        if (player.getX() + (player.width >> 1) > map.width()) {
            player.setX(map.width() - (player.width >> 1));
        }
        int bottomRow = player.getY() / map.tileHeight();
        int topRow = (player.getY() - player.topOffset) / map.tileHeight();
        // moveDir 1 tests the column at his left edge and 2 the column at his right edge, in every
        // row from feet to head. Tile 99 blocks fully; tile 2 blocks only when his feet are below
        // its surface line, so it can be stood on from above.
        switch (player.getMoveDir()) {
            case 1: {
                int col;
                if (player.isFacing(1)) {
                    col = (player.getX() - player.halfWidth) / map.tileWidth();
                } else {
                    col = (player.getX() + player.halfWidth - player.width) / map.tileWidth();
                }
                for (int row = bottomRow; row >= topRow; row--) {
                    if (MapManager.tileAt(row, col) == 99) {
                        if (player.isFacing(2)) {
                            // He is placed one pixel clear of the blocking tile, allowing for the
                            // part of his box on that side.
                            player.setX((col + 1) * map.tileWidth() + player.halfWidth + 1);
                            return;
                        }
                        player.setX((col + 1) * map.tileWidth() + player.width - player.halfWidth + 1);
                        return;
                    }
                    if (MapManager.tileAt(row, col) == 2 && player.getY() > (row + 1) * map.tileHeight() - map.surfaceOffset()) {
                        if (player.isFacing(2)) {
                            player.setX((col + 1) * map.tileWidth() + player.halfWidth + 1);
                        } else {
                            player.setX((col + 1) * map.tileWidth() + player.width - player.halfWidth + 1);
                        }
                    }
                }
                break;
            }
            case 2: {
                int col;
                if (player.isFacing(1)) {
                    col = (player.getX() - player.halfWidth + player.width) / map.tileWidth();
                } else {
                    col = (player.getX() + player.halfWidth) / map.tileWidth();
                }
                for (int row = bottomRow; row >= topRow; row--) {
                    if (MapManager.tileAt(row, col) == 99) {
                        if (player.isFacing(2)) {
                            player.setX(col * map.tileWidth() - player.width + player.halfWidth - 1);
                            return;
                        }
                        player.setX(col * map.tileWidth() - player.halfWidth - 1);
                        return;
                    }
                    if (MapManager.tileAt(row, col) == 2 && player.getY() > (row + 1) * map.tileHeight() - map.surfaceOffset()) {
                        if (player.isFacing(2)) {
                            player.setX(col * map.tileWidth() - player.width + player.halfWidth - 1);
                        } else {
                            player.setX(col * map.tileWidth() - player.halfWidth - 1);
                        }
                    }
                }
                return;
            }
            default:
                break;
        }
    }

    private void followFocus() {
        if (focusActor != null) {
            centerCamera(focusActor.getX(), focusActor.getY());
        }
    }

    /**
     * The old mode is kept so a finished pan can return to it.
     */
    private static void setCamMode(int mode) {
        prevCamMode = camMode;
        camMode = mode;
    }

    /**
     * A null actor clears the focus but leaves the mode unchanged.
     */
    private void setFocus(Sprite actor, boolean fixed) {
        focusActor = actor;
        if (actor != null) {
            setCamMode(fixed ? 3 : 1);
        }
    }

    /**
     * Clamps a centre point so the 208-pixel view stays on the map, then derives the camera corner
     * and the three bound boxes. Example on an 800-wide map: x 50 becomes 104 with cameraX 0, and
     * x 780 becomes 696 with cameraX 592.
     */
    private static void centerCamera(int x, int y) {
        if (y < 104) {
            y = 104;
        } else if (y > map.height() - 104) {
            y = map.height() - 104;
        }
        if (x < 104) {
            x = 104;
        } else if (x > map.width() - 104) {
            x = map.width() - 104;
        }
        // Maps no more than 104 pixels wide or high are centred on that axis instead.
        if (map.width() <= 104) {
            x = map.width() >> 1;
        }
        if (map.height() <= 104) {
            y = map.height() >> 1;
        }
        cameraX = x - 104;
        cameraY = y - 104;
        cameraBounds[0] = x - 104;
        cameraBounds[1] = y - 104;
        cameraBounds[2] = x + 104;
        cameraBounds[3] = y + 104;
        viewBounds[0] = x - 208;
        viewBounds[1] = y - 208;
        viewBounds[2] = x + 208;
        viewBounds[3] = y + 208;
        scrollBounds[0] = cameraBounds[0] - (map.tileWidth() << 1);
        scrollBounds[1] = cameraBounds[1] - (map.tileHeight() << 1);
        scrollBounds[2] = cameraBounds[2] + (map.tileWidth() << 1);
        scrollBounds[3] = cameraBounds[3] + (map.tileHeight() << 1);
    }

    /**
     * Moves the camera for the current mode: modes 1 and 3 recentre on the focus, 2 steps a pan,
     * and 0 leaves it still. After modes 1, 2 and 3 the map is scrolled to the camera corner.
     */
    private void updateCamera(Sprite actor) {
        switch (camMode) {
            case 1:
                followFocus();
                map.follow(actor.getX(), actor.getY(), true, true, actor.isFacing(2));
                return;
            case 2: {
                int[] distances = new int[8];
                // Steps the camera centre toward the target along whichever of the 8 directions gets closest.
                for (int pass = 4; pass > -1; pass--) {
                    distances[0] = Math.abs(targetX - (curX - moveStep)) + Math.abs(targetY - curY);
                    distances[1] = Math.abs(targetX - (curX + moveStep)) + Math.abs(targetY - curY);
                    distances[2] = Math.abs(targetX - curX) + Math.abs(targetY - (curY - moveStep));
                    distances[3] = Math.abs(targetX - curX) + Math.abs(targetY - (curY + moveStep));
                    distances[4] = Math.abs(targetX - (curX - moveStep)) + Math.abs(targetY - (curY - moveStep));
                    distances[5] = Math.abs(targetX - (curX - moveStep)) + Math.abs(targetY - (curY + moveStep));
                    distances[6] = Math.abs(targetX - (curX + moveStep)) + Math.abs(targetY - (curY + moveStep));
                    distances[7] = Math.abs(targetX - (curX + moveStep)) + Math.abs(targetY - (curY - moveStep));
                    // On ties, index 0 keeps its place unless something beats it; among other
                    // equal minima the highest index wins. Example toward 100, 100 from 90, 90
                    // with step 4: the diagonal (6) scores 12 against 16 for a single-axis step,
                    // so it is taken.
                    int best = 0;
                    for (int i = distances.length - 1; i >= 0; i--) {
                        if (distances[i] < distances[best]) {
                            best = i;
                        }
                    }
                    switch (best) {
                        case 0:
                            curX -= moveStep;
                            break;
                        case 1:
                            curX += moveStep;
                            break;
                        case 2:
                            curY -= moveStep;
                            break;
                        case 3:
                            curY += moveStep;
                            break;
                        case 4:
                            curX -= moveStep;
                            curY -= moveStep;
                            break;
                        case 5:
                            curX -= moveStep;
                            curY += moveStep;
                            break;
                        case 6:
                            curX += moveStep;
                            curY += moveStep;
                            break;
                        case 7:
                            curX += moveStep;
                            curY -= moveStep;
                            break;
                        default:
                            break;
                    }
                }
                centerCamera(curX, curY);
                map.scrollBy(cameraX - MapManager.originX(), cameraY - MapManager.originY());
                // The pan ends when both axes are within one step of the target; the old mode
                // returns and the script is released.
                if (Math.abs(curX - targetX) < moveStep && Math.abs(curY - targetY) < moveStep) {
                    setCamMode(prevCamMode);
                    game.nextCommand();
                    game.setWaitMode(0);
                }
                break;
            }
            case 3:
                followFocus();
                break;
            default:
                return;
        }
        map.scrollBy(cameraX - MapManager.originX(), cameraY - MapManager.originY());
    }

    private static void landActor(Sprite actor) {
        actor.setVx(0);
        actor.setOnGround(true);
        actor.applyMotion();
    }

    /**
     * Takes the sprite off the ladder and applies the motion set just before.
     */
    private static void stopClimb(Sprite actor) {
        actor.setClimbing(false);
        actor.applyMotion();
    }

    /**
     * Tiles that can be stood on: 1 to 11 plus ladder tiles 31 and 32. Ladder tile 33 does not
     * count.
     */
    private static boolean isGround(int tile) {
        switch (tile) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 31:
            case 32:
                return true;
            default:
                return false;
        }
    }

    /**
     * Slope tiles 4 to 11; collision treats each with its own surface rule.
     */
    private static boolean isSlope(int tile) {
        switch (tile) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                return true;
            default:
                return false;
        }
    }

    /**
     * Ladder tiles: 31 is the bottom, 32 the top and 33 the middle, by how walk and inputStand use
     * them.
     */
    private static boolean isLadder(int tile) {
        switch (tile) {
            case 31:
            case 32:
            case 33:
                return true;
            default:
                return false;
        }
    }

    /**
     * Counts calls since the last recordKey, so recordKey can tell a pause between presses.
     */
    public final void tick() {
        tickCounter++;
    }

    /**
     * A key pressed more than 5 ticks after the last one starts a fresh buffer of filler values;
     * otherwise older keys shift left. Example: two presses within 5 ticks leave the first at
     * index 8 and the second at 9.
     */
    public final void recordKey(int keyCode) {
        if (tickCounter > 5) {
            for (int i = 0; i < recentKeys.length; i++) {
                recentKeys[i] = 268435455;
            }
        } else {
            for (int i = 0; i < recentKeys.length - 1; i++) {
                recentKeys[i] = recentKeys[i + 1];
            }
        }
        recentKeys[recentKeys.length - 1] = keyCode;
        tickCounter = 0;
    }

    /**
     * Script event handler: event 16 applies only on level 3 and event 18 only on level 6. Option
     * 2 runs script 1 or 2, and option 3 is accepted with no action. Option 4 goes to the next
     * scene on level 3; on level 6 it ends the pause, turns tutorial mode on and runs script 3.
     * Returns whether the event was handled.
     */
    public static boolean handleEvent(int event, int option) {
        switch (event) {
            case 16:
                switch (levelIndex) {
                    case 3:
                        switch (option) {
                            case 2:
                                game.runScript(1, true);
                                return true;
                            case 3:
                                return true;
                            case 4:
                                instance.nextScene();
                                return true;
                            default:
                                return false;
                        }
                    default:
                        return false;
                }
            case 18:
                switch (levelIndex) {
                    case 6:
                        switch (option) {
                            case 2:
                                game.runScript(2, true);
                                return true;
                            case 3:
                                return true;
                            case 4:
                                paused = false;
                                setTutorialMode(true);
                                game.runScript(3, true);
                                return true;
                            default:
                                return false;
                        }
                    default:
                        return false;
                }
            default:
                break;
        }
        return false;
    }

    public final void idle() {}

    public static Player getPlayer() {
        return player;
    }

    /**
     * Reads each slot's used flag from record 113 at indexes 0 to 2; index 3 of the same record
     * holds the slot to resume.
     */
    public final void loadSaveSlots() {
        for (int i = 0; i < 3; i++) {
            saveSlots[i] = (byte) Device.readValue(113, i);
        }
    }

    /**
     * Tip ids from 1 up read tipFlags. With null flags, or any id below 1 or above 20, the tip
     * counts as shown, so it never opens.
     */
    private boolean isTipShown(int id) {
        if (tipFlags == null) {
            return true;
        }
        if (id >= 1 && id <= 20) {
            if (tipFlags[id] > 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Ignored when the flags are null or the id is outside 1 to 20, so the entry load reads for id
     * 0 has no effect.
     */
    private void setTipShown(int id, int value) {
        if (tipFlags == null) {
            return;
        }
        if (id >= 1 && id <= 20) {
            tipFlags[id] = (byte) value;
            return;
        }
    }

    public final boolean hasNoSave() {
        for (int i = 0; i < 3; i++) {
            if (saveSlots[i] > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Slot 0 is loaded before startTransition(4). Type 4 keeps collectedFlags and leaves health
     * alone, so the loaded values survive into the new scene.
     */
    public final void continueGame() {
        // Slot 0 is marked as the slot to resume before it is loaded.
        Device.writeValue(0, 113, 3);
        load(0);
        int mapId = GameData.stageMap(levelIndex);
        // The resumed scene is the level's first scene plus the saved levelInStage.
        int scene = GameData.stageScene(levelIndex) + levelInStage;
        int type = 4;
        startMap = mapId;
        startScene = scene;
        startMarker = -1;
        savedX = -1;
        savedY = -1;
        bannerFrames = 0;
        Device.random(240, 480);
        if (levelInStage == 0) {
            playTime = 0;
        }
        if (levelInStage == 0 && player != null && type != 4) {
            player.setHealth(player.getMaxHealth());
        }
        startTransition((byte) type);
        // Screen 6 is requested once the transition has started.
        GameScreen.requestScreen(6);
    }

    /**
     * Clears progress for a new game: tutorial off, banner stopped, level 0, score 0, fresh tip
     * flags and a new player.
     */
    public final void resetGame() {
        tutorialMode = false;
        bannerFrames = 0;
        levelIndex = 0;
        // A new game after 回主菜单 starts at the first scene with no score carried over.
        levelInStage = 0;
        GameScreen.score = 0;
        tipFlags = null;
        tipFlags = new byte[20];
        player = null;
        player = new Player();
    }

    /**
     * Writes the game into a slot through Device. Each value is stored under its own record id at
     * the slot index, and the 20 tip flags and 40 pickup flags are interleaved at index (entry <<
     * 2) + slot. Example: tip 5 for slot 1 goes to index 21 of record 9009.
     */
    public final void save(int slot) {
        // A slot is marked used the first time it is saved; slots above 2 have no used flag.
        if (slot < 3 && saveSlots[slot] == 0) {
            saveSlots[slot] = 1;
        }
        if (slot <= 2) {
            Device.writeValue(saveSlots[slot], 113, slot);
        }
        Device.writeValue(tutorialMode ? 1 : 0, 1201, slot);
        Device.writeValue(playTime, 3828, slot);
        Device.writeValue(player.getX(), 4084, slot);
        Device.writeValue(player.getY(), 4340, slot);
        Device.writeValue(savedX, 4596, slot);
        Device.writeValue(savedY, 4852, slot);
        Device.writeValue(player.getLives(), 5108, slot);
        Device.writeValue(player.ballCount, 5364, slot);
        Device.writeValue(player.getMaxHealth(), 5620, slot);
        Device.writeValue(player.getHealth(), 5876, slot);
        Device.writeValue(player.coinCount, 6132, slot);
        Device.writeValue(player.gemCount, 6388, slot);
        Device.writeValue(player.hasSlingshot ? 1 : 0, 6641, slot);
        Device.writeValue(levelIndex, 6708, slot);
        Device.writeValue(levelInStage, 6964, slot);
        for (int a = 0; a < 20; a++) {
            // Entry 0 always stores -1, since tip ids start at 1.
            Device.writeValue(tipFlags == null ? -1 : a >= 1 && a <= 20 ? (int) tipFlags[a] : -1, 9009, (a << 2) + slot);
        }
        for (int a = 0; a < 40; a++) {
            Device.writeValue(collectedFlags[a], 1265, (a << 2) + slot);
        }
        // The save time is stored field by field; Calendar months count from 0, so one is added.
        int[] dateTime = new int[7];
        Calendar calendar = Calendar.getInstance();
        dateTime[0] = calendar.get(Calendar.YEAR);
        dateTime[1] = calendar.get(Calendar.MONTH) + 1;
        dateTime[2] = calendar.get(Calendar.DAY_OF_MONTH);
        dateTime[3] = calendar.get(Calendar.HOUR_OF_DAY);
        dateTime[4] = calendar.get(Calendar.MINUTE);
        dateTime[5] = calendar.get(Calendar.SECOND);
        dateTime[6] = calendar.get(Calendar.DAY_OF_WEEK);
        Device.writeValue(dateTime[0], 7220, slot);
        Device.writeValue(dateTime[1], 7476, slot);
        Device.writeValue(dateTime[2], 7732, slot);
        Device.writeValue(dateTime[3], 7988, slot);
        Device.writeValue(dateTime[4], 8244, slot);
        Device.writeValue(dateTime[5], 8500, slot);
        Device.writeValue(dateTime[6], 8756, slot);
        // flush runs once, after every value has been written.
        Device.flush();
    }

    /**
     * Reads back everything save writes except the slot flag and the time. The player must already
     * exist, since his position, lives, health and counters are set on him directly.
     */
    public final void load(int slot) {
        tutorialMode = Device.readValue(1201, slot) == 1;
        playTime = Device.readValue(3828, slot);
        player.setX(Device.readValue(4084, slot));
        player.setY(Device.readValue(4340, slot));
        savedX = Device.readValue(4596, slot);
        savedY = Device.readValue(4852, slot);
        player.setLives(Device.readValue(5108, slot));
        player.ballCount = Device.readValue(5364, slot);
        player.setMaxHealth(Device.readValue(5620, slot));
        player.setHealth(Device.readValue(5876, slot));
        player.coinCount = Device.readValue(6132, slot);
        player.gemCount = Device.readValue(6388, slot);
        player.hasSlingshot = Device.readValue(6641, slot) == 1;
        levelIndex = Device.readValue(6708, slot);
        levelInStage = Device.readValue(6964, slot);
        for (int a = 0; a < 20; a++) {
            // Entry 0 is discarded by setTipShown.
            setTipShown(a, Device.readValue(9009, (a << 2) + slot));
        }
        for (int a = 0; a < 40; a++) {
            collectedFlags[a] = Device.readValue(1265, (a << 2) + slot);
        }
    }

    public static boolean isTrial() {
        return false;
    }

    /**
     * Starts at the level and scene offset from row 0 of levelTable, at start marker -1, through
     * enterScene.
     */
    public final void startNewGame() {
        GameScreen.requestScreen(6);
        sceneIndex = 1;
        stageIndex = 0;
        enterScene(GameData.stageMap(levelTable[0][0]), GameData.stageScene(levelTable[0][0]) + levelTable[0][1], -1);
    }

    /**
     * Builds platforms from map kinds 13 and 18. Kind 13 packs axis * 1000 + range into column 3:
     * 1150 gives axis 1 with range 150 passed to setPatrol, 2040 gives axis 2 with range 40 passed
     * to setPatrolY, and axis 0 uses no range. Kind 18 always has axis 1 and range 0.
     */
    private static void createPlatforms() {
        if (platformCount <= 0) {
            return;
        }
        platforms = new Platform[platformCount];
        int[][] table = map.objectTable();
        int index = 0;
        for (int i = 0; i < map.objectCount(); i++) {
            if (table[i][2] == 13 || table[i][2] == 18) {
                int axis = 0;
                int range = 0;
                switch (table[i][2]) {
                    case 13:
                        axis = table[i][3] / 1000;
                        range = table[i][3] % 1000;
                        break;
                    case 18:
                        axis = 1;
                        range = 0;
                        break;
                    default:
                        break;
                }
                platforms[index] = new Platform();
                platforms[index].setDirection(axis);
                platforms[index].loadKind(table[i][4] + 1);
                switch (axis) {
                    case 1:
                        platforms[index].setPatrol(range);
                        break;
                    case 2:
                        platforms[index].setPatrolY(range);
                        break;
                    default:
                        break;
                }
                platforms[index].setPosition(table[i][0] + platforms[index].offsetX(), table[i][1] + platforms[index].offsetY());
                // Every platform starts in state 2.
                platforms[index].setState(2);
                index++;
            }
        }
    }

    /**
     * Applies any of an enemy's drops that the player touches, with the same effects as map
     * pickups, and hides them. Returns true if any drop was visible and not in state 4 when
     * checked, and always true while the player is in state 18, so the owner is kept.
     */
    private static boolean collectPickups(Enemy[] drops) {
        if (drops == null) {
            return false;
        }
        if (player.isState(18)) {
            return true;
        }
        boolean found = false;
        for (int i = 0; i < drops.length; i++) {
            if (drops[i] != null && !drops[i].isState(4) && drops[i].isVisible()) {
                found = true;
                if (player.hits(drops[i])) {
                    switch (drops[i].getType()) {
                        case 1:
                            instance.showTip(10);
                            player.addHealth(1);
                            if (drops[i].slot >= 0) {
                                collectedFlags[drops[i].slot] = 1;
                            }
                            break;
                        case 2:
                            instance.showTip(11);
                            player.setMaxHealth(player.getMaxHealth() + 1);
                            player.setHealth(player.getMaxHealth());
                            if (drops[i].slot >= 0) {
                                collectedFlags[drops[i].slot] = 1;
                            }
                            break;
                        case 3:
                            instance.showTip(12);
                            player.addLives(1);
                            GameMenuScreen.resetLivesBlink();
                            if (drops[i].slot >= 0) {
                                collectedFlags[drops[i].slot] = 1;
                            }
                            break;
                        case 4:
                            instance.showTip(1);
                            player.addAmmo(1);
                            GameMenuScreen.resetArrowBlink();
                            if (drops[i].slot >= 0) {
                                collectedFlags[drops[i].slot] = 1;
                            }
                            break;
                        case 5:
                            instance.showTip(4);
                            player.addAmmo(1);
                            GameMenuScreen.resetWarningBlink();
                            player.setArmed(true);
                            break;
                        case 6:
                            instance.showTip(13);
                            player.addScore(5);
                            break;
                        case 7:
                            instance.showTip(13);
                            player.addScore(10);
                            break;
                        case 8:
                            instance.showTip(13);
                            player.addScore(50);
                            break;
                        default:
                            break;
                    }
                    drops[i].setVisible(false);
                }
            }
        }
        return found;
    }

    public final void checkFighters(ObjectList list, boolean skip) {
        if (player.isState(18)) {
            return;
        }
        if (list == null) {
            return;
        }
        int i = 0;
        while (true) {
            if (i >= list.count) {
                return;
            }
            Fighter fighter;
            if ((fighter = (Fighter) list.get(i)) != null && (fighter.isInView(0) || fighter.isNear(0))) {
                // A fighter is removed once it is in state 4, its animation has finished, and
                // collectPickups found no visible drops left.
                if (fighter.getDrops() != null && !collectPickups(fighter.getDrops()) && fighter.isState(4)
                        && fighter.getAnimation().isFinished()) {
                    list.remove(i);
                }
                if (!fighter.isState(4)) {
                    // On level 0, tip 2 is queued once the player is at x 1220 or beyond and a
                    // living fighter is at most 104 pixels ahead of him, or anywhere behind.
                    if (levelIndex == 0 && fighter.getX() - player.getX() <= 104 && player.getX() >= 1220) {
                        instance.showTip(2);
                    }
                    // Fighter kind 9 queues tip 14 within 124 pixels while the player stands or
                    // rides.
                    if (fighter.isKind(9) && fighter.getX() - player.getX() <= 124 && (player.isOnGround() || player.riding)
                            && !player.isState(18)) {
                        instance.showTip(14);
                    }
                    if (player.hits(fighter)) {
                        // The same stomp and contact rules as for monsters, measured against the
                        // fighter's box height.
                        if (player.getVy() > 0 && player.getY() < fighter.getY() && (player.isState(3) || player.isState(4))) {
                            player.setY(fighter.getY() - fighter.boxHeight - 4);
                            player.setVy(-24);
                            player.setState(7);
                            fighter.setState(6);
                        } else if (player.getInvincible() <= 0 && !fighter.isState(6)) {
                            player.setDirection(player.getX() < fighter.getX() ? 2 : 1);
                            player.addHealth(-fighter.getAttack());
                        }
                    } else if (player.touches(fighter) && !fighter.isState(6) && player.getInvincible() <= 0) {
                        player.setDirection(player.getX() < fighter.getX() ? 2 : 1);
                        player.addHealth(-fighter.getAttack());
                    }
                    if (player.strikes(fighter)) {
                        fighter.setDirection(player.getX() > fighter.getX() ? 2 : 1);
                        fighter.takeDamage(-player.getAttack());
                    }
                }
                // A fighter's own attack is checked even in state 4.
                if (fighter.strikes(player) && player.getInvincible() <= 0) {
                    player.setDirection(player.getX() < fighter.getX() ? 2 : 1);
                    player.addHealth(-fighter.getAttack());
                }
                fighter.updateEffect();
            }
            i++;
        }
    }

    /**
     * Handles the markers the player touches: exits of kind 1, script triggers and kind-11
     * hazards.
     */
    public final void checkMarkers(boolean skip) {
        if (skip) {
            return;
        }
        if (markers == null) {
            return;
        }
        for (int i = 0; i < markers.length; i++) {
            if (markers[i] != null && markers[i].isVisible() && player.hits(markers[i]) && !player.isState(18)) {
                if (markers[i].isKind(1)) {
                    int variant;
                    // A non-negative variant on an exit moves on: levelInStage rises, the next
                    // scene is saved on arrival, and after the last scene the result (state 8) is
                    // shown. Example: level 0 has 2 scenes, so its second exit makes levelInStage
                    // 2, which resets to 0 and enters state 8.
                    if ((variant = markers[i].variant) >= 0) {
                        levelInStage++;
                        saveRequested = true;
                        // Prints the level and scene progress to standard output.
                        System.out.println(new StringBuffer().append("level=").append(levelIndex).append(", scene=").append(levelInStage)
                                .append("/").append(sceneCounts[levelIndex]).toString());
                        if (levelInStage >= sceneCounts[levelIndex]) {
                            levelInStage = 0;
                            changeState(8);
                            return;
                        }
                        enterScene(GameData.stageMap(levelIndex), GameData.stageScene(levelIndex) + levelInStage, 1);
                        return;
                    }
                    // Variants -51, -41 and -15 to -11 are skipped while a script runs. Variant
                    // -41 also hides itself when touched with no script running.
                    switch (variant) {
                        case -51:
                            if (!game.scriptActive) {
                                break;
                            }
                            continue;
                        case -41:
                            if (!game.scriptActive) {
                                markers[i].setVisible(false);
                                break;
                            }
                            continue;
                        case -15:
                            if (game.scriptActive) {
                                continue;
                            }
                            break;
                        case -14:
                            if (game.scriptActive) {
                                continue;
                            }
                            break;
                        case -13:
                            if (game.scriptActive) {
                                continue;
                            }
                            break;
                        case -12:
                            if (game.scriptActive) {
                                continue;
                            }
                            break;
                        case -11:
                            if (game.scriptActive) {
                                continue;
                            }
                            break;
                        default:
                            break;
                    }
                    // Any variant from -999 to -1 that reaches here ends the marker scan for this
                    // frame with no further effect.
                    if (variant > -1000) {
                        return;
                    }
                    if (!game.scriptActive) {
                        if (markers[i].isVisible()) {
                            int event;
                            // Variants of -1000 or less start script |variant % 1000| unless a
                            // script is already running; 999 moves to the next scene instead.
                            // Example: -2005 runs script 5.
                            if ((event = Math.abs(variant % 1000)) == 999) {
                                instance.nextScene();
                                return;
                            }
                            game.runScript(event, true);
                            return;
                        }
                        return;
                    }
                } else if (markers[i].isKind(11) && player.getInvincible() <= 0 && !player.isState(18)) {
                    player.addHealth(-1);
                }
            }
        }
    }

    /**
     * Scripted step for a non-player sprite. An idle sprite facing left or right starts walking,
     * and only a walking sprite gets speed: vx for left and right, vy for up and down. Sprites in
     * other states are left alone.
     */
    private static void moveToward(Sprite actor) {
        int speedY = actor.getSpeedY();
        int direction = actor.getDirection();
        if (actor.isState(1)) {
            switch (direction) {
                case 1:
                case 2:
                    actor.setState(2);
                    break;
                default:
                    break;
            }
        }
        switch (actor.getState()) {
            case 1:
                actor.setState(2);
                break;
            case 2:
                break;
            default:
                return;
        }
        int speedX = actor.getSpeedX();
        switch (actor.getDirection()) {
            case 1:
                actor.setVx(-speedX);
                return;
            case 2:
                actor.setVx(speedX);
                return;
            case 3:
                actor.setVy(-speedY);
                return;
            case 4:
                actor.setVy(speedY);
                break;
            default:
                break;
        }
    }

    /**
     * Moves the player one step in a direction (1 left, 2 right, 3 up, 4 down), according to his
     * state and the tile under him. It sets vx or vy and applies the motion.
     */
    private void walk(int direction) {
        int speed = 0;
        // On the ground, a press against his facing only turns the player, and he moves from the
        // next press. In the air he turns and moves at once.
        if (!player.isFacing(direction) && !player.isState(3) && !player.isState(4)) {
            player.setDirection(direction);
            return;
        }
        // Standing: left or right starts walking. Up needs a ladder tile other than 32 and down
        // one other than 31 to start climbing (state 12).
        if (player.isState(1)) {
            switch (direction) {
                case 1:
                case 2:
                    player.setState(2);
                    break;
                case 3:
                    if (!isLadder(MapManager.tileUnder(player, 0, 0))) {
                        return;
                    }
                    if (MapManager.tileUnder(player, 0, 0) == 32) {
                        return;
                    }
                    player.setState(12);
                    break;
                case 4:
                    if (!isLadder(MapManager.tileUnder(player, 0, 0))) {
                        return;
                    }
                    if (MapManager.tileUnder(player, 0, 0) == 31) {
                        return;
                    }
                    player.setState(12);
                    break;
                default:
                    break;
            }
        }
        if (!player.isState(100)) {
            player.setDirection(direction);
        }
        move: {
            // Riding a platform gives a fixed speed of 7.
            if (player.riding) {
                speed = 7;
            } else {
                switch (player.getState()) {
                    case 2:
                    case 6:
                        switch (MapManager.tileUnder(player, 0, 0)) {
                            // With no tile under a walking player, he is stepped 7 pixels on and
                            // starts falling with vy 0.
                            case -1: {
                                player.setX(player.getX() + (direction == 2 ? 7 : -7));
                                player.applyMotion();
                                player.setState(3);
                                player.setVy(0);
                                speed = 7;
                                break;
                            }
                            case 1:
                            case 2:
                                speed = 7;
                                // On flat ground with no tile 7 pixels ahead, the player steps 3
                                // pixels off the edge and 1 down, falls with vy 0, and moves at
                                // speed 5.
                                if (MapManager.tileUnder(player, direction == 2 ? 7 : -7, 0) == -1) {
                                    player.setState(3);
                                    player.setVy(0);
                                    player.setX(player.getX() + (direction == 2 ? 3 : -3));
                                    player.setY(player.getY() + 1);
                                    speed = 5;
                                }
                                break;
                            case 4:
                            case 6:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                                // On slopes, moveOnSlope takes over at a speed of 10 scaled by
                                // Device.sin(45) / 1000.
                                moveOnSlope(player, 10 * Device.sin(45) / 1000);
                                return;
                            case 31:
                            case 32:
                                speed = 7;
                                break;
                            default:
                                break;
                        }
                        break move;
                    case 3:
                    case 4:
                    case 7:
                        speed = 7;
                        break move;
                    // Ducking (8) becomes state 9. States 8 and 9 both continue to the tile check
                    // after this switch.
                    case 8:
                        player.setState(9);
                        break;
                    case 9:
                        break;
                    case 10:
                        speed = 3;
                        break move;
                    // Climb codes 1 and 2 move 5 up or down. Codes 3 and 4 do the same but stop
                    // exactly on the surface line when the next step would pass it, which ends the
                    // climb. Tile 31 climbs up when facing up and otherwise down to its surface;
                    // 32 climbs down when facing down and otherwise up to its surface; 33 goes up
                    // when facing up and otherwise down.
                    case 12: {
                        int climb = -1;
                        switch (MapManager.tileUnder(player, 0, 0)) {
                            case 31:
                                if (player.isFacing(3)) {
                                    climb = 1;
                                    break;
                                }
                                climb = 4;
                                break;
                            case 32:
                                if (!player.isFacing(4)) {
                                    climb = 3;
                                    break;
                                }
                                climb = 2;
                                break;
                            case 33:
                                if (player.isFacing(3)) {
                                    climb = 1;
                                    break;
                                }
                                climb = 2;
                                break;
                            default:
                                break;
                        }
                        int row = player.getY() / map.tileHeight();
                        switch (climb) {
                            case 1:
                                player.setVy(-5);
                                return;
                            case 2:
                                player.setVy(5);
                                return;
                            case 3:
                                if (player.getY() - 5 <= (row + 1) * map.tileHeight() - map.surfaceOffset()) {
                                    player.setVy((row + 1) * map.tileHeight() - map.surfaceOffset() - player.getY());
                                    stopClimb(player);
                                    return;
                                }
                                player.setVy(-5);
                                return;
                            case 4:
                                if (player.getY() + 5 >= (row + 1) * map.tileHeight() - map.surfaceOffset()) {
                                    player.setVy((row + 1) * map.tileHeight() - map.surfaceOffset() - player.getY());
                                    stopClimb(player);
                                    return;
                                }
                                player.setVy(5);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    // State 99 speeds up by 1 per step from the current vx. At 10 the speed
                    // becomes 7 and the state walking; on slopes the cap is 7. Example: vx 3 gives
                    // speed 4.
                    case 99:
                        switch (MapManager.tileUnder(player, 0, 0)) {
                            case 1:
                            case 2:
                                if (Math.abs(player.getVx()) < 10) {
                                    speed = Math.abs(player.getVx()) + 1;
                                } else {
                                    speed = 7;
                                    player.setState(2);
                                }
                                if (MapManager.tileUnder(player, direction == 2 ? speed : -speed, 0) == -1) {
                                    player.setState(3);
                                    player.setVy(0);
                                }
                                break;
                            case 4:
                            case 6:
                            case 8:
                            case 9:
                            case 10:
                            case 11: {
                                int slopeSpeed;
                                if (Math.abs(player.getVx()) == Math.abs(player.getVy())) {
                                    if (Math.abs(player.getVx()) < 7) {
                                        slopeSpeed = Math.abs(player.getVx()) + 1;
                                    } else {
                                        slopeSpeed = 7;
                                        player.setState(2);
                                    }
                                } else if (Math.max(Math.abs(player.getVx()), Math.abs(player.getVy())) < 7) {
                                    slopeSpeed = Math.max(Math.abs(player.getVx()), Math.abs(player.getVy())) + 1;
                                } else {
                                    slopeSpeed = 7;
                                    player.setState(2);
                                }
                                moveOnSlope(player, slopeSpeed);
                                return;
                            }
                            default:
                                break;
                        }
                        break move;
                    // State 100 slows down. With no direction, speed drops by 1 per step until 0,
                    // when he stands. A press in his facing direction returns to 99. A press the
                    // other way brakes by 2 and turns him into state 99 once the speed reaches 0
                    // or below.
                    case 100:
                        switch (MapManager.tileUnder(player, 0, 0)) {
                            case 1:
                            case 2:
                                if (direction == 0) {
                                    if (Math.abs(player.getVx()) > 0) {
                                        speed = Math.abs(player.getVx()) - 1;
                                    } else {
                                        player.setState(1);
                                    }
                                } else if (player.isFacing(direction)) {
                                    player.setState(99);
                                } else if (Math.abs(player.getVx()) > 0 && (speed = Math.abs(player.getVx()) - 2) <= 0) {
                                    player.setDirection(direction);
                                    player.setState(99);
                                }
                                if (MapManager.tileUnder(player, direction == 2 ? speed : -speed, 0) == -1) {
                                    player.setState(3);
                                    player.setVy(0);
                                }
                                break;
                            case 4:
                            case 6:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                                if (direction == 0) {
                                    if (Math.abs(player.getVx()) == Math.abs(player.getVy())) {
                                        if (Math.abs(player.getVx()) > 0) {
                                            speed = Math.abs(player.getVx()) - 1;
                                        } else {
                                            player.setState(1);
                                        }
                                    } else if (Math.max(Math.abs(player.getVx()), Math.abs(player.getVy())) > 0) {
                                        speed = Math.max(Math.abs(player.getVx()), Math.abs(player.getVy())) - 1;
                                    } else {
                                        player.setState(1);
                                    }
                                } else if (player.isFacing(direction)) {
                                    player.setState(99);
                                } else if (Math.abs(player.getVx()) == Math.abs(player.getVy())) {
                                    if (Math.abs(player.getVx()) > 0 && (speed = Math.abs(player.getVx()) - 2) <= 0) {
                                        player.setDirection(direction);
                                        player.setState(99);
                                    }
                                } else if (Math.max(Math.abs(player.getVx()), Math.abs(player.getVy())) > 0
                                        && (speed = Math.max(Math.abs(player.getVx()), Math.abs(player.getVy())) - 2) <= 0) {
                                    player.setDirection(direction);
                                    player.setState(99);
                                }
                                moveOnSlope(player, speed);
                                return;
                            default:
                                break;
                        }
                        break move;
                    // State 101 keeps the current vx on flat ground and becomes state 100. On
                    // slopes it speeds up like state 99 but falls back to 5 at the cap.
                    case 101:
                        switch (MapManager.tileUnder(player, 0, 0)) {
                            case 1:
                            case 2:
                                speed = Math.abs(player.getVx());
                                player.setState(100);
                                break;
                            case 4:
                            case 6:
                            case 8:
                            case 9:
                            case 10:
                            case 11: {
                                int slopeSpeed;
                                if (Math.abs(player.getVx()) == Math.abs(player.getVy())) {
                                    if (Math.abs(player.getVx()) < 7) {
                                        slopeSpeed = Math.abs(player.getVx()) + 1;
                                    } else {
                                        slopeSpeed = 5;
                                        player.setState(2);
                                    }
                                } else if (Math.max(Math.abs(player.getVx()), Math.abs(player.getVy())) < 7) {
                                    slopeSpeed = Math.max(Math.abs(player.getVx()), Math.abs(player.getVy())) + 1;
                                } else {
                                    slopeSpeed = 5;
                                    player.setState(2);
                                }
                                moveOnSlope(player, slopeSpeed);
                                return;
                            }
                            default:
                                break;
                        }
                        break move;
                    default:
                        return;
                }
                // States 8 and 9 reach this check: ladder ends and flat ground give speed 7, and
                // slopes go to moveOnSlope at 7.
                switch (MapManager.tileUnder(player, 0, 0)) {
                    case 1:
                    case 2:
                        speed = 7;
                        break;
                    case 4:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        moveOnSlope(player, 7);
                        return;
                    case 31:
                    case 32:
                        speed = 7;
                        break;
                    default:
                        break;
                }
            }
        }
        // Left and right set vx from the speed; up and down clear vy.
        switch (player.getDirection()) {
            case 1:
                player.setVx(-speed);
                break;
            case 2:
                player.setVx(speed);
                break;
            case 3:
                player.setVy(0);
                break;
            case 4:
                player.setVy(0);
                break;
            default:
                break;
        }
        player.applyMotion();
    }

    /**
     * Sets vx and vy to move a sprite along the slope tile under it. Tile and facing pick one of
     * six paths: 1 right and up, 2 left and down, 3 right and down, 4 left and up, 5 sideways
     * while rising to the flat line, and 6 sideways while dropping to it.
     */
    private static void moveOnSlope(Sprite actor, int speed) {
        int slope = -1;
        switch (MapManager.tileUnder(actor, 0, 0)) {
            case 4:
                if (actor.isFacing(1)) {
                    slope = 2;
                    break;
                }
                slope = 1;
                break;
            case 6:
                if (actor.isFacing(1)) {
                    slope = 4;
                    break;
                }
                slope = 3;
                break;
            case 8:
                if (!actor.isFacing(1)) {
                    slope = 1;
                    break;
                }
                slope = 6;
                break;
            case 9:
                if (actor.isFacing(1)) {
                    slope = 2;
                    break;
                }
                slope = 5;
                break;
            case 10:
                if (actor.isFacing(1)) {
                    slope = 5;
                    break;
                }
                slope = 3;
                break;
            case 11:
                if (actor.isFacing(1)) {
                    slope = 4;
                    break;
                }
                slope = 6;
                break;
            default:
                break;
        }
        // Positions are measured from the tile's corners. On the diagonal the sprite moves a step
        // on both axes; past it, vx is cut by the overshoot; short of it, the sprite moves flat
        // until it meets the diagonal.
        int col = actor.getX() / map.tileWidth();
        int row = actor.getY() / map.tileHeight();
        int tileLeft = col * map.tileWidth();
        int tileTop = row * map.tileHeight();
        int step = speed;
        switch (slope) {
            case 1: {
                int tileBottom = tileTop + map.tileHeight();
                // Example for path 1 with a tile from x 32 and bottom 48: at 37, 43 both distances
                // are 5, so vx is speed and vy is -speed.
                if (Math.abs(actor.getX() - tileLeft) == Math.abs(actor.getY() - tileBottom)) {
                    actor.setVx(speed);
                    actor.setVy(-step);
                } else if (Math.abs(actor.getX() - tileLeft) > Math.abs(actor.getY() - tileBottom)) {
                    actor.setVx(speed - (Math.abs(actor.getX() - tileLeft) - Math.abs(actor.getY() - tileBottom)));
                    actor.setVy(-step);
                } else {
                    actor.setVx(speed);
                    if (Math.abs(actor.getX() - tileLeft) + speed < Math.abs(actor.getY() - tileBottom)) {
                        actor.setVy(0);
                    } else {
                        actor.setVy(Math.abs(actor.getY() - tileBottom) - Math.abs(actor.getX() - tileLeft) - step);
                    }
                }
                // Ending exactly on a tile corner moves the sprite one more pixel along the slope.
                if ((actor.getX() + actor.getVx()) % map.tileWidth() == 0 && (actor.getY() + actor.getVy()) % map.tileHeight() == 0) {
                    actor.setVx(actor.getVx() + 1);
                    actor.setVy(actor.getVy() - 1);
                    return;
                }
                break;
            }
            case 2: {
                int tileRight = tileLeft + map.tileWidth();
                if (Math.abs(actor.getX() - tileRight) == Math.abs(actor.getY() - tileTop)) {
                    actor.setVx(-speed);
                    actor.setVy(step);
                } else if (Math.abs(actor.getX() - tileRight) > Math.abs(actor.getY() - tileTop)) {
                    actor.setVx(Math.abs(actor.getX() - tileRight) - Math.abs(actor.getY() - tileTop) - speed);
                    actor.setVy(step);
                } else {
                    actor.setVx(-speed);
                    if (Math.abs(actor.getX() - tileRight) + speed < Math.abs(actor.getY() - tileTop)) {
                        actor.setVy(0);
                    } else {
                        actor.setVy(step - (Math.abs(actor.getY() - tileTop) - Math.abs(actor.getX() - tileRight)));
                    }
                }
                if ((actor.getX() + actor.getVx()) % map.tileWidth() == 0 && (actor.getY() + actor.getVy()) % map.tileHeight() == 0) {
                    actor.setVx(actor.getVx() - 1);
                    actor.setVy(actor.getVy() + 1);
                    return;
                }
                break;
            }
            case 3:
                if (Math.abs(actor.getX() - tileLeft) == Math.abs(actor.getY() - tileTop)) {
                    actor.setVx(speed);
                    actor.setVy(step);
                    return;
                }
                if (Math.abs(actor.getX() - tileLeft) > Math.abs(actor.getY() - tileTop)) {
                    actor.setVx(speed - (Math.abs(actor.getX() - tileLeft) - Math.abs(actor.getY() - tileTop)));
                    actor.setVy(step);
                    return;
                }
                actor.setVx(speed);
                if (Math.abs(actor.getX() - tileLeft) + speed < Math.abs(actor.getY() - tileTop)) {
                    actor.setVy(0);
                    return;
                }
                actor.setVy(step - (Math.abs(actor.getY() - tileTop) - Math.abs(actor.getX() - tileLeft)));
                return;
            case 4: {
                int tileRight = tileLeft + map.tileWidth();
                int tileBottom = tileTop + map.tileHeight();
                if (Math.abs(actor.getX() - tileRight) == Math.abs(actor.getY() - tileBottom)) {
                    actor.setVx(-speed);
                    actor.setVy(-step);
                    return;
                }
                if (Math.abs(actor.getX() - tileRight) > Math.abs(actor.getY() - tileBottom)) {
                    actor.setVx(Math.abs(actor.getX() - tileRight) - Math.abs(actor.getY() - tileBottom) - speed);
                    actor.setVy(-step);
                    return;
                }
                actor.setVx(-speed);
                if (Math.abs(actor.getX() - tileRight) + speed < Math.abs(actor.getY() - tileBottom)) {
                    actor.setVy(0);
                    return;
                }
                actor.setVy(Math.abs(actor.getY() - tileBottom) - Math.abs(actor.getX() - tileRight) - step);
                return;
            }
            // Rises until the feet are surfaceOffset above the tile bottom, then stops there.
            // Example: surface offset 8, feet 3 above the bottom and step 7: 3 + 7 is not below 8,
            // so vy is 3 - 8 = -5.
            case 5: {
                int tileBottom = tileTop + map.tileHeight();
                actor.setVx(actor.isFacing(1) ? -speed : speed);
                if (Math.abs(actor.getY() - tileBottom) + step < map.surfaceOffset()) {
                    actor.setVy(-step);
                    return;
                }
                actor.setVy(Math.abs(actor.getY() - tileBottom) - map.surfaceOffset());
                return;
            }
            // Drops until the feet are tileHeight - surfaceOffset below the tile top.
            case 6:
                actor.setVx(actor.isFacing(1) ? -speed : speed);
                if (Math.abs(actor.getY() - tileTop) + step < map.tileHeight() - map.surfaceOffset()) {
                    actor.setVy(step);
                    return;
                }
                actor.setVy(map.tileHeight() - map.surfaceOffset() - Math.abs(actor.getY() - tileTop));
                break;
            default:
                break;
        }
    }

    /**
     * Runs the player for one frame: death by falling off the map, scripted walks, gravity and
     * landing for each state, death and respawn, then animation and removal of spent shots.
     */
    public final void updatePlayer(boolean skip) {
        if (skip) {
            return;
        }
        // Falling below the map with lives left starts the death state 18 and locks the camera;
        // with no lives it goes straight to the defeat state 9.
        if (player.getY() - player.topOffset > map.height() && !player.isState(18)) {
            if (player.getLives() > 0) {
                player.setHealth(0);
                player.setState(18);
                setCamMode(0);
                return;
            }
            player.setHealth(0);
            changeState(9);
            return;
        }
        player.applyMotion();
        // A scripted walk steps every frame. Within 10 pixels of the target the player snaps
        // there, stands and releases the script.
        if (player.walking) {
            walk(player.getDirection());
            if (Math.abs(player.getX() - walkTargetX) < 10) {
                player.setX(walkTargetX);
                player.walking = false;
                player.setState(1);
                game.nextCommand();
                game.setWaitMode(0);
            }
        }
        switch (player.getState()) {
            case 1:
                if (game.scriptActive) {
                    player.getAnimation().setFrame(0);
                }
                break;
            // Rising: a frame with falling unset only sets it, after which gravity adds 4 a frame.
            // Landing returns him to standing.
            case 3: {
                if (player.isOnGround()) {
                    player.setState(1);
                    break;
                }
                if (player.falling) {
                    player.setVy(player.getVy() + 4);
                } else {
                    player.falling = true;
                }
                collideWithMap(player);
                break;
            }
            case 4: {
                if (player.isOnGround()) {
                    player.setState(1);
                    break;
                }
                // Double jump: once the fall passes vy 4 with doubleJump set, the player is kicked
                // up at -16 and the flag is spent.
                if (player.doubleJump && player.getVy() > 4) {
                    player.setVy(-16);
                    player.doubleJump = false;
                    player.getAnimation().setFrame(2);
                } else if (player.falling) {
                    player.setVy(player.getVy() + 4);
                } else {
                    player.falling = true;
                }
                collideWithMap(player);
                break;
            }
            case 6:
                walk(player.getDirection());
                break;
            case 7: {
                if (player.isOnGround()) {
                    player.setState(1);
                    break;
                }
                if (player.falling) {
                    player.setVy(player.getVy() + 4);
                    // After a stomp bounce, the speed is capped at 20 in either direction.
                    if (Math.abs(player.getVy()) >= 20) {
                        player.setVy(player.getVy() > 0 ? 20 : -20);
                    }
                } else {
                    player.falling = true;
                }
                collideWithMap(player);
                break;
            }
            case 10: {
                if (player.isOnGround()) {
                    player.setState(1);
                    break;
                }
                // State 10 falls slowly, gaining 1 a frame.
                if (player.falling) {
                    player.setVy(player.getVy() + 1);
                } else {
                    player.falling = true;
                }
                collideWithMap(player);
                break;
            }
            // When the animation ends, the player leaps away: his direction flips, vx becomes 10
            // toward the new facing, and vy becomes -16.
            case 11:
                if (player.getAnimation().isFinished()) {
                    player.setState(3);
                    player.setDirection(player.isFacing(1) ? 2 : 1);
                    player.setVx(player.isFacing(1) ? -10 : 10);
                    player.setVy(-16);
                }
                break;
            case 12:
                if (!player.onLadder()) {
                    player.setState(1);
                }
                break;
            // State 17 falls with gravity 2. On the ground he stops and stands when the animation
            // ends; in the air he switches to state 3 at that point.
            case 17:
                if (player.isOnGround()) {
                    player.setVx(0);
                    player.setVy(0);
                    if (player.getAnimation().isFinished()) {
                        player.setState(1);
                    }
                    break;
                }
                if (player.getAnimation().isFinished()) {
                    player.setState(3);
                }
                player.setVy(player.getVy() + 2);
                collideWithMap(player);
                break;
            // Death: once the animation finishes, a life is spent and the player respawns, or with
            // none left the defeat state follows.
            case 18: {
                boolean finished = false;
                if (player.isOnGround()) {
                    player.setVx(0);
                    player.setVy(0);
                    if (player.getAnimation().isFinished()) {
                        finished = true;
                    }
                } else {
                    if (player.getAnimation().isFinished()) {
                        finished = true;
                    }
                    player.setVy(player.getVy() + 2);
                    collideWithMap(player);
                }
                if (finished) {
                    if (player.getLives() > 0) {
                        // Respawn: one life is used, the weapon is dropped (its pickup shown
                        // again), and he gets 36 frames of invincibility and full health.
                        player.addLives(-1);
                        player.setArmed(false);
                        refreshPickups();
                        player.setInvincible(36);
                        player.setHealth(player.getMaxHealth());
                        if (player == null) {
                            player = new Player();
                        }
                        // While paused he respawns where he died. Otherwise he respawns at the
                        // save point, or at marker 1 snapped to its surface as at a scene start.
                        if (!paused) {
                            if (savedX >= 0) {
                                player.setPosition(savedX, savedY);
                            } else {
                                int[] position = findMarker(1);
                                player.setPosition(position[0] + 8,
                                        ((position[1] + 8) / map.gridSize() + 1) * map.gridSize() - map.surfaceOffset());
                            }
                        }
                        // A fall into a pit leaves speed that would carry the respawned player on.
                        player.setVx(0);
                        player.setVy(0);
                        player.setDirection(2);
                        player.setState(1);
                        player.setOnGround(true);
                        // The fixed focus and centring snap the camera onto him before normal
                        // follow mode is restored.
                        setFocus(player, true);
                        updateCamera(player);
                        centerCamera(player.getX(), player.getY());
                        map.scrollBy(cameraX - MapManager.originX(), cameraY - MapManager.originY());
                        setFocus(player, false);
                        // Every fighter gets checkHit(null), and platforms are rebuilt at their
                        // start positions.
                        if (fighters != null) {
                            for (int i = 0; i < fighters.count; i++) {
                                Fighter fighter;
                                if (fighters != null && (fighter = (Fighter) fighters.get(i)) != null) {
                                    fighter.checkHit(null);
                                }
                            }
                        }
                        createPlatforms();
                        break;
                    }
                    player.setHealth(0);
                    changeState(9);
                }
                break;
            }
            case 31:
            case 32:
            case 33:
            case 50:
                // Ground attacks return to standing when their animation finishes.
                if (player.getAnimation().isFinished()) {
                    player.setState(1);
                }
                break;
            case 34:
            case 35:
            case 36:
            case 51:
                // Air attacks hold still on the ground until the animation ends. In the air they
                // fall at 4 a frame and, once done, become the rising state at frame 1.
                if (player.isOnGround()) {
                    if (player.getAnimation().isFinished()) {
                        player.setState(1);
                        break;
                    }
                    player.setVy(0);
                    break;
                }
                if (player.getAnimation().isFinished()) {
                    player.setState(3);
                    player.getAnimation().setFrame(1);
                    player.falling = true;
                }
                player.setVy(player.getVy() + 4);
                collideWithMap(player);
                break;
            default:
                break;
        }
        player.animate();
        player.applyMotion();
        if (player.getShots() == null) {
            return;
        }
        // The scan stops at the first empty shot slot; inactive shots before it are removed.
        for (int i = 0; i < player.getShots().length && player.getShots()[i] != null; i++) {
            if (!player.getShots()[i].isActive()) {
                player.removeShot(i);
            }
        }
    }

    /**
     * Updates every marker. Save signs (kinds 21 and 22) record the respawn point when the player
     * stands on one over tile 1, 4, 6, 8 to 11, 31 or 32: x from the sign and y from the player's
     * feet.
     */
    public static void updateMarkers(boolean skip) {
        if (skip) {
            return;
        }
        if (markers == null) {
            return;
        }
        for (int i = 0; i < markers.length; i++) {
            if (markers[i] != null) {
                switch (markers[i].kind) {
                    case 21:
                    case 22:
                        if (markers[i].hits(player) && player.isOnGround()) {
                            switch (MapManager.tileUnder(player, 0, 0)) {
                                case 1:
                                case 4:
                                case 6:
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                case 31:
                                case 32:
                                    savedX = markers[i].getX();
                                    savedY = player.getY();
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                markers[i].act();
            }
        }
    }

    public static void updatePickups(boolean skip) {
        if (skip) {
            return;
        }
        if (pickups == null) {
            return;
        }
        for (int i = 0; i < pickups.count; i++) {
            if (pickups.get(i) != null) {
                ((Enemy) pickups.get(i)).act();
            }
        }
    }

    /**
     * Advances each spawner once per frame.
     */
    public final void updateSpawners(boolean skip) {
        if (skip) {
            return;
        }
        if (spawners == null) {
            return;
        }
        for (int i = 0; i < spawners.length; i++) {
            if (spawners[i] != null) {
                spawners[i].update();
            }
        }
    }

    /**
     * Advances each platform once per frame.
     */
    public static void updatePlatforms(boolean skip) {
        if (skip) {
            return;
        }
        if (platforms == null) {
            return;
        }
        for (int i = 0; i < platforms.length; i++) {
            if (platforms[i] != null) {
                platforms[i].update();
            }
        }
    }

    /**
     * Updates fighters: scripted walks, patrol speed, hit checks against the player on every level
     * except 0, and gravity on their drops.
     */
    public final void updateFighters(ObjectList list, boolean skip) {
        if (skip) {
            return;
        }
        if (list == null) {
            return;
        }
        int i = 0;
        while (true) {
            if (i >= list.count) {
                return;
            }
            Fighter fighter;
            if ((fighter = (Fighter) list.get(i)) != null) {
                // A fighter on a scripted walk snaps to its target within 10 pixels and releases
                // the script.
                if (fighter.walking) {
                    moveToward(fighter);
                    if (Math.abs(fighter.getX() - fighter.walkTargetX) < 10) {
                        fighter.setX(fighter.walkTargetX);
                        fighter.walking = false;
                        fighter.setState(1);
                        game.nextCommand();
                        game.setWaitMode(0);
                    }
                    fighter.update();
                } else {
                    switch (fighter.getState()) {
                        case 1:
                            if (!fighter.isInView(0) && !fighter.isNear(0)) {
                                break;
                            }
                            switch (levelIndex) {
                                case 0:
                                    break;
                                default:
                                    fighter.checkHit(player);
                                    break;
                            }
                            break;
                        case 2:
                            // Patrolling fighters keep their speed along their facing.
                            switch (fighter.getDirection()) {
                                case 1:
                                    fighter.setVx(-fighter.getSpeedX());
                                    break;
                                case 2:
                                    fighter.setVx(fighter.getSpeedX());
                                    break;
                                default:
                                    break;
                            }
                            if (!fighter.isInView(0) && !fighter.isNear(0)) {
                                break;
                            }
                            switch (levelIndex) {
                                case 0:
                                    break;
                                default:
                                    fighter.checkHit(player);
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    fighter.update();
                    // Drops in the air fall at 4 a frame and collide with the map before they
                    // move.
                    if (fighter.getDrops() != null) {
                        for (int d = 0; d < fighter.getDrops().length; d++) {
                            if (fighter.getDrops()[d] != null) {
                                fighter.getDrops()[d].process();
                                if (!fighter.getDrops()[d].isOnGround()) {
                                    fighter.getDrops()[d].setVy(fighter.getDrops()[d].getVy() + 4);
                                    collideWithMap(fighter.getDrops()[d]);
                                    fighter.getDrops()[d].act();
                                }
                            }
                        }
                    }
                }
            }
            i++;
        }
    }

    /**
     * Decides attacks for monster kinds 3, 4 and 5 while idle or patrolling. A decision needs the
     * monster on or near the screen, not attacking and not on a scripted walk, and the player
     * inside a band spanning the whole scroll range at the monster's sightY, boxHeight tall. dice
     * % 10 gives 0 to 9.
     */
    public static void think(Monster monster) {
        done: switch (monster.kind) {
            case 3:
                switch (monster.getState()) {
                    case 1:
                        if (!monster.isAttacking() && (monster.isInView(0) || monster.isNear(0))
                                && Monster.overlaps(player.getX(), player.getY(), MapManager.minX(), monster.sightY,
                                        MapManager.maxX() - MapManager.minX(), monster.boxHeight)) {
                            int dice = Device.random(0, 999);
                            // Kind 3: far away (more than 80 pixels) gives state 13 on 7 to 9 and
                            // state 12 on 0 to 6; close up gives state 11 on 0 to 5.
                            if (Math.abs(player.getX() - monster.getX()) > 80 && dice % 10 > 6) {
                                monster.setState(13);
                                break done;
                            }
                            if (Math.abs(player.getX() - monster.getX()) <= 80 && dice % 10 < 6) {
                                monster.setState(11);
                                break done;
                            }
                            if (Math.abs(player.getX() - monster.getX()) > 80 && dice % 10 < 7) {
                                monster.setState(12);
                            }
                        }
                        break;
                    case 2: {
                        // Patrolling also sets the speed along the facing.
                        switch (monster.getDirection()) {
                            case 1:
                                monster.setVx(-monster.getSpeedX());
                                break;
                            case 2:
                                monster.setVx(monster.getSpeedX());
                                break;
                            default:
                                break;
                        }
                        if (!monster.walking && (monster.isInView(0) || monster.isNear(0)) && !monster.isAttacking()
                                && Monster.overlaps(player.getX(), player.getY(), MapManager.minX(), monster.sightY,
                                        MapManager.maxX() - MapManager.minX(), monster.boxHeight)) {
                            int dice = Device.random(0, 999);
                            if (Math.abs(player.getX() - monster.getX()) > 80 && dice % 10 > 6) {
                                monster.setState(13);
                                break done;
                            }
                            if (Math.abs(player.getX() - monster.getX()) <= 80 && dice % 10 < 6) {
                                monster.setState(11);
                                break done;
                            }
                            if (Math.abs(player.getX() - monster.getX()) > 80 && dice % 10 < 7) {
                                monster.setState(12);
                                break done;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            case 4:
                switch (monster.getState()) {
                    case 1:
                        if (!monster.isAttacking() && (monster.isInView(0) || monster.isNear(0))
                                && Monster.overlaps(player.getX(), player.getY(), MapManager.minX(), monster.sightY,
                                        MapManager.maxX() - MapManager.minX(), monster.boxHeight)) {
                            int dice = Device.random(0, 999);
                            // Kind 4: close up gives state 11 on 0 to 5; far away gives state 14
                            // on 0 to 3.
                            if (Math.abs(player.getX() - monster.getX()) <= 80 && dice % 10 < 6) {
                                monster.setState(11);
                                return;
                            }
                            if (Math.abs(player.getX() - monster.getX()) > 80 && dice % 10 < 4) {
                                monster.setState(14);
                            }
                        }
                        break;
                    case 2: {
                        switch (monster.getDirection()) {
                            case 1:
                                monster.setVx(-monster.getSpeedX());
                                break;
                            case 2:
                                monster.setVx(monster.getSpeedX());
                                break;
                            default:
                                break;
                        }
                        if (!monster.walking && (monster.isInView(0) || monster.isNear(0)) && !monster.isAttacking()
                                && Monster.overlaps(player.getX(), player.getY(), MapManager.minX(), monster.sightY,
                                        MapManager.maxX() - MapManager.minX(), monster.boxHeight)) {
                            int dice = Device.random(0, 999);
                            if (Math.abs(player.getX() - monster.getX()) <= 80 && dice % 10 < 6) {
                                monster.setState(11);
                                return;
                            }
                            if (Math.abs(player.getX() - monster.getX()) > 80 && dice % 10 < 4) {
                                monster.setState(14);
                                return;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 5:
                switch (monster.getState()) {
                    case 1:
                        if (!monster.isAttacking() && (monster.isInView(0) || monster.isNear(0))
                                && Monster.overlaps(player.getX(), player.getY(), MapManager.minX(), monster.sightY,
                                        MapManager.maxX() - MapManager.minX(), monster.boxHeight)) {
                            int dice = Device.random(0, 999);
                            // Kind 5: close up adds Device.random(0, 2) to state 11 on 0 to 5; far
                            // away gives state 14 on 0 to 5.
                            if (Math.abs(player.getX() - monster.getX()) <= 80 && dice % 10 < 6) {
                                monster.setState(11 + Device.random(0, 2));
                                break done;
                            }
                            if (Math.abs(player.getX() - monster.getX()) > 80 && dice % 10 < 6) {
                                monster.setState(14);
                            }
                        }
                        break;
                    case 2: {
                        switch (monster.getDirection()) {
                            case 1:
                                monster.setVx(-monster.getSpeedX());
                                break;
                            case 2:
                                monster.setVx(monster.getSpeedX());
                                break;
                            default:
                                break;
                        }
                        if (!monster.walking && (monster.isInView(0) || monster.isNear(0)) && !monster.isAttacking()
                                && Monster.overlaps(player.getX(), player.getY(), MapManager.minX(), monster.sightY,
                                        MapManager.maxX() - MapManager.minX(), monster.boxHeight)) {
                            int dice = Device.random(0, 999);
                            if (Math.abs(player.getX() - monster.getX()) <= 80 && dice % 10 < 6) {
                                monster.setState(11 + Device.random(0, 2));
                                break done;
                            }
                            if (Math.abs(player.getX() - monster.getX()) > 80 && dice % 10 < 6) {
                                monster.setState(14);
                                break done;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Updates monsters and actors: scripted runs and walks, attack decisions, then movement,
     * gravity on drops and removal of spent shots.
     */
    public final void updateMonsters(boolean skip) {
        if (skip) {
            return;
        }
        if (monsters == null) {
            return;
        }
        for (int i = 0; i < monsters.count; i++) {
            if (monsters.get(i) != null) {
                Monster monster = (Monster) monsters.get(i);
                // Scripted run: the monster faces and runs toward its target in state 14 at
                // runSpeed. Frame 6 is sent back to 5 so the run keeps looping. Within runSpeed of
                // the target it snaps there, stands and releases the script.
                if (monster.running) {
                    int runTargetX = monster.runTargetX;
                    int speed = monster.runSpeed;
                    if (monster.getX() < runTargetX) {
                        monster.setDirection(2);
                    } else if (monster.getX() > runTargetX) {
                        monster.setDirection(1);
                    }
                    if (!monster.isState(14)) {
                        monster.setState(14);
                    }
                    switch (monster.getDirection()) {
                        case 1:
                            monster.setVx(-speed);
                            break;
                        case 2:
                            monster.setVx(speed);
                            break;
                        default:
                            break;
                    }
                    if (monster.getAnimation().getFrame() == 6) {
                        monster.getAnimation().setFrame(5);
                    }
                    if (Math.abs(monster.getX() - monster.runTargetX) < monster.runSpeed) {
                        monster.setX(monster.runTargetX);
                        monster.running = false;
                        monster.setState(1);
                        game.nextCommand();
                        game.setWaitMode(0);
                    }
                    monster.update();
                } else if (monster.walking) {
                    // A scripted walk ends within 10 pixels of the target, as for fighters.
                    moveToward(monster);
                    if (Math.abs(monster.getX() - monster.walkTargetX) < 10) {
                        monster.setX(monster.walkTargetX);
                        monster.walking = false;
                        monster.setState(1);
                        game.nextCommand();
                        game.setWaitMode(0);
                    }
                    monster.update();
                } else {
                    think(monster);
                    monster.update();
                    if (monster.getDrops() != null) {
                        for (int d = 0; d < monster.getDrops().length; d++) {
                            if (monster.getDrops()[d] != null) {
                                monster.getDrops()[d].process();
                                if (!monster.getDrops()[d].isOnGround()) {
                                    monster.getDrops()[d].setVy(monster.getDrops()[d].getVy() + 4);
                                    collideWithMap(monster.getDrops()[d]);
                                    monster.getDrops()[d].act();
                                }
                            }
                        }
                    }
                    // Shots with sprite 45 are removed once their top passes below the map, and
                    // sprite-44 shots are never removed here. Any other shot is removed when it is
                    // inactive and its edge test against the view passes.
                    if (monster.getShots() != null) {
                        for (int s = 0; s < monster.getShots().length; s++) {
                            if (monster.getShots()[s] != null && (monster.getShots()[s].spriteId == 45
                                    ? monster.getShots()[s].getY() - monster.getShots()[s].topOffset > map.height()
                                    : monster.getShots()[s].spriteId != 44 && !monster.getShots()[s].isActive() && (monster.getShots()[s].isFacing(1)
                                    ? monster.getShots()[s].getX() - monster.getShots()[s].halfWidth < MapManager.viewX() + MapManager.viewWidth()
                                    : monster.getShots()[s].getX() + monster.getShots()[s].halfWidth > MapManager.viewX()))) {
                                monster.removeShot(s);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a scripted pan from the current camera centre to x, y; -1 keeps that axis. dispatch
     * holds the script, and updateCamera releases it when the pan arrives.
     */
    public final void panCamera(int x, int y, int step) {
        curX = cameraX + 104;
        curY = cameraY + 104;
        targetX = x;
        targetY = y;
        if (x == -1) {
            targetX = cameraX + 104;
        }
        if (y == -1) {
            targetY = cameraY + 104;
        }
        moveStep = step;
        setCamMode(2);
    }

    /**
     * Scripted walk: updatePlayer finishes it within 10 pixels of walkTargetX.
     */
    public static void walkPlayerTo(int x, int y) {
        // Only the x target is kept here; y goes to the player's own target.
        walkTargetX = x;
        player.setTarget(x, y);
        if (player.getX() < x && !player.isFacing(2)) {
            player.setDirection(2);
        } else if (player.getX() > x && !player.isFacing(1)) {
            player.setDirection(1);
        }
        player.setState(2);
    }

    /**
     * Shows menuBox rows first to first + count - 1, counting from 1, and holds the script in wait
     * mode 1. Example: first 3 and count 2 show rows 2 and 3 of the zero-based table. The third
     * argument is ignored.
     */
    public final void openMenu(int first, int count, int unused) {
        dialogIndex = first - 1;
        lastDialogIndex = dialogIndex + count - 1;
        menuMode = 1;
        showText(menuBox.getRow(dialogIndex));
        game.holdCommand();
        game.setWaitMode(1);
    }

    /**
     * Queues a tip unless one is already waiting or this one has been shown before; paint opens it
     * when the player is settled.
     */
    public final void showTip(int id) {
        if (this.pendingTipId > 0) {
            return;
        }
        if (isTipShown(id)) {
            return;
        }
        this.pendingTipId = id;
    }

    /**
     * Restarts the banner animation and shows it for 36 paint calls.
     */
    public static void showBanner() {
        bannerFrames = 36;
        banner = new Animation(true);
        banner.setDelay(60);
        banner.setSource(69, 5);
    }

    public static void setPlayerState(int state) {
        player.setState(state);
    }

    public static void setPlayerX(int x) {
        player.setX(x);
    }

    public static void setPlayerY(int y) {
        player.setY(y);
    }

    /**
     * Loads dialog text (1-based id, text table 3) and lays it out 168 wide and 160 high, less the
     * banner icon height and 20 when a banner is set. It shows 160 / 19 = 8 lines at a time, and
     * the script waits in mode 2 until paintDialog releases it.
     */
    public final void showDialog(int id) {
        this.textBox = new DataTable();
        this.textBox.setText(GameData.getText(3, id - 1));
        if (hasBanner) {
            this.textBox.layout(168, 160 - GameMenuScreen.getSmallIcon(bannerIndex).getHeight() - 20, "\n", "$", false, true);
        } else {
            this.textBox.layout(168, 160, "\n", "$", false, true);
        }
        this.textBox.position = 0;
        this.textBox.visibleLines = 160 / (1 + 18);
        game.holdCommand();
        game.setWaitMode(2);
    }

    public static void setWaitMode(int mode) {
        game.setWaitMode(mode);
    }

    /**
     * A length of 0 or less restores the whole map width; otherwise the limits run from start to
     * start + length.
     */
    public static void setScrollRange(int start, int length) {
        if (length <= 0) {
            MapManager.setLimits(0, map.width());
            return;
        }
        MapManager.setLimits(start, start + length);
    }

    /**
     * An empty slot releases the script at once, so it never waits on a missing actor. Otherwise
     * the monster wakes, and its spawner is shown and entered.
     */
    public static void wakeActor(int index) {
        if (actors[index] == null) {
            game.nextCommand();
            game.setWaitMode(0);
            return;
        }
        if (actors[index] instanceof Monster) {
            Monster monster = actors[index];
            monster.wake(1);
            monster.spawner.setVisible(true);
            monster.spawner.enter();
        }
        game.nextCommand();
        game.setWaitMode(0);
    }

    public static void setTutorialMode(boolean enabled) {
        tutorialMode = enabled;
        if (enabled) {
            paused = false;
        }
    }

    /**
     * Adds a visible pickup of the given type at map x, y to the shared pickups list.
     */
    public static void spawnPickup(int type, int x, int y) {
        Enemy pickup = new Enemy();
        pickup.init(type);
        pickup.setPosition(x, y);
        pickup.setState(1);
        pickup.setVisible(true);
        pickups.add(pickup);
    }

    /**
     * Group 0 also sets a delay of 24 on the actor.
     */
    public static void setActorGroup(int index, int group) {
        if (actors[index] == null) {
            return;
        }
        if (group == 0 && actors[index] instanceof Monster) {
            actors[index].setDelay(24);
        }
        actors[index].group = group;
    }

    /**
     * Missing actors release the script as well, so the command always completes at once.
     */
    public static void setActorVisible(int index, boolean visible) {
        if (actors[index] == null) {
            game.nextCommand();
            game.setWaitMode(0);
            return;
        }
        actors[index].setVisible(visible);
        game.nextCommand();
        game.setWaitMode(0);
    }

    public static void setActorDirection(int index, int direction) {
        if (actors[index] == null) {
            game.nextCommand();
            game.setWaitMode(0);
            return;
        }
        switch (direction) {
            case 1:
            case 2:
                actors[index].setDirection(direction);
                break;
            default:
                break;
        }
        game.nextCommand();
        game.setWaitMode(0);
    }

    /**
     * Walks actor index toward the leader's position plus offset. With the leader facing left, the
     * actor's x plus offset is compared with the leader's x; facing right, the leader's x plus
     * offset with the actor's. Missing or hidden actors release the script at once.
     */
    public static void followActor(int index, int leader, int offset, int pace) {
        game.holdCommand();
        if (actors[index] == null) {
            game.nextCommand();
            game.setWaitMode(0);
            return;
        }
        if (actors[leader] == null) {
            game.nextCommand();
            game.setWaitMode(0);
            return;
        }
        if (!actors[index].isVisible()) {
            game.nextCommand();
            game.setWaitMode(0);
            return;
        }
        actors[index].pace = pace;
        switch (actors[leader].getDirection()) {
            case 1:
                if (actors[index].getX() + offset < actors[leader].getX()) {
                    actors[index].setDirection(2);
                    break;
                }
                if (actors[index].getX() + offset > actors[leader].getX()) {
                    actors[index].setDirection(1);
                }
                break;
            case 2:
                if (actors[index].getX() > actors[leader].getX() + offset) {
                    actors[index].setDirection(1);
                    break;
                }
                if (actors[index].getX() < actors[leader].getX() + offset) {
                    actors[index].setDirection(2);
                }
                break;
            default:
                break;
        }
        actors[index].setState(2);
        switch (actors[index].getDirection()) {
            case 1:
                actors[index].setVx(-actors[index].getSpeedX());
                break;
            case 2:
                actors[index].setVx(actors[index].getSpeedX());
                return;
            default:
                break;
        }
    }

    /**
     * Sets a walk target and starts the actor walking toward it. Missing or hidden actors release
     * the script at once.
     */
    public static void moveActorTo(int index, int x, int y) {
        game.holdCommand();
        if (actors[index] == null) {
            game.nextCommand();
            game.setWaitMode(0);
            return;
        }
        if (!actors[index].isVisible()) {
            game.nextCommand();
            game.setWaitMode(0);
            return;
        }
        actors[index].setTarget(x, y);
        if (actors[index].getX() < x) {
            actors[index].setDirection(2);
        } else if (actors[index].getX() > x) {
            actors[index].setDirection(1);
        }
        actors[index].setState(2);
        switch (actors[index].getDirection()) {
            case 1:
                actors[index].setVx(-actors[index].getSpeedX());
                break;
            case 2:
                actors[index].setVx(actors[index].getSpeedX());
                return;
            default:
                break;
        }
    }

    /**
     * Only actors 17 and 18 can run; any other index releases the script at once.
     */
    public static void runActorTo(int index, int x, int speed) {
        game.holdCommand();
        if (actors[index] == null) {
            game.nextCommand();
            game.setWaitMode(0);
            return;
        }
        if (!actors[index].isVisible()) {
            game.nextCommand();
            game.setWaitMode(0);
            return;
        }
        switch (index) {
            case 17:
            case 18: {
                actors[index].runTargetX = x;
                actors[index].runSpeed = speed;
                actors[index].running = true;
                if (actors[index].getX() < x) {
                    actors[index].setDirection(2);
                } else if (actors[index].getX() > x) {
                    actors[index].setDirection(1);
                }
                actors[index].setState(14);
                switch (actors[index].getDirection()) {
                    case 1:
                        actors[index].setVx(-speed);
                        break;
                    case 2:
                        actors[index].setVx(speed);
                        return;
                    default:
                        break;
                }
                return;
            }
            default:
                game.nextCommand();
                game.setWaitMode(0);
                return;
        }
    }

    /**
     * Flags a retry and asks the world held by the game screen for the result state 8.
     */
    public static void requestRetry() {
        retryRequested = true;
        game.engine.changeState(8);
    }

    /**
     * Works like an exit marker but sets no save request.
     */
    public final void nextScene() {
        if (++levelInStage >= sceneCounts[levelIndex]) {
            levelInStage = 0;
            changeState(8);
            return;
        }
        enterScene(GameData.stageMap(levelIndex), GameData.stageScene(levelIndex) + levelInStage, 1);
    }

    /**
     * Jumps to any level and scene, starting at the marker with variant -1.
     */
    public final void gotoScene(int level, int scene) {
        levelIndex = level;
        levelInStage = scene;
        enterScene(GameData.stageMap(levelIndex), GameData.stageScene(levelIndex) + levelInStage, -1);
    }

    /**
     * Image numbers start at 1; 0 turns the banner off. The third argument is ignored.
     */
    public final void setBanner(int image, int bottom, int unused) {
        hasBottomBanner = bottom > 0;
        hasBanner = image > 0;
        bannerIndex = image - 1;
        if (!hasBanner) {
            return;
        }
        bannerX = 0;
        bannerY = 0;
        bannerHeight = GameMenuScreen.getSmallIcon(bannerIndex).getHeight();
    }

    /**
     * Uses text table 1 with a 1-based id.
     */
    public final void loadMenuText(int id) {
        menuBox.setText(GameData.getText(1, id - 1));
    }

    /**
     * Uses text table 2 with a 1-based id; the duration is passed through to the message box.
     */
    public final void showMessage(int id, int duration) {
        MessageBox.openMessage(GameData.getText(2, id - 1), duration);
    }

    public final void focusPlayer(boolean fixed) {
        setFocus(player, fixed);
    }

    public final void lockCamera() {
        setCamMode(0);
    }

    /**
     * Saves to slot 0, marks it as the slot to resume, and shows a confirmation message.
     */
    public final void autoSave() {
        Device.writeValue(0, 113, 3);
        save(0);
        MessageBox.openMessage("\u5df2\u81ea\u52a8\u5b58\u6863\uff01", -1);
    }

    /**
     * Script opcodes 41 and up (ScriptVm hands them to GameScreen.engine, which is this world), v
     * = operand values. 41 showDialog(id) · 42 showTip(id) · 43 openMenu(first,count,_) · 44
     * loadMenuText(id) · 45 showMessage(id,dur) · 46 setBanner(img,bottom,_) · 47 showBanner() · 48
     * walkPlayerTo(x,y) · 49 panCamera(x,y,step) · 50 moveActorTo(i,x,y) · 51 runActorTo(i,x,speed)
     * · 52 followActor(i,leader,off,pace) · 53 setActorVisible(i,b) · 54 setActorDirection(i,d) ·
     * 55 setActorGroup(i,g) · 56 wakeActor(i) · 57 spawnPickup(type,x,y) · 58
     * setScrollRange(start,len) · 59 focusPlayer(b) · 60 lockCamera() · 61 setTutorialMode(b) · 62
     * setWaitMode(m) · 63 autoSave() · 64 nextScene() · 65 gotoScene(level,scene) · 66
     * requestRetry() · 67 handleEvent(event,option) · 68 startTransition(1 or 3) · 69-71
     * setPlayerState/X/Y(v) · 72 setSceneIndex(i) · 73 setTimeOffset(t). Commands 41, 43, 45, 48-52 and
     * 68 hold the script until they finish, so they are written with the yield bit.
     */
    public final void dispatch(int command, int[] v) {
        switch (command) {
            case 41: showDialog(v[0]); return;
            case 42: showTip(v[0]); return;
            case 43: openMenu(v[0], v[1], v[2]); return;
            case 44: loadMenuText(v[0]); return;
            // The hold keeps the script on this command until the box closes, and handleInput then
            // releases it.
            case 45: game.holdCommand(); showMessage(v[0], v[1]); return;
            case 46: setBanner(v[0], v[1], v[2]); return;
            case 47: showBanner(); return;
            case 48: game.holdCommand(); walkPlayerTo(v[0], v[1]); return;
            case 49: game.holdCommand(); panCamera(v[0], v[1], v[2]); return;
            case 50: moveActorTo(v[0], v[1], v[2]); return;
            case 51: runActorTo(v[0], v[1], v[2]); return;
            case 52: followActor(v[0], v[1], v[2], v[3]); return;
            case 53: setActorVisible(v[0], v[1] != 0); return;
            case 54: setActorDirection(v[0], v[1]); return;
            case 55: setActorGroup(v[0], v[1]); return;
            case 56: wakeActor(v[0]); return;
            case 57: spawnPickup(v[0], v[1], v[2]); return;
            case 58: setScrollRange(v[0], v[1]); return;
            case 59: focusPlayer(v[0] != 0); return;
            case 60: lockCamera(); return;
            case 61: setTutorialMode(v[0] != 0); return;
            case 62: setWaitMode(v[0]); return;
            case 63: autoSave(); return;
            case 64: nextScene(); return;
            case 65: gotoScene(v[0], v[1]); return;
            case 66: requestRetry(); return;
            case 67: handleEvent(v[0], v[1]); return;
            // The transition releases the script once its timer passes 110.
            case 68: game.holdCommand(); startTransition((byte) v[0]); return;
            case 69: setPlayerState(v[0]); return;
            case 70: setPlayerX(v[0]); return;
            case 71: setPlayerY(v[0]); return;
            case 72: setSceneIndex(v[0]); return;
            case 73: setTimeOffset(v[0]); return;
            default: return;
        }
    }

    /**
     * Input while standing, checked in this order: ladders, down to duck, key 48 to throw, jump
     * keys (-1, 50, 49, 51), left and right to walk, and fire to save at a sign or shoot.
     */
    public final void inputStand(boolean skip) {
        if (skip) {
            return;
        }
        // Up on a ladder bottom or middle, or down on its top or middle, starts a climb (walk 3/4).
        int tile = MapManager.tileUnder(player, 0, 0);
        if ((game.isKeyDown(-1) || game.isKeyDown(50)) && (tile == 31 || tile == 33)) {
            walk(3);
            return;
        }
        if ((game.isKeyDown(-2) || game.isKeyDown(56)) && (tile == 32 || tile == 33)) {
            walk(4);
            return;
        }
        if (!game.isKeyDown(-2) && !game.isKeyDown(56)) {
            if (!game.isKeyDown(-5) && !game.isKeyDown(53)) {
                if (game.isKeyDown(48)) {
                    if (player.canThrow()) {
                        player.setState(player.attackState);
                        return;
                    }
                    if (!player.hasWaterBalls()) {
                        // When a throw is refused and hasWaterBalls is false, a message opens
                        // instead.
                        MessageBox.openMessage("\u6c34\u7403\u7528\u5b8c\u4e86", -1);
                    }
                    return;
                }
                if (!game.isKeyDown(-1) && !game.isKeyDown(50) && !game.isKeyDown(49) && !game.isKeyDown(51)) {
                    if (game.isKeyDown(-4) || game.isKeyDown(54) || game.isKeyDown(-3) || game.isKeyDown(52)) {
                        if (!game.isKeyDown(-4) && !game.isKeyDown(54)) {
                            walk(1);
                        } else if (!game.isKeyDown(-3) && !game.isKeyDown(52)) {
                            walk(2);
                            return;
                        }
                    }
                    return;
                }
                // A jump starts at vy -24. Key 49 jumps left and 51 right. With both held, the key
                // pressed last (Device.keyCode) decides, and a last press of -1 or 50 keeps the
                // jump vertical.
                player.setState(3);
                player.setVy(-24);
                if (game.isKeyDown(51)) {
                    if (game.isKeyDown(49)) {
                        if (Device.keyCode == 51) {
                            walk(2);
                            return;
                        }
                        if (Device.keyCode == 49) {
                            walk(1);
                            return;
                        }
                        if (Device.keyCode != -1 && Device.keyCode != 50) {
                            walk(player.getDirection());
                            return;
                        }
                    } else if (Device.keyCode != -1 && Device.keyCode != 50) {
                        walk(2);
                        return;
                    }
                } else if (game.isKeyDown(49) && Device.keyCode != -1 && Device.keyCode != 50) {
                    walk(1);
                }
                return;
            }
            // Tip 3: key 5 in front of a save sign saves the game.
            if (atSaveSign()) {
                autoSave();
                return;
            }
            if (player.canShoot()) {
                player.setState(player.attackState);
                return;
            }
            // When a shot is refused and hasSlingshot is false, a message opens instead.
            if (!player.hasSlingshot) {
                MessageBox.openMessage("\u672a\u83b7\u5f97\u5f39\u5f13", -1);
            }
            return;
        }
        // Down (-2 or 56) ducks.
        player.setState(8);
    }

    private static boolean atSaveSign() {
        for (int i = 0; markers != null && i < markers.length; i++) {
            if (markers[i] != null && (markers[i].kind == 21 || markers[i].kind == 22) && markers[i].hits(player)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Input while walking: the same keys as standing, without ladders, ducking or save signs. With
     * no direction key, or both, the player stands.
     */
    public final void inputWalk(boolean skip) {
        if (skip) {
            return;
        }
        if (!game.isKeyDown(-5) && !game.isKeyDown(53)) {
            if (game.isKeyDown(48)) {
                if (player.canThrow()) {
                    player.setState(player.attackState);
                    return;
                }
                if (!player.hasWaterBalls()) {
                    MessageBox.openMessage("\u6c34\u7403\u7528\u5b8c\u4e86", -1);
                }
                return;
            }
            if (!game.isKeyDown(-1) && !game.isKeyDown(50) && !game.isKeyDown(49) && !game.isKeyDown(51)) {
                if (!game.isKeyDown(-4) && !game.isKeyDown(54) && !game.isKeyDown(-3) && !game.isKeyDown(52)) {
                    player.setState(1);
                    return;
                }
                if (!game.isKeyDown(-4) && !game.isKeyDown(54)) {
                    walk(1);
                    return;
                }
                if (!game.isKeyDown(-3) && !game.isKeyDown(52)) {
                    walk(2);
                    return;
                }
                player.setState(1);
                return;
            }
            player.setState(3);
            player.setVy(-24);
            if (game.isKeyDown(51)) {
                if (game.isKeyDown(49)) {
                    if (Device.keyCode == 51) {
                        walk(2);
                        return;
                    }
                    if (Device.keyCode == 49) {
                        walk(1);
                        return;
                    }
                    if (Device.keyCode != -1 && Device.keyCode != 50) {
                        walk(player.getDirection());
                        return;
                    }
                } else if (Device.keyCode != -1 && Device.keyCode != 50) {
                    walk(2);
                    return;
                }
            } else if (game.isKeyDown(49) && Device.keyCode != -1 && Device.keyCode != 50) {
                walk(1);
            }
            return;
        }
        if (player.canShoot()) {
            player.setState(player.attackState);
            return;
        }
        if (!player.hasSlingshot) {
            MessageBox.openMessage("\u672a\u83b7\u5f97\u5f39\u5f13", -1);
        }
    }

    /**
     * Air input while rising. Throws and shots use the air form of the attack state, a single
     * direction key steers, and a fresh jump-key press can start a second jump.
     */
    public final void inputJump(boolean skip) {
        if (skip) {
            return;
        }
        if (!game.isKeyDown(-5) && !game.isKeyDown(53)) {
            if (game.isKeyDown(48)) {
                if (player.canThrow()) {
                    player.setState(Player.airState(player.attackState));
                    return;
                }
                if (!player.hasWaterBalls()) {
                    MessageBox.openMessage("\u6c34\u7403\u7528\u5b8c\u4e86", -1);
                }
                return;
            }
            if (game.isKeyDown(-4) || game.isKeyDown(54) || game.isKeyDown(-3) || game.isKeyDown(52)) {
                if (!game.isKeyDown(-4) && !game.isKeyDown(54)) {
                    walk(1);
                } else if (!game.isKeyDown(-3) && !game.isKeyDown(52)) {
                    walk(2);
                }
            }
            // A second jump needs vy at -15 or above, the last key a jump key, and jumpLocked
            // clear. It sets vy to -16 when falling and to 0 when still rising, and enters state
            // 4.
            if (player.getVy() < -15) {
                return;
            }
            if (Device.keyCode != -1 && Device.keyCode != 50 && Device.keyCode != 49 && Device.keyCode != 51 || player.jumpLocked) {
                return;
            }
            if (player.getVy() > 0) {
                player.setVy(-16);
            } else {
                player.setVy(0);
            }
            player.setState(4);
            if (Device.keyCode == 51) {
                walk(2);
                return;
            }
            if (Device.keyCode == 49) {
                walk(1);
            }
            return;
        }
        if (player.canShoot()) {
            player.setState(Player.airState(player.attackState));
            return;
        }
        if (!player.hasSlingshot) {
            MessageBox.openMessage("\u672a\u83b7\u5f97\u5f39\u5f13", -1);
        }
    }

    /**
     * Air input while falling: throws and shots in their air form and horizontal steering only; no
     * further jump.
     */
    public final void inputFall(boolean skip) {
        if (skip) {
            return;
        }
        if (!game.isKeyDown(-5) && !game.isKeyDown(53)) {
            if (game.isKeyDown(48)) {
                if (player.canThrow()) {
                    player.setState(Player.airState(player.attackState));
                    return;
                }
                if (!player.hasWaterBalls()) {
                    MessageBox.openMessage("\u6c34\u7403\u7528\u5b8c\u4e86", -1);
                }
                return;
            }
            if (game.isKeyDown(-4) || game.isKeyDown(54) || game.isKeyDown(-3) || game.isKeyDown(52)) {
                if (!game.isKeyDown(-4) && !game.isKeyDown(54)) {
                    walk(1);
                } else if (!game.isKeyDown(-3) && !game.isKeyDown(52)) {
                    walk(2);
                    return;
                }
            }
            return;
        }
        if (player.canShoot()) {
            player.setState(Player.airState(player.attackState));
            return;
        }
        if (!player.hasSlingshot) {
            MessageBox.openMessage("\u672a\u83b7\u5f97\u5f39\u5f13", -1);
        }
    }
}
