/*
 * Drives the player character. Each update() pass runs the base sprite update, ticks timers and
 * moves, keeps the player inside the map, switches to death or a higher level, applies any pending
 * hit, and then hands the frame to one state handler. That handler reads keys and picks actions
 * from actionTable rows indexed by state. State changes go through changeState, which calls
 * setState and, when forced, plays the first action of that state's row. Owned items live in
 * recordsById and stackable goods in stock, both keyed by the item key as a decimal string;
 * vars[20] to vars[24] hold the keys of equipped items, from which recalcStats rebuilds the
 * derived stats. A melee combo buffer in static fields is opened by startCombo, fed each frame by
 * updateCombo and consumed by nextCombo.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Positions and velocities are fixed point with 8 fractional bits: posX >> 8 is the pixel column
 * and a map cell is 16 pixels wide, so the cell column is (posX >> 8) / 16. For example, posX
 * 12800 is pixel 50, which is cell 3.
 */
public final class GameWorld extends GameSprite implements ActionTable {
    /**
     * Stays -1 until applyWeapon parses two digits from the weapon code. updateSpecialAttack uses
     * it as a column of actionTable row 13, and attackValue(1) scales it by 8.
     */
    public int weaponSkill = -1;
    /**
     * Counts 1, 2, 3, 4, 5, 0 and repeats in updateIdle, so the MP refill there happens on one
     * idle frame in six.
     */
    private byte idleTicks = 0;
    /**
     * Set by onEquipChanged from the weapon name. While true, the attack, crouch-attack and
     * air-attack paths call shoot instead of applyAttack.
     */
    public boolean hasGun = false;
    /**
     * Static, so every GameWorld instance shares it. It limits the player to one extra jump per
     * airborne spell and is cleared by checkLanding.
     */
    public static boolean doubleJumped;
    /**
     * Fixed-point y compared with posY in changeState(10). A drop larger than 16 * range pixels
     * picks the second landing action.
     */
    public int fallStartY;
    /**
     * Fall height in cells. With 7, the threshold is 16 * 7 = 112 pixels, which is 28672 in fixed
     * point, because * binds tighter than << in that expression.
     */
    public static byte range = 7;
    /**
     * Frames left in the combo input window. startCombo and nextCombo set it to 12; updateCombo
     * sets -1 on a match, which stops further matching until nextCombo reopens the window.
     */
    public int comboTimer;
    // Key masks expected for each combo slot and step
    public static final int[][] comboKeys = { { 16384, 16384, 16384 }, { 16384, 16384, 16384 }, { 16384, 16384, 16384 } };
    // Action ids played for each combo slot and step
    public static final int[][] comboActions = { { 18, 19, 20 }, { 21, 22, 23 }, { 24, 25, 26 } };
    /**
     * Equals 3, the number of combo slots. Bit i of pendingMask stands for slot i.
     */
    public static final int comboCount = comboKeys.length;
    /**
     * A set bit means that slot may still continue the combo. -1 sets every bit.
     */
    public static int pendingMask;
    /**
     * The step of the combo that comes next; it indexes both comboKeys and comboActions rows.
     */
    public static byte comboStep;
    /**
     * The slot that updateCombo matched this window, or -1 when none; nextCombo consumes it and
     * resets it to -1.
     */
    public static int pendingSlot;
    /**
     * Set once the death action has played out; updateTimers turns it into gameOver.
     */
    public boolean deathFinished;
    /**
     * Kept as a long so the total is not limited to a short; addMoney mirrors it into vars[14]
     * only while it fits.
     */
    public long money = 0L;
    /**
     * The value is an Item and the key is String.valueOf(item key). The vars slots 20 to 24 hold
     * these same keys, so lookups build the same decimal string.
     */
    public Hashtable recordsById = new Hashtable();
    /**
     * Stacks of goods; each Item's stats[2] is its count. countItems, addStock and removeStock
     * read and change that count.
     */
    public Hashtable stock = new Hashtable();
    /**
     * Static key counter shared by all instances; addItem takes it modulo 32767 so keys fit in a
     * short.
     */
    public static int sequence;
    public Item[] slots = new Item[2];
    /**
     * Created lazily by setPart as a copy of the sprite palette, then passed to every drawFrame so
     * weapon looks recolor the player and its after-images.
     */
    public short[] palette;
    /**
     * A static pair shared by all instances. pushSnapshot rotates it so the two entries lag one
     * and two pushes behind the player.
     */
    public static Popup[] snapshots = new Popup[2];
    /**
     * The entry last taken by pushSnapshot. paintEffects draws after-images only once it is
     * non-null.
     */
    public Popup snapshot;
    public int extra;
    /**
     * Set by applyAttack when a hit kills its target; resetCombat clears it.
     */
    private boolean inCombat = false;

    /**
     * draw toggles color between this value and -1 on every frame.
     */
    public GameWorld() {
        this.color = 16754688;
    }

    /**
     * Runs super.init, then one update pass, then ORs in flag bits, including bit 0 that setState
     * later keeps or clears. prepare clears death and link state before changeState forces the
     * idle action. initSnapshots comes last so the after-images start at the settled position and
     * animation.
     */
    public final void init() {
        super.init();
        update();
        this.flags |= 16777217;
        prepare();
        changeState(0, -1, true);
        initSnapshots();
    }

    /**
     * Starts a new game. Maps and vars are emptied first, so when setLevel(1) runs recalcStats the
     * equipment keys of -1 find no item and only base stats apply. setLevel sets dirty, which is
     * cleared right after so no level-up message shows at start. The starting weapon must go
     * through addItem before equipItem, because equip looks the item up in recordsById by key.
     */
    public final void reset() {
        recordsById.clear();
        stock.clear();
        slots = new Item[2];
        for (int i = 0; i < vars.length; i++) {
            vars[i] = 0;
        }
        vars[21] = -1;
        vars[22] = -1;
        vars[20] = -1;
        vars[24] = -1;
        vars[27] = -1;
        vars[31] = 1;
        vars[33] = 1;
        vars[34] = 0;
        setLevel(1);
        money = 0;
        dirty = false;
        pending.removeAllElements();
        vars[37] = 0;
        this.animationIndex = 0;
        // A negative start item id means the player starts without a weapon.
        if (ItemTable.startItems[0][0] >= 0) {
            Item wpn = Item.create((short) 0, ItemTable.startItems[0][0]);
            addItem(wpn);
            equipItem(wpn);
        }
        slots[0] = Item.create((short) 2, ItemTable.startSlots[0][3]);
        slots[1] = Item.create((short) 2, ItemTable.startSlots[0][5]);
    }

    /**
     * Takes over another player's progress by sharing references: the two item maps, slots, vars
     * and bonuses become the very same objects, so later changes through either player show in
     * both. Only money is copied as a value. The weapon look is then reapplied from the shared
     * vars[20].
     */
    public final void copyFrom(GameWorld reference) {
        recordsById = reference.recordsById;
        stock = reference.stock;
        this.slots = reference.slots;
        this.vars = reference.vars;
        money = reference.money;
        this.bonuses = reference.bonuses;
        applyWeapon((Item) recordsById.get(new StringBuffer().append(this.vars[20]).append("").toString()));
    }

    /**
     * Bit 0 of flags stays set only in states 0, 1 and 2 while nothing is linked, and is cleared
     * in every other case. The call always returns true and resets animSpeed.
     */
    public final boolean setState(int nextState) {
        super.setState(nextState);
        if ((nextState != 1 && nextState != 0 && nextState != 2) || this.linkTarget != null) {
            this.flags &= -2;
        } else {
            this.flags |= 1;
        }
        this.animSpeed = 1293;
        return true;
    }

