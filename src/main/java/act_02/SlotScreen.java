/*
 * Runs a three-reel slot game. initGame loads the symbol images and derives the spin counts from
 * player property 16. onKey starts a spin and then stops one reel per press, updateReels scrolls
 * the reels each frame and pays the prize once all are idle, and render draws the reels, counters
 * and result panels. All of them share the per-reel arrays and the static results, so initGame
 * must run first. planReel gives each stopped reel a schedule of hold, nudge and slow-down frames
 * so that its offset ends exactly on the chosen symbol.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlotScreen {

    private MainCanvas game = MainCanvas.getInstance();
    private ResourceLoader data = ResourceLoader.getInstance();
    /**
     * Seven slots, but initGame fills only 0–5, one for each symbol.
     */
    private Image[] reelImages = new Image[7];
    /**
     * Maps a reel position to an image index; here each position shows its own image.
     */
    private static final int[] reelSymbols = {0, 1, 2, 3, 4, 5};
    private static final int reelSymbolCount = reelSymbols.length;
    /**
     * updateReels skips a reel whose flag is true; onKey only ever clears these flags.
     */
    private boolean[] reelActive;
    /**
     * Scroll position of each reel in pixels, kept within 0..reelLength-1 by advanceReel.
     */
    private int[] reelOffset;
    /**
     * Stopping schedule set by planReel: reelHold counts frames at full speed, reelNudge frames at
     * one pixel less, and reelSlowTicks the final slow-down frames; updateReels spends them in
     * that order.
     */
    private int[] reelHold;
    private int[] reelNudge;
    private int[] reelSlowTicks;
    /**
     * Full spin speed in pixels per frame for reels 0, 1 and 2.
     */
    private static final int[] reelSpeeds = {8, 9, 7};
    private int symbolWidth;
    private int symbolHeight;
    /**
     * One full loop of a reel: six symbols of 32 pixels, so 192.
     */
    private int reelLength;
    /**
     * Set as soon as the third reel is stopped, before it has come to rest, and cleared by the
     * next key 16 press.
     */
    private boolean resultReady;
    /**
     * volatile, so a change made on one thread is seen by another; true from the start of a spin
     * until every reel has come to rest.
     */
    private volatile boolean busy = false;
    private boolean[] reelSpinning;
    /**
     * Recomputed by each updateReels call while busy: true only if no reel moved this frame.
     */
    private boolean showResult;
    /**
     * Static, like reelResults and winType, so all instances share them, and each initGame
     * replaces them.
     */
    private static boolean[] reelStopped;
    private static int[] reelResults;
    /**
     * 0–5 for three matching symbols, 6 for any mismatch.
     */
    private static int winType;
    /**
     * spinsLeft is twice property 16 minus spinsUsed, and ticketsLeft is property 16 minus half of
     * spinsUsed, so each ticket buys two spins. Example: property 16 at 3 with one spin used gives
     * 5 spins and 3 tickets.
     */
    private static short ticketsLeft;
    static short spinsLeft;
    static short spinsUsed;
    static boolean winFlag;
    private boolean gameOver;
    static int counter;
    private int[] colors = {0xef73b5, 0xffd600};
    /**
     * Index of the reel the next key 16 press stops; above 2, presses do nothing until the next
     * spin.
     */
    private int spinStep;
    /**
     * Prize for each matching symbol: the player property index, then the amount added; the row
     * order matches prizeNames.
     */
    private static byte[][] prizeTable = {
            {7, 1},
            {0, 5},
            {3, 2},
            {4, 2},
            {16, 5},
            {18, 1}
    };
    private static String[] prizeNames
            = {"等级+1", "生命+5", "攻击+2", "防御+2", "游戏卷+5", "绝招伤害+1", "金币+30"};

    public SlotScreen() {
    }

    public final void initGame() {
        try {
            game.hero.changeState((byte) 0);
            ResourceLoader.loadGroupImages(14, true);
            reelActive = new boolean[3];
            reelOffset = new int[3];
            reelHold = new int[3];
            reelNudge = new int[3];
            reelSlowTicks = new int[3];
            reelStopped = new boolean[3];
            reelSpinning = new boolean[3];
            reelResults = new int[3];
            resultReady = false;
            busy = false;
            spinStep = 0;
            // Each symbol is a 28 by 32 cell cut side by side from the first small image.
            reelImages[0] = Image.createImage(game.smallImages[0], 0, 0, 28, 32, 0);
            reelImages[1] = Image.createImage(game.smallImages[0], 28, 0, 28, 32, 0);
            reelImages[2] = Image.createImage(game.smallImages[0], 56, 0, 28, 32, 0);
            reelImages[3] = Image.createImage(game.smallImages[0], 84, 0, 28, 32, 0);
            reelImages[4] = Image.createImage(game.smallImages[0], 112, 0, 28, 32, 0);
            reelImages[5] = Image.createImage(game.smallImages[0], 140, 0, 28, 32, 0);
            symbolWidth = reelImages[0].getWidth();
            symbolHeight = reelImages[0].getHeight();
            reelLength = reelSymbols.length * symbolHeight;
            gameOver = false;
            spinsLeft = (short) ((game.player.properties[16].value << 1) - spinsUsed);
            ticketsLeft = (short) ((game.player.properties[16].value - spinsUsed / 2));
        } catch (Exception e) {
            // A failure while loading is only printed, leaving later fields unset.
            System.out.println("init samlle eroror " + e);
        }
    }

    public final void render(Graphics g) {
        g.setClip(0, 0, 320, 240);
        // Layout from the 28 by 32 symbols: windowW 116, windowH 132 capped to 122, and a 184 by
        // 190 panel at x 68, y 1, so the reels start at x 102, y 35.
        int windowW = symbolWidth * 3 + 8 * 4;
        int maxWindowH = 156 - symbolHeight - 2;
        int windowH = symbolHeight * 3 + 9 * 4;
        if (windowH > maxWindowH) {
            windowH = maxWindowH;
        }
        int panelW = windowW + 9 * 4 + 8 * 4;
        int panelH = windowH + 9 * 4 + 8 * 4;
        int panelX = (320 - panelW) / 2;
        int panelY = ((240 - panelH - 2 * 8) - symbolHeight) / 2;
        int reelAreaY = panelY + panelH + 2 * 8;
        int reelAreaX = panelX + 8 * 2 + 9 * 2;
        int reelY = panelY + 8 * 2 + 9 * 2;
        int drawY;

        int clipX = reelAreaX;
        int clipY = reelY;
        int clipW = windowW;
        int clipH = windowH;
        g.setClip(clipX, clipY, clipW, clipH);
        g.setColor(0, 0, 0);
        g.fillRect(clipX, clipY, clipW, clipH);
        g.setClip(0, 0, 320, 240);
        g.setColor(0xc4b372);
        g.drawRect(72, 20, 176, 192);
        g.setColor(0x0a1e1e);
        g.fillRect(73, 21, 175, 191);
        // Symbol top line: 35 - (32 - 61) = 64.
        drawY = reelY - (symbolHeight - windowH / 2);
        for (int rIdx = 0; rIdx < 3; rIdx++) {
            // Adding half a symbol height makes a reel resting at offset r × 32 read as symbol r,
            // drawn 16 pixels down at y 80, inside the highlight boxes at y 79.
            int reelPos = reelOffset[rIdx] + symbolHeight / 2;
            int drawX = reelAreaX + rIdx * (symbolWidth + 8 * 2);
            int idx = reelPos / symbolHeight % reelSymbolCount;
            int offsetY = reelPos % symbolHeight;
            int y = drawY + offsetY;
            g.drawImage(reelImages[reelSymbols[idx]], drawX, y, Graphics.TOP | Graphics.LEFT);
            int nextIdx = (idx + 1) % reelSymbols.length;

            // The next symbol is drawn one symbol plus 18 pixels above and the previous one as far
            // below, so a growing offset moves the strip downward.
            int nextY = y - symbolHeight - 9 * 2;
            g.drawImage(reelImages[reelSymbols[nextIdx]], drawX, nextY, Graphics.TOP | Graphics.LEFT);
            int prevIdx = (idx + reelSymbols.length - 1) % reelSymbols.length;

            int prevY = y + symbolHeight + 9 * 2;
            g.drawImage(reelImages[reelSymbols[prevIdx]], drawX, prevY, Graphics.TOP | Graphics.LEFT);
        }

        // 开始提示
        g.setColor(0xff0000);
        g.drawString("按5键开始", 160, reelAreaY - 42, Graphics.TOP | Graphics.HCENTER);
        // The border colour is taken from the two-entry colors table by PetRenderer.nextFrame.
        int col = colors[PetRenderer.nextFrame(0, 13)];
        g.setColor(col);
        for (int s = 0; s < 3; s++) {
            // Boxes at x 96, 140 and 184, each 36 wide, frame the reels drawn at x 102, 146 and
            // 190.
            int spaceX = 58 + s * 44;
            g.drawRect(spaceX + 38, 79, 36, 38);
        }

        // 下部剩余次数/惩罚面板
        PetRenderer.drawNumber(g, game.hudImages[2], 120, 170, game.hudImages[2].getWidth() / 10,
                game.hudImages[2].getHeight(), spinsLeft, 1);
        // The digit strip in hudImages[2] is split into ten equal glyph widths for both counters.
        g.drawImage(game.spriteImages[75], 115, 170 + 15, Graphics.TOP | Graphics.LEFT);
        g.drawImage(game.smallImages[1], 120 + 33, 170 + 22, Graphics.TOP | Graphics.LEFT);
        PetRenderer.drawNumber(g, game.hudImages[2], 120 + 51, 170 + 21,
                game.hudImages[2].getWidth() / 10, game.hudImages[2].getHeight(),
                ticketsLeft, 2);

        // 中奖提示
        if (resultReady && showResult) {
            // The prize panel needs both flags: resultReady comes with the third stop, showResult
            // only once all reels are at rest.
            PetRenderer.shadeScreen(g);
            PetRenderer.shadeScreen(g);
            PetRenderer.shadeScreen(g);
            g.setColor(0);
            g.fillRect(70, 110, 180, 60);
            g.setColor(0x00ff00);
            // prizeNames follows prizeTable by winType; the loss (6) names its 30 gold.
            g.drawString(prizeNames[winType], game.screenWidth / 2, 110 + 15, Graphics.TOP | Graphics.HCENTER);
        }
        // 游戏结束遮罩
        if (gameOver) {
            // Bands of lines from y 122 to 157 frame the message.
            PetRenderer.shadeScreen(g);
            g.setClip(0, 0, 320, 240);
            int top = 122;
            int bottom = 122;
            int bkColor = 0xcec145;
            int mask = 0;
            g.setColor(bkColor);
            g.drawLine(0, top, 320, top);
            g.setColor(mask);
            g.drawLine(0, top + 1, 320, top + 1);
            g.setColor(bkColor);
            g.drawLine(0, top + 1 + 1, 320, top + 1 + 1);
            g.setColor(mask);
            g.fillRect(0, bottom + 3, 320, 30);
            g.setColor(bkColor);
            g.drawLine(0, bottom + 33, 320, bottom + 33);
            g.setColor(mask);
            g.drawLine(0, bottom + 34, 320, bottom + 34);
            g.setColor(bkColor);
            g.drawLine(0, bottom + 35, 320, bottom + 35);
            g.setClip(0, 0, 320, 240);
            g.setColor(0xffffff);
            g.drawString("游戏票和金币数量都不够了！", 160, 128, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final void onKey(int key) {
        switch (key) {
            // Leaving unloads image group 14 and returns the canvas to state 0.
            case 8192:
                reelActive[0] = false;
                reelActive[1] = false;
                reelActive[2] = false;
                ResourceLoader.loadGroupImages(14, false);
                game.changeState((byte) 0);
                break;

            // When idle, this key starts a spin or dismisses the prize panel; while busy, each
            // press stops the next reel.
            case 16:
                if (!busy) {
                    if (!resultReady) {
                        // With no spins left, property 16 is cleared and spinsUsed restarts;
                        // property 6 below 200 then ends the game, since a spin without tickets
                        // costs 200.
                        if (spinsLeft <= 0) {
                            if (game.player.properties[16].value > 0) {
                                game.player.properties[16].value--;
                            }
                            game.player.properties[16].value = 0;
                            if (game.player.properties[6].value < 200 && game.player.properties[16].value == 0) {
                                gameOver = true;
                            }
                            spinsUsed = 0;
                        }
                        if (!gameOver) {
                            spinsLeft--;
                            spinsUsed++;
                            // Once ticketsLeft reaches zero each further spin costs 200 from property
                            // 6.
                            if (ticketsLeft <= 0) {
                                game.player.properties[6].value -= 200;
                            }
                            // Recomputed after the spin is counted: with property 16 at 2,
                            // spinsUsed going from 1 to 2 drops ticketsLeft from 2 to 1.
                            ticketsLeft = (short) ((game.player.properties[16].value - spinsUsed / 2));
                            spinStep = 0;
                            busy = true;
                            for (int i = 0; i < reelStopped.length; i++) {
                                reelStopped[i] = false;
                                reelSpinning[i] = true;
                            }
                            for (int i = 0; i < reelResults.length; i++) {
                                reelResults[i] = 0;
                            }
                        }
                    } else {
                        // A press while the prize panel is shown only clears it; the next press
                        // starts a spin.
                        resultReady = false;
                    }
                    return;
                }
                // All three reels are already stopped; presses wait until the reels come to rest.
                if (spinStep > 2) {
                    return;
                }
                if (!reelStopped[spinStep]) {
                    int idx = spinStep;
                    reelStopped[idx] = true;
                    switch (idx) {
                        case 0:
                            reelSpinning[idx] = false;
                            // Reel 0 draws from PetRenderer.randomBelow over the six symbols;
                            // reels 1 and 2 pass the previous reel's result and the last index, 5,
                            // as bounds to randomBetween.
                            int r_0 = PetRenderer.randomBelow(reelSymbolCount);
                            reelResults[0] = r_0;
                            // Offset r × 32 is where render shows symbol r centred.
                            this.planReel(0, r_0 * this.symbolHeight);
                            break;
                        case 1:
                            reelSpinning[idx] = false;
                            int r_1 = PetRenderer.randomBetween(reelResults[0], reelSymbolCount - 1);
                            reelResults[1] = r_1;

                            this.planReel(1, r_1 * this.symbolHeight);
                            break;
                        case 2:
                            reelSpinning[idx] = false;
                            int r_2 = PetRenderer.randomBetween(reelResults[1], reelSymbolCount - 1);
                            reelResults[2] = r_2;
                            this.planReel(2, r_2 * this.symbolHeight);
                            break;
                    }

                    // winType is settled at the third stop, though the reels may still be slowing
                    // down.
                    if (reelStopped[2]) {
                        boolean allSame = (reelResults[0] == reelResults[1]) && (reelResults[1] == reelResults[2]);
                        if (allSame) {
                            winType = reelResults[0];
                            resultReady = true;
                        } else {
                            winType = 6;
                            resultReady = true;
                        }
                    }
                    spinStep++;
                }
        }
    }

    public final void updateReels() {
        // A reel is served in the order spinning, hold, nudge, slow-down, one phase each frame.
        if (busy) {
            showResult = true;
            for (int i = 0; i < 3; i++) {
                if (!reelActive[i]) {
                    if (reelSpinning[i]) {
                        showResult = false;
                        advanceReel(i, reelSpeeds[i]);
                    } else if (reelHold[i] > 0) {
                        showResult = false;
                        advanceReel(i, reelSpeeds[i]);
                        reelHold[i]--;
                    } else if (reelNudge[i] > 0) {
                        showResult = false;
                        advanceReel(i, reelSpeeds[i] - 1);
                        reelNudge[i]--;
                    } else if (reelSlowTicks[i] > 0) {
                        showResult = false;
                        // Slow-down moves ceil(t / 4) pixels while t counts down; for reel 0
                        // (speed 8) t starts at 28, so it moves 7 pixels for four frames, then 6,
                        // down to 1, which is 112 pixels in all.
                        advanceReel(i, (reelSlowTicks[i] + 4 - 1) / 4);
                        reelSlowTicks[i]--;
                    }
                }
            }

            if (showResult) {
                // busy is cleared before paying, so the prize is paid once per spin even though
                // resultReady stays set.
                busy = false;
                if (resultReady) {
                    // winType 6 has no case here, so a mismatch pays only the 30 added to property
                    // 6 below.
                    switch (winType) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 5:
                            game.player.properties[prizeTable[winType][0]].value += prizeTable[winType][1];
                            break;
                        case 4:
                            // Symbol 4 raises property 16, so spinsLeft and ticketsLeft are recomputed
                            // from the new value.
                            game.player.properties[prizeTable[winType][0]].value += prizeTable[winType][1];
                            ticketsLeft = (short) ((game.player.properties[16].value - spinsUsed / 2));
                            spinsLeft = (short) ((game.player.properties[16].value << 1) - spinsUsed);
                            break;
                    }
                    if (reelResults[0] != reelResults[1] ||reelResults[1] != reelResults[2]) {
                        game.player.properties[6].value += 30;

                    }

                }
            }
        }
    }

    private void advanceReel(int idx, int speed) {
        // Wraps within one reel loop of 192 pixels.
        reelOffset[idx] = (reelOffset[idx] + speed) % reelLength;
    }

    private void planReel(int idx, int targetOffset) {
        int slowDist = 0;
        // The slow-down distance for speed s is 4 × (1 + … + (s - 1)); speed 8 gives 7 × 4 × 8 / 2
        // = 112 over 28 frames.
        int dist = reelSpeeds[idx] - 1;
        if (dist > 0) {
            slowDist = dist * 4 * (dist + 1) / 2;
        }
        reelSlowTicks[idx] = (reelSpeeds[idx] - 1) << 2;
        while (true) {
            // The remainder rem is covered by hold frames at full speed and nudge frames at one
            // pixel less: ticks = ceil(rem / speed), nudge = ticks × speed - rem and hold = ticks
            // - nudge, which add up to exactly rem. Example at speed 8 from offset 0 to target 64:
            // rem is -48, so one loop of 192 is added, giving rem 144, 18 hold frames and no
            // nudge.
            int rem = targetOffset - reelOffset[idx] - slowDist;
            if (rem >= 0) {
                int ticks = (rem + reelSpeeds[idx] - 1) / reelSpeeds[idx];
                reelNudge[idx] = ticks * reelSpeeds[idx] - rem;
                reelHold[idx] = ticks - reelNudge[idx];
                // A negative hold, as with rem 10 (ticks 2, nudge 6), retries one loop further;
                // the loop ends because hold grows with ticks while nudge stays below the speed.
                if (reelHold[idx] >= 0) {
                    return;
                }
            }
            // Adding whole loops keeps the final symbol, since offsets wrap at reelLength.
            targetOffset += reelLength;
        }

    }

}
