package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * GameSprite: an actor of the level: the player, monsters, objects and the
 * shells of the pool of 80 that GameCanvas keeps.
 * <p>
 * An actor placed in the level reads its record in GameData.actorData:
 * [0] kind, [2] flags, [3] state, [5] drawing order, [7] action, [8] x, [9] y,
 * [10..13] box, [15..] parameters (readParam(0x4000 + n) reads word n), and
 * [4] the life of an actor other than the player.
 * Positions and speeds are 8.8 fixed point, posY at the feet; velY is the
 * speed down and velX the speed forward.
 * <p>
 * Flag masks: 0x80000000 and 0x40000000 mark the two groups of flags the code
 * names; the bits live in one word, {@link #flags}, which is what the record
 * keeps, except bit 0 of the 0x80000000 group, the facing.
 */
public class GameSprite {
	public static short[] boxA = new short[4];
	public static short[] boxB = new short[4];
	public static short[] tempBox = new short[4];
	public static int cellX;
	public static int cellY;
	public static int stateMask;
	public static int spawnCounter;
	private static int spawnKind = -1;
	private static final int GRAVITY = 160;
	static final int NEEDS_INIT = 0x40080000;

	public int poolState = -1;
	public int actorId = -1;
	public int type;
	public int boxIndex;
	public int flags;
	public int state;
	public int stateValue;
	public int currentAction = -1;
	public int kind;
	public Popup controller;
	public int posX;
	public int posY;
	public int velY;
	public int velX;
	public int accel;
	public int dx;
	public int dy;
	public int angle;
	public int spin;
	public boolean blockedFlag;
	public boolean wasMoving;
	public boolean turnPending;
	public boolean hidden;
	public boolean locked;
	public boolean landed;
	public boolean dead;
	public boolean awake;
	public boolean active;
	public GameSprite linkTarget;
	public int linkMode;
	public int carry;
	public short[] vars = new short[40];
	public int[] params;
	public byte[] marks = new byte[2];
	public int blinkTimer;
	public int cooldown;
	public int life;
	public int waitCounter;
	/** Frames since the state began. */
	public int waitTicks;
	public int zOrder = 1;
	public int color = -1;
	public int cutsceneTrack = -1;
	public int cutsceneKey;
	public int visitFlag;
	public int visitId = -1;
	private boolean facingLeft;
	private int forward;
	private long movedAt;
	private boolean touching;
	private String text;
	private int textTicks;

	// ─── Pool life ─────────────────────────────────────────────────────────────

	/** Takes the actor with this record (or, below 0, the one spawn makes) into pool slot shell. */
	public boolean activate(int shell, int id, boolean persistent) {
		if (id >= 0) {
			int record = GameData.actorOffsets[id];
			// A record that deactivate marked removed (bit 2) comes back only when persistent is
			// true.
			if ((GameData.actorData[record + 2] & 2) != 0 && !persistent) {
				return false;
			}
			type = GameData.actorData[record];
			// Bit 0x80, which deactivate sets along with 2, is kept in the record only.
			flags = GameData.actorData[record + 2] & ~0x80;
			stateValue = GameData.actorData[record + 3];
			zOrder = GameData.actorData[record + 5];
			kind = GameData.actorData[record + 7];
			// Record coordinates are whole pixels; 40 becomes 40 << 8 = 10240 in 8.8.
			posX = GameData.actorData[record + 8] << 8;
			posY = GameData.actorData[record + 9] << 8;
			boxIndex = 0;
			if (this != GameCanvas.player) {
				// The player keeps the life he has; other actors take life and its maximum
				// (vars[0], vars[1]) from record word 4.
				vars[0] = vars[1] = GameData.actorData[record + 4];
			}
		} else {
			// With no record, the kind comes from spawnKind, which spawn sets just before it calls
			// spawnActor.
			type = spawnKind;
			flags = 8;
			stateValue = 0;
			kind = 0;
			zOrder = 2;
			boxIndex = -1;
		}
		poolState = shell;
		actorId = id;
		// Facing starts from bit 0 of the record's flags and is then held apart from flags.
		facingLeft = (flags & 1) != 0;
		int animation = GameData.actionKeys[type];
		// controller stays null when the kind has no animation, so every use of it checks for null
		// first.
		controller = animation >= 0 && animation < GameData.animations.length && GameData.animations[animation] != null ? new Popup(GameData.animations[animation]) : null;
		return true;
	}

	public void onActivate() {
		init();
	}

	/** Leaves the pool; the player lets go of it. */
	public void onDeactivate() {
		controller = null;
		linkTarget = null;
		// Without this the player would keep a link to an actor that is no longer in the pool.
		if (GameCanvas.player != null && GameCanvas.player.linkTarget == this) {
			GameCanvas.player.linkTarget = null;
		}
	}

	public boolean canDeactivate() {
		return this != GameCanvas.player;
	}

	/** Leaves the pool; unless it may come back, its record keeps it away and marks it removed. */
	public final void deactivate(boolean mayReturn) {
		// An actor not in the pool, or one GameCanvas would not release, is left as it is.
		if (poolState < 0 || GameCanvas.deactivateActor(poolState) == null) {
			return;
		}
		if (!mayReturn && actorId >= 0) {
			// The 0x82 bits make activate refuse this record from then on unless it is asked for
			// as persistent.
			setProperty(actorId, (short) 2, GameData.actorData[GameData.actorOffsets[actorId] + 2] | 0x82);
		}
		// poolState is -1 before onDeactivate runs, so a second deactivate returns at once.
		poolState = -1;
		onDeactivate();
	}

	public final void setActive(boolean on) {
		if (!on) {
			deactivate(false);
		}
	}

	public void init() {
		// process reports false until a subclass has read its parameters and cleared NEEDS_INIT.
		setFlag(NEEDS_INIT);
		velY = 0;
		velX = 0;
		dead = false;
		landed = false;
		blinkTimer = 0;
		cutsceneTrack = -1;
		state = stateValue;
		setAction(kind);
	}

	// ─── Flags ─────────────────────────────────────────────────────────────────

	public final boolean hasFlag(int mask) {
		int bits = mask & 0x3fffffff;
		// A negative mask (the 0x80000000 group) reads bit 0 as the facing; hasFlag(0x80000001) is
		// true when the actor faces left.
		int word = mask < 0 ? flags & ~1 | (facingLeft ? 1 : 0) : flags;
		// All the asked bits must be set; a mask with no low bits is always true.
		return (word & bits) == bits;
	}

	public final void setFlag(int mask) {
		if (mask < 0 && (mask & 1) != 0) {
			facingLeft = true;
			mask &= ~1;
		}
		// The group bits never reach flags; only the low 30 bits are kept.
		flags |= mask & 0x3fffffff;
	}

	public final void clearFlag(int mask) {
		if (mask < 0 && (mask & 1) != 0) {
			facingLeft = false;
			mask &= ~1;
		}
		flags &= ~(mask & 0x3fffffff);
	}

	/** Flag bits of the record (0x20: actors the player can stand on). */
	public final boolean hasBit(int bits) {
		return (flags & bits) == bits;
	}

	// ─── Record ────────────────────────────────────────────────────────────────

	public static final void setProperty(int id, short word, int value) {
		// The value is cut to 16 bits.
		GameData.actorData[GameData.actorOffsets[id] + word] = (short) value;
	}

	/** The record words, then the numbers in vars, kept for an actor across levels. */
	public static final byte[][] getPersistentFields() {
		return new byte[][] { { 2, 3, 7, 8, 9 }, { 0 } };
	}

	/** Word n of the record for 0x4000 + n, else the value itself. */
	public final int readParam(int param) {
		if (param < 0x4000) {
			return param;
		}
		// Spawned actors have no record, so they read -1.
		if (actorId < 0 || GameData.actorOffsets == null) {
			return -1;
		}
		int word = GameData.actorOffsets[actorId] + param - 0x4000;
		// A word past this record's end, the next record's offset, reads -1.
		return word < GameData.actorOffsets[actorId + 1] ? GameData.actorData[word] : -1;
	}

	/** The actor of a record in the pool, taking it in if asked. */
	public final GameSprite findActor(int id, boolean activate) {
		if (activate) {
			return GameCanvas.getOrActivateActor(id);
		}
		// actorSlot holds -1 for a record that is not in the pool.
		return GameCanvas.actorSlot[id] >= 0 ? GameCanvas.actors[GameCanvas.actorSlot[id]] : null;
	}

	public final void allocParams(int count) {
		params = new int[count];
	}

	/** Spawns an actor of a kind that no record places, at (x, y) in 8.8. */
	public static final GameSprite spawn(int kind, int x, int y, boolean flip) {
		if (kind < 0 || kind >= GameData.actionCount) {
			return null;
		}
		// Both values must be set before spawnActor, because activate reads spawnKind for an id
		// below 0.
		GameCanvas.pendingActorType = GameData.actionValues[kind];
		spawnKind = kind;
		GameSprite sprite = GameCanvas.spawnActor(-1, true);
		if (sprite == null) {
			return null;
		}
		sprite.posX = x;
		sprite.posY = y;
		sprite.setFacing(flip ? -1 : 1);
		// init runs after the position is set, so Monster.init takes the spawn point as its home.
		sprite.onActivate();
		spawnCounter++;
		return sprite;
	}

	// ─── State and actions ─────────────────────────────────────────────────────

	/** Sets the state; an object also plays the action of that number. */
	public boolean setState(int next) {
		state = next;
		stateValue = next;
		waitTicks = 0;
		// The player's state does not pick his action.
		if (!(this instanceof GameWorld)) {
			setAction(next);
		}
		return true;
	}

	/** Plays an action; the speed it starts with replaces the speed held. */
	public final void setAction(int action) {
		currentAction = action;
		kind = action;
		if (controller == null) {
			return;
		}
		controller.setAction(action);
		Actor actor = controller.sprite;
		if (actor != null && action >= 0 && action < actor.impulses.length) {
			// A zero in the action's impulse leaves that speed as it was.
			if (actor.impulses[action][0] != 0) {
				velY = actor.impulses[action][0];
			}
			if (actor.impulses[action][1] != 0) {
				// The forward impulse follows the facing: 512 while facing left gives -512.
				velX = actor.impulses[action][1] * getDirection();
			}
		}
	}

	public final void setFrame(int frame) {
		short[] steps = controller == null ? null : controller.steps();
		// A frame takes 11 shorts of steps; a frame outside them is ignored.
		if (steps != null && frame >= 0 && frame * 11 < steps.length) {
			controller.frame = frame;
		}
	}

	public final void applyKind(int action) {
		setAction(action);
	}

	public final void applyState(int value) {
		setState(value);
	}

	/** Advances the action; its step carries the actor forward. */
	public final void updateAnimation() {
		if (controller == null) {
			return;
		}
		controller.tick();
		short[] steps = controller.steps();
		// Word 2 of the frame is a step in pixels, made 8.8 with the facing: 3 facing left gives
		// -768.
		forward = steps == null || steps.length == 0 ? 0 : steps[controller.frame * 11 + 2] * getDirection() << 8;
	}

	// ─── Frame update ──────────────────────────────────────────────────────────

	/**
	 * The common part of a frame: the player runs its own; other actors count
	 * down, animate, hit as shots, start their state 1 when struck at rest,
	 * start the level's events when the player reaches them, and then behave.
	 */
	public boolean update() {
		if (this instanceof GameWorld) {
			return true;
		}
		if (blinkTimer > 0) {
			blinkTimer--;
		}
		if (cooldown > 0) {
			cooldown--;
		}
		updateAnimation();
		// life counts down only from above 0, and an actor at 1 is removed this frame. A spawned
		// actor leaves once off screen. hitTargets runs only for shots.
		if (life > 0 && --life == 0 || actorId < 0 && !isOnScreen() || marks[GameUi.shotMark] != 0 && hitTargets()) {
			deactivate(false);
			return false;
		}
		// takeHit sets 0x40100000, so an actor struck while in state 0 moves to state 1.
		if (state == 0 && hasFlag(0x40100000)) {
			setState(1);
		}
		if (actorId >= 0 && GameCanvas.player != null) {
			boolean now = touchesPlayer(GameCanvas.player);
			// The event starts only on the first frame of contact, not on every frame the boxes
			// touch.
			if (now && !touching) {
				Stage.reach(actorId);
			}
			touching = now;
		}
		return process();
	}

	/** What an actor does in a frame; false until its parameters are read. */
	public boolean process() {
		return !hasFlag(NEEDS_INIT);
	}

	/** A shot hits the first live target it overlaps. */
	private boolean hitTargets() {
		for (int slot = GameCanvas.activeHead; slot >= 0; slot = GameCanvas.actorNext[slot]) {
			GameSprite other = GameCanvas.actors[slot];
			if (other != this && other != GameCanvas.player && (GameData.actionParams[other.type] & 1) != 0 && other.vars[0] > 0 && other.hasFlag(0x80000008)
					&& ShapeRenderer.overlaps(getBox(1, boxA), other.getBox(1, boxB))) {
				// 0x40800000 tells the target it was struck; Monster.process turns it into the
				// hurt state.
				other.setFlag(0x40800000);
				other.hitBy(this);
				return true;
			}
		}
		return false;
	}

	/** A pickup thrown out falls until it lands. */
	public final void tick() {
		if (landed) {
			return;
		}
		// A pickup gains a quarter pixel a frame of falling speed.
		dy += 64;
		posX += dx;
		posY += dy;
		int feet = posY >> 8;
		// The landing test runs only while falling, with the row the feet were on before this
		// step.
		if (dy > 0 && landsAt(posX >> 8, feet, feet - (dy >> 8) - 1)) {
			// The feet snap to the top of their 16-pixel tile: 37 becomes 32.
			posY = (feet & ~15) << 8;
			landed = true;
		}
	}

	public final void resetTimers() {
		blinkTimer = 0;
		cooldown = 0;
	}

	// ─── Movement ──────────────────────────────────────────────────────────────

	/** Moves by the speeds, the step of the action and what carries it, against the map's tiles; once a frame. */
	public void move() {
		// Runs at most once per frameTime and never without a map.
		if (movedAt == GameCanvas.frameTime || MapRenderer.mapData == null) {
			return;
		}
		movedAt = GameCanvas.frameTime;
		// Only kinds with action flag bit 1 fall and hit tiles; others move freely by velY.
		boolean falls = (GameData.actionFlags[type] & 1) != 0;
		int step = velX + forward;
		if (step != 0) {
			posX += step;
			getBox(1, tempBox);
			// The leading edge of the body box is probed every 8 pixels down its height; only
			// falling kinds are stopped.
			int edge = step > 0 ? tempBox[2] - 1 : tempBox[0];
			for (int y = tempBox[1]; falls && y < tempBox[3] - 1; y += 8) {
				if (isSolid(edge >> 4, y >> 4)) {
					posX -= step;
					velX = 0;
					break;
				}
			}
		}
		if (!falls) {
			posY += velY;
			return;
		}
		boolean carried = linkTarget != null && (linkMode & 2) != 0;
		if (carried) {
			posX += carry;
		}
		// While standing (blockedFlag from the last frame) or in state 17 the actor gains no speed
		// down.
		if (!blockedFlag && state != 17) {
			// The cap of 2048 is 8 pixels a frame, half a 16-pixel tile.
			velY = Math.min(velY + GRAVITY, 2048);
		}
		int before = posY >> 8;
		posY += velY;
		int feet = posY >> 8;
		int x = posX >> 8;
		blockedFlag = false;
		wasMoving = false;
		// Tests the pixel under the feet; a one-way floor holds only if the feet came from its top
		// row or above.
		if (velY >= 0 && landsAt(x, feet + 1, before)) {
			// The feet rest on the top row of the tile below: feet at 50 give 51 & ~15 = 48.
			posY = ((feet + 1) & ~15) << 8;
			velY = 0;
			velX = 0;
			blockedFlag = true;
		} else if (velY < 0) {
			getBox(1, tempBox);
			if (isSolid(x >> 4, tempBox[1] >> 4)) {
				// Hitting a ceiling moves the box top down to the next tile row: a top of 35 goes
				// to 48, 13 pixels down.
				posY += ((tempBox[1] | 15) + 1 - tempBox[1]) << 8;
				velY = 0;
				wasMoving = true;
			}
		}
		// An actor being carried counts as standing while it is not rising.
		if (carried && velY >= 0) {
			blockedFlag = true;
		}
	}

	/** Tiles 1, 7 and the outside of the map (15) stop an actor. */
	private static boolean isSolid(int col, int row) {
		int tile = MapRenderer.mapData.getTile(col, row);
		return tile == 1 || tile == 7 || tile == 15;
	}

	/** Feet at y land on a solid tile, or on a one-way floor (17) they came down onto. */
	private static boolean landsAt(int x, int y, int before) {
		int tile = MapRenderer.mapData.getTile(x >> 4, y >> 4);
		return tile == 1 || tile == 7 || tile == 15 || tile == 17 && before <= (y & ~15);
	}

	public void checkCollision() {
		if (this == GameCanvas.player) {
			GameCanvas.player.resolveCollisions();
		}
	}

	public final void setPosition(int x, int y) {
		posX = x << 8;
		posY = y << 8;
	}

	public final int getDirection() {
		return facingLeft ? -1 : 1;
	}

	public final void turnAround() {
		setFacing(-getDirection());
	}

	public final void setFacing(int direction) {
		facingLeft = direction < 0;
		if (controller != null) {
			controller.transform = (byte) (facingLeft ? 2 : 0);
		}
	}

	/** Centres the camera on the actor. */
	public final void followCamera() {
		Camera.setView(posX >> 8, (posY >> 8) - 24);
	}

	// ─── Boxes ─────────────────────────────────────────────────────────────────

	/** Fills box with the actor's box in the level: 1 body, 2 attack, 0 the record's. */
	public final short[] getBox(int which, short[] box) {
		short[] relative = controller == null ? null : controller.box(which == 2 ? 7 : 3);
		boolean empty = relative == null || relative[0] == relative[2];
		// The record's box is used for which 0, or for the body when the frame has none; the
		// attack box never comes from the record.
		if (actorId >= 0 && (which == 0 || which != 2 && empty)) {
			return GameCanvas.getActorBox(actorId, box);
		}
		int x = posX >> 8;
		int y = posY >> 8;
		// With no box in the frame the box shrinks to the point at the feet.
		if (empty) {
			box[0] = box[2] = (short) x;
			box[1] = box[3] = (short) y;
			return box;
		}
		// Facing left mirrors the box about x: left -8 and right 4 give x - 4 to x + 8.
		box[0] = (short) (facingLeft ? x - relative[2] : x + relative[0]);
		box[2] = (short) (facingLeft ? x - relative[0] : x + relative[2]);
		box[1] = (short) (y + relative[1]);
		box[3] = (short) (y + relative[3]);
		return box;
	}

	/** The actor's attack box reaches the other's body. */
	public final boolean canReach(GameSprite other) {
		return ShapeRenderer.overlaps(getBox(2, boxA), other.getBox(1, boxB));
	}

	public final boolean touchesPlayer(GameWorld player) {
		return ShapeRenderer.touches(getBox(1, boxA), player.getBox(1, boxB));
	}

	public final boolean canScan() {
		return isOnScreen();
	}

	public final boolean isOnScreen() {
		// A fresh array leaves boxA, boxB and tempBox as the caller left them.
		return ShapeRenderer.touches(getBox(1, new short[4]), Camera.viewRect);
	}

	// ─── Combat ────────────────────────────────────────────────────────────────

	/** Takes a blow: defence (vars[5]) lessens it; the player's last point lasts until his death action ends. */
	public boolean takeHit(int strength) {
		// A dead or blinking actor takes no blow.
		if (dead || blinkTimer > 0) {
			return false;
		}
		// A blow always does at least 1: strength 3 against defence 5 still takes 1.
		int damage = Math.max(1, strength - vars[5]);
		if (damage >= vars[0]) {
			dead = true;
			vars[0] = (short) (this == GameCanvas.player ? 1 : 0);
		} else {
			vars[0] -= damage;
		}
		setFlag(0x40100000);
		return true;
	}

	public boolean checkDeath() {
		return dead;
	}

	/** Is struck by an attacker; true when the blow kills. */
	public final boolean hitBy(GameSprite attacker) {
		cooldown = 8;
		// The player strikes with attackValue(0); other actors strike with vars[4].
		takeHit(attacker instanceof GameWorld ? ((GameWorld) attacker).attackValue(0) : attacker.vars[4]);
		return dead;
	}

	public final void clearTarget() {
		cooldown = 0;
	}

	/** 2 while the sound effects play. */
	public final int getCommand() {
		return SoundPlayer.enabled ? 2 : 0;
	}

	// ─── Drawing ───────────────────────────────────────────────────────────────

	/** A text that floats over the actor for a while. */
	public final void showMessage(int value, String message, byte kind) {
		text = message;
		// A negative kind sets the time in frames as -kind * 2 (-15 gives 30); otherwise it lasts
		// 20 frames.
		textTicks = kind < 0 ? -kind * 2 : 20;
	}

	/** Draws the floating text rising from (x, y) on the screen. */
	public final void paintAt(Graphics g, int x, int y) {
		if (textTicks > 0) {
			textTicks--;
			g.setClip(0, 0, 176, 220);
			// The text climbs 1 to 20 pixels and starts again every 20 frames; anchor 33 is
			// HCENTER | BOTTOM.
			GameCanvas.drawOutlinedString(g, text, x, y - (20 - textTicks % 20), 33, color == -1 ? 0xFFFFFF : color, 0);
		}
	}

	public void draw(Graphics g) {
		int x = posX >> 8;
		int y = posY >> 8;
		// While blinking the actor is drawn only on even counts.
		if (controller != null && (blinkTimer <= 0 || blinkTimer % 2 == 0)) {
			controller.setPosition(x, y);
			controller.drawFrame(g, null);
		}
		paintAt(g, x - Camera.cameraX, y - Camera.cameraY - 48);
	}

	// ─── Level script hooks ────────────────────────────────────────────────────

	/** Follows this actor's track in the running cutscene: keys of {step, x, y (shorts), action, facing, -}. */
	public final void updateCutscene() {
		byte[] track = GameData.cutsceneData[GameCanvas.cutsceneId][cutsceneTrack];
		int step = GameCanvas.cutsceneStep;
		// Each key is 9 bytes; moves to the last key whose step has been reached.
		while (cutsceneKey + 1 < track.length / 9 && step >= key(track, cutsceneKey + 1, 0)) {
			cutsceneKey++;
		}
		int from = key(track, cutsceneKey, 0);
		int x = key(track, cutsceneKey, 2);
		int y = key(track, cutsceneKey, 4);
		// Between keys the position is linear: keys at 10 and 20 with x 0 and 100 give 50 at step
		// 15. Here the next key's step is above the current step, so span is above 0.
		if (cutsceneKey + 1 < track.length / 9 && step > from) {
			int span = key(track, cutsceneKey + 1, 0) - from;
			x += (key(track, cutsceneKey + 1, 2) - x) * (step - from) / span;
			y += (key(track, cutsceneKey + 1, 4) - y) * (step - from) / span;
		}
		setPosition(x, y);
		int i = cutsceneKey * 9;
		// The action starts again only when the key changes it, not on every frame.
		if (currentAction != track[i + 6]) {
			setAction(track[i + 6]);
		}
		setFacing(track[i + 7] != 0 ? -1 : 1);
	}

	private static int key(byte[] track, int index, int at) {
		int i = index * 9 + at;
		// A big-endian signed 16-bit word.
		return (short) ((track[i] & 0xff) << 8 | track[i + 1] & 0xff);
	}

	/** An actor a script woke plays its action, then sleeps. */
	public final void updateScript() {
		if (controller == null || controller.isFinished(4)) {
			awake = false;
			// Counts itself off Stage.scriptActors when its action ends or it has none.
			Stage.scriptActors--;
		}
	}

	/** An actor an event moves plays its action, then rests. */
	public final void updateEvent() {
		updateAnimation();
		if (controller == null || controller.isFinished(4)) {
			active = false;
			Stage.eventActors--;
		}
	}
}
