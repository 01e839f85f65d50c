package unnamed;

/**
 * Monster: an enemy (types 4, 100, 101, 111, told apart by their records). It
 * walks its area, turns to the player and comes at him when he is near,
 * strikes him with its attack, is hurt by his blows and dies. Its record
 * gives its life, and [15] its area (pixels each way), [16] how far it sees,
 * [17] its speed (8.8), [18] attack, [19] defence, [20] the EXP it is worth.
 * Its actions: 1 walk, 2 attack, 3 hurt, 4 die.
 */
public final class Monster extends GameSprite {
	/** While set, no monster moves. */
	public static boolean frozen;
	private int home;

	public final void init() {
		super.init();
		// The area of record word 15 is measured from this starting x.
		home = posX;
		// Words 18 and 19: attack and defence.
		vars[4] = (short) readParam(0x4012);
		vars[5] = (short) readParam(0x4013);
		clearFlag(NEEDS_INIT);
		setState(1);
	}

	public final boolean process() {
		GameWorld player = GameCanvas.player;
		if (dead) {
			if (state != 4) {
				setState(4);
				velX = 0;
			} else if (controller == null || controller.isFinished(4)) {
				// The tenth kill clears the stage.
				if (++GameCanvas.killCount >= 10) {
					GameCanvas.stageCleared = true;
				}
				// The EXP of word 20 goes to the player's vars[35].
				player.vars[35] += readParam(0x4014);
				deactivate(false);
				return false;
			}
			return true;
		}
		if (hasFlag(0x40800000)) {
			// Clears both the struck bit (0x40800000) and the bit takeHit sets (0x40100000).
			clearFlag(0x40900000);
			blinkTimer = 6;
			velX = 0;
			setState(3);
			return true;
		}
		int toPlayer = (player.posX - posX) >> 8;
		switch (state) {
		case 2:
			if (controller == null || controller.isFinished(4)) {
				setState(1);
			} else if (ShapeRenderer.overlaps(getBox(2, boxA), player.getBox(1, boxB))) {
				player.takeHit(vars[4]);
			}
			break;
		case 3:
			if (controller == null || controller.isFinished(4)) {
				setState(1);
			}
			break;
		default:
			// Sees the player within word 16 across and 48 pixels up or down, while he is alive.
			if (Math.abs(toPlayer) < readParam(0x4010) && Math.abs((player.posY - posY) >> 8) < 48 && !player.dead) {
				setFacing(toPlayer);
				// Within 28 pixels it stops and attacks.
				if (Math.abs(toPlayer) < 28) {
					velX = 0;
					setState(2);
					break;
				}
			} else if (Math.abs(posX - home) >> 8 >= readParam(0x400f)) {
				setFacing(home - posX);
			}
			// The speed follows the facing anew each frame.
			velX = readParam(0x4011) * getDirection();
			break;
		}
		return true;
	}
}