    /**
     * While the start flag is set and the player is in action 38 or 39, the request is refused:
     * action 39 plays and false is returned. Otherwise the state changes and turnPending is
     * cleared. Only with force is the state's default action played, after an optional controller
     * selection. States without a case keep their current action.
     */
    public final boolean changeState(int transitionState, int action, boolean force) {
        if (GameCanvas.startFlagSet && (this.currentAction == 38 || this.currentAction == 39)) {
            setAction(39);
            return false;
        }
        setState(transitionState);
        this.turnPending = false;
        if (force) {
            if (action != -1) {
                controller.select(action);
            }
            switch (transitionState) {
                case 0:
                    setAction(actionTable[0][0]);
                    break;
                case 2:
                    setAction(actionTable[2][0]);
                    break;
                case 11:
                    setAction(actionTable[11][0]);
                    break;
                case 12:
                    setAction(actionTable[12][0]);
                    break;
                case 13:
                    setAction(actionTable[13][0]);
                    break;
                case 14:
                    setAction(actionTable[14][0]);
                    break;
                // Crouching starts on column 2; updateCrouch switches to column 0 once it
                // finishes.
                case 9:
                    setAction(actionTable[9][2]);
                    break;
                case 10:
                    // Example with range 7: a drop from fallStartY of 120 pixels is 30720 in fixed
                    // point. That is above 28672, so column 1 plays; a 100-pixel drop plays column
                    // 0.
                    if (this.posY - this.fallStartY > 16 * range << 8) {
                        setAction(actionTable[10][1]);
                    } else {
                        setAction(actionTable[10][0]);
                    }
                    break;
                case 6:
                    setAction(actionTable[6][1]);
                    break;
                case 5:
                    setAction(actionTable[5][0]);
                    break;
                case 17:
                    setAction(38);
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Returns the key mask for forward or back. With the flag clear, forward is 8 and back is 4;
     * with the flag set, they swap. updateFlying shows 4 moving left (negative velX) and 8 moving
     * right.
     */
    public final int directionKey(boolean forward) {
        if (forward ^ hasFlag(-2147483647)) {
            return 8;
        }
        return 4;
    }

    /**
     * The same forward and back mapping for the two jump keys: 64 and 32 swap roles when the flag
     * is set.
     */
    public final int jumpKey(boolean forward) {
        if (forward != hasFlag(-2147483647)) {
            return 64;
        }
        return 32;
    }

    /**
     * An accepted hit starts 12 frames of blinking. updateTimers counts them down, and draw hides
     * the sprite on odd values.
     */
    public final boolean takeHit(int strength) {
        if (super.takeHit(strength)) {
            this.blinkTimer = 12;
            return true;
        }
        return false;
    }

    /**
     * Does nothing on screen 19. The order matters: menu commands first, then the ceiling check,
     * then the combo timer, so updateCombo has already seen this frame's keys before any state
     * handler calls nextCombo. States 1 and 11 have no handler.
     */
    private void updateState() {
        if (19 == GameCanvas.screen) {
            return;
        }
        handleMenuAction(getCommand());
        checkCeiling();
        updateCombo();
        switch (this.state) {
            case 1:
                break;
            case 0:
                updateIdle();
                break;
            case 2:
                updateWalk();
                break;
            case 6:
                updateJump();
                break;
            case 12:
                // Holding blinkTimer at 2 keeps it even at draw time, so the sprite is drawn every
                // frame in states 12 and 13; updateSpecialAttack sets it to 0 when it finishes.
                blinkTimer = 2;
                updateSkillEnd();
                break;
            case 13:
                blinkTimer = 2;
                updateSpecialAttack();
                break;
            case 4:
                updateDeath();
                break;
            case 5:
                updateHurt();
                break;
            case 3:
                updateAttack();
                break;
            case 17:
                updateFlying();
                break;
            case 9:
                updateCrouch();
                break;
            case 10:
                updateLanding();
                break;
            case 11:
                break;
            case 14:
                updateScripted();
                break;
            default:
                break;
        }
    }

    /**
     * deathFinished is set only after the first death action has finished; update() then sets
     * gameOver through updateTimers.
     */
    private void updateDeath() {
        if (this.currentAction == actionTable[4][0] && controller.isFinished(4)) {
            deathFinished = true;
        }
    }

    /**
     * Velocity is zeroed each frame, so the player moves only while a key is held. Up is checked
     * first and returns, then down, left and right in that order, so one direction wins per frame.
     * With no key held, action 39 plays once the current animation ends.
     */
    private void updateFlying() {
        checkTurn();
        this.velX = 0;
        this.velY = 0;
        if (Keys.isDown(1)) {
            this.velY = -1280;
            if (this.currentAction != 38) {
                setAction(38);
                return;
            }
            return;
        }
        if (Keys.isDown(2)) {
            this.velY = 1280;
            if (this.currentAction != 38) {
                setAction(38);
            }
        } else if (Keys.isDown(4)) {
            this.velX = -2048;
            if (this.currentAction != 38) {
                setAction(38);
            }
        } else if (Keys.isDown(8)) {
            this.velX = 2048;
            if (this.currentAction != 38) {
                setAction(38);
            }
        } else if (controller.isFinished(4)) {
            setAction(39);
        }
    }

    /**
     * Forward pressed or held starts walking with its default action.
     */
    private boolean checkWalk() {
        if (Keys.isDown(directionKey(true)) || Keys.isPressed(directionKey(true))) {
            changeState(2, -1, true);
            return true;
        }
        return false;
    }

    /**
     * Back pressed or held turns the player around.
     */
    private boolean checkTurn() {
        if (Keys.isDown(directionKey(false)) || Keys.isPressed(directionKey(false))) {
            turnAround();
            return true;
        }
        return false;
    }

    /**
     * Key 1 jumps straight with the forced default column 1. The forward jump key jumps without
     * forcing and then plays column 3. The back jump key turns first, so column 3 then carries the
     * player the new way.
     */
    private void checkJump() {
        if (Keys.isPressed(1) || Keys.isDown(1)) {
            changeState(6, -1, true);
            return;
        }
        if (Keys.isPressed(jumpKey(true)) || Keys.isDown(jumpKey(true))) {
            changeState(6, -1, false);
            setAction(actionTable[6][3]);
        } else if (Keys.isPressed(jumpKey(false)) || Keys.isDown(jumpKey(false))) {
            turnAround();
            changeState(6, -1, false);
            setAction(actionTable[6][3]);
        }
    }

    private boolean checkCrouch() {
        if (Keys.isPressed(2) || Keys.isDown(2)) {
            changeState(9, -1, true);
            return true;
        }
        return false;
    }

    /**
     * blockedFlag false means nothing holds the player up. The player then enters the jump state
     * with the falling action, and turnPending hands control to updateAirborne.
     */
    private boolean checkFall() {
        if (!this.blockedFlag) {
            this.turnPending = true;
            setState(6);
            setAction(actionTable[6][2]);
            return true;
        }
        int cellX = (this.posX >> 8) / 16;
        // Uses the pixel below the feet, so it reads the cell underneath. For example, y 47 gives
        // (47 + 1) / 16 = 3, while 47 / 16 would give cell 2.
        int cellY = ((this.posY >> 8) + 1) / 16;
        // Pressing down while crouched on tile 17 drops through it
        if (this.state != 9 || MapRenderer.mapData.getTile(cellX, cellY) != 17 || !Keys.isPressed(2)) {
            return false;
        }
        this.hidden = false;
        // 4096 is 16 << 8, moving the player one cell down past the tile.
        this.posY += 4096;
        this.turnPending = true;
        setState(6);
        setAction(actionTable[6][2]);
        return true;
    }

    private boolean checkExtraMove() {
        return false;
    }

    /**
     * Param 0 gives the level of GameCanvas.player times 4 plus vars[4] times 2; param 1 gives
     * weaponSkill times 8 plus vars[4] times 2; any other param gives vars[4]. For example, level
     * 3 with vars[4] at 20 gives 12 + 40 = 52 for param 0.
     */
    public final int attackValue(int param) {
        switch (param) {
            case 0:
                return (GameCanvas.player.vars[19] << 2) + (this.vars[4] << 1);
            case 1:
                return (weaponSkill << 3) + (this.vars[4] << 1);
        }
        return this.vars[4];
    }

    private boolean checkExtraAction() {
        return false;
    }

    /**
     * Checks run in priority order: falling first, then attack. Turning, crouching, jumping and
     * walking are tried only while the idle action itself is playing. An idle frame that turns or
     * crouches goes no further.
     */
    private void updateIdle() {
        int idleActionId = actionTable[0][0];
        if (idleTicks < 5) {
            idleTicks = (byte) (idleTicks + 1);
        } else {
            idleTicks = 0;
        }
        if (idleTicks == 5) {
            // On the sixth idle frame MP in vars[2] rises by 2 while below the maximum in vars[3];
            // otherwise it is set to that maximum.
            this.vars[2] = (short) (this.vars[2] < this.vars[3] ? this.vars[2] + 2 : this.vars[3]);
        }
        if (checkFall()) {
            return;
        }
        if (checkExtraAction()) {
            return;
        }
        if (checkAttack()) {
            return;
        }
        if (checkExtraMove()) {
            return;
        }
        if (this.currentAction != idleActionId || (checkTurn() || checkCrouch())) {
            return;
        }
        checkJump();
        checkWalk();
    }

    /**
     * update() resets both flags at the start of every pass, so they stay in this form only while
     * the scripted state runs. Column 14/0 just waits. Column 15/0 returns to idle when finished,
     * and the row 9 pair plays column 0 then column 1 before idle.
     */
    private void updateScripted() {
        MapRenderer.tilesVisible = false;
        GameUi.stageActive = true;
        boolean finished = controller.isFinished(4);
        if (this.currentAction == actionTable[14][0]) {
            return;
        }
        if (this.currentAction == actionTable[15][0]) {
            if (finished) {
                changeState(0, -1, true);
            }
            return;
        }
        if (this.currentAction == actionTable[9][0]) {
            if (finished) {
                setAction(actionTable[9][1]);
            }
            return;
        }
        if (this.currentAction == actionTable[9][1]) {
            if (finished) {
                changeState(0, -1, true);
            }
            return;
        }
    }

    /**
     * waitTicks is raised here and again in updateTimers, so it grows by two each frame while
     * walking. After a walk has run past 8 ticks, releasing forward plays the stop action; a
     * shorter walk goes straight back to idle.
     */
    private void updateWalk() {
        this.waitTicks++;
        int walkActionId = actionTable[2][0];
        int stopActionId = actionTable[2][1];
        if (checkFall()) {
            return;
        }
        if (checkExtraAction()) {
            return;
        }
        if (checkAttack()) {
            return;
        }
        if (checkCrouch()) {
            return;
        }
        if (checkExtraMove()) {
            return;
        }
        // While forward is held, only the jump check runs, so walking continues until the key is
        // released.
        if (this.currentAction == walkActionId) {
            if (Keys.isDown(directionKey(true))) {
                checkJump();
                return;
            }
            if (this.waitTicks > 8) {
                this.waitTicks = 0;
                setAction(stopActionId);
                return;
            }
            changeState(0, -1, true);
            return;
        }
        // The stop action ends early when the player turns, or when it finishes.
        if (this.currentAction == stopActionId && (checkTurn() || controller.isFinished(4))) {
            changeState(0, -1, true);
        }
    }

    /**
     * Up while crouched stands the player up; the key state is then cleared.
     */
    private boolean checkRise() {
        if (Keys.isPressed(1)) {
            standUp();
            Keys.clear();
            return true;
        }
        return false;
    }

    /**
     * Row 9 of actionTable drives crouching. Column 2 plays on entry and then holds column 0.
     * Column 1 plays on the way up and ends in idle. Column 3 deals damage while it plays. Column
     * 4 is the hurt reaction. Columns 5 to 7 are attacks that shoot when hasGun is set and strike
     * in melee otherwise. Each of these returns to column 0 when finished.
     */
    private void updateCrouch() {
        int crouchActionId = actionTable[9][0];
        int standUpActionId = actionTable[9][1];
        int crouchDownActionId = actionTable[9][2];
        int crawlActionId = actionTable[9][3];
        int crouchHurtActionId = actionTable[9][4];
        int crouchAttackActionId = actionTable[9][5];
        if (checkFall()) {
            return;
        }
        if (this.currentAction == crouchDownActionId) {
            if (controller.isFinished(4)) {
                setAction(crouchActionId);
            }
            return;
        }
        if (this.currentAction == standUpActionId) {
            if (controller.isFinished(4)) {
                changeState(0, -1, true);
            }
            return;
        }
        if (this.currentAction != crouchActionId) {
            if (this.currentAction == crawlActionId) {
                if (controller.isFinished(4)) {
                    setAction(crouchActionId);
                }
                applyAttack();
                return;
            }
            if (this.currentAction == crouchHurtActionId) {
                if (controller.isFinished(4)) {
                    setAction(crouchActionId);
                }
                return;
            }
            if (this.currentAction == crouchAttackActionId || this.currentAction == crouchAttackActionId + 1 || this.currentAction == crouchAttackActionId + 2) {
                if (controller.isFinished(4)) {
                    setAction(crouchActionId);
                }
                if (hasGun) {
                    shoot();
                    return;
                } else {
                    applyAttack();
                    return;
                }
            }
            return;
        } else {
            if (checkRise()) {
                return;
            }
            // Attack while crouched picks column 6 when the weapon name contains either of two
            // given characters, and column 5 otherwise.
            if (Keys.isPressed(16384)) {
                Item item = (Item) recordsById.get(new StringBuffer().append(this.vars[20]).append("").toString());
                if (item != null && (item.getName().indexOf(22825) >= 0 || item.getName().indexOf(30495) >= 0)) {
                    setAction(crouchAttackActionId + 1);
                } else {
                    setAction(crouchAttackActionId);
                }
                return;
            }
            if (Keys.isPressed(directionKey(false))) {
                turnAround();
                return;
            }
            // Crawling needs canCrawl and forward pressed or held.
            if (!canCrawl() || !Keys.isPressed(directionKey(true)) && !Keys.isDown(directionKey(true))) {
                return;
            }
            setAction(crawlActionId);
            return;
        }
    }

    public final boolean canCrawl() {
        return true;
    }

    /**
     * Melee opens the combo window for slot 0 alone, since mask 1 has only bit 0 set. updateCombo
     * runs at once to catch this same press, and nextCombo plays the first step. For example,
     * pressing 16384 at idle matches slot 0 at step 0, plays action 18 and moves comboStep to 1.
     * With a gun and an equipped item, the shooting action in column 4 plays instead.
     */
    private boolean checkAttack() {
        if (Keys.isPressed(16384) || Keys.isDown(16384)) {
            setState(3);
            Item item = (Item) recordsById.get(new StringBuffer().append(this.vars[20]).append("").toString());
            if (item == null || !hasGun) {
                startCombo(1);
                updateCombo();
                nextCombo();
            } else {
                setAction(actionTable[3][4]);
            }
            return true;
        }
        return false;
    }

    /**
     * Each melee frame calls applyAttack. When the animation ends, nextCombo continues if attack
     * was pressed within the 12-frame window; otherwise the player returns to idle. Clearing the
     * flag that applyAttack sets on a hit lets the next step hit again.
     */
    private void updateAttack() {
        if (checkFall()) {
            return;
        }
        if (!hasGun || this.currentAction != actionTable[3][4]) {
            if (controller.isFinished(4)) {
                if (!nextCombo()) {
                    changeState(0, -1, true);
                }
                clearFlag(1073807360);
            }
            applyAttack();
            return;
        }
        shoot();
        if (controller.isFinished(4)) {
            changeState(0, -1, true);
        }
    }

    /**
     * Spawns the shot only while the player is on screen, 10 pixels below the top of hit box 2,
     * converted to fixed point. The shot is mirrored when the player faces -1. Copying vars gives
     * the shot the player's current stats. A weapon name containing the given text selects action
     * 10 instead of 9.
     */
    public final void shoot() {
        if (isOnScreen()) {
            getBox(2, GameSprite.boxA);
            GameSprite shot = GameSprite.spawn(readParam(16399), GameSprite.boxA[0] << 8, GameSprite.boxA[1] + 10 << 8, getDirection() == -1);
            if (shot != null) {
                System.arraycopy(this.vars, 0, shot.vars, 0, this.vars.length);
                int action = 9;
                Item item = (Item) this.recordsById.get(new StringBuffer().append(this.vars[20]).append("").toString());
                if (item != null && item.getName().indexOf("来复枪") > -1) {
                    action = 10;
                }
                shot.setAction(action);
                shot.marks[GameUi.shotMark] = 1;
            }
        }
    }

    /**
     * Damage is dealt only while on screen, and only during columns 0 or 1 of row 12 or the row 13
     * column chosen by weaponSkill. The blinking that updateState held at 2 ends with the action.
     */
    private void updateSpecialAttack() {
        MapRenderer.tilesVisible = false;
        if (checkFall()) {
            return;
        }
        if (isOnScreen()) {
            getBox(2, GameSprite.boxA);
            if (this.currentAction == actionTable[12][0] || this.currentAction == actionTable[12][1]) {
                applyAttack();
            } else if (this.currentAction == actionTable[13][this.weaponSkill]) {
                applyAttack();
            }
        }
        if (controller.isFinished(4)) {
            changeState(0, -1, true);
            this.blinkTimer = 0;
        }
    }

    private void updateHurt() {
        updateAnimation();
        if (controller.isFinished(4)) {
            changeState(0, -1, true);
        }
    }

    /**
     * Acts only when the pending-hit flag is set. If the player is not dead, the reaction depends
     * on state: column 9 in the air, crouch column 4 while crouched, otherwise the hurt state,
     * whose action skipNext can suppress. The flag and skipNext are cleared on every pass that
     * gets this far, so one hit reacts once.
     */
    public final void handleDamage() {
        if (!hasFlag(1074790400)) {
            return;
        }
        if (!checkDeath()) {
            if (this.state == 6) {
                setAction(actionTable[6][9]);
            } else if (this.state == 9) {
                setAction(actionTable[9][4]);
            } else {
                setState(5);
                if (!this.skipNext) {
                    setAction(actionTable[5][0]);
                }
            }
        }
        clearFlag(1074790400);
        this.skipNext = false;
    }

    /**
     * While falling, accel grows by 256 a frame up to 768, for example 0, 256, 512, 768. While
     * rising, and while waitTicks is below 4 times Levels.count(), holding the jump keys adds 256
     * of upward speed each frame. Releasing them adds half of accel instead, which shortens the
     * jump.
     */
    private void updateJumpVelocity() {
        if (this.velY > 0) {
            this.accel = (this.accel == 768) ? 768 : (this.accel + 256);
        }
        if (this.velY <= 0 && this.waitTicks < 4 * Levels.count()) {
            if (this.currentAction == actionTable[6][1]) {
                if (Keys.isDown(1)) {
                    this.velY -= 256;
                } else {
                    this.velY += this.accel >> 1;
                }
            } else if (this.currentAction == actionTable[6][3]) {
                if (Keys.isDown(jumpKey(true)) || (Keys.isDown(directionKey(true)) && Keys.isDown(1))) {
                    this.velY -= 256;
                } else {
                    this.velY += this.accel >> 1;
                }
            }
        }
    }

    /**
     * Key 1 gives the straight extra jump, column 6. The forward or back jump keys give column 5,
     * and the back key also turns the player. doubleJumped allows one of these per flight.
     */
    private void checkDoubleJump() {
        if (Keys.isPressed(1) && canDoubleJump() && !doubleJumped) {
            doubleJumped = true;
            changeState(6, -1, false);
            setAction(actionTable[6][6]);
            return;
        }
        if (doubleJumped || !this.turnPending) {
            return;
        }
        if (Keys.isPressed(jumpKey(true)) && canDoubleJump()) {
            doubleJumped = true;
            changeState(6, -1, false);
            setAction(actionTable[6][5]);
        } else if (Keys.isPressed(jumpKey(false)) && canDoubleJump()) {
            doubleJumped = true;
            changeState(6, -1, false);
            setAction(actionTable[6][5]);
            turnAround();
        }
    }

    public final boolean canDoubleJump() {
        return true;
    }

    /**
     * Fires once per press and never while an air attack is already playing. A weapon whose name
     * contains the given character or text uses column 7; any other weapon, or none, uses column
     * 3.
     */
    private boolean checkAirAttack() {
        int airAttackActionId = actionTable[3][3];
        int aimPistolActionId = actionTable[3][7];
        int aimDualPistolActionId = actionTable[3][11];
        if (this.currentAction == airAttackActionId || this.currentAction == aimPistolActionId || this.currentAction == aimDualPistolActionId || !Keys.isPressed(16384)) {
            return false;
        }
        clearFlag(1077936128);
        Item primaryWeapon = (Item) recordsById.get(new StringBuffer().append(this.vars[20]).append("").toString());
        if (primaryWeapon != null && (primaryWeapon.getName().indexOf(26538) > -1 || primaryWeapon.getName().indexOf("双截棍") > -1)) {
            setAction(aimPistolActionId);
        } else {
            setAction(airAttackActionId);
        }
        return true;
    }

    /**
     * Turning in the air is refused during the air attack. Holding forward sets 2048 of velX,
     * which is 8 pixels per frame in the facing direction.
     */
    private void updateAirSteer() {
        int airAttackActionId = actionTable[3][3];
        if (Keys.isPressed(directionKey(false)) && this.currentAction != airAttackActionId) {
            turnAround();
        }
        if (Keys.isPressed(directionKey(true)) || Keys.isDown(directionKey(true))) {
            this.velX = getDirection() * 2048;
        }
    }

    /**
     * updateAirborne handles landing, steering and jump velocity first, and returns true once the
     * player has landed. The rising actions switch to their falling forms once velY stops being
     * negative. The forward and extra jumps also set the controller mode. Air hurt waits for its
     * end and then checks falling. The air attacks at columns 3 to 5 of row 3 deal damage each
     * frame, with the gun variant at column 4 shooting instead.
     */
    private void updateJump() {
        int riseActionId = actionTable[6][1];
        int fallActionId = actionTable[6][2];
        int airAttackActionId = actionTable[3][3];
        int forwardJumpActionId = actionTable[6][3];
        int doubleJumpActionId = actionTable[6][6];
        int forwardFallActionId = actionTable[6][4];
        int forwardDoubleJumpActionId = actionTable[6][5];
        int airHurtActionId = actionTable[6][9];
        if (updateAirborne()) {
            return;
        }
        if (this.currentAction == riseActionId) {
            // Marks the player airborne so updateAirborne takes over steering and landing.
            if (this.currentAction != actionTable[6][0]) {
                this.turnPending = true;
            }
            if (this.velY < 0) {
                return;
            }
            clearFlag(1077936128);
            setAction(fallActionId);
            return;
        }
        if (this.currentAction == forwardJumpActionId || this.currentAction == doubleJumpActionId || this.currentAction == forwardDoubleJumpActionId) {
            if (this.currentAction != actionTable[6][0]) {
                this.turnPending = true;
            }
            if (this.velY < 0) {
                return;
            }
            clearFlag(1077936128);
            controller.setMode(8);
            setAction(forwardFallActionId);
            return;
        }
        if (this.currentAction == airHurtActionId) {
            updateAnimation();
            if (controller.isFinished(4)) {
                checkFall();
            }
            checkLanding();
            return;
        } else if (this.currentAction == airAttackActionId || this.currentAction == airAttackActionId + 1 || this.currentAction == airAttackActionId + 2) {
            if (this.hasGun && this.currentAction == airAttackActionId + 1) {
                shoot();
            } else {
                applyAttack();
            }
            if (controller.isFinished(4)) {
                clearFlag(1077936128);
                setAction(fallActionId);
                checkFall();
            }
            return;
        }
        return;
    }

    /**
     * blockedFlag set means ground was found. Landing clears the extra-jump limit and turnPending
     * before entering state 10.
     */
    private boolean checkLanding() {
        if (!this.blockedFlag) {
            return false;
        }
        doubleJumped = false;
        this.turnPending = false;
        changeState(10, -1, true);
        return true;
    }

    /**
     * Runs only while turnPending is set, and returns true only on landing. When an air attack
     * starts, steering, extra jumps and jump speed are skipped for that frame. Upward speed is
     * cancelled while wasMoving is set.
     */
    private boolean updateAirborne() {
        if (this.turnPending) {
            if (checkLanding()) {
                return true;
            }
            if (!checkAirAttack()) {
                checkDoubleJump();
                updateAirSteer();
                updateJumpVelocity();
            }
            if (this.velY <= 0 && this.wasMoving) {
                this.velY = 0;
            }
        }
        return false;
    }

    /**
     * After the landing action ends, the player turns if back is held, walks if forward is held,
     * and otherwise idles.
     */
    private void updateLanding() {
        if (controller.isFinished(4)) {
            checkTurn();
            if (checkWalk()) {
                return;
            }
            changeState(0, -1, true);
        }
    }

    private void updateSkillEnd() {
        if (controller.isFinished(4)) {
            changeState(0, -1, true);
        }
    }

    // Opens the combo input window for the slots in the given mask (-1 for all)
    public final void startCombo(int slotMask) {
        // Gives the player 12 update passes to press the key for the first step.
        comboTimer = 12;
        pendingSlot = -1;
        pendingMask = 0;
        // -1 opens every slot; any other value is ORed into a mask just cleared, so it equals
        // slotMask. For example, startCombo(5) opens slots 0 and 2.
        if (slotMask == -1) {
            pendingMask = -1;
        } else {
            pendingMask = (pendingMask | slotMask);
        }
        comboStep = 0;
    }

    /**
     * Looks one cell above the player's cell; tile 7 there stops horizontal movement. For example,
     * y 40 is cell 2, so row 1 is tested.
     */
    private boolean checkCeiling() {
        int cellX = (this.posX >> 8) / 16;
        int cellY = (this.posY >> 8) / 16;
        if (MapRenderer.mapData.getTile(cellX, cellY - 1) != 7) {
            return false;
        }
        this.velX = 0;
        return true;
    }

    /**
     * Counts the window down and matches the first open slot whose key for the current step is
     * pressed. The other open slots stay in the mask only if their own key is pressed too and they
     * have steps after this one. For example, at step 0 all three slots use 16384, so slot 0 wins
     * and slots 1 and 2 stay. At step 2, the last step, they are dropped. A window that runs out
     * without a match leaves pendingSlot at -1, so nextCombo ends the combo.
     */
    public final void updateCombo() {
        if (comboTimer <= 0) {
            return;
        }
        comboTimer--;
        for (int i = 0; i < comboCount; i++) {
            if ((pendingMask & (1 << i)) != 0 && Keys.isPressed(comboKeys[i][comboStep])) {
                pendingSlot = i;
                for (int j = 0; j < comboCount; j++) {
                    if (i != j && (pendingMask & (1 << j)) != 0 && (!Keys.isPressed(comboKeys[j][comboStep]) || comboStep >= comboKeys[j].length - 1)) {
                        pendingMask &= ~(1 << j);
                    }
                }
                comboTimer = -1;
                return;
            }
        }
    }

    /**
     * Commands from getCommand: 15 stops sound, 8 plays sound 2 at 100, and 9, 12, 13 and 14 each
     * flip one sound setting.
     */
    private void handleMenuAction(int menuAction) {
        switch (menuAction) {
            case 15:
                SoundPlayer.stop();
                break;
            case 8:
                SoundPlayer.play(2, 100);
                break;
            case 9:
                SoundPlayer.enabled = !SoundPlayer.enabled;
                break;
            case 12:
                SoundPlayer.musicOn = !SoundPlayer.musicOn;
                break;
            case 13:
                SoundPlayer.vibeOn = !SoundPlayer.vibeOn;
                break;
            case 14:
                SoundPlayer.sfxOn = !SoundPlayer.sfxOn;
                break;
        }
    }

    /**
     * Plays the matched slot's action for the current step, reopens the 12-frame window and
     * advances the step. After the last step the slot leaves the mask. For example, slot 0 at step
     * 2 plays action 20, comboStep becomes 3 and bit 0 is cleared.
     */
    public final boolean nextCombo() {
        if (pendingSlot < 0) {
            return false;
        }
        setAction(comboActions[pendingSlot][comboStep]);
        comboTimer = 12;
        comboStep++;
        if (comboStep >= comboActions[pendingSlot].length) {
            pendingMask &= ~(1 << pendingSlot);
        }
        pendingSlot = -1;
        return true;
    }

    /**
     * Hit box 2 with zero width or height means this frame deals no damage. Active actors are
     * walked through the linked index list from activeHead via actorNext. A target must not be
     * blinking, must have bit 0 of its type's params set, must be in reach and must carry the
     * tested flag.
     */
    private void applyAttack() {
        getBox(2, GameSprite.boxA);
        if (GameSprite.boxA[0] == GameSprite.boxA[2] || GameSprite.boxA[1] == GameSprite.boxA[3]) {
            return;
        }
        if (!isOnScreen()) {
            return;
        }
        GameSprite effect = null;
        int idx = GameCanvas.activeHead;
        while (idx != -1) {
            GameSprite other = GameCanvas.actors[idx];
            if (other.blinkTimer <= 0 && (GameData.actionParams[other.type] & 0x1) != 0 && canReach(other) && other.hasFlag(-2147483640)) {
                // Type 9 only gets the pending-hit flag, and only while it is in action 0. Type
                // 154 also switches to action 1, then continues into the damage handling below.
                switch (GameData.actionValues[other.type]) {
                    case 9:
                        if (other.currentAction == 0) {
                            other.setFlag(1074790400);
                        }
                        break;
                    case 154:
                        if (other.currentAction == 0) {
                            other.setFlag(1074790400);
                            other.setAction(1);
                        }
                        // falls through to the damage handling
                    default:
                        // Only targets with life left take damage. The player's hit flag, which
                        // updateAttack clears, and onAttackHit's MP point are applied before hitBy
                        // reports whether the target died.
                        if (other.vars[0] > 0) {
                            if (getCommand() == 2) {
                                SoundPlayer.play(2, 100);
                            }
                            setFlag(1073807360);
                            onAttackHit();
                            other.setFlag(1082130432);
                            boolean killed = other.hitBy(this);
                            other.getBox(1, GameSprite.boxA);
                            effect = null;
                            if (readParam(16400) >= 0) {
                                // Adding two box edges and shifting by 7 gives the center in fixed
                                // point. For example, edges 10 and 30 give 40 << 7, which equals
                                // 20 << 8.
                                effect = GameSprite.spawn(readParam(16400), GameSprite.boxA[0] + GameSprite.boxA[2] << 7, GameSprite.boxA[3] + GameSprite.boxA[1] << 7, false);
                            }
                            if (effect != null) {
                                effect.life = 100;
                                if (!killed) {
                                    effect.setAction(ShapeRenderer.random(1, 7));
                                } else {
                                    effect.setAction(ShapeRenderer.random(9, 10));
                                    if (!inCombat) {
                                        inCombat = true;
                                    }
                                }
                            }
                        }
                        break;
                }
            }
            idx = GameCanvas.actorNext[idx];
        }
    }

    /**
     * For every active actor with bit 32, carry is added to velX. It is taken back only when the
     * player is found standing on that actor and has been settled onto it.
     */
    public final void resolveCollisions() {
        int idx = GameCanvas.activeHead;
        while (idx != -1) {
            GameSprite other = GameCanvas.actors[idx];
            if (other.hasBit(32)) {
                if (this.carry != 0) {
                    this.velX += this.carry;
                }
                if (other != this && checkStandOn(other)) {
                    settleOnPlatform();
                    if (this.carry != 0) {
                        this.velX -= this.carry;
                    }
                }
            }
            idx = GameCanvas.actorNext[idx];
        }
    }

    /**
     * Types 151 and 152 link only on top contact; type 103 links on left or right side contact.
     * While linked, the link lasts as long as the two boxes touch, and is dropped with a false
     * result once they part. The call returns false only when it drops a link.
     */
    public final boolean checkStandOn(GameSprite object) {
        switch (GameData.actionValues[object.type]) {
            case 151:
            case 152: {
                if (this.linkTarget == object && this.linkTarget != null) {
                    this.linkTarget.getBox(1, GameSprite.boxA);
                    getBox(1, GameSprite.boxB);
                    if (this.linkTarget == object && !ShapeRenderer.touches(GameSprite.boxA, GameSprite.boxB)) {
                        this.linkMode = 0;
                        this.linkTarget = null;
                        return false;
                    }
                    break;
                }
                int mode = collisionSides(object, 2);
                if ((mode & 2) == 0) {
                    break;
                }
                this.linkMode = mode;
                this.linkTarget = object;
                return true;
            }
            case 103: {
                if (this.linkTarget == object && this.linkTarget != null) {
                    this.linkTarget.getBox(1, GameSprite.boxA);
                    getBox(1, GameSprite.boxB);
                    if (this.linkTarget == object && !ShapeRenderer.touches(GameSprite.boxA, GameSprite.boxB)) {
                        this.linkMode = 0;
                        this.linkTarget = null;
                        return false;
                    }
                    break;
                }
                int mode = collisionSides(object, 15);
                if ((mode & 12) == 0) {
                    break;
                }
                this.linkMode = mode;
                this.linkTarget = object;
                return true;
            }
        }
        return true;
    }

    private boolean skipUpdate() {
        return false;
    }

    /**
     * Clears the scripted-state display flags first; updateScripted sets them again. If
     * super.update returns false, true is returned and no player logic runs. During a cutscene the
     * player only ticks timers and moves, unless locked. The order then runs bounds, death,
     * level-up, pending hit and state handler. On screens 2 and 23 the animation is not advanced
     * and false is returned.
     */
    public final boolean update() {
        MapRenderer.tilesVisible = true;
        GameUi.stageActive = false;
        if (skipUpdate()) {
            return true;
        }
        if (super.update()) {
            updateTimers();
            move();
            if (!inCutscene() || this.locked) {
                if (isOnScreen() && isOutOfBounds()) {
                    clampToBounds();
                }
                if (this.dead && this.state != 4) {
                    changeState(4, -1, true);
                    setAction(actionTable[4][0]);
                }
                if (canLevelUp()) {
                    setLevel(this.vars[19] + 1);
                }
                handleDamage();
                updateState();
                if (GameCanvas.screen != 2 && GameCanvas.screen != 23) {
                    updateAnimation();
                    if (Camera.bounded) {
                        trackView(Camera.viewRect);
                        return true;
                    }
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public final void draw(Graphics g) {
        if (controller == null) {
            return;
        }
        // Draws 48 pixels above the feet in screen coordinates, then the after-images, then the
        // sprite over them.
        paintAt(g, (this.posX >> 8) - Camera.cameraX, (this.posY >> 8) - Camera.cameraY - 48);
        paintEffects(g);
        // After a hit, updateTimers counts 12 down, so frames at 11, 9, 7 and so on are hidden,
        // which makes the sprite blink.
        if (this.blinkTimer <= 0 || this.blinkTimer % 2 == 0) {
            controller.setPosition(this.posX >> 8, this.posY >> 8);
            controller.drawFrame(g, palette);
            paintLevelUp(g);
        }
        this.color = (this.color == 16754688) ? -1 : 16754688;
    }

    /**
     * dirty is set by setLevel. The message shows once through GameCanvas.player, then dirty is
     * cleared.
     */
    public final void paintLevelUp(Graphics g) {
        if (this.dirty) {
            GameCanvas.player.showMessage(0, "升级", (byte) 1);
            this.dirty = false;
        }
    }

    /**
     * The idle action is set first so box 1 has the standing shape before the player is centered
     * on it. With wasMoving, the player crouches again; otherwise column 1 of row 9 plays, and
     * updateCrouch then returns to idle.
     */
    private void standUp() {
        setAction(actionTable[0][0]);
        getBox(1, GameSprite.boxA);
        alignTo(GameSprite.boxA, getDirection(), 0);
        if (this.wasMoving) {
            changeState(9, -1, true);
        } else {
            setAction(actionTable[9][1]);
        }
    }

    public final boolean addMoney(int value) {
        this.money += value;
        // vars[14] is a short, so it follows money only up to 30000. Past that it keeps its last
        // value.
        if (this.money <= 30000L) {
            this.vars[14] = (short) this.money;
        }
        return true;
    }

    /**
     * Each added item gets the next key from sequence, which wraps back to 0 when sequence reaches
     * 32767.
     */
    public final boolean addItem(Item item) {
        item.stats[2]++;
        item.setKey(sequence++ % 32767);
        recordsById.put(String.valueOf(item.getKey()), item);
        return true;
    }

    /**
     * The record must already be in recordsById. A level in vars[19] below the item's attribute 2
     * refuses it. Item slots 0 to 4 map to vars 20 to 24; for example, slot 1 stores the key in
     * vars[21]. Stats are rebuilt, hasGun is refreshed, and only the weapon slot changes the look.
     */
    public final boolean equip(int recordId) {
        Item item = (Item) recordsById.get(String.valueOf(recordId));
        if (this.vars[19] < item.getAttribute(2)) {
            return false;
        }
        int targetSlot = -1;
        switch (item.getSlot()) {
            case 0:
                targetSlot = 20;
                break;
            case 1:
                targetSlot = 21;
                break;
            case 2:
                targetSlot = 22;
                break;
            case 3:
                targetSlot = 23;
                break;
            case 4:
                targetSlot = 24;
                break;
        }
        this.vars[targetSlot] = (short) recordId;
        recalcStats();
        onEquipChanged();
        if (targetSlot == 20) {
            applyWeapon(item);
        }
        return true;
    }

    /**
     * Only looks from 200 to 300 are applied. For example, 215 sets palette part 2 to 15 << 8 =
     * 3840. Characters 1 and 2 of the item code give weaponSkill, so code "A07" gives 7.
     */
    public final void applyWeapon(Item item) {
        if (item == null) {
            return;
        }
        short look = item.getAttribute(4);
        if (look == 999 || look < 200 || look > 300) {
            return;
        }
        setPart(look / 100, look % 100, 0);
        String code = item.getCode();
        if (code != null && code.length() >= 3) {
            this.weaponSkill = Integer.parseInt(code.substring(1, 3));
        }
    }

    /**
     * Levels above 255 only show a message and change nothing. A new level clears the EXP count in
     * vars[35], rebuilds stats and refills life and MP to their new maxima. dirty queues the
     * level-up message for the next draw.
     */
    public final void setLevel(int newLevel) {
        if (newLevel > 255) {
            GameCanvas.showMessage((byte) 1, "提示:你的等级已经升至最高！", (short) 178);
            return;
        }
        this.dirty = true;
        this.vars[35] = 0;
        this.vars[19] = (short) newLevel;
        recalcStats();
        this.vars[0] = this.vars[1];
        this.vars[2] = this.vars[3];
    }

    /**
     * Base stats come from levelStats; the equipment in vars 20, 21 and 24 then adds its stat
     * array index by index onto vars. For example, level 3 gives base life 140, MP 70, vars[4] 20,
     * vars[5] 8 and vars[6] 3, before bonuses. The bonus rows are zeroed first so each rebuild
     * starts fresh.
     */
    private void recalcStats() {
        short[] stats = levelStats(this.vars[19]);
        for (int i = 0; i < this.bonuses.length; i++) {
            this.bonuses[i][0] = 0;
            this.bonuses[i][1] = 0;
            this.bonuses[i][2] = 0;
        }
        this.vars[1] = stats[0];
        this.vars[3] = stats[2];
        this.vars[4] = stats[4];
        this.vars[5] = stats[5];
        this.vars[11] = stats[11];
        this.vars[6] = stats[6];
        Item[] equipped = {(Item) this.recordsById.get(new StringBuffer().append(this.vars[20]).append("").toString()), (Item) this.recordsById.get(new StringBuffer().append(this.vars[21]).append("").toString()), (Item) this.recordsById.get(new StringBuffer().append(this.vars[24]).append("").toString())};
        for (int i = 0; i < equipped.length; i++) {
            if (equipped[i] != null) {
                short[] bonus = equipped[i].getStatArray();
                for (int k = 0; k < bonus.length; k++) {
                    if (bonus[k] != 0) {
                        this.vars[k] += bonus[k];
                    }
                }
                // Resistances are summed per row and capped at 127
                for (int j = 0; j < this.bonuses.length; j++) {
                    int front = this.bonuses[j][0] + equipped[i].attributeTable[j][0];
                    this.bonuses[j][0] = (byte) (front > 127 ? 0x7f : front);
                    int back = this.bonuses[j][1] + equipped[i].attributeTable[j][1];
                    this.bonuses[j][1] = (byte) (back > 127 ? 0x7f : back);
                    int element = this.bonuses[j][2] + equipped[i].attributeTable[j][2];
                    this.bonuses[j][2] = (byte) (element > 127 ? 0x7f : element);
                }
            }
        }
    }

    public final boolean equipItem(Item item) {
        if (item == null) {
            return false;
        }
        return equip(item.getKey());
    }

    /**
     * The lookup key packs type above id, for example type 2 and id 5 give 8192 | 5 = 8197. Type 0
     * counts owned items whose name matches the template item. Any other type returns the stack
     * count in stock, or 0 when there is none.
     */
    public final int countItems(int id, int type) {
        Item item = null;
        int count = 0;
        short key = (short) (type << 12 | id);
        if (type == 0) {
            item = Item.create((short) type, key);
            if (item == null) {
                return 0;
            }
            String name = item.getName();
            Enumeration keys = recordsById.keys();
            while (keys.hasMoreElements()) {
                Item other = (Item) recordsById.get(keys.nextElement());
                if (other.getName().equals(name)) {
                    count++;
                }
            }
            return count;
        }
        item = (Item) this.stock.get(new StringBuffer().append(key).append("").toString());
        return (item == null) ? 0 : item.stats[2];
    }

    /**
     * The first stack that isSameItem matches gains one, capped at 999. Otherwise the item becomes
     * a new stack of its own, stored under its own key.
     */
    public final boolean addStock(Item item) {
        Enumeration keys = this.stock.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Item existing = (Item) this.stock.get(key);
            if (Item.isSameItem(existing, item)) {
                existing.stats[2]++;
                if (existing.stats[2] > 999) {
                    existing.stats[2] = 999;
                }
                return true;
            }
        }
        item.stats[2]++;
        this.stock.put(String.valueOf(item.getKey()), item);
        return true;
    }

    /**
     * Returns false only when no stack has that key. A count that reaches zero or less also
     * removes the stack from stock.
     */
    public final boolean removeStock(int id, int quantity) {
        Item item = (Item) this.stock.get(String.valueOf(id));
        if (item == null) {
            return false;
        }
        try {
            int remaining = item.stats[2] - quantity;
            if (remaining > 0) {
                item.stats[2] = (short) remaining;
            } else {
                item.stats[2] = (short) remaining;
                this.stock.remove(String.valueOf(id));
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Copies the sprite palette on first use unless animationIndex is -1, and does nothing without
     * a palette. Each entry packs high into the upper byte and the low byte below it: (2, 15, 0)
     * gives 3840.
     */
    public final void setPart(int part, int high, int low) {
        if (palette == null && animationIndex != -1) {
            palette = controller.sprite.copyPalette();
        }
        if (palette == null) {
            return;
        }
        palette[part] = (short) ((high << 8) | (low & 0xFF));
    }

    /**
     * Both after-images start on the current animation at the player's pixel position.
     */
    public final void initSnapshots() {
        snapshots[0] = new Popup(GameData.animations[this.animationIndex], this.posX >> 8, this.posY >> 8, 0);
        snapshots[1] = new Popup(GameData.animations[this.animationIndex], this.posX >> 8, this.posY >> 8, 0);
    }

    /**
     * Reuses the older entry: it takes the current action, frame, frame time and position and
     * becomes entry 1, while the previous entry 1 moves to entry 0.
     */
    public final void pushSnapshot() {
        this.snapshot = snapshots[0];
        snapshots[0] = snapshots[1];
        this.snapshot.setAction(this.currentAction);
        this.snapshot.frame = controller.frame;
        this.snapshot.setPosition(this.posX >> 8, this.posY >> 8);
        this.snapshot.frameTime = controller.frameTime;
        snapshots[1] = this.snapshot;
    }

    /**
     * Life in vars[0] at zero or below switches to the death state and plays its first action.
     */
    public final boolean checkDeath() {
        if (this.vars[0] <= 0) {
            setState(4);
            setAction(actionTable[4][0]);
            return true;
        } else {
            return false;
        }
    }

    public final void resetCombat() {
        inCombat = false;
    }

    // ─── The player's own members ──────────────────────────────────────────────

    public byte[][] bonuses = new byte[11][3];
    /**
     * Selects the animation for the after-images; -1 stops setPart from copying a palette.
     */
    public int animationIndex = 0;
    /**
     * Set by setLevel; paintLevelUp shows the message once and clears it.
     */
    public boolean dirty;
    public Vector pending = new Vector();
    public static boolean menuRequested;
    public boolean gameOver;
    public int recoveryTicks;
    public int actionLock;
    /**
     * Suppresses the hurt action in handleDamage and is cleared after each handled hit.
     */
    public boolean skipNext;
    /**
     * setState sets this to 1293 on every state change.
     */
    public int animSpeed;

    /**
     * Clears death, blinking, link and carry state; init runs it before forcing the idle state.
     */
    public final void prepare() {
        dead = false;
        deathFinished = false;
        gameOver = false;
        blinkTimer = 0;
        linkTarget = null;
        carry = 0;
    }

    /** Counts the frames of the state and down the blinking after a blow; the game is over once the death action has ended. */
    public final void updateTimers() {
        // Once gameOver is set, life is forced to 0 on every pass.
        this.waitTicks++;
        if (this.blinkTimer > 0) {
            this.blinkTimer--;
        }
        if (deathFinished) {
            gameOver = true;
            this.vars[0] = 0;
        }
    }

    /** A weapon whose name says 枪 (gun) shoots. */
    public final void onEquipChanged() {
        // Looks the weapon up by String.valueOf, which builds the same key string as the
        // StringBuffer lookups elsewhere.
        Item weapon = (Item) recordsById.get(String.valueOf(this.vars[20]));
        hasGun = weapon != null && weapon.getName().indexOf("枪") >= 0;
    }

    /** A blow that lands gives back a point of MP. */
    public final void onAttackHit() {
        if (this.vars[2] < this.vars[3]) {
            this.vars[2]++;
        }
    }

    /** The after-images of the player, once pushSnapshot has taken them. */
    public final void paintEffects(Graphics g) {
        // draw calls this before drawing the player, so the after-images appear behind it, in the
        // player's palette.
        if (snapshot != null) {
            snapshots[0].drawFrame(g, palette);
            snapshots[1].drawFrame(g, palette);
        }
    }

    /** The object the player is on does not carry him along. */
    public final void stopCarrying(AiBehavior object) {
        if (this.linkTarget == object) {
            this.carry = 0;
        }
    }

    public final boolean canLevelUp() {
        // vars[11] is the EXP needed and vars[35] the EXP gathered; a need of 0 never levels up.
        // For example, level 3 needs 150.
        return this.vars[11] > 0 && this.vars[35] >= this.vars[11];
    }

    /** The stats of a level: [0] life, [2] MP, [4] attack, [5] defence, [6] luck, [11] EXP to the next. */
    public final short[] levelStats(int level) {
        // For example, level 1 gives life 100, MP 50, attack 12, defence 4, luck 1 and 50 EXP to
        // the next level.
        short[] stats = new short[12];
        stats[0] = (short) (80 + 20 * level);
        stats[2] = (short) (40 + 10 * level);
        stats[4] = (short) (8 + 4 * level);
        stats[5] = (short) (2 + 2 * level);
        stats[6] = (short) level;
        stats[11] = (short) (50 * level);
        return stats;
    }

    /** A cutscene leads the player. */
    public final boolean inCutscene() {
        return this.cutsceneTrack >= 0;
    }

    public final boolean isOutOfBounds() {
        int x = this.posX >> 8;
        // Leaves an 8-pixel margin at the left and right edges. Vertically, only the bottom edge
        // of the map is checked.
        return x < 8 || x > MapRenderer.mapData.scaledWidth - 8 || (this.posY >> 8) > MapRenderer.mapData.scaledHeight;
    }

    public final void clampToBounds() {
        // Clamps x into 8 to width minus 8 and y to at most the map height, dropping the fraction.
        // For example, posX 896 (pixel 3) becomes 8 << 8 = 2048.
        this.posX = Math.max(8, Math.min(this.posX >> 8, MapRenderer.mapData.scaledWidth - 8)) << 8;
        this.posY = Math.min(this.posY >> 8, MapRenderer.mapData.scaledHeight) << 8;
    }

    /** Keeps the player inside the view the camera holds. */
    public final void trackView(short[] view) {
        // view[0] and view[2] are the left and right edges; an 8-pixel margin is kept inside each.
        this.posX = Math.max(view[0] + 8, Math.min(this.posX >> 8, view[2] - 8)) << 8;
    }

    public final void endCutscene() {
        // A track of -1 makes inCutscene return false.
        this.cutsceneTrack = -1;
        this.cutsceneKey = 0;
    }

    public final void release() {
        // Drops the references to the controller, after-image and linked object.
        controller = null;
        snapshot = null;
        linkTarget = null;
    }

    public final void recover() {
        // Raises life in vars[0] by one point per call, up to the maximum in vars[1].
        if (this.vars[0] < this.vars[1]) {
            this.vars[0]++;
        }
    }

    /** A facing of the level data (1 left) as a direction. */
    public final int toFacing(int facing) {
        return facing == 1 ? -1 : 1;
    }

    /** A spring starts the player's rise anew. */
    public final void setSpeed(int speed) {
        this.velY = speed;
        this.accel = 0;
    }

    /** Stands the player on the object he is linked to, unless he is leaving it upwards, or keeps him out of its side. */
    public final void settleOnPlatform() {
        if (this.linkTarget == null) {
            return;
        }
        this.linkTarget.getBox(1, GameSprite.boxA);
        getBox(1, GameSprite.boxB);
        if ((this.linkMode & 2) != 0) {
            if (this.velY >= 0) {
                // Lifts the player so its bottom edge meets the object's top edge. For example,
                // top 100 and bottom 104 move posY up by 4 << 8.
                this.posY += GameSprite.boxA[1] - GameSprite.boxB[3] << 8;
                this.velY = 0;
                this.blockedFlag = true;
            }
        } else if ((this.linkMode & 8) != 0) {
            // Mode 8 pushes the player left by the overlap: right edge 54 against the object's
            // left edge 50 moves it 4 pixels. Mode 4 does the same in the other direction.
            this.posX -= Math.max(0, GameSprite.boxB[2] - GameSprite.boxA[0]) << 8;
        } else if ((this.linkMode & 4) != 0) {
            this.posX += Math.max(0, GameSprite.boxA[2] - GameSprite.boxB[0]) << 8;
        }
    }

    /** The sides where the player meets the object: 2 he is on it, 4 it is on his left, 8 on his right (on it, by the middles). */
    public final int collisionSides(GameSprite object, int mask) {
        object.getBox(1, GameSprite.boxA);
        getBox(1, GameSprite.boxB);
        short[] a = GameSprite.boxA;
        short[] b = GameSprite.boxB;
        int sides = 0;
        // On-top contact needs the x ranges to overlap, a player that is not rising, and feet from
        // 1 pixel above to 8 pixels below the top. Comparing the sums of the edges compares the
        // middles without dividing.
        if (b[0] < a[2] && a[0] < b[2] && this.velY >= 0 && b[3] >= a[1] - 1 && b[3] <= a[1] + 8) {
            sides |= 2 | (a[0] + a[2] > b[0] + b[2] ? 8 : 4);
        } else if (b[1] < a[3] && a[1] < b[3]) {
            // Side contact needs the vertical ranges to overlap and the player's edge within 1
            // pixel outside to 4 pixels inside the object's edge. The mask then filters out the
            // sides the caller ignores.
            if (b[2] >= a[0] - 1 && b[2] <= a[0] + 4) {
                sides |= 8;
            } else if (b[0] <= a[2] + 1 && b[0] >= a[2] - 4) {
                sides |= 4;
            }
        }
        return sides & mask;
    }

    /** Puts the player at the middle of the box, moved by offset the way he faces. */
    public final void alignTo(short[] box, int direction, int offset) {
        // For example, box edges 10 and 30 with direction -1 and offset 4 give 20 - 4 = 16, so
        // posX becomes 16 << 8.
        this.posX = (box[0] + box[2]) / 2 + direction * offset << 8;
    }
}
