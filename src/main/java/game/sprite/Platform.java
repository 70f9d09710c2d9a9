/*
 * Runs a moving level object whose path is picked by moveType from its spawn row. Unlike the base
 * layout, the row also carries a speed, a mode and mode-specific values such as a travel range, a
 * box size or a list of path points. update applies the mode each tick: vertical or horizontal
 * back-and-forth, moving one way and wrapping, stopping or vanishing at a limit, following a
 * looped path, collapsing after the player touches it, bobbing with its animation, or reacting
 * once hit. getBox and getCollisionBox change only for the bobbing and collapsing modes. onWake
 * and markHit are the outside triggers that bring a platform into play and start hit reactions.
 */
package game.sprite;

import act_02.ResourceLoader;

import javax.microedition.lcdui.Graphics;

/**
 * Moving level object whose behaviour is chosen by the mode code in its level data.
 */
public final class Platform extends Sprite {

    /**
     * Row layout: x, y, animation, kind, boxWidth, boxHeight, delay, speed, move mode, then
     * mode-specific values from index 9.
     */
    public final void init(int i) {
        try {
            short data[] = ResourceLoader.objectSpawns[i];
            spriteSet = 14;
            posX = data[0];
            posY = data[1];
            // The byte casts keep only the low 8 bits of each value from the row.
            animId = (byte) data[2];
            kind = (byte) data[3];
            boxWidth = data[4];
            boxHeight = data[5];
            delay = (byte) data[6];
            // The speed from the row is stored in velY and used as the step for every mode;
            // setSpeed can change it later.
            velY = (byte) data[7];
            moveType = (byte) data[8];
            active = false;
            inUse = true;
            bobIndex = 0;
            switch (moveType) {
                case 0:
                case 12:
                case 5:
                case 6:
                case 8:
                default:
                    break;

                case 11:
                    boxW = data[9];
                    boxH = data[10];
                    moveRange = data[11];
                    // Example: posY 200 with range 60 gives limit 260. A positive range moves
                    // toward larger y and a negative one toward smaller y.
                    moveLimit = posY + moveRange;
                    break;

                case 1:
                case 2:
                case 3:
                case 4:
                    moveRange = data[9];
                    moveLimit = posY + moveRange;
                    break;

                case 9:
                    moveRange = data[9];
                    // Mode 9 measures its range along x instead of y.
                    moveLimit = posX + moveRange;
                    break;

                case 15:
                    break;

                case 13:
                case 14:
                    // Modes 13 and 14 start out of use until onWake sets inUse again.
                    inUse = false;
                    break;
                
                case 7:
                    // Everything from index 9 onward is copied and read as x, y pairs, so point k
                    // sits at pathPoints[2k] and pathPoints[2k+1].
                    pathPoints = new int[data.length - 9];
                    for (int j = 0; j < pathPoints.length; j++) {
                        pathPoints[j] = data[9 + j];
                    }
                    break;
            }
        } catch (RuntimeException e) {
            System.out.println(new StringBuffer().append("init organ move e  ").append(e).toString());
            e.printStackTrace();
        }
    }

