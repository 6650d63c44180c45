/*
 * Models one actor on the tile map: the walker whose type is 0, which scrolls the view, and every
 * enemy or townsperson, each with stats, pixel position, inventory, skills and status timers. Each
 * frame, handle runs a small state machine: in state 0 it takes a direction, skill key or item
 * key, and tryStep claims the next overlay cell or turns a bump into state 1, which advanceMove
 * plays out. Skill states 3 to 6 and 303 count stepCount up until resetAction returns the actor to
 * 0. update ticks the status effects packed into statusFlags and statusTimer, and calcDamage,
 * castSkill and fightWith settle combat, experience and loot. paint reads the state, stepCount,
 * facing and moveFrame that handle leaves, and draws through the Layer geometry calls. The static
 * world is shared by every instance and is replaced by each constructor.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.Layer;
import engine.Renderable;

/**
 * A Layer whose inherited data holds the body image and whose type switches between TYPE_IMAGE and
 * TYPE_CUSTOM around each super.draw, so the layer paints the image only while that draw runs.
 */
public class Monster extends Layer implements Renderable {

    /**
     * Below 50 it indexes spriteSizes and stepSizes, with type 73 also using row 8. Types 50 and
     * above use a single 24 by 28 frame per facing, get a role label in paint and are skipped by
     * castSkill. handle and drawAttackEffects index spriteSizes directly, so those paths need a
     * type below 9.
     */
    protected int monsterType;

    public int hp;

    public int level;

    public int energy;

    public int gold;

    /**
     * Bit 1 is the damage over time from skills[3], bit 2 the attack cut from skills[4], bit 4 the
     * skills[2] effect on defense and speed, bit 8 the repeating skills[5] cast, and 0x10 the heal
     * started by useItem. update clears each bit when its counter runs out.
     */
    public int statusFlags;

    /**
     * Packs two durations. The high 16 bits end bit 1 or bit 4, measured against animFrame. The
     * low 16 bits end bit 0x10 or bit 2, measured against actionTimer.
     */
    public int statusTimer;

    public int exp;

    /**
     * Uses the key codes handle accepts: -1 up, -2 down, -3 left, -4 right, as getTargetX and
     * getTargetY show.
     */
    protected int direction;

    /**
     * 0 is idle, 1 is a melee motion, 3 to 6 are skills (2 plus the skill id), 303 runs like 3 to
     * 5, negative is dead, and 10000 or more is frozen: handle returns at once and paint uses
     * drawBody.
     */
    public int state;

    public Skill[] skills;

    /**
     * Each entry packs a key code in the high 16 bits and a skills index in the low 16 bits. In
     * the last slot the low bits are instead the item type that key 54 uses.
     */
    public int[] skillSlots;

    /**
     * Pixels moved per handle call. Only types below 50 get a value, so higher types keep 0.
     */
    public int stepSize;

    /**
     * Entry 0 feeds getAttackMin and getAttackMax, and entry 1 feeds getDefense. Each entry keeps
     * the item type in its high 16 bits, and 0 means empty.
     */
    public int[] equipment;

    /**
     * Effect sheet for skill bursts and the bit 1 flicker. Each draw clips it to one cell, while
     * the body image lives in data.
     */
    public Image sprite = null;

    /**
     * Static, so every Monster reads the map passed to the most recent constructor.
     */
    public static MapMenu world = null;

    /**
     * Pixel x of the left edge of the 24 px body.
     */
    public int posX;

    /**
     * Pixel y of the bottom row of the occupied tile. For example, 47 is the last row of tile row
     * 1, and the top of that tile is posY - 23.
     */
    public int posY;

    // each entry packs the item id in the high 16 bits and the count in the low 16 bits
    public int[] inventory;

    /**
     * Frame counter within the current step, attack or skill. resetAction clears it, tryStep
     * clears it each time a full tile is crossed, and moveTo clears it for type 0.
     */
    public int stepCount;

    /**
     * Sprite row: 0 down, 1 up, 2 right and 3 left. Row 3 reuses row 2's cells drawn with
     * transform 2.
     */
    public int facing;

    /**
     * Cell offset inside the attack strip. advanceMove sets 2 and 3 at the two strike marks, and
     * skill states count it up.
     */
    private int moveFrame;

    /**
     * Index of the clip loadSound holds, or -1 before any is loaded.
     */
    int currentSound;

    /**
     * Accumulates level-up and loot text. Nothing in this class clears it.
     */
    public String messageLog;

    /**
     * The low 4 bits pick the attack variant. For types 0 and 7, handle alternates it between 129
     * and 130 on each bump, starting from setLevel's 129.
     */
    public int animState;

    /**
     * Hp added every 10 update ticks while bit 0x10 is set.
     */
    public int healAmount;

    /**
     * Counter for bit 4 or bit 1. paint also uses it as the flicker phase for bit 1.
     */
    private int animFrame;

    /**
     * Counter for bit 0x10 or bit 2. useItem and skills[4] reset it to 0.
     */
    private int actionTimer;

    /**
     * Damage last taken, written by whoever hit this actor, including the bit 1 ticks in update.
     */
    public int lastDamage;

    /**
     * Runs from 17 to 24 while the level-up glow shows. levelUp sets 17, and paint advances it
     * once per paint and drops it to 0 after 24, so the glow lasts 8 paints.
     */
    public int glowTick;

    /**
     * True when the latest calcDamage roll was a critical hit.
     */
    public boolean lastHit;

    /**
     * Width and height of the body cell per type 0 to 8. Row 8 is also used for type 73.
     */
    private static final int[][] spriteSizes = {{24, 28}, {24, 24}, {24, 25}, {24, 28}, {24, 28}, {24, 28}, {24, 28}, {24, 28}, {29, 39}};

    /**
     * Every type moves 4 px, so a 24 px wide body crosses one tile in 24 / 4 = 6 calls to tryStep.
     */
    private static final int[] stepSizes = {4, 4, 4, 4, 4, 4, 4, 4, 4};

    /**
     * For each speed index, the stepCount values at which the melee motion shows cell 2 and cell
     * 3. Row 0, {5, 11}, shows cell 2 at step 5 and cell 3 at step 11, and ends the attack at step
     * 12.
     */
    public static final int[][] moveRanges = {{5, 11}, {3, 6}, {2, 5}, {2, 4}, {1, 3}, {1, 2}};

    /**
     * Display names indexed by monster type. Index 0 is empty.
     */
    public static final String[] monsterNames = {"", "豆豆怪", "血蝙蝠", "黑法师", "灰巨人", "老巫婆", "血幽灵", "堕落战士", "梦魇女妖"};

    /**
     * One generator shared by all actors. Most rolls take Math.abs of nextInt and then a
     * remainder.
     */
    public static final Random random = new Random();

    /**
     * 1 lets skill keys start a sound in handle.
     */
    public static int soundEnabled = 1;

    /**
     * Six audio slots built as Skill objects from a wav path. loadSound keeps at most one of them
     * loaded.
     */
    public Skill[] soundClips;

    /**
     * Starts the actor at pixel x 0 with posY 47 (the bottom of tile row 1), direction -2 and
     * facing 0. setLevel then fills in stats, inventory and skills.
     */
    public Monster(int type, int id, MapMenu world, Image spriteImage, boolean isPlayer, int startLevel) {
        // The 176 by 171 size matches the full-view clip drawSkillEffect restores.
        super("SP_" + type, TYPE_CUSTOM, "SP", 176, 171, id, false);
        soundClips = new Skill[6];
        currentSound = -1;
        messageLog = "";
        animFrame = 0;
        actionTimer = 0;
        glowTick = 0;
        equipment = null;
        lastHit = false;
        monsterType = type;
        Monster.world = world;
        // The body image. drawBody casts data back to Image, so it must stay one.
        data = spriteImage;
        posX = 0;
        posY = 2 * 24 - 1;
        direction = -2;
        facing = 0;
        // Types 50 and above keep stepSize at 0.
        if (type < 50) {
            stepSize = stepSizes[type];
        }
        setLevel(startLevel, isPlayer);
    }


    /**
     * Hits the target with monster formulas. The spread comes from getMonsterAttackMin and
     * getMonsterAttackMax, the target's getDefense divided by this level is the cut,
     * target.skills[1].chance adds evasion, and there is no crit. The target must therefore have
     * skills. A target whose hp falls below 1 is marked dead.
     */
    public int attackTarget(Monster target) {
        int damage = calcDamage(getMonsterAttackMin(target), getMonsterAttackMax(target), target.getDefense(), level, target.level, 0, target.skills[1].chance, 0, 0);
        target.hp -= damage;
        if (target.hp < 1 && target.state > -1) {
            target.state = -1;
        }
        return damage;
    }


    /**
     * Hits the target with the equipped attack range and the skill bonus. Because getBaseDamage is
     * level * 10 and is divided by this same level, the cut in calcDamage is always 10 percent
     * here. A landed hit also adds 4 to 8 energy, capped at 100.
     */
    public int attack(Monster target, int attack, int critRate, int critMultiplier) {
        int damage = calcDamage(getAttackMin(), getAttackMax(), getBaseDamage(), level, target.level, attack, 0, critRate, critMultiplier);
        if (damage > 0 && energy < 100) {
            energy += Math.abs(random.nextInt()) % 5 + 4;
            energy = energy < 100 ? energy : 100;
        }
        target.hp -= damage;
        if (target.hp <= 0 && target.state > -1) {
            target.state = -1;
        }
        return damage;
    }

