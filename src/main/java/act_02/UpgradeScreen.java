/*
 * Holds the state and drawing for two upgrade panels and a location map, all kept in static fields
 * that the key handlers, update methods and paint methods share. A key handler runs each tick, and
 * while fire is held it moves points from the player into upgradeProgress or investment. The
 * matching update method then turns that progress into bar widths and raises the level once the
 * bar fills, switching state to the level-up notice. paint draws the weapon panel and overlays the
 * notice chosen by state. paintMap and handleMapKey work the same way through subMode, and a
 * confirmed choice sets MainCanvas.currentStage before asking the canvas for a transition.
 */
package act_02;

import javax.microedition.lcdui.Graphics;

public final class UpgradeScreen {
    private static MainCanvas ui;
    private static PetRenderer painter;
    private static ResourceLoader loader;
    /**
     * One flag per pet row, where 1 means the row can be selected in handleSkillKey; at first only
     * row 0 is open.
     */
    static byte[] unlocked = { 1, 0, 0, 0, 0, 0 };
    static boolean busy;
    static int counter;
    /**
     * Upgrade points put into each weapon, indexed by selected; updateWeapon compares this with
     * totalCost, and it is cleared after a level-up is dismissed.
     */
    static int[] upgradeProgress = new int[4];
    /**
     * Points put into each pet slot, indexed by selectedSlot; handleSkillKey and updateSkill use
     * it the same way as upgradeProgress.
     */
    static int[] investment = new int[4];
    /**
     * Set when the level-up notice is dismissed at the top weapon level; after that, fire on the
     * panel goes straight to the maximum level message.
     */
    static boolean[] owned = new boolean[4];
    static boolean[] purchased = new boolean[4];
    private static int selected;
    static int selectedSlot;
    /**
     * Filled width of the weapon bar in pixels, 0 up to barMax, recomputed by updateWeapon and
     * used by drawWeaponPanel to mask the bar and place its marker.
     */
    private static int upgradeBar;
    static int investBar;
    private static int upgradeStep;
    private static int totalCost;
    /**
     * Matches the drawn bar: four copies of the 32-pixel icon 2 make it 128 pixels wide.
     */
    private static short barMax = 128;
    private static short investBarMax = 96;
    /** 0 = upgrade panel, 1 = level-up message, 2 = maximum level message. */
    static byte state;
    /**
     * Each row is {x, y, width, height} of one region in ui.singleImages[0], indexed by the
     * iconIndex passed to drawIcon.
     */
    public byte[][] iconRects;
    int cursor = 0;
    /**
     * Pixel offsets the cursor steps through, so the cursor icon bobs 0, 1, 2, 1 and then repeats.
     */
    int[] cursorOffsets = { 0, 1, 2, 1 };
    /**
     * Map point of each of the seven locations, in the same order as locationNames and
     * MainCanvas.flags.
     */
    private int[][] slotPositions;
    private int[][] trailPositions;
    /**
     * Per-location map mark: any non-zero value draws a filled circle, and 1 also draws an
     * animated cell. slotPositions has seven points, so only marks 0 to 6 may be set non-zero.
     */
    static byte[] slotMarks = { 2, 0, 0, 0, 0, 0, 0, 0 };
    private static String[] locationNames = { "天剑崖", "万佛涧", "天泉山", "玄武林", "灭神窟", "寒集岭", "魍魉山" };
    static boolean levelUpPending = false;
    static int levelUpDelay;
    /**
     * Stage ids per location; handleMapKey reads only the first entry of a group, and because
     * locationIndex stops at 6, only the first seven groups are read here.
     */
    private byte[][] slotGroups;
    private int locationIndex;
    /** 0 = map, 1 = leave confirmation, 2 = entry confirmation. */
    private static byte subMode;
    /**
     * Checked only when entering location 1; without it, the entry confirmation (subMode 2) is
     * shown instead.
     */
    static boolean hasPermit;
    /**
     * Set by the confirm key on a location whose flag is -1, and cleared by any cursor move, so
     * the locked band shows only until the cursor moves.
     */
    private static boolean lockedNotice = false;
    private int animTick;
    static int bonusTotal;

