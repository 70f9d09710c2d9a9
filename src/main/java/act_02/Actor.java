/*
 * Base for drawable game objects: it holds position, velocity, animation state and collision data,
 * and shares the canvas, renderer and resource tables through static fields. A subclass's update
 * computes nextX/nextY and calls stepFrame. draw then calls refreshFrame to wrap frameStep and
 * look up frameId. It walks that frame's part list, converting each part's offset to screen
 * coordinates by subtracting the camera. findPlatform tests nextX/nextY against the platform table
 * to find the ground height and to set onPlatform and platformIndex. The static gameData must be
 * set before getBox, setFrame, draw or findPlatform run.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Actor {
	public int screenX = 0;
	public int screenY = 0;
	public int posX;
	public int posY;
	public int nextX;
	public int nextY;
	public int prevX;
	public int spriteSet;
	public int actionDuration;
	public int velX;
	public int velY;
	public int groundY;
	public short[] frameSequence;
	public short frameId;
	public short animId;
	public short frameStep;
	public short boxWidth;
	public short boxHeight;
	public short extraState;
	public byte platformIndex;

	public boolean onPlatform = false;
	public boolean inUse;
	public boolean visible = true;

	public static MainCanvas game;
	public static PetRenderer gameView;
	public static ResourceLoader gameData;
	public byte drawMode = 0;

	/**
	 * rect is {x, y, width, height}; edges that only touch do not count, so x=0,w=10 against a
	 * rect starting at x=10 gives false.
	 */
	static boolean rectOverlaps(int x, int y, int w, int h, int[] rect) {
		if (rect == null) {
			return false;
		} else {
			return x < rect[0] + rect[2] && x + w > rect[0]
					&& y < rect[1] + rect[3] && y + h > rect[1];
		}
	}

	public static boolean rectsIntersect(int[] a, int[] b) {
		if (a == null || b == null) {
			return false;
		} else {
			return a[0] < b[0] + b[2] && a[0] + a[2] > b[0]
					&& a[1] < b[1] + b[3] && a[1] + a[3] > b[1];
		}
	}

	/**
	 * The view is a fixed 320x240 area; extra1 and extra2 are not read.
	 */
	static boolean isOnScreen(int x, int y, int w, int h, int viewX, int viewY,
			int extra1, int extra2) {
		return rectsIntersect(new int[] { x, y, w, h }, new int[] { viewX,
				viewY, 320, 240 });
	}

	/**
	 * The offset and size tables store one pair per animation at animId*2 and animId*2+1, so
	 * animId 3 reads entries 6 and 7.
	 */
	public int[] getBox() {
		return new int[] {
				this.posX + gameData.boxOffsets[this.spriteSet][this.animId << 1],
				this.posY + gameData.boxOffsets[this.spriteSet][(this.animId << 1)+1],
				gameData.boxSizes[this.spriteSet][this.animId << 1],
				gameData.boxSizes[this.spriteSet][(this.animId << 1)+1] };
		

	}

	public void stepFrame() {
		++this.frameStep;
	}

	/**
	 * Zero counts as non-negative, so (0,-5) gives 1 and (-1,0) gives 2.
	 */
	static byte quadrant(int x, int y) {
		if (x >= 0 && y >= 0) {
			return 0;
		} else if (x >= 0 && y < 0) {
			return 1;
		} else {
			return (byte) (x < 0 && y >= 0 ? 2 : 3);
		}
	}

	public final void setFrame(int frameIndex) {
		this.frameStep = 0;
		this.frameId = gameData.objectAnims[this.spriteSet][frameIndex][this.frameStep];
		this.animId = (byte) frameIndex;
	}

	public final void refreshFrame() {
		// Wraps a frameStep that stepFrame pushed past the end; a 4-frame animation at step 4 goes
		// back to 0.
		if (this.frameStep > gameData.objectAnims[this.spriteSet][this.animId].length - 1) {
			this.frameStep = 0;
		}

		this.frameId = gameData.objectAnims[this.spriteSet][this.animId][this.frameStep];
	}

	public short[] getOverlay() {
		return null;
	}

	void prepareDraw() {
	}

	public abstract void update();

	public void draw(Graphics g) {
		this.refreshFrame();
		// Each part is four shorts: image index, clip number (its sign picks the quadrant, its
		// absolute value minus 1 selects the clip), x offset and y offset.
		short[] frameParts = gameData.objectParts[this.spriteSet][this.frameId];

		for (int part = 0; part < frameParts.length / 4; ++part) {
			int base = part << 2;
			short[] clip = gameData.objectClips[this.spriteSet][Math
					.abs(frameParts[part * 4 + 1]) - 1];
			byte quad = quadrant(frameParts[base], frameParts[part * 4 + 1]);
			
			int imageIndex;
			// image index 114 ends the part list
			if ((imageIndex = Math.abs(frameParts[part * 4])) == 114)
				break;
			Image image = this.game.spriteImages[imageIndex];

			switch (this.drawMode) {
			case 0:
				this.screenX = this.posX + frameParts[part * 4 + 2]
						- this.game.cameraX;
				this.screenY = this.posY + frameParts[part * 4 + 3]
						- this.game.cameraY;
				this.prepareDraw();
				if (getOverlay() == null) {
					gameView.drawPart(g, clip, this.screenX, this.screenY,
							quad, image);
				} else {
					gameView.drawPartClipped(g, clip, this.screenX,
							this.screenY, quad, image, this.getOverlay());
				}
				break;
			case 1:
				// Mode 1 mirrors horizontally by subtracting the offset and the clip width: posX
				// 100, offset 5, width 20 and camera 0 give screenX 75.
				this.screenX = this.posX - frameParts[part * 4 + 2] - clip[2]
						- this.game.cameraX;
				this.screenY = this.posY + frameParts[part * 4 + 3]
						- this.game.cameraY;
				this.prepareDraw();
				gameView.drawPartMirrored(g, clip, this.screenX,
						this.screenY, quad, image);
				break;
			case 2:
				this.screenX = this.posX + frameParts[part * 4 + 2]
						- this.game.cameraX;
				this.screenY = this.posY - frameParts[part * 4 + 3] - clip[3]
						- this.game.cameraY;
				this.prepareDraw();
				gameView.drawPartRotated(g, clip, this.screenX,
						this.screenY, quad, image);
			}
		}

	}

	final int findPlatform() {
		if (gameData.platformTable == null) {
			return -1;
		} else {
			int found = -1;
			// Reset so groundY stays 0 when no platform contains the point.
			this.groundY = 0;

			for (int index = 0; index < gameData.platformTable.length; ++index) {
				short left = gameData.platformTable[index][0];
				short top = gameData.platformTable[index][1];
				short width = gameData.platformTable[index][2];
				short height = gameData.platformTable[index][3];
				short slopeDir = gameData.platformTable[index][4];
				short curve = gameData.platformTable[index][5];
				if (this.nextX >= left && this.nextX <= left + width
						&& this.nextY >= top && this.nextY <= top + height) {
					int rise;
					// A square platform is a straight diagonal where rise equals the distance from
					// the left edge. Other shapes read a slopeCurves row, with the distance
					// clamped at 0.
					if (width == height) {
						rise = this.nextX - left;
					} else {
						int dx = this.nextX - left <= 0 ? 0 : this.nextX
								- left;
						rise = gameData.slopeCurves[curve][dx];
					}

					// With top 100, height 20 and rise 5, slopeDir 0 gives ground 115 and other
					// values give 105.
					this.groundY = slopeDir == 0 ? top + height - rise : top
							+ rise;
					boolean landed = false;
					// Landing tolerance is 5 pixels above ground when falling or standing still,
					// and 13 when moving sideways while not falling.
					if (this.velY > 0) {
						if (this.nextY >= this.groundY - 5) {
							landed = true;
						}
					} else if (this.velX != 0) {
						if (this.nextY >= this.groundY - 13) {
							landed = true;
						}
					} else if (this.nextY >= this.groundY - 5) {
						landed = true;
					}

					if (landed) {
						found = index;
						this.platformIndex = (byte) index;
						this.onPlatform = true;
					}
					// The first platform containing the point ends the search, even when no
					// landing happened.
					break;
				}

				// Edge snapping applies only to the platform currently stood on, and only while
				// not rising.
				if (this.velY < 0 || !this.onPlatform
						|| this.platformIndex != index) {
					continue;
				}

				// walked off the edge of the current platform: snap to its end
				if (this.nextX > left + width) {
					if (slopeDir != 1) {
						this.nextY = top;
					} else {
						this.nextY = top + height;
					}
				} else if (this.nextX < left) {
					if (slopeDir == 1) {
						this.nextY = top;
					} else {
						this.nextY = top + height;
					}
				}
			}

			// Returns 0 rather than the index; callers read platformIndex for that.
			if (found != -1) {
				return 0;
			} else {
				return -1;
			}
		}
	}
}