    public final void update() {
        super.update();

        switch (moveType) {
            default:
                break;

            case 0:
            case 6:
            case 8:
            case 12:
            case 14:
                break;

            case 11: {
                byte rumble[] = {
                        -5, 0, 5, 0, -5, 0, 5, 0, -5, 0
                };
                // Mode 11 is armed the first time its collision box overlaps the player's box.
                // active makes this check run only once.
                if(!active){
                    if(rectsIntersect(getCollisionBox(), game.player.getBoxAt(true))){
                        hit = true;
                        active = true;
                    }
                }
                if (hit) {
                    // shakeIndex is incremented before indexing, so entries 1 to 9 are used. After
                    // that the shake ends, health rises and the fall starts at speed 5.
                    if (shakeIndex++ < rumble.length - 1) {
                        // Each step moves x by -5, 0 or +5, and the listed values add up to 0.
                        posX += rumble[shakeIndex];
                    } else {
                        shakeIndex = 0;
                        velY = 5;
                        health++;
                        hit = false;
                    }
                }
                // A speed of 5 or more from the row starts the fall right away, without waiting
                // for the player. The speed grows by 2 each tick, so 5, 7, 9 and so on, until the
                // platform passes moveLimit and goes out of use.
                if (velY >= 5 && !hit){
                    // health stays capped at 4
                    health = (health > 3) ? 4 : health;
                  if (moveRange > 0)
                  {
                      if (posY <= moveLimit)
                      {
                          posY += velY;
                          velY = velY + 2;
                      } else
                      {
                          inUse = false;
                          return;
                      }
                  } else
                  if (moveRange < 0)
                  {
                      if (posY >= moveLimit)
                      {
                          posY -= velY;
                          velY = velY + 2;
                      } else
                      {
                          inUse = false;
                          return;
                      }
                  }
                    }
                    break;
                }
                case 1: {
                    // Moves back and forth between moveLimit - moveRange and moveLimit. Example:
                    // start 100, range 40, speed 4. The first step goes to 96 and turns, then it
                    // climbs past 140 to 144 and turns again, so it travels between 96 and 144.
                    if (movingBack) {
                        posY += velY;
                        if (posY > moveLimit) {
                            movingBack = false;
                        }
                    } else {
                        posY -= velY;
                        if (posY < moveLimit - moveRange) {
                            movingBack = true;
                        }
                    }
                    break;
                }
                case 2: {
                    // Moves toward the limit and jumps back to its starting y when it gets there,
                    // giving a looping one-way motion. A range of 0 never moves.
                    if (moveRange > 0) {
                        posY += velY;
                        if (posY >= moveLimit) {
                            posY = (moveLimit - moveRange);
                        }
                    } else if (moveRange < 0) {
                        posY -= velY;
                        if (posY <= moveLimit) {
                            posY = (moveLimit - moveRange);
                        }
                    }
                    break;
                }
                case 3: {
                    // Stops at the first step past the limit, which can overshoot by up to the
                    // speed.
                    if (moveRange > 0) {
                        if (posY <= moveLimit) {
                            posY += velY;
                        }
                    } else if (moveRange < 0) {
                        if (posY >= moveLimit) {
                            posY -= velY;
                        }
                    }
                    break;
                }
                case 4: {
                    // Same as mode 3, except that passing the limit takes the platform out of use.
                    if (moveRange > 0) {
                        if (posY <= moveLimit) {
                            posY += velY;
                        } else {
                            inUse = false;
                        }
                    } else if (moveRange < 0) {
                        if (posY >= moveLimit) {
                            posY -= velY;
                        } else {
                            inUse = false;
                        }
                    }
                    break;
                }
                case 5: {
                    // While hit is set, the animation and delay are zeroed on every tick.
                    if (hit) {
                        frameStep = 0;
                        delay = 0;
                    }
                    break;
                }
                case 13: {
                    // Once hit, the animation is held at frame step 3.
                    if (hit && frameStep > 3) {
                        frameStep = 3;
                    }
                    break;
                }
                case 7: {
                    // Each axis moves toward the current point by the speed and is clamped so it
                    // cannot pass it. Both axes move at once, so paths can run diagonally.
                    if (posX > pathPoints[pathIndex]) {
                        posX -= velY;
                        if (posX < pathPoints[pathIndex]) {
                            posX = pathPoints[pathIndex];
                        }
                    } else if (posX < pathPoints[pathIndex]) {
                        posX += velY;
                        if (posX > pathPoints[pathIndex]) {
                            posX = pathPoints[pathIndex];
                        }
                    }

                    if (posY > pathPoints[pathIndex + 1]) {
                        posY -= velY;
                        if (posY < pathPoints[pathIndex + 1]) {
                            posY = pathPoints[pathIndex + 1];
                        }
                    } else if (posY < pathPoints[pathIndex + 1]) {
                        posY += velY;
                        if (posY > pathPoints[pathIndex + 1]) {
                            posY = pathPoints[pathIndex + 1];
                        }
                    }
                    if (posX == pathPoints[pathIndex] && posY == pathPoints[pathIndex + 1]) {
                        // Example with 3 points (length 6): the index goes 0, 2, 4, and at 4 it
                        // meets 4/2 >= 2 and returns to 0.
                        pathIndex = (pathIndex / 2 >= pathPoints.length / 2 - 1) ? 0 : pathIndex + 2;
                    }
                    break;
                }
                case 9: {
                    // Horizontal form of mode 1, running between moveLimit - moveRange and
                    // moveLimit on x.
                    if (movingBack) {
                        posX += velY;
                        if (posX > moveLimit) {
                            movingBack = false;
                        }
                    } else {
                        posX -= velY;
                        if (posX < moveLimit - moveRange) {
                            movingBack = true;
                        }
                    }
                    break;
                }
                case 10: {
                    // A hit takes the platform out of use at once.
                    if (hit) {
                        delay = 0;
                        inUse = false;
                    }
                    break;
                }
                // Mode 15 takes the bob phase from the frame shown: animations 48, 49, 51 and 52
                // hold 17 frames each, numbered from 133, 150, 167 and 184, so the remainder is the
                // frame's place 0..16 in the 17 pairs of the offset tables.
                case 15: {
                    switch (animId) {
                        case 48:
                            bobIndex = frameId % 133;
                            break;
                        case 51:
                            bobIndex = frameId % 167;
                            break;
                        case 49:
                            bobIndex = frameId % 150;
                            break;
                        case 52:
                            bobIndex = frameId % 184;
                            break;
                    }
                    break;
                }
            }
        }