    public UpgradeScreen() {
        this.iconRects = new byte[][] {
                { 0, 0, 4, 59 },
                { 4, 0, 65, 10 },
                { 5, 10, 32, 8 },
                { 37, 10, 32, 8 },
                { 4, 18, 68, 6 },
                { 13, 24, 11, 11 },
                { 4, 24, 9, 9 },
                { 24, 24, 7, 7 },
                { 31, 24, 5, 7 },
                { 36, 24, 5, 7 },
                { 41, 24, 7, 5 },
                { 41, 29, 7, 5 },
                { 48, 24, 7, 19 },
                { 4, 35, 35, 3 },
                { 4, 43, 68, 3 },
                { 4, 51, 39, 1 },
                { 46, 47, 12, 12 },
                { 72, 0, 3, 59 },
                { 55, 24, 17, 16 }
        };
        this.slotPositions = new int[][] { { 36, 11 }, { 7, 92 }, { 106, 65 }, { 167, 61 }, { 134, 126 }, { 122, 176 },
                { 42, 156 } };
        this.trailPositions = new int[][] { { 48, 57 }, { 41, 70 }, { 39, 83 }, { 32, 96 }, { 30, 109 }, { 40, 121 }, { 53, 124 }, { 66, 116 }, { 81, 111 },
                { 92, 99 }, { 104, 88 }, { 135, 93 }, { 151, 88 }, { 168, 87 }, { 177, 107 }, { 176, 124 }, { 184, 136 }, { 175, 147 }, { 161, 151 }, { 148, 175 },
                { 152, 187 }, { 144, 199 }, { 122, 204 }, { 109, 205 }, { 95, 198 }, { 83, 199 }, { 69, 191 }, { 60, 204 }, { 53, 214 }, { 50, 228 }, { 53, 242 }
        };
        this.slotGroups = new byte[][] { { 0 }, { 2, 3, 4 }, { 5, 6 }, { 7, 42 }, { 8, 9, 10, 11, 12, 13, 14 }, { 15, 16, 17, 18, 19, 20, 21, 22, 23 },
                { 24, 25, 26, 27, 28, 29, 30 }, { 31, 32, 33, 34, 35, 36, 37, 38, 39, 40 } };
        this.locationIndex = 0;
        this.animTick = 0;
        UpgradeScreen.ui = MainCanvas.getInstance();
        UpgradeScreen.painter = PetRenderer.getInstance();
        UpgradeScreen.loader = ResourceLoader.getInstance();
    }

    /**
     * Each state redraws the frame and the full weapon panel first, so the notices in states 1 and
     * 2 sit on top of an up-to-date panel. The level shown in state 1 has already been raised by
     * updateWeapon.
     */
    public final void paint(final Graphics g) {
        PetRenderer.clipToScreen(g);
        switch (UpgradeScreen.state) {
            case 0:
                ui.drawFrame(g);
                drawWeaponPanel(g);
                break;
            case 1:
                ui.drawFrame(g);
                drawWeaponPanel(g);
                drawLevelUpNotice(g, MainCanvas.weaponNames[selected], Hero.weaponLevels[selected]);
                break;
            case 2:
                ui.drawFrame(g);
                drawWeaponPanel(g);
                drawMaxLevelNotice(g);
                break;
        }
    }

    /**
     * Clips to the icon's size at (x, y), so only the chosen region of the shared sheet shows, and
     * draws it with its top-left corner at (x, y). The clip is then reset to the full 320x240
     * screen, so callers start each later drawing unclipped.
     */
    public final void drawIcon(final Graphics g, final int iconIndex, final int transform, final int x, final int y, final int anchor) {
        g.setClip(x, y, this.iconRects[iconIndex][2], this.iconRects[iconIndex][3]);
        g.drawRegion(UpgradeScreen.ui.singleImages[0], this.iconRects[iconIndex][0], this.iconRects[iconIndex][1], this.iconRects[iconIndex][2], this.iconRects[iconIndex][3], transform, x, y, 20);
        g.setClip(0, 0, 320, 240);
    }

