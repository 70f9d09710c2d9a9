package act_02;

public final class Monster extends CharacterActor {
	



	/**
	 * Pairs of x offsets per slot: index slot*2 is used when the player faces 1 and
	 * index slot*2+1 otherwise, so the table must hold two entries for every slot value.
	 */
	private static byte[] targetOffsets = new byte[] { 10, 15, 10, 15, 10, 15,
			10, 15, 10, 15, 10, 15 };

	boolean[] attackFlags = new boolean[4];

	private static byte chaseRange = 60;
	private int idleTimer = 0;

	private int attackCharge = 12;
	private int attackThreshold = 12;

	private byte slot = -1;
	boolean engaged;
	static int attackBonus;
	byte[] restoreScale = new byte[2];

	public Monster() {
		this.visible = false;
		this.inUse = false;

		engaged = false;

	}

	/**
	 * The spriteSet and duration arguments are ignored; spriteSet is always 19 and actionDuration
	 * always 37. action must be 12 to 15, because slot becomes action - 12 and indexes the
	 * offset and box tables.
	 */
	final void initialize(int x, int y, int spriteSet, int action,
			int facing, int duration) {
		this.posX = x;
		this.posY = y;
		this.spriteSet = 19;
		this.actionType = (byte)action;
		switch (actionType) {
		case 12:
			this.restoreScale[0] = 5;
			this.restoreScale[1] = 5;
			break;
		case 13:
			this.restoreScale[0] = 2;
			this.restoreScale[1] = 4;
			break;
		case 14:
			this.restoreScale[0] = 4;
			this.restoreScale[1] = 2;
			break;
		case 15:
			this.restoreScale[0] = 4;
			this.restoreScale[1] = 2;
			break;
		}
		// Maps action 12..15 to slot 0..3, for example action 14 gives slot 2.
		this.slot = (byte)(this.actionType - 12);
		this.facing = 1;
		this.visible = true;
		this.actionDuration = 37;
		this.inUse = true;
		this.engaged = true;

		// Every initialized monster marks the player's companion as active.
		this.game.player.dirty = true;
		changeState((byte)2);

	}

	/**
	 * Loads the frames for the action, then, for action 4 only, applies the per-slot effect
	 * when the charge is full. Any exception is printed and swallowed, and debugStep shows how far
	 * it got.
	 */
	final void changeState(byte action) {
		int debugStep = 0;
		try {
			this.loadActionFrames(action, gameData.animAliases[this.actionType]);
			debugStep=1;
			switch (action) {
			case 4:
				int stepMarker;
				debugStep=2;
				switch (this.slot) {
				case 0:
					// A full charge adds the pet-slot value times restoreScale[0] to stat 0 and
					// times restoreScale[1] to stat 1, and then empties the charge. For example, a
					// slot value of 3 with scales of 5 adds 15 to each.
					if (this.attackCharge >= this.attackThreshold) {
						this.attackFlags[0] = true;
						game.hero
								.changeProperty(
										0,
										Hero.petLevels[game.hero.pet.actionType - 12]
												* this.restoreScale[0]);
						game.hero
								.changeProperty(
										1,
										Hero.petLevels[game.hero.pet.actionType - 12]
												* this.restoreScale[1]);
						this.attackCharge = 0;
					}
					stepMarker = 3;

					debugStep=4;
					break;
				case 1:
					if (this.attackCharge >= this.attackThreshold) {
						game.hero
								.changeProperty(
										0,
										Hero.petLevels[game.hero.pet.actionType - 12]
												* this.restoreScale[0]);
						game.hero
								.changeProperty(
										1,
										Hero.petLevels[game.hero.pet.actionType - 12]
												* this.restoreScale[1]);
						this.attackCharge = 0;
					}
					break;
				case 2:
					if (this.attackCharge >= this.attackThreshold) {
						game.hero
								.changeProperty(
										0,
										Hero.petLevels[game.hero.pet.actionType - 12]
												* this.restoreScale[0]);
						game.hero
								.changeProperty(
										1,
										Hero.petLevels[game.hero.pet.actionType - 12]
												* this.restoreScale[1]);
						this.attackCharge = 0;
					}
					break;
				case 3:
					debugStep=10;
					// The first spawn argument is 35 when the player faces 1 and 25 otherwise.
					if (game.player.facing == 1) {
						Projectile.spawnLinked(35, 18, 10, this.posX, this.posY, 3, 1,
								game.bullets, 3, this.facing);
					} else {
						Projectile.spawnLinked(25, 18, 10, this.posX, this.posY, 3, 1,
								game.bullets, 3, this.facing);
					}
					
					if (this.attackCharge >= this.attackThreshold) {
						game.hero
								.changeProperty(
										0,
										Hero.petLevels[game.hero.pet.actionType - 12]
												* this.restoreScale[0]);
						game.hero
								.changeProperty(
										1,
										Hero.petLevels[game.hero.pet.actionType - 12]
												* this.restoreScale[1]);
						this.attackCharge = 0;
					}

					debugStep=11;
					break;
				}
				break;

			}
			// Clamps gauge 1 so it never stays above its max after the stats were added.
			if (game.player.properties[1].value >= game.player.properties[1].max) {
				game.player.properties[1].value = game.player.properties[1].max;
			}
		} catch (Exception ex) {
			System.out.println("changeACtion  ex===" + ex + " dbug ===" + debugStep);
		}

	}

