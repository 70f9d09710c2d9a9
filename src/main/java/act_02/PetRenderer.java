/*
 * Static drawing helpers for a 320x240 canvas: indexed sprite parts, a falling particle field,
 * numbers and arrows, full-screen fades and a rippling, reflected background. Animation runs on
 * per-slot counters: nextFrame and nextSeqIndex advance animIdx and animSeqIdx, and drawPetPart
 * reads animSeqIdx to pick a frame through frameIndices, spriteParts and partRegions before
 * passing each rectangle to drawRegionTransformed. initParticles allocates the particle arrays,
 * and renderParticles then moves and draws them on each call while active is set. initBuffer
 * builds the ripple buffer, and drawRippleRows refreshes a few of its rows per call. The
 * constructor stores the MainCanvas instance that the drawing methods read, so a PetRenderer must
 * exist before they run.
 */
package act_02;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class PetRenderer {

    /**
     * Random source for randomBelow, randomRange and randomBetween; the particle code draws from
     * the separate random field instead.
     */
    private static Random rng = new Random();
    
    /**
     * Set only by the constructor; null until a PetRenderer has been created.
     */
    private static MainCanvas game;
    private static PetRenderer instance;
    
    public static final String[] categoryNames = {"系统", "任务", "宠物", "状态", "技能"};
    
    
    /**
     * Tracks read cyclically by nextFrame; most values appear twice, so each holds for two calls.
     * Track 14 yields 0..5 and selects the ripple row table in drawRippleRows.
     */
    private static byte[][] animFrames = {
        {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5},
        {0, 0, 1, 1, 2, 2, 3, 3},
        {0, 0, 1, 1, 2, 2, 3, 3, 4, 4},
        {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4},
        {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6},
        {-2, -2, -1, -1, 0, 0, 1, 1, 2, 2, 1, 1, 0, 0, -1, -1},
        {-2, -1, 0, 1, 2, 1, 0, -1, -2},
        {0, 1, 2, 1},
        {-2, -2, -1, -1, 0, 0, 1, 1, 2, 2, 1, 1, 0, 0, -1, -1},
        {-2, -1, 0, 1, 2, 1, 0, -1, -2},
        {-2, -1, 0, 1, 2, 1, 0, -1, -2},
        {-1, -1, 0, 0, 1, 1, 0, 0},
        {1, 1, 0, 0, -1, -1, 0, 0},
        {0, 0, 1, 1},
        {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5}
    };

    
    static String[] keypadKeys = {"7", "9", "0", "3", "5", "#", "4", "6", "*"};
    
    
    /**
     * Per track, the frame sequence that drawPetPart walks with animSeqIdx; each value indexes
     * spriteParts[track]. Track 4 runs frames 0..6, matching its seven part entries. Tracks 1 to 3
     * are empty, so drawPetPart has no frame for them.
     */
    private static byte[][] frameIndices = {
        {0}, {}, {}, {}, {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6}, {0, 0, 1, 1, 2, 2, 3, 3}, {0}, {0, 0, 1, 1, 2, 2, 3, 3},
        {0, 0, 1, 1, 2, 2, 3, 3}, {0, 0, 1, 1, 2, 2, 3, 3}, {0, 0, 1, 1}
    };
    
    // per track and frame: groups of {image/flip, region/flip, offsetX, offsetY}
    private static short[][][] spriteParts = {
        {{3, 1, -5, -16}},
        {}, {}, {},
        {{2, 1, 0, 0}, {2, 2, 1, 0}, {2, 3, 2, 0}, {2, 4, 4, 0}, {2, 5, 6, 0}, {2, -4, 4, 0}, {2, -3, 2, 0}},
        {{3, 1, 2, 2}, {3, 2, 0, 4}, {3, 3, 1, 0}, {3, 4, 1, 0}},
        {{2, 1, 0, 0}},
        {{23, 1, -20, -27}, {23, 2, -14, -28}, {23, 3, -11, -27}, {23, 4, -15, -26}},
        {{23, 1, -13, -24}, {23, 2, -15, -33}, {23, 3, -15, -19}, {23, 4, -16, -20}},
        {{23, 1, -11, -17}, {23, 2, -11, -16}, {23, 3, -11, -17}, {23, 4, -10, -18}},
        {{23, 1, -16, -29}, {23, 2, -17, -28}}
    };

    // per track: source rectangles {x, y, w, h} in the sprite sheet
    private static short[][] partRegions = {
        {0, 0, 10, 16},
        {}, {}, {},
        {0, 0, 16, 16, 16, 0, 14, 16, 30, 0, 12, 16, 42, 0, 8, 16, 50, 0, 4, 16},
        {16, 23, 14, 26, 16, 0, 16, 23, 0, 27, 15, 26, 0, 0, 16, 27},
        {0, 0, 19, 14},
        {81, 0, 40, 26, 25, 0, 27, 26, 92, 64, 21, 26, 52, 0, 29, 26},
        {24, 73, 28, 24, 0, 43, 23, 30, 42, 26, 28, 17, 92, 43, 28, 21},
        {0, 26, 21, 17, 21, 26, 21, 17, 88, 26, 21, 17, 70, 26, 18, 17},
        {0, 73, 24, 29, 67, 43, 25, 28, 45, 43, 22, 30, 0, 0, 25, 26, 67, 71, 24, 27, 23, 43, 22, 30}
    };

    
    /**
     * Three {x, y, w, h} rectangles for particles; each blinkParts entry is {image 5, region 1..3,
     * 0, 0}, and both values are positive, so quadrant gives the plain mode 0.
     */
    private static short[] blinkRegions = {0, 0, 13, 8, 13, 0, 6, 4, 14, 5, 4, 2};
    private static short[][] blinkParts = {{5, 1, 0, 0}, {5, 2, 0, 0}, {5, 3, 0, 0}};

    
    /**
     * One single-frame sequence per particle kind, so kind k always draws blinkParts[k].
     */
    private static byte[][] blinkSeqs = {{0}, {1}, {2}};

    
    /**
     * Packed 0xRRGGBB values: black, red and white.
     */
    static final int[] colors = {0, 16711680, 16777215};

    
    /**
     * Zeros alternate with growing offsets, so every other step returns to the base position.
     */
    static final byte[][] shakeOffsetsX = {
        {0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 
            0, 10, 0, 11, 0, 12, 0, 13, 0, 14, 0, 15, 0, 16, 0, 17, 0, 18},
        {0, -2, 0, -4, 0, -6, 0, -8, 0, -10},
        {0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6}
    };

    
    static final byte[][] shakeOffsetsY = {
        {0, 2, 0, 4, 0, 6, 0, 8, 0, 2, 0, 4, 
            0, 6, 0, 8, 0, 2, 0, 4, 0, 6, 0, 8, 0, 2, 0, 4, 0, 6, 0, 8},
        {0, 2, 0, 4, 0, 6},
        {0, 1, 0, 4, 0, 7},
        {0, 2, 0, 4, 0, 6, 0, 8, 0, 10, 0, 12},
        {0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1},
        {0, 2, 0, 4}
    };

    static byte[] areaStates = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    
    static final byte[] stageScripts = {0, 1, 2, 25, 3, 9, 5, 10, -1, -1, -1, -1, -1, -1, 12, -1, -1, -1, -1, -1, -1, -1, -1, 14, 16, -1, -1, -1, -1, -1, 17, 37, 11};

    
    static final short[] coordPairs = {23, 305, 200, 266, 67, 314, 144, 272, 32, 228, 206, 310, 70, 274, 141, 233, 39, 
        305, 224, 303, 175, 254, 121, 286, 42, 245, 195, 269, 67, 314, 145, 272, 31, 228, 207, 310, 70, 274, 140, 233, 
        37, 305, 223, 303, 176, 254};

    
    /**
     * Sized 38 so that the largest stageScripts entry, 37, is a valid index.
     */
    static final byte[] scriptsPlayed = new byte[38];

    /**
     * Parallel particle arrays share one index and hold particleCount entries once initParticles
     * has run; they are null before then.
     */
    private static int particleCount;
    private static int emitCounter = 0;
    private static int emitCountdown = 0;
    private static int[] particleX = null;
    private static int[] particleY = null;
    private static byte[] particleSpeedY = null;
    private static byte[] particleSpeedX = null;
    private static int[] particleKind = null;
    /**
     * Base speeds that initParticles adds random jitter to.
     */
    private static int baseSpeedX;
    private static int baseSpeedY;
    /**
     * renderParticles does nothing unless active is set; dirty asks it to realign every horizontal
     * speed with the player's facing once and is then cleared.
     */
    static boolean active;
    static boolean dirty;
    private static final Random random = new Random();
    /**
     * One frame counter per particle kind, shared by all particles of that kind and advanced once
     * for each particle drawn.
     */
    private static int[] kindFrameIdx = new int[3];
    /**
     * Twenty independent animation slots; drawRippleRows uses slot 16.
     */
    private static int[] animIdx = new int[20];
    private static int[] animSeqIdx = new int[20];
    /**
     * Overlay alpha from 0 (clear) to 255 (black) that fadeScreen moves toward its target.
     */
    static int fadeAlpha;
    private static Image sourceImage;
    /**
     * Twice the source width: the left half holds plain rows and the right half mirrored rows.
     */
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static int sourceWidth;
    private static int sourceHeight;
    private static int waveRow;
    private static int rowOffset;
    private static int rowPhase = 0;

    /**
     * Records the canvas and this instance in static fields, which the static drawing methods then
     * read.
     */
    PetRenderer() {
        game = MainCanvas.getInstance();
        instance = this;
    }

    /**
     * Returns null until the constructor has run.
     */
    static PetRenderer getInstance() {
        return instance;
    }

    // maps a vector to one of 40 direction steps by matching cos^2 against the table
    static int directionIndex(int dx, int dy) {
        int startIdx;
        int endIdx;
        // A zero vector has no direction and maps to step 0.
        if (dx == 0 && dy == 0) {
            return 0;
        }
        // Axis-aligned vectors map straight to quarter steps: right 0, negative y 10, left 20,
        // positive y 30.
        if (dx == 0) {
            startIdx = dy < 0 ? 10 : 30;
            return startIdx;
        }
        if (dy == 0) {
            startIdx = dx < 0 ? 20 : 0;
            return startIdx;
        }
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        // Exact diagonals land on the odd multiples of 5 between those quarters.
        if (absX == absY) {
            if (dx > 0) {
                startIdx = dy > 0 ? 35 : 5;
            } else {
                startIdx = dy > 0 ? 25 : 15;
            }
            return startIdx;
        }
        long target;
        long prev;
        long val;
        boolean wrapped;
        // Each octant covers five steps; only the pair of steps at its ends is chosen here, the
        // search below finds the step within it.
        if (dx > 0) {
            if (dy > 0) {
                if (absX > absY) {
                    startIdx = 35;
                    endIdx = 40;
                } else {
                    startIdx = 30;
                    endIdx = 35;
                }
            } else if (absX > absY) {
                startIdx = 0;
                endIdx = 5;
            } else {
                startIdx = 5;
                endIdx = 10;
            }
        } else if (dy > 0) {
            if (absX > absY) {
                startIdx = 20;
                endIdx = 25;
            } else {
                startIdx = 25;
                endIdx = 30;
            }
        } else if (absX > absY) {
            startIdx = 15;
            endIdx = 20;
        } else {
            startIdx = 10;
            endIdx = 15;
        }
        // Squared cosine of the angle scaled by 4096, e.g. dx 3, dy -1 gives 9*4096/10 = 3686. The
        // product is int arithmetic, so it stays exact only while |dx| is at most 724, and the
        // result only compares sensibly if squared cosTable entries use the same 4096 scale.
        target = (dx * dx << 12) / (dx * dx + dy * dy);
        prev = ResourceLoader.cosTable[startIdx] * ResourceLoader.cosTable[startIdx];
        // Walks forward from the start step until the target lies between two neighbouring squared
        // cosines; a positive product means the target is strictly between prev and val.
        int idx = startIdx + 1;
        wrapped = true;
        do {
            // The last octant ends at step 40, which wraps to 0; clearing wrapped stops the loop
            // after that check.
            if (idx >= 40) {
                idx -= 40;
                wrapped = false;
            }
            val = ResourceLoader.cosTable[idx] * ResourceLoader.cosTable[idx];
            if (target == val || (val - target) * (target - prev) > 0L) {
                break;
            }
            idx++;
            prev = val;
        } while (idx <= endIdx && wrapped);
        // Picks whichever of the two bracketing steps is nearer; stepping back from a wrapped 0
        // gives -1, which the next test turns into 39.
        if (Math.abs(val - target) > Math.abs(prev - target)) {
            idx--;
        }
        if (idx < 0) {
            idx += 40;
        }
        return idx;
    }

    static int randomBelow(int bound) {
        // The unsigned shift makes the value non-negative, so the result is in 0..bound-1; a bound
        // of 0 throws ArithmeticException.
        return (rng.nextInt() >>> 1) % bound;
    }

    static int randomRange(int min, int max) {
        // Masking the sign bit gives a result in min..max-1, e.g. randomRange(1, 3) returns 1 or
        // 2; min equal to max divides by zero.
        return (rng.nextInt() & 2147483647) % (max - min) + min;
    }

    /**
     * part is an {x, y, w, h} source rectangle in the image.
     */
    static void drawPart(Graphics graphics, short[] part, int x, int y, int transform, Image image) {
        drawRegionTransformed(graphics, part[0], part[1], part[2], part[3], x, y, transform, image);
    }

    static void drawPartClipped(Graphics graphics, short[] part, int x, int y, int transform, Image image, short[] clip) {
        short srcX = part[0];
        short srcY = part[1];
        short srcW = part[2];
        short srcH = part[3];
        short[] dst = {(short) x, (short) y, srcW, srcH};
        // intersection of the target rectangle with the clip rectangle
        int[] overlap = {Math.max(clip[0], dst[0]), Math.max(clip[1], dst[1]),
                Math.min(clip[0] + clip[2], dst[0] + dst[2]) - Math.max(clip[0], dst[0]),
                Math.min(clip[1] + clip[3], dst[1] + dst[3]) - Math.max(clip[1], dst[1])};
        short[] clipRect = {(short) overlap[0], (short) overlap[1], (short) overlap[2], (short) overlap[3]};

        graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        // Mode 0 draws the whole image shifted so the region lands at (x, y) and relies on the
        // clip to cut it; mode 1 mirrors; any other mode draws nothing. The clip is left at the
        // intersection afterwards.
        switch (transform) {
            case 0:
                graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
                return;
            case 1:
                graphics.drawRegion(image, srcX, srcY, srcW, srcH, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }
    }

    static void drawPartMirrored(Graphics graphics, short[] part, int x, int y, int transform, Image image) {
        // Swaps 0 with 1 and 2 with 3, toggling the horizontal mirror of the given mode; transform
        // must be 0..3.
        byte[] flips = {1, 0, 3, 2};
        drawRegionTransformed(graphics, part[0], part[1], part[2], part[3], x, y, flips[transform], image);
    }

    static void drawPartRotated(Graphics graphics, short[] part, int x, int y, int transform, Image image) {
        // Swaps 0 with 2 and 1 with 3, which adds a vertical flip to the given mode; transform
        // must be 0..3.
        byte[] rotations = {2, 3, 0, 1};
        drawRegionTransformed(graphics, part[0], part[1], part[2], part[3], x, y, rotations[transform], image);
    }

    static void drawRegionTransformed(Graphics graphics, int srcX, int srcY, int w, int h, int x, int y, int mode, Image image) {
        // Clipping to the destination lets mode 0 draw the whole image offset instead of a region.
        // The clip stays set on return, and a mode outside 0..3 draws nothing.
        graphics.setClip(x, y, w, h);
        switch (mode) {
            case 0:
                graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                graphics.drawRegion(image, srcX, srcY, w, h, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                graphics.drawRegion(image, srcX, srcY, w, h, Sprite.TRANS_MIRROR_ROT180, x, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                graphics.drawRegion(image, srcX, srcY, w, h, Sprite.TRANS_ROT180, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    static void drawDigitCell(Graphics graphics, int x, int y, int w, int h, int index, Image image) {
        // Cells are fixed at 14x14 in row-major order, whatever w and h say. Example: width 70
        // gives 5 columns, so index 7 is column 2, row 1, and the image is drawn at (x-28, y-14).
        int cols = image.getWidth() / 14;
        graphics.setClip(x, y, 14, 14);
        graphics.drawImage(image, x - index % cols * 14, y - index / cols * 14, Graphics.TOP | Graphics.LEFT);
    }

    static void clipToScreen(Graphics g) {
        g.setClip(0, 0, 320, 240);
    }

    static void initParticles() {
        // Java's % keeps the sign, so nextInt() % 100 is -99..99: positions start from about
        // -316..316 by -237..237, and the speed jitter (±396)/100 is -3..3, giving Y speeds 15..21
        // and X speeds 17..23.
        emitCountdown = emitCounter = 0;
        particleCount = 200;
        particleX = new int[200];
        particleY = new int[particleCount];
        particleSpeedY = new byte[particleCount];
        particleSpeedX = new byte[particleCount];
        particleKind = new int[particleCount];
        baseSpeedX = 20;
        baseSpeedY = 18;
        for (int i = 0; i < particleCount; ++i) {
            particleX[i] = random.nextInt() % 100 * 320 / 100;
            particleY[i] = random.nextInt() % 100 * 240 / 100;
            particleSpeedY[i] = (byte) (baseSpeedY + (random.nextInt() % 100 << 2) / 100);
            particleSpeedX[i] = (byte) (baseSpeedX + (random.nextInt() % 100 << 2) / 100);

            // Particles 0, 50, 100 and 150 get kind 0; the rest get kind 1 or 2.
            if (i % 50 == 0) {
                particleKind[i] = 0;
            } else {
                particleKind[i] = (byte) randomRange(1, 3);
            }
        }
    }

    // the upper bound is fixed at 5; max is not used
    public static final int randomBetween(int min, int max) {
        // The result lies in min..5, e.g. min 2 gives range 4 and values 2 to 5.
        int range = 5 - min + 1;
        range = Math.abs(rng.nextInt()) % range;
        range += min;
        return range;
    }

    static int getImageWidth(Image image) {
        return image.getWidth();
    }

    static int getImageHeight(Image image) {
        return image.getHeight();
    }

    static void renderParticles(Graphics graphics) {
        int rnd;
        if (active) {
            // Facing 0 makes every horizontal speed non-positive, any other facing non-negative;
            // this runs once per dirty request, not on every call.
            if (dirty) {
                int idx;
                if (game.player.facing == 0) {
                    for (idx = 0; idx < particleCount; ++idx) {
                        if (particleSpeedX[idx] > 0) {
                            particleSpeedX[idx] = (byte) (-particleSpeedX[idx]);
                        }
                    }
                } else {
                    for (idx = 0; idx < particleCount; ++idx) {
                        if (particleSpeedX[idx] < 0) {
                            particleSpeedX[idx] = (byte) (-particleSpeedX[idx]);
                        }
                    }
                }
                dirty = false;
            }
            rnd = 0;

            clipToScreen(graphics);
            // Counts down to 1, then reloads to 200 plus -79..79, i.e. 121..279.
            if (emitCountdown > 1) {
                --emitCountdown;
            } else {
                emitCountdown = 200 + random.nextInt() % 100 * 80 / 100;
            }
            for (int i = 0; i < particleCount; ++i) {
                // One random int serves nine particles, each taking its last decimal digit; a
                // negative int gives digits from -9 to 0.
                if (i % 9 == 0) {
                    rnd = random.nextInt();
                }
                int digit;
                particleY[i] += particleSpeedY[i];
                // Y wraps only past the bottom edge, while X wraps at both edges, so particles
                // placed at negative X return on screen.
                if (particleY[i] > 240) {
                    particleY[i] = 0;
                }
                particleX[i] += particleSpeedX[i];
                if (particleX[i] > 320) {
                    particleX[i] = 0;
                }
                if (particleX[i] < 0) {
                    particleX[i] += 320;
                }
                digit = rnd % 10;
                rnd /= 10;
                if (digit > 8) {
                    ++particleSpeedX[i];
                }

                if (digit < 2) {
                    --particleSpeedX[i];
                }
                // Only an upper cap: any speed above 5 becomes 3, which snaps the initial 17..23
                // speeds on their first move; negative speeds are not limited.
                if (particleSpeedX[i] > 5) {
                    particleSpeedX[i] = 3;
                }
                // With single-frame blink sequences the shared counter resets to 0 every time.
                if (kindFrameIdx[particleKind[i]] >= blinkSeqs[particleKind[i]].length - 1) {
                    kindFrameIdx[particleKind[i]] = 0;
                } else {
                    ++kindFrameIdx[particleKind[i]];
                }

                byte frame = blinkSeqs[particleKind[i]][kindFrameIdx[particleKind[i]]];
                short[] parts = blinkParts[frame];
                for (int j = 0; j < parts.length / 4; ++j) {
                    int partIdx = j * 4;
                    short sprite = parts[partIdx];
                    int region = Math.abs(parts[partIdx + 1]) - 1;
                    short dx = parts[partIdx + 2];
                    short dy = parts[partIdx + 3];

                    // The signs of the image and region values pick the drawRegionTransformed
                    // mode.
                    byte flip = quadrant(parts[partIdx], parts[partIdx + 1]);
                    // blinkRegions holds three 4-value rectangles, so region must be 0..2.
                    int rx = blinkRegions[region * 4];
                    int ry = blinkRegions[region * 4 + 1];
                    int rw = blinkRegions[region * 4 + 2];
                    int rh = blinkRegions[region * 4 + 3];
                    drawRegionTransformed(graphics, rx, ry, rw, rh, particleX[i] + dx, particleY[i] + dy, flip, game.spriteImages[sprite]);
                }
            }
        }

    }

    /**
     * After a reset, nextFrame returns entry 1 of the track first, because it advances before
     * reading.
     */
    static void resetAnimCounters() {
        int idx;
        for (idx = 0; idx < animIdx.length; ++idx) {
            animIdx[idx] = 0;
        }

        for (idx = 0; idx < animSeqIdx.length; ++idx) {
            animSeqIdx[idx] = 0;
        }
    }

    /**
     * The slot holds the position and the track supplies the values; the index wraps to 0 after
     * the last entry. Example: track 13 yields 0, 1, 1, 0, 0, 1, 1, 0...
     */
    static int nextFrame(int slot, int track) {
        if (animIdx[slot] >= animFrames[track].length - 1) {
            animIdx[slot] = 0;
        } else {
            ++animIdx[slot];
        }
        return animFrames[track][animIdx[slot]];
    }

    /**
     * Returns the position, not the frame value; drawPetPart reads the same slot, so advancing
     * here changes what it draws next.
     */
    static int nextSeqIndex(int slot, int track) {
        if (animSeqIdx[slot] >= frameIndices[track].length - 1) {
            animSeqIdx[slot] = 0;
        } else {
            ++animSeqIdx[slot];
        }
        return animSeqIdx[slot];
    }

    /**
     * Each part is {image, region, dx, dy}: the track, not the first value, chooses the image, and
     * a negative region mirrors the piece. Example: track 4, frame 5, part {2, -4, 4, 0} draws
     * rectangle 3 (42, 0, 8, 16) mirrored at x+4.
     */
    static void drawPetPart(Graphics graphics, int x, int y, int track, int slot) {
        byte frame = frameIndices[track][animSeqIdx[slot]];
        short[] parts = spriteParts[track][frame];
        for (int j = 0; j < parts.length / 4; ++j) {
            int partIdx = j * 4;
            int region = Math.abs(parts[partIdx + 1]) - 1;
            short dx = parts[partIdx + 2];
            short dy = parts[partIdx + 3];

            byte flip = quadrant(parts[partIdx + 0], parts[partIdx + 1]);
            Image image = null;
            // Tracks 2 and 3, and any track past 10, leave image null.
            switch (track) {
                case 0:
                    image = game.extraImages[1];
                    break;
                case 1:
                    image = game.ringImages[1];
                    break;
                case 4:
                    image = game.spriteImages[2];
                    break;
                case 5:
                    image = game.spriteImages[3];
                    break;
                case 6:
                    image = game.panelImages[1];
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                    image = game.backgroundImages[23];

                    break;
            }

            int rx = partRegions[track][region * 4];
            int ry = partRegions[track][region * 4 + 1];
            int rw = partRegions[track][region * 4 + 2];
            int rh = partRegions[track][region * 4 + 3];
            drawRegionTransformed(graphics, rx, ry, rw, rh, x + dx, y + dy, flip, image);
        }
    }

    // covers the screen with black at the current fade alpha
    static void fadeScreen(Graphics graphics, boolean fadeIn, int step) {
        // Fading in adds step while alpha is at most 230, then jumps to 255, e.g. with step 10:
        // 230, 240, 255. Fading out stops at 0 and then clears display modes 0 and 3.
        if (fadeIn) {
            if (fadeAlpha <= 230) {
                fadeAlpha += step;
            } else {
                fadeAlpha = 255;
            }
        } else if (fadeAlpha >= step) {
            fadeAlpha -= step;
        } else {
            fadeAlpha = 0;
            game.displayModes[0] = 0;
            game.displayModes[3] = 0;
        }
        // A fresh 76800-pixel array each call; its colour bits start at zero, so only the alpha
        // byte is written and the overlay is black.
        int[] rgb = new int[320 * 240];
        clipToScreen(graphics);
        for (int i = 0; i < rgb.length; i++) {
            int a = fadeAlpha << 24;
            rgb[i] = (a) | ((rgb[i] & 0x00ffffff));
        }
        graphics.drawRGB(rgb, 0, 320, 0, 0, 320, 240, true);
    }

    // lays translucent black over the whole screen; each further call darkens it more
    static void shadeScreen(Graphics graphics) {
        clipToScreen(graphics);
        int[] row = new int[320];
        for (int i = 0; i < row.length; i++) {
            // Alpha 0x60 is 96 of 255, about 38% black per call; one 320-pixel row is reused for
            // all 240 lines.
            row[i] = 0x60000000;
        }
        for (int y = 0; y < 240; y++) {
            graphics.drawRGB(row, 0, 320, 0, y, 320, 1, true);
        }
    }

    /**
     * Maps the two signs to drawRegionTransformed modes: both non-negative plain, second negative
     * mirror, first negative vertical flip, both negative 180-degree turn.
     */
    private static byte quadrant(int dx, int dy) {
        if (dx >= 0 && dy >= 0) {
            return 0;
        }
        if (dx >= 0 && dy < 0) {
            return 1;
        }
        if (dx < 0 && dy >= 0) {
            return 2;
        }
        return 3;
    }

    static void drawArrow(Graphics graphics, int cx, int cy, int direction, int size) {
        clipToScreen(graphics);
        graphics.setColor(16777215);
        int i;
        // A four-line white triangle with its tip at (cx, 225): direction 0 widens downward, 1
        // upward, 2 to the right and 3 to the left; other values draw nothing.
        switch (direction) {
            case 0:
                for (i = 0; i < 4; i++) {
                    graphics.drawLine(cx - i, 225 + i, cx + i, 225 + i);
                }
                break;
            case 1:
                for (i = 0; i < 4; i++) {
                    graphics.drawLine(cx - i, 225 - i, cx + i, 225 - i);
                }
                break;
            case 2:
                graphics.setColor(16777215);
                for (i = 0; i < 4; i++) {
                    graphics.drawLine(cx + i, 225 - i, cx + i, 225 + i);
                }
                break;
            case 3:
                graphics.setColor(16777215);
                for (i = 0; i < 4; i++) {
                    graphics.drawLine(cx - i, 225 - i, cx - i, 225 + i);
                }
                break;
        }
    }

    // draws the number digit by digit from right to left using a strip of digit images
    static final void drawNumber(Graphics graphics, Image image, int x, int y, int w, int h, int number, int align) {
        String numStr = "" + number;
        int cx = x;
        // cx is where the rightmost digit goes. Align 2 puts the leftmost digit at x (e.g. 305
        // with w 8 draws 3 at x, 0 at x+9, 5 at x+18), align 3 puts the rightmost digit at x, and
        // align 1 centres the digits on x.
        if (align == 1) {
            cx = x + (w + 1) * numStr.length() / 2 - 1 - w;
        } else if (align == 2) {
            cx = x + (w + 1) * (numStr.length() - 1);
        } else if (align == 3) {
            cx = x;
        }
        do {
            graphics.setClip(cx, y, w, h);
            // The strip holds digits 0..9 side by side, w pixels apart; anchor 20 is TOP|LEFT. The
            // do-while makes 0 draw one digit.
            graphics.drawImage(image, cx - number % 10 * w, y, 20);
            number /= 10;
            cx -= w + 1;
        } while (number != 0);
        clipToScreen(graphics);
    }

    static void initBuffer(Image image) {
        // Builds nothing unless a ripple stage is active at call time, and drawRippleRows needs
        // this buffer.
        if (hasRippleBackground()) {
            sourceImage = image;
            sourceWidth = image.getWidth();
            sourceHeight = sourceImage.getHeight();
            bufferImage = Image.createImage(2 * sourceWidth, sourceHeight);
            bufferGraphics = bufferImage.getGraphics();
            bufferGraphics.drawImage(sourceImage, 0, 0, 0);
        }
    }

    static void renderBackground(Graphics graphics) {
        // Stage 0 already satisfies hasRippleBackground, so the ripple is drawn exactly when that
        // method returns true.
        if (MainCanvas.currentStage == 0 && game.uiState != 3) {
            drawRippleRows(graphics);
        } else if (hasRippleBackground()) {
            drawRippleRows(graphics);
        }
    }

    private static void drawRippleRows(Graphics graphics) {
        clipToScreen(graphics);
        // waveRow is 0..5 from track 14, and rowPhase cycles through 1..5 then 0, so each call
        // refreshes only every fifth row, starting at a different row.
        waveRow = nextFrame(16, 14);
        if (++rowPhase > 5) {
            rowPhase = 0;
        }

        // shifts every fifth row by the wave offset, mirrored into the right half
        for (int i = rowPhase; i < 279; i += 5) {
            rowOffset = ResourceLoader.rippleOffsets[waveRow][i];
            // Source rows 0..278 are read, so the source image needs at least 279 rows; each row
            // moves down by its ripple offset, and the right copy uses raw transform 2, a
            // horizontal mirror.
            bufferGraphics.drawRegion(sourceImage, 0, i, sourceWidth, 1, 0, 0, i + rowOffset, 0);
            bufferGraphics.drawRegion(sourceImage, 0, i, sourceWidth, 1, 2, sourceWidth, i + rowOffset, 0);
        }
        int lift = 0;
        // Stage 3 draws 50 pixels higher than the default and stages 0, 2 or UI state 3 draw 40
        // lower; stage 3 never reaches the second test.
        if (MainCanvas.currentStage == 3) {
            lift = 50;
        } else if (MainCanvas.currentStage == 0 || game.uiState == 3 || MainCanvas.currentStage == 2 || MainCanvas.currentStage == 3) {
            lift = -40;
        }

        // Transform 1 is a vertical flip, so the buffer is shown upside down; the second copy
        // starts at sourceWidth and overlaps the first.
        graphics.drawRegion(bufferImage, 0, 0, 2 * sourceWidth, sourceHeight, 1, 0, sourceHeight - 105 - lift, 0);
        graphics.drawRegion(bufferImage, 0, 0, 2 * sourceWidth, sourceHeight, 1, sourceWidth, sourceHeight - 105 - lift, 0);
    }

    static boolean hasRippleBackground() {
        // Stages 0, 2, 3 and 31, or UI state 3, use the rippling background.
        return MainCanvas.currentStage == 2 || MainCanvas.currentStage == 3 || MainCanvas.currentStage == 0 || MainCanvas.currentStage == 31 || game.uiState == 3;

    }

}