    /**
     * Rolls a miss first, then a spread between attackMin and attackMax, a percentage cut and an
     * optional crit. The cut divides baseDamage by attackerLevel, so attackerLevel must not be 0.
     */
    public int calcDamage(int attackMin, int attackMax, int baseDamage, int attackerLevel, int defenderLevel, int bonus, int evasion, int critRate, int critMultiplier) {
        int d = 0;
        int hit;
        // The base miss chance grows fast when the defender outranks the attacker. Attacker 5
        // against defender 3 gives 5 + 3 - 5 = 3 percent. Attacker 5 against defender 7 gives 5 +
        // 2 * 10 = 25 percent. A gap of 5 or more in the attacker's favour makes hit 0 or less.
        if (attackerLevel >= defenderLevel) {
            hit = 5 + defenderLevel - attackerLevel;
        } else {
            hit = 5 + (defenderLevel - attackerLevel) * 10;
        }
        // miss chance, capped at 80 percent
        if ((hit + evasion < 80 ? hit + evasion : 80) > Math.abs(random.nextInt()) % 100 + 1) {
            return 0;
        }
        // Random spread from 0 to attackMax - attackMin, as long as attackMax is at least attackMin
        // so the modulus stays positive.
        int weight = Math.abs(random.nextInt()) % (attackMax - attackMin + 1);
        // The cut is baseDamage per attacker level, capped at 80 percent. For example, baseDamage
        // 50 at level 5 gives 10.
        int dd = baseDamage / attackerLevel < 80 ? baseDamage / attackerLevel : 80;
        boolean hasCrit;
        // A crit happens when critRate is at least a roll from 1 to 100, so critRate 0 never crits
        // and 100 always does.
        if (critRate >= Math.abs(random.nextInt()) % 100 + 1) {
            hasCrit = true;
            lastHit = true;
        } else {
            hasCrit = false;
            lastHit = false;
        }
        // Example: weight 2, attackMin 3, bonus 0 and dd 10 give (2 + 3) * 90 / 100 = 4.
        d = (weight + (attackMin + bonus)) * (100 - dd) / 100;
        // critMultiplier is a percentage: d 4 with multiplier 150 gives 6.
        d = hasCrit == true ? d * critMultiplier / 100 : d;
        return d;
    }

    /**
     * For state % 4 of 2 or 3, the sprite is drawn as two halves pushed apart by that many px. The
     * left half is painted here, and the right half is left set for the caller's draw.
     */
    private void drawBody(Graphics g) {
        // (width - 24) / 2 centres a wider body on its 24 px tile. For example, width 29 shifts it
        // 2 px left.
        int width = ((Image) data).getWidth();
        int height = ((Image) data).getHeight();
        int offset = state % 4;
        if (offset < 2) {
            super.setGeometry(0, 0, width, height, (posX - world.scrollX) - (width - 24) / 2, (getDrawY() - world.scrollY) - (height - 24) / 2, 0);
        } else {
            // The left half grows by offset px and starts offset px further left. The right half
            // keeps the same right edge, so the two halves overlap in the middle of the source
            // image and are drawn pushed apart.
            int leftWidth = (width / 2) + offset;
            int leftX = ((posX - world.scrollX) - (width - 24) / 2) - offset;
            super.setGeometry(0, 0, leftWidth, height, leftX, (getDrawY() - world.scrollY) - (height - 24) / 2, 0);
            // Paints the left half now. The right-half geometry set below is painted by the
            // caller's super.draw.
            super.draw(g);
            super.show(true, 1);
            int rightStart = (width / 2) - offset;
            int rightWidth = (width / 2) + offset;
            int rightX = ((posX - world.scrollX) - (width - 24) / 2) + (width / 2);
            super.setGeometry(rightStart, 0, rightWidth, height, rightX, (getDrawY() - world.scrollY) - (height - 24) / 2, 0);
        }
    }

