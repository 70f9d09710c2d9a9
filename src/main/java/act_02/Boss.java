/*
 * Moves a pooled actor in one of two modes and removes it when its task is done. In mode 1 it bobs
 * in place, then homes in on the player and changes one of three player properties on contact. In
 * mode 2 it stays put until setPhase(3) or idle() moves it to phase 3. It then flies toward a
 * fixed point at the top right of the view and disappears when it reaches the HUD box there.
 */
package act_02;

import javax.microedition.lcdui.Graphics;

public final class Boss extends Actor {
	/**
	 * Indices: [0] mode, [1] phase, [2] kind (also copied to animId), [3] bob step, [4] heading
	 * index; init does not clear [4], so a reused instance starts its first homing step on its old
	 * heading.
	 */
	short[] state = new short[5];// 当前阶段、状态、方向等

	static final short[][] rewards = { { 0, 50, 1, 10, 11, 12, 2 },
			{ 6, 1, 11, 11, 1 }, { 5, 10, 15, 0, 0 }, { 8, 1, 12, 0, 16 },
			new short[0], new short[0], new short[0], new short[0],
			new short[0], new short[0], new short[0], new short[0],
			new short[0], new short[0], { 15, 1, 12, 0, 16 },
			{ 16, 1, 11, 12, 0, 16 } };

	public Boss() {
		this.inUse = false;
	}

	final void init(int x, int y, int kind, int mode) {
		this.posX = x;
		this.nextX = x;
		this.posY = y;
		this.nextY = y;
		this.animId = (byte) (this.state[2] = (byte) kind);
		this.spriteSet = 11;
		this.state[0] = (byte) mode;
		// Both modes start in phase 1, but update has no phase-1 behaviour for mode 2, so such an
		// actor waits for setPhase(3) or idle().
		this.setPhase(1);
		switch (mode) {
		case 1:
			this.state[3] = 0;
			this.velY = 0;
			break;
		case 2:
			this.boxWidth = ResourceLoader.boxSizes[this.spriteSet][this.animId << 1];
			this.boxHeight = ResourceLoader.boxSizes[this.spriteSet][(this.animId << 1)
					+ 1];
			this.velX = 3;
			this.velY = 5;
		}

		this.inUse = true;
	}

	public final void update() {
		stepFrame();
		switch (this.state[0]) {
		case 1:
			byte[] bobOffsets = new byte[] { -1, -2, -3, -2, -1, 1, 2, 3, 2, 1, -1,
					-2, -3, -2, -1, -2, -3, -2, -1 };
			if (this.state[1] == 1) {
				// The step is advanced before it is read, so the bob uses entries 1 to 18 and then
				// entry 0 on the tick that switches to phase 2.
				if (this.state[3] < bobOffsets.length - 1) {
					++this.state[3];
				} else {
					this.state[3] = 0;
					this.setPhase(2);
				}

				this.posY += bobOffsets[this.state[3]];
				return;
			}

			if (this.state[1] == 2) {
				this.setPhase(3);
				return;
			}

			if (this.state[1] == 3) {
				// Velocity uses the heading stored on the previous tick, because state[4] is
				// refreshed further down; a table value of 64 gives 10*64>>6 = 10 pixels per tick.
				this.velX = 10 * ResourceLoader.cosTable[this.state[4]] >> 6;
				this.velY = 10 * ResourceLoader.cosTable[(this.state[4] + 10) % 40]
						>> 6;
				this.posX += this.velX;
				this.posY += this.velY;
				switch (this.animId) {
				case 0:
				case 1:
				case 2:
					// Only kinds 0 to 2 steer and collect; other kinds keep drifting on their last
					// heading. The aim point is 20 pixels above the player's posY.
					this.state[4] = (short) PetRenderer.directionIndex
							(Actor.game.player.posX - this.posX,
							Actor.game.player.posY - 20 - this.posY);
					if (rectsIntersect(super.getBox(),
							Actor.game.player.getBoxAt(true))) {
						switch (this.animId) {
						case 0:
							Actor.game.player.changeProperty(0, 10);
							break;
						case 1:
							Actor.game.player.changeProperty(1, 1);
							break;
						case 2:
							Actor.game.player.changeProperty(20, 1);
							// Property 5 grows by the value of property 19; a level-up is flagged
							// when changeProperty's result reaches Hero.scoreLevels at the current
							// level (property 7), and only below level 6.
							if (Actor.game.player.changeProperty(5, Actor.game.player.properties[19].value) >= Hero.scoreLevels[Actor.game.player.properties[7].value]
									&& Actor.game.player.properties[7].value < 6) {
								UpgradeScreen.levelUpPending = true;
							}
							break;
						default:
						}

						this.inUse = false;
					}
				}
			}

			return;
		case 2:
			if (this.state[1] == 3) {
				int targetX = 265 + Actor.game.cameraX;
				int targetY = 4 + Actor.game.cameraY;
				// 飞向屏幕右上角的固定目标点
				int direction = PetRenderer.directionIndex
				(targetX - this.posX, targetY - this.posY);
				this.velX = 12 * ResourceLoader.cosTable[direction] >> 6;
				this.velY = 12 * ResourceLoader.cosTable[(direction + 10) % 40] >> 6;
				this.posX += this.velX;
				this.posY += this.velY;
				// Tests a 15x15 box at the actor's position against a 10x14 box just inside the
				// HUD strip at the right edge of the 320-pixel view.
				if (rectsIntersect(new int[] { this.posX, this.posY, 15, 15 },
						new int[] { 320 - MainCanvas.hudRightWidth
								+ Actor.game.cameraX, 2 + Actor.game.cameraY,
								10, 14 })) {
					this.inUse = false;
				}
			}
		}
	}

	public final int[] getBox() {
		return super.getBox();
	}

	public final void draw(Graphics graphics) {
		super.draw(graphics);
	}

	final void idle() {
		// Kind 1 starts its flight to the corner; every other kind is removed at once.
		switch (this.state[2]) {
		case 1:
			this.setPhase(3);
			return;
		default:
			this.inUse = false;
		}
	}

	public final void setPhase(int phase) {
		this.state[1] = (short) phase;
	}
}
