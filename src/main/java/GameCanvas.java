/*
 * Runs a tile-based game on a single full-screen MIDP canvas. A background thread started by
 * startGame executes run, which, under lock, steps a numbered state machine once per frame, then
 * repaints and sleeps out the rest of frameDelay. The states cover boot screens, the main menu,
 * map play, modal dialogs, tutorial steps and fade transitions. Key presses arrive through
 * keyPressed, which takes the same lock and hands the key to processKey, so input handling and
 * frame updates never overlap. The scene is a LayerManager holding the map, hero, actors, menus
 * and dialogs as layers, and paintOverlay adds the HUD, messages and fades on top. Actors are
 * rebuilt from the map's 6-byte gateData records on each level load, and saveGame and loadGame
 * move progress to and from a record store as little-endian ints.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import engine.Layer;
import engine.LayerManager;

/**
 * States used: 0 and 1 are the boot screens, 3 is play, 4 is a modal dialog, 5 and 6 resume play,
 * and 7 is the main menu. 8 is the dialog after start, 9 is the dialog that returns to the main
 * menu, 10 to 14 are tutorial steps, and 24 to 26 are fades. setState also zeroes splashFrame, the
 * per-state frame counter.
 */
public class GameCanvas extends Canvas implements Runnable
{
    /**
     * Counts the introSteps entries the hero has already walked in state 14. processKey ignores
     * tutorial grading and the skip key until this reaches 4.
     */
    private int introStep;
    /**
     * Index into actors of the NPC that a popup or dialog is about. moveHero or updateActors sets
     * it, processKey reads it when the dialog closes, and -1 means none.
     */
    private int targetIndex;
    private int popupX;
    private int popupY;
    /**
     * Each row gives the tile x, the tile y and the byte stored as level for one summon slot.
     * updateActors copies a row into gateData bytes 1 to 3 and grows actors by one entry per row.
     */
    private static final byte[][] spawnSlots;
    private Image highlightImage;
    private Image cellImage;
    /**
     * Frame counter for the fade states 24 to 26. Each fade runs until the counter reaches 16, and
     * paintOverlay scales the fade rectangle by it.
     */
    private int transitionFrame;
    /**
     * Direction codes the hero walks in state 14, one entry per finished step.
     */
    private static final int[] introSteps;
    private int scrollOffset;
    private Image iconImage;
    public static final int KEY_SOFT_LEFT = -21;
    public static final int KEY_SOFT_RIGHT = -22;
    /**
     * Holds every drawable layer. paint draws it, and run calls autoClear on it after each
     * repaint.
     */
    protected volatile LayerManager scene;
    private Image skillEffectImage;
    /**
     * Byte offsets into /M.png. Entries i and i + 1 bound slice i, which loadImage decodes as a
     * separate image.
     */
    private static final int[] resourceOffsets;
    /**
     * Static, so every instance shares it and resetGame clears it. saveGame writes all entries in
     * order and loadGame reads them back in the same order. stateFlags[4] == 2 makes loadMapActors
     * re-apply the warrior, giant and succubus conversions.
     */
    public static int[] stateFlags;
    /**
     * Static like stateFlags, and saved right after it. Entry 7 set to 1 means the tutorial is
     * over. Entries 6, 8 and 9 stop loadMapActors from creating actor types 71, 72 and 73. Entry 9
     * also turns the end of a dialog of the type used for those NPCs into state 9.
     */
    public static int[] questFlags;
    private Image npcImage;
    private MenuPanel dialog;
    /**
     * Top-left corner of the 36 by 36 window that paintSplash draws in state 7. updateGame slides
     * it up from y 114 before the main menu appears.
     */
    private int[] splashPos;
    /**
     * Records which path reached the fade: 0 is the main menu, 1 a new game, 2 continue (loadGame
     * runs), and 3 is set once a level is loaded. Below 3 the fade covers the whole screen; at 3
     * it stops above the 33-pixel hotbar.
     */
    private int loadMode;
    /**
     * Milliseconds a key must stay down before isIdle fires. setIdleThreshold accepts only values
     * above 100.
     */
    private int idleThreshold;
    private int screenH;
    private int screenW;
    /**
     * Shared cursor for readInt and writeInt; each call advances it by 4. Callers must reset it to
     * 0 before a whole save or load, and onMenuCommand does so at its start.
     */
    public int bufferPos;
    private int frameDelay;
    private MapMenu map;
    private int animFrame;
    protected Object lock;
    /**
     * Set when the hotbar must be redrawn. paintOverlay draws the hotbar once and clears the flag.
     */
    private boolean needsRepaint;
    private String message;
    private Font font;
    protected volatile Thread gameThread;
    /**
     * Keys still needed before the current tutorial phase advances. openDialog sets it and
     * handleTutorialKey counts it down.
     */
    private int pendingTurns;
    /**
     * Tutorial phase. Phases 0 to 5 grade keys, 6 waits to leave the tutorial level, and 7 is past
     * it.
     */
    private int phase;
    private Image frameSheet;
    private Image digitImage;
    private Image splashImage;
    private Image splashBg;
    private ImageMenu mainMenu;
    private Image menuBg;
    /**
     * Hands a result from key handling to updateGame. In state 3, values 1 to 4 choose the next
     * tutorial state, 100 means keep waiting, and 0 means nothing.
     */
    private int pendingAction;
    private static boolean soundOn = true;
    /**
     * Makes state 7 restart the splash slide the next time it runs. onMenuCommand and resetGame
     * set it again.
     */
    private boolean menuFirstOpen;
    private Monster hero;
    private Image actorImage;
    private TheMidlet midlet;
    private Image effectImage;
    private MapMenu popupMenu;
    Image introImage;
    Image progressImage;
    /**
     * Actors of the current level, at the same indices as the map's gateData records. Map cells
     * hold either an actor index below 50 or a negated type, as the replaceTile calls show.
     */
    private Monster[] actors;
    private Image spriteSheet;
    /**
     * One shared image per monster type, at index type - 1. Each is loaded on first use and kept
     * until release.
     */
    private Image[] imageCache;
    int splashFrame;
    /**
     * Two looping MIDI tracks. MapMenu.levelSongs maps a level to the index that plays.
     */
    private Skill[] songs;
    /**
     * Key code currently held, or -255 when none. keyPressed and keyReleased set it under lock.
     */
    private int lastKey;
    private int keyHold;
    /**
     * Current state; run dispatches on it once per frame.
     */
    private int gameState;
    /**
     * Actor whose strike marker drawHighlight shows, or -1 for none.
     */
    private int focusIndex;
    /**
     * Next layer id handed to a new sprite. sortAndAddSprites renumbers from 256 or 512.
     */
    private int nextSpriteId;
    /**
     * The target fields give the level, tile and facing that the next fade loads. The saved fields
     * are the respawn point that state 26 returns to, and the values saveGame writes.
     */
    private int targetLevel;
    private int savedLevel;
    private int savedDirection;
    private int targetX;
    private int savedX;
    private int targetY;
    private int savedY;
    
    /**
     * Loads the shared images and both song players up front. The game thread is created here, but
     * only startGame starts it.
     */
    public GameCanvas(final TheMidlet midlet) {
        this.lock = null;
        this.lastKey = -255;
        this.keyHold = 0;
        this.frameDelay = 80;
        this.gameState = 0;
        this.splashFrame = 0;
        this.transitionFrame = 0;
        this.map = null;
        this.hero = null;
        this.targetLevel = -1;
        this.actorImage = null;
        this.imageCache = new Image[7];
        this.npcImage = null;
        this.spriteSheet = null;
        this.highlightImage = null;
        this.iconImage = null;
        this.skillEffectImage = null;
        this.cellImage = null;
        this.effectImage = null;
        this.nextSpriteId = 256;
        this.animFrame = 0;
        this.popupMenu = null;
        this.splashImage = null;
        this.dialog = null;
        this.message = "";
        this.scrollOffset = 0;
        this.targetIndex = -1;
        this.splashPos = new int[] { -3, 114 };
        this.phase = 0;
        this.pendingAction = 0;
        this.pendingTurns = 100;
        this.introStep = 0;
        this.focusIndex = -1;
        this.digitImage = null;
        this.needsRepaint = false;
        this.frameSheet = null;
        this.menuBg = null;
        this.splashBg = null;
        this.menuFirstOpen = true;
        this.songs = new Skill[2];
        this.setFullScreenMode(true);
        this.scene = new LayerManager();
        this.gameThread = new Thread(this);
        this.lock = new Object();
        // Begins in state 1, so the first frame of run builds the splash scene. No frame can run
        // before startGame, so the later assignments are in place by then.
        this.setState(1);
        this.idleThreshold = 300;
        this.midlet = midlet;
        this.screenW = this.getWidth();
        // Screen height is fixed at 204 rather than the canvas height. The hotbar, fades and
        // clipping are all measured from it.
        this.screenH = 204;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Each image is the byte slice of /M.png between two consecutive resourceOffsets entries.
        // A failed load leaves the field null.
        this.spriteSheet = this.loadImage("/M.png", GameCanvas.resourceOffsets[11], GameCanvas.resourceOffsets[12]);
        this.digitImage = this.loadImage("/M.png", GameCanvas.resourceOffsets[9], GameCanvas.resourceOffsets[10]);
        this.frameSheet = this.loadImage("/M.png", GameCanvas.resourceOffsets[13], GameCanvas.resourceOffsets[14]);
        this.menuBg = this.loadImage("/M.png", GameCanvas.resourceOffsets[14], GameCanvas.resourceOffsets[15]);
        this.splashBg = this.loadImage("/M.png", GameCanvas.resourceOffsets[15], GameCanvas.resourceOffsets[16]);
        this.splashImage = this.loadImage("/M.png", GameCanvas.resourceOffsets[16], GameCanvas.resourceOffsets[17]);
        this.effectImage = this.loadImage("/M.png", GameCanvas.resourceOffsets[17], GameCanvas.resourceOffsets[18]);
        // Players are built but not started. Music begins on level entry at the end of state 25,
        // or through showNotify.
        for (int i = 0; i < this.songs.length; ++i) {
            this.songs[i] = new Skill("/song" + i + ".mid", "audio/midi");
            this.songs[i].volume = 100;
            this.songs[i].looping = true;
        }
    }
    
    /**
     * Reads a little-endian int at bufferPos and advances the cursor by 4. Bytes 0x2C, 0x01, 0x00,
     * 0x00 give 300. For FE FF FF FF the sum overflows into bit 31 and wraps to -2, so negative
     * values written by writeInt come back intact.
     */
    public int readInt(final byte[] buffer) {
        int value = 0;
        for (int i = 0; i < 4; ++i) {
            int unsigned;
            // Java bytes are signed, so -1 becomes 255 before the shift.
            if (buffer[i + this.bufferPos] < 0) {
                unsigned = 256 + buffer[i + this.bufferPos];
            }
            else {
                unsigned = buffer[i + this.bufferPos];
            }
            value += unsigned << i * 8;
        }
        this.bufferPos += 4;
        return value;
    }
    
    /**
     * Writes value low byte first at bufferPos and advances the cursor by 4; it is the inverse of
     * readInt. For example, 300 becomes 0x2C, 0x01, 0x00, 0x00.
     */
    public void writeInt(final byte[] buffer, final int value) {
        for (int i = 0; i < 4; ++i) {
            buffer[i + this.bufferPos] = (byte)(value >> 8 * i);
        }
        this.bufferPos += 4;
    }
    
    /**
     * Builds the actor at index from its 6-byte gateData record: byte 0 is the type, bytes 1 and 2
     * are tile x and y, and byte 3 is passed as the level. The type must be 1 to 7 because it
     * indexes imageCache[type - 1] and slice type of /M.png. That image is loaded once and then
     * shared. The caller sets the position.
     */
    private void createActor(final int index) {
        final byte type = this.map.gateData[index * 6];
        if (this.imageCache[type - 1] == null) {
            this.imageCache[type - 1] = this.loadImage("/M.png", GameCanvas.resourceOffsets[type], GameCanvas.resourceOffsets[type + 1]);
        }
        (this.actors[index] = new Monster(type, this.nextSpriteId++, this.map, this.imageCache[type - 1], false, this.map.gateData[index * 6 + 3])).sprite = this.hero.sprite;
    }
    