    /**
     * Draws the overlay of each skill state from the sprite sheet. Each piece is clipped to one
     * sheet cell and drawn relative to the world scroll. It draws nothing for states outside 3 to
     * 6.
     */
    protected void drawSkillEffect(Graphics g) {
        int x;
        int y;
        int i;
        int j;
        // The first two frames of a skill show only the casting pose.
        if (stepCount < 2) {
            return;
        }
        switch (state) {
            // Skill id 1 draws a 3 by 3 grid of bursts around the tile ahead. skills[0].level
            // decides how many of the nine cells appear.
            case 3: {
                // Snaps the point ahead to the centre of its tile. For example, x 50 becomes 48 +
                // 12 = 60.
                int x2 = (((getTargetX(direction, 12, true) / 24) * 24) + 12) - world.scrollX;
                int y2 = (((getTargetY(direction, 12, true) / 24) * 24) + 12) - world.scrollY;
                int j2 = 0;
                for (j = -1; j < 2; j++) {
                    for (i = -1; i < 2; i++) {
                        boolean flag = false;
                        // Cells are numbered 0 to 8 in row order. Those from 0 to level / 2 are
                        // drawn, plus the last level - level / 2 cells. Level 2 draws cells 0, 1
                        // and 8, and level 4 draws cells 0 to 2 plus 7 and 8.
                        if (j2 <= skills[0].level / 2) {
                            flag = true;
                        } else if ((j2 + (skills[0].level - (skills[0].level / 2))) >= 9) {
                            flag = true;
                        }
                        j2++;
                        if (flag) {
                            // Each burst moves toward the centre by 4 px vertically and 2 px
                            // horizontally per step, so the grid closes in as stepCount rises.
                            y = ((y2 + (((j * 24) / 2) + (j * 4))) - ((stepCount - 1) * j * 4)) - 10;
                            // Here this.y holds a clip height. clampHeight keeps the clip from
                            // running past the bottom of the view.
                            this.y = clampHeight(y, 33);
                            if (this.y < 0) {
                                this.y = 0;
                            }
                            g.setClip(((x2 + ((i * 24) / 2)) - ((stepCount - 1) * i * 2)) - 6, ((y2 + (((j * 24) / 2) + (j * 4))) - ((stepCount - 1) * j * 4)) - 10, 20, this.y);
                            // Moving the image 111 px left, plus 20 more on odd steps, puts one of
                            // two burst frames under the clip.
                            g.drawImage(sprite, ((x2 + ((i * 24) / 2)) - ((stepCount - 1) * i * 2)) - 6 - (111 + ((stepCount % 2) * 20)), y2 + (((j * 24) / 2) + (j * 4)) - ((stepCount - 1) * j * 4), Graphics.VCENTER | Graphics.LEFT);
                        }
                    }
                }
            }
            break;
            // Skill id 2 fires min(skills[3].level, 3) parallel bolts along direction. They are
            // spaced 8 px apart, and (24 - n * 7) / 2 centres them. For example, 3 bolts give a 1
            // px margin.
            case 4: {
                x = getTargetX(direction, 1, true);
                y = getTargetY(direction, 1, true);
                int j2 = Math.min(skills[3].level, 3);
                int x2 = (24 - (j2 * 7)) / 2;
                for (i = 1; i < j2 + 1; i++) {
                    // Directions -3 and -4 are horizontal. (direction % 2) * 2 + 1 is -1 for -3
                    // and 1 for -4, which gives each trail segment its sign. The trail grows 5 px
                    // per step.
                    if (direction <= -3) {
                        for (j = 0; j < stepCount; j++) {
                            this.y = clampHeight(y - world.scrollY - (x2 + (8 * i)), 7);
                            g.setClip(((x - world.scrollX) + ((direction % 2) * 12)) + (((((direction % 2) * 2) + 1) * j) * 5), (y - world.scrollY) - (x2 + (8 * i)), 12, this.y);
                            g.drawImage(sprite, ((x - world.scrollX) + ((direction % 2) * 12)) + (((((direction % 2) * 2) + 1) * j) * 5) - 16, (y - world.scrollY) - (x2 + (8 * i)), Graphics.LEFT | Graphics.TOP);
                        }
                    } else {
                        for (j = 0; j < stepCount; j++) {
                            int x3 = 3;
                            this.y = clampHeight((((y - x3) - world.scrollY) + ((((direction % 2) * 2) + 1) * j) * 5) + ((direction % 2) * 12), 12);
                            if (this.y <= 0) {
                                this.y = 0;
                            }
                            g.setClip((x - world.scrollX) + x2 + ((i - 1) * 8), (((y - x3) - world.scrollY) + ((((direction % 2) * 2) + 1) * j) * 5) + ((direction % 2) * 12), 7, this.y);
                            g.drawImage(sprite, (((x - world.scrollX) + x2) + ((i - 1) * 8)) - 16, ((((y - x3) - world.scrollY) + ((((direction % 2) * 2) + 1) * j) * 5) + ((direction % 2) * 12)) - (x3 + 4), Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
                // From step 3, an impact frame is drawn on the tile ahead when its occupant code
                // is 0 to 50.
                if (stepCount >= 3) {
                    int j3 = world.getTile(x, y, true);
                    if (j3 > -1 && j3 < 51) {
                        x = ((x / 24) * 24) - world.scrollX;
                        y = ((y / 24) * 24) - world.scrollY;
                        // Step 3 shows the narrow 17 px frame at sheet x 67, and later steps the
                        // 27 px frame at sheet x 84. These are the same frames paint flickers for
                        // bit 1.
                        if (stepCount == 3) {
                            g.setClip(x + 5, y - 19, 17, clampHeight(y, 19));
                            g.drawImage(sprite, (x + 5) - 67, y - 19, Graphics.LEFT | Graphics.TOP);
                        } else {
                            g.setClip(x, y - 19, 27, clampHeight(y, 19));
                            g.drawImage(sprite, x - 84, y - 19, Graphics.LEFT | Graphics.TOP);
                        }
                    } else {
                        return;
                    }
                }
            }
            break;
            // Skill id 3 draws bursts on the eight tiles around the caster, skipping the centre.
            // (stepCount - 4) * 8 pulls them in before step 4 and pushes them out after it.
            case 5:
                for (int y2 = -1; y2 < 2; y2++) {
                    for (int x2 = -1; x2 < 2; x2++) {
                        if (x2 != 0 || y2 != 0) {
                            x = this.posX;
                            // (y2 - 1) * 24 + 1 lands on the top row of the neighbouring tile,
                            // because posY is the bottom row of the caster's own tile.
                            this.y = (this.posY + (((y2 - 1) * 24) + 1)) - world.scrollY;
                            this.y += (stepCount - 4) * y2 * 8;
                            // The clip stays 19 px tall unless the burst runs past the bottom of
                            // the view, where it is cut and kept at least 0.
                            if (this.y + 33 > clipHeight) {
                                this.y = clipHeight - this.y;
                                if (this.y < 0) {
                                    this.y = 0;
                                }
                            } else {
                                this.y = 19;
                            }
                            g.setClip(((x + (((x2 * 24) + 4) + ((stepCount - 4) * x2 * 8))) - world.scrollX), (((this.posY + (((y2 - 1) * 24) + 1)) - world.scrollY) + ((stepCount - 4) * y2 * 8)), 16, this.y);
                            // (state - 3) * 16 moves the sheet 32 px left for this state,
                            // selecting its burst cell.
                            g.drawImage(sprite, ((this.posX + (((x2 * 24) + 4) + ((stepCount - 4) * x2 * 8))) - world.scrollX) - ((state - 3) * 16), ((this.posY + ((y2 - 1) * 24)) - world.scrollY) + ((stepCount - 4) * y2 * 8) + 1, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
                break;
            // Skill id 4 draws the caster's own body four times, once per direction, drifting
            // outward 3 px per step. The stored position, direction and facing are restored
            // afterwards because drawSelf reads them.
            case 6:
                type = TYPE_IMAGE;
                x = this.posX;
                y = this.posY;
                int dd = direction;
                int j4 = facing;
                // draw the caster once per direction, then restore its position
                for (int a1 = 0; a1 < stepCount; a1++) {
                    for (i = 1; i < 5; i++) {
                        this.posX = x;
                        this.posY = y;
                        direction = -i;
                        // Matches the mapping handle uses: directions -1, -2, -3 and -4 give
                        // facing 1, 0, 3 and 2.
                        facing = (direction + 2) + ((i / 3) * 4);
                        if (direction > -3) {
                            this.posY = getTargetY(direction, 3, false) + ((((direction % 2) * 2) + 1) * a1 * 3);
                        } else {
                            this.posX = getTargetX(direction, 3, false) + ((((direction % 2) * 2) + 1) * a1 * 3);
                        }
                        this.show(true, 1);
                        drawSelf();
                        super.draw(g);
                    }
                }
                // Without this restore, the actor would stay at the last drifted copy's position
                // and direction.
                this.posX = x;
                this.posY = y;
                direction = dd;
                facing = j4;

                type = TYPE_CUSTOM;
                // Resets the clip to the whole view so the arcs are not cut by the last cell clip.
                g.setClip(0, 0, 176, 171);
                j4 = 72;
                // stepCount + 3 random-coloured 5 degree slices in a 72 px circle, then
                // skills[5].level rings that grow by 2 px each.
                for (i = 0; i < stepCount + 3; i++) {
                    g.setColor(random.nextInt() % 16777215);
                    g.fillArc((this.posX - 24) - world.scrollX, (this.posY - 48) - world.scrollY, j4, j4, random.nextInt() % 360, 5);
                }
                j4 = 20;
                for (i = 0; i < skills[5].level; i++) {
                    g.setColor(random.nextInt() % 16777215);
                    g.drawArc((((this.posX - 8) - world.scrollX) - (i * 2)), (((this.posY - 32) - world.scrollY) - (i * 2)), ((i * 2) + j4) * 2, ((i * 2) + j4) * 2, 0, 360);
                }
                break;
        }
    }

    /**
     * Picks the body cell for the current facing and stepCount and sets the layer geometry for the
     * next super.draw. Types 1 to 8 other than 7 have 2 cells per facing, while types 0 and 7 have
     * 6, so their walk frames share a strip with the attack cells.
     */
    private void drawSelf() {
        int frame = 6;
        if (monsterType > 0 && monsterType <= 8 && monsterType != 7) {
            frame = 2;
        }
        int dx = 0;
        int dy = 0;
        int spriteWidth = getSpriteWidth();
        int spriteHeight = getSpriteHeight();
        if (monsterType >= 50) {
            dx = facing * spriteWidth;
            super.setGeometry(dx, dy, spriteWidth, spriteHeight, (posX - world.scrollX) - (spriteWidth - 24) / 2, getDrawY() - world.scrollY, 0);
        } else if (facing == 3) {
            // Left moves reuse the right-facing cells with transform 2. For example, type 1 on
            // step 3 uses source x 24 + 2 * 2 * 24 = 120.
            dx = (stepCount % 2) * spriteWidth;
            dx += (facing - 1) * frame * 24;
            super.setGeometry(dx, dy, spriteWidth, spriteHeight, (posX - world.scrollX) - (spriteWidth - 24) / 2, getDrawY() - world.scrollY, 2);
        } else {
            // Odd steps use the second cell, which alternates the walk frames. For example, type 1
            // facing 0 on step 3 uses source x 24.
            dx = (stepCount % 2) * spriteWidth;
            dx += facing * frame * 24;
            super.setGeometry(dx, dy, spriteWidth, spriteHeight, (posX - world.scrollX) - (spriteWidth - 24) / 2, getDrawY() - world.scrollY, 0);
        }
        // When the bottom lies below the view, the height is cut to what remains above clipHeight,
        // and never below 0.
        if (posY >= world.scrollY + clipHeight) {
            height = clipHeight - y;
            if (height < 0) {
                height = 0;
            }
        }
    }

    /**
     * Rolls drops from a defeated actor into this inventory and appends each gain to messageLog.
     * It always returns 0. Each roll is a remainder from 0 to 99. Gold transfers on 51 to 99 (49
     * percent). A consumable of type level / 10 + 1, capped at 5, drops on 90 to 99. Each of two
     * gear rolls succeeds on 95 to 99.
     */
    private int collectLoot(Monster otherPlayer) {
        int j = 0;
        String s = "";
        if (Math.abs(random.nextInt() % 100) > 50) {
            gold += otherPlayer.gold;
            s = s + otherPlayer.gold + "金币" + "   ";
        }
        if (Math.abs(random.nextInt() % 100) > 89) {
            int nn = (otherPlayer.level / 10) + 1;
            nn = nn > 5 ? 5 : nn;
            addItem(nn);
            s = s + skills[0].getName(nn) + "   ";
        }
        for (int i = 1; i <= 2; i++) {
            if (Math.abs(random.nextInt() % 100) > 94) {
                int v = 1;
                if (Math.abs(random.nextInt() % 100) > 50) {
                    v = 1;
                } else {
                    v = -1;
                }
                // The gear level is near the dead actor's level: equal on 51 to 99, off by 1, 2 or
                // 3 on lower bands, with the sign from v. A roll of 3 or less keeps the roll
                // itself. The result is clamped to 1 to 50. For example, dead level 10 with roll
                // 30 and v -1 gives 9, and item 209 or 409.
                int x = Math.abs(random.nextInt() % 100);
                if (x > 50) {
                    x = otherPlayer.level;
                } else if (x > 25) {
                    x = otherPlayer.level + v;
                } else if (x > 10) {
                    x = otherPlayer.level + v * 2;
                } else if (x > 3) {
                    x = otherPlayer.level + v * 3;
                }
                x = x < 1 ? 1 : x;
                x = x > 50 ? 50 : x;
                addItem(x + 200 * i);
                s = s + skills[0].getName(x + 200 * i) + "   ";
            }
        }
        // While stateFlags[0] holds quest mode 2, stateFlags[1] and stateFlags[2] name quest items
        // in their high halves. Each item drops at 49 percent from a kill of the level stored in
        // the high or low half of stateFlags[3].
        if ((GameCanvas.stateFlags[0] & 0xFFFF) == 2) {
            int l1 = GameCanvas.stateFlags[3] >> 16;
            for (int i = 1; i <= 2; i++) {
                if (GameCanvas.stateFlags[i] != 0) {
                    if (otherPlayer.level == l1 && Math.abs(random.nextInt() % 100) > 50) {
                        addItem(GameCanvas.stateFlags[i] >> 16);
                        s = s + skills[0].getName(GameCanvas.stateFlags[i] >> 16) + "   ";
                    }
                }
                // The second pass compares against the level in the low half.
                l1 = GameCanvas.stateFlags[3] & 0xFFFF;
            }
        }
        if (s.length() > 0) {
            messageLog = messageLog + "获得 " + s;
        }
        return j;
    }

    /**
     * Returns 1 when other is within 48 px horizontally and less than 48 px vertically, otherwise
     * 0.
     */
    public int isNear(int index, Monster other) {
        if (Math.abs(other.posX - posX) > 48) {
            return 0;
        }
        if (Math.abs(other.posY - posY) < 48) {
            return 1;
        }
        return 0;
    }

    /**
     * Types 8 and 73 use row 8, other types below 50 use their own row, and higher types are 28 px
     * tall.
     */
    public int getSpriteHeight() {
        if (monsterType == 73 || monsterType == 8) {
            return spriteSizes[8][1];
        } else if (monsterType < 50) {
            return spriteSizes[monsterType][1];
        } else {
            return 28;
        }
    }

    /**
     * Returns the top of the body: posY minus the height plus 1. For example, type 8 with height
     * 39 gives posY - 38. Types 50 and above use posY - 33.
     */
    public int getDrawY() {
        if (monsterType == 73 || monsterType == 8) {
            return (posY - spriteSizes[8][1]) + 1;
        } else if (monsterType < 50) {
            return (posY - spriteSizes[monsterType][1]) + 1;
        } else {
            return posY - 33;
        }
    }

    /**
     * Same lookup as getSpriteHeight, with types 50 and above fixed at 24 px wide.
     */
    public int getSpriteWidth() {
        if (monsterType == 73 || monsterType == 8) {
            return spriteSizes[8][0];
        } else if (monsterType < 50) {
            return spriteSizes[monsterType][0];
        } else {
            return 24;
        }
    }

    /**
     * Returns 7 when the step is blocked, 0 when the target cell is free and 1 otherwise. With
     * id -1 only occupancy matters. Otherwise a free cell counts only inside that actor's gate
     * area.
     */
    public int canMoveTo(int direction, int id) {
        // Probes the leading edge one step ahead, the same point getTargetX and getTargetY use for
        // movement.
        int targetX = getTargetX(direction, stepSize, true);
        int targetY = getTargetY(direction, stepSize, true);
        // The overlay read is compared with -10, the free marker tryStep writes into mapOverlay.
        // The terrain read blocks at 7 or above, as tryStep does with mapData.
        byte walkable = world.getTile(targetX, targetY, true);
        byte walkable2 = world.getTile(targetX, targetY, false);
        if (walkable2 >= 7) {
            return 7;
        }
        if (id == -1) {
            if (walkable == -10) {
                return 0;
            } else {
                return 1;
            }
        }
        if (walkable == -10) {
            if (isInHomeArea(targetX, targetY, id)) {
                return 0;
            }
            return 7;
        } else if (walkable == -1) {
            return 1;
        } else {
            return 7;
        }
    }

    /**
     * For right moves with leadingEdge, 24 is added so the point lies past the body's right side.
     * For example, posX 0 with step 4 gives 28, inside the next tile.
     */
    public int getTargetX(int direction, int step, boolean leadingEdge) {
        int targetX = posX;
        if (direction == -3) {
            targetX -= step;
        } else if (direction == -4) {
            if (leadingEdge) {
                targetX += step + 24;
            } else {
                targetX += step;
            }
        }
        return targetX;
    }

    /**
     * For up moves with leadingEdge, 23 + step is subtracted because posY is the bottom row. For
     * example, posY 47 with step 4 gives 20, inside the tile above.
     */
    public int getTargetY(int direction, int step, boolean leadingEdge) {
        int targetY = posY;
        if (direction == -2) {
            targetY += step;
        } else if (direction == -1) {
            if (leadingEdge) {
                targetY -= (24 - 1) + step;
            } else {
                targetY -= step;
            }
        }
        return targetY;
    }

    /**
     * gateData holds six ints per id, and entries 1 and 2 are the tile x and y of the area's
     * corner. The area spans offsets 0 to 120 px on each axis, both ends included. A corner at
     * tile (2, 3) accepts x from 48 to 168 and y - 1 from 72 to 192.
     */
    public boolean isInHomeArea(int x, int y, int id) {
        int realPW = 5;
        int realPH = 5;
        int x1 = world.gateData[(id * 6) + 1];
        int y1 = world.gateData[(id * 6) + 2];
        if ((x - (x1 * 24)) > realPW * 24 || (x - (x1 * 24)) < 0 || (y - (y1 * 24) - 1) > realPH * 24 || (y - (y1 * 24) - 1) < 0) {
            return false;
        }
        return true;
    }

    /**
     * Sets the geometry for the attack strip of types 0 and 7: cell facing * 6 + moveFrame + tmp.
     * While moveFrame is above 0, animState 130 adds 2 cells and 129 adds none. For example,
     * facing 2, moveFrame 3 and animState 130 give cell 17, which is source x 408.
     */
    private void drawAttackEffects(Graphics g) {
        int x;
        int y2;
        int tmp = 0;
        if (moveFrame > 0) {
            tmp = ((animState & 0xF) / 2) * 2;
        }
        if (facing == 3) {
            x = (facing - 1) * 6;
            x = x + moveFrame + tmp;
            super.setGeometry(x * 24, 0, spriteSizes[monsterType][0], spriteSizes[monsterType][1], posX - world.scrollX, getDrawY() - world.scrollY, 2);
        } else {
            x = facing * 6;
            x = x + moveFrame + tmp;
            super.setGeometry(x * 24, 0, spriteSizes[monsterType][0], spriteSizes[monsterType][1], posX - world.scrollX, getDrawY() - world.scrollY, 0);
        }
        // On some strike frames the body is painted here first, and a small extra piece from sheet
        // x 432 to 444 is then set up. The caller's final super.draw paints that piece.
        if ((animState & 0xF) == 1) {
            switch (facing) {
                case 0:
                    if (moveFrame == 2) {
                        super.draw(g);
                        super.show(true, 1);
                        x = 432;
                        y2 = 0;
                        super.setGeometry(x, y2, 5, 17, posX - world.scrollX - 5, getDrawY() - world.scrollY - 4, 0);
                    }
                    break;
                case 1:
                    if (moveFrame == 3) {
                        super.draw(g);
                        super.show(true, 1);
                        x = 437;
                        y2 = 0;
                        super.setGeometry(x, y2, 3, 6, posX - world.scrollX + 19, getDrawY() - world.scrollY - 6, 0);
                    }
                    break;
                case 2:
                    if (moveFrame == 2) {
                        super.draw(g);
                        super.show(true, 1);
                        x = 440;
                        y2 = 0;
                        super.setGeometry(x, y2, 4, 5, posX - world.scrollX - 4, getDrawY() - world.scrollY - 2, 0);
                    } else if (moveFrame == 3) {
                        super.draw(g);
                        super.show(true, 1);
                        x = 437;
                        y2 = 6;
                        super.setGeometry(x, y2, 8, 3, posX - world.scrollX + 24, getDrawY() - world.scrollY + 17, 0);
                    }
                    break;
                case 3:
                    if (moveFrame == 2) {
                        super.draw(g);
                        super.show(true, 1);
                        x = 440;
                        y2 = 0;
                        super.setGeometry(x, y2, 4, 5, posX - world.scrollX + 24, getDrawY() - world.scrollY - 2, 2);
                    } else if (moveFrame == 3) {
                        super.draw(g);
                        super.show(true, 1);
                        x = 437;
                        y2 = 6;
                        super.setGeometry(x, y2, 8, 3, posX - world.scrollX - 8, getDrawY() - world.scrollY + 17, 2);
                    }
                    break;
            }
        }
        // The weapon swing piece appears on moveFrame 3. Variant 1 and the other variant take
        // different sheet cells or a mirrored transform. Facing 1 has no piece.
        if (animState >= 128) {
            y2 = animState & 0xF;
            switch (facing) {
                case 0:
                    if (moveFrame == 3) {
                        super.draw(g);
                        super.show(true, 1);
                        x = 445;
                        if (y2 == 1) {
                            super.setGeometry(x, 0, 14, 28, posX - world.scrollX - 2, getDrawY() - world.scrollY, 0);
                        } else {
                            super.setGeometry(x, 0, 14, 28, (posX - world.scrollX) + 2, getDrawY() - world.scrollY, 2);
                        }
                    }
                    break;
                case 2:
                    if (moveFrame == 3) {
                        super.draw(g);
                        super.show(true, 1);
                        if (y2 == 1) {
                            x = 459;
                            y2 = 0;
                            super.setGeometry(x, y2, 16, 28, posX - world.scrollX + 16, getDrawY() - world.scrollY, 0);
                        } else {
                            x = 475;
                            y2 = 0;
                            super.setGeometry(x, y2, 11, 28, posX - world.scrollX + 18, getDrawY() - world.scrollY, 0);
                        }
                    }
                    break;
                case 3:
                    if (moveFrame == 3) {
                        super.draw(g);
                        super.show(true, 1);
                        if (y2 == 1) {
                            x = 459;
                            y2 = 0;
                            super.setGeometry(x, y2, 16, 28, posX - world.scrollX - 7, getDrawY() - world.scrollY, 2);
                        } else {
                            x = 475;
                            y2 = 0;
                            super.setGeometry(x, y2, 11, 28, posX - world.scrollX - 5, getDrawY() - world.scrollY - 1, 2);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Draws in a fixed order: the level-up glow, the body chosen by state, state-specific parts,
     * the final super.draw of the last geometry, then status markers and a text label.
     */
    public void paint(Graphics g) {
        int x;
        int y;
        int i;
        type = TYPE_IMAGE;
        // level-up glow
        if (glowTick > 16) {
            g.setClip(0, 0, clipWidth, clipHeight);
            g.setColor(4556544);
            g.fillArc((posX - world.scrollX) - 12, (getDrawY() - world.scrollY) + 12, 24 * 2, 24, 0, 360);
            for (i = 0; i < 8; i++) {
                g.setColor(i * 30, 87, (glowTick - 16) * 30);
                g.fillArc((posX - world.scrollX) - 12, (getDrawY() - world.scrollY) + 12, 24 * 2, 24, (i + glowTick - 17) * 45, 30);
            }
            glowTick++;
            if (glowTick > 24) {
                glowTick = 0;
            }
        }
        // Idle and dead actors show the walk cell. Frozen states show the split body. Other states
        // set their own geometry in the switch below.
        if (state <= 0) {
            drawSelf();
        } else if (state >= 10000) {
            drawBody(g);
        }
        switch (state) {
            case 1:
                switch (monsterType) {
                    case 0:
                    case 7:
                        drawAttackEffects(g);
                        break;
                    case 1:
                    case 2:
                    case 5:
                    case 8:
                        drawSelf();
                        break;
                    case 3:
                    case 4:
                    case 6:
                        drawSelf();
                        // Types 3, 4 and 6 also trail small 12 px cells at sheet x 144 between
                        // steps 2 and 5. They are 4 px apart, with offsets[facing] placing them
                        // near the body.
                        if (stepCount >= moveRanges[2][0] && stepCount <= moveRanges[2][1]) {
                            int[][] offsets = {{6, 8}, {6, -12}, {20, -6}, {-8, -6}};
                            for (i = 0; i < stepCount - 1; i++) {
                                super.draw(g);
                                super.show(true, 1);
                                super.setGeometry(144, 12 * (facing / 2), 12, 12, getTargetX(direction, i * 4, false) - world.scrollX + offsets[facing][0], (getTargetY(direction, i * 4, false) - 24) + 1 - world.scrollY + offsets[facing][1], 2 * (facing / 3));
                            }
                        }
                        break;
                }
                break;
            case 3:
            case 4:
            case 5:
            case 303:
                // From step 2 on the pose drops back to moveFrame 0, so the casting cell shows
                // only at the start.
                if (stepCount >= 2) {
                    moveFrame = 0;
                }
                drawAttackEffects(g);
                break;
        }
        // Paints whatever geometry was set last, which may be the body or an extra piece left by
        // drawBody or drawAttackEffects.
        super.draw(g);
        type = TYPE_CUSTOM;
        // Status 2 shows a red marker above the head.
        if ((statusFlags & 2) == 2) {
            g.setColor(16711680);
            g.fillRect((posX + 11) - world.scrollX, (getDrawY() - 8) - world.scrollY, 3, 6);
            g.fillArc(((posX + 10) - world.scrollX) - 1, ((getDrawY() - 8) - world.scrollY) + 3, 7, 5, -360, -180);
        }
        // Status 1 flickers an impact frame on 2 of every 10 animFrame ticks, alternating the
        // narrow and wide frames.
        if ((statusFlags & 1) == 1 && (animFrame % 10) < 2) {
            x = posX - world.scrollX;
            y = ((getDrawY() + ((getSpriteHeight() - sprite.getHeight()) / 2)) - world.scrollY);
            if (animFrame % 10 == 0) {
                i = 5;
                g.setClip(x + i, y, 17, clampHeight(y, 19));
                g.drawImage(sprite, (x + i) - 67, y, Graphics.LEFT | Graphics.TOP);
            } else if (animFrame % 10 == 1) {
                g.setClip(x, y, 27, clampHeight(y, 19));
                g.drawImage(sprite, x - 84, y, Graphics.LEFT | Graphics.TOP);
            }
        }
        g.setColor(0);
        // Types below 50 show their level only while world.dirty is set. Types 50 and above always
        // show a role label chosen by type, with even types not listed sharing one label.
        if (world.dirty && monsterType < 50) {
            g.drawString("LV." + level, posX + 12 - world.scrollX, (getDrawY() - 12) - world.scrollY, Graphics.HCENTER | Graphics.TOP);
        } else if (monsterType >= 50) {
            g.setColor(16777215);
            String s = "商人";
            if (monsterType == 55) {
                s = "村民";
            } else if (monsterType == 56) {
                s = "导师";
            } else if (monsterType == 57) {
                s = "铁匠";
            } else if (monsterType == 71) {
                s = "堕落战士";
            } else if (monsterType == 72) {
                s = "灰巨人";
            } else if (monsterType == 73) {
                s = "梦魇女妖";
            } else if (monsterType % 2 == 0) {
                s = "长老";
            }
            g.drawString(s, posX + 12 - world.scrollX, (getDrawY() - 12) - world.scrollY, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Releases each skill and drops every array. Most methods dereference these arrays, so it
     * should run only when the actor is discarded.
     */
    public void release() {
        if (skills != null) {
            for (int j = 0; j < skills.length; j++) {
                skills[j].release();
            }
        }
        skills = null;
        equipment = null;
        inventory = null;
        skillSlots = null;
        sprite = null;
        soundClips = null;
    }

    /**
     * Runs one frame for cmd and returns finish. From state 0: 0 means a step is under way, -1
     * blocked or nothing done, 1 a melee started, a value of -51 or less the occupant code met,
     * and -1000000 a used item ran out. Skill states return the ended state when they finish, and
     * frozen states return -1 at once.
     */
    public int handle(int cmd, int id) {
        int finish = -1;
        if (state >= 10000) {
            return finish;
        }
        // Saved so that a refused step or a bump leaves the actor where it stood.
        int x = this.posX;
        int y = this.posY;
        switch (state) {
            case 0:
                switch (cmd) {
                    case -1:
                        posY -= stepSize;
                        // Keeps the body's top on the map: 23 is the bottom row of tile row 0.
                        if (getDrawY() < 0) {
                            posY = 23;
                        }
                        facing = 1;
                        // The cell index uses the row of the body's top row, (posY - 23) / 24,
                        // times the tiles per row. For example, posY 47 moving up 4 gives 43,
                        // which is row 0.
                        finish = tryStep(-1, (((posY - 24) + 1) / 24) * (world.mapWidth / 24) + (posX / 24), id);
                        break;
                    case -2:
                        posY += stepSize;
                        if (posY > world.mapHeight - 1) {
                            posY = world.mapHeight - 1;
                        }
                        facing = 0;
                        // Downward moves use the row of posY itself. For example, 47 + 4 = 51 is
                        // row 2.
                        finish = tryStep(-2, (((posY) / 24) * (world.mapWidth / 24) + (posX / 24)), id);
                        break;
                    case -3:
                        posX -= stepSize;
                        if (posX < 0) {
                            posX = 0;
                        }
                        facing = 3;
                        finish = tryStep(-3, (((posY - 24) + 1) / 24) * (world.mapWidth / 24) + (posX / 24), id);
                        break;
                    case -4:
                        posX += stepSize;
                        if (posX > world.mapWidth - spriteSizes[monsterType][0]) {
                            posX = world.mapWidth - spriteSizes[monsterType][0];
                        }
                        facing = 2;
                        // Right moves test the column of the body's right edge, posX + width - 1.
                        finish = tryStep(-4, (((posY - 24) + 1) / 24) * (world.mapWidth / 24) + ((posX + getSpriteWidth() - 1) / 24), id);
                        break;
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53: {
                        int skill;
                        // A skill starts only from rest, and only when findSkill returns an id
                        // above 0 with enough energy. Id 1 becomes state 3 and id 4 becomes state
                        // 6.
                        if (stepCount == 0 && (skill = findSkill(cmd)) > 0) {
                            moveFrame = 2;
                            state = 2 + skill;
                            applySkillTarget(skill);
                            // Sound plays only when enabled and the world level is not a multiple
                            // of 4.
                            if (soundEnabled == 1 && world != null && !(world.level % 4 == 0)) {
                                for (int l = 0; l < 5; l++) {
                                    if (skillSlots[l] >> 16 == cmd) {
                                        int skillId = skills[skillSlots[l] & 0xFFFF].skillId;
                                        try {
                                            // The skill stored at skills index 5 plays no sound.
                                            if (indexOfSkill(skillId) == 5) {
                                                break;
                                            }
                                            loadSound(indexOfSkill(skillId));
                                            soundClips[indexOfSkill(skillId)].startPlaying();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 54:
                        // Key 54 uses the item type bound in the last slot. A result of 2 means
                        // the last unit was used.
                        if (useItem(skillSlots[skillSlots.length - 1] & 0xFFFF) == 2) {
                            finish = -1000000;
                        } else {
                            finish = -1;
                        }
                }
                super.show(true, 1);
                // Any result but 0 cancels the move. A positive result then starts the melee with
                // its first frame.
                if (finish != 0) {
                    this.posX = x;
                    this.posY = y;
                    stepCount = 0;
                    if (finish > 0) {
                        // Types 0 and 7 alternate between animState 129 and 130, so successive
                        // bumps swap the attack variant.
                        if ((monsterType == 0 || monsterType == 7)) {
                            animState++;
                            if (animState >= 131) {
                                animState = 129;
                            }
                        }
                        advanceMove(cmd);
                    }
                }
                break;
            case 1:
                finish = advanceMove(cmd);
                break;
            // These skills run five frames, and resetAction then reports the state that ended.
            case 3:
            case 4:
            case 5:
                moveFrame++;
                stepCount++;
                if (stepCount >= 5) {
                    finish = resetAction();
                }
                break;
            case 6:
                stepCount++;
                // State 6 loops back to step 2 each time it reaches 11, as long as energy remains,
                // and returns 6 on each wrap and on its end.
                if (stepCount >= 11) {
                    if (energy > 0) {
                        stepCount = 2;
                    } else {
                        resetAction();
                    }

                    finish = 6;
                }
                break;
            case 303:
                // State 303 clears bit 4 on every frame while it runs.
                statusFlags = statusFlags & ~4;
                moveFrame++;
                stepCount++;
                if (stepCount >= 5) {
                    finish = resetAction();
                }
                break;
        }
        return finish;
    }

    /**
     * Returns how many rows of an imgHeight tall image at y fit above clipHeight. The result is
     * negative when y is already past it. For example, clipHeight 171, y 160 and height 19 give
     * 11.
     */
    public int clampHeight(int y, int imgHeight) {
        if (y + imgHeight > clipHeight) {
            return clipHeight - y;
        } else {
            return imgHeight;
        }
    }

    /**
     * Places the mover and marks its cell in the overlay with its id, or with -monsterType for
     * types 50 and above. For type 0 the view is centred with a margin of (clipWidth / 24) / 2 *
     * 24: 72 px for clipWidth 176. Near the map edges the scroll is pinned.
     */
    public void moveTo(int x, int y, int id) {
        posX = x;
        posY = y;
        if (monsterType == 0) {
            if (posX >= (clipWidth / 24) / 2 * 24 && posX <= world.mapWidth - ((clipWidth / 24) / 2) * 24 - getSpriteWidth()) {
                world.scrollX = posX - ((clipWidth / 24) / 2) * 24;
            } else if (posX < (clipWidth / 24) / 2 * 24) {
                world.scrollX = 0;
            } else {
                world.scrollX = world.mapWidth - clipWidth;
            }
            // The view is kept 96 px above the body's tile top. Near the map bottom, scrollY is
            // pinned at mapHeight - 208.
            if (y >= 96 && y <= world.mapHeight - 96 - getSpriteWidth()) {
                world.scrollY = (y - 24) + 1 - 96;
            } else if (posY < 96) {
                world.scrollY = 0;
            } else {
                world.scrollY = world.mapHeight - 208;
            }
            stepCount = 0;
        }
        if (monsterType < 50) {
            // Marks the cell occupied so tryStep and canMoveTo see it.
            world.replaceTile(posX, posY, (byte) -10, (byte) id, true);
        } else {
            world.replaceTile(posX, posY, (byte) -10, (byte) -monsterType, true);
        }
        world.redraw(false);
    }

    /**
     * Counts one step and keeps the overlay up to date. index is the cell that the leading edge is
     * in after the move. On the first step of each tile, that cell is checked and claimed. Once
     * width / stepSize steps have passed, the tile behind is freed.
     */
    private int tryStep(int direction, int index, int id) {
        stepCount++;
        int finish = 0;
        // a full tile has been crossed: free the tile that was left behind
        if (stepCount >= spriteSizes[monsterType][0] / stepSize) {
            stepCount = 0;
            switch (direction) {
                case -3:
                    world.mapOverlay[index + 1] = -10;
                    break;
                case -4:
                    world.mapOverlay[index - 1] = -10;
                    break;
                case -1:
                    world.mapOverlay[index + world.mapWidth / 24] = -10;
                    break;
                case -2:
                    world.mapOverlay[index - world.mapWidth / 24] = -10;
                    break;
            }
        }
        // Only the first step into a tile is checked, so the rest of the move cannot be
        // interrupted.
        if (stepCount == 1) {
            if (world.mapOverlay[index] != -10) {
                this.direction = direction;
                // Codes of -51 or less are handed back to handle unchanged.
                if (world.mapOverlay[index] <= -51) {
                    return world.mapOverlay[index];
                }
                // Type 0 stops at any occupant id of 0 or above, and other types only at -1.
                // Either case becomes an attack. An id of 0 or above is stored in hudTarget with
                // bit 20 set.
                if ((monsterType > 0 && world.mapOverlay[index] == -1) || (monsterType == 0 && world.mapOverlay[index] > -1)) {
                    state = 1;
                    if (world.mapOverlay[index] > -1) {
                        world.hudTarget = 1 << 20 | world.mapOverlay[index];
                    }
                    finish = 1;
                } else {
                    finish = -1;
                }
            } else {
                // An entry into a free cell fails on terrain of 7 or more. It also fails when the
                // key differs from the last direction, so the first press in a new direction only
                // turns the actor.
                if (world.mapData[index] >= 7 || direction != this.direction) {
                    this.direction = direction;
                    return -1;
                }
                world.mapOverlay[index] = (byte) id;
            }
        }
        this.direction = direction;
        return finish;
    }

    /**
     * Returns 0 when added, 1 when that stack already holds 100, and 2 when no slot matched and
     * none was empty. The search stops at the first empty slot, so it relies on removeItem keeping
     * filled entries at the front. For example, item 201 into an empty slot stores 201 << 16 | 1.
     */
    public int addItem(int type) {
        int finish = 0;
        int k = 0;
        while (k < inventory.length) {
            if (inventory[k] != 0 && type == inventory[k] >> 16) {
                if ((inventory[k] & 0xFFFF) < 100) {
                    inventory[k]++;
                    finish = 0;
                } else {
                    finish = 1;
                }
                break;
            } else if (inventory[k] == 0) {
                finish = 0;
                inventory[k] = type << 16;
                inventory[k]++;
                break;
            }
            k++;
            finish = 2;
        }
        return finish;
    }

    /**
     * Clears the first entry of that type and shifts every later entry down one slot, then zeroes
     * the last slot.
     */
    public void removeItem(int type) {
        try {
            int index = 0;
            int l = 0;
            while (l < inventory.length) {
                index = l;
                if (inventory[l] >> 16 == type) {
                    inventory[l] = 0;
                    break;
                }
                l++;
            }
            for (int a = index; a < inventory.length - 1; a++) {
                inventory[a] = inventory[a + 1];
            }
            inventory[inventory.length - 1] = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Level * 10 plus the armour defense from equipment[1]. For example, level 5 with armour 8 and
     * defenseCut 30 under status 4 gives 58 * 70 / 100 = 40.
     */
    public int getDefense() {
        int defense = level * 10;
        if (equipment[1] != 0) {
            defense += skills[0].getDefense(equipment[1] >> 16);
        }
        if ((statusFlags & 4) == 4) {
            // Status 4 lowers defense by defenseCut percent.
            defense = defense * (100 - skills[2].defenseCut) / 100;
        }
        return defense;
    }

    /**
     * (level + 2 + weapon max) * 2 / 3. For example, level 4 with weapon max 6 gives 12 * 2 / 3 =
     * 8.
     */
    public int getAttackMax() {
        int max = level - 1;
        max += 3;
        if (equipment[0] != 0) {
            max += skills[0].getAttackMax(equipment[0] >> 16);
        }
        return 2 * max / 3;
    }

    /**
     * For example, level 3 with questFlags[2] at 1 gives 30 + 36 + 50 = 116.
     */
    public int getMaxHp() {
        return 30 + level * 12 + GameCanvas.questFlags[2] * 50;
    }

    /**
     * ((level - 1) / 2 + 1 + weapon min) * 2 / 3. For example, level 4 with weapon min 4 gives 6 *
     * 2 / 3 = 4.
     */
    public int getAttackMin() {
        int min = (level - 1) / 2 + 1;
        if (equipment[0] != 0) {
            min += skills[0].getAttackMin(equipment[0] >> 16);
        }
        return min * 2 / 3;
    }

    /**
     * Types above 0 pick a random direction from -1 to -4, but only between tiles. The shift pair
     * clears the sign bit so the remainder is never negative.
     */
    public int chooseDirection() {
        if (monsterType > 0) {
            if (stepCount == 0) {
                direction = -(((random.nextInt() << 1) >>> 1) % 4 + 1);
            }
        }
        return direction;
    }

    /**
     * For example, level 2 needs 5 * 5 = 25. Above level 12 the multiplier stays at 15, so level
     * 12 needs 15 * 50 = 750.
     */
    public int getExpToNextLevel() {
        int j = 0;
        if (level <= 12) {
            j = (level + 3) * getExpReward(level);
        } else {
            j = 15 * getExpReward(level);
        }
        return j;
    }

    /**
     * attack divides this by the same level, so its cut is always 10 percent.
     */
    public int getBaseDamage() {
        return level * 10;
    }

    /**
     * Levels 1 to 3 give 3, 5 and 7, and level 4 gives 10. Odd and even levels from 5 use separate
     * formulas, so 5, 6 and 7 give 13, 17 and 21. Levels below 1 give 0.
     */
    public int getExpReward(int l) {
        int j = 0;
        if (l >= 1 && l <= 3) {
            j = 3 + (l - 1) * 2;
        } else if (l == 4) {
            j = 10;
        } else if (l >= 5) {
            if (l % 2 == 0) {
                j = 3 + (2 + l / 2) * ((l - 1) / 2) + l / 2 + 1;
            } else {
                j = 3 + (2 + (l / 2 + 1)) * (l / 2);
            }
        }
        return j;
    }

    /**
     * 30 plus 10 per level above 1 plus the triangular number (l - 1) * l / 2. For example, level
     * 4 gives 30 + 30 + 6 = 66.
     */
    public int getHpForLevel(int l) {
        return 30 + (l - 1) * 10 + (1 + (l - 1)) * (l - 1) / 2;
    }

    public int getMonsterAttackMax(Monster monster) {
        // For example, level 5 gives 8, and under status 2 from a skills[4] of level 2 it drops to
        // 5. The monster argument must have skills.
        int max = level + 3;
        if ((statusFlags & 2) == 2) {
            // Status 2, set by the other's skills[4], lowers it by (its level + 1) * 10
            // percent, so level 2 keeps 70 percent.
            max = (100 - (monster.skills[4].level + 1) * 10) * max / 100;
        }
        return max;
    }

    public int getMonsterAttackMin(Monster monster) {
        // Half of level + 1, rounded down, with the same status 2 cut as the maximum.
        int min = (level + 1) / 2;
        if ((statusFlags & 2) == 2) {
            min = (100 - (monster.skills[4].level + 1) * 10) * min / 100;
        }
        return min;
    }

    /**
     * Position in skills of the first skill with that skillId, or -1 when there is none or skills
     * is null.
     */
    public int indexOfSkill(int type) {
        if (skills != null) {
            for (int i = 0; i < skills.length; i++) {
                if (skills[i].skillId == type) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * With isPlayer true this builds a full player: equipment, a 20-slot inventory holding items 1,
     * 201 and 401, seven skills and six slots. Otherwise hp follows getHpForLevel, gold is rolled
     * and skills stays null.
     */
    public void setLevel(int level, boolean isPlayer) {
        this.level = level;
        energy = 0;
        statusFlags = 0;
        state = 0;
        // Starts the attack variant at 129, the value handle alternates from.
        animState = 129;
        if (isPlayer) {
            exp = 0;
            equipment = new int[2];
            hp = getMaxHp();
            // The inventory must exist before addItem runs.
            inventory = new int[20];
            addItem(1);
            addItem(201);
            addItem(401);
            skills = new Skill[7];
            skillSlots = new int[6];
            skills[0] = new Skill(1);
            skills[1] = new Skill(201);
            skills[2] = new Skill(301);
            skills[3] = new Skill(2);
            skills[4] = new Skill(3);
            skills[5] = new Skill(4);
            skills[6] = new Skill(202);
            gold = 300;
        } else {
            hp = getHpForLevel(level);
            gold = rollGold();
        }
    }

    /**
     * Returns the state that just ran and goes back to idle with both frame counters cleared.
     */
    private int resetAction() {
        int finish = state;
        stepCount = 0;
        moveFrame = 0;
        state = 0;
        return finish;
    }

    /**
     * Uses one unit of the first stack of that type. It returns 0 when none is held, 1 when some
     * remain and 2 when the stack is emptied and removed.
     */
    public int useItem(int type) {
        int finish = 0;
        int k = 0;
        do {
            if (k >= inventory.length) {
                break;
            } else if (inventory[k] != 0 && inventory[k] >> 16 == type) {
                break;
            }
            k++;
        } while (true);
        if (k == inventory.length) {
            return 0;
        }
        if ((inventory[k] & 0xFFFF) > 0) {
            inventory[k]--;
            // Starts the heal. A low half of 150 ticks allows up to 15 heals of healAmount, one
            // every 10 ticks, unless full hp ends it sooner.
            statusFlags |= 0x10;
            actionTimer = 0;
            statusTimer &= 0xFFFF0000;
            statusTimer |= 150;
            healAmount = skills[0].getHealAmount(inventory[k] >> 16);
            if ((inventory[k] & 0xFFFF) == 0) {
                // The emptied item is unbound from the last key slot before the stack is removed.
                if (inventory[k] >> 16 == (skillSlots[5] & 0xFFFF)) {
                    skillSlots[5] = 0;
                }
                removeItem(inventory[k] >> 16);
                finish = 2;
            } else {
                finish = 1;
            }
        } else {
            finish = 0;
        }
        return finish;
    }

    /**
     * 3 * level plus a roll below 2 * level. For example, level 4 gives 12 to 19. The remainder
     * needs level to be at least 1.
     */
    public int rollGold() {
        return level * 3 + Math.abs(random.nextInt() % (level * 2));
    }

    /**
     * Returns the bound skill's id. Returns -1 when the key is unbound or energy is below that
     * skill's energyCost.
     */
    public int findSkill(int direction) {
        int finish = -1;
        int k2 = 0;
        while (k2 < skillSlots.length) {
            // Slots bound to other keys are skipped.
            if (skillSlots[k2] >> 16 != direction) {
                k2++;
                continue;
            }
            finish = skills[skillSlots[k2] & 0xFFFF].skillId;
            // The energy cost is looked up by id through indexOfSkill, not by the slot's index.
            if (energy < skills[indexOfSkill(finish)].energyCost) {
                finish = -1;
            }
            break;
        }
        return finish;
    }

    /**
     * Counts one frame of the melee motion. It returns 1 when the motion ends and the actor is
     * back at rest, otherwise -1.
     */
    private int advanceMove(int direction) {
        int finish = -1;
        int speedIndex;
        stepCount++;
        speedIndex = 0;
        if (monsterType == 0) {
            // Under status 4, type 0 uses row 7 - skills[2].delay of moveRanges, so delay must
            // keep that index between 0 and 5. For example, delay 5 picks {2, 5}.
            if ((statusFlags & 4) == 4) {
                speedIndex = 7 - skills[2].delay;
            }
        }
        switch (monsterType) {
            case 0:
            case 3:
            case 4:
            case 6:
            case 7:
                // Types 0, 3, 4, 6 and 7 switch to cell 2 and then cell 3 at the two marks, and
                // end one frame after the second.
                if (stepCount == moveRanges[speedIndex][0]) {
                    moveFrame = 2;
                } else if (stepCount == moveRanges[speedIndex][1]) {
                    moveFrame = 3;
                } else if (stepCount > moveRanges[speedIndex][1]) {
                    resetAction();
                    finish = 1;
                }
                break;
            case 1:
            case 2:
            case 5:
                // Types 1, 2 and 5 lunge 10 px along direction at the second mark and step back on
                // the next frame as the motion ends.
                if (stepCount == moveRanges[speedIndex][1]) {
                    posX = getTargetX(direction, 10, false);
                    posY = getTargetY(direction, 10, false);
                } else if (stepCount > moveRanges[speedIndex][1]) {
                    posX = getTargetX(direction, -10, false);
                    posY = getTargetY(direction, -10, false);
                    resetAction();
                    finish = 1;
                }
                break;
        }
        return finish;
    }

    /**
     * Called once per tick with tick cycling through some range. Actions tied to tick 9 happen
     * once per cycle.
     */
    public void update(Monster player, int tick, Monster[] monster) {
        if (monsterType == 0 && state == 0 && tick == 9) {
            energy -= 2;
        }
        if (energy < 0) {
            energy = 0;
        }
        // Status 4 and status 1 share animFrame, so status 1 advances only while status 4 is off.
        // Its damage uses player.skills[3].power every 10 ticks.
        if ((statusFlags & 4) == 4) {
            animFrame++;
            if (animFrame == statusTimer >> 16) {
                animFrame = 0;
                // The and-mask -5 is ~4, so only bit 4 is cleared.
                statusFlags &= -5;
            }
        } else if ((statusFlags & 1) == 1) {
            animFrame++;
            if (animFrame % 10 == 0) {
                hp -= player.skills[3].power;
                lastDamage = player.skills[3].power;
            }
            if (animFrame == statusTimer >> 16) {
                statusFlags &= -2;
                animFrame = 0;
            }
        }
        // Heal and status 2 share actionTimer, so status 2 counts down only while no heal is
        // running.
        if ((statusFlags & 0x10) == 16) {
            actionTimer++;
            if (actionTimer % 10 == 0) {
                hp += healAmount;
                if (hp > getMaxHp()) {
                    hp = getMaxHp();
                }
            }
            if (actionTimer == (statusTimer & 0xFFFF) || hp == getMaxHp()) {
                actionTimer = 0;
                statusFlags &= -17;
            }
        } else if ((statusFlags & 2) == 2) {
            actionTimer++;
            if (actionTimer == (statusTimer & 0xFFFF)) {
                statusFlags &= -3;
                actionTimer = 0;
            }
        }
        // Bit 8 costs 5 energy per cycle and recasts skill index 5 through the player at no cost,
        // until energy runs out.
        if ((statusFlags & 8) == 8 && tick == 9) {
            energy -= 5;
            if (energy <= 0) {
                statusFlags &= -9;
            } else {
                player.castSkill(5, monster, false);
            }
        }
        if (hp <= 0 && state > -1) {
            state = -1;
        }
    }

    /**
     * type is a skill id. Ids 1 and 2 mark an occupant 8 px ahead in hudTarget. Ids 3 and 4 scan a
     * 3 by 3 tile block starting one tile up and left and mark the first occupant from 0 to 49.
     */
    private void applySkillTarget(int type) {
        int x;
        int y;
        if (type < 3) {
            byte k1 = world.getTile(getTargetX(direction, 8, true), getTargetY(direction, 8, true), true);
            if (k1 > -1) {
                world.hudTarget = 1 << 20 | k1;
            }
        } else if (type < 5) {
            x = getTargetX(-3, 8, true);
            y = getTargetY(-1, 8, true);
            int k2 = 0;
            while (k2 < 3) {
                int l1 = 0;
                while (l1 < 3) {
                    byte k3 = world.getTile(x + l1 * 24, y + k2 * 24, true);
                    if (k3 > -1 && k3 < 50) {
                        world.hudTarget = 1 << 20 | k3;
                        return;
                    }
                    l1++;
                }
                k2++;

            }
        }
    }

    /**
     * type is a skills index. Index 0 is a normal attack with power as the bonus. Index 3 deals
     * power at once and starts status 1 for duration. Index 4 deals power and starts status 2 for
     * 40 ticks. Index 5 deals plain power damage, and other indexes only run the death check.
     */
    private void applySkillEffect(int type, Monster otherPlayer) {
        switch (type) {
            case 0:
                otherPlayer.lastDamage = attack(otherPlayer, skills[type].power, 0, 0);
                break;
            case 3:
                // Only the high half is replaced, so a running heal or status 2 timer in the low
                // half survives.
                otherPlayer.statusTimer = skills[type].duration << 16 | otherPlayer.statusTimer & 0xFFFF;
                otherPlayer.statusFlags |= 1;
                otherPlayer.animFrame = 0;
                otherPlayer.hp -= skills[type].power;
                break;
            case 4:
                otherPlayer.hp -= skills[type].power;
                otherPlayer.lastDamage = skills[type].power;
                otherPlayer.statusTimer &= 0xFFFF0000;
                otherPlayer.statusTimer |= 40;
                otherPlayer.statusFlags |= 2;
                otherPlayer.actionTimer = 0;
                break;
            case 5:
                otherPlayer.hp -= skills[type].power;
                otherPlayer.lastDamage = skills[type].power;
                break;
        }
        if (otherPlayer.hp <= 0 && otherPlayer.state > -1) {
            otherPlayer.state = -1;
        }

    }

    public void castSkill(int type, Monster monster[], boolean costEnergy) {
        if (costEnergy) {
            // Returns quietly when energy is short. energyCost is charged
            // only when the skill level is above 0.
            if (energy - skills[type].energyCost < 0) {
                return;
            }
            if (skills[type].level > 0) {
                energy -= skills[type].energyCost;
            }
            if (type == 2) {
                enableSkill(type);
            } else if (type == 5) {
                statusFlags |= 8;
            }
        }
        // direction -1 gives -1, -2 gives 1, -3 gives -2 and -4 gives 2. face / 2 is the
        // horizontal tile step and face % 2 the vertical one.
        int face = -(direction % 2 + direction / 2) * (direction % 2 * 2 + 1);
        // Targets of type 50 and above are never affected.
        for (int i = 0; i < monster.length; i++) {
            if (monster[i] != null) {
                if (monster[i].monsterType >= 50) {
                    continue;
                }
                // With reach 0 the skill reaches only the neighbouring tile. Otherwise it hits
                // every target within reach px on both axes. Types 50 and above are never hit.
                if (skills[type].reach == 0) {
                    // face / 2 * 24 and face % 2 * 24 give the tile offset. For example, direction
                    // -3 gives face -2, which hits an actor exactly 24 px to the left and less
                    // than 24 px off vertically.
                    if ((posX + face / 2 * 24 == monster[i].posX && Math.abs(posY - monster[i].posY) < 24) || (posY + face % 2 * 24 == monster[i].posY && Math.abs(posX - monster[i].posX) < 24)) {
                        applySkillEffect(type, monster[i]);
                    }
                } else if (Math.abs(monster[i].posX - posX) < skills[type].reach && Math.abs(monster[i].posY - posY) < skills[type].reach) {
                    applySkillEffect(type, monster[i]);
                }
            }
        }
    }

    /**
     * Only skills index 2 has an effect here. It sets status 4 for its duration, and only once
     * learned.
     */
    private void enableSkill(int type) {
        switch (type) {
            case 2:
                if (skills[type].level > 0) {
                    statusFlags |= 4;
                    statusTimer = skills[type].duration << 16 | statusTimer & 0xFFFF;
                    animFrame = 0;
                }
                break;
        }
    }

    /**
     * The loop allows several levels from one gain, with the remainder carried over. For example,
     * level 2 with exp 30 reaches level 3 holding 5 and then needs 42. Each level refills hp and
     * restarts the glow.
     */
    public void levelUp() {
        while (exp >= getExpToNextLevel()) {
            exp = Math.abs(getExpToNextLevel() - exp);
            level++;
            hp = getMaxHp();
            messageLog = messageLog + "等级提升" + "   ";
            glowTick = 17;
        }
    }

    /**
     * Scales the dead actor's reward by the level gap. Being 2 levels higher gives v 60, so level
     * 3's reward of 7 becomes 2. Being 2 levels lower gives v -100, so level 5's reward of 13
     * doubles to 26. The reward is always at least 1.
     */
    public void fightWith(Monster monster) {
        int i = 0;
        int deadLevel = monster.level;
        int deadType = monster.monsterType;
        int v;
        if (level >= deadLevel) {
            // Up to a gap of 3 the cut is 30 percent per level, and beyond that it is 95.
            if ((level - deadLevel) * 30 <= 90) {
                v = (level - deadLevel) * 30;
            } else {
                v = 95;
            }
        } else {
            if ((deadLevel - level) * 50 < 200) {
                v = -((deadLevel - level) * 50);
            } else {
                v = -200;
            }
        }
        i = getExpReward(deadLevel) * (100 - v) / 100;
        if (i <= 0) {
            i = 1;
        }
        exp += i;
        if (exp >= getExpToNextLevel()) {
            levelUp();
        }
        // While stateFlags[0] holds quest mode 1, a kill matching a target's type (high half of
        // stateFlags[1] or stateFlags[2]) and level (half of stateFlags[3]) lowers that target's
        // remaining count in the low half, which stays at least 0.
        if ((GameCanvas.stateFlags[0] & 0xFFFF) == 1) {
            if (GameCanvas.stateFlags[1] >> 16 == deadType && GameCanvas.stateFlags[3] >> 16 == deadLevel) {
                if ((GameCanvas.stateFlags[1] & 0xFFFF) > 0) {
                    GameCanvas.stateFlags[1]--;
                }
            } else if (GameCanvas.stateFlags[2] >> 16 == deadType && (GameCanvas.stateFlags[3] & 0xFFFF) == deadLevel) {
                if ((GameCanvas.stateFlags[2] & 0xFFFF) > 0) {
                    GameCanvas.stateFlags[2]--;
                }
            }
        }
        collectLoot(monster);
    }

    /**
     * When the index changes, all six clips are closed and dropped, and only the requested one is
     * built. Index 3 loads /0.wav, and any other index loads its own number. A repeat of the
     * current index reuses the clip already held.
     */
    private void loadSound(int index) {
        if (currentSound != index) {
            for (int i = 0; i < 6; i++) {
                if (soundClips[i] != null) {
                    soundClips[i].player.close();
                }
                soundClips[i] = null;
                System.gc();
            }
            if (index == 3) {
                if (soundClips[index] == null) {
                    soundClips[index] = new Skill("/0.wav", "audio/x-wav");
                }
            } else if (soundClips[index] == null) {
                soundClips[index] = new Skill("/" + index + ".wav", "audio/x-wav");
            }
            currentSound = index;
        }
    }
}