	/**
	 * Calls changeState before initialize, so the frames for the new actionType are loaded twice.
	 * The spawn point is 20 to one side of the player and 30 above, with the side chosen by the
	 * player's drawMode.
	 */
	final void setAction(int action, byte mode) {
		this.actionType = (byte)action;
		this.slot = (byte) (this.actionType - 12);
		changeState((byte)2);
		int spawnX = game.player.posX - (game.player.drawMode == 1 ? 20 : - 20);
		int spawnY = game.player.posY - 30;

		this.initialize(spawnX, spawnY, 19, this.actionType, 1, 37);

	}

	final boolean isActionDone() {
		return false;
	}

	final void onAdvance() {}

	public final void update() {
		// When the sequence runs out it wraps to frame 0, and a finished attack animation (4)
		// returns to animation 2.
		if (this.frameStep >= this.frameSequence.length) {
			this.frameStep = 0;
			switch (this.animId) {

			case 4:
				changeState((byte)2);

			}
		}

		this.frameId = this.frameSequence[this.frameStep];
		this.nextX = this.posX + this.velX;
		this.nextY = this.posY + this.velY;
		this.prevX = this.posX;

		if (this.animId == 2) {
			// Slots other than 0 attack when knockEnemies accepts the next-position box.
			// Slot 0 attacks only when the charge is exactly full and gauge 0 is below its
			// max. The inner slot != 1 check is always true here.
			if (this.slot != 0) {
				if (this.game.knockEnemies(this.getBoxAt(true), this.slot)) {
					this.changeState((byte)4);
				}
			} else {

				if (this.slot != 1) {
					if (this.game.player.properties[0].value != game.player.properties[0].max
							&& this.attackCharge == this.attackThreshold) {
						this.changeState((byte)4);
					}
				}
			}
		}
		this.posX = this.nextX;
		this.posY = this.nextY;

		// Animation 0 leaves velocity untouched, so the monster drifts with its last velocity.
		if (this.animId != 0) {

			if (this.animId != 1) {
				this.facing = this.game.player.facing;
			}
			// follow a point beside the player, on the side the player faces
			int offsetX = this.game.player.posX
					- (this.game.player.facing == 1 ? (int)targetOffsets[(this.slot << 1)]
							: -targetOffsets[(this.slot << 1) + 1]);
			int offsetY = this.game.player.posY - 50;

			this.boxHeight = 10;
			int[] targetRect = MainCanvas.makeRect(offsetX, offsetY, 10,
					this.boxHeight);
			int[] box = this.getBoxAt(true);

			// If the target rect is not reached, the monster steers toward the follow point using
			// a 40-step angle table. Adding 10 steps gives a quarter-turn, so that entry serves as
			// the other axis component. Speed is 3 near the point (within 54 by 30) or in
			// animation 1, and 10 otherwise, scaled by >> 6.
			if (!rectsIntersect(targetRect, box) && offsetY != this.posY) {
				int angle = PetRenderer.directionIndex(offsetX - this.posX, offsetY
						- this.posY);

				int speed = this.animId == 1 || Math.abs(offsetX - this.posX) < 54 && Math.abs(offsetY - this.posY) < 30 ? 3 : 10;

				this.velX = speed * ResourceLoader.cosTable[angle] >> 6;
				this.velY = speed * ResourceLoader.cosTable[(angle + 10) % 40] >> 6;

			} else {

				// Once at the point it bobs vertically between offsetY and offsetY + boxHeight at 1
				// pixel per frame.
				if (this.velY <= 0 && this.posY <= offsetY) {
					this.velY = 1;
					this.velX = 0;
				}
				if (this.velY >= 0) {
					if (this.posY >= offsetY + this.boxHeight) {
						this.velY = -1;
						this.velX = 0;
					} else {
						this.velY = 1;
						this.velX = 0;
					}
				}

			}
		}

		this.stepFrame();

		// The timer cycles 0..101, so the charge gains 3 each time it hits 0 or 100. The charge is
		// capped at attackThreshold, so going from 0 to 12 takes four gains.
		if (this.idleTimer > 100) {
			this.idleTimer = 0;
		} else {
			this.idleTimer++;
		}

		if (this.idleTimer % 100 == 0) {
			this.attackCharge += 3;
			if (this.attackCharge > this.attackThreshold) {
				this.attackCharge = this.attackThreshold;
			}
		}

	}

	public final int[] getBoxAt(boolean useNext) {
		int baseX = useNext ? this.nextX : this.posX;
		int baseY = useNext ? this.nextY : this.posY;
		// The table row is slot*8 + animId*2, so each slot holds 4 animations of (width,
		// height) pairs. When facing is not 1, the box is mirrored by moving it left by its width
		// plus the offset.
		int offset = this.getFacing((byte) 0) == 1 ? (int)gameData.bodyOffsetsX[this.spriteSet][(this.slot << 3)
				+ (this.animId << 1)]
				: -(gameData.bodySizes[this.spriteSet][(this.slot << 3)
						+ (this.animId << 1)] + gameData.bodyOffsetsX[this.spriteSet][(this.slot << 3)
						+ (this.animId << 1)]);
		int[] box = new int[] {
				baseX+offset,
				baseY
						- gameData.bodySizes[this.spriteSet][(this.slot << 3)
								+ (this.animId << 1) + 1],
				gameData.bodySizes[this.spriteSet][(this.slot << 3)
						+ (this.animId << 1)],
				gameData.bodySizes[this.spriteSet][(this.slot << 3)
						+ (this.animId << 1) + 1] };
		return box;
	}

	final void onAction(int dx) {}

}