    /**
     * Picks a step toward the hero along the axis with the larger gap. If canMoveTo returns 7
     * (treated as blocked), it tries the other axis, then random directions. Returns 57 when every
     * try is blocked. Direction codes: -1 up, -2 down, -3 left, -4 right.
     */
    private int chooseDirection(final int n) {
        int n2;
        if (Math.abs(this.actors[n].posX - this.hero.posX) > Math.abs(this.actors[n].posY - this.hero.posY)) {
            int n3;
            if (this.hero.posX >= this.actors[n].posX) {
                n3 = -4;
            }
            else {
                n3 = -3;
            }
            n2 = n3;
            // The other axis is not tested here; the loop below tests whichever direction is
            // chosen.
            if (this.actors[n].canMoveTo(n3, n) == 7) {
                int n4;
                if (this.hero.posY >= this.actors[n].posY) {
                    n4 = -2;
                }
                else {
                    n4 = -1;
                }
                n2 = n4;
            }
        }
        else {
            int n5;
            if (this.hero.posY >= this.actors[n].posY) {
                n5 = -2;
            }
            else {
                n5 = -1;
            }
            n2 = n5;
            if (this.actors[n].canMoveTo(n5, n) == 7) {
                int n6;
                if (this.hero.posX >= this.actors[n].posX) {
                    n6 = -4;
                }
                else {
                    n6 = -3;
                }
                n2 = n6;
            }
        }
        // Counts random retries. At most eight random picks are tested before the method gives up
        // with 57.
        int n7 = 0;
        while (this.actors[n].canMoveTo(n2, n) == 7) {
            n2 = this.actors[n].chooseDirection();
            if (++n7 > 8) {
                return 57;
            }
        }
        return n2;
    }
    
    /**
     * Restarts the hold counter that isIdle uses.
     */
    public void resetHold() {
        this.keyHold = 0;
    }
    
