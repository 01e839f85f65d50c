/*
 * Drives scripted level objects whose behaviour is picked by looking up their type in
 * GameData.actionValues. While the NEEDS_INIT flag is set, runAction reads the object's parameters
 * into params and vars through the matching init method and then clears the flag, so each init
 * runs once per raise of the flag. After that, every process call dispatches on the same lookup to
 * a per-frame handler for pickups, patrolling platforms, trigger zones, breakables or scripted
 * paths. Handlers share state with GameCanvas.player and with statics such as
 * GameSprite.stateMask, Camera.bounded and Camera.limits.
 */
package unnamed;

public final class AiBehavior extends GameSprite {

	public AiBehavior() {
		super();
	}

	/**
	 * When WIPE_STATES is set, timers are reset and two flag bits are set before the base update
	 * runs. runAction then runs after the base update on every call, whatever that update returns.
	 */
	public final boolean update() {
		if (hasFlag(WIPE_STATES)) {
			resetTimers();
			flags |= 0x1000001;
		}
		boolean active = super.update();
		runAction();
		return active;
	}

	/**
	 * Types with no init case here, such as ACT_ENTER_WAYPOINT, only get the flag cleared.
	 */
	public final void runAction() {
		if (hasFlag(NEEDS_INIT)) {
			switch (GameData.actionValues[type]) {
				case ACT_INIT_EXT_PARAMS:
					readExtendedParams();
					break;
				case ACT_INIT_TWO_PARAMS:
					readTwoParams();
					break;
				case ACT_INIT_TYPE_ONLY:
					readTypeOnly();
					break;
				case ACT_RESET_STATE:
					reset();
					break;
				case ACT_MOVE_FORWARD:
					initMove();
					break;
				case ACT_INIT_PARAMS:
					initParams();
					break;
				case ACT_WAIT_AND_FACE:
					setIdle();
					break;
				case ACT_ACTIVATE_AT_PLAYER:
					spawn();
					break;
				case ACT_LOAD_PATH:
					readPath();
					break;
			}
			clearFlag(NEEDS_INIT);
		}
	}