    private void drawWeaponPanel(final Graphics g) {
        MainCanvas.drawShadowText(g, "武器", 161, 33, 17, 0, 0);
        MainCanvas.drawShadowText(g, "武器", 160, 32, 17, 16777215, 4997748);
        drawIcon(g, 17, 0, 128, 70, 20);
        drawIcon(g, 4, 0, 68, 131, 20);
        drawIcon(g, 16, 0, 124, 127, 20);
        g.setClip(0, 0, 320, 240);
        MainCanvas.drawShadowText(g, "等级", 137, 75, 20, 16777215, 4997748);
        MainCanvas.drawShadowText(g, "攻击", 137, 102, 20, 16777215, 4997748);
        drawIcon(g, 13, 0, 180, 93, 20);
        drawIcon(g, 13, 0, 180, 120, 20);
        // The cursor index is read twice before the post-increment in the last argument, so the
        // icon (5 to 7) and its offset come from the same step. The index then wraps after 3.
        drawIcon(g, 5 + this.cursorOffsets[this.cursor], 0, 72 + this.cursorOffsets[this.cursor], 153 + this.cursorOffsets[this.cursor++], 20);
        if (this.cursor > 3) {
            this.cursor = 0;
        }
        drawIcon(g, 1, 0, 86, 153, 20);
        // Transform 2 is the MIDP mirror, so the right end of the bar frame is the left end
        // flipped, placed one icon width to the right.
        drawIcon(g, 1, 2, 86 + this.iconRects[1][2], 153, 20);
        for (int i = 0; i < 4; ++i) {
            drawIcon(g, 2, 0, 87 + this.iconRects[2][2] * i, 154, 20);
        }
        // The bar body is clipped to its 128x8 box. The black fill covers everything right of
        // upgradeBar; for example, a bar of 64 blacks out x 151 to 214.
        g.setClip(87, 154, 128, 8);
        g.setColor(0);
        g.fillRect(57 + upgradeBar + 30, 154, 128 - upgradeBar, 8);
        // The marker icon moves with the filled width, starting 4 pixels left of the bar.
        drawIcon(g, 12, 0, 83 + upgradeBar, 149, 20);
        g.setClip(0, 0, 320, 240);
        MainCanvas.drawShadowText(g, "升级点", 75, 180, 20, 16777215, 4997748);
        MainCanvas.drawShadowText(g, "剩余点", 75, 202, 20, 16777215, 4997748);
        drawIcon(g, 14, 0, 136, 200, 20);
        drawIcon(g, 14, 0, 136, 222, 20);
        g.setClip(0, 0, 320, 240);
        // Redraws the frame parts for the chosen weapon and adds icon 18 with a per-frame vertical
        // bob. Weapon 1 uses transform 1, which in MIDP is the mirror rotated 180 degrees, a
        // vertical flip.
        switch (selected) {
            case 0:
                g.setColor(16777215);
                g.drawString("刀", 90, 90, 20);
                drawIcon(g, 17, 0, 128, 70, 20);
                drawIcon(g, 4, 0, 68, 131, 20);
                drawIcon(g, 16, 0, 124, 127, 20);
                drawIcon(g, 18, 0, 89, 120 + PetRenderer.nextFrame(13, 11), 20);
                break;
            case 1:
                g.setColor(16777215);
                g.drawString("箭", 90, 90, 20);
                drawIcon(g, 17, 0, 128, 70, 20);
                drawIcon(g, 4, 0, 68, 131, 20);
                drawIcon(g, 16, 0, 124, 127, 20);
                drawIcon(g, 18, 1, 89, 68 + PetRenderer.nextFrame(14, 11), 20);
                break;
        }
        g.setColor(16777215);
        g.drawString(new StringBuffer().append("").append(Hero.weaponLevels[selected]).toString(), 192, 75, 20);
        g.drawString(new StringBuffer().append("").append(Hero.weaponAttack[selected]).toString(), 192, 102, 20);
        // At the top level there is no cost left to show, so the progress line reads 0/0.
        if (Hero.weaponLevels[selected] >= 6) {
            g.drawString("0/0", 146, 180, 20);
        }
        else {
            g.drawString(new StringBuffer().append("").append(upgradeProgress[selected]).append("/").append(totalCost).toString(), 146, 180, 20);
        }
        // Remaining points are player property 20, the same value the held fire key spends in
        // handleWeaponKey.
        g.drawString(new StringBuffer().append("").append(UpgradeScreen.ui.player.properties[20].value).toString(), 146, 202, 20);
    }

    public static void drawMaxLevelNotice(final Graphics g) {
        // The left half of the panel comes from the image itself, and the right half is the first
        // 160x35 region drawn again at x 160. The message is centred on the panel.
        g.drawImage(UpgradeScreen.ui.panelImages[0], 0, UpgradeScreen.ui.screenHeight / 2 + 36 - 15, 20);
        PetRenderer.drawRegionTransformed(g, 0, 0, 160, 35, 160, UpgradeScreen.ui.screenHeight / 2 + 36 - 15, 1, UpgradeScreen.ui.panelImages[0]);
        PetRenderer.clipToScreen(g);
        g.setColor(16777215);
        g.drawString(MainCanvas.systemMessages[0], UpgradeScreen.ui.screenWidth / 2, UpgradeScreen.ui.screenHeight / 2 - 10 + 36, 17);
    }

