/*
 * Runs a door or gate level object read from one row of ResourceLoader.objectSpawns. init fixes
 * its position, box size and doorMode. update does nothing of its own until markHit sets hit.
 * After that it moves the door each tick by the rule for its mode. getBox and getCollisionBox give
 * the rectangle still in the way, which is narrowed by doorOffset and shortened by heightOffset.
 * setActive and resetTicker drive the raise-and-lower cycle of mode 1.
 */
package game.sprite;

import act_02.ResourceLoader;

public final class Door extends Sprite {

    /**
     * Any exception, such as a short row or a bad index, is printed and swallowed, so the door may
     * keep partly old fields and inUse is not set by this call.
     */
    public final void init(int i) {
        try {
            short data[] = ResourceLoader.objectSpawns[i];
            // Row layout: x, y, animation, kind, door mode, then for modes 5 to 8 the open
            // distance and, for mode 5 only, a wait in ticks.
            spriteSet = 7;
            posX = data[0];
            posY = data[1];
            animId = data[2];
            kind = data[3];
            doorMode = data[4];
            // Widths and heights are stored as pairs, so animId 3 reads boxSizes[7][6] and
            // boxSizes[7][7].
            boxWidth = ResourceLoader.boxSizes[spriteSet][animId << 1];
            boxHeight = ResourceLoader.boxSizes[spriteSet][(animId << 1) + 1];
            heightOffset = 0;
            doorOffset = 0;
            // Default movement is 2 units per tick for every mode; only mode 6 replaces it with
            // 16.
            velY = 2;
            pressState = 0;
            active = true;
            switch (doorMode) {
                case 5:
                    openDistance = data[5];
                    // Example: posY 100 with distance 40 gives target 60. Mode 5 keeps moving
                    // while posY >= 60, so at speed 2 it stops at 58, one step past the target.
                    targetPos = posY - openDistance;
                    waitTicks = data[6];
                    break;

                case 6:
                    openDistance = data[5];
                    targetPos = posY + openDistance;
                    velY = 16;
                    break;

                case 7:
                    openDistance = data[5];
                    targetPos = posX - openDistance;
                    break;

                case 8:
                    openDistance = data[5];
                    targetPos = posX + openDistance;
                    break;
            }
            // inUse is set only once every field, including the mode extras, was read without an
            // exception.
            inUse = true;
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("init door press ").append(exception).toString());
            exception.printStackTrace();
        }
    }

    public final void setActive(boolean flag) {
        active = flag;
    }

    public final boolean isOpen() {
        return active;
    }

    /**
     * Sets hit whatever the argument is. No method here clears hit, so once it is set the mode
     * step runs on every update.
     */
    public final void markHit(boolean flag) {
        hit = true;
    }

    /**
     * The base update advances the animation first. The door itself moves only after markHit.
     */
    public final void update() {
        super.update();
        if (hit) {
            switch (doorMode) {
                default:
                    break;

                case 0:
                    // Mode 0 disappears at once when hit.
                    inUse = false;
                    break;

                case 3:
                    // Example: width 10 at speed 2 reaches 0 after 5 ticks, when getBox already
                    // returns null. A sixth tick gives -2, which is clamped to 0 and takes the
                    // door out of use.
                    boxWidth -= velY;
                    if (boxWidth < 0) {
                        boxWidth = 0;
                        inUse = false;
                    }
                    break;

                case 5:
                    if (posY >= targetPos) {
                        // The post-decrement means a wait of 3 holds the door for 3 ticks and
                        // moves it on the 4th. After that waitTicks stays negative and never holds
                        // again.
                        if (waitTicks-- > 0) {
                            break;
                        }
                        posY -= velY;
                    }
                    break;

                case 6:
                    // Example: posY 100 with distance 40 gives target 140. At speed 16 the door
                    // goes 116, 132, 148 and stops, so it can pass the target by up to 15.
                    if (posY <= targetPos) {
                        posY += velY;
                    }
                    break;

                case 7:
                    // Modes 7 and 8 slide horizontally by the same move-while-not-past rule as
                    // modes 5 and 6.
                    if (posX >= targetPos) {
                        posX -= velY;
                    }
                    break;

                case 8:
                    if (posX <= targetPos) {
                        posX += velY;
                    }
                    break;

                case 4:
                    // Mode 4 slides its left edge right until the width boxWidth - doorOffset reaches
                    // 0.
                    doorOffset += velY;
                    // Once doorOffset equals boxWidth, getBox and getCollisionBox return null.
                    if (doorOffset >= boxWidth) {
                        doorOffset = boxWidth;
                        inUse = false;
                    }
                    break;

                case 1:
                    // Mode 1 stays still until setActive(true).
                    if (!active) {
                        break;
                    }
                    // pressState 0 raises the door; resetTicker sets 1, which brings it down again.
                    switch (pressState) {
                        case 0:
                            // A negative heightOffset shortens the reported height boxHeight +
                            // heightOffset until none is left.
                            heightOffset -= velY;
                            if (heightOffset <= -boxHeight) {
                                heightOffset = -boxHeight;
                                inUse = false;
                            }
                            break;

                        case 1:
                            // Lowering runs at 16 times the raise speed, which is 32 per tick at
                            // the default speed. Clearing active when it closes stops mode 1 until
                            // setActive(true) is called again.
                            heightOffset += velY << 4;
                            if (heightOffset >= 0) {
                                heightOffset = 0;
                                game.setMoveOffset(-1, 0, -1, 7);
                                active = false;
                            }
                            break;
                    }
                    break;

                case 2:
                    posY = posY + velY;
                    heightOffset -= velY;
                    // Mode 2 moves its y position down while shrinking the visible height, then
                    // adds boxHeight once the height is fully gone.
                    if (heightOffset < -boxHeight) {
                        heightOffset = -boxHeight;
                        posY = posY + boxHeight;
                        inUse = false;
                    }
                    break;
            }
        }
    }

    /**
     * Example: boxWidth 20, doorOffset 6, boxHeight 30 and heightOffset -4 give width 14 and
     * height 26. The vertical shift comes from the boxOffsets pair for animId.
     */
    public final int[] getBox() {
        if (boxWidth == doorOffset) {
            return null;
        }
        return new int[]{
                posX + doorOffset, posY + ResourceLoader.boxOffsets[spriteSet][(animId << 1) + 1], boxWidth - doorOffset, boxHeight + heightOffset
        };
    }

    public final short[] getOverlay() {
        // Calling this also moves the inherited screenX and screenY by the current slide, so every
        // call adds to them again.
        super.screenY += heightOffset;
        super.screenX += doorOffset;
        // The rectangle is given in screen space by taking away the camera position. Each value is
        // cut down to a short.
        return new short[]{
                (short) (posX - game.cameraX + doorOffset), (short) (posY - game.cameraY), (short) (boxWidth - doorOffset), (short) (boxHeight + heightOffset)
        };
    }

    public final int getKind() {
        return kind;
    }

    /**
     * Returns the animation id, not kind.
     */
    public final int getType() {
        return animId;
    }


    /**
     * The argument is not read. Setting pressState to 1 switches mode 1 from raising to lowering
     * on the next hit update.
     */
    public final void resetTicker(int i) {
        pressState = 1;
    }

    /**
     * Same rectangle and null rule as getBox.
     */
    public final int[] getCollisionBox() {
        if (boxWidth == doorOffset) {
            return null;
        }
        return new int[]{
                posX + doorOffset, posY + ResourceLoader.boxOffsets[spriteSet][(animId << 1) + 1], boxWidth - doorOffset, boxHeight + heightOffset
        };
    }

    /**
     * Ranges from 0 down to -boxHeight and is added to boxHeight.
     */
    private int heightOffset;
    /**
     * Ranges from 0 up to boxWidth and is taken off the left edge.
     */
    private int doorOffset;
    private int doorMode = 0;
    private int openDistance = 0;
    private int targetPos = 0;
    /**
     * Only mode 5 reads this. It keeps decreasing while the door sits at or below posY >=
     * targetPos.
     */
    private int waitTicks;
    private byte pressState;
}