    /**
     * Splash sequence for state 1, driven by splashFrame. Frame 0 builds a white background and
     * two hidden image layers, frames 1 to 34 reveal them, and frame 35 frees them and moves to
     * the main menu, state 7.
     */
    private void runSplashScreen() {
        try {
            if (this.splashFrame == 0) {
                this.scene.clear();
                final Layer layer = new Layer("CLS", Layer.TYPE_RECT, new Integer(16777215), this.getWidth(), this.getHeight(), 1, true);
                layer.setGeometry(0, 0, this.getWidth(), this.getHeight(), 0, 0, 0);
                this.scene.addLayer(layer);
                // progressImage is reused for both layers. Only the second slice stays referenced,
                // for the reveal that follows.
                this.progressImage = this.loadImage("/M.png", GameCanvas.resourceOffsets[19], GameCanvas.resourceOffsets[20]);
                final Layer layer2 = new Layer("MBox", Layer.TYPE_IMAGE, this.progressImage, this.getWidth(), this.getHeight(), 4, false);
                layer2.show(false, 1);
                this.scene.addLayer(layer2);
                this.progressImage = this.loadImage("/M.png", GameCanvas.resourceOffsets[20], GameCanvas.resourceOffsets[21]);
                final Layer layer3 = new Layer("LY1", Layer.TYPE_IMAGE, this.progressImage, this.getWidth(), this.getHeight(), 3, false);
                layer3.show(false, 1);
                this.scene.addLayer(layer3);
            }
            else if (this.splashFrame < 35) {
                // Source x for the layer found as id 4. It moves 3 px left per frame from the
                // centre of progressImage and stops at 0. With a 100-px image, frame 5 gives 50 -
                // 12 = 38.
                final int max = Math.max(this.progressImage.getWidth() / 2 - (this.splashFrame - 1) * 3, 0);
                final Layer byId = this.scene.findById(3, true);
                if (byId != null) {
                    // Opens a window (splashFrame - 1) * 6 px wide, centred on both the image and
                    // the screen. At frame 5 it is 24 px wide and starts 12 px left of centre.
                    byId.setGeometry(this.progressImage.getWidth() / 2 - (this.splashFrame - 1) * 3, 0, (this.splashFrame - 1) * 6, this.progressImage.getHeight(), this.screenW / 2 - (this.splashFrame - 1) * 3, (this.screenH - this.progressImage.getHeight()) / 2, 0);
                    byId.show(true, 1);
                }
                final Layer byId2 = this.scene.findById(4, true);
                if (byId2 != null) {
                    byId2.setGeometry(max, 0, 50, 56, 0, 0, 0);
                    byId2.show(true, 1);
                }
            }
            else {
                // Dropping the image references and the layers lets the slices be reclaimed before
                // the menu loads its own.
                this.introImage = null;
                this.progressImage = null;
                this.scene.clear();
                this.setState(7);
                this.splashFrame = 0;
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Turns actor n into the type 7 NPC at level 49. replaceTile must run first: it reads the old
     * monsterType to find the cell marked -monsterType and marks it with n instead. Type and level
     * go into both gateData and the Monster, so a reload rebuilds the same actor. hp is derived
     * after the level changes. Setting stateFlags[4] to 2 makes loadMapActors repeat this on later
     * visits.
     */
    private void turnIntoWarrior(final int n) {
        this.map.replaceTile(this.actors[n].posX, this.actors[n].posY, (byte) - this.actors[n].monsterType, (byte)n, true);
        this.map.gateData[n * 6] = 7;
        this.actors[n].monsterType = 7;
        this.map.gateData[n * 6 + 3] = 49;
        this.actors[n].level = 49;
        this.actors[n].hp = this.actors[n].getHpForLevel(this.actors[n].level);
        this.actors[n].gold = this.actors[n].rollGold();
        this.map.gateData[n * 6 + 4] = 6;
        this.map.gateData[n * 6 + 5] = 6;
        GameCanvas.stateFlags[4] = 2;
        this.actors[n].sprite = this.hero.sprite;
    }
    
    /**
     * Same conversion as turnIntoWarrior, for type 4 at level 30. Gold is rolled before hp here;
     * both read the new level.
     */
    private void turnIntoGiant(final int n) {
        this.map.replaceTile(this.actors[n].posX, this.actors[n].posY, (byte) - this.actors[n].monsterType, (byte)n, true);
        this.map.gateData[n * 6] = 4;
        this.actors[n].monsterType = 4;
        this.map.gateData[n * 6 + 3] = 30;
        this.actors[n].level = 30;
        this.actors[n].gold = this.actors[n].rollGold();
        this.actors[n].hp = this.actors[n].getHpForLevel(this.actors[n].level);
        this.map.gateData[n * 6 + 4] = 6;
        this.map.gateData[n * 6 + 5] = 6;
        GameCanvas.stateFlags[4] = 2;
        this.actors[n].sprite = this.hero.sprite;
    }
    
    /**
     * Same conversion as turnIntoWarrior, for type 8 at level 65, except that gateData bytes 4 and
     * 5 are set to 1 instead of 6.
     */
    private void turnIntoSuccubus(final int n) {
        this.map.replaceTile(this.actors[n].posX, this.actors[n].posY, (byte) - this.actors[n].monsterType, (byte)n, true);
        this.map.gateData[n * 6] = 8;
        this.actors[n].monsterType = 8;
        this.map.gateData[n * 6 + 3] = 65;
        this.actors[n].level = 65;
        this.actors[n].hp = this.actors[n].getHpForLevel(this.actors[n].level);
        this.actors[n].gold = this.actors[n].rollGold();
        this.map.gateData[n * 6 + 4] = 1;
        this.map.gateData[n * 6 + 5] = 1;
        GameCanvas.stateFlags[4] = 2;
        this.actors[n].sprite = this.hero.sprite;
    }
    
    /**
     * Opens a tutorial dialog if none is open and sets how many matching keys the current phase
     * needs. Because + binds tighter than |, the content id is 0x80000 | (phase + offset); phase 1
     * with offset 7 gives 0x80008. Past phase 5 it marks the tutorial as done.
     */
    private void openDialog(final int offset, final String screen) {
        if (this.phase > 5) {
            GameCanvas.questFlags[7] = 1;
        }
        if (this.dialog == null) {
            this.dialog = new MenuPanel(this.hero, screen, this.actorImage, this.iconImage, this.digitImage, this.frameSheet);
            // Only the screen compared here gets tutorial content. The screens passed from states
            // 12 and 13 get none.
            if (screen.equals("\u4ea4\u8c08")) {
                this.dialog.setContent(0x80000 | this.phase + offset, this.npcImage, 0, false);
            }
            this.showDialog();
        }
        // updateGame calls this every frame in states 10 and 11, so the count is set again each
        // frame until the dialog closes and the state moves on. States 12 and 13 call it once.
        switch (this.phase) {
            case 0: {
                this.pendingTurns = 6;
                break;
            }
            case 1:
            case 2: {
                this.pendingTurns = 1;
                break;
            }
            case 3:
            case 4:
            case 5: {
                this.pendingTurns = 1;
                this.pendingAction = 3;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    // Returns 1 when the tutorial advances, 2 for a wrong key and 100 to keep waiting.
    private int handleTutorialKey(final int n) {
        int n2 = 0;
        switch (this.phase) {
            case 0: {
                // -1 to -4 are the direction codes toGameAction returns, so phase 0 counts six
                // direction presses.
                if (n >= -4 && n <= -1) {
                    --this.pendingTurns;
                    break;
                }
                n2 = 2;
                break;
            }
            case 1: {
                if (n == KEY_SOFT_LEFT) {
                    --this.pendingTurns;
                    break;
                }
                n2 = 2;
                break;
            }
            case 2: {
                if (n == KEY_SOFT_RIGHT) {
                    --this.pendingTurns;
                    break;
                }
                n2 = 2;
                break;
            }
            case 3: {
                if (n != KEY_SOFT_LEFT && n != 20) {
                    n2 = 2;
                    break;
                }
                --this.pendingTurns;
                this.hero.skillSlots[5] = 3538945;
                break;
            }
            case 4: {
                if (n != KEY_SOFT_RIGHT && n != -3 && n != -4) {
                    // Phase 4 ends once equipment slots 0 and 1 are both non-zero. Other keys
                    // return 100, which leaves the dialog open.
                    if (this.hero.equipment[0] != 0 && this.hero.equipment[1] != 0) {
                        ++this.phase;
                        n2 = 1;
                        break;
                    }
                    n2 = 100;
                    break;
                }
                n2 = 2;
                break;
            }
            case 5: {
                if (n == KEY_SOFT_RIGHT) {
                    n2 = 2;
                }
                else {
                    n2 = 100;
                }
                int sum = 0;
                // Phase 5 ends once the skill slots other than the last add up to non-zero.
                for (int i = 0; i < this.hero.skillSlots.length - 1; ++i) {
                    sum += this.hero.skillSlots[i];
                }
                if (sum != 0) {
                    ++this.phase;
                    n2 = 1;
                }
                break;
            }
            default: {
                break;
            }
        }
        // Reaching zero advances the phase; in phase 0 the sixth direction key returns 1.
        // updateGame turns 1 into state 10 and 2 into state 11, which opens the same dialog with
        // offset 7.
        if (this.pendingTurns <= 0) {
            ++this.phase;
            n2 = 1;
        }
        return n2;
    }
    
    /**
     * Drawn after the scene layers. It draws the hotbar when flagged, then either the HUD, effects
     * and scrolling message in play, or the fade rectangle in states 24 to 26. A popup menu or
     * state 4 suppresses everything after the hotbar.
     */
    public void paintOverlay(final Graphics g) {
        final int state = this.getState();
        try {
            if (this.needsRepaint) {
                MenuPanel.drawHotbar(g, 13, this.screenH - 27, this.hero, this.iconImage, this.digitImage, this.frameSheet, true);
                this.needsRepaint = false;
            }
            if (this.popupMenu != null || state == 4) {
                return;
            }
            if (state == 3) {
                this.drawHud(g, -1);
                // map.hudTarget carries the enemy panel request, and drawHud spends one frame of
                // it per call.
                this.drawHud(g, this.map.hudTarget);
                this.hero.drawSkillEffect(g);
                // Status bit 0x4 or hero state 303 draws a three-frame effect over the hero.
                if ((this.hero.statusFlags & 0x4) == 0x4 || this.hero.state == 303) {
                    // Sets a 40 by 30 clip above the hero, cut so it never runs past y 171. With
                    // the hero's screen y at 190, the top is 160 and the height 11.
                    g.setClip(this.hero.posX - this.map.scrollX - 8, this.hero.posY - this.map.scrollY - 30, 40, Math.min(30, 171 - (this.hero.posY - this.map.scrollY - 30)));
                    // Shifting the strip 40 px left per frame selects frame animFrame % 3 inside
                    // the clip.
                    g.drawImage(this.effectImage, this.hero.posX - this.map.scrollX - 8 - this.animFrame % 3 * 40, this.hero.posY - this.map.scrollY - 30, Graphics.TOP | Graphics.LEFT);
                }
                if (this.message != "") {
                    g.setClip(0, 0, this.screenW, this.screenH);
                    g.setColor(0);
                    // Draws black text first, then white text one pixel lower and to the right, as
                    // a shadow. The message scrolls left 3 px per frame and clears after 134
                    // frames, once scrollOffset passes 400.
                    g.drawString(this.message, this.screenW - 8 - this.scrollOffset, this.screenH - 34, Graphics.BOTTOM | Graphics.LEFT);
                    g.setColor(16777215);
                    g.drawString(this.message, this.screenW - 8 - this.scrollOffset + 1, this.screenH - 33, Graphics.BOTTOM | Graphics.LEFT);
                    this.scrollOffset += 3;
                    if (this.scrollOffset > 400) {
                        this.message = "";
                    }
                }
                // Level 15 is the level initGame starts on, and a hint string is drawn there.
                if (this.map != null && this.map.level == 15) {
                    g.setColor(16777215);
                    g.drawString("\u6309*\u952e\u53ef\u8df3\u8fc7\u6559\u5b66", 174, 2, Graphics.RIGHT | Graphics.TOP);
                }
            }
            else if (state >= 24 && state <= 26) {
                if (state == 26) {
                    g.setColor(16711680);
                }
                else {
                    g.setColor(0);
                }
                // Before a level is loaded the fade fills the whole screen; afterwards it stops
                // above the 33-px hotbar.
                if (this.loadMode < 3) {
                    g.setClip(0, 0, this.screenW, this.screenH);
                }
                else {
                    g.setClip(0, 0, this.screenW, this.screenH - 33);
                }
                // State 25 shrinks a rectangle from full screen toward the centre, while 24 and 26
                // grow one from the centre. With screenH 204 at frame 5, state 24 is 68 px tall
                // with its top at 68, and state 25 leaves 136 px starting at 34.
                if (state == 25) {
                    g.fillRect(this.transitionFrame * this.screenW / 30, this.transitionFrame * this.screenH / 30, this.screenW - this.transitionFrame * this.screenW / 15, this.screenH - this.transitionFrame * this.screenH / 15);
                }
                else {
                    g.fillRect(this.screenW / 2 - this.transitionFrame * this.screenW / 30, this.screenH / 2 - this.transitionFrame * this.screenH / 30, this.transitionFrame * this.screenW / 15, this.transitionFrame * this.screenH / 15);
                }
                if (state == 25) {
                    g.setColor(16777215);
                    // The region name of the new level shows while it fades in.
                    g.drawString(MapMenu.regionNames[this.map.level], this.screenW / 2, 50, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Runs one frame of the state machine; run calls it under lock right after isIdle.
     */
    public void updateGame() {
        final int state = this.getState();
        try {
            // Music stops in states below 3 and above 7, so the boot screens, story dialogs,
            // tutorial states and fades run silent.
            if (GameCanvas.soundOn && this.map != null && this.songs[MapMenu.levelSongs[this.map.level]] != null && (state > 7 || state < 3)) {
                this.songs[MapMenu.levelSongs[this.map.level]].stopPlaying();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        switch (state) {
            case 3: {
                if (this.popupMenu == null) {
                    if (this.hero.state == 0) {
                        if (this.hero.stepCount == 0) {
                            // Gets the map cell ahead in the direction hero.chooseDirection
                            // returns. The cell holds an actor index from 0 to 49 when an actor
                            // stands there.
                            final byte tile = this.map.getTile(this.hero.getTargetX(this.hero.chooseDirection(), 4, true), this.hero.getTargetY(this.hero.chooseDirection(), 4, true), true);
                            final int lastKey = this.getLastKey();
                            // A held key keeps the hero moving each time it stops. Digit codes 48
                            // to 57 are left to processKey, which handles the skill keys and the
                            // map toggle.
                            if (lastKey != -255 && (lastKey < 48 || lastKey > 57)) {
                                this.moveHero(this.toGameAction(lastKey));
                            }
                            else if (tile > -1 && tile < 50 && this.actors[tile].hp > 0) {
                                this.moveHero(this.hero.chooseDirection());
                            }
                        }
                        else if (this.hero.stepCount > 0 && this.hero.getFrames() == 0) {
                            this.moveHero(this.hero.chooseDirection());
                        }
                    }
                    else if (this.hero.state < 0) {
                        // A negative state is the death countdown run by
                        // updateActorLifecycle.
                        this.updateActorLifecycle(this.hero, -1);
                    }
                    else if (this.hero.getFrames() == 0) {
                        final int result = this.hero.handle(this.hero.chooseDirection(), -1);
                        this.handleActorTurn(this.hero, this.hero.chooseDirection(), result);
                    }
                    this.updateActors();
                    this.map.show(true, 1);
                    // A dying hero blinks through updateActorLifecycle, so it is shown here only
                    // while alive.
                    if (this.hero.state > -1) {
                        this.hero.show(true, 1);
                    }
                    this.hero.update(this.hero, this.animFrame, this.actors);
                    // A new hero message restarts the scroll in paintOverlay.
                    if (this.hero.messageLog != "") {
                        this.message = this.hero.messageLog;
                        this.hero.messageLog = "";
                        this.scrollOffset = 0;
                    }
                    // animFrame cycles from 0 to 9 and drives every frame-based animation.
                    if (++this.animFrame == 10) {
                        this.animFrame = 0;
                    }
                    // Re-sorts the draw order whenever stepCount is 1.
                    if (this.hero.stepCount == 1) {
                        this.sortAndAddSprites();
                    }
                }
                // While the tutorial is active, pendingAction picks the next tutorial state. Value
                // 3 chooses between states 12 and 13 by phase.
                if (GameCanvas.questFlags[7] == 0) {
                    if (this.pendingAction == 1) {
                        this.setState(10);
                        this.pendingAction = 0;
                        break;
                    }
                    if (this.pendingAction == 2) {
                        this.setState(11);
                        this.pendingAction = 0;
                        break;
                    }
                    if (this.phase >= 3 && this.phase <= 4 && this.pendingAction == 3) {
                        this.setState(12);
                        this.pendingAction = 0;
                        break;
                    }
                    if (this.phase == 5 && this.pendingAction == 3) {
                        this.setState(13);
                        this.pendingAction = 0;
                        break;
                    }
                    // Value 4, set by resetGame and at the end of a fade, starts the scripted walk
                    // of state 14.
                    if (this.pendingAction == 4) {
                        this.setState(14);
                    }
                }
                break;
            }
            case 4: {
                // For the dialog type compared here, the held key is passed on every frame, in
                // addition to the key-press path.
                if (this.dialog.state.equals("\u5730\u56fe") && this.getLastKey() != 255) {
                    this.dialog.handle(this.getLastKey(), 0);
                }
                this.dialog.update();
                break;
            }
            case 5: {
                // A one-frame pause before state 6 refreshes the map.
                this.setState(state + 1);
                break;
            }
            case 6: {
                // A changed targetLevel, from a portal or a warp, leads into a fade; otherwise
                // play resumes.
                this.map.redraw(false);
                if (this.targetLevel != this.map.level) {
                    this.setState(24);
                    break;
                }
                this.refreshSprites();
                this.setState(3);
                break;
            }
            // Splash slide before the main menu. From (-3, 114) the window rises 6 px per frame
            // and reaches y 18 after 16 frames. It then moves diagonally to (3, 12) and (9, 6),
            // and the menu appears on the next frame.
            case 7: {
                this.loadMode = 0;
                if (this.menuFirstOpen) {
                    this.splashPos[0] = -3;
                    this.splashPos[1] = 114;
                    this.menuFirstOpen = false;
                }
                if (this.splashPos[1] >= 19) {
                    this.splashPos[1] -= 6;
                    break;
                }
                if (this.splashPos[0] < 5) {
                    this.splashPos[0] += 6;
                    this.splashPos[1] -= 6;
                    break;
                }
                // The menu layer is built once; later frames only keep it shown.
                if (this.mainMenu == null) {
                    this.mainMenu = new ImageMenu(80, 91, this.menuBg, new String[] { "start", "continue", "\u5e2e\u52a9", "\u5173\u4e8e", "exit" }, this);
                    this.mainMenu.setGap(9);
                    try {
                        this.scene.addLayer(this.mainMenu);
                    }
                    catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                    break;
                }
                this.mainMenu.show(true, 1);
                break;
            }
            case 8: {
                // When the opening dialog finishes, the fade starts at frame 14, leaving two
                // frames before the level loads. loadMode 1 marks a new game.
                if (this.dialog.update() == 1) {
                    this.scene.removeById(this.dialog.getId(), true);
                    this.dialog = null;
                    this.setState(24);
                    this.transitionFrame = 14;
                    this.loadMode = 1;
                }
                break;
            }
            case 9: {
                // The closing dialog returns to a fresh main menu.
                if (this.dialog.update() == 1) {
                    this.resetGame();
                    this.setState(7);
                }
                break;
            }
            case 10: {
                this.openDialog(0, "\u4ea4\u8c08");
                break;
            }
            case 11: {
                this.openDialog(7, "\u4ea4\u8c08");
                break;
            }
            case 12: {
                this.openDialog(0, "\u7269\u54c1");
                this.setState(4);
                break;
            }
            case 13: {
                this.openDialog(0, "\u6280\u80fd");
                this.setState(4);
                break;
            }
            // Each finished step takes the next direction. After the last entry, pendingAction 1
            // makes state 3 open the first tutorial dialog.
            case 14: {
                if (this.introStep < GameCanvas.introSteps.length) {
                    if (this.hero.stepCount == 0) {
                        this.hero.direction = GameCanvas.introSteps[this.introStep++];
                    }
                    if (this.introStep == GameCanvas.introSteps.length) {
                        this.pendingAction = 1;
                        this.setState(3);
                        this.sortAndAddSprites();
                        break;
                    }
                    this.moveHero(this.hero.direction);
                    this.refreshSprites();
                }
                break;
            }
            case 24:
            case 25: {
                // Both fades last 16 frames. State 25 loads the level's actors on its first frame,
                // while the screen is still mostly covered.
                if (++this.transitionFrame < 16) {
                    this.refreshSprites();
                    if (state == 25 && this.transitionFrame == 1) {
                        this.loadMapActors();
                        this.needsRepaint = true;
                    }
                    break;
                }
                this.transitionFrame = 0;
                if (state == 24) {
                    this.progressImage = null;
                    // Continue drops any existing hero layer before initGame and loadGame run.
                    if (this.loadMode == 2 && this.hero != null) {
                        this.scene.removeById(this.hero.getId(), true);
                        this.hero = null;
                    }
                    this.clearActors();
                    this.initGame();
                    if (this.loadMode == 2) {
                        this.loadGame();
                    }
                    this.map.loadLevel(this.targetLevel);
                    // Converts the tile to pixels: x * 24, and the bottom pixel of row y. Tile (4,
                    // 7) becomes (96, 191).
                    this.hero.moveTo(this.targetX * 24, (this.targetY + 1) * 24 - 1, -1);
                    this.setState(state + 1);
                    // From here the fade clip leaves the hotbar visible.
                    this.loadMode = 3;
                    break;
                }
                this.setState(3);
                // A new game starts the scripted walk of state 14 on the next frame.
                if (GameCanvas.questFlags[7] == 0 && this.introStep < GameCanvas.introSteps.length) {
                    this.pendingAction = 4;
                }
                this.moveHero(this.hero.chooseDirection());
                // Music changes only on levels divisible by 4. MapMenu.levelSongs must map a level
                // to song index 0 or 1. A level change closes the previous song's player. A song
                // whose player is missing or closed is rebuilt before it starts.
                if (GameCanvas.soundOn && this.map != null && this.map.level % 4 == 0) {
                    if (this.map.prevLevel != this.map.level) {
                        this.songs[MapMenu.levelSongs[this.map.prevLevel]].player.close();
                        if (this.songs[MapMenu.levelSongs[this.map.level]].player == null || this.songs[MapMenu.levelSongs[this.map.level]].player.getState() == Player.CLOSED) {
                            this.songs[MapMenu.levelSongs[this.map.level]].release();
                            this.songs[MapMenu.levelSongs[this.map.level]] = null;
                            System.gc();
                            (this.songs[MapMenu.levelSongs[this.map.level]] = new Skill("/song" + MapMenu.levelSongs[this.map.level] + ".mid", "audio/midi")).volume = 100;
                            this.songs[MapMenu.levelSongs[this.map.level]].looping = true;
                        }
                    }
                    this.songs[MapMenu.levelSongs[this.map.level]].startPlaying();
                }
                break;
            }
            case 26: {
                if (++this.transitionFrame < 16) {
                    this.refreshSprites();
                    break;
                }
                // Death respawns the hero at the saved point with full hp, empty energy and no
                // status. Integer division takes a fifth of exp and gold, so 1003 gold becomes
                // 800.
                this.hero.direction = this.savedDirection;
                this.targetLevel = this.savedLevel;
                this.targetX = this.savedX;
                this.targetY = this.savedY;
                this.transitionFrame = 0;
                this.clearActors();
                this.map.loadLevel(this.targetLevel);
                this.hero.moveTo(this.targetX * 24, (this.targetY + 1) * 24 - 1, -1);
                this.hero.hp = this.hero.getMaxHp();
                this.hero.energy = 0;
                this.hero.state = 0;
                this.hero.statusFlags = 0;
                this.hero.exp = this.hero.exp / 5 * 4;
                this.hero.gold = this.hero.gold / 5 * 4;
                this.setState(25);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Draws the state 7 backdrop and the sliding 36 by 36 image before the layers. It always
     * returns false, so paint draws the scene too.
     */
    public boolean paintSplash(final Graphics graphics) {
        graphics.setFont(this.font);
        if (this.getState() == 7 && this.splashBg != null) {
            graphics.setClip(0, 0, this.screenW, this.screenH);
            graphics.drawImage(this.splashBg, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(this.splashPos[0], this.splashPos[1], 36, 36);
            if (this.splashImage != null) {
                // While x is below 5 and y at least 9, which covers the whole rise and the first
                // diagonal step, the image is drawn 36 px left. The clip then shows its second
                // 36-px column; only the final position shows the first.
                if (this.splashPos[0] < 5 && this.splashPos[1] >= 9) {
                    graphics.drawImage(this.splashImage, this.splashPos[0] - 36, this.splashPos[1], Graphics.TOP | Graphics.LEFT);
                }
                else {
                    graphics.drawImage(this.splashImage, this.splashPos[0], this.splashPos[1], Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        return false;
    }
    
    /**
     * Orders the hero and actors by posY so that lower sprites draw over higher ones, with -1
     * standing for the hero. For example, hero y 100, actor 0 at y 150 and actor 2 at y 80 sort to
     * [2, -1, 0].
     */
    private void sortAndAddSprites() {
        final int[] array = new int[this.actors.length + 1];
        array[0] = -1;
        int n = 1;
        for (int i = 0; i < array.length - 1; ++i) {
            if (this.actors[i] != null) {
                array[n++] = i;
            }
        }
        // Bubble sort over the n filled entries, comparing posY.
        for (int j = 0; j < n; ++j) {
            for (int k = 0; k < n - j - 1; ++k) {
                int posY;
                if (array[k] == -1) {
                    posY = this.hero.posY;
                }
                else {
                    posY = this.actors[array[k]].posY;
                }
                int posY2;
                if (array[k + 1] == -1) {
                    posY2 = this.hero.posY;
                }
                else {
                    posY2 = this.actors[array[k + 1]].posY;
                }
                if (posY > posY2) {
                    final int n2 = array[k + 1];
                    array[k + 1] = array[k];
                    array[k] = n2;
                }
            }
        }
        // The new numbering starts at 512 when the hero's id is below 512 and at 256 otherwise. It
        // then rises by one per sprite in sorted order.
        if (this.hero.getId() < 512) {
            this.nextSpriteId = 512;
        }
        else {
            this.nextSpriteId = 256;
        }
        for (int l = 0; l < n; ++l) {
            if (array[l] == -1) {
                this.scene.changeZOrder(this.hero.getId(), this.nextSpriteId);
            }
            else {
                this.scene.changeZOrder(this.actors[array[l]].getId(), this.nextSpriteId);
            }
            ++this.nextSpriteId;
        }
    }
    
    /**
     * Shows each actor only when its sprite rectangle meets the view above the 33-px hotbar. The
     * map and hero are then shown again.
     */
    private void refreshSprites() {
        if (this.actors != null) {
            for (int i = 0; i < this.actors.length; ++i) {
                if (this.actors[i] != null) {
                    if (!rectsOverlap(this.actors[i].posX, this.actors[i].getDrawY(), this.actors[i].getSpriteWidth(), this.actors[i].getSpriteHeight(), this.map.scrollX, this.map.scrollY, this.screenW, this.screenH - 33)) {
                        this.actors[i].show(false, 1);
                    }
                    else {
                        this.actors[i].show(true, 1);
                    }
                }
            }
        }
        if (this.map != null) {
            this.map.show(true, 1);
        }
        if (this.hero != null) {
            this.hero.show(true, 1);
        }
    }
    
    /**
     * Full teardown: clears the game, destroys the scene, and drops every image and both players.
     * Setting gameThread to null ends the loop in run after its current frame.
     */
    public void release() {
        this.resetGame();
        if (this.scene != null) {
            this.scene.destroy();
        }
        for (int i = 0; i < this.imageCache.length; ++i) {
            this.imageCache[i] = null;
        }
        this.map = null;
        this.gameThread = null;
        this.introImage = (this.progressImage = null);
        this.gameState = -1;
        this.spriteSheet = null;
        this.digitImage = null;
        this.iconImage = null;
        this.npcImage = null;
        this.frameSheet = null;
        this.splashImage = null;
        this.splashBg = null;
        this.menuBg = null;
        this.mainMenu = null;
        this.highlightImage = null;
        this.skillEffectImage = null;
        this.actorImage = null;
        this.cellImage = null;
        this.effectImage = null;
        if (this.songs != null) {
            for (int j = 0; j < 2; ++j) {
                this.songs[j].release();
            }
        }
        this.songs = null;
    }
    
    /**
     * Removes every actor layer and forgets the strike marker; loadMapActors builds a new array.
     */
    private void clearActors() {
        if (this.actors != null) {
            for (int i = 0; i < this.actors.length; ++i) {
                if (this.actors[i] != null) {
                    this.scene.removeById(this.actors[i].getId(), true);
                }
                this.actors[i] = null;
            }
        }
        this.actors = null;
        this.focusIndex = -1;
    }
    
    /**
     * Loads the whole resource when end <= start, as for /cellImg.png with 0, 0. Otherwise it
     * loads only the bytes [start, end). Returns null if anything fails, after printing the trace.
     */
    private Image loadImage(final String path, final int start, final int end) {
        Image image = null;
        try {
            if (end - start <= 0) {
                image = Image.createImage(path);
            }
            else {
                // Skips to start and reads exactly end - start bytes, so one file can hold many
                // images.
                final DataInputStream resourceAsStream = new DataInputStream(this.getClass().getResourceAsStream(path));
                final byte[] array = new byte[end - start];
                resourceAsStream.skipBytes(start);
                resourceAsStream.readFully(array);
                resourceAsStream.close();
                image = Image.createImage(array, 0, array.length);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return image;
    }
    
    /**
     * True when the position lies in the band where the view should scroll: at least half a screen
     * of whole tiles from both map edges, on the axis of travel. With screenW 176 that margin is
     * 176 / 24 / 2 * 24 = 72 px, so x must lie in [72, mapWidth - 72 - sprite width]. With screenH
     * 204 the vertical margin is 96.
     */
    private boolean isAtScrollEdge(final int x, final int y, final int direction) {
        return (x >= this.screenW / 24 / 2 * 24 && x <= this.map.mapWidth - this.screenW / 24 / 2 * 24 - this.hero.getSpriteWidth() && (direction == Canvas.LEFT || direction == Canvas.RIGHT)) || (y >= this.screenH / 24 / 2 * 24 && y <= this.map.mapHeight - this.screenH / 24 / 2 * 24 - this.hero.getSpriteWidth() && (direction == Canvas.UP || direction == Canvas.DOWN));
    }
    
    /**
     * Death countdown for the hero (n -1) or for actor n. state falls by 1 per frame, and
     * the sprite is hidden on multiples of 3 so it blinks. At -12, an actor is passed to
     * hero.fightWith, removed, and its cells are reset to -10; types 7 and 8 also open a talk
     * dialog. The hero instead enters the death fade, state 26.
     */
    private void updateActorLifecycle(final Monster monster, final int n) {
        --monster.state;
        if (monster.state % 3 != 0) {
            monster.show(true, 1);
        }
        else {
            monster.show(false, 1);
        }
        if (monster.state == -12) {
            if (n > -1) {
                this.hero.fightWith(monster);
                if (this.actors[n].monsterType == 7 || this.actors[n].monsterType == 8) {
                    this.dialog = new MenuPanel(this.hero, "\u4ea4\u8c08", null, this.iconImage, this.digitImage, this.frameSheet);
                    if (this.actors[n].monsterType == 7) {
                        this.dialog.setContent(458754, (Image)this.actors[n].data, 0, false);
                    }
                    else if (this.actors[n].monsterType == 8) {
                        this.dialog.setContent(655362, (Image)this.actors[n].data, 0, false);
                    }
                    this.showDialog();
                    this.setState(4);
                }
                this.scene.removeById(this.actors[n].getId(), true);
                this.actors[n] = null;
                // Clears the cells under the sprite's four corners, at x and x + 23 on rows posY
                // and getDrawY, wherever they still hold this actor's index.
                this.map.replaceTile(monster.posX, monster.posY, (byte)n, (byte) - 10, true);
                this.map.replaceTile(monster.posX + 24 - 1, monster.posY, (byte)n, (byte) - 10, true);
                this.map.replaceTile(monster.posX, monster.getDrawY(), (byte)n, (byte) - 10, true);
                this.map.replaceTile(monster.posX + 24 - 1, monster.getDrawY(), (byte)n, (byte) - 10, true);
            }
            else {
                this.setState(26);
            }
        }
    }
    
    /**
     * Starts run. Call it once only, because a Thread can be started only once.
     */
    public void startGame() {
        this.gameThread.start();
    }
    
    /**
     * Builds actors for the current level from gateData. The count is the gap between consecutive
     * MapMenu.levelOffsets[1] entries, so 40 and 47 give 7 records. Types 71 to 73 are special
     * NPCs, skipped once their quest flag is set. Types below 50 are monsters, and other types are
     * NPCs whose facing comes from byte 3.
     */
    private void loadMapActors() {
        // Clears the enemy panel request left from the previous level.
        this.map.hudTarget = 0;
        final int n = MapMenu.levelOffsets[1][this.map.level];
        final int n2 = MapMenu.levelOffsets[1][this.map.level + 1] - n;
        this.actors = new Monster[n2];
        // New sprite ids continue right after the hero's.
        this.nextSpriteId = this.hero.getId() + 1;
        for (int i = 0; i < n2; ++i) {
            final byte b = this.map.gateData[i * 6];
            if (b == 71) {
                if (GameCanvas.questFlags[6] == 0) {
                    this.actors[i] = new Monster(b, this.nextSpriteId++, this.map, this.actorImage, false, 1);
                    // Bytes 4 and 5 pack into one value, with byte 4 in the high half, so 3 and 2
                    // give 0x30002. Dialogs later read this value as a content id.
                    this.actors[i].gold = (this.map.gateData[i * 6 + 4] << 16 | this.map.gateData[i * 6 + 5]);
                    if (GameCanvas.stateFlags[4] == 2) {
                        this.turnIntoWarrior(i);
                    }
                }
            }
            else if (b == 72) {
                if (GameCanvas.questFlags[8] == 0) {
                    if (this.imageCache[3] == null) {
                        this.imageCache[3] = this.loadImage("/M.png", GameCanvas.resourceOffsets[4], GameCanvas.resourceOffsets[5]);
                    }
                    (this.actors[i] = new Monster(b, this.nextSpriteId++, this.map, this.imageCache[3], false, 1)).facing = 0;
                    this.actors[i].gold = (this.map.gateData[i * 6 + 4] << 16 | this.map.gateData[i * 6 + 5]);
                    if (GameCanvas.stateFlags[4] >= 2) {
                        this.turnIntoGiant(i);
                    }
                }
            }
            else if (b == 73) {
                if (GameCanvas.questFlags[9] == 0) {
                    if (this.imageCache[6] == null) {
                        this.imageCache[6] = this.loadImage("/M.png", GameCanvas.resourceOffsets[12], GameCanvas.resourceOffsets[13]);
                    }
                    this.actors[i] = new Monster(b, this.nextSpriteId++, this.map, this.imageCache[6], false, 1);
                    this.actors[i].gold = (this.map.gateData[i * 6 + 4] << 16 | this.map.gateData[i * 6 + 5]);
                    if (this.highlightImage == null) {
                        this.highlightImage = this.loadImage("/M.png", GameCanvas.resourceOffsets[18], GameCanvas.resourceOffsets[19]);
                    }
                    // Only this type gets an inventory, which later holds the strike point.
                    this.actors[i].inventory = new int[4];
                    if (GameCanvas.stateFlags[4] == 2) {
                        this.turnIntoSuccubus(i);
                    }
                }
            }
            else if (b < 50) {
                this.createActor(i);
            }
            else {
                if (this.npcImage == null) {
                    this.npcImage = this.loadImage("/M.png", GameCanvas.resourceOffsets[7], GameCanvas.resourceOffsets[8]);
                }
                (this.actors[i] = new Monster(b, this.nextSpriteId++, this.map, this.npcImage, false, 1)).facing = this.map.gateData[i * 6 + 3];
                this.actors[i].gold = (this.map.gateData[i * 6 + 4] << 16 | this.map.gateData[i * 6 + 5]);
            }
            if (this.actors[i] != null) {
                // Record bytes 1 and 2 are tile x and y, converted as in the fades, with the foot
                // on the bottom pixel of the row.
                final int n3 = this.map.gateData[i * 6 + 1] * 24;
                final int n4 = (this.map.gateData[i * 6 + 2] + 1) * 24 - 1;
                this.actors[i].moveTo(n3, n4, i);
                try {
                    this.scene.addLayer(this.actors[i]);
                }
                catch (Exception ex) {
                    System.out.println("Fun<CounstructSp> " + ex.toString());
                }
            }
        }
        // Once quest flag 8 is set, the first actor whose packed value equals this constant is
        // removed along with its map cell. The method stops there.
        if (GameCanvas.questFlags[8] == 1) {
            for (int j = 0; j < n2; ++j) {
                if (this.actors[j] != null && this.actors[j].gold == 589827) {
                    this.map.replaceTile(this.actors[j].posX, this.actors[j].posY, (byte) - this.actors[j].monsterType, (byte) - 10, true);
                    this.scene.removeById(this.actors[j].getId(), true);
                    this.actors[j] = null;
                    return;
                }
            }
        }
    }
    
    /**
     * Per-frame actor logic. Type 8 runs a cycle on its energy counter: at the threshold
     * moveRanges[2][1] it either summons into spawnSlots or marks a strike, and it strikes six
     * frames later. Monsters chase when isNear reports 1 and wander otherwise, and special NPCs
     * may open a dialog. Every actor is then shown or hidden by visibility.
     */
    private void updateActors() {
        for (int i = 0; i < this.actors.length; ++i) {
            if (this.actors[i] != null) {
                this.actors[i].update(this.hero, this.animFrame, null);
                if (this.actors[i].monsterType == 8 && this.actors[i].hp > 0) {
                    // Because of the post-increment, the action fires on the frame where the old
                    // value equals the threshold.
                    if (this.actors[i].energy++ == Monster.moveRanges[2][1]) {
                        this.actors[i].stepCount = 1;
                        if (rectsOverlap(this.actors[i].posX, this.actors[i].getDrawY(), this.actors[i].getSpriteWidth(), this.actors[i].getSpriteHeight(), this.map.scrollX, this.map.scrollY, this.screenW, this.screenH - 33)) {
                            // The first summon grows actors by one entry per spawn slot. The new
                            // entries sit at the end, so with 7 actors the slots use indices 7 and
                            // 8.
                            if (this.actors[i].equipment == null) {
                                this.actors[i].equipment = new int[GameCanvas.spawnSlots.length];
                                for (int j = 0; j < GameCanvas.spawnSlots.length; ++j) {
                                    this.actors[i].equipment[j] = -1;
                                }
                                final Monster[] actors = new Monster[this.actors.length + this.actors[i].equipment.length];
                                System.arraycopy(this.actors, 0, actors, 0, this.actors.length);
                                this.actors = actors;
                            }
                            final int n = this.actors.length - GameCanvas.spawnSlots.length;
                            int n2;
                            // n2 stops at the first slot still holding an actor. Reaching the end
                            // means every slot is free, so a new wave is summoned.
                            for (n2 = 0; n2 < this.actors[i].equipment.length && this.actors[i].equipment[n2] == -1; ++n2) {}
                            if (n2 >= this.actors[i].equipment.length) {
                                for (int k = 0; k < this.actors[i].equipment.length; ++k) {
                                    // Only slots whose cell holds -10, the value
                                    // updateActorLifecycle writes into cleared cells, receive an
                                    // actor.
                                    if (this.actors[i].equipment[k] == -1 && this.map.getTile(GameCanvas.spawnSlots[k][0] * 24, (GameCanvas.spawnSlots[k][1] + 1) * 24 - 1, true) == -10) {
                                        // Picks type 5 or 6 at random.
                                        this.map.gateData[(n + k) * 6] = (byte)(Math.abs(Monster.random.nextInt()) % 2 + 5);
                                        for (int l = 0; l < 3; ++l) {
                                            this.map.gateData[(n + k) * 6 + l + 1] = GameCanvas.spawnSlots[k][l];
                                        }
                                        this.map.gateData[(n + k) * 6 + 4] = 6;
                                        this.map.gateData[(n + k) * 6 + 5] = 6;
                                        this.createActor(n + k);
                                        // The summoned actor is drawn with spriteSheet while its
                                        // spawn counter runs.
                                        this.actors[n + k].data = this.spriteSheet;
                                        this.actors[n + k].moveTo(GameCanvas.spawnSlots[k][0] * 24, (GameCanvas.spawnSlots[k][1] + 1) * 24 - 1, n + k);
                                        this.actors[i].equipment[k] = n + k;
                                        // A state of 10000 or more marks a spawning actor.
                                        // It counts past 10022 while drawn with spriteSheet, then
                                        // switches to its own image.
                                        this.actors[n + k].state = 10000;
                                        try {
                                            this.scene.addLayer(this.actors[n + k]);
                                        }
                                        catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                                // The cycle restarts here only after summoning; on the strike
                                // path, energy is reset later.
                                this.actors[i].energy = 0;
                            }
                            else {
                                // While a summoned actor is alive, the hero's current position is
                                // stored in inventory[0..1] as the strike point. focusIndex makes
                                // drawHighlight show it. inventory exists because loadMapActors
                                // creates it for type 73, which turnIntoSuccubus turns into type 8.
                                this.actors[i].state = 1;
                                this.actors[i].inventory[0] = this.hero.posX;
                                this.actors[i].inventory[1] = this.hero.posY;
                                this.focusIndex = i;
                            }
                        }
                    }
                    else if (this.actors[i].energy > Monster.moveRanges[2][1] + 6) {
                        this.actors[i].energy = 0;
                        this.actors[i].state = 0;
                        if (this.focusIndex > -1) {
                            this.actors[i].attackTarget(this.hero);
                        }
                        this.focusIndex = -1;
                    }
                    else {
                        // On all other frames the summoner keeps stepCount at 0, and slots whose
                        // actor is gone are freed.
                        this.actors[i].stepCount = 0;
                        if (this.actors[i].equipment != null) {
                            for (int n3 = 0; n3 < this.actors[i].equipment.length; ++n3) {
                                if (this.actors[i].equipment[n3] > 0 && this.actors[this.actors[i].equipment[n3]] == null) {
                                    this.actors[i].equipment[n3] = -1;
                                }
                            }
                        }
                    }
                }
                else if (this.actors[i].monsterType < 50 || (this.actors[i].monsterType >= 71 && this.actors[i].monsterType <= 73)) {
                    // Spawn countdown: starting from 10000, it takes 24 frames until the old value
                    // 10023 exceeds 10022. The actor then gets its type's image and state 0.
                    if (this.actors[i].state >= 10000) {
                        if (this.actors[i].state++ > 10022) {
                            this.actors[i].state = 0;
                            this.actors[i].data = this.imageCache[this.actors[i].monsterType - 1];
                        }
                    }
                    else if (this.actors[i].stepCount == 0 && this.actors[i].isNear(i, this.hero) == 1) {
                        // Special NPCs speak only when the high half of stateFlags[0] is 7, 9 or
                        // 10, for types 71, 72 and 73 in turn.
                        if (this.actors[i].monsterType == 71 && GameCanvas.stateFlags[0] >> 16 == 7 || this.actors[i].monsterType == 72 && GameCanvas.stateFlags[0] >> 16 == 9 || this.actors[i].monsterType == 73 && GameCanvas.stateFlags[0] >> 16 == 10) {
                            this.dialog = new MenuPanel(this.hero, "\u4ea4\u8c08", this.actorImage, this.iconImage, this.digitImage, this.frameSheet);
                            this.dialog.setContent(this.actors[i].gold, (Image)this.actors[i].data, 0, this.actors[i].monsterType == 72);
                            this.targetIndex = i;
                            this.showDialog();
                            this.setState(4);
                        }
                        else if (this.actors[i].monsterType < 50) {
                            final int chooseDirection = this.chooseDirection(i);
                            // Without status bit 0x2, chasing uses step size 8, and the wandering
                            // below uses 4.
                            if ((this.actors[i].statusFlags & 0x2) == 0x0) {
                                this.actors[i].stepSize = 8;
                            }
                            this.actors[i].handle(chooseDirection, i);
                        }
                    }
                    else if (this.actors[i].monsterType < 50) {
                        if ((this.actors[i].statusFlags & 0x2) == 0x0 && this.actors[i].stepCount == 0) {
                            this.actors[i].stepSize = 4;
                        }
                        final int chooseDirection2 = this.actors[i].chooseDirection();
                        // Wandering moves only while stepCount > 0, or when the random direction
                        // is open.
                        if (this.actors[i].stepCount > 0 || (this.actors[i].stepCount == 0 && this.actors[i].canMoveTo(chooseDirection2, i) != 7)) {
                            final int result = this.actors[i].handle(chooseDirection2, i);
                            this.handleActorTurn(this.actors[i], chooseDirection2, result);
                        }
                    }
                }
                // Off-screen actors are hidden and also skip updateActorLifecycle, so a death
                // countdown waits until the actor is visible.
                if (!rectsOverlap(this.actors[i].posX, this.actors[i].getDrawY(), this.actors[i].getSpriteWidth(), this.actors[i].getSpriteHeight(), this.map.scrollX, this.map.scrollY, this.screenW, this.screenH - 33)) {
                    this.actors[i].show(false, 1);
                }
                else {
                    this.actors[i].show(true, 1);
                    if (this.actors[i].state < 0) {
                        this.updateActorLifecycle(this.actors[i], i);
                    }
                }
            }
        }
    }
    
    /**
     * Builds the map on level 15 and the hero, with the respawn point at tile (4, 7) facing -2. It
     * does nothing when a map already exists, so a new game needs map cleared first, as resetGame
     * does.
     */
    private void initGame() {
        if (this.map == null) {
            if (this.cellImage == null) {
                this.cellImage = this.loadImage("/cellImg.png", 0, 0);
            }
            (this.map = new MapMenu(this.cellImage)).loadLevel(15);
            this.map.dirty = true;
            if (this.actorImage == null) {
                this.actorImage = this.loadImage("/M.png", 0, GameCanvas.resourceOffsets[1]);
            }
            this.hero = new Monster(0, this.nextSpriteId++, this.map, this.actorImage, true, 1);
            if (this.skillEffectImage == null) {
                this.skillEffectImage = this.loadImage("/M.png", GameCanvas.resourceOffsets[10], GameCanvas.resourceOffsets[11]);
            }
            this.hero.sprite = this.skillEffectImage;
            this.savedLevel = 15;
            this.targetLevel = 15;
            this.savedX = 4;
            this.targetX = 4;
            this.savedY = 7;
            this.targetY = 7;
            this.savedDirection = -2;
            this.hero.direction = -2;
            try {
                this.scene.addLayer(this.map);
                this.scene.addLayer(this.hero);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            if (this.iconImage == null) {
                this.iconImage = this.loadImage("/M.png", GameCanvas.resourceOffsets[8], GameCanvas.resourceOffsets[9]);
            }
            // Every new game starts with sound on, until loadGame or the menu changes it.
            GameCanvas.soundOn = true;
            Monster.soundEnabled = 1;
        }
    }
    
    /**
     * Creates an empty popup layer; callers then set its items and bounds.
     */
    private void openMenu() {
        this.popupMenu = new MapMenu(this);
        try {
            this.scene.addLayer(this.popupMenu);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private void showDialog() {
        if (this.dialog != null) {
            try {
                this.scene.addLayer(this.dialog);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Maps -1..-4 to the MIDP game action constants UP 1, DOWN 6, LEFT 2 and RIGHT 5, which
     * isAtScrollEdge and map.handle expect. Other values pass through unchanged.
     */
    private int toDirectionCode(final int n) {
        int n2 = n;
        switch (n) {
            case -1: {
                n2 = Canvas.UP;
                break;
            }
            case -2: {
                n2 = Canvas.DOWN;
                break;
            }
            case -3: {
                n2 = Canvas.LEFT;
                break;
            }
            case -4: {
                n2 = Canvas.RIGHT;
                break;
            }
        }
        return n2;
    }
    
    /**
     * Turns a key code into direction codes -1 to -4 through getGameAction. Canvas.KEY_NUM2,
     * KEY_NUM4 and KEY_NUM6 (50, 52, 54) stay raw even where the device maps them to directions.
     * Other keys, and codes that getGameAction rejects, pass through unchanged.
     */
    private int toGameAction(final int n) {
        int n2 = n;
        if (n != 50 && n != 52 && n != 54) {
            try {
                switch (this.getGameAction(n)) {
                    case Canvas.UP: {
                        n2 = -1;
                        break;
                    }
                    case Canvas.DOWN: {
                        n2 = -2;
                        break;
                    }
                    case Canvas.LEFT: {
                        n2 = -3;
                        break;
                    }
                    case Canvas.RIGHT: {
                        n2 = -4;
                        break;
                    }
                }
            }
            catch (Exception ex) {}
        }
        return n2;
    }
    
    public int getLastKey() {
        return this.lastKey;
    }
    
    public int getState() {
        return this.gameState;
    }
    
    /**
     * Looks for a portal at the hero's tile, packed as x << 16 | y, so pixel (100, 191) is tile
     * (4, 7), or 0x40007. Each eventTable row links two levels: columns 0 and 1 are the levels,
     * and columns 2 and 3 the matching tiles. A match in column j sends the hero to the level in
     * column 1 - j and the tile in column 3 - j.
     */
    private boolean tryEnterPortal() {
        final int n = this.hero.posX / 24 << 16 | this.hero.posY / 24;
        // The search starts at row level / 2.
        for (int i = this.map.level / 2; i < MapMenu.eventTable.length; ++i) {
            for (int j = 0; j < 2; ++j) {
                if (MapMenu.eventTable[i][j] == this.map.level) {
                    if (MapMenu.eventTable[i][j + 2] == n) {
                        this.targetLevel = MapMenu.eventTable[i][-j + 1];
                        this.targetX = MapMenu.eventTable[i][-j + 3] >> 16;
                        this.targetY = (MapMenu.eventTable[i][-j + 3] & 0xFFFF);
                        // Arrivals on levels divisible by 4 also become the respawn point.
                        if (this.targetLevel % 4 == 0) {
                            this.savedLevel = this.targetLevel;
                            this.savedX = this.targetX;
                            this.savedY = this.targetY;
                            this.savedDirection = this.hero.chooseDirection();
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Called when the canvas is hidden. It stops the music and shows the layers again for the next
     * paint.
     */
    public void hideNotify() {
        this.needsRepaint = true;
        this.refreshSprites();
        if (this.popupMenu != null) {
            this.popupMenu.show(true, 1);
        }
        if (GameCanvas.soundOn && this.map != null && this.songs != null && this.songs[MapMenu.levelSongs[this.map.level]] != null) {
            this.songs[MapMenu.levelSongs[this.map.level]].stopPlaying();
        }
    }
    
    /**
     * Routes a key press by priority: tutorial grading, an open dialog, a popup menu, the main
     * menu, then play keys. keyPressed calls it under lock.
     */
    public void processKey(int n) {
        try {
            final int state = this.getState();
            // Keys are ignored during the load fades and the scripted walk.
            if (state == 24 || state == 25 || state == 14) {
                return;
            }
            // Key 42 (Canvas.KEY_STAR) skips the tutorial once the walk has gone far enough and no
            // dialog is open.
            if (n == 42 && this.phase <= 6 && this.dialog == null && this.introStep >= 4) {
                this.phase = 6;
                GameCanvas.questFlags[7] = 1;
            }
            if ((state == 3 || state == 4) && this.introStep >= 4) {
                // Phases 0 to 2 grade keys on the map while nothing is open.
                if (this.dialog == null && this.popupMenu == null && this.phase < 3 && this.phase >= 0) {
                    this.pendingAction = this.handleTutorialKey(this.toGameAction(n));
                }
                else if (this.dialog != null && this.phase >= 3 && this.phase <= 5 && (this.dialog.state.equals("\u7269\u54c1") || this.dialog.state.equals("\u6280\u80fd"))) {
                    if ((this.pendingAction = this.handleTutorialKey(this.toGameAction(n))) != 100) {
                        n = KEY_SOFT_RIGHT;
                    }
                }
                else if (this.dialog == null && this.phase == 6 && GameCanvas.questFlags[7] == 1) {
                    this.targetLevel = (this.savedLevel = 0);
                    this.targetX = (this.savedX = 6);
                    this.targetY = (this.savedY = 12);
                    ++this.targetY;
                    this.hero.direction = (this.savedDirection = -2);
                    n = -2;
                    ++this.phase;
                    this.setState(24);
                }
            }
            // The right soft key does nothing on the main menu or in the closing dialog.
            if ((state == 7 || state == 9) && n == KEY_SOFT_RIGHT) {
                return;
            }
            if (this.dialog != null) {
                final String type = this.dialog.state;
                // A positive result closes the dialog and any popup, and the dialog's type decides
                // what follows.
                final int result = this.dialog.handle(n, this.getGameAction(n));
                if (result > 0) {
                    this.scene.removeById(this.dialog.getId(), true);
                    this.dialog = null;
                    if (this.popupMenu != null) {
                        this.scene.removeById(this.popupMenu.getId(), true);
                        this.popupMenu = null;
                    }
                    // The opening dialog leads into the new-game fade, as state 8 does.
                    if (type.equals("\u5f00\u573a")) {
                        this.setState(24);
                        this.transitionFrame = 14;
                        this.loadMode = 1;
                    }
                    else if (type.equals("\u4ea4\u8c08") && GameCanvas.questFlags[9] == 1) {
                        this.dialog = new MenuPanel(this.hero, "\u7ed3\u675f", this.actorImage, null, null, null);
                        this.setState(9);
                        try {
                            this.scene.addLayer(this.dialog);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    else if (type.equals("\u5173\u4e8e") || (type.equals("\u5e2e\u52a9") && this.loadMode == 0)) {
                        this.setState(7);
                    }
                    else {
                        // Otherwise play resumes through states 5 and 6, and the NPC talked to may
                        // be removed or converted.
                        this.needsRepaint = true;
                        this.setState(5);
                        if (this.targetIndex > -1) {
                            if (GameCanvas.questFlags[8] == 1 && this.actors[this.targetIndex].gold == 589827) {
                                this.map.replaceTile(this.actors[this.targetIndex].posX, this.actors[this.targetIndex].posY, (byte) - this.actors[this.targetIndex].monsterType, (byte) - 10, true);
                                this.scene.removeById(this.actors[this.targetIndex].getId(), true);
                                this.actors[this.targetIndex] = null;
                            }
                            else if (GameCanvas.stateFlags[0] >> 16 == 9 && this.actors[this.targetIndex].monsterType == 72) {
                                this.turnIntoGiant(this.targetIndex);
                            }
                            else if (GameCanvas.stateFlags[0] >> 16 == 7 && this.actors[this.targetIndex].monsterType == 71) {
                                this.turnIntoWarrior(this.targetIndex);
                            }
                            else if (GameCanvas.stateFlags[0] >> 16 == 10 && this.actors[this.targetIndex].monsterType == 73) {
                                this.turnIntoSuccubus(this.targetIndex);
                            }
                        }
                    }
                    this.targetIndex = -1;
                }
                // A result of 1000 or more names a warp level. For example, 1008 means level 8,
                // arriving at warpPoints[2], which also becomes the respawn point. State 6 then
                // sees the changed target and fades.
                if (result >= 1000) {
                    this.savedLevel = (this.targetLevel = result - 1000);
                    this.savedX = (this.targetX = this.map.warpPoints[this.targetLevel / 4][0] >> 16);
                    this.savedY = (this.targetY = (this.map.warpPoints[this.targetLevel / 4][0] & 0xFFFF));
                    this.hero.direction = (this.savedDirection = this.map.warpPoints[this.targetLevel / 4][1]);
                }
                return;
            }
            if (this.popupMenu != null) {
                this.popupMenu.handle(n, this.getGameAction(n));
                if (this.scene != null) {
                    this.refreshSprites();
                }
                return;
            }
            if (this.mainMenu != null) {
                this.mainMenu.handle(n, this.getGameAction(n));
                if (this.scene != null) {
                    this.refreshSprites();
                }
                return;
            }
            if (state != 3) {
                return;
            }
            // The soft keys open the two in-game popups. The left popup's sound item label shows
            // the current setting, which onMenuCommand reads back.
            if (n == KEY_SOFT_LEFT && this.popupMenu == null) {
                this.openMenu();
                this.popupMenu.setItems(new String[] { "\u7ee7\u7eed", "\u4e3b\u83dc\u5355", "\u5e2e\u52a9", "\u97f3\u6548" + ((this.hero != null && Monster.soundEnabled == 1) ? "\u5f00" : "\u5173"), "\u4fdd\u5b58", "\u9000\u51fa" });
                this.popupMenu.setBounds(2, 20, 63, 146);
                if (GameCanvas.questFlags[7] == 0) {
                    this.popupMenu.setBounds(2, 20, 63, 146);
                }
            }
            else if (n == KEY_SOFT_RIGHT && this.popupMenu == null) {
                this.openMenu();
                this.popupMenu.setItems(new String[] { "\u7ee7\u7eed", "\u6280\u80fd", "\u7269\u54c1", "\u4efb\u52a1", "\u72b6\u6001", "\u5730\u56fe" });
                this.popupMenu.setBounds(this.screenW - 60, 24, 60, 146);
                if (GameCanvas.questFlags[7] == 0) {
                    this.popupMenu.setBounds(this.screenW - 60, 24, 60, 146);
                }
            }
            else if (n == 48 && this.map != null) {
                this.map.dirty = !this.map.dirty;
            }
            // Keys 49 to 53 act only when findSkill finds a skill for them.
            if (n >= 49 && n <= 53 && this.hero.findSkill(n) < 0) {
                return;
            }
            final int gameAction = this.toGameAction(n);
            // A new move starts if the hero is idle, or is in state 1 and the key is not a
            // direction or differs from the current one.
            if ((this.hero.stepCount == 0 && this.hero.state == 0) || (this.hero.state == 1 && (gameAction < -4 || gameAction > -1 || this.hero.chooseDirection() != gameAction))) {
                this.hero.stepCount = 0;
                this.hero.state = 0;
                this.moveHero(gameAction);
            }
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }
    
    public void onKeyRepeated(final int n) {
    }
    
    public void onHoldStopped(final int n) {
    }
    
    /**
     * Runs the chosen item of whichever menu is open, after removing both menus. Items are matched
     * by their text.
     */
    public void onMenuCommand(final Object o) {
        // Resets the record cursor before any save or later load.
        this.bufferPos = 0;
        String s;
        if (this.mainMenu != null) {
            s = this.mainMenu.getSelected();
        }
        else {
            s = this.popupMenu.currentItem();
        }
        if (this.popupMenu != null) {
            this.scene.removeById(this.popupMenu.getId(), true);
        }
        if (this.mainMenu != null) {
            this.scene.removeById(this.mainMenu.getId(), true);
        }
        this.popupMenu = null;
        this.menuFirstOpen = true;
        this.mainMenu = null;
        // This item saves, stops the music, clears the game and shows the main menu.
        if (s.equals("\u4e3b\u83dc\u5355")) {
            this.map.createBuffers(true);
            this.saveGame();
            for (int i = 0; i < this.songs.length; ++i) {
                if (this.songs[i] != null) {
                    this.songs[i].stopPlaying();
                }
            }
            this.resetGame();
            this.setState(7);
        }
        else if (s.equals("\u97f3\u6548\u5f00")) {
            if (this.hero != null) {
                Monster.soundEnabled = 0;
            }
            GameCanvas.soundOn = false;
            this.songs[MapMenu.levelSongs[this.map.level]].stopPlaying();
        }
        else if (s.equals("\u97f3\u6548\u5173")) {
            if (this.hero != null) {
                Monster.soundEnabled = 1;
            }
            GameCanvas.soundOn = true;
            // Music restarts only on levels divisible by 4. Both players are closed, and the
            // current one is rebuilt if needed.
            if (this.map != null && this.map.level % 4 == 0) {
                for (int j = 0; j < 2; ++j) {
                    if (this.songs[j].player != null) {
                        this.songs[j].player.close();
                    }
                }
                if (this.songs[MapMenu.levelSongs[this.map.level]].player == null || this.songs[MapMenu.levelSongs[this.map.level]].player.getState() == Player.CLOSED) {
                    this.songs[MapMenu.levelSongs[this.map.level]].release();
                    this.songs[MapMenu.levelSongs[this.map.level]] = null;
                    System.gc();
                    (this.songs[MapMenu.levelSongs[this.map.level]] = new Skill("/song" + MapMenu.levelSongs[this.map.level] + ".mid", "audio/midi")).volume = 100;
                    this.songs[MapMenu.levelSongs[this.map.level]].looping = true;
                }
                this.songs[MapMenu.levelSongs[this.map.level]].startPlaying();
            }
        }
        else if (s.equals("\u4fdd\u5b58")) {
            this.saveGame();
        }
        else if (s.equals("\u9000\u51fa")) {
            this.map.createBuffers(true);
            this.midlet.exit();
        }
        else if (s.equals("start")) {
            this.progressImage = null;
            this.dialog = new MenuPanel(this.hero, "\u5f00\u573a", this.actorImage, null, null, null);
            this.setState(8);
        }
        else if (s.equals("continue")) {
            try {
                RecordStore.openRecordStore("save100", false).closeRecordStore();
                this.loadMode = 2;
                this.setState(24);
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
        else if (s.equals("exit")) {
            this.midlet.exit();
        }
        else if (!s.equals("\u7ee7\u7eed") && !s.equals("\u53d6\u6d88")) {
            this.progressImage = null;
            if (this.dialog == null) {
                this.dialog = new MenuPanel(this.hero, s, this.actorImage, this.iconImage, this.digitImage, this.frameSheet);
                this.setState(4);
                if (s.equals("\u4ea4\u8c08") && this.targetIndex > -1) {
                    this.dialog.setContent(this.actors[this.targetIndex].gold, this.npcImage, this.actors[this.targetIndex].facing * 24, true);
                    this.refreshSprites();
                }
            }
        }
        // Adds whichever dialog is now set; the branches that build one rely on this.
        this.showDialog();
    }
    
    /**
     * Moves the hero or reacts to what it runs into. Result 0 is a completed move, and -51 to -57
     * mean an NPC of type -result, whose popup opens. -1000000 resumes play through state 5.
     */
    private void moveHero(final int direction) {
        final int posX = this.hero.posX;
        final int drawY = this.hero.getDrawY();
        final int result = this.hero.handle(direction, -1);
        if (result == 0) {
            // Scrolls when either the old or the new position is in the scroll band, so the view
            // follows the hero into and out of the edge zones.
            if (this.isAtScrollEdge(this.hero.posX, this.hero.getDrawY(), this.toDirectionCode(direction)) || this.isAtScrollEdge(posX, drawY, this.toDirectionCode(direction))) {
                this.map.handle(this.hero.stepSize, this.toDirectionCode(direction));
            }
            // Portals trigger only once a step has finished.
            if (this.hero.stepCount == 0 && this.tryEnterPortal()) {
                this.setState(24);
            }
        }
        else if (result >= -57 && result <= -51) {
            this.openMenu();
            // Height is 14 px per item plus 42: 70 for two items, 84 for three and 98 for four.
            int popupHeight = 84;
            this.refreshSprites();
            if (result == -51) {
                this.popupMenu.setItems(new String[] { "\u53d6\u6d88", "\u4e70", "\u5356" });
            }
            else if (result == -52) {
                this.popupMenu.setItems(new String[] { "\u53d6\u6d88", "\u4f20\u9001", "\u5b66\u4e60" });
            }
            else if (result == -53) {
                this.popupMenu.setItems(new String[] { "\u53d6\u6d88", "\u4e70", "\u5356", "\u4ea4\u8c08" });
                popupHeight += 14;
            }
            else if (result == -54) {
                this.popupMenu.setItems(new String[] { "\u53d6\u6d88", "\u4f20\u9001", "\u5b66\u4e60", "\u4ea4\u8c08" });
                popupHeight += 14;
            }
            else if (result <= -55 && result >= -57) {
                this.popupMenu.setItems(new String[] { "\u53d6\u6d88", "\u4ea4\u8c08" });
                popupHeight -= 14;
            }
            // Picks the first actor of that type for the popup position.
            for (int i = 0; i < this.actors.length; ++i) {
                if (this.actors[i] != null && this.actors[i].monsterType == -result) {
                    this.targetIndex = i;
                    this.popupX = this.actors[i].posX - this.map.scrollX;
                    this.popupY = this.actors[i].getDrawY() - this.map.scrollY;
                    break;
                }
            }
            // Keeps the 45-px popup on screen and above the hotbar. With screenH 204 and a 98-px
            // height, a y of 80 moves up to 68.
            if (this.popupX + 40 > this.screenW) {
                this.popupX = this.screenW - 45;
            }
            if (this.popupY + popupHeight > this.screenH - 38) {
                this.popupY = this.screenH - 38 - popupHeight;
            }
            this.popupMenu.setBounds(this.popupX, this.popupY, 45, popupHeight);
        }
        else if (result == -1000000) {
            this.needsRepaint = true;
            this.setState(5);
        }
    }
    
    /**
     * Runs on the UI thread; the lock keeps it from overlapping a frame in run.
     */
    protected final void keyPressed(final int keyCode) {
        synchronized (this.lock) {
            this.keyHold = 0;
            this.lastKey = keyCode;
            this.processKey(keyCode);
        }
    }
    
    /**
     * Release clears the held key, so state 3 stops auto-moving the hero.
     */
    protected final void keyReleased(final int keyCode) {
        synchronized (this.lock) {
            this.lastKey = -255;
            this.keyHold = 0;
        }
    }
    
    /**
     * Draws the splash backdrop, then each layer findById returns for 0 to getCount() - 1, then
     * the overlay.
     */
    protected final void paint(final Graphics graphics) {
        if (!this.paintSplash(graphics) && this.scene != null) {
            for (int i = 0; i < this.scene.getCount(); ++i) {
                final Layer layer = this.scene.findById(i, false);
                if (layer != null) {
                    layer.draw(graphics);
                }
            }
        }
        this.paintOverlay(graphics);
    }
    
    /**
     * Clears all game state, including the static flags, so a new game or continue starts clean.
     * pendingAction 4 queues the scripted walk for the next play state.
     */
    private void resetGame() {
        this.targetIndex = -1;
        this.map = null;
        this.hero = null;
        this.clearActors();
        this.scene.clear();
        this.dialog = null;
        this.popupMenu = null;
        this.mainMenu = null;
        this.menuFirstOpen = true;
        this.pendingTurns = 100;
        this.phase = 0;
        this.pendingAction = 4;
        this.introStep = 0;
        for (int i = 0; i < GameCanvas.stateFlags.length; ++i) {
            GameCanvas.stateFlags[i] = 0;
        }
        for (int j = 0; j < GameCanvas.questFlags.length; ++j) {
            GameCanvas.questFlags[j] = 0;
        }
        this.message = "";
        this.nextSpriteId = 256;
    }
    
    /**
     * Game loop: steps the state under lock, then repaints and waits for the paint to finish. It
     * then sleeps the rest of frameDelay, so with 80 ms and 30 ms of work it waits 50 ms. The loop
     * ends when gameThread is no longer this thread.
     */
    public final void run() {
        final Thread currentThread = Thread.currentThread();
        while (currentThread == this.gameThread) {
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                synchronized (this.lock) {
                    if (this.gameState == 0) {
                        this.runIntroStep();
                    }
                    else if (this.gameState == 1) {
                        this.runSplashScreen();
                    }
                    else if (this.gameState >= 2) {
                        this.isIdle();
                        this.updateGame();
                    }
                    // setState zeroes splashFrame, so after this increment a new state's first
                    // frame runs with 1.
                    ++this.splashFrame;
                }
                this.repaint();
                this.serviceRepaints();
                synchronized (this.lock) {
                    if (this.scene != null) {
                        this.scene.autoClear();
                    }
                }
                final int n = (int)(System.currentTimeMillis() - currentTimeMillis);
                if (n < this.frameDelay) {
                    synchronized (this) {
                        this.wait(this.frameDelay - n);
                    }
                }
                else {
                    Thread.yield();
                }
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
    }
    
    /**
     * Writes a fixed layout of little-endian ints: a marker that loadGame checks, the respawn
     * point, the static flags, hero stats, skill levels, skill slots, inventory, equipment and the
     * sound flag. The order must match loadGame exactly.
     */
    public void saveGame() {
        final byte[] array = new byte[360];
        this.writeInt(array, 398100);
        this.writeInt(array, this.savedDirection);
        this.writeInt(array, this.savedLevel);
        this.writeInt(array, this.savedX);
        this.writeInt(array, this.savedY);
        for (int i = 0; i < GameCanvas.stateFlags.length; ++i) {
            this.writeInt(array, GameCanvas.stateFlags[i]);
        }
        for (int j = 0; j < GameCanvas.questFlags.length; ++j) {
            this.writeInt(array, GameCanvas.questFlags[j]);
        }
        for (int k = 0; k < MapMenu.stageFlags.length; ++k) {
            this.writeInt(array, MapMenu.stageFlags[k]);
        }
        this.writeInt(array, this.hero.gold);
        this.writeInt(array, this.hero.level);
        this.writeInt(array, this.hero.hp);
        this.writeInt(array, this.hero.exp);
        this.writeInt(array, this.hero.energy);
        for (int l = 0; l < this.hero.skills.length; ++l) {
            this.writeInt(array, this.hero.skills[l].level);
        }
        for (int n = 0; n < this.hero.skillSlots.length; ++n) {
            this.writeInt(array, this.hero.skillSlots[n]);
        }
        for (int n2 = 0; n2 < this.hero.inventory.length; ++n2) {
            // Inventory entries are split into their high and low halves, one int each.
            this.writeInt(array, this.hero.inventory[n2] >> 16);
            this.writeInt(array, this.hero.inventory[n2] & 0xFFFF);
        }
        for (int n3 = 0; n3 < this.hero.equipment.length; ++n3) {
            // Equipment keeps only its high half, and loadGame shifts it back up.
            this.writeInt(array, this.hero.equipment[n3] >> 16);
        }
        this.writeInt(array, Monster.soundEnabled);
        // The old store is deleted first so the new one holds a single record, which gets id 1 for
        // loadGame. The exception thrown on a first save is only printed.
        try {
            RecordStore.deleteRecordStore("save100");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore("save100", true);
            openRecordStore.addRecord(array, 0, array.length);
            openRecordStore.closeRecordStore();
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }
    
    /**
     * Reads record 1 in the order saveGame wrote it. A wrong marker still resets the hero's
     * movement state, leaves everything else untouched, and returns true. Only an exception
     * returns false.
     */
    public boolean loadGame() {
        boolean b = true;
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore("save100", false);
            final byte[] record = openRecordStore.getRecord(1);
            this.hero.stepCount = 0;
            this.hero.state = 0;
            this.hero.statusFlags = 0;
            if (this.readInt(record) == 398100) {
                this.hero.direction = (this.savedDirection = this.readInt(record));
                this.targetLevel = (this.savedLevel = this.readInt(record));
                this.targetX = (this.savedX = this.readInt(record));
                this.targetY = (this.savedY = this.readInt(record));
                for (int i = 0; i < GameCanvas.stateFlags.length; ++i) {
                    GameCanvas.stateFlags[i] = this.readInt(record);
                }
                for (int j = 0; j < GameCanvas.questFlags.length; ++j) {
                    GameCanvas.questFlags[j] = this.readInt(record);
                }
                for (int k = 0; k < MapMenu.stageFlags.length; ++k) {
                    MapMenu.stageFlags[k] = this.readInt(record);
                }
                this.hero.gold = this.readInt(record);
                this.hero.level = this.readInt(record);
                this.hero.hp = this.readInt(record);
                this.hero.exp = this.readInt(record);
                this.hero.energy = this.readInt(record);
                for (int l = 0; l < this.hero.skills.length; ++l) {
                    // Skill levels are applied again through applyLevel, with each skill's current
                    // limits.
                    this.hero.skills[l].applyLevel(this.readInt(record), this.hero.skills[l].maxLevel, this.hero.skills[l].energyCost, this.hero.skills[l].baseValue);
                }
                for (int n = 0; n < this.hero.skillSlots.length; ++n) {
                    this.hero.skillSlots[n] = this.readInt(record);
                }
                for (int n2 = 0; n2 < this.hero.inventory.length; ++n2) {
                    this.hero.inventory[n2] = this.readInt(record) << 16;
                    this.hero.inventory[n2] |= this.readInt(record);
                }
                for (int n4 = 0; n4 < this.hero.equipment.length; ++n4) {
                    this.hero.equipment[n4] = this.readInt(record) << 16;
                }
                // The sound flag sets both the monster flag and soundOn.
                if ((Monster.soundEnabled = this.readInt(record)) == 1) {
                    GameCanvas.soundOn = true;
                }
                else {
                    GameCanvas.soundOn = false;
                }
            }
            openRecordStore.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            b = false;
        }
        return b;
    }
    
    /**
     * With target -1, draws the hero panel. Otherwise target packs a frame count in the high half
     * and an actor index in the low half, and each call spends one frame: 0x30002 draws actor 2's
     * panel three times. Bars are 50 px wide, so 30 of 120 hp fills 12 px. Energy is out of 100.
     */
    private void drawHud(final Graphics graphics, final int target) {
        graphics.setClip(0, 0, this.screenW, this.screenH);
        graphics.setColor(16776960);
        if (target == -1) {
            graphics.drawRect(16, 1, 51, 5);
            graphics.drawRect(16, 8, 51, 5);
            graphics.setColor(16711680);
            graphics.fillRect(17, 2, this.hero.hp * 50 / this.hero.getMaxHp(), 4);
            // Status bit 0x10 draws five chevrons beside the hp bar, with the one at animFrame % 5
            // in red.
            if ((this.hero.statusFlags & 0x10) == 0x10) {
                graphics.setColor(16777215);
                for (int i = 0; i < 5; ++i) {
                    graphics.drawLine(70 + i * 4, 2, 70 + i * 4 + 2, 4);
                    graphics.drawLine(70 + i * 4, 6, 70 + i * 4 + 2, 4);
                    graphics.drawLine(71 + i * 4, 2, 71 + i * 4 + 2, 4);
                    graphics.drawLine(71 + i * 4, 6, 71 + i * 4 + 2, 4);
                }
                graphics.setColor(16711680);
                graphics.drawLine(70 + this.animFrame % 5 * 4, 2, 70 + this.animFrame % 5 * 4 + 2, 4);
                graphics.drawLine(70 + this.animFrame % 5 * 4, 6, 70 + this.animFrame % 5 * 4 + 2, 4);
                graphics.drawLine(71 + this.animFrame % 5 * 4, 2, 71 + this.animFrame % 5 * 4 + 2, 4);
                graphics.drawLine(71 + this.animFrame % 5 * 4, 6, 71 + this.animFrame % 5 * 4 + 2, 4);
            }
            graphics.setColor(255);
            graphics.fillRect(17, 9, this.hero.energy * 50 / 100, 4);
            graphics.setColor(0);
            graphics.fillRect(1, 1, 14, 14);
            graphics.setColor(7196662);
            graphics.fillRect(6, this.screenH - 31, this.screenW - 12, 2);
            if (this.dialog == null) {
                graphics.setColor(16711680);
                // The exp bar spans about the screen width, scaled by exp over getExpToNextLevel.
                graphics.fillRect(6, this.screenH - 31, -10 + this.hero.exp * (this.screenW - 2) / this.hero.getExpToNextLevel(), 2);
                for (int j = 0; j < this.hero.skillSlots.length - 1; ++j) {
                    graphics.setColor(7196662);
                    // Draws separators for the 24-px skill slots, one every 25 px.
                    graphics.fillRect(11 + j * 24 + j, this.screenH - 27, 2, 24);
                    if (this.hero.skillSlots[j] != 0) {
                        // The low 16 bits of a slot index into hero.skills.
                        final int skill = this.hero.skillSlots[j] & 0xFFFF;
                        if (this.hero.skills[skill] != null) {
                            // The skill slot fill is energy * 24 / energyCost, drawn full once it
                            // reaches 24: energy 30 with energyCost 60 fills 12 px.
                            final int fill = this.hero.energy * 24 / this.hero.skills[skill].energyCost;
                            if (fill > 0) {
                                graphics.setColor(120);
                                graphics.drawLine(11 + j * 24 + j, this.screenH - 4, 11 + j * 24 + j, (fill >= 24) ? (this.screenH - 27) : (this.screenH - 3 - fill));
                                graphics.drawLine(12 + j * 24 + j, this.screenH - 4, 12 + j * 24 + j, (fill >= 24) ? (this.screenH - 27) : (this.screenH - 3 - fill));
                            }
                        }
                    }
                }
            }
            graphics.setClip(1, 1, 14, 14);
            graphics.drawImage(this.actorImage, -4, 0, Graphics.TOP | Graphics.LEFT);
            this.drawHighlight(graphics);
        }
        else if (target >> 16 > 0 && this.actors[target & 0xFFFF] != null) {
            // Each call subtracts 0x10000, one frame, from the request.
            this.map.hudTarget -= 65536;
            final int index = target & 0xFFFF;
            graphics.drawRect(this.screenW - 67, 1, 51, 5);
            graphics.setColor(16711680);
            graphics.fillRect(this.screenW - 66, 2, this.actors[index].hp * 50 / this.actors[index].getHpForLevel(this.actors[index].level), 4);
            graphics.drawString(Monster.monsterNames[this.actors[index].monsterType], this.screenW - 66, 7, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(this.screenW - 15, 1, 14, 14);
            graphics.setColor(0);
            graphics.fillRect(this.screenW - 15, 1, 14, 14);
            // The actor's own image, offset by -3, fills the 14-px portrait box.
            graphics.drawImage((Image)this.actors[index].data, this.screenW - 15 - 3, -3, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, this.screenW, this.screenH);
    }
    
    /**
     * Draws the strike marker at the point saved in inventory[0..1]. The three energy steps past
     * the threshold (+2 or below, +3, +4) clip different parts of highlightImage.
     */
    private void drawHighlight(final Graphics graphics) {
        if (this.focusIndex > -1 && this.actors[this.focusIndex] != null) {
            if (this.actors[this.focusIndex].energy <= Monster.moveRanges[2][1] + 2) {
                final int n = this.actors[this.focusIndex].inventory[1] - 15 - this.map.scrollY;
                graphics.setClip(this.actors[this.focusIndex].inventory[0] - this.map.scrollX, n, 29, this.actors[this.focusIndex].clampHeight(n, 16));
                graphics.drawImage(this.highlightImage, this.actors[this.focusIndex].inventory[0] - this.map.scrollX, n - 104, Graphics.TOP | Graphics.LEFT);
            }
            else if (this.actors[this.focusIndex].energy <= Monster.moveRanges[2][1] + 3) {
                final int n2 = this.actors[this.focusIndex].inventory[1] - 64 - 14 - this.map.scrollY;
                graphics.setClip(this.actors[this.focusIndex].inventory[0] - this.map.scrollX, n2, 29, this.actors[this.focusIndex].clampHeight(n2, 64));
                graphics.drawImage(this.highlightImage, this.actors[this.focusIndex].inventory[0] - this.map.scrollX, n2 - 40, Graphics.TOP | Graphics.LEFT);
            }
            else if (this.actors[this.focusIndex].energy <= Monster.moveRanges[2][1] + 4) {
                final int n3 = this.actors[this.focusIndex].inventory[1] - 105 - this.map.scrollY;
                graphics.setClip(this.actors[this.focusIndex].inventory[0] - this.map.scrollX, n3, 29, this.actors[this.focusIndex].clampHeight(n3, 40));
                graphics.drawImage(this.highlightImage, this.actors[this.focusIndex].inventory[0] - this.map.scrollX, n3, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    /**
     * Accepts only positive delays and reports whether the value was taken.
     */
    public boolean setFrameDelay(final int frameDelay) {
        if (frameDelay > 0) {
            this.frameDelay = frameDelay;
            return true;
        }
        return false;
    }
    
    /**
     * True once a key has been held for idleThreshold ms, after which the count restarts. At 80 ms
     * per frame and 300 ms it fires on the fourth frame, at 320 ms.
     */
    private boolean isIdle() {
        if (this.lastKey != -255 && ++this.keyHold * this.frameDelay >= this.idleThreshold) {
            this.keyHold = 0;
            return true;
        }
        return false;
    }
    
    public boolean setIdleThreshold(final int idleThreshold) {
        if (idleThreshold > 100) {
            this.idleThreshold = idleThreshold;
            return true;
        }
        return false;
    }
    
    /**
     * Negative states are ignored, but splashFrame is zeroed either way.
     */
    public void setState(final int gameState) {
        if (gameState >= 0) {
            this.gameState = gameState;
        }
        this.splashFrame = 0;
    }
    
    /**
     * Restarts the current level's song when the canvas comes back into view.
     */
    public void showNotify() {
        if (GameCanvas.soundOn && this.map != null && this.songs != null && this.songs[MapMenu.levelSongs[this.map.level]] != null) {
            this.songs[MapMenu.levelSongs[this.map.level]].startPlaying();
        }
    }
    
    /**
     * Applies a finished action. For the hero, a result above 1 casts skill result - 2, and 1 hits
     * the actor in the cell ahead. Any other actor with a positive result attacks the hero.
     */
    private void handleActorTurn(final Monster monster, final int direction, final int result) {
        if (result > 0) {
            final byte tile = this.map.getTile(monster.getTargetX(direction, 4, true), monster.getTargetY(direction, 4, true), true);
            if (monster.monsterType == 0) {
                if (result > 1) {
                    this.hero.castSkill(this.hero.indexOfSkill(result - 2), this.actors, true);
                }
                else if (tile > -1) {
                    this.hero.attack(this.actors[tile], 0, 0, 1);
                }
            }
            else {
                monster.attackTarget(this.hero);
            }
        }
    }
    
    /**
     * State 0 sequence: frame 1 builds the layers, and frames up to 10 grow the bar by a tenth
     * each. Frame 11 shows the second image, and after frame 15 the state advances.
     */
    private void runIntroStep() {
        if (this.splashFrame == 1) {
            try {
                final Layer layer = new Layer("BKCLS", Layer.TYPE_RECT, new Integer(16777215), this.getWidth(), this.getHeight(), 1, true);
                layer.setGeometry(0, 0, this.getWidth(), this.getHeight(), 0, 0, 0);
                this.scene.addLayer(layer);
                this.introImage = this.loadImage("/M.png", GameCanvas.resourceOffsets[21], GameCanvas.resourceOffsets[22]);
                this.progressImage = this.loadImage("/M.png", GameCanvas.resourceOffsets[22], GameCanvas.resourceOffsets[23]);
                final Layer layer2 = new Layer("M2", Layer.TYPE_IMAGE, this.introImage, this.getWidth(), this.getHeight(), 3, false);
                layer2.setGeometry(0, 0, this.introImage.getWidth(), this.introImage.getHeight(), (this.getWidth() - this.introImage.getWidth()) / 2, (this.getHeight() - this.introImage.getHeight() - this.progressImage.getHeight()) / 2, 0);
                layer2.show(false, 0);
                this.scene.addLayer(layer2);
                final Layer layer3 = new Layer("M1", Layer.TYPE_IMAGE, this.progressImage, this.getWidth(), this.getHeight(), 2, false);
                this.scene.addLayer(layer3);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        final Layer byId = this.scene.findById(2, true);
        if (this.splashFrame < 11 && byId != null) {
            // Bar width is width * frame / 10, so a 120-px image shows 36 px at frame 3.
            byId.setGeometry(0, 0, this.progressImage.getWidth() * this.splashFrame / 10, this.progressImage.getHeight(), (this.getWidth() - this.progressImage.getWidth()) / 2, (this.getHeight() - this.introImage.getHeight() - this.progressImage.getHeight()) / 2 + this.introImage.getHeight(), 0);
            byId.show(true, -1);
        }
        else if (this.splashFrame == 11) {
            this.scene.findById(3, true).show(true, 1);
        }
        else if (this.splashFrame > 15) {
            ++this.gameState;
            this.introImage = (this.progressImage = null);
            // Set to -1 so that the increment in run leaves the next state at frame 0.
            this.splashFrame = -1;
        }
    }
    
    /**
     * Inclusive overlap test of two rectangles, where edges that only touch don't count. For (0,
     * 0, 10, 10) and (10, 0, 5, 5), the right edge 9 falls short of the left edge 10, so the
     * result is false.
     */
    private static boolean rectsOverlap(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
        final int left = Math.max(x1, x2);
        final int top = Math.max(y1, y2);
        return Math.min(x1 + w1 - 1, x2 + w2 - 1) >= left && Math.min(y1 + h1 - 1, y2 + h2 - 1) >= top;
    }
    
    static {
        // 24 ascending offsets bound 23 slices of /M.png.
        resourceOffsets = new int[] { 0, 2925, 3394, 4143, 5089, 6131, 6954, 7707, 8886, 10513, 10635, 11441, 11896, 12527, 13627, 14380, 19919, 20232, 21120, 21872, 22572, 23547, 24512, 25034 };
        // These lengths, 5 and 11, fix part of the save layout.
        GameCanvas.stateFlags = new int[] { 0, 0, 0, 0, 0 };
        GameCanvas.questFlags = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        // Two steps left, then three up.
        introSteps = new int[] { -3, -3, -1, -1, -1 };
        // Two summon slots, so each type 8 actor adds two entries to actors.
        spawnSlots = new byte[][] { { 19, 0, 45 }, { 20, 2, 45 } };
    }
}