        /**
         * Every mode except 11 uses the inherited box.
         */
        public final int[] getCollisionBox() {
            switch (moveType) {
                default:
                    return super.getBox();
                case 11:
                    // Mode 11 uses an explicit size from its level row, placed at the offset for
                    // this animation in boxOffsets.
                    return new int[]{
                        posX + ResourceLoader.boxOffsets[spriteSet][animId << 1], posY + ResourceLoader.boxOffsets[spriteSet][(animId << 1) + 1], boxW, boxH
                    };
            }
        }


        public final void draw(Graphics g) {
            super.draw(g);
        }

        /**
         * In mode 15 the vertical offset is the odd entry of pair bobIndex, so bobIndex 3 gives 80
         * from the slow table and 40 from the fast one. Animation 49 subtracts the offset where
         * the others add it. Any other animation in mode 15 falls through to the inherited box.
         */
        public final int[] getBox() {
            switch (moveType) {
                case 15:
                    switch (animId) {
                        case 48:
                            return new int[]{
                                posX, posY + slowBobOffsets[(bobIndex << 1) + 1], ResourceLoader.boxSizes[spriteSet][animId << 1], ResourceLoader.boxSizes[spriteSet][(animId << 1) + 1]
                            };
                        case 49:
                            return new int[]{
                                posX, posY - slowBobOffsets[(bobIndex << 1) + 1], ResourceLoader.boxSizes[spriteSet][animId << 1], ResourceLoader.boxSizes[spriteSet][(animId << 1) + 1]
                            };
                        case 51:
                            return new int[]{
                                posX, posY + fastBobOffsets[(bobIndex << 1) + 1], ResourceLoader.boxSizes[spriteSet][animId << 1], ResourceLoader.boxSizes[spriteSet][(animId << 1) + 1]
                            };
                        case 52:
                            return new int[]{
                                posX, posY + fastBobOffsets[(bobIndex << 1) + 1], ResourceLoader.boxSizes[spriteSet][animId << 1], ResourceLoader.boxSizes[spriteSet][(animId << 1) + 1]
                            };
                    }
                default:
                    return super.getBox();
            }
        }

        public final int getType() {
            return animId;
        }

        public final int getKind() {
            return kind;
        }

        /**
         * The new speed applies to every mode, including the growing fall of mode 11.
         */
        public final void setSpeed(int speed) {
            velY = speed;
        }


        public final void markHit(boolean flag) {
            hit = true;
        }


        /**
         * The argument is not read. Setting inUse brings back the out-of-use modes 13 and 14, or a
         * platform that went out of use.
         */
        public final void onWake(boolean turn) {
            inUse = true;
        }

        /**
         * Returns the movement mode code.
         */
        public final int getState() {
            return moveType;
        }

        private byte moveType;
        private int moveRange;
        private int moveLimit;
        private boolean movingBack = false;
        /**
         * Holds 17 pairs, and getBox reads only the odd entries. These rise by 20 to 160, fall
         * back to 0 and end with one more 0.
         */
        private int slowBobOffsets[] = {
            0, 20, 0, 40, 0, 60, 0, 80, 0, 100, 0, 120, 0, 140, 0, 160, 0, 140, 0, 120, 0, 100, 0, 80, 0, 60, 0, 40, 0, 20, 0, 0, 
            0, 0
        };
        /**
         * Holds 17 pairs like the slow table, with odd entries rising by 10 to 80 and falling back
         * to 0.
         */
        private int fastBobOffsets[] = {
            0, 10, 0, 20, 0, 30, 0, 40, 0, 50, 0, 60, 0, 70, 0, 80, 0, 70, 0, 60, 0, 50, 0, 40, 0, 30, 0, 20, 
            0, 10, 0, 0, 0, 0
        };
        private int bobIndex = 0;

        private int[] pathPoints;
        /**
         * Always even, and points at the x of the current target pair.
         */
        private int pathIndex = 0;
        private int boxW;
        private int boxH;
        /**
         * Counts the mode 11 shake steps and goes back to 0 when the shake ends.
         */
        private int shakeIndex = 0;
    }