    public static void drawLevelUpNotice(final Graphics g, final String name, final byte level) {
        g.drawImage(UpgradeScreen.ui.panelImages[0], 0, UpgradeScreen.ui.screenHeight / 2 + 36 - 15, 20);
        PetRenderer.drawRegionTransformed(g, 0, 0, 160, 35, 160, UpgradeScreen.ui.screenHeight / 2 + 36 - 15, 1, UpgradeScreen.ui.panelImages[0]);
        PetRenderer.clipToScreen(g);
        g.setColor(16777215);
        g.drawString(new StringBuffer().append(name).append(MainCanvas.systemMessages[1]).append(level).append(MainCanvas.systemMessages[2]).toString(), UpgradeScreen.ui.screenWidth / 2, UpgradeScreen.ui.screenHeight / 2 - 8 + 36, 17);
    }

    public static void drawMessage(final Graphics g, final String text) {
        PetRenderer.clipToScreen(g);
        g.drawImage(UpgradeScreen.ui.panelImages[0], 0, UpgradeScreen.ui.screenHeight / 2, 20);
        PetRenderer.drawRegionTransformed(g, 0, 0, 160, 35, 160, UpgradeScreen.ui.screenHeight / 2, 1, UpgradeScreen.ui.panelImages[0]);
        PetRenderer.clipToScreen(g);
        g.setColor(16777215);
        g.drawString(text, UpgradeScreen.ui.screenWidth / 2, UpgradeScreen.ui.screenHeight / 2 + 8, 17);
    }

    private static void drawConfirmDialog(final Graphics g, final String prompt, final String leftLabel, final String rightLabel, final int n) {
        PetRenderer.clipToScreen(g);
        g.setClip(0, 0, 320, 240);
        g.setColor(4601897);
        g.fillRect(0, 30, 320, 61);
        g.setColor(7899236);
        g.drawRect(1, 29, 318, 61);
        PetRenderer.clipToScreen(g);
        // The panel image sits flush with the bottom of the 240-pixel screen, and the two labels
        // are drawn over it.
        g.drawImage(UpgradeScreen.ui.panelImages[0], 0, 240 - UpgradeScreen.ui.panelImages[0].getHeight(), 20);
        PetRenderer.drawRegionTransformed(g, 0, 0, 160, 35, 160, 240 - UpgradeScreen.ui.panelImages[0].getHeight(), 1, UpgradeScreen.ui.panelImages[0]);
        PetRenderer.clipToScreen(g);
        g.setColor(15067600);
        g.drawString(prompt, UpgradeScreen.ui.screenWidth / 2, 50, 17);
        g.setColor(16777215);
        g.drawString(leftLabel, 5, 240 - UpgradeScreen.ui.fontHeight - 5, 20);
        // Leaves room for two characters plus a 5-pixel margin at the right edge.
        g.drawString(rightLabel, 320 - (UpgradeScreen.ui.charWidth << 1) - 5, 240 - UpgradeScreen.ui.fontHeight - 5, 20);
    }

    public final void paintMap(final Graphics g) {
        switch (UpgradeScreen.subMode) {
            case 0: {
                this.drawMap(g);
                PetRenderer.clipToScreen(g);
                final String leftLabel = ResourceLoader.uiTexts[9];
                final String rightLabel = ResourceLoader.uiTexts[11];
                // Each label is drawn once in black and once in colour at a one-pixel offset,
                // giving a drop shadow.
                g.setColor(0);
                g.drawString(leftLabel, 11, 220, 20);
                g.setColor(14733480);
                g.drawString(leftLabel, 10, 219, 20);
                g.setColor(0);
                g.drawString(rightLabel, 320 - MainCanvas.measureText(rightLabel) - 10 + 1, 220, 20);
                g.setColor(14733480);
                g.drawString(rightLabel, 320 - MainCanvas.measureText(rightLabel) - 10 + 2, 219, 20);
                break;
            }
            case 1:
                this.drawMap(g);
                drawConfirmDialog(g, MainCanvas.dialogLabels[1], MainCanvas.dialogLabels[2], MainCanvas.dialogLabels[3], 30);
                break;
            case 2:
                this.drawMap(g);
                drawConfirmDialog(g, MainCanvas.dialogLabels[0], MainCanvas.dialogLabels[2], MainCanvas.dialogLabels[3], 30);
                break;
        }
    }

