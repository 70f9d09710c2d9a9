/*
 * Animates pooled one-shot effects taken from game.effects, with behaviour chosen by kind. spawn
 * claims an inactive slot and does nothing when none is free. update advances the animation and
 * expires the effect a set number of updates after its animation ends. It then snaps the effect to
 * ground and applies the kind's movement: following the player, dropping, or stepping through a
 * fixed table. Kinds 17 to 19 enqueue event 22 at frame 5, which lets EventScheduler set up the
 * enemies of the next wave. getBox widens the hit area for sprite set 2 and for kind 33.
 */
package act_02;

import javax.microedition.lcdui.Graphics;

public final class Missile extends Actor {
    private short lifeTicks;
    private boolean visible2 = false;
    byte kind;
    /**
     * Vertical offsets per frameStep for kind 34: down 30 for frames 0 to 8, up for 9 to 11, down
     * for 12 to 14, up for 15 to 17 and down for 18 to 20.
     */
    private static byte[] step = new byte[]{30, 30, 30, 30, 30, 30, 30, 30, 30, -30, -30, -30, 30, 30, 30, -30, -30, -30, 30, 30, 30};
    private int speed;

    Missile() {
        this.inUse = false;
    }

    /**
     * Fields not set here, such as velocities and speed, keep whatever the slot held from its
     * previous use.
     */
    public static void spawn(int x, int y, int life, int spriteSet, int animId, int phase, int drawMode, int kind) {
        Missile missile;
        if ((missile = (Missile) MainCanvas.findInactive(Actor.game.effects)) != null) {
            missile.posX = x;
            missile.posY = y;
            missile.nextX = missile.posX;
            missile.nextY = missile.posY;
            missile.spriteSet = spriteSet;
            missile.lifeTicks = (short) life;
            missile.animId = (byte) animId;
            missile.inUse = true;
            missile.frameStep = 0;
            missile.kind = (byte) kind;
            missile.drawMode = (byte) drawMode;
        }
    }

    public final int[] getBox() {
        switch (this.spriteSet) {
            case 2:
                // Sprite set 2 covers the whole current view rectangle.
                return Actor.game.getViewRect();
            default:
                switch (this.kind) {
                    case 33:
                        // Width is picked by frameStep from 11 entries, so kind 33 can only be
                        // boxed up to frame 10. Height and y offset come from the sprite's box
                        // tables, and x is posX with no offset.
                        short[] widths = new short[]{12, 12, 120, 120, 120, 120, 120, 120, 60, 60, 60};
                        return new int[]{this.posX, this.posY + ResourceLoader.boxOffsets[this.spriteSet][(this.animId << 1) + 1], Math.abs(widths[this.frameStep]), ResourceLoader.boxSizes[this.spriteSet][(this.animId << 1) + 1]};
                    default:
                        return super.getBox();
                }
        }
    }

    public final void update() {
        stepFrame();
        // lifeTicks counts updates after the animation has passed its last frame: a life of 1
        // expires on the first such update, a negative life never enters this branch, and sprite
        // set 5 is never removed here.
        if (this.lifeTicks >= 0 && this.frameStep > ResourceLoader.objectAnims[this.spriteSet][this.animId].length - 1) {
            --this.lifeTicks;
            if (this.lifeTicks <= 0 && this.spriteSet != 5) {
                Hero.firstPress = true;
                this.inUse = false;
            }
        }

        // A result of 0 means the effect stands on ground, so its next y snaps to groundY.
        if (findPlatform() == 0) {
            this.nextY = this.groundY;
            this.velY = 0;
        } else {
            this.platformIndex = -1;
            this.onPlatform = false;
        }

        this.posX = this.nextX;
        this.posY = this.nextY;
        // Kinds 0, 2 and 27 copy the player's next position and ride along with the player.
        if (this.kind != 2 && this.kind != 27) {
            if (this.kind == 0) {
                this.posX = Actor.game.player.nextX;
                this.posY = Actor.game.player.nextY;
            } else if (this.kind == 17) {
                if (this.frameStep == 5) {
                    EventScheduler.enqueue(22, 0, 0);
                }
            } else if (this.kind == 18) {
                if (this.frameStep == 5) {
                    EventScheduler.enqueue(22, 0, 0);
                }
            } else if (this.kind == 19) {
                if (this.frameStep == 5) {
                    EventScheduler.enqueue(22, 0, 0);
                }
            } else if (this.kind == 31) {
                this.speed = 20;
                // Falls 20 pixels per update until y 390, then is removed and spawns a kind 15
                // effect of sprite set 23 with life 1, placed 15 pixels lower.
                if (this.nextY < 390) {
                    this.nextY += this.speed;
                } else {
                    this.inUse = false;
                    spawn(this.nextX, this.nextY + 15, 1, 23, 2, 0, 0, 15);
                }
            } else if (this.kind == 32) {
                // Falls only during its first 8 frames and stops at y 350; posY was taken from
                // nextY before the fall, so the drawn position trails by one update.
                if (this.frameStep < 8) {
                    this.speed = 20;
                    if (this.nextY < 350) {
                        this.nextY += this.speed;
                        return;
                    }
                }
            } else if (this.kind == 34) {
                if (this.frameStep <= step.length - 1) {
                    this.posY += step[this.frameStep];
                }

                // Frames 7, 14 and 20 call setMoveOffset and fall through to the clamp: y never
                // passes 440, and nextY is synced so the next update starts from the shifted y.
                switch (this.frameStep) {
                    case 7:
                    case 14:
                    case 20:
                        Actor.game.setMoveOffset(-1, 0, -1, 7);
                    default:
                        if (this.posY >= 440) {
                            this.posY = 440;
                        }

                        this.nextY = this.posY;
                }
            }
        } else {
            this.posX = Actor.game.player.nextX;
            this.posY = Actor.game.player.nextY;
        }

    }

    public final void draw(Graphics graphics) {
        super.draw(graphics);
    }
}
