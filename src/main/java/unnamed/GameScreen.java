/*
 * Runs the whole game on one Canvas: run() loops at a target frame time, updates by top-level
 * state (1 logo, 2 menus, 3 play, 4 pending transition), repaints and waits for paint to set
 * frameDone. Transitions go through changeStateWith, which parks state at 4 so the next tick's
 * applyStateChange frees the old mode's resources and loads the new one, while screen picks the
 * page inside a mode. In play, tickGame moves pooled bullets, enemies, pickups and effects
 * allocated by loadLevelAt or loadBossLevel, then runs the hit checks. Key events go to the
 * purchase prompt first and then by state, and paint also polls purchases to grant unlocks. The
 * lock object keeps the loop, key handlers, paint and a background loader from seeing half-built
 * scenes or menu data.
 */
package unnamed;

import com.cq.FlyMeMidlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameScreen extends Canvas implements Runnable
{
    /**
     * Coin costs for store rows 0 to 4, read through menuCursor by exchangeItem and
     * buildExchangeText; row 4 charges nothing in exchangeItem and only sets a message.
     */
    public static final int[] prices = {10000, 10000, 20000, 20000, 50000};
    /**
     * Set by the constructor to the newest GameScreen; drawMenu reads frameTick through it.
     */
    public static GameScreen instance = null;
    /**
     * state selects the update, paint and key path (1 logo, 2 menu, 3 play, 4 transition) and
     * screen selects the page inside it. The constructor parks state at 4, and the first
     * applyStateChange installs state 1 with screen 10.
     */
    private byte state = -1;
    private byte screen = -1;
    /**
     * pendingState and pendingScreen hold the mode being left, nextState and nextScreen the one
     * being entered; -1 in both next fields means no change is queued, which applyStateChange
     * checks before doing anything.
     */
    private byte pendingState = -1;
    private byte pendingScreen = -1;
    private byte nextState = -1;
    private byte nextScreen = -1;
    /**
     * Cleared by stopRunning and quitGame; run() then leaves its loop, notifies the platform that
     * the midlet is destroyed and frees the music player.
     */
    private boolean running = true;
    private boolean paused = false;
    /**
     * Current stage 0 to 4, static and shared by all code; 4 is the boss chain, and advanceStage
     * and enterLevel throw a RuntimeException when it would pass 4.
     */
    public static byte stage = 0;
    /**
     * Counts loops through the game from the ending screen; handleGameKey adds one and loadMenu
     * resets it to 0.
     */
    public static byte round = 0;
    public SceneData level = null;
    public Actor scene = null;
    public Image background = null;
    /**
     * Frame counter advanced by run() and masked to 0..32767; it drives blinking (for example & 7
     * < 3), the white flash, the arrow bounce and the logo timing.
     */
    public short frameTick = 0;
    public StageData levelData = null;
    /**
     * Offset into levelData.payload of the next wave record; spawnNextWave moves it down 8 bytes
     * per wave and stops spawning once it is negative.
     */
    public short levelIndex = 0;
    /**
     * elapsedTicks value at which the next wave fires, the record's first byte times 30. Example:
     * a time byte of 4 fires at tick 120.
     */
    public long levelStartTick = 0L;
    public byte menuIndex = 0;
    public static Unit player = null;
    public Template profile = new Template();
    /**
     * Pools sized by the loader (32 enemies or 1 on the boss level, 256 enemy shots, 128 player
     * shots, 10 effects); slots are reused through their flags instead of being freed. Only the
     * first activeCount entries of activeEnemies are valid, and updateEnemies rebuilds them every
     * tick.
     */
    public Enemy[] enemies = null;
    public Bullet[] enemyBullets = null;
    public Bullet[] playerBullets = null;
    public SpriteAnimator[] effects = null;
    public Enemy[] activeEnemies = null;
    public short activeCount = 0;
    /**
     * images is a table of slots that draw code indexes directly; imageCache and imagePaths form
     * loadImage's path-keyed cache with imageCount entries filled, so several slots can share one
     * cached Image.
     */
    public Image[] images = new Image[45];
    public Image[] imageCache = new Image[45];
    public String[] imagePaths = new String[45];
    public byte imageCount = 0;
    public Pickup[] pickups = null;
    public BitmapFont numberRenderer = null;
    public BitmapFont bigNumberRenderer = null;
    /**
     * Score of the current run; a level load zeroes it only when resetScore is set, and savedScore
     * carries it across a stage reload.
     */
    public int score = 0;
    public static Random random = new Random();
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Scratch rectangles {x, y, width, height} shared by all hit checks; each check refills them,
     * so none keeps its value across calls.
     */
    public static int[] rectA = new int[4];
    public static int[] rectB = new int[4];
    public static int[] rectC = new int[4];
    /**
     * Countdown reused by several screens: the store message panel, the video hold, the wait after
     * a boss scene finishes and the delay before game over.
     */
    public short timer = 0;
    public AnimSprite videoScene = null;
    public byte menuCursor = 0;
    /**
     * Arrow highlight on the main menu: -1 left, 1 right, 0 none; set on key press in
     * handleMainMenuKey, cleared on release in handleMenuKeyRelease.
     */
    public byte menuDir = 0;
    /**
     * Target milliseconds per frame for run(); run() starts it at 66, and loadMenu sets 66 for the
     * video and 33 for the other menu screens.
     */
    private long frameDelay;
    public byte pauseCursor = 0;
    public int elapsedTicks = 0;
    public AnimSprite menuScene = null;
    /**
     * Lets the main menu cursor stop on row 1 (boss mode) in handleMenuKeyRelease; set when
     * purchase 6 is owned.
     */
    public boolean bossModeUnlocked = false;
    /**
     * Text shown in the store's message panel, set by exchangeItem.
     */
    public String message;
    /**
     * When true, releaseGame also drops the static player, so the next level load creates a fresh
     * Unit from the profile; the loaders clear it again.
     */
    public boolean dropPlayer = false;
    public static boolean musicOn;
    public Player music = null;
    /**
     * Whether drawLoading paints the loading message during a transition.
     */
    private boolean loading = false;
    public String[] helpText = null;
    public String[] storyText = null;
    public String[] endText = null;
    public String[] aircraftText = null;
    public String[] upgradeText = null;
    public String[] companyText = null;
    /**
     * Page count of the help text, computed when helpText is first wrapped; helpPage is clamped to
     * 0..helpPageCount-1 by the key handlers.
     */
    public short helpPageCount = 1;
    public short helpPage = 0;
    /**
     * Vertical offset of the tiled background, 0 to 208, advanced one pixel per tick by tickGame.
     */
    private short scrollY = 0;
    /**
     * When true, the next level load sets score to 0; advanceStage, enterLevel and the loop from
     * the ending clear it so the score carries over.
     */
    private boolean resetScore = true;
    /**
     * Index into storyLines and, in the boss chain, the /b<levelNo+1>.b scene file; loadLevelAt
     * copies stage into it.
     */
    private byte levelNo = 0;
    public Image endBackground = null;
    public boolean showStory = false;
    public byte storyIndex = 0;
    /**
     * Persistent records read here: coins, per-item purchase counts, the high score table and the
     * save slot.
     */
    private GameRecords records;
    public static int coins;
    private boolean ownsSaveLoad;
    public AppController purchases;
    /**
     * Set once a revive is granted, so paint offers it no more for this GameScreen.
     */
    private boolean reviveUsed = false;
    private byte savedScreen = 0;
    /**
     * Local copies of the purchase state: ownsAircraft1 and ownsAircraft2 unlock the extra
     * aircraft, ownsMidStages gates leaving stage 0 and ownsLastStage gates leaving stage 2.
     */
    private boolean ownsAircraft1 = false;
    private boolean ownsAircraft2 = false;
    private boolean ownsMidStages = false;
    private boolean ownsLastStage = false;
    /**
     * Score at the last advanceStage, written back by enterLevel when a stage is reloaded.
     */
    public static int savedScore;
    /**
     * Player values snapshotted after each store exchange for restoreExchange.
     */
    private byte savedLives = 0;
    private int savedMaxEnergy = 0;
    private int savedBombs = 0;
    /**
     * Selection in the save and load box: 0 save, 1 load.
     */
    private int storeChoice = 0;
    /**
     * True while the save and load box is shown over a paused game.
     */
    private boolean saveMode = false;
    /**
     * False when the store was opened from play with key 55, so leaving it reloads the current
     * stage instead of advancing; loadLevelAt and enterLevel set it back to true.
     */
    private boolean canExit = true;
    /**
     * Set at the end of a full paint; run() yields until it is true before timing the rest of the
     * frame.
     */
    public boolean frameDone = false;
    /**
     * Guards scene, level, menuScene and aircraftText between the loop, the key handlers, paint
     * and the boss loader thread.
     */
    public Object lock = new Object();
    /**
     * Playback position saved by pauseGame for resumeGame.
     */
    public long mediaPosition = 0L;
    /**
     * Name entry: nameCursor is the ranking row being edited (-1 for none), nameIndex the letter
     * position 0 to 2, nameChars the three letters and nameDone set once the entry is confirmed.
     */
    public byte nameCursor = -1;
    public byte nameIndex = -1;
    public boolean editingName = false;
    public char[] nameChars = new char[3];
    public boolean nameDone = true;
    /**
     * Screen that key -7 returns to from the ranking or the in-game help.
     */
    public int resumeScreen = 0;
    /**
     * Y position of the first line of the scrolling intro or ending text; 208 starts it just below
     * the 208-pixel-high screen.
     */
    public short scrollPos = 208;
    /**
     * Boss mode from the main menu sets it false and loading stage 0 sets it true; when the boss
     * chain ends, true leads to the ending and false to game over.
     */
    public boolean firstRun = true;
    /**
     * False while the background thread builds the next boss scene; updateState skips the boss
     * update until the thread sets it again.
     */
    public boolean gameActive = true;
    /**
     * Set by loadBossLevel and cleared by loadLevelAt.
     */
    public boolean bossRun = false;
    /**
     * Last value of isShown() seen by run(), used to detect hide and show changes.
     */
    public boolean visible = false;
    /**
     * Dialogue pages indexed [levelNo][storyIndex][line]; there are five groups, and drawStory
     * prints one page with 18 pixels between lines. Key -7 in play steps storyIndex through the
     * group for levelNo.
     */
    public String[][][] storyLines = {{{"\u603b\u90e8\uff1a\u547c\u53eb\u547c\u53eb\u3002"},
            {"\u6211\u65b9\uff1a\u8bf7\u8bf4\uff01"},
            {"\u603b\u90e8\uff1a\u8fd9\u662f\u88ab\u5bc4\u751f\u7684",
            "\u5730\u7403\u65b9\u9762\u79fb\u52a8\u8981\u585e\uff0c",
            "\u653b\u51fb\u529b\u5f3a\u5927\uff0c\u5916\u58f3\u8131"},
            {"\u843d\u4e4b\u540e\u624d\u662f\u771f\u6b63\u5f3a\u5927", "\u7684\u654c\u4eba\uff01"}},
            {{"\u603b\u90e8\uff1a\u8bf7\u8fdb\u884c\u673a\u4f53\u8bb0", "\u5f55\u3002"},
            {"\u6211\u65b9\uff1a\u51c6\u5907\u5b8c\u6bd5\u3002"},
            {"\u603b\u90e8\uff1a\u539f\u4e3a\u8d64\u9053\u73af\u81ea",
            "\u52a8\u9632\u5fa1\u4e3b\u7cfb\u7edf\u653b\u51fb\u5f62",
            "\u6001\uff0c\u7531\u4e8e\u611f\u67d3\u75c5\u6bd2\uff0c"},
            {"\u56e0\u6b64\u4e5f\u5c06\u5bf9\u4f60\u8fdb\u884c\u653b", "\u51fb\uff01"}},
            {{"\u603b\u90e8\uff1a\u8fd9\u662f\u524d\u54e8\u6218\u91cd",
            "\u706b\u529b\u6218\u8230\uff0c\u88ab\u4fb5\u5360\u540e",
            "\u673a\u68b0\u548c\u751f\u7269\u76f8\u878d\u5408\uff0c"},
            {"\u7834\u574f\u529b\u65e0\u6cd5\u4f30\u8ba1\uff01"},
            {"\u6211\u65b9\uff1a\u8a93\u6b7b\u5b8c\u6210\u4efb\u52a1\uff01"}},
            {{"\u603b\u90e8\uff1a\u8fd9\u662f\u76f8\u5f53\u4e8e\u6e38",
            "\u79bb\u661f\u7684\u6bcd\u7cfb\u5973\u738b\u8702\uff0c",
            "\u6d88\u706d\u5b83\uff0c\u6210\u4e3a\u5168\u4eba\u7c7b"}, {"\u7684\u82f1\u96c4\u5427\uff01"},
            {"\u6211\u65b9\uff1a\u662f\uff01"}}, {{"\u906d\u9047\u6218\u5f00\u59cb\uff01"}}};

    static {
        // Music starts off; the constructor replaces coins with the value from the records.
        musicOn = false;
        coins = 0;
    }

    /**
     * Stops playback; any exception, including one from a null player, is swallowed.
     */
    private void stopMusic() {
        try {
            this.music.stop();
        } catch (Exception e) {
        }
    }

    /**
     * Stops, deallocates and closes the player, then drops the reference; the exceptions are
     * swallowed, so a step that throws skips the rest.
     */
    private void releaseMusic() {
        try {
            this.music.stop();
            this.music.deallocate();
            this.music.close();
            this.music = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Empties the slot table as well as the cache, so every image slot must be reloaded through
     * loadImage after this call.
     */
    private void clearImageCache() {
        this.clearImages();
        
        for(int i = 0; i < this.imageCount; ++i) {
            this.imageCache[i] = null;
        }
        
        this.imageCount = 0;
        System.gc();
    }

    /**
     * Looks the path up linearly among the cached entries and loads it only on a miss, so repeated
     * paths share one Image. Example: the first "/b1.png" call stores it at index imageCount and
     * bumps the count; later calls find and return that entry. An IOException returns null and
     * adds nothing to the cache.
     */
    public final Image loadImage(String filename) {
        try {
            int index;
            
            for(index = 0; index < this.imageCount && !this.imagePaths[index].equals(filename); ++index) {
            }
            
            if (index >= this.imageCount) {
                index = this.imageCount;
                this.imageCache[this.imageCount] = Image.createImage(filename);
                this.imagePaths[this.imageCount] = filename;
                ++this.imageCount;
            }

            return this.imageCache[index];
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Queues the logo (state 1, screen 10) through changeState, so the first loop tick runs
     * applyStateChange and loads it.
     */
    public GameScreen(FlyMeMidlet midlet) {
        this.state = -1;
        this.screen = -1;
        this.changeState(1, 10);
        this.setFullScreenMode(true);
        this.ownsSaveLoad = false;
        instance = this;
        this.records = GameRecords.getInstance();
        // The records are loaded before coins is read from them.
        this.records.load();
        coins = this.records.data.getCoins(0);
        // Purchases already owned at startup are applied before the first paint, so their keys and
        // stage gates work at once; item 6 also opens boss mode on the main menu.
        this.purchases = new AppController(midlet);
        if (purchases.isBought(3, true)) { ownsAircraft1 = true; }
        if (purchases.isBought(4, true)) { ownsAircraft2 = true; }
        if (purchases.isBought(8, true)) { ownsSaveLoad = true; System.out.print(8); }
        if (purchases.isBought(6, true)) { ownsLastStage = true; this.bossModeUnlocked = true; }
        if (purchases.isBought(5, true)) { ownsMidStages = true; }
    }

    /**
     * When the purchase prompt draws, it owns the frame and nothing else is painted. frameDone is
     * also left unset in that case, so run() keeps waiting until a normal paint happens.
     */
    public final void paint(Graphics g) {
        if(this.purchases.drawOverlay(g)) return;
        
        // Each block below checks whether an item is bought and records locally that the matching
        // unlock was granted. The owns fields and the marks stop a grant from being handled twice.
        if (!ownsAircraft1 && this.purchases.getMark(3) == 0) {
            if (this.purchases.isBought(3, true)) {
                this.purchases.setMark(3, 1);
                ownsAircraft1 = true;
            }
        }

        if (!ownsAircraft2 && this.purchases.getMark(4) == 0) {
            if (this.purchases.isBought(4, true)) {
                this.purchases.setMark(4, 1);
                ownsAircraft2 = true;
            }
        }

        if (!ownsMidStages && this.purchases.getMark(5) == 0) {
            if (this.purchases.isBought(5, true)) {
                this.purchases.setMark(5, 1);
                ownsMidStages = true;
                // Granting item 5 advances straight to the next stage through advanceStage.
                this.advanceStage();
            }
        }

        if (!ownsLastStage && this.purchases.getMark(6) == 0) {
            if (this.purchases.isBought(6, true)) {
                this.purchases.setMark(6, 1);
                ownsLastStage = true;
                this.bossModeUnlocked = true;
                this.advanceStage();
            }
        }

        // On the aircraft select screen (24), the confirm key on a locked aircraft asks to buy its
        // unlock. The key is released so the menu code does not also see it.
        if (!ownsAircraft1 || !ownsAircraft2) {
            // Row 1 of the select screen is the first extra aircraft and row 2 the second;
            // handleSelectKey ignores confirm on either while it is locked, so only this purchase
            // request responds.
            if (this.screen == 24 && this.menuIndex == 1) {
                if (!ownsAircraft1) {
                    if (AppController.isKeyDown(AppController.confirmKey)) {
                        this.purchases.askToBuy(3);
                        AppController.releaseKey(AppController.confirmKey);
                    }
                }
            } else if (this.menuIndex == 2 && this.screen == 24 && !ownsAircraft2 && AppController.isKeyDown(AppController.confirmKey)) {
                this.purchases.askToBuy(4);
                AppController.releaseKey(AppController.confirmKey);
            }
        }
        
        // Screen 37 is the upgrade shop. Row 4 with the confirm key asks to buy item 9, which
        // then adds 20000 coins and saves the records.
        if (this.screen == 37) {
            if (this.menuCursor == 4) {
                if (AppController.isKeyDown(AppController.confirmKey)) {
                    this.purchases.askToBuy(9);
                    AppController.releaseKey(AppController.confirmKey);
                }
            }
            
            if (!ownsMidStages) {
                if (AppController.isKeyDown(AppController.backKey)) {
                    this.purchases.askToBuy(5);
                    AppController.releaseKey(AppController.backKey);
                }
            } else if (!ownsLastStage && stage == 2 && AppController.isKeyDown(AppController.backKey)) {
                this.purchases.askToBuy(6);
                AppController.releaseKey(AppController.backKey);
            }
            
            if (this.purchases.isBought(9, true)) {
                this.records.data.addCount(9);
                coins += 20000;
                System.out.println("+2000");
                this.records.data.save(true);
            }
            
            if (!ownsMidStages) {
                if (this.purchases.isBought(5, true)) {
                    ownsMidStages = true;
                }
            }
            
            if (ownsMidStages && !ownsLastStage && stage == 2) {
                if (this.purchases.isBought(6, true)) {
                    ownsLastStage = true;
                    this.bossModeUnlocked = true;
                }
            }
        }
    
        // In game (33 or 35), once the player is out of lives, flag 7 can revive the player a
        // single time per GameScreen: lives go back to 0 and play goes on.
        if (this.screen == 35 || this.screen == 33) {
            if (player.lives < 0 && !this.reviveUsed) {
                if (AppController.isKeyDown(AppController.confirmKey)) {
                    this.purchases.askToBuy(7);
                    AppController.releaseKey(AppController.confirmKey);
                }
    
                if (this.purchases.isBought(7, true)) {
                    this.reviveUsed = true;
                    // Lives go back to 0 and reset(true) puts the player back in play.
                    player.lives = 0;
                    player.reset(true);
                    System.out.println("+复活");
                }
            }
            
            if (!this.ownsSaveLoad) {
                if (AppController.isKeyDown(AppController.saveKey)) {
                    this.purchases.askToBuy(8);
                    AppController.releaseKey(AppController.saveKey);
                }
                
                if (this.purchases.getMark(8) == 0 && this.purchases.isBought(8, true)) {
                    this.purchases.setMark(8, 1);
                    this.ownsSaveLoad = true;
                }
            }
        }
        
        // State 4 shows the loading screen while applyStateChange runs on the next tick.
        switch (this.state) {
            case 1:
                this.drawLogo(g);
                break;
            case 2:
                this.drawMenu(g);
                break;
            case 3:
                this.drawState(g);
                break;
            case 4:
                this.drawLoading(g);
                break;
            default:
                break;
        }
    
        this.frameDone = true;
    }

    /**
     * Reuses the first finished animator with the effect sheet for this type; when all ten are
     * busy the effect is dropped.
     */
    public final void spawnEffect(byte type, short x, short y) {
        ImageEntry entry = this.levelData.effectEntries[type];

        for(int i = 0; i < this.effects.length; ++i) {
            SpriteAnimator effect;
            if ((effect = this.effects[i]).finished) {
                effect.setSheet(entry);
                effect.x = x;
                effect.y = y;
                return;
            }
        }
    }

    /**
     * Adds the finished scene's point value and starts the 90-tick timer that updateState counts
     * down on screen 35 before moving on.
     */
    public final void startCountdown() {
        this.timer = 90;
        this.score += this.scene.stage.points;
    }

    /**
     * Header byte 2 picks the explosion effect and byte 23 the score. For drops, the low byte of a
     * random int is below 85 in 85 of 256 cases, so about a third of drops are kind 0 and the rest
     * kind 1.
     */
    public final void onEnemyKilled(Enemy enemy) {
        this.spawnEffect((byte)enemy.transform.header[2], (short)enemy.motion.cursor.x.intPart(), (short)enemy.motion.cursor.y.intPart());
        this.score += enemy.transform.header[23];
        if (enemy.dropsItem) {
            int kind = (random.nextInt() & 255) < 85 ? 0 : 1;
            this.spawnPickup((short)enemy.motion.cursor.x.intPart(), (short)enemy.motion.cursor.y.intPart(), (byte)kind);
        }
    }

    /**
     * Restarts the shared 90-tick timer.
     */
    public final void resetTimer() {
        this.timer = 90;
    }

    /**
     * Four effects form a square offset by plus and minus 10 pixels around the player. Then a kind
     * 1 pickup is spawned and recentred on the player.
     */
    public final void spawnPlayerBurst() {
        this.timer = 90;
        this.spawnEffect((byte)2, (short)(player.posX.intPart() - 10), (short)(player.posY.intPart() - 10));
        this.spawnEffect((byte)2, (short)(player.posX.intPart() + 10), (short)(player.posY.intPart() - 10));
        this.spawnEffect((byte)2, (short)(player.posX.intPart() - 10), (short)(player.posY.intPart() + 10));
        this.spawnEffect((byte)2, (short)(player.posX.intPart() + 10), (short)(player.posY.intPart() + 10));
        Pickup pickup;
        if ((pickup = this.spawnPickup((short)0, (short)0, (short)1)) != null) {
            pickup.setCenter(player.getX(), player.getCenterY());
            pickup.reset();
        }
    
    }

    /**
     * Takes a free slot from playerBullets, the shots that checkEnemyHits and checkBossHits test
     * against enemies and the boss. Returns null when all 128 slots are in use.
     */
    public final Bullet fireBullet(Tile sprite, short x, short y, short damage, FixedNum vx, FixedNum vy) {
        for(int i = 0; i < this.playerBullets.length; ++i) {
            Bullet bullet;
            if (!(bullet = this.playerBullets[i]).inUse) {
                bullet.inUse = true;
                bullet.target = null;
                bullet.damage = damage;
                bullet.position.set(x, y);
                bullet.velocity.setXY(vx, vy);
                bullet.sprite = sprite;
                bullet.idle = false;
                bullet.active = true;
                return bullet;
            }
        }

        return null;
    }

    /**
     * Takes a free slot from enemyBullets, the shots that checkPlayerHits tests against the
     * player. When the pool of 256 is full, the shot is dropped.
     */
    public final void fireEnemyBullet(Tile sprite, short x, short y, short damage, FixedNum vx, FixedNum vy) {
        for(int i = 0; i < this.enemyBullets.length; ++i) {
            Bullet bullet;
            if (!(bullet = this.enemyBullets[i]).inUse) {
                bullet.inUse = true;
                bullet.target = null;
                bullet.damage = damage;
                bullet.position.set(x, y);
                bullet.velocity.setXY(vx, vy);
                bullet.sprite = sprite;
                bullet.active = false;
                if (bullet.sprite.info[9] == 1) {
                    bullet.active = false;
                    bullet.idle = false;
                }
                return;
            }
        }

    }

    /**
     * Reuses the first finished pickup. Kind 0 uses images 7 and 8; any other kind uses 9 and
     * 10. Returns null when every pickup is still running.
     */
    private Pickup spawnPickup(short x, short y, short kind) {
        Pickup pickup = null;
        
        for(int i = 0; i < this.pickups.length; ++i) {
            if (this.pickups[i].finished) {
                this.pickups[i].init(x, y, (byte)kind, kind == 0 ? this.images[7] : this.images[9], kind == 0 ? this.images[8] : this.images[10]);
                pickup = this.pickups[i];
                pickup.reset();
                break;
            }
        }

        return pickup;
    }

    /**
     * Rectangles are {x, y, w, h}; the strict comparisons mean edges that only touch do not
     * overlap. Example: {0,0,10,10} and {10,0,5,5} fail on 0 + 10 > 10, so the result is false.
     */
    public static boolean intersects(int[] first, int[] second) {
        return first[0] < second[0] + second[2] && first[0] + first[2] > second[0] && first[1] < second[1] + second[3] && first[1] + first[3] > second[1] ? true : false;
    }

    /**
     * Timer 30 shows the message panel in drawState and holds off store keys until paint has
     * counted it down. Each row checks its cap first, then coins, and coins leave only on success.
     * Example: row 2 with 25000 coins and 3 lives: 3 + 1 < 8, so lives become 4 and coins 5000.
     */
    private void exchangeItem() {
        this.timer = 30;
        int price = prices[this.menuCursor];
        
        switch (this.menuCursor) {
            case 0:
                if (player.getMaxEnergy() < 8 && coins >= price) {
                    player.setMaxEnergy(player.getMaxEnergy() + 1);
                    this.message = "兑换成功！";
                    coins -= price;
                } else if (player.getMaxEnergy() >= 8) {
                    this.message = "无法兑换，已到最大值。";
                } else if (this.menuCursor != 4 && coins < price) {
                    this.message = "无法兑换，金币不足。";
                }
                break;
            case 1: {
                int maxBombs;
                if ((maxBombs = player.getMaxBombs()) < 9 && coins >= price) {
                    this.message = "兑换成功！";
                    coins -= price;
                    // Bomb capacity is kept per aircraft in profile bytes from 37 on, chosen by
                    // counters[4].
                    byte slot = player.counters[4];
                    ++this.profile.bytes[37 + slot];
                } else if (maxBombs >= 9) {
                    this.message = "无法兑换，已到最大雷数。";
                } else if (coins < price) {
                    this.message = "无法兑换，金币不足。";
                }
                break;
            }
            case 2:
                // The cap is lives + 1 < 8, so lives reach at most 7 here.
                if (player.lives + 1 < 8 && coins >= price) {
                    ++player.lives;
                    this.message = "兑换成功！";
                    coins -= price;
                } else if (player.lives + 1 >= 8) {
                    this.message = "无法兑换，已到最大值。";
                } else if (coins < price) {
                    this.message = "无法兑换，金币不足。";
                }
                break;
            case 3:
                // Fire power level counters[2] goes up to 2, and counters[3] is set to 1 with each
                // step.
                if (player.counters[2] < 2 && coins >= price) {
                    ++player.counters[2];
                    player.counters[3] = 1;
                    this.message = "兑换成功！";
                    coins -= price;
                } else if (player.counters[2] >= 2) {
                    this.message = "无法兑换，已到最大值。";
                } else if (coins < price) {
                    this.message = "无法兑换，金币不足。";
                }
                break;
            case 4:
                this.message = "等待发送";
                break;
            default:
                break;
        }

        // The snapshot is taken after every exchange, successful or not, so restoreExchange
        // returns to the state after the last one.
        this.savedLives = player.lives;
        this.savedMaxEnergy = player.getMaxEnergy();
        this.savedBombs = this.profile.bytes[37 + player.counters[4]];
    }

    /**
     * Writes the last exchange snapshot back into the player and the profile's bomb byte.
     */
    private void restoreExchange() {
        player.lives = this.savedLives;
        player.setMaxEnergy(this.savedMaxEnergy);
        this.profile.bytes[37 + player.counters[4]] = (byte)this.savedBombs;
    }

    /**
     * The boss's hidden plane lives in enemy slot 0, taken from stage entry 0 with frame -2. Its
     * hitFlag keeps it out of drawEnemies, updateEnemies and findTargetEnemy when the duration
     * check applies.
     */
    private void spawnBossPlane() {
        Enemy plane = this.enemies[0];
        plane.init(this.levelData.entries[0], (short)-2);
        // The plane's position is made relative to the scene's mover cursor by adding it after
        // init.
        plane.motion.cursor.add(this.scene.mover.cursor);
        plane.dropsItem = false;
        plane.hitFlag = true;
        this.scene.owner = plane;
    }

    /**
     * Spawns count enemies along a line, each dx and dy from the last. Example: count 3 from (10,
     * 0) with dx 20 and dy 0 places them at x 10, 30 and 50. If the pool is full, spawnEnemy
     * returns null and those enemies are skipped.
     */
    private void spawnEnemyGroup(short type, short count, short dx, short dy, short frame, short x, short y, boolean dropsItem) {
        short spawnX = x;
        short spawnY = y;
        
        for(int i = 0; i < count; ++i) {
            this.spawnEnemy(type, spawnX, spawnY, frame, dropsItem);
            spawnX += dx;
            spawnY += dy;
        }

    }

    /**
     * Takes the first dead slot; hitFlag is cleared so the enemy is drawn, updated and hit-tested
     * from the next tick. Returns null when every slot is alive.
     */
    private Enemy spawnEnemy(short type, short x, short y, short frame, boolean dropsItem) {
        for(int i = 0; i < this.enemies.length; ++i) {
            Enemy enemy;
            if (!(enemy = this.enemies[i]).alive) {
                enemy.init(this.levelData.entries[type], frame);
                enemy.motion.cursor.set(x, y);
                enemy.dropsItem = dropsItem;
                enemy.hitFlag = false;
                return enemy;
            }
        }       

        return null;
    }

    /**
     * Each in-use player shot overlapping the enemy hurts it, is released and adds info[11] as an
     * unsigned byte to the score; its effect spawns 47 pixels above the shot. The alive check
     * stops later shots from hitting once the enemy has died.
     */
    private void checkEnemyHits(Enemy enemy) {
        enemy.getBounds(rectA);
    
        for(int i = 0; i < this.playerBullets.length; ++i) {
            Bullet bullet;
            if ((bullet = this.playerBullets[i]).inUse && enemy.alive) {
                bullet.getBounds(rectB);
                if (intersects(rectA, rectB)) {
                    enemy.takeDamage(bullet.damage);
                    bullet.release();
                    this.score += bullet.sprite.info[11] & 255;
                    this.spawnEffect(bullet.sprite.info[10], (short)bullet.position.x.intPart(), (short)(bullet.position.y.intPart() - 47));
                }
            }
        }
    
        // The bomb area hurts the enemy by the player's contact damage on every tick the two
        // overlap.
        boolean bombing = player.getBombArea(rectB);
        if (enemy.alive && bombing && intersects(rectA, rectB)) {
            enemy.takeDamage(player.contactDamage);
        }

    }

    /**
     * Picks the newest active enemy, walking back toward index 0 while the candidate is lower on
     * screen than 20 pixels above the player. Example: player y 150 and active enemies at y 50,
     * 160 and 170 (indices 0 to 2): 170 and 160 exceed 130, so the walk ends at index 0 and
     * returns the enemy at y 50. Index 0 is returned even when it is below that line too.
     */
    public final Enemy findTargetEnemy() {
        if (this.activeCount > 0) {
            int index = this.activeCount - 1;
            Enemy target = this.activeEnemies[index];

            // The pre-decrement steps before reading, down to index 0, so it never reads before the
            // array.
            while (target.motion.cursor.y.intPart() > player.posY.intPart() - 20 && index > 0) {
                target = this.activeEnemies[--index];
            }
    
            if (this.elapsedTicks < this.levelData.duration && target.hitFlag) {
                return null;
            }
    
            return target;
        } else {
            return null;
        }
    }

    private void clearImages() {
        for(int i = 0; i < this.images.length; ++i) {
            this.images[i] = null;
        }

    }

    /**
     * Frees game-mode objects. Player is kept unless dropPlayer is set, which lets a stage change
     * carry lives and upgrades over.
     */
    private void releaseGame() {
        System.gc();
        this.scene = null;
        this.level = null;
        System.gc();
        this.background = null;
        if (this.dropPlayer) {
            player = null;
        }

        this.enemyBullets = null;
        this.enemies = null;
        this.playerBullets = null;
        this.levelData = null;
        this.effects = null;
        this.activeEnemies = null;
        this.pickups = null;
        this.clearImageCache();
        this.endBackground = null;
        this.upgradeText = null;
        this.numberRenderer = null;
        this.bigNumberRenderer = null;
        System.gc();
    }

    private void releaseLogo() {
        this.clearImageCache();
        System.gc();
    }

    private void releaseMenu() {
        this.videoScene = null;
        this.storyText = null;
        this.companyText = null;
        this.aircraftText = null;
        this.clearImageCache();
        this.menuScene = null;
        this.helpText = null;
    }

    /**
     * Like loadLevelAt but with one enemy slot, one pickup and numbered player shot slots, using
     * /c4.b under a fixed name. Only stage entry 0 is kept, the scene comes from /b<levelNo+1>.b
     * and play starts on screen 35 with the dialogue shown. IOException is swallowed, and the
     * shown callers ignore the return value.
     */
    private int loadBossLevel() {
        try {
            this.enemies = new Enemy[1];
            this.enemyBullets = new Bullet[256];
            this.playerBullets = new Bullet[128];
            this.effects = new SpriteAnimator[10];
            this.activeEnemies = new Enemy[1];
            this.activeCount = 0;
            
            int i;
            for(i = 0; i < 1; ++i) {
                this.enemies[i] = new Enemy();
            }

            for(i = 0; i < this.enemyBullets.length; ++i) {
                this.enemyBullets[i] = new Bullet();
                this.enemyBullets[i].slot = (short)i;
            }

            for(i = 0; i < this.playerBullets.length; ++i) {
                this.playerBullets[i] = new Bullet();
                this.playerBullets[i].slot = (short)i;
            }

            this.levelData = new StageData();
            this.levelData.load(this.getClass().getResourceAsStream("/c4.b"));
            this.levelData.name = "特别关：Boss大战";
            // A duration of 5 ticks lets findTargetEnemy return the hidden plane after the first
            // five ticks.
            this.levelData.duration = 5L;

            // Only entry 0 is kept. That is the boss plane's template, which spawnBossPlane
            // needs.
            for(i = 1; i < this.levelData.entries.length; ++i) {
                this.levelData.entries[i] = null;
            }

            this.background = loadImage(this.levelData.backgroundPath);
            Unit unit;
            boolean created;
            if (player == null) {
                player = new Unit();
                this.profile.load();
                player.spawn(this.profile);
                unit = player;
                created = true;
            } else {
                unit = player;
                created = false;
            }

            unit.reset(created);

            for(i = 0; i < this.effects.length; ++i) {
                this.effects[i] = new SpriteAnimator();
            }

            this.images[1] = this.loadImage("/b1.png");
            this.images[2] = this.loadImage("/num.png");
            this.images[4] = this.loadImage("/dot_2.png");
            this.images[5] = this.loadImage("/dot.png");
            this.images[7] = this.loadImage("/b1.png");
            this.images[8] = this.loadImage("/b1.png");
            this.images[9] = this.loadImage("/p1.png");
            this.images[10] = this.loadImage("/p1.png");
            this.images[15] = this.loadImage("/back.png");
            this.images[18] = this.loadImage("/ud_arr.png");
            this.images[20] = this.loadImage("/me.png");
            this.numberRenderer = new BitmapFont();
            this.numberRenderer.setGlyphs("0123456789/", 8, 8, 1, this.loadImage("/num.png"));
            this.pickups = new Pickup[1];

            for(i = 0; i < this.pickups.length; ++i) {
                this.pickups[i] = new Pickup();
            }

            this.level = new SceneData();
            this.level.load(this.getClass().getResourceAsStream("/b" + (this.levelNo + 1) + ".b"));
            this.scene = new Actor();
            this.scene.enter(this.level, (byte)0);
            this.spawnBossPlane();
        } catch (IOException e) {
        }

        // Waves are read from the record at getPayloadSize() backward; the first fires at its time
        // byte times 30 ticks.
        this.levelIndex = (short)this.levelData.getPayloadSize();
        this.levelStartTick = this.levelData.payload[this.levelIndex] * 30;
        this.screen = 35;
        this.pauseCursor = 0;
        this.paused = false;
        this.elapsedTicks = 0;
        if (this.resetScore) {
            this.score = 0;
        }

        // Enemy spawn countdown shared by all Enemy instances. tickGame decrements it every tick.
        Enemy.spawnDelay = 300;
        this.dropPlayer = false;
        this.storyIndex = 0;
        this.showStory = true;
        this.bossRun = true;
        return 100;
    }

    /**
     * Loads the first logo image and switches music off.
     */
    private void loadLogo() {
        this.images[0] = this.loadImage("/logo1.png");
        musicOn = false;
    }

    /**
     * Stage and round reset on any menu entry. Screen 20 builds the video animation with a 30-tick
     * hold and 66 ms frames; any other screen loads the aircraft profile for menuIndex 0, its
     * preview animation and the menu images, with 33 ms frames.
     */
    private void loadMenu(byte target) {
        stage = 0;
        round = 0;
        switch (target) {
            case 20:
                this.videoScene = new AnimSprite();
                this.videoScene.load(this.getClass().getResourceAsStream("/video.b"));
                this.videoScene.sheet = this.loadImage("/video.png");
                this.timer = 30;
                this.videoScene.x = 88;
                this.videoScene.y = 104;
                this.videoScene.setSequence((byte)0);
                this.frameDelay = 66L;
                break;
            default:
                try {
                    InputStream input = this.getClass().getResourceAsStream("/g.b");
                    // menuIndex is reset to 0 before loadAll so the first aircraft is selected.
                    this.menuIndex = 0;
                    this.profile.loadAll(input, this.menuIndex);
                    this.menuScene = null;
                    System.gc();
                    this.menuScene = new AnimSprite();
                    this.menuScene.load(this.getClass().getResourceAsStream(this.profile.previewDataPath));
                    this.menuScene.sheet = this.loadImage(this.profile.previewImagePath);
                    this.images[0] = this.loadImage("/psel.png");
                    this.images[1] = this.loadImage("/dot.png");
                    this.images[2] = this.loadImage("/dir.png");
                    this.images[7] = this.loadImage("/m_lr.png");
                    this.images[4] = this.loadImage("/m.png");
                    this.images[5] = this.loadImage("/m_menu.png");
                    this.images[6] = this.loadImage("/m_panel.png");
                    this.images[9] = this.loadImage("/back.png");
                    this.images[10] = this.loadImage("/soundonoff.png");
                    this.images[12] = this.loadImage("/controls.png");
                } catch (IOException e) {
                }
    
                this.frameDelay = 33L;
                break;
        }
        
        this.menuCursor = 0;
    }

    /**
     * Reloads profile data and the preview animation for menuIndex after the aircraft changes. The
     * caller holds lock so paint never draws a half-built menuScene or aircraftText.
     */
    private void reloadMenuScene() {
        try {
            InputStream inputStream = this.getClass().getResourceAsStream("/g.b");
            this.profile.loadAll(inputStream, this.menuIndex);
            this.menuScene = null;
            System.gc();
            this.menuScene = new AnimSprite();
            this.menuScene.load(this.getClass().getResourceAsStream(this.profile.previewDataPath));
            this.menuScene.sheet = this.loadImage(this.profile.previewImagePath);
            this.aircraftText = null;
            System.gc();
            this.aircraftText = wrapText(this.profile.description, 139, 54, font);
        } catch (Exception e) {
        }

    }

    /**
     * Key -7 returns to the main menu. Confirm keys go to the controls screen 29 with a fresh
     * score, except on a locked aircraft. Keys 54 and 52 (or -4 and -3) cycle menuIndex over 0..2
     * with wrapping, e.g. 2 + 1 becomes 0, then reload the preview under lock.
     */
    private void handleSelectKey(int keyCode) {
        switch (keyCode) {
            case -7:
                this.screen = 23;
                return;
            case -6:
            case -5:
            case 53:
                if (!ownsAircraft1 && this.menuIndex == 1) {
                    return;
                }
    
                if (!ownsAircraft2 && this.menuIndex == 2) {
                    return;
                }
    
                this.resetScore = true;
                this.screen = 29;
                return;
            case -4:
            case 54:
                this.menuIndex++;
                this.menuIndex = wrapByte((byte)0, this.menuIndex, (byte)2);
                synchronized(this.lock) {
                    this.reloadMenuScene();
                }
                return;
            case -3:
            case 52:
                this.menuIndex--;
                this.menuIndex = wrapByte((byte)0, this.menuIndex, (byte)2);
                synchronized(this.lock) {
                    this.reloadMenuScene();
                }
                return;
            default:
                return;
        }
    }

    /**
     * Main menu keys: confirm acts on menuCursor, left and right only set the arrow highlight. The
     * cursor itself moves on key release in handleMenuKeyRelease.
     */
    private void handleMainMenuKey(int keyCode) {
        switch (keyCode) {
            case -6:
            case -5:
            case 53:
                if (this.menuCursor == 0) {
                    stage = 0;
                    this.screen = 24;
                    return;
                } 
                
                if (this.menuCursor == 1) {
                    stage = 4;
                    // Boss mode starts at stage 4 with firstRun false, so the boss chain ends on
                    // game over instead of the ending.
                    this.firstRun = false;
                    this.screen = 24;
                    return;
                } 
                
                if (this.menuCursor == 2) {
                    musicOn = !musicOn;
                    return;
                } 
                
                if (this.menuCursor == 3) {
                    // Rank -1 opens the ranking read-only; key -7 then returns to screen 23.
                    this.startNameEntry((byte)-1, 2, 23);
                    this.screen = 27;
                    return;
                } 
                
                if (this.menuCursor == 4) {
                    this.screen = 21;
                    return;
                } 
                
                if (this.menuCursor == 5) {
                    this.screen = 25;
                    return;
                }
                
                if (this.menuCursor == 6) {
                    this.quitGame();
                }
                break;
            case -4:
            case 54:
                this.menuDir = 1;
                return;
            case -3:
            case 52:
                this.menuDir = -1;
                return;
            default:
                break;
        }

    }

    /**
     * Key -6 skips the scrolling intro and goes to the video (screen 20) with the loading message.
     */
    private void handleIntroKey(int keyCode) {
        switch (keyCode) {
            case -6:
                this.changeStateWith(2, 20, true);
                break;
            default:
                break;
        }
    }

    /**
     * The cursor moves on release over rows 0 to 6, stepping past row 2 and, while boss mode is
     * locked, row 1; past either end it wraps. Example: cursor 3 and a left release give 2, skip
     * to 1, and with boss mode locked 0. From 0 a right release gives 1, then 2, then 3 when
     * locked.
     */
    private void handleMenuKeyRelease(int keyCode) {
        switch (this.screen) {
            case 23:
                if (keyCode == -3 || keyCode == 52) {
                    this.menuDir = 0;
                    this.menuCursor--;
                    if (this.menuCursor == 2) {
                        this.menuCursor--;
                    }
                    if(this.menuCursor == 1) {
                        if(!this.bossModeUnlocked) {
                            this.menuCursor--;
                        }
                    }
                } else if (keyCode == -4 || keyCode == 54) {
                    this.menuDir = 0;
                    this.menuCursor++;
                    if(this.menuCursor == 1) {
                        if(!this.bossModeUnlocked) {
                            this.menuCursor++;
                        }
                    }
                    if(this.menuCursor == 2) {
                        this.menuCursor++;
                    }
                } else {
                    break;
                }

                this.menuCursor = wrapByte((byte)0, this.menuCursor, (byte)6);
                break;
            default:
                break;
        } 
    }

    /**
     * Wraps the info text once at 158 pixels and draws it in 18-pixel rows from y 10.
     */
    private void drawCompany(Graphics g) {
        g.setFont(font);
        g.setColor(0xFFFFFF);
        if (this.companyText == null) {
            this.companyText = wrapText("发行公司:示例发行商\n客服电话:000-00000000\n客服邮箱:support@example.com\n开发商:示例工作室-荣誉出品", 158, 0, font);
        }

        for(int i = 0; i < this.companyText.length; ++i) {
            g.drawString(this.companyText[i], 10, 10 + i*18, Graphics.TOP | Graphics.LEFT);
        }

    }

    private void drawEffects(Graphics g) {
        for(int i = 0; i < this.effects.length; ++i) {
            if (!this.effects[i].finished) {
                this.effects[i].draw(g);
            }
        }

    }

    /**
     * Enemy shots are anchored by their top edge and player shots by their bottom edge, both
     * centred on x.
     */
    private void drawBullets(Graphics g) {
        int i;

        for(i = 0; i < this.enemyBullets.length; ++i) {
            Bullet b;
            if ((b = this.enemyBullets[i]).inUse) {
                b.draw(g, Graphics.TOP | Graphics.HCENTER);
            }
        }

        for(i = 0; i < this.playerBullets.length; ++i) {
            Bullet e;
            if ((e = this.playerBullets[i]).inUse) {
                e.draw(g, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }

    }

    /**
     * Enemies with hitFlag set stay hidden even while alive.
     */
    private void drawEnemies(Graphics g) {
        for(int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i] != null && this.enemies[i].alive && !this.enemies[i].hitFlag) {
                this.enemies[i].render(g);
            }
        }

    }

    /**
     * Lazily wraps the ending text, then scrolls it up one pixel per paint from scrollPos. Unlike
     * drawIntro, scrolling stops at minScroll, the negative height of all lines, so the text comes
     * to rest above the screen. The clip leaves a bottom bar one text line high for the two key
     * labels drawn after it.
     */
    private void drawEnding(Graphics g) {
        String closing = " -= 完 =-";
        if (this.endText == null) {
            this.endText = wrapText("\u6e38\u79bb\u661f\u8131\u58f3\u4f53\u62e5\u6709\u5f3a\u5927\u7684\u529b\u91cf\uff0c\u5374\u6781\u5176\u60e8\u70c8\u7684\u8f93\u5728\u4e86\u5b83\u4eec\u8ba4\u4e3a\u5351\u8d31\u548c\u5f31\u5c0f\u7684\u4e24\u4e2a\u79cd\u65cf\u624b\u4e0a\uff0c\u4e0d\u5f97\u4e0d\u9000\u51fa\u4e86\u592a\u9633\u7cfb\u3002\u4f46\u8fd9\u6b21\u7684\u4ee3\u4ef7\u5e76\u6ca1\u6709\u8ba9\u4ed6\u4eec\u7684\u91ce\u5fc3\u6d88\u9000\uff0c\u540c\u4f34\u5012\u5730\u7684\u5c38\u4f53\u8fc5\u901f\u878d\u5408\u4eff\u4f5b\u632b\u9aa8\u626c\u7070\uff0c\u4e5f\u4e0d\u80fd\u7184\u706d\u5b83\u4eec\u5fc3\u4e2d\u7684\u6218\u706b\uff0c\u6c38\u4e0d\u505c\u606f\u7684\u7eb7\u4e89\u4e4b\u5730\u554a\uff0c\u4ee4\u4eba\u60b2\u4f24\u2026\u2026\n \n \u606d\u559c\u60a8\u987a\u5229\u901a\u5173\uff01\u6309\u53f3\u8f6f\u952e\u5c06\u7ed3\u675f\u6e38\u620f\u8fdb\u5165\u9ad8\u624b\u6392\u884c\u699c\u3002\u8981\u5411\u5b87\u5b99\u65b0\u7eaa\u5f55\u53d1\u8d77\u51b2\u51fb\u5417\uff1f\u6309\u5de6\u8f6f\u952e\u53ef\u7ee7\u7eed\u5faa\u73af\u6e38\u620f\uff0c\u795d\u60a8\u6e38\u620f\u6109\u5feb\uff01", 139, 0, font);
        }

        --this.scrollPos;
        if (this.endBackground == null) {
            this.endBackground = this.loadImage("/end_bg.png");
        }

        g.drawImage(this.endBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setFont(font);
        int lineHeight = font.getHeight() + 2;
        short minScroll = (short)(-(font.getHeight() + 2) * this.endText.length);
        if (this.scrollPos < minScroll) {
            this.scrollPos = minScroll;
        }

        g.setClip(0, 0, 176, 208 - font.getHeight() - 2);
        g.setColor(16777215);

        // Every line starts at the x that centres the first line.
        int left = (176 - font.stringWidth(this.endText[0])) / 2;

        int line;
        for(line = 0; line < this.endText.length; ++line) {
            drawShadowedText(g, this.endText[line], left, this.scrollPos + lineHeight * line, 16777215, 0, Graphics.TOP | Graphics.LEFT);
        }

        // The closing line sits six rows below the last text line.
        drawShadowedText(g, closing, 88, this.scrollPos + lineHeight * (line + 6), 16777215, 0, Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, 0, 176, 208);
        g.drawString("继续游戏", 2, 206, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("进入排行", 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void drawPickups(Graphics g) {
        for(int i = 0; i < this.pickups.length; ++i) {
            if (!this.pickups[i].finished) {
                this.pickups[i].draw(g);
            }
        }

    }

    private static void drawShadowedText(Graphics g, String text, int x, int y, int textColor, int outlineColor, int align) {
        g.setColor(outlineColor);
        g.drawString(text, x + 1, y + 1, align);
        g.setColor(textColor);
        g.drawString(text, x, y, align);
    }

    private static void drawBorderedText(Graphics graphics, String text, int x, int y, int mainColor, int borderColor, int align) {
        graphics.setColor(borderColor);
        graphics.setFont(font);
        graphics.drawString(text, x - 1, y - 1, align);
        graphics.drawString(text, x - 1, y + 1, align);
        graphics.drawString(text, x + 1, y - 1, align);
        graphics.drawString(text, x + 1, y + 1, align);
        graphics.setColor(mainColor);
        graphics.drawString(text, x, y, align);
    }

    /**
     * Draws two copies of the background 208 pixels apart, so as scrollY runs from 0 to 208 the
     * screen stays covered. The rest is painted back to front: enemies, boss scene, pickups,
     * effects, shots, player, HUD, then the dialogue, name banner and pause or save overlays.
     */
    private void drawGame(Graphics g) {
        g.drawImage(this.background, 0, this.scrollY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.background, 0, this.scrollY - 208, Graphics.TOP | Graphics.LEFT);
        // White flash every fourth frame while template byte 109 is 1 and its layer isn't dirty,
        // but not while paused or in dialogue.
        if (player.template.bytes[109] == 1 && !player.template.layer.dirty && (this.frameTick & 3) == 0 && !this.paused && !this.showStory) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 176, 208);
        }
    
        if (this.screen == 33 || this.screen == 35) {
            this.drawEnemies(g);
        }
    
        // The boss scene is drawn only on screen 35 and only while its data exists and it isn't
        // finished; the loader thread nulls level and scene before rebuilding them.
        if (this.screen == 35 && this.scene != null && this.level != null && !this.scene.finished) {
            this.scene.draw(g);
        }
    
        this.drawPickups(g);
        this.drawEffects(g);
        this.drawBullets(g);
        if (player.lives >= 0) {
            player.render(g);
        }
    
        this.drawHud(g);
        if (this.showStory) {
            this.drawStory(g);
        }
    
        // The stage name shows for the first 90 unpaused ticks.
        if (this.elapsedTicks < 90) {
            g.setClip(0, 0, 176, 208);
            g.setColor(16768028);
            g.drawString(this.levelData.name, 88, 104, Graphics.TOP | Graphics.HCENTER);
        }
    
        if (this.paused && !this.saveMode) {
            this.drawPauseMenu(g);
        }
    
        if (this.saveMode) {
            this.drawSaveLoad(g);
        }
    
    }

    private static void drawFrame(Graphics graphics) {
        graphics.setColor(554377);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(1680831);
        graphics.fillRect(5, 5, 166, 198);
    }

    /**
     * Paints play-mode screens: 33 and 35 the field, 34 the points panel over the still-running
     * field, 36 game over, 37 the store, 38 the ranking, 39 help and 40 the ending.
     */
    private void drawState(Graphics g) {
        switch (this.screen) {
            case 33:
                this.drawGame(g);
                break;
            case 34: {
                this.drawGame(g);
                g.setClip(0, 0, 176, 208);
                g.setFont(font);
                g.setColor(554377);
                g.fillRect(6, 73, 164, 62);
                g.setColor(76843);
                g.fillRect(9, 76, 158, 56);
                g.setColor(0);
                int barHeight = font.getHeight() + 2 + 4;
                g.fillRect(0, 208 - barHeight, 176, barHeight);
                g.setColor(0xFFFFFF);
                g.drawString("机体升级中心", 2, 208 - barHeight + 2, Graphics.TOP | Graphics.LEFT);
                g.drawString("下一关", 174, 208 - barHeight + 2, Graphics.TOP | Graphics.RIGHT);
                g.drawString("积分：" + this.score, 88, 96, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            case 35:
                this.drawGame(g);
                break;
            case 36:
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                if(endBackground == null) {
                    this.endBackground = this.loadImage("/gameover.png");
                }
                g.drawImage(this.endBackground, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
                if(this.bigNumberRenderer == null) {
                    this.bigNumberRenderer = new BitmapFont();
                    this.bigNumberRenderer.setGlyphs("0123456789/", 16, 25, -1, this.loadImage("/num_big.png"));
                }

                // The score blinks, shown on 5 of every 7 frames.
                if (this.frameTick % 7 < 5) {
                    this.bigNumberRenderer.drawNumber(this.score, 79, 80);
                }
                break;
            case 37: {
                g.drawImage(this.images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setFont(font);
                // Captions for the five store rows; the selected row is drawn red (0xFF0000), the
                // rest white.
                String[] items = new String[]{"血量上限", "炸弹上限", "生命上限", "火力升级", "更多金币"};

                for(int i = 0; i < 5; ++i) {
                    int color;
                    if (i == this.menuCursor) {
                        color = 16711680;
                    } else {
                        color = 16777215;
                    }

                    g.setColor(color);
                    g.drawString(items[i], 16, 35 + 20 * i, Graphics.TOP | Graphics.LEFT);
                }

                this.drawStats(g);
                g.setColor(16777215);
                g.drawString("金币：", 94, 95, Graphics.TOP | Graphics.LEFT);
                g.drawString(String.valueOf(coins), 94, 115, Graphics.TOP | Graphics.LEFT);
                if (this.upgradeText == null) {
                    this.buildExchangeText();
                }

                int lineHeight = font.getHeight();
                g.setColor(16777215);

                for(int i = 0; i < this.upgradeText.length; ++i) {
                    if (this.upgradeText[i] != null) {
                        int indent;
                        // The first line starts 54 pixels in, matching the indent wrapText left
                        // free for it.
                        if (i == 0) {
                            indent = 54;
                        } else {
                            indent = 0;
                        }

                        g.drawString(this.upgradeText[i], 16 + indent, 146 + lineHeight * i, Graphics.TOP | Graphics.LEFT);
                    }
                }

                g.drawString("机体升级中心", 88, 4, Graphics.TOP | Graphics.HCENTER);
                // Paint counts timer down, so the panel shows while it is 0 or more. After
                // exchangeItem sets 30 the panel stays for 31 paints; entering from screen 31 sets
                // -1, so nothing shows.
                if (this.timer-- >= 0) {
                    g.drawImage(this.images[4], 88, 88, Graphics.VCENTER | Graphics.HCENTER);
                    g.setColor(0xFFFFFF);
                    g.drawString(this.message, 88, 79, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            }
            case 38:
                drawFrame(g);
                g.drawImage(this.loadImage("/back.png"), 164, 177, Graphics.TOP | Graphics.RIGHT);
                this.drawRanking(g);
                break;
            case 39:
                drawFrame(g);
                g.drawImage(this.images[15], 171, 203, Graphics.BOTTOM | Graphics.RIGHT);
                this.drawHelp(g);
                break;
            case 40:
                this.drawEnding(g);
                break;
            default:
                break;
        }

    }

    public final void stopRunning() {
        this.running = false;
    }

    /**
     * Saves the playback position before releasing the music player.
     */
    public final void pauseGame() {
        if (player != null) {
            player.onPause();
        }

        this.mediaPosition = this.music != null ? this.music.getMediaTime() : 0L;
        this.releaseMusic();
        this.paused = true;
    }

    /**
     * Seeks back only when a player exists and is neither unrealized nor closed; media errors are
     * ignored.
     */
    public final void resumeGame() {
        try {
            if (this.music != null) {
                int musicState;
                if ((musicState = this.music.getState()) != Player.UNREALIZED && musicState != Player.CLOSED) {
                    this.music.setMediaTime(this.mediaPosition);
                }
            }
        } catch (MediaException e) {
        }

    }

    /**
     * Wraps the help text once at 146 pixels and pages it 8 lines at a time, rounding up. Example:
     * 19 lines give 2 full pages plus 1 for the remainder, 3 in all.
     */
    private void drawHelp(Graphics g) {
        g.setFont(font);
        g.setColor(0xFFFFFF);
        if (this.helpText == null) {
            this.helpText = wrapText("1.\u65b9\u5411\u952e/2/8/4/6\u952e:\u4e0a\u4e0b\u5de6\u53f3\u79fb\u52a8\u98de\u673a;\n2.0\u952e:\u6295\u70b8\u5f39;\n3.\u5de6\u8f6f\u952e:\u7cfb\u7edf\u83dc\u5355/\u786e\u5b9a;\n4.\u70b8\u5f39\u5305:\u5728\u6e38\u620f\u4e2d\u6709B\u5b57\u6837\u7684\u9053\u5177,\u5177\u6709\u7279\u6b8a\u706b\u529b,\u51e0\u4e4e\u53ef\u4ee5\u6d88\u9664\u5168\u5c4f\u7684\u654c\u4eba\u548c\u5b50\u5f39;\n5.\u706b\u529b\u5305:\u5728\u6e38\u620f\u4e2d\u6709P\u5b57\u6837\u7684\u9053\u5177,\u83b7\u5f97\u53ef\u4ee5\u52a0\u5f3a\u706b\u529b;\n6.\u5c4f\u5e55\u5e95\u90e8\u663e\u793a\u8840\u91cf\u683c,\u751f\u547d\u6570,\u70b8\u5f39\u7684\u5269\u4f59\u91cf;\u9876\u90e8\u663e\u793a\u5206\u6570,\u9ad8\u5206\u53ef\u8fdb\u5165\u6392\u884c\u699c;\n7\u3001\u673a\u4f53\u5347\u7ea7\u4e2d\u5fc3\u53ef\u4ee5\u8d2d\u4e70\u91d1\u5e01\uff0c\u6e38\u620f\u4e2d\u63099\u8d2d\u4e70\u5b58\u6863\uff0c\u63097\u76f4\u63a5\u8fdb\u5165\u673a\u4f53\u5347\u7ea7\u4e2d\u5fc3\uff0c\u5982\u679c\u6ca1\u6709\u8d2d\u4e70\u5173\u5361\uff0c\u5c06\u4f1a\u5728\u8fdb\u5165\u4e0b\u4e00\u5173\u7684\u65f6\u5019\u56de\u5230\u673a\u4f53\u5347\u7ea7\u4e2d\u5fc3\uff0c\u8fd9\u91cc\u8fdb\u5165\u4e0b\u4e00\u5173\u65f6\u4f1a\u63d0\u793a\u8d2d\u4e70.\u63097\u8fdb\u5165\u673a\u4f53\u5347\u7ea7\u4e2d\u5fc3\u540e\u8d2d\u4e70\u4e86\u5173\u5361\uff0c\u4f1a\u7ee7\u7eed\u8fd4\u56de\u5f53\u524d\u5173\u5361\u7684\u5f00\u59cb\uff0c\u4f60\u62e5\u6709\u4e86\u65b0\u7684\u5347\u7ea7\u6218\u673a\u3002\u6b63\u5e38\u901a\u5173\u8fdb\u5165\u673a\u4f53\u5347\u7ea7\u4e2d\u5fc3\u540e\uff0c\u53ef\u4ee5\u8d2d\u4e70\u5173\u5361\u8fdb\u5165\u4e0b\u4e00\u5173.", 146, 0, font);
            this.helpPageCount = (short)(this.helpText.length / 8);
            if (this.helpText.length % 8 != 0) {
                ++this.helpPageCount;
            }
        }

        g.drawString("帮助", 88, 8, Graphics.TOP | Graphics.HCENTER);
        int line = this.helpPage * 8;

        for(int i = 0; line < this.helpText.length && i < 8; ++line, ++i) {
            g.drawString(this.helpText[line], 10, 28 + i * (font.getHeight() - 1), Graphics.TOP | Graphics.LEFT);
        }

        if (this.helpPageCount > 1) {
            g.drawString((this.helpPage + 1) + "/" + this.helpPageCount, 10, 8, Graphics.TOP | Graphics.LEFT);
            boolean hasNext = this.helpPage != this.helpPageCount - 1;
            boolean hasPrevious = this.helpPage != 0;
            // The arrow sheet holds two 32x16 arrows stacked: the clip at y 187 shows the top one
            // for previous, and drawing at y 171 shifts the lower one into the same clip for next.
            this.images[18] = this.loadImage("/ud_arr.png");
            if (hasPrevious) {
                g.setClip(10, 187, 32, 16);
                g.drawImage(this.images[18], 10, 187, Graphics.TOP | Graphics.LEFT);
            }

            if (hasNext) {
                g.setClip(44, 187, 32, 16);
                g.drawImage(this.images[18], 44, 171, Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    /**
     * A rank other than -1 starts editing three 'A' letters at that ranking row; -1 sets up a
     * view-only ranking. resume is the screen that key -7 leads back to.
     */
    private void startNameEntry(byte rank, int mode, int resume) {
        this.resumeScreen = resume;
        if (rank != -1) {
            this.nameCursor = rank;
            this.nameIndex = 0;
            this.editingName = true;

            for(int i = 0; i < this.nameChars.length; ++i) {
                this.nameChars[i] = 'A';
            }

            this.nameDone = false;
        } else {
            this.nameCursor = -1;
            this.nameIndex = -1;
            this.editingName = false;
            this.nameDone = true;
        }

    }

    /**
     * Wraps past the letter range: 91 (one after 'Z') becomes 'A' and 64 (one before 'A') becomes
     * 'Z'.
     */
    private static char nextNameChar(char c) {
        if (c < 65) {
            c = 90;
        } else if (c > 90) {
            c = 65;
        }

        return c;
    }

    /**
     * While editing, keys 52 and 54 move between the three letters, clamped at both ends, keys 50
     * and 56 step the letter with wrap-around, and confirm stores the name with the score and
     * saves the ranking. Once done, key -7 returns to resumeScreen.
     */
    private void handleNameKey(int keyCode) {
        if (this.editingName && !this.nameDone) {
            switch (keyCode) {
                case -5:
                case 53: {
                    this.nameDone = true;
                    GameRecords ranking;
                    (ranking = GameRecords.getInstance()).data.addScore(String.valueOf(this.nameChars), this.score);
                    ranking.save();
                    break;
                }
                case -4:
                case 54:
                    ++this.nameIndex;
                    this.nameIndex = clampByte((byte)0, this.nameIndex, (byte)2);
                    return;
                case -3:
                case 52:
                    --this.nameIndex;
                    this.nameIndex = clampByte((byte)0, this.nameIndex, (byte)2);
                    return;
                case -2:
                case 56:
                    this.nameChars[this.nameIndex] = nextNameChar((char)(this.nameChars[this.nameIndex] + 1));
                    return;
                case -1:
                case 50:
                    this.nameChars[this.nameIndex] = nextNameChar((char)(this.nameChars[this.nameIndex] - 1));
                    return;
                default:
                    break;
            }
            return;
        }

        if (keyCode == -7) {
            this.screen = (byte)this.resumeScreen;
        }
    }

    /**
     * The row being edited shows the typed letters and the current score instead of the stored
     * entry. While typing, an underscore blinks 3 of every 8 frames after the letters before
     * nameIndex; once confirmed, that row blinks red.
     */
    private void drawRanking(Graphics g) {
        g.setFont(font);
        drawShadowedText(g, "排行榜", 88, 8, 16770580, 0, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xFFFFFF);
        GameRecords ranking = GameRecords.getInstance();
        boolean blink = this.editingName && this.nameDone;
        font.stringWidth("_");

        for(int row = 0; row < ranking.data.names.length; ++row) {
            String name = ranking.data.names[row];
            int rowScore = ranking.data.scores[row];
            if (row == this.nameCursor) {
                name = new String(this.nameChars);
                rowScore = this.score;
            }

            g.setColor(blink && row == this.nameCursor && (this.frameTick & 7) < 3 ? 16711680 : 16777215);
            g.drawString(String.valueOf(row + 1), 26, 38 + row * 20, Graphics.TOP | Graphics.LEFT);
            g.drawString(name, 66, 38 + row * 20, Graphics.TOP | Graphics.LEFT);
            if (row == this.nameCursor && this.editingName && !this.nameDone && (this.frameTick & 7) < 3) {
                String typed = String.valueOf(this.nameChars, 0, this.nameIndex);
                g.drawString("_", font.stringWidth(typed) + 66, 38 + row * 20 + 2, Graphics.TOP | Graphics.LEFT);
            }

            g.drawString(String.valueOf(rowScore), 150, 38 + row * 20, Graphics.TOP | Graphics.RIGHT);
        }

        if (this.editingName) {
            g.setColor(16777215);
            g.drawString("按中键结束输入。", 23, 160, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Energy boxes sit 8 pixels apart, green while below the current energy and grey above it.
     * Lives show as at least 0, and bombs read "bombs/max".
     */
    private void drawHud(Graphics graphics) {
        BitmapFont.graphics = graphics;
        graphics.setColor(2417907);
        graphics.drawRect(16, 194, 89, 13);
        graphics.setColor(286815);
        graphics.fillRect(17, 195, 87, 11);
        int energy = player.energy;
        int energyBoxes = player.getEnergyBoxes();
        
        for (int i = 0; i < energyBoxes; i++) {
            graphics.setColor(i < energy ? 65280 : 9408399);
            graphics.fillRect(21 + i * 8, 197, 6, 6);
        }
        int max = Math.max(player.lives, 0);
        this.numberRenderer.drawNumber(max, 88, 197);
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(this.images[1], 122, 190, Graphics.TOP | Graphics.LEFT);
        this.numberRenderer.drawString(String.valueOf(player.bombs) + "/" + player.getMaxBombs(), 147, 197);
        this.numberRenderer.drawNumber(this.score, 94, 2);
    }

    /**
     * When loading is false nothing is drawn for the transition frame.
     */
    private void drawLoading(Graphics g) {
        if (this.loading) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0xFFFFFF);
            g.drawString("游戏载入中 ...", 88, 104, Graphics.TOP | Graphics.HCENTER);
        }

    }

    private void drawLogo(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(this.images[0], 88, 104, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Paints menu screens 20 to 29, chosen by screen.
     */
    private void drawMenu(Graphics graphics) {
        switch (this.screen) {
            case 20:
                this.videoScene.draw(graphics);
                return;
            case 21:
                drawFrame(graphics);
                graphics.drawImage(this.images[9], 171, 203, Graphics.BOTTOM | Graphics.RIGHT);
                this.drawHelp(graphics);
                return;
            case 23:
                graphics.drawImage(this.images[4], 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(this.images[6], 88, 138, Graphics.VCENTER | Graphics.HCENTER);
                graphics.setClip(49, 130, 79, 20);
                // The menu strip has one 20-pixel row per item, and the clip shows one row at y
                // 130. Example: cursor 3 draws the strip at y 70, bringing row 3 into the window.
                graphics.drawImage(this.images[5], 49, 128 - this.menuCursor * 20 + 2, Graphics.TOP | Graphics.LEFT);
                if (this.menuCursor == 2) {
                    graphics.setClip(108, 131, 18, 17);
                    // The sound icon has two 18-pixel halves: music on shows the left half, off
                    // shifts the image 18 pixels left to show the right half.
                    graphics.drawImage(this.images[10], 108 - (musicOn ? 0 : 18), 131, Graphics.TOP | Graphics.LEFT);
                }

                graphics.setClip(1, 124, 32, 29);
                // The arrow sheet holds four 32-pixel frames: the left clip shows frame 0, or
                // frame 1 when menuDir is -1; the right clip at x 143 shows frame 2, or frame 3
                // when menuDir is 1.
                graphics.drawImage(this.images[7], 1 - (this.menuDir == -1 ? 32 : 0), 124, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(143, 124, 32, 29);
                graphics.drawImage(this.images[7], 79 - (this.menuDir == 1 ? 32 : 0), 124, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, 176, 208);
                return;
            case 24:
                // Under lock because handleSelectKey swaps the profile and preview when the
                // aircraft changes.
                synchronized(this.lock) {
                    graphics.drawImage(this.images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                    // Stat rows come from profile bytes 0, 2 and 1, one dot per point, 7 pixels
                    // apart.
                    int count = this.profile.bytes[0];

                    int i;
                    for(i = 0; i < count; ++i) {
                        graphics.drawImage(this.images[1], 97 + i * 7, 55, Graphics.TOP | Graphics.LEFT);
                    }

                    count = this.profile.bytes[2];

                    for(i = 0; i < count; ++i) {
                        graphics.drawImage(this.images[1], 97 + i * 7, 86, Graphics.TOP | Graphics.LEFT);
                    }

                    count = this.profile.bytes[1];

                    for(i = 0; i < count; ++i) {
                        graphics.drawImage(this.images[1], 97 + i * 7, 117, Graphics.TOP | Graphics.LEFT);
                    }

                    // offsets that make the arrows bounce
                    byte[] offsets = new byte[]{1, 3, 4, 4, 3, 1};
                    // The offset changes every 3 frames through the six-step pattern; e.g.
                    // frameTick 10 gives 10 / 3 = 3, so offset 4.
                    byte offset = offsets[instance.frameTick / 3 % offsets.length];

                    // Both arrows come from one 48-pixel-wide sheet: the left clip shows its first
                    // 24 pixels and the right clip its second 24.
                    graphics.setClip(2 + offset, 1, 24, 19);
                    graphics.drawImage(this.images[2], 2 + offset, 1, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(147 - offset, 1, 24, 19);
                    graphics.drawImage(this.images[2], 123 - offset, 1, Graphics.TOP | Graphics.LEFT);
                    // The preview advances once per paint, with sequence 0 set to loop.
                    this.menuScene.advance();
                    this.menuScene.x = 52;
                    this.menuScene.y = 103;
                    this.menuScene.seqLoops[0] = true;
                    this.menuScene.draw(graphics);
                    if (this.aircraftText == null) {
                        this.aircraftText = wrapText(this.profile.description, 139, 54, font);
                    }
                    int lineHeight = font.getHeight();
                    graphics.setColor(0xFFFFFF);
                    graphics.setFont(font);
                    for (i = 0; i < this.aircraftText.length; ++i) {
                        if (this.aircraftText[i] != null) {
                            int indent = i == 0 ? 54 : 0;
                            graphics.drawString(this.aircraftText[i], 16 + indent, 146 + lineHeight * i, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    graphics.drawString("机 体 选 择", 88, 4, Graphics.TOP | Graphics.HCENTER);
                    return;
                }
            case 25:
                drawFrame(graphics);
                graphics.drawImage(this.images[9], 164, 177, Graphics.TOP | Graphics.RIGHT);
                this.drawCompany(graphics);
                return;
            case 26:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setFont(font);
                graphics.setColor(0xFFFFFF);
                graphics.drawString("是否开启音乐？", 88, 52, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("  是  ", 0, 188, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("  否  ", 176 - font.stringWidth("  否  "), 188, Graphics.TOP | Graphics.LEFT);
                return;
            case 27:
                drawFrame(graphics);
                graphics.drawImage(this.images[9], 164, 177, Graphics.TOP | Graphics.RIGHT);
                this.drawRanking(graphics);
                break;
            case 28:
                this.drawIntro(graphics);
                return;
            case 29:
                graphics.drawImage(this.images[12], 0, 0, Graphics.TOP | Graphics.LEFT);
                return;
            default:
                break;
        }

    }

    /**
     * The box width comes from the widest label plus 20, and the cursor row uses the highlight
     * colour.
     */
    private void drawPauseMenu(Graphics graphics) {
        int boxWidth = font.stringWidth("游戏帮助") + 20;
        int lineHeight = font.getHeight() + 2;
        int boxHeight = (font.getHeight() + 2) * 3 + 10;
        graphics.setColor(554377);
        graphics.setFont(font);
        graphics.fillRect((176 - boxWidth) / 2, 39, boxWidth, boxHeight);
        graphics.setColor(76843);
        graphics.fillRect((176 - boxWidth + 10) / 2, 44, boxWidth - 10, boxHeight - 10);
        String[] items = new String[]{"继续游戏", "返回菜单", "游戏帮助", "声音"};
        int left = (176 - font.stringWidth("游戏帮助")) / 2;

        for(int i = 0; i < 3; ++i) {
            int color = this.pauseCursor == i ? 16769536 : 43688;

            String item = items[i];
            if (i == 3) {
                item = item + (musicOn ? " 开" : " 关");
            }

            drawBorderedText(graphics, item, left, 44 + lineHeight * i + 1, color, 0, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Wraps the intro once, then scrolls it up a pixel per paint; after all lines plus 30 pixels
     * have left the top, scrollPos jumps back to 208 and the text starts over.
     */
    private void drawIntro(Graphics g) {
        if (this.storyText == null) {
            this.storyText = wrapText("\u897f\u53863896\u5e74\uff0c\u4eba\u7c7b\u7ec8\u4e8e\u8d70\u51fa\u4e86\u592a\u9633\u7cfb\uff0c\u5df2\u7ecf\u6709\u5f88\u5c11\u7684\u4eba\u5728\u5730\u7403\u4e0a\u51fa\u751f\u30023992\u5e74\uff0c\u4eba\u7c7b\u5728\u592a\u9633\u7cfb\u8fb9\u754c\uff0c\u53d1\u73b0\u4e86\u6587\u660e\u751f\u7269\u7684\u75d5\u8ff9\uff0c\u4eba\u7c7b\u628a\u4ed6\u4eec\u79f0\u4e3a\u201cintelligence\u201d\u610f\u4e3a\u201c\u777f\u667a\u201d\u3002\u4e24\u4e2a\u79cd\u65cf\u4e4b\u95f4\u76f8\u4e92\u5408\u4f5c\uff0c\u53cb\u597d\u5171\u8fdb\uff0c\u5728\u4e00\u6b21\u7814\u7a76\u4e2d\uff0c\u4ed6\u4eec\u65e0\u610f\u4e2d\u53d1\u73b0\u4e86\u7b2c\u4e09\u4e2a\u672a\u77e5\u7684\u79cd\u65cf\u7684\u5b58\u5728\u3002\u7b2c\u4e09\u4e2a\u79cd\u65cf\u81ea\u79f0\u201c\u6e38\u79bb\u661f\u8131\u58f3\u4f53\u201d\u79f0\u795e\u8d4b\u4e88\u4ed6\u4eec\u4f1f\u5927\u7684\u6743\u67c4\uff0c\u90a3\u5c31\u662f\u201c\u626b\u8361\u201d\u5f3a\u5236\u5f81\u670d\u5176\u4ed6\u884c\u661f\u7684\u6587\u660e\uff0c\u8ba9\u4ed6\u4eec\u6210\u4e3a\u81ea\u5df1\u7684\u8d44\u6e90\u3002\u800c\u8fd9\u4e00\u6b21\uff0c\u4ed6\u4eec\u7684\u76ee\u6807\u5c31\u662f\u4eba\u7c7b\u4e0eintelligence\uff0c\u4f46\u662f\u4e24\u5927\u79cd\u65cf\u4e0d\u4f1a\u5750\u4ee5\u5f85\u6bd9\uff01", 146, 0, font);
        }

        --this.scrollPos;
        g.setColor(0);
        g.setFont(font);
        g.fillRect(0, 0, 176, 208);
        short minScroll = (short)(-(font.getHeight() + 2) * this.storyText.length - 30);
        if (this.scrollPos < minScroll) {
            this.scrollPos = 208;
        }

        g.setClip(0, 0, 176, 208 - font.getHeight() - 2);
        g.setColor(16777215);
        int lineHeight = font.getHeight() + 2;
        int left = (176 - font.stringWidth(this.storyText[0])) / 2;

        for(int i = 0; i < this.storyText.length; ++i) {
            g.drawString(this.storyText[i], left, this.scrollPos + lineHeight * i, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, 176, 208);
        g.drawString("跳过", 2, 206, Graphics.BOTTOM | Graphics.LEFT);
    }

    private void drawStats(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        String value;
        switch (this.menuCursor) {
            case 0:
                graphics.drawString("目前血量", 94, 43, Graphics.TOP | Graphics.LEFT);
                value = "上限: " + String.valueOf(player.getMaxEnergy());
                break;
            case 1:
                graphics.drawString("目前炸弹", 94, 43, Graphics.TOP | Graphics.LEFT);
                value = "上限: " + String.valueOf(player.getMaxBombs());
                break;
            case 2:
                graphics.drawString("目前生命", 94, 43, Graphics.TOP | Graphics.LEFT);
                value = "上限: " + String.valueOf(player.lives + 1);
                break;
            case 3:
                graphics.drawString("目前火力", 94, 43, Graphics.TOP | Graphics.LEFT);
                value = "等级: " + String.valueOf(player.counters[2] + 1);
                break;
            case 4:
                graphics.drawString("购买金币次数", 94, 43, Graphics.TOP | Graphics.LEFT);
                value = String.valueOf(this.records.data.getCount(9));
                break;
            default:
                return;
        }
        graphics.drawString(value, 94, 63, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Drops level data, scene and images while keeping the player, pools and shots.
     */
    private void releaseForEnd() {
        System.gc();
        this.clearImageCache();
        this.background = null;
        System.gc();
        this.scene = null;
        this.level = null;
        this.endBackground = null;
        this.levelData = null;
        this.activeEnemies = null;
        this.effects = null;
        System.gc();
    }

    /**
     * Starts the ending scroll from the bottom of the screen.
     */
    private void showEndScreen() {
        this.releaseForEnd();
        this.scrollPos = 208;
        this.screen = 40;
    }

    /**
     * Only loads the art; the caller sets screen 36.
     */
    private void showGameOver() {
        this.releaseForEnd();
        this.endBackground = this.loadImage("/gameover.png");
    }

    /**
     * With lives left, moves to points screen 34 with a 60-tick timer and frees the level data;
     * otherwise it loads the game-over art.
     */
    private void showPoints() {
        if (player.lives < 0) {
            this.showGameOver();
        } else {
            player.onStageClear();
            this.screen = 34;
            this.timer = 60;
            System.gc();
            this.endBackground = null;        
            this.levelData = null;       
            this.scene = null;
            this.level = null;
            System.gc();
            this.endBackground = this.loadImage("/points.png");
        }

    }

    /**
     * Greedy wrap: characters are appended one by one until the line reaches limit, a newline is
     * taken or the text ends. The character that reaches limit stays, so a line can run one glyph
     * past it, and newlines become spaces. Only the first line loses indent; e.g. width 139 and
     * indent 54 give a first limit of 85, then 139. Lines collect in a 128-entry buffer and are
     * copied out at the exact count.
     */
    private static String[] wrapText(String text, int width, int indent, Font font) {
    	String[] lines = new String[128];

    	int count = 0;

    	for(int pos = 0; pos < text.length();) {
    		StringBuffer buffer = new StringBuffer();
    		int limit = width - (pos == 0 ? indent : 0);
    		char ch;

    		do {
    			ch = text.charAt(pos);
    			buffer.append(text.charAt(pos++));
    		} while(font.stringWidth(buffer.toString()) < limit && pos < text.length() && ch != '\n');

    		String line = buffer.toString();
    		lines[count++] = line.replace('\n', ' ');
    	}

    	String[] result = new String[count];
    	System.arraycopy(lines, 0, result, 0, count);
    	return result;
    }

    private void updateEffects() {
        for(int i = 0; i < this.effects.length; ++i) {
            if (!this.effects[i].finished) {
                this.effects[i].update();
            }
        }

    }

    /**
     * Boss hits: player shots overlapping the scene's main layer damage the scene. rectA is filled
     * by hitTest. A bit 4 in the pool slot suppresses the effect for some slots.
     */
    private void checkBossHits() {
        boolean bombing = player.getBombArea(rectC);

        for(int i = 0; i < this.playerBullets.length; ++i) {
            Bullet bullet;
            if ((bullet = this.playerBullets[i]).inUse) {
                bullet.getBounds(rectB);
                if (this.level.mainLayer.hitTest(rectB, rectA)) {
                    this.scene.damage(bullet.damage);
                    bullet.release();
                    this.score += bullet.sprite.info[11] & 255;
                    // Slots with the value-4 bit set (4 to 7, 12 to 15 and so on) score but spawn
                    // no effect; e.g. slot 5 (binary 101) skips it, slot 3 (011) spawns it.
                    if ((bullet.slot & 4) == 0) {
                        this.spawnEffect(bullet.sprite.info[10], (short)bullet.position.x.intPart(), (short)(bullet.position.y.intPart() - 47));
                    }
                }
            }
        }

        // Bomb contact damages the boss every tick. Every 5th tick the scene also puts one effect of
        // its stage kind on each hitbox and adds bomb score.
        if (bombing && this.level.mainLayer.hitTest(rectC, rectA)) {
            this.scene.damage(player.contactDamage);
            if (this.frameTick % 5 == 0) {
                this.scene.spawnBurst(this.scene.stage.hitEffect, (byte)1);
                this.score += player.template.bytes[110] & 255;
            }
        }

    }

    /**
     * Player shots move before enemy shots; released slots are skipped.
     */
    private void updateBullets() {
        int i;
        for(i = 0; i < this.playerBullets.length; ++i) {
            Bullet bullet;
            if ((bullet = this.playerBullets[i]).inUse) {
                bullet.update();
            }
        }

        for(i = 0; i < this.enemyBullets.length; ++i) {
            Bullet bullet;
            if ((bullet = this.enemyBullets[i]).inUse) {
                bullet.update();
            }
        }

    }

    /**
     * Rebuilds activeEnemies in pool order each tick; enemies with hitFlag set are listed but
     * neither updated nor hit-tested. activeEnemies has as many slots as enemies, so it holds them
     * all.
     */
    private void updateEnemies() {
        this.activeCount = 0;

        for(int i = 0; i < this.enemies.length; ++i) {
            Enemy enemy;
            if ((enemy = this.enemies[i]) != null && enemy.alive) {
                this.activeEnemies[this.activeCount++] = enemy;
                if (!enemy.hitFlag) {
                    enemy.update();
                    this.checkEnemyHits(enemy);
                }
            }
        }

    }

    private void updatePickups() {
        for(int i = 0; i < this.pickups.length; ++i) {
            if (!this.pickups[i].finished) {
                this.pickups[i].update();
            }
        }

    }

    /**
     * elapsedTicks counts only unpaused ticks and drives wave timing, the switch to the boss
     * screen and the name banner. Exceptions in the update are printed and the loop carries on.
     */
    private void updateState() {
        if (!this.paused) {
            this.elapsedTicks++;
        }

        try {
            switch (this.screen) {
                case 30:
                    // Stages 0 to 3 load a normal level; stage 4 starts the boss chain at scene 0.
                    if (stage < 4) {
                        this.loadLevelAt(stage);
                        return;
                    }
                    this.levelNo = 0;
                    this.loadBossLevel();
                    return;
                case 31:
                    this.images[0] = this.loadImage("/store_bg.png");
                    this.images[4] = this.loadImage("/msg_panel.png");
                    // Timer -1 hides the message panel and lets store keys act at once.
                    this.timer = -1;
                    this.screen = 37;
                    return;
                case 33:
                    if (!this.paused) {
                        this.tickGame();
                        // When the stage duration ends, play moves to the boss screen with its
                        // dialogue first.
                        if (this.levelData != null && this.elapsedTicks >= this.levelData.duration) {
                            this.showStory = true;
                            this.screen = 35;
                        }
                    }
                    return;
                case 34:
                    if (!this.paused) {
                        // The field keeps running behind the points panel.
                        this.tickGame();
                    }
                    return;
                case 35:
                    if (!this.paused) {
                        if (this.gameActive) {
                            // Dialogue holds the boss still; once the scene is finished, timer
                            // counts down before the next step.
                            if (!this.scene.finished) {
                                if (!this.showStory) {
                                    this.scene.update();
                                    this.checkBossHits();
                                }
                            } else {
                                --this.timer;
                                if (this.timer < 0) {
                                    // On normal stages the finish leads to game over when lives
                                    // are below 0, else the points screen.
                                    if (stage != 4) {
                                        if (player.lives < 0) {
                                            this.checkGameOver();
                                        } else {
                                            this.showPoints();
                                        }
                                    } else {
                                        // In the boss chain levelNo steps through scenes 0 to 3;
                                        // when it reaches 4 the run ends.
                                        ++this.levelNo;
                                        this.storyIndex = 0;
                                        if (this.levelNo != 4) {
                                            System.gc();
                                            this.level = null;
                                            this.scene = null;
                                            // gameActive false stops updates on this screen until
                                            // the loader thread below has built the new scene and
                                            // boss plane.
                                            this.gameActive = false;
                                            if (!this.gameActive) {
                                                this.showStory = true;
                                            }

                                            // the next boss scene is loaded in the background
                                            new Thread() {
                                                public final void run() {
                                                    // under the lock, so ticks and hit checks
                                                    // never meet a half-built scene
                                                    synchronized (GameScreen.this.lock) {
                                                        GameScreen.this.level = new SceneData();

                                                        try {
                                                            // Scene file for the new levelNo; e.g. levelNo 1
                                                            // loads /b2.b.
                                                            GameScreen.this.level.load(getClass().getResourceAsStream("/b" + (GameScreen.this.levelNo + 1) + ".b"));
                                                            Thread.yield();
                                                        } catch (IOException e) {
                                                        }

                                                        GameScreen.this.scene = new Actor();
                                                        Thread.yield();
                                                        GameScreen.this.scene.enter(GameScreen.this.level, (byte)0);
                                                        Thread.yield();
                                                        GameScreen.this.spawnBossPlane();
                                                        Thread.yield();
                                                        // Set last so updateState resumes the boss only once
                                                        // the scene and plane are in place.
                                                        GameScreen.this.gameActive = true;
                                                    }
                                                }
                                            }.start();
                                        } else {
                                            // A run begun at stage 0 gets the ending; a boss-mode
                                            // run goes to game over and drops the player.
                                            if (this.firstRun) {
                                                this.showEndScreen();
                                                break;
                                            }
                                            if (!this.bossRun) {
                                                this.showPoints();
                                            } else {
                                                this.showGameOver();
                                                this.screen = 36;
                                                this.dropPlayer = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // The field ticks whenever dialogue is hidden, including during the
                        // countdown after the scene finishes.
                        if (!this.showStory) {
                            this.tickGame();
                            return;
                        }
                    }
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The purchase prompt can consume a key first. Keys are otherwise routed by top-level mode.
     */
    public final void keyPressed(int keyCode) {      
        if (this.purchases.keyPressed(keyCode)) {
            return;
        }

        switch (this.state) {
            case 2:
                this.handleMenuKey(keyCode);
                return;
            case 3:
                this.handleGameKey(keyCode);
                break;
            default:
                break;
        }

    }

    /**
     * Menu keys by screen: 21 pages help within its range, 25 returns from the info page, 26
     * chooses music (-6 on, -7 off) and then the intro, 27 edits or leaves the ranking, and 29
     * starts play with a fresh score on confirm.
     */
    private void handleMenuKey(int keyCode) {
        switch (this.screen) {
            case 21:
                if (keyCode == -7) {
                    this.screen = 23;
                    return;
                }

                if (keyCode != -2 && keyCode != 56) {
                    if (keyCode != -1 && keyCode != 50) {
                        return;
                    }

                    --this.helpPage;
                    // Clamped: on page 0 key 50 stays at 0, and on the last page key 56 stays
                    // there.
                    this.helpPage = clampShort((short)0, this.helpPage, (short)(this.helpPageCount - 1));
                    return;
                }

                ++this.helpPage;
                this.helpPage = clampShort((short)0, this.helpPage, (short)(this.helpPageCount - 1));
                return;
            case 23:
                this.handleMainMenuKey(keyCode);
                return;
            case 24:
                this.handleSelectKey(keyCode);
                return;
            case 25:
                if (keyCode == -7) {
                    this.screen = 23;
                }
                return;
            case 26:
                if (keyCode == -7) {
                    musicOn = false;
                    this.changeStateWith(2, 28, true);
                    return;
                }

                if (keyCode == -6) {
                    musicOn = true;
                    this.changeStateWith(2, 28, true);
                    return;
                }

                return;
            case 27:
                this.handleNameKey(keyCode);
                return;
            case 28:
                this.handleIntroKey(keyCode);
                return;
            case 29:
                if (keyCode != 53 && keyCode != -5 && keyCode != -6) {
                    return;
                }
                this.resetScore = true;
                this.changeStateWith(3, 30, true);
                return;
            default:
                return;
        }
    }

    private void handleGameKey(int keyCode) {
        if (this.screen == 40) {
            // Key -6 loops to stage 0 with the score kept and round raised; key -7 drops the
            // player and goes to the ranking, editing a row only when the score ranks.
            if (keyCode == -6) {
                stage = 0;
                this.resetScore = false;
                ++round;
                this.changeStateWith(3, 30, true);
            } else if (keyCode == -7) {
                this.dropPlayer = true;
                int rank;
                if ((rank = GameRecords.getInstance().data.findRank(this.score)) != -1) {
                    this.startNameEntry((byte)rank, 2, 23);
                } else {
                    this.startNameEntry((byte)-1, 2, 23);
                }
                this.changeState(2, 27);
            }
        }

        if (this.screen == 39) {
            if (keyCode == -7) {
                this.screen = (byte)this.resumeScreen;
            } else if (keyCode == -2 || keyCode == 56) {
                ++this.helpPage;
                this.helpPage = clampShort((short)0, this.helpPage, (short)(this.helpPageCount - 1));
            } else if (keyCode == -1 || keyCode == 50) {
                --this.helpPage;
                this.helpPage = clampShort((short)0, this.helpPage, (short)(this.helpPageCount - 1));
            }
        } else if (this.screen == 36) {
            this.dropPlayer = true;
            if (keyCode == -7) {
                this.changeState(2, 23);
            } else if (keyCode == -6) {
                this.resetScore = true;
                this.changeStateWith(3, 30, true);
            }
        } else if (this.screen == 38) {
            this.handleNameKey(keyCode);
        } else if (this.screen == 34) {
            // Key -6 opens the store; -7 goes to the store when the next stage isn't owned (stage
            // 0 without item 5, stage 2 without item 6) and advances otherwise.
            if (keyCode == -6) {
                this.changeState(3, 31);
            }

            if (keyCode == -7) {
                if (!ownsMidStages && stage == 0) {
                    this.changeState(3, 31);
                } else if (ownsMidStages && !ownsLastStage && stage == 2) {
                    this.changeState(3, 31);
                } else {
                    this.advanceStage();
                }
            }
        } else if (this.screen == 33 || this.screen == 35) {
            if (!this.paused) {
                switch (keyCode) {
                    case -7:
                        if (this.showStory) {
                            ++this.storyIndex;
                            // After the last page of the group, dialogue closes and play resumes.
                            if (this.storyIndex >= storyLines[this.levelNo].length) {
                                this.showStory = false;
                                this.storyIndex = 0;
                            }
                        }
                        break;
                    case -6:
                        this.paused = true;
                        this.pauseCursor = 0;
                        break;
                    case -4:
                    case 54:
                        // Movement flags stay set until releaseDirectionKey clears them for the
                        // same key.
                        player.keys[3] = true;
                        break;
                    case -3:
                    case 52:
                        player.keys[2] = true;
                        break;
                    case -2:
                    case 56:
                        player.keys[1] = true;
                        break;
                    case -1:
                    case 50:
                        player.keys[0] = true;
                        break;
                    case 48:
                        player.bombPressed = true;
                        break;
                    // Key 55 opens the store from play; canExit false makes leaving it reload this
                    // stage.
                    case 55:
                        this.paused = true;
                        this.pauseCursor = 0;
                        this.savedScreen = this.screen;
                        this.canExit = false;
                        this.screen = 31;
                        break;
                    // Key 9 opens the save and load box when ownsSaveLoad is set.
                    case 57:
                        if (this.ownsSaveLoad) {
                            this.paused = true;
                            this.saveMode = true;
                            this.storeChoice = 0;
                            System.out.println("++9--");
                        }
                        break;
                    default:
                        break;
                }
            } else {
                if (this.saveMode) {
                    if (keyCode == -1 || keyCode == 50 || keyCode == -2 || keyCode == 56) {
                        // Up or down toggles between save (0) and load (1).
                        this.storeChoice = this.storeChoice == 1 ? 0 : 1;
                    }

                    if (keyCode == -5 || keyCode == -6 || keyCode == 53) {
                        if (this.storeChoice == 0) {
                            this.records.data.save(false);
                            this.saveMode = false;
                        }

                        if (this.storeChoice == 1) {
                            // Load restores the saved records and reloads the current stage.
                            this.records.data.restore();
                            this.enterLevel(stage);
                            this.saveMode = false;
                            this.storeChoice = 0;
                        }
                    }
                } else if (!this.saveMode) {
                    if (keyCode == -1 || keyCode == 50) {
                        // Wraps over rows 0 to 2, so up from 0 gives 2.
                        this.pauseCursor = (byte)(this.pauseCursor - 1);
                        this.pauseCursor = wrapByte((byte)0, this.pauseCursor, (byte)2);
                    } else if (keyCode == -2 || keyCode == 56) {
                        this.pauseCursor = (byte)(this.pauseCursor + 1);
                        this.pauseCursor = wrapByte((byte)0, this.pauseCursor, (byte)2);
                    }

                    if (keyCode == -5 || keyCode == -6 || keyCode == 53) {
                        if (this.pauseCursor == 0) {
                            this.paused = false;
                        } else if (this.pauseCursor == 1) {
                            this.dropPlayer = true;
                            this.changeStateWith(2, 23, true);
                        } else if (this.pauseCursor == 2) {
                            // Help remembers this screen so key -7 on screen 39 returns here.
                            this.resumeScreen = this.screen;
                            this.screen = 39;
                            this.helpPage = 0;
                        } else if (this.pauseCursor == 3) {
                            musicOn = !musicOn;
                        }
                    }
                }

                // Key -7 closes the pause menu or save box from any cursor position.
                if (keyCode == -7) {
                    this.paused = false;
                    this.saveMode = false;
                }
            }
        }

        // Store keys wait until the message timer reaches 0. Confirm exchanges the row; key -7
        // leaves only when the next step is owned, reloading the stage when opened from play and
        // advancing otherwise, and does nothing else. Up and down wrap over rows 0 to 4 and rewrap
        // the description.
        if (this.screen == 37 && this.timer <= 0) {
            if (keyCode == -5 || keyCode == -6 || keyCode == 53) {
                this.exchangeItem();
                return;
            }

            if (keyCode == -7) {
                if (this.ownsLastStage) {
                    if (!this.canExit) {
                        this.enterLevel(stage);
                        return;
                    }
                    this.advanceStage();
                    return;
                }

                if (this.ownsMidStages && stage < 2) {
                    if (!this.canExit) {
                        this.enterLevel(stage);
                        return;
                    }
                    this.advanceStage();
                    return;
                }
            } else {
                if (keyCode == -1 || keyCode == 50) {
                    this.menuCursor = (byte)(this.menuCursor - 1);
                } else if (keyCode == -2 || keyCode == 56) {
                    this.menuCursor = (byte)(this.menuCursor + 1);
                } else {
                    return;
                }

                this.menuCursor = wrapByte((byte)0, this.menuCursor, (byte)4);
                this.buildExchangeText();
            }
        }

    }

    /**
     * Loads the stage, restores savedScore, then queues state 3 with screen 30, so the next tick
     * releases the game objects and screen 30 loads the stage again with resetScore false, keeping
     * the score.
     */
    private void enterLevel(byte levelNo) {
        if (levelNo != 4) {
            this.loadLevelAt(levelNo);
        } else {
            this.loadBossLevel();
        }

        this.score = savedScore;
        if (stage > 4) {
            throw new RuntimeException();
        }
        this.resetScore = false;
        this.canExit = true;
        this.changeStateWith(3, 30, true);
    }

    /**
     * Leaving stage 0 needs ownsMidStages and leaving stage 2 needs ownsLastStage; otherwise
     * nothing happens. On success the score is saved, resetScore cleared and screen 30 queued.
     * Example: stage 1 with nothing bought moves to 2.
     */
    private void advanceStage() {
        if (ownsMidStages || stage != 0) {
            if (ownsLastStage || stage != 2) {
                ++stage;
                savedScore = this.score;
                if (stage <= 4) {
                    this.resetScore = false;
                    this.changeStateWith(3, 30, true);
                } else {
                    throw new RuntimeException();
                }
            }
        }
    }

    private void quitGame() {
        this.running = false;
    }

    /**
     * Clears the movement flag that handleGameKey set for the same key.
     */
    private static void releaseDirectionKey(int keyCode) {
        switch (keyCode) {
            case -4:
            case 54:
                player.keys[3] = false;
                break;
            case -3:
            case 52:
                player.keys[2] = false;
                break;
            case -2:
            case 56:
                player.keys[1] = false;
                break;
            case -1:
            case 50:
                player.keys[0] = false;
                break;
            default:
                break;
        }

    }

    /**
     * While the purchase prompt shows, releases go only to it. In game, releases clear movement
     * flags.
     */
    public final void keyReleased(int keyCode) {
        if (purchases.showing) {
            this.purchases.keyReleased(keyCode);
            return;
        }

        switch (this.state) {
            case 2:
                this.handleMenuKeyRelease(keyCode);
                break;
            case 3:
                releaseDirectionKey(keyCode);
                return;
            default:
                break;
        }

    }

    /**
     * Draws the save and load box, falling back to a filled rectangle when images[11] is null. The
     * chosen label is cyan (0x00FFFF) and the other white.
     */
    private boolean drawSaveLoad(Graphics graphics) {
        if (this.images[11] == null) {
            graphics.setColor(554377);
            graphics.setClip(44, 80, 88, 48);
            graphics.fillRect(44, 80, 88, 48);
        } else {
            graphics.drawImage(this.images[11], 24, 39, Graphics.TOP | Graphics.LEFT);
        }

        String saveLabel = "保存进度";
        String loadLabel = "读取进度";
        if (this.storeChoice == 0) {
            graphics.setColor(65535);
            graphics.drawString(saveLabel, 48, 80, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(loadLabel, 48, 104, Graphics.TOP | Graphics.LEFT);
            return true;
        } else if (this.storeChoice != 1) {
            return true;
        } else {
            graphics.setColor(16777215);
            graphics.drawString(saveLabel, 48, 80, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(65535);
            graphics.drawString(loadLabel, 48, 104, Graphics.TOP | Graphics.LEFT);
            return true;
        }
    }

    /**
     * One play tick. The wave countdown shared by Enemy drops outside the lock; the rest runs
     * under it so the boss loader can't swap the scene mid-tick. Shots move before enemies test
     * hits, and the player moves before its own hit test. Waves only spawn off the boss stage.
     */
    private void tickGame()
    {
        Enemy.spawnDelay -= 1;
        synchronized (this.lock) {
            if (stage != 4) {
                spawnNextWave();
            }
            updateBullets();
            if ((this.screen == 33) || (this.screen == 35)) {
                updateEnemies();
            }
            updatePickups();
            player.tick();
            checkPlayerHits();
            updateEffects();
            // Wraps past 208 back to 0: 208 + 1 = 209 becomes 0.
            this.scrollY = ((short) (this.scrollY + 1));
            this.scrollY = wrapShort((short) 0, this.scrollY, (short) 208);
        }
        checkGameOver();
    }

    /**
     * Once lives are below 0, each call counts timer down, giving a delay; when it passes below 0
     * a ranking score goes to name entry (screen 38, returning to 36) and any other score to game
     * over 36. Example: with timer at 0 the second call ends the game.
     */
    private void checkGameOver() {
        int rank;
        if (player.lives < 0 && timer-- < 0) {
            if ((rank = GameRecords.getInstance().data.findRank(this.score)) != -1) {
                this.startNameEntry((byte) rank, 3, 36);
                screen = 38;
            } else {
                screen = 36;
            }

            dropPlayer = true;
        }
    }

    /**
     * Normal stage setup for /c<levelNumber+1>.b with 32 enemy slots and 5 pickups, ending on
     * screen 33. levelNo follows stage so story lookups match.
     */
    private byte loadLevelAt(byte levelNumber) {
        int i;
        try {
            // A run that loads stage 0 marks firstRun, so its boss chain later leads to the
            // ending.
            if (levelNumber == 0 && !this.firstRun) {
                this.firstRun = true;
            }

            this.enemies = new Enemy[32];
            this.enemyBullets = new Bullet[256];
            this.playerBullets = new Bullet[128];
            this.effects = new SpriteAnimator[10];
            this.activeEnemies = new Enemy[32];
            this.activeCount = 0;
            
            for(i = 0; i < this.enemies.length; ++i) {
                this.enemies[i] = new Enemy();
            }

            for(i = 0; i < this.enemyBullets.length; ++i) {
                this.enemyBullets[i] = new Bullet();
                this.enemyBullets[i].slot = (short)i;
            }

            for(i = 0; i < this.playerBullets.length; ++i) {
                this.playerBullets[i] = new Bullet();
            }

            this.levelData = new StageData();
            this.levelData.load(this.getClass().getResourceAsStream("/c" + (levelNumber + 1) + ".b"));
            this.background = this.loadImage(this.levelData.backgroundPath);
            Unit unit;
            boolean created;
            if (player == null) {
                player = new Unit();
                this.profile.load();
                player.spawn(this.profile);
                unit = player;
                created = true;
            } else {
                unit = player;
                created = false;
            }

            unit.reset(created);

            for(i = 0; i < this.effects.length; ++i) {
                this.effects[i] = new SpriteAnimator();
            }

            this.images[1] = this.loadImage("/b1.png");
            this.images[2] = this.loadImage("/num.png");
            this.images[4] = this.loadImage("/dot_2.png");
            this.images[5] = this.loadImage("/dot.png");
            this.images[7] = this.loadImage("/b1.png");
            this.images[8] = this.loadImage("/b1.png");
            this.images[9] = this.loadImage("/p1.png");
            this.images[10] = this.loadImage("/p1.png");
            this.images[15] = this.loadImage("/back.png");
            this.images[18] = this.loadImage("/ud_arr.png");
            this.images[20] = this.loadImage("/me.png");
            this.numberRenderer = new BitmapFont();
            this.numberRenderer.setGlyphs("0123456789/", 8, 8, 1, this.loadImage("/num.png"));
            this.pickups = new Pickup[5];

            for(i = 0; i < this.pickups.length; ++i) {
                this.pickups[i] = new Pickup();
            }

            this.level = new SceneData();
            this.level.load(this.getClass().getResourceAsStream(this.levelData.dataPath));
            this.scene = new Actor();
            this.scene.enter(this.level, (byte)0);
            // Normal stages also put the hidden boss plane in enemy slot 0 before any wave spawns.
            this.spawnBossPlane();
        } catch (IOException e) {
        }

        this.levelIndex = (short)this.levelData.getPayloadSize();
        this.levelStartTick = this.levelData.payload[this.levelIndex] * 30;
        this.screen = 33;
        this.pauseCursor = 0;
        this.paused = false;
        this.elapsedTicks = 0;
        if (this.resetScore) {
            this.score = 0;
        }

        Enemy.spawnDelay = 300;
        this.dropPlayer = false;
        this.canExit = true;
        this.bossRun = false;
        this.storyIndex = 0;
        this.levelNo = stage;
        return 100;
    }

    /**
     * Picks the description for menuCursor, with its price from prices built into the text, and
     * wraps it at 139 pixels with a 54-pixel first-line indent that drawState matches.
     */
    private void buildExchangeText() {
        this.upgradeText = wrapText((new String[]{
                "\u8840\u91cf\u4e0a\u9650\u589e\u52a0\u4e00\u683c\uff0c\u6d88\u8017\u91d1\u5e01" + prices[0] + "\uff0c\u786e\u5b9e\u8981\u5151\u6362\u5417\uff1f",
                "\u70b8\u5f39\u4e0a\u9650\u589e\u52a0\u4e00\u683c\uff0c\u6d88\u8017\u91d1\u5e01" + prices[1] + "\uff0c\u786e\u5b9e\u8981\u5151\u6362\u5417\uff1f",
                "\u989d\u5916\u589e\u52a0\u4e00\u6761\u547d\uff0c\u6d88\u8017\u91d1\u5e01" + prices[2] + "\uff0c\u786e\u5b9e\u8981\u5151\u6362\u5417\uff1f",
                "\u5c06\u706b\u529b\u589e\u52a0\u4e00\u7ea7\uff0c\u6d88\u8017\u91d1\u5e01" + prices[3] + "\uff0c\u786e\u5b9e\u8981\u5151\u6362\u5417\uff1f",
                "\u5151\u6362\u91d1\u5e0120000\uff0c\u9700\u8981\u53d1\u9001\u6536\u8d39\u77ed\u4fe1\uff0c\u786e\u5b9e\u8981\u5151\u6362\u5417\uff1f"})[this.menuCursor],
                139, 54, font);
    }

    /**
     * Logo timing follows frameTick: screen 10 moves on after 15 frames, 11 after 30, and 12 goes
     * to the intro (state 2, screen 28) after 45. At 66 ms per frame each step lasts about one
     * second.
     */
    private void updateLogo() {
        switch (this.screen) {
            case 10:
                if (this.frameTick > 15) {
                    this.screen++;
                    this.images[0] = this.loadImage("/logo3.png");
                    return;
                }
                break;
            case 11:
                if (this.frameTick > 30) {
                    this.screen++;
                    this.images[0] = this.loadImage("/logo3.png");
                    return;
                }
                break;
            case 12:
                if (this.frameTick > 45) {
                    this.changeState(2, 28);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The video advances until dirty, then holds for the timer (30 ticks from loadMenu) before the
     * main menu.
     */
    private void updateMenu() {
        switch (this.screen) {
            case 20:
                if (this.videoScene.dirty) {
                    if (this.timer-- < 0) {
                        this.changeState(this.state, 23);
                        return;
                    }
                    break;
                }
                this.videoScene.advance();
                break;
            default:
                break;
        }
    }

    /**
     * Queues the change without the loading message.
     */
    private void changeState(int newState, int newScreen) {
        this.changeStateWith(newState, newScreen, false);
    }

    /**
     * Saves the current mode as pending and parks state at 4, so paint shows drawLoading and the
     * next loop tick runs applyStateChange.
     */
    private void changeStateWith(int newState, int newScreen, boolean loading) {
        this.loading = loading;
        this.pendingState = this.state;
        this.pendingScreen = this.screen;
        this.nextState = (byte)newState;
        this.nextScreen = (byte)newScreen;
        this.state = 4;
    }

    /**
     * With loading set, it first forces a repaint so the loading message is on screen during the
     * slow work. It then releases the old mode, collects garbage, loads logo or menu data,
     * installs the new state and screen and clears the queue. Play mode has no load here; screen
     * 30's update does it.
     */
    private void applyStateChange() {
        if (this.nextState != -1 || this.nextScreen != -1) {
            if (this.loading) {
                this.repaint();
                this.serviceRepaints();
            }

            switch (this.pendingState) {
                case 1:
                    this.releaseLogo();
                    break;
                case 2:
                    this.releaseMenu();
                    break;
                case 3:
                    this.releaseGame();
                    break;
                default:
                    break;
            }

            System.gc();
            switch (this.nextState) {
                case 1:
                    this.loadLogo();
                    break;
                case 2:
                    this.loadMenu(this.nextScreen);
                    break;
                default:
                    break;
            }

            this.state = this.nextState;
            this.screen = this.nextScreen;
            this.pendingState = -1;
            this.pendingScreen = -1;
            this.nextState = -1;
            this.nextScreen = -1;
        }
    }

    /**
     * Seed 0 gives the same random sequence on every launch. Each pass pauses or resumes on
     * visibility changes, updates by state, paints and waits for frameDone, then yields out the
     * rest of frameDelay.
     */
    public final void run() {
        random.setSeed(0L);
        this.frameDelay = 66L;
        while (this.running) {
            if (this.isShown() != this.visible) {
                this.visible = this.isShown();
                if (this.visible) {
                    this.resumeGame();
                } else {
                    this.pauseGame();
                }
            }

            // While hidden the loop only yields, so no ticks, timers or paints advance.
            if (!this.visible) {
                Thread.yield();
                continue;
            }

            long frameStart = System.currentTimeMillis();
            this.frameTick++;
            this.frameTick &= 0x7fff;
            switch (this.state) {
                case 1:
                    this.updateLogo();
                    break;
                case 2:
                    this.updateMenu();
                    break;
                case 3:
                    this.updateState();
                    break;
                case 4:
                    this.applyStateChange();
                    break;
                default:
                    break;
            }

            this.repaint();
            this.serviceRepaints();
            while (!this.frameDone) {
                Thread.yield();
            }

            long frameTime = System.currentTimeMillis() - frameStart;
            // Waits what is left of the target frame time. For example, 66 ms with 10 ms used
            // waits about 56 ms; a negative wait still yields once.
            long wait = this.frameDelay - frameTime;
            long waitStart = System.currentTimeMillis();
            do {
                Thread.yield();
            } while (System.currentTimeMillis() - waitStart <= wait);
        }

        FlyMeMidlet.instance.notifyDestroyed();
        this.stopMusic();
        this.releaseMusic();
    }

    /**
     * Clamps in place by the raw fixed-point value.
     */
    public static void clampFixed(FixedNum min, FixedNum value, FixedNum max) {
        if (value.value < min.value) {
            value.value = min.value;
        } else if (value.value > max.value) {
            value.value = max.value;
        }
    }

    /**
     * Example: clampShort(0, 5, 2) returns 2.
     */
    public static short clampShort(short min, short value, short max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Out of range jumps to the other end instead of wrapping by modulo: below min gives max,
     * above max gives min. Example: wrapShort(0, 209, 208) is 0.
     */
    public static short wrapShort(short min, short value, short max) {
        if (value < min) {
            return max;
        }
        if (value > max) {
            return min;
        }
        return value;
    }

    /**
     * Same clamp as clampShort, for bytes.
     */
    private static byte clampByte(byte min, byte value, byte max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Same wrap as wrapShort, for bytes: wrapByte(0, -1, 2) is 2.
     */
    private static byte wrapByte(byte min, byte value, byte max) {
        if (value < min) {
            return max;
        }
        if (value > max) {
            return min;
        }
        return value;
    }

    /**
     * Player hits: pickups are collected by their type and then finish. At most one enemy
     * shot hurts per tick while hitTimer is 0 or less; the bomb area clears overlapping shots.
     * Boss sub-layer contact hurts, and main-layer or enemy-body contact crashes.
     */
    private void checkPlayerHits() {
        player.getHitbox(rectA);

        int i;
        for(i = 0; i < this.pickups.length; ++i) {
            Pickup pickup;
            if (!(pickup = this.pickups[i]).finished) {
                pickup.getBounds(rectB);
                if (intersects(rectA, rectB)) {
                    player.pickUp(pickup.type);
                    pickup.finished = true;
                }
            }
        }

        boolean bombing = player.getBombArea(rectC);

        for(i = 0; i < this.enemyBullets.length; ++i) {
            Bullet bullet;
            // While hitTimer is above 0 enemy shots are neither tested against the player nor
            // cleared by the bomb.
            if ((bullet = this.enemyBullets[i]).inUse && player.hitTimer <= 0) {
                bullet.getBounds(rectB);
                if (player.canBeHit() && intersects(rectA, rectB)) {
                    player.takeDamage(bullet.damage);
                    bullet.release();
                    // At most one hit per tick: the loop stops and later shots wait for the next
                    // tick.
                    break;
                }

                if (bombing && intersects(rectC, rectB)) {
                    bullet.release();
                }
            }
        }

        // Sub-layer contact hurts by the stage's contactDamage on every tick it overlaps.
        if (player.canBeHit() && this.scene != null && this.scene.isActive() && this.scene.stage.subLayer.hitTest(rectA, rectB)) {
            player.takeDamage(this.scene.stage.contactDamage);
        }

        if (player.canCollide() && this.scene != null && this.scene.stage != null && this.scene.stage.mainLayer != null && !this.scene.finished && this.scene.stage.mainLayer.hitTest(rectA, rectB)) {
            player.crash();
        }

        if (player.canCollide()) {
            for(i = 0; i < this.enemies.length; ++i) {
                Enemy enemy;
                // Only enemies whose header byte 25 is 0 crash the player on contact.
                if ((enemy = this.enemies[i]) != null && enemy.alive && enemy.transform.header[25] == 0) {
                    enemy.getBounds(rectB);
                    if (intersects(rectA, rectB)) {
                        player.crash();
                    }
                }
            }
        }

    }

    /**
     * Fires the wave whose time has come and steps back 8 bytes. x and y are doubled, so a stored
     * 40 places the group at 80. Only single enemies of type 0 drop items. Example: levelIndex 16
     * fires, moves to 8 and waits for payload[8] times 30; after index 0 fires it becomes -8 and
     * waves stop.
     */
    private void spawnNextWave() {
        if (this.levelIndex >= 0 && this.elapsedTicks >= this.levelStartTick && this.levelData != null) {
            // each wave record is 8 bytes: time, type, count, dx, dy, frame, x, y
            byte type = this.levelData.payload[this.levelIndex + 1];
            byte count = this.levelData.payload[this.levelIndex + 2];
            this.spawnEnemyGroup(type, count, this.levelData.payload[this.levelIndex + 3], this.levelData.payload[this.levelIndex + 4],
                    this.levelData.payload[this.levelIndex + 5], (short)(2 * this.levelData.payload[this.levelIndex + 6]),
                    (short)(2 * this.levelData.payload[this.levelIndex + 7]), type == 0 && count == 1);
            this.levelIndex -= 8;
            if (this.levelIndex >= 0) {
                this.levelStartTick = this.levelData.payload[this.levelIndex] * 30;
            }
        }

    }

    /**
     * Maps a vector to one of 16 direction indices. ratio is |y|/|x| scaled by 256, so 256 is a
     * 45-degree slope, and four thresholds split each quadrant into five bands. Indices run 0 to 4
     * with both non-negative, 4 to 8 with x negative, 8 to 12 with both negative, and 12 to 15
     * then 0 with x positive and y negative. Example: (1, 1) gives 256, index 2; x 0 gives 10000,
     * index 4 or 12.
     */
    public static short directionIndex(Vec2 direction) {
        int absX = Math.abs(direction.x.value);
        int absY = Math.abs(direction.y.value);
        int ratio = 10000;

        if (absX != 0) {
            ratio = absY * 256 / absX;
        }

        short index;
        if (direction.x.value >= 0 && direction.y.value >= 0) {
            if (ratio <= 53) {
                index = 0;
            } else if (ratio <= 171) {
                index = 1;
            } else if (ratio <= 378) {
                index = 2;
            } else if (ratio <= 1203) {
                index = 3;
            } else {
                index = 4;
            }
        } else if (direction.x.value <= 0 && direction.y.value >= 0) {
            if (ratio <= 53) {
                index = 8;
            } else if (ratio <= 171) {
                index = 7;
            } else if (ratio <= 378) {
                index = 6;
            } else if (ratio <= 1203) {
                index = 5;
            } else {
                index = 4;
            }
        } else if (direction.x.value <= 0 && direction.y.value <= 0) {
            if (ratio <= 53) {
                index = 8;
            } else if (ratio <= 171) {
                index = 9;
            } else if (ratio <= 378) {
                index = 10;
            } else if (ratio <= 1203) {
                index = 11;
            } else {
                index = 12;
            }
        } else if (ratio <= 53) {
            index = 0;
        } else if (ratio <= 171) {
            index = 15;
        } else if (ratio <= 378) {
            index = 14;
        } else if (ratio <= 1203) {
            index = 13;
        } else {
            index = 12;
        }

        return index;
    }

    /**
     * Draws the current dialogue page over a panel and portrait at the bottom of the screen;
     * always returns true.
     */
    private boolean drawStory(Graphics graphics) {
        graphics.setColor(554377);
        graphics.fillRect(0, 143, 176, 65);
        graphics.drawImage(this.images[20], 0, 143, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16777215);
        graphics.setFont(font);
    
        for (int i = 0; i < storyLines[this.levelNo][this.storyIndex].length; i++) {
            graphics.drawString(storyLines[this.levelNo][this.storyIndex][i], 65, 144 + i * 18, Graphics.TOP | Graphics.LEFT);
        }
    
        return true;
    }}