    private void drawMap(Graphics g) {
        PetRenderer.clipToScreen(g);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        g.setClip(0, 0, 320, 240);
        g.setColor(12244005);
        g.fillRect(0, 0, 320, 240);
        g.drawImage(ui.extraImages[0], 19, 41, 20);
        g.setColor(16711680);
        g.drawString(locationNames[locationIndex], ui.screenWidth / 2, 7, 17);
        g.setClip(0, 0, 320, 240);

        // Cumulative number of trail dots to show for each flagIndex from 1 to 7. For example,
        // flagIndex 3 draws dotCounts[2] = 14 dots, trailPositions[0] to [13], and flagIndex 0
        // draws none.
        int[] dotCounts = new int[] { 5, 11, 14, 19, 22, 27, 31 };
        if (MainCanvas.flagIndex > 0) {
            // Dots are placed along the 31 trail points.
            for (int j = 0; j < dotCounts[MainCanvas.flagIndex - 1]; j++) {
                g.setColor(58867);
                g.fillArc(trailPositions[j][0], trailPositions[j][1], 7, 7, 0, 360);
            }
        }
        // Draws the selection marker at the current location's point, offset by (20, 30).
        PetRenderer.drawPetPart(g, slotPositions[locationIndex][0] + 20, slotPositions[locationIndex][1] + 30, 0, 3);

        g.setClip(0, 0, 320, 240);
        // Mark circles are offset by (12, 29) from the location point, so they sit beside the
        // selection marker.
        for (int j = 0; j < slotMarks.length; j++) {
            if (slotMarks[j] != 0) {
                g.setColor(58867);
                g.fillArc(slotPositions[j][0] + 12, slotPositions[j][1] + 29, 14, 14, 0, 360);
            }
            if (slotMarks[j] == 1) {
                PetRenderer.drawDigitCell(g, slotPositions[j][0] + 12, slotPositions[j][1] + 29, 14, 14, PetRenderer.nextFrame(14, 13), ui.extraImages[2]);
            }
        }
        // The band shows only when the current location is locked and the player has just tried to
        // enter it. It is a 30-pixel black strip framed by three-line borders of alternating
        // colour and black, starting at y 164.
        if (MainCanvas.flags[locationIndex] == -1 && lockedNotice) {
            PetRenderer.clipToScreen(g);
            int bandHeight = 30;
            int y = 164;
            Graphics graphics = g;
            graphics.setClip(0, 0, 320, 240);
            graphics.setColor(13549893);
            graphics.drawLine(0, y, 320, y);
            graphics.setColor(0);
            graphics.drawLine(0, y + 1, 320, y + 1);
            graphics.setColor(13549893);
            graphics.drawLine(0, y + 2, 320, y + 2);
            graphics.setColor(0);
            graphics.fillRect(0, y + 3, 320, 30);
            graphics.setColor(13549893);
            graphics.drawLine(0, y + 3 + 30, 320, y + 3 + 30);
            graphics.setColor(0);
            graphics.drawLine(0, y + 3 + 31, 320, y + 3 + 31);
            graphics.setColor(13549893);
            graphics.drawLine(0, y + 3 + 32, 320, y + 3 + 32);
            graphics.setClip(0, 0, 320, 240);
            g.setColor(1048575);
            g.drawString("未开启", 160, 170, 17);
        }
    }

    public static void drawItemCountMessage(final Graphics g) {
        PetRenderer.clipToScreen(g);
        g.drawImage(UpgradeScreen.ui.panelImages[0], 0, UpgradeScreen.ui.screenHeight / 2, 20);
        PetRenderer.drawRegionTransformed(g, 0, 0, 160, 35, 160, UpgradeScreen.ui.screenHeight / 2, 1, UpgradeScreen.ui.panelImages[0]);
        PetRenderer.clipToScreen(g);
        g.setColor(16777215);
        // Shows player property 7 between two system messages; property 7 is the value applyReward
        // raises by one.
        g.drawString(new StringBuffer().append(MainCanvas.systemMessages[7]).append(UpgradeScreen.ui.player.properties[7].value).append(MainCanvas.systemMessages[2]).toString(), UpgradeScreen.ui.screenWidth / 2, UpgradeScreen.ui.screenHeight / 2 + 8, 17);
    }

