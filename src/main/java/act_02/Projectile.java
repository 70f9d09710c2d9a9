/*
 * Moves pooled shots along one of several paths chosen by data[5], removes them when they reach
 * ground or leave the view, and draws them part by part, mirrored when moving left. spawnFromPool
 * starts straight, falling or drifting shots from a given velocity. spawnLinked starts shots that
 * move outward from a fixed origin along an angle, with their distance growing on each update.
 * Both return null when the pool has no free slot. A landing shot of sprite set 1, anim 2 leaves a
 * kind 24 Missile effect where it lands.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Projectile extends Actor {
	/**
	 * Layout: [0] distance added per update, [1] current distance, [2] and [3] origin, [4] angle
	 * index, [5] movement mode, [6] direction of the velX change in mode 5 (1 adds, any other
	 * value subtracts), [8] start x, [9] delay before that change, [10] update counter.
	 */
	short[] data = new short[12];// 路径参数、状态数组
	private int currentPart;
	int power;

	Projectile() {
		this.inUse = false;
	}

	public final void update() {
		stepFrame();
		switch (data[5]) {
		case 0:
			posX += velX;
			break;
		case 2:
			posX += velX;
			// Gravity adds 2 to velY per update.
			posY += velY;
			if (data[5] == 2) {
				velY += 2;
			}

			break;
		case 5:
			posX += velX;
			// Post-increment: with data[9] at 5 the change starts on the sixth update and then
			// applies on every update.
			if (data[10]++ >= data[9]) {
				velX += data[6] == 1 ? 1 : -1;
			}
			break;
		default:
			// Position is recomputed from the origin each update, not accumulated; from
			// spawnLinked the distance starts at 5, so with speed 4 the shot sits 9, 13, then 17
			// pixels out along angle data[4].
			data[1] += data[0];
			velX = data[1] * ResourceLoader.cosTable[data[4]] >> 6;
			velY = data[1] * ResourceLoader.cosTable[(data[4] + 10) % 40] >> 6;
			posX = data[2] + velX;
			posY = data[3] + velY;
		}

		nextX = posX;
		nextY = posY;
		// Reaching ground ends the shot.
		if (findPlatform() == 0) {
			nextY = groundY;
			velY = 0;
			this.inUse = false;
		} else {
			platformIndex = -1;
			onPlatform = false;
		}

		// startTile and endTile are equal, so only one column is tested.
		if (!onPlatform && this.spriteSet == 1 && this.animId == 2) {
			int startTile = MainCanvas.toTileX(this.posX);
			int endTile = MainCanvas.toTileX(this.posX);
			int tileRow = MainCanvas.toTileY(this.posY);
			boolean landed = false;

			for (int column = startTile; column <= endTile; ++column) {
				int tile = Actor.game.getTileAttribute(column, tileRow);
				if (CharacterActor.isWalkable(tile, this.velY)) {
					this.velY = 0;
					landed = true;
					// Row times 16 puts the shot on the top edge of the row it hit.
					this.posY = tileRow << 4;
					break;
				}
			}

			if (landed) {
				this.posY = tileRow << 4;
				this.velY = 0;
				this.data[0] = 0;
				this.inUse = false;
				switch (this.animId) {
				case 2:
					// Leaves a kind 24 effect of sprite set 12 with life 10 at the landing point.
					Missile.spawn(this.posX, this.posY, 10, 12, 2, 6, 0, 24);
				default:
				}
			}
		}

		// On boss stages the wider view is used, so shots deactivate later when scrolling off
		// screen.
		if (MainCanvas.isBossStage()) {
			if (!MainCanvas.intersects(super.getBox(),
					Actor.game.getExtendedViewRect())) {
				this.inUse = false;
			}
		} else if (!MainCanvas.intersects(super.getBox(),
				Actor.game.getViewRect())) {
			this.inUse = false;
		}

	}

	public final void draw(Graphics graphics) {
		refreshFrame();
		short[] parts = ResourceLoader.objectParts[this.spriteSet][this.frameId];

		// Each part takes four entries: signed image index, signed clip index plus 1, x offset and
		// y offset; Actor.quadrant turns the two signs into a draw transform.
		for (int part = 0; part < parts.length / 4; ++part) {
			short[] region = ResourceLoader.objectClips[this.spriteSet][Math
					.abs(parts[(part << 2) + 1]) - 1];
			int drawY = this.posY + parts[(part << 2) + 3] - Actor.game.cameraY;
			byte transform = Actor.quadrant(parts[part << 2], parts[(part << 2) + 1]);
			this.currentPart = Math.abs(parts[part << 2]);
			Image image;
			// Parts 75, 4 and 11 draw from background images instead of the sprite images.
			if (this.currentPart == 75) {
				image = Actor.game.backgroundImages[41];
			} else if (this.currentPart == 4) {
				image = Actor.game.backgroundImages[19];
			} else if (this.currentPart == 11) {
				image = Actor.game.backgroundImages[37];
			} else {
				image = Actor.game.spriteImages[this.currentPart];
			}

			if (this.velX >= 0) {
				PetRenderer.drawPart(
						graphics,
						region,
						this.posX + parts[(part << 2) + 2]
								- Actor.game.cameraX, drawY, transform, image);
			} else {
				// Left-moving shots subtract the x offset and the clip width so the part ends
				// where it would otherwise start; transform 1 replaces the quadrant transform.
				int mirroredX = this.posX
						- parts[(part << 2) + 2]
						- ResourceLoader.objectClips[this.spriteSet][Math
								.abs(parts[(part << 2) + 1]) - 1][2]
						- Actor.game.cameraX;
				PetRenderer.drawRegionTransformed(graphics, region[0], region[1],
						region[2], region[3], mirroredX, drawY, 1, image);
			}
		}

	}

	public final int[] getBox() {
		return super.getBox();
	}

	static Projectile spawnFromPool(int angle, int velX, int velY, int power, int x,
			int y, int spriteSet, int animId, Projectile[] pool, int moveMode) {
		Projectile shot;
		if ((shot = (Projectile) MainCanvas.findInactive(pool)) != null) {
			shot.posX = x;
			shot.posY = y;
			shot.data[8] = (short) shot.posX;
			shot.data[2] = (short) x;
			shot.data[3] = (short) y;
			shot.data[5] = (byte) moveMode;
			shot.data[4] = 0;
			// Both velocities are cut to byte range, -128 to 127.
			shot.velX = (byte) velX;
			shot.velY = (byte) velY;
			shot.spriteSet = 1;
			shot.data[6] = 0;
			// Mode 5 shots from here change velX after 5 updates, by 1 per update and downward,
			// since data[6] is 0.
			shot.data[9] = 5;
			shot.data[10] = 0;
			shot.power = (short) power;
			shot.animId = (byte) animId;
			shot.inUse = true;
			shot.frameStep = 0;
		}

		return shot;
	}

	static Projectile spawnLinked(int angle, int speed, int power, int x, int y,
			int spriteSet, int animId, Projectile[] pool, int moveMode, int accelDir) {
		Projectile shot;
		if ((shot = (Projectile) MainCanvas.findInactive(pool)) != null) {
			shot.posX = x;
			shot.posY = y;
			shot.data[8] = (short) shot.posX;
			shot.data[2] = (short) x;
			shot.data[3] = (short) y;
			shot.data[5] = (byte) moveMode;
			shot.data[4] = (byte) angle;
			// speed is cut to a byte and becomes the per-update distance increase; velX starts
			// equal to it.
			shot.data[0] = (byte) speed;
			shot.velX = shot.data[0];
			shot.power = power;
			shot.data[1] = 5;
			shot.data[6] = (short) accelDir;
			shot.spriteSet = spriteSet;
			shot.inUse = true;
			shot.animId = (byte) animId;
			shot.frameStep = 0;
			// For mode 3 the starting velocity already matches a distance of 5 along the angle.
			if (shot.data[5] == 3) {
				shot.velX = shot.data[1] * ResourceLoader.cosTable[shot.data[4]]
						>> 6;
				shot.velY = shot.data[1]
						* ResourceLoader.cosTable[(shot.data[4] + 10) % 40] >> 6;
			}

			shot.data[10] = 0;
			// Mode 5 shots from here wait 20 updates before velX starts changing in the direction
			// given by accelDir.
			shot.data[9] = 20;
		}

		return shot;
	}
}
