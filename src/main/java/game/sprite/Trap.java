/*
 * Runs a timed switch object with the same health countdown, frame cap and trigger at health 4 as
 * the timed switch. When it fires, it writes tileType at tileCol, tileRow and then refreshes tiles
 * in a pattern chosen by tileCol. Columns 5, 11 and 12 refresh every row from tileRow through
 * tileLimit. Columns 3, 6 and 7 refresh one tile. Column 10 also shows the altKind frame and drops
 * health to 0. setActive(true) switches animId from altKind to targetKind on the next update.
 */
package game.sprite;

import act_02.ResourceLoader;

public final class Trap extends Sprite {

    public final void init(int i) {
        try {
            short data[] = ResourceLoader.objectSpawns[i];
            spriteSet = 6;
            posX = data[0];
            posY = data[1];
            tileCol = (byte) data[2];
            kind = (byte) data[3];
            tileRow = (byte) data[4];
            // Last row refreshed by the multi-row columns.
            tileLimit = (byte) data[5];
            animId = data[6];
            altKind = (byte) data[6];
            targetKind = (byte) data[7];
            effectId = (byte) data[8];
            phase3 = 0;
            // The tile value comes from index 10; index 9 of the row is not read.
            tileType = (byte) data[10];
            boxWidth = ResourceLoader.boxSizes[spriteSet][animId << 1];
            boxHeight = ResourceLoader.boxSizes[spriteSet][(animId << 1) + 1];
            active = false;
            inUse = true;
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("init  ex  ").append(exception).toString());
        }
    }

    public final void update() {
        tickCounter--;
        if (tickCounter <= 0) {
            if (!hit) {
                health--;
            }
            if (health <= 0) {
                health = 0;
            }
            tickCounter = 20;
        }
        super.update();
        if (animId == targetKind) {
            // Example: health 3 holds the animation at frame step 12 at most.
            if (frameStep >= health << 2) {
                frameStep = (short) (health << 2);
            }
        }
        if (health == 4) {
            hit = true;
            armed = true;
        }
        if (animId == targetKind) {
            if (armed && isPastFrameEnd()) {
                game.setTile(tileType, tileCol, tileRow);
                setFrame(effectId);
                // The tile column, not the kind, decides how many tiles are refreshed.
                switch (tileCol) {
                    case 5:
                    case 11:
                    case 12:
                        if (tileRow == tileLimit) {
                            refreshTile();
                        } else {
                            // Both i and tileRow advance, so rows tileRow to tileLimit are each
                            // refreshed once. Example: row 2 with limit 4 refreshes 2, 3 and 4 and
                            // leaves tileRow at 5.
                            for (int i = tileRow; i < tileLimit + 1; i++) {
                                refreshTile();
                                tileRow++;
                            }

                        }
                        break;

                    case 6:
                    case 7:
                    case 3:
                        refreshTile();
                        break;
                    case 10:
                        setFrame(altKind);
                        refreshTile();
                        // Health 0 then caps the animation at frame step 0 while animId equals
                        // targetKind.
                        health = 0;
                        break;
                }
                // Cleared here, but any later update where health is still exactly 4 sets armed
                // again.
                armed = false;
            }
        }
        if (active) {
            if (animId == altKind) {
                animId = targetKind;
            }
            active = false;
        }
    }

    private void refreshTile() {
        game.updateTile(tileCol, tileRow);
    }

    public final int getType() {
        return animId;
    }

    public final void setHealth(int i) {
        health = i;
    }

    public final int getKind() {
        return kind;
    }

    public final void resetTicker(int i) {
        tickCounter = 20;
    }

    public final int getHealth() {
        return health;
    }

    public final int[] getCollisionBox() {
        // Uses the inherited getBox, whose result does not depend on these tile fields.
        return getBox();
    }

    public final boolean isOpen() {
        return active;
    }


    public final void setActive(boolean flag) {
        active = flag;
    }

    private byte tileCol;
    private byte tileRow;
    private byte tileLimit;
    private byte altKind;
    private byte targetKind;
    private byte effectId;
    private byte phase3 = 0;
    private boolean triggered = false;
    /**
     * Set when health reaches 4 and cleared after the tile write.
     */
    private boolean armed = false;
    private byte tileType = 0;
}