    public static void drawHintMessage(final Graphics g) {
        PetRenderer.clipToScreen(g);
        g.drawImage(UpgradeScreen.ui.panelImages[0], 0, UpgradeScreen.ui.screenHeight / 2, 20);
        PetRenderer.drawRegionTransformed(g, 0, 0, 160, 35, 160, UpgradeScreen.ui.screenHeight / 2, 1, UpgradeScreen.ui.panelImages[0]);
        PetRenderer.clipToScreen(g);
        g.setColor(16777215);
        g.drawString(MainCanvas.systemMessages[8], UpgradeScreen.ui.screenWidth / 2, UpgradeScreen.ui.screenHeight / 2 + 8, 17);
    }

    public static void drawTipMessage(final Graphics g) {
        PetRenderer.clipToScreen(g);
        g.drawImage(UpgradeScreen.ui.panelImages[0], 0, UpgradeScreen.ui.screenHeight / 2, 20);
        PetRenderer.drawRegionTransformed(g, 0, 0, 160, 35, 160, UpgradeScreen.ui.screenHeight / 2, 1, UpgradeScreen.ui.panelImages[0]);
        PetRenderer.clipToScreen(g);
        g.setColor(16777215);
        g.drawString(MainCanvas.systemMessages[9], UpgradeScreen.ui.screenWidth / 2, UpgradeScreen.ui.screenHeight / 2 + 8, 17);
    }