	/**
	 * Returns false without running any handler when the base process does, and true otherwise,
	 * even for types with no handler. Each handler reads the params layout written by the init
	 * method that runAction picks for the same type, so the two must change together.
	 */
	public final boolean process() {
		if (!super.process()) {
			return false;
		}
		switch (GameData.actionValues[type]) {
			case ACT_INIT_EXT_PARAMS:
				checkNeighbours();
				break;
			case ACT_INIT_TWO_PARAMS:
				collectItem();
				break;
			case ACT_INIT_TYPE_ONLY:
				collectMoney();
				break;
			case ACT_RESET_STATE:
				breakWhenStruck();
				break;
			case ACT_ENTER_WAYPOINT:
				handleFollow();
				break;
			case ACT_CHECK_FLAW:
				fireFlag();
				break;
			case ACT_MOVE_FORWARD:
				handleState();
				break;
			case ACT_INIT_PARAMS:
				patrol();
				break;
			case ACT_WAIT_AND_FACE:
				waitOrRest();
				break;
			case ACT_PLAY_DEMO:
				waitAndStop();
				break;
			case ACT_LOAD_PATH:
				followPath();
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Speeds in params[1] and params[2] are shifted left by 8, into the same fixed point as posX
	 * and posY. patrol uses params[4] as the wait length and params[3] as the move length. Only
	 * when params[0] is 1 are dx and dy set here.
	 */
	public final void initParams() {
		allocParams(5);
		vars[0] = 0;
		params[0] = readParam(16399);
		params[1] = readParam(16400) << 8;
		params[2] = readParam(16402) << 8;
		params[3] = readParam(16401);
		params[4] = readParam(16403);
		if (params[0] == 1) {
			dx = params[1];
			dy = params[2];
		}
	}

	/**
	 * vars[0] counts frames: below params[4] it only counts, then it moves by dx and dy each frame
	 * until it passes params[3] + params[4], when it resets and reverses. Example: params[4] = 10
	 * and params[3] = 20 wait while vars[0] is 0 to 9, move while it is 10 to 30 (21 steps), and
	 * reverse at 31.
	 */
	private void patrol() {
		if (vars[0] < params[4]) {
			vars[0]++;
		} else {
			if (vars[0] > params[3] + params[4]) {
				vars[0] = 0;
				dx = -dx;
				dy = -dy;
			} else {
				vars[0]++;
				posX += dx;
				posY += dy;
			}
		}
		// While the player is linked to this object, its posY is pinned to this object's posY plus
		// controller.baseOffsets[1] in 8-bit fixed point, and dx is handed over as carry so the
		// player rides along.
		if (GameCanvas.player.linkTarget != null && GameCanvas.player.linkTarget == this) {
			GameCanvas.player.posY = posY + (controller.baseOffsets[1] << 8);
			GameCanvas.player.carry = dx;
			switch (params[0]) {
				case PATROL_SINE:
					// In PATROL_SINE mode a stopped platform restarts once the player is on it:
					// the counter goes back to zero, and zero speeds are restored from params[1]
					// and params[2].
					if (dx == 0 && dy == 0) {
						vars[0] = 0;
					}
					dx = dx == 0 ? params[1] : dx;
					dy = dy == 0 ? params[2] : dy;
					break;
				default:
					break;
			}
			GameCanvas.player.actionLock = 0;
		}
	}

	/**
	 * checkNeighbours reads params[0..1] as axis selectors, params[2..3] as 4-bit fields,
	 * params[4] as the camera-lock switch, params[5] as the neighbour-check switch and
	 * params[6..9] as actor ids.
	 */
	public final void readExtendedParams() {
		allocParams(10);
		params[0] = readParam(16399);
		params[1] = readParam(16400);
		params[2] = readParam(16401);
		params[3] = readParam(16402);
		params[4] = readParam(16403);
		params[5] = readParam(16404);
		params[6] = readParam(16405);
		params[7] = readParam(16406);
		params[8] = readParam(16407);
		params[9] = readParam(16408);
	}

	/**
	 * With params[5] set, the zone disbands once none of up to four listed actors is found with
	 * vars[0] > 0 or the tested flag. A negative id marks an empty slot. Disbanding releases the
	 * camera, deactivates the zone, clears stateMask and zeroes params[0..1].
	 */
	public final void checkNeighbours() {
		if (params[5] != 0) {
			int clear = 1;
			for (int slot = 0; slot < 4; slot++) {
				GameSprite actor;
				if (params[6 + slot] >= 0) {
					actor = findActor(params[6 + slot], false);
					// One actor that is still present keeps the zone, so the loop stops at the
					// first match.
					if (actor != null && (actor.vars[0] > 0 || actor.hasFlag(1075838976))) {
						clear = 0;
						break;
					}
				}
			}
			if (clear != 0) {
				Camera.bounded = false;
				setActive(false);
				GameSprite.stateMask = 0;
				params[0] = 0;
				params[1] = 0;
				return;
			}
		}
		if (params[4] != 0) {
			// Camera lock: Camera.limits is copied from the zone box only on the first overlapping
			// frame. Entry 0 is lowered by 176 and entry 2 raised by 176, so later frames do not
			// widen it again. A zone out of view falls through to the stateMask update at the end.
			if (ShapeRenderer.overlaps(Camera.viewRect, getBox(boxIndex, GameSprite.boxA))) {
				if (!Camera.bounded) {
					System.arraycopy(GameSprite.boxA, 0, Camera.limits, 0, 4);
					Camera.limits[0] -= 176;
					Camera.limits[2] += 176;
				}
				Camera.bounded = true;
				return;
			}
		} else {
			// Trigger: this zone's box is tested against player box 1. Outside it, stateMask is
			// cleared only for axis zones without a neighbour list.
			getBox(boxIndex, GameSprite.boxA);
			GameCanvas.player.getBox(1, GameSprite.boxB);
			if (!ShapeRenderer.overlaps(GameSprite.boxA, GameSprite.boxB)) {
				if (params[5] == 0) {
					if (params[0] != 0 || params[1] != 0) {
						GameSprite.stateMask = 0;
					}
				}
				return;
			}
			// Inside, the axis selectors decide what is published. With neither set, params[2]
			// goes to bits 8-11 and params[3] to bits 0-3, so 3 and 5 OR in 0x305. With both set,
			// the zone's cell on both axes is recorded, and with one set, only that axis.
			if (params[0] == 0 && params[1] == 0) {
				GameSprite.stateMask |= (params[2] & 0xf) << 8;
				GameSprite.stateMask |= params[3] & 0xf;
			} else if (params[0] != 0 && params[1] != 0) {
				GameSprite.cellX = posX >> 8;
				GameSprite.cellY = posY >> 8;
				GameSprite.stateMask |= 0x8000000;
			} else if (params[0] != 0) {
				GameSprite.stateMask |= 0x2000000;
				GameSprite.cellX = posX >> 8;
			} else if (params[1] != 0) {
				GameSprite.stateMask |= 0x4000000;
				GameSprite.cellY = posY >> 8;
			}
		}
		// Reached on every path that does not return early; the current state is shifted into bits
		// 24 and up.
		GameSprite.stateMask |= state << 24;
	}

	public final void readTypeOnly() {
		allocParams(1);
		setAction(0);
		params[0] = readParam(16399);
	}

	/**
	 * After tick, a landed pickup has all motion zeroed. On touch it shows params[0] in a message,
	 * adds that amount to the player's money, deactivates, and sets a flag that stops the timeout
	 * below. While boxIndex is negative, waitCounter counts frames. Starting from 0, the 132nd
	 * such frame removes the pickup.
	 */
	public final void collectMoney() {
		tick();
		if (landed) {
			angle = 0;
			dy = 0;
			spin = 0;
			dx = 0;
		}
		GameWorld world = GameCanvas.player;
		if (touchesPlayer(world)) {
			world.showMessage(params[0], new StringBuffer().append("金钱+").append(params[0]).toString(), (byte) 1);
			world.addMoney(params[0]);
			setActive(false);
			setFlag(-2147483520);
			return;
		}
		if (boxIndex < 0) {
			if (waitCounter++ > 130 && !hasFlag(-2147483520)) {
				setActive(false);
			}
		}
	}

	/**
	 * params[1] is the negated value of the first param id. Starting in state 1 means handleState
	 * first waits for controller.isFinished(4) before it accepts the player.
	 */
	public final void initMove() {
		allocParams(2);
		params[0] = readParam(16400);
		params[1] = -readParam(16399);
		setState(1);
	}

	/**
	 * stopCarrying is called every frame before the switch. In state 0, a touching, linked player
	 * is launched on the third such frame, as vars[0] goes 0, 1, 2. The launch uses velocities
	 * params << 8, and setSpeed is called only for a nonzero vertical speed. State 1 returns to 0
	 * once controller.isFinished(4) is true.
	 */
	private void handleState() {
		GameWorld world = GameCanvas.player;
		GameCanvas.player.stopCarrying(this);
		switch (state) {
			case 0:
				if (touchesPlayer(world) && world.linkTarget == this) {
					if (vars[0] > 1) {
						setState(1);
						world.changeState(6, -1, false);
						world.setAction(ActionTable.actionTable[6][3]);
						world.controller.setAction(8);
						world.velX = params[1] << 8;
						world.velY = params[0] << 8;
						if (world.velY != 0) {
							world.setSpeed(world.velY);
						}
						vars[0] = 0;
					} else {
						vars[0]++;
					}
				}
				break;
			case 1:
				if (controller.isFinished(4)) {
					setState(0);
				}
				break;
			default:
				break;
		}
	}

	public final void readTwoParams() {
		allocParams(2);
		params[0] = readParam(16399);
		params[1] = readParam(16400);
	}

	/**
	 * params[0] picks the target: 0 adds to items and 1 adds to stock, and the name is shown only
	 * if the add succeeds. The pickup is removed on touch in every case, even for other values.
	 * Its timeout threshold is 230 frames instead of 130.
	 */
	private void collectItem() {
		tick();
		if (touchesPlayer(GameCanvas.player)) {
			if (params[0] == 0) {
				Item item = Item.create((short) params[0], (short) params[1]);
				if (GameCanvas.player.addItem(item)) {
					GameCanvas.player.showMessage(0, item.getName(), (byte) 0);
				}
			} else {
				if (params[0] == 1) {
					Item item = Item.create((short) params[0], (short) params[1]);
					if (GameCanvas.player.addStock(item)) {
						GameCanvas.player.showMessage(0, item.getName(), (byte) 0);
					}
				}
			}
			setActive(false);
		}
		if (boxIndex < 0) {
			if (waitCounter++ > 230 && !hasFlag(-2147483520)) {
				setActive(false);
			}
		}
	}

	/**
	 * State 0 waits for the flag to reach 1, state 1 is removed once the controller finishes, and
	 * state 4 moves to 5. Other states, including 5, do nothing here.
	 */
	private void handleFollow() {
		GameCanvas.player.stopCarrying(this);
		switch (state) {
			case 0:
				if (hasFlag(1074790400)) {
					setState(1);
				}
				break;
			case 1:
				if (controller.isFinished(4)) {
					setActive(false);
				}
				break;
			case 4:
				if (controller.isFinished(4)) {
					setState(5);
				}
				break;
			default:
				break;
		}
	}

	public final void reset() {
		setState(0);
	}

	/**
	 * The flag tested first is the one scanTargets raises on reachable objects of this type in
	 * state 0. It is consumed and replaced by the value checkNeighbours treats as present. States
	 * 1 and then 2 each wait for the controller, and state 2 ends with action 4 and removal.
	 */
	public final void breakWhenStruck() {
		if (hasFlag(1074790400)) {
			setState(1);
			setFlag(-2147483392);
			clearFlag(1074790400);
			setFlag(1075838976);
			return;
		}
		if (state == 1 && controller.isFinished(4)) {
			setState(2);
			return;
		}
		if (state == 2 && controller.isFinished(4)) {
			setAction(4);
			setActive(false);
		}
	}

	/**
	 * Places the object at the camera view origin and registers it with GameCanvas as the overlay
	 * actor.
	 */
	public final void spawn() {
		setState(0);
		setPosition(Camera.viewX, Camera.viewY);
		GameCanvas.setOverlayActor(this);
	}

	public final void waitAndStop() {
		if (controller.isFinished(4)) {
			setActive(false);
		}
	}

	public final void setIdle() {
		setState(0);
		vars[4] = 100;
	}

	/**
	 * State 0 does nothing here. State 1 moves to 2 when the controller finishes, and state 2
	 * scans for targets every frame until the controller finishes, then removes itself.
	 */
	public final void waitOrRest() {
		if (state == 1) {
			if (controller.isFinished(4)) {
				setState(2);
			}
		} else if (state == 2) {
			if (controller.isFinished(4)) {
				setActive(false);
			} else {
				scanTargets();
			}
		}
	}

	/**
	 * Touching the player clears the flag that scanTargets needs before it hits an actor.
	 */
	public final void fireFlag() {
		if (touchesPlayer(GameCanvas.player)) {
			clearFlag(-2147483640);
		}
	}

	/**
	 * params[2] is the step count, and step i fills params[4+3i] to params[6+3i] from ids 16403+3i
	 * onward. The 28 slots hold up to 8 steps. The middle value of each step is a promptTexts
	 * index turned into a mask by parseFlags.
	 */
	public final void readPath() {
		allocParams(28);
		params[0] = readParam(16400);
		params[1] = readParam(16399);
		params[2] = readParam(16401);
		params[3] = readParam(16402);
		vars[0] = 0;
		// each path step takes three parameters
		for (int index = 0; index < params[2]; index++) {
			params[4 + 3 * index + 0] = readParam(16403 + 3 * index);
			params[4 + 3 * index + 1] = parseFlags(readParam(16404 + 3 * index));
			params[4 + 3 * index + 2] = readParam(16405 + 3 * index);
		}
	}

	/**
	 * While vars[0] is below the step count, marks the tutorial active with this object, holds it
	 * at the camera origin and takes its state from the current step's third value. vars[0] is not
	 * changed here.
	 */
	public final void followPath() {
		if (vars[0] < params[2]) {
			GameCanvas.tutorialActive = true;
			GameCanvas.tutorialActor = this;
			setPosition(Camera.viewX, Camera.viewY);
			setState(params[4 + vars[0] * 3 + 2]);
		} else {
			if (controller.isFinished(4)) {
				setActive(false);
			}
		}
	}

	// builds a bit mask from the characters of the stored name
	public static final int parseFlags(int index) {
		// Each of '0' to '9', 'a' and 'b' ORs in its own bit; other characters are ignored and
		// repeats add nothing. Example: "28" gives 1 | 2 = 3.
		int flags = 0;
		String name = GameCanvas.promptTexts[index];
		for (int pos = 0; pos < name.length(); pos++) {
			switch (name.charAt(pos)) {
				case '0':
					flags |= 0x10;
					break;
				case '1':
					flags |= 0x20;
					break;
				case '2':
					flags |= 1;
					break;
				case '3':
					flags |= 0x40;
					break;
				case '4':
					flags |= 4;
					break;
				case '5':
					flags |= 0x4000;
					break;
				case '6':
					flags |= 8;
					break;
				case '7':
					flags |= 0x100;
					break;
				case '8':
					flags |= 2;
					break;
				case '9':
					flags |= 0x200;
					break;
				case 'a':
					flags |= 0x1000;
					break;
				case 'b':
					flags |= 0x2000;
					break;
				default:
					break;
			}
		}
		return flags;
	}

	/**
	 * Scans only when box 2 has nonzero extent on both axes and canScan allows it. It walks the
	 * active list from activeHead through actorNext until -1. Each hit on an actor with vars[0] >
	 * 0, expired cooldown and the fireFlag bit calls clearTarget, sets a flag and calls hitBy. The
	 * sound plays only when getCommand() is 2.
	 */
	private void scanTargets() {
		getBox(2, GameSprite.boxA);
		if (GameSprite.boxA[0] != GameSprite.boxA[2] && GameSprite.boxA[1] != GameSprite.boxA[3]) {
			if (!canScan()) {
				return;
			}
			for (int index = GameCanvas.activeHead; index != -1; index = GameCanvas.actorNext[index]) {
				GameSprite other = GameCanvas.actors[index];
				if (GameData.actionValues[other.type] == ACT_RESET_STATE && other.state == 0 && canReach(other)) {
					other.setFlag(1074790400);
				}
				if ((GameData.actionParams[other.type] & ACTOR_HITTABLE) != 0 && other.vars[0] > 0 && other.cooldown <= 0 && other.hasFlag(-2147483640) && canReach(other)) {
					if (getCommand() == 2) {
						SoundPlayer.play(2, 100);
					}
					clearTarget();
					other.setFlag(1082130432);
					other.hitBy(this);
				}
			}
			return;
		}
	}

	/**
	 * ACTOR_HITTABLE is tested against GameData.actionParams[type]; the ACT_ values are compared
	 * with GameData.actionValues[type].
	 */
	private static final int ACTOR_HITTABLE = 1;
	private static final int ACT_INIT_EXT_PARAMS = 3;
	private static final int ACT_INIT_TWO_PARAMS = 7;
	private static final int ACT_INIT_TYPE_ONLY = 8;
	private static final int ACT_RESET_STATE = 9;
	private static final int ACT_ENTER_WAYPOINT = 103;
	private static final int ACT_CHECK_FLAW = 150;
	private static final int ACT_MOVE_FORWARD = 151;
	private static final int ACT_INIT_PARAMS = 152;
	private static final int ACT_WAIT_AND_FACE = 154;
	private static final int ACT_ACTIVATE_AT_PLAYER = 300;
	private static final int ACT_LOAD_PATH = 500;
	private static final int ACT_PLAY_DEMO = 1000;
	private static final int PATROL_SINE = 2;
	private static final int WIPE_STATES = 8;
}