    /**
     * State 0 is the panel: fire on an owned weapon opens the maximum level message, keys 1 and 2
     * move between weapon rows 0 and 1, and 8192 leaves the screen. The held-fire spending runs on
     * every call, whatever the key.
     */
    public static void handleWeaponKey(final int key) {
        switch (UpgradeScreen.state) {
            case 0:
                // While fire is held each tick moves upgradeStep points from item 20 into
                // progress, as long as the points cover a whole step.
                if (MainCanvas.isKeyHeld(16) && UpgradeScreen.ui.player.properties[20].value >= upgradeStep && Hero.weaponLevels[selected] < 6) {
                    upgradeProgress[selected] += upgradeStep;
                    UpgradeScreen.ui.player.changeProperty(20, -upgradeStep);
                }
                switch (key) {
                    case 16: {
                        if (owned[selected]) {
                            UpgradeScreen.state = 2;
                            break;
                        }
                        break;
                    }
                    case 1:
                    case 2: {
                        UpgradeScreen.ui.updateCursor(0, 1, key);
                        selected = UpgradeScreen.ui.selectedRow;
                        break;
                    }
                    case 8192: {
                        UpgradeScreen.ui.changeState((byte)0);
                        break;
                    }
                }
                break;
            // State 1 is the level-up notice. Below the top level, dismissing it clears that
            // weapon's progress and bar so the next level starts from empty. At the top level, it
            // marks the weapon owned and moves on to the maximum level message.
            case 1:
                switch (key) {
                    case 16: {
                        if (Hero.weaponLevels[selected] < 6) {
                            upgradeProgress[selected] = 0;
                            upgradeBar = 0;
                            UpgradeScreen.state = 0;
                            break;
                        }
                        owned[selected] = true;
                        UpgradeScreen.state = 2;
                        break;
                    }
                    case 8192: {
                        UpgradeScreen.ui.changeState((byte)0);
                        break;
                    }
                }
                break;
            case 2:
                switch (key) {
                    case 16: {
                        UpgradeScreen.state = 0;
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Mirrors handleWeaponKey for pets: three rows, the cap at level 5, and player.points as the
     * currency instead of property 20.
     */
    public static void handleSkillKey(final int key) {
        switch (UpgradeScreen.state) {
            case 0:
                // Pet food must cover a whole step before it is spent, so it never goes negative
                // here, unlike the weapon item count.
                if (MainCanvas.isKeyHeld(16) && UpgradeScreen.ui.player.points > 0 && Hero.petLevels[selectedSlot] < 5 && UpgradeScreen.ui.player.points >= upgradeStep) {
                    investment[selectedSlot] += upgradeStep;
                    UpgradeScreen.ui.player.points -= upgradeStep;
                }
                switch (key) {
                    case 16: {
                        if (purchased[selectedSlot]) {
                            UpgradeScreen.state = 2;
                        }
                        break;
                    }
                    case 1:
                    case 2: {
                        UpgradeScreen.ui.updateCursor(0, 2, key);
                        // Only rows flagged 1 in unlocked can be chosen; a locked row leaves
                        // selectedSlot and the pet action unchanged.
                        if (unlocked[UpgradeScreen.ui.selectedRow] == 1) {
                            UpgradeScreen.ui.feedScrollTick = 0;
                            UpgradeScreen.ui.feedScrollX = 0;
                            // Slot 1 sets five monster instances, every other slot none; the pet
                            // action id is 12 plus the slot so each slot shows its own action.
                            if ((selectedSlot = UpgradeScreen.ui.selectedRow) == 1) {
                                Monster.attackBonus = 5;
                            }
                            else {
                                Monster.attackBonus = 0;
                            }
                            UpgradeScreen.ui.hero.pet.actionId = (byte)(12 + selectedSlot);
                            UpgradeScreen.ui.hero.pet.setAction(UpgradeScreen.ui.hero.pet.actionId, (byte)2);
                            break;
                        }
                        break;
                    }
                    case 8192: {
                        UpgradeScreen.ui.changeState((byte)0);
                        break;
                    }
                }
                break;
            case 1:
                switch (key) {
                    case 16: {
                        if (Hero.petLevels[selectedSlot] < 5) {
                            investment[selectedSlot] = 0;
                            investBar = 0;
                            UpgradeScreen.state = 0;
                            break;
                        }
                        purchased[selectedSlot] = true;
                        UpgradeScreen.state = 2;
                        break;
                    }
                    case 8192: {
                        UpgradeScreen.ui.changeState((byte)0);
                        break;
                    }
                }
                break;
            case 2:
                switch (key) {
                    case 16: {
                        UpgradeScreen.state = 0;
                        break;
                    }
                }
                break;
        }
    }

    /**
     * In subMode 0, keys 1/4 and 2/8 move between the seven locations, clamped to 0 and 6. Confirm
     * enters a location, and 8192 opens the leave confirmation. subMode 1 confirms leaving, and
     * subMode 2 picks a stage for location 1.
     */
    public final void handleMapKey(final int key) {
        switch (UpgradeScreen.subMode) {
            case 0:
                switch (key) {
                    case 1:
                    case 4: {
                        if (this.locationIndex > 0) {
                            --this.locationIndex;
                            UpgradeScreen.lockedNotice = false;
                            break;
                        }
                        this.locationIndex = 0;
                        UpgradeScreen.lockedNotice = false;
                        break;
                    }
                    case 2:
                    case 8: {
                        if (this.locationIndex < 6) {
                            ++this.locationIndex;
                            UpgradeScreen.lockedNotice = false;
                            break;
                        }
                        this.locationIndex = 6;
                        UpgradeScreen.lockedNotice = false;
                        break;
                    }
                    case 16:
                    case 4096: {
                        // A flag of -1 shows the locked band, a flag of 0 enters, and any other
                        // flag value does nothing. For example, entering location 4 sets
                        // currentStage to slotGroups[4][0], which is 8.
                        if (MainCanvas.flags[this.locationIndex] == -1) {
                            UpgradeScreen.lockedNotice = true;
                        }
                        else {
                            UpgradeScreen.lockedNotice = false;
                        }
                        if (MainCanvas.flags[this.locationIndex] == 0) {
                            if (this.locationIndex == 1) {
                                if (!UpgradeScreen.hasPermit) {
                                    UpgradeScreen.subMode = 2;
                                    break;
                                }
                                MainCanvas.currentStage = this.slotGroups[this.locationIndex][0];
                                UpgradeScreen.ui.requestTransition((byte)0, (byte)15);
                                break;
                            }
                            else {
                                MainCanvas.currentStage = this.slotGroups[this.locationIndex][0];
                                UpgradeScreen.ui.requestTransition((byte)0, (byte)15);
                                break;
                            }
                        }
                        break;
                    }
                    case 8192: {
                        UpgradeScreen.subMode = 1;
                        break;
                    }
                }
                break;
            case 1:
                switch (key) {
                    case 16:
                    case 4096: {
                        // Confirming loads the title's images and returns to the title (uiState 3),
                        // cancelling returns to the plain map.
                        UpgradeScreen.loader.loadStageImages(3, true);
                        UpgradeScreen.ui.setUiState((byte)18, (byte)3);
                        break;
                    }
                    case 8192: {
                        UpgradeScreen.subMode = 0;
                        break;
                    }
                }
                break;
            // Both answers load the same stage images and start the transition; only the stage
            // differs, 1 for confirm and 3 for back.
            case 2:
                switch (key) {
                    case 16:
                    case 4096: {
                        MainCanvas.currentStage = 1;
                        UpgradeScreen.loader.loadStageImages(18, false);
                        UpgradeScreen.ui.requestTransition((byte)0, (byte)15);
                        return;
                    }
                    case 8192: {
                        MainCanvas.currentStage = 3;
                        UpgradeScreen.loader.loadStageImages(18, false);
                        UpgradeScreen.ui.requestTransition((byte)0, (byte)15);
                        return;
                    }
                }
                break;
        }
    }

    /**
     * Cost is level times the weapon's cost factor, and a step is one fiftieth of it. For example,
     * level 2 with factor 100 gives a cost of 200 and a step of 4; progress 100 gives a bar of 128
     * * 100 / 200 = 64.
     */
    public static void updateWeapon() {
        if (UpgradeScreen.state == 0) {
            final int cost = Hero.weaponLevels[selected] * Hero.weaponCostFactors[selected];
            totalCost = cost;
            upgradeStep = cost / 50;
            // At the top level, progress is forced to full so the bar always shows complete.
            if (Hero.weaponLevels[selected] >= 6) {
                upgradeProgress[selected] = totalCost;
            }
            // A full bar below level 6 raises the level by one and adds five times the new level
            // to attack. For example, going from 2 to 3 adds 15. It also switches to the notice,
            // so this runs only once until the notice is dismissed.
            if ((upgradeBar = barMax * upgradeProgress[selected] / totalCost) >= barMax) {
                // At the top level the level is clamped to 6 and the method returns before
                // changing state, so no notice appears.
                if (Hero.weaponLevels[selected] >= 6) {
                    Hero.weaponLevels[selected] = 6;
                    return;
                }
                UpgradeScreen.state = 1;
                Hero.weaponLevels[selected]++;
                Hero.weaponAttack[selected] += Hero.weaponLevels[selected] * 5;
            }
        }
    }

    /**
     * Same scheme as updateWeapon, but with step cost / 15 and a 96-pixel bar. For example, level
     * 1 with factor 30 gives a step of 2, and an investment of 15 gives a bar of 96 * 15 / 30 =
     * 48. Pets stop at level 5 and gain no attack here.
     */
    public static void updateSkill() {
        if (UpgradeScreen.state == 0) {
            final int cost = Hero.petLevels[selectedSlot] * Hero.petCostFactors[selectedSlot];
            totalCost = cost;
            upgradeStep = cost / 15;
            if (Hero.petLevels[selectedSlot] >= 5) {
                investment[selectedSlot] = totalCost;
            }
            if ((investBar = investBarMax * investment[selectedSlot] / totalCost) >= investBarMax) {
                if (Hero.petLevels[selectedSlot] >= 5) {
                    Hero.petLevels[selectedSlot] = 5;
                    return;
                }
                UpgradeScreen.state = 1;
                Hero.petLevels[selectedSlot]++;
            }
        }
    }

    /**
     * Cycles animTick through 0, 10, 20, 30, 40, 50 and back to 0.
     */
    public final void tick() {
        this.animTick += 10;
        if (this.animTick >= 60) {
            this.animTick = 0;
        }
    }

    /**
     * Returns to the first weapon on the plain panel and restarts the shared animation counters.
     */
    static void reset() {
        UpgradeScreen.selected = 0;
        UpgradeScreen.ui.selectedIndex = 0;
        PetRenderer.resetAnimCounters();
        UpgradeScreen.state = 0;
    }

    /**
     * Raises property 7 by one and adds two skill points. It also raises property 0's limit by 20
     * and refills the property to that limit, then clears the pending level-up and its delay.
     */
    static void applyReward() {
        UpgradeScreen.ui.player.changeProperty(7, 1);
        Hero.skillPoints += 2;
        // The bonus grows by 5 per reward only while hpBarWidth is under 104; from 104 up hpBarWidth
        // is pinned at 104 and no bonus is added.
        if (Hero.hpBarWidth >= 104) {
            Hero.hpBarWidth = 104;
        }
        else {
            UpgradeScreen.bonusTotal += 5;
        }
        UpgradeScreen.ui.player.addProLimit(0, 20);
        UpgradeScreen.ui.player.setProValue(0, UpgradeScreen.ui.player.getProLimit(0));
        UpgradeScreen.levelUpDelay = 0;
        UpgradeScreen.levelUpPending = false;
    }

    /**
     * Returns the map to plain browsing and clears the canvas selection. locationIndex is an
     * instance field and is kept.
     */
    public static void resetMap() {
        UpgradeScreen.subMode = 0;
        UpgradeScreen.ui.selectedRow = 0;
        UpgradeScreen.ui.selectedIndex = 0;
    }
}
