/*
 * Runs a timed switch object read from one spawn row. Every 20 updates its health drops by one
 * unless it was hit, and health never goes below 0. While animId equals targetKind, the animation
 * may not advance past frame health*4. When health is exactly 4 the object is marked hit and
 * triggered. Once the animation then passes its last frame, it writes tileType into the tile at
 * tileCol, tileRow through game.setTile, shows effectId and refreshes that tile. setActive(true)
 * switches animId from altKind to targetKind on the next update.
 */
package game.sprite;

import act_02.ResourceLoader;

public final class Pickup extends Sprite {

    public final void init(int id) {
        try {
            // Row layout: x, y, tile column, kind, tile row, tile type, starting kind, target
            // kind, effect frame.
            short data[] = ResourceLoader.objectSpawns[id];
            spriteSet = 6;
            posX = data[0];
            posY = data[1];
            tileCol = (byte) data[2];
            kind = (byte) data[3];
            tileRow = (byte) data[4];
            tileType = (byte) data[5];
            animId = data[6];
            altKind = (byte) data[6];
            targetKind = (byte) data[7];
            effectId = (byte) data[8];
            phase2 = 0;
            // Width and height come from boxSizes as a pair at index animId*2 and animId*2+1.
            boxWidth = ResourceLoader.boxSizes[spriteSet][animId << 1];
            boxHeight = ResourceLoader.boxSizes[spriteSet][(animId << 1) + 1];
            active = false;
            inUse = true;
        } catch (RuntimeException e) {
            System.out.println(new StringBuffer().append("organe switch error ").append(e).toString());
            e.printStackTrace();
        }
    }

    public final int getType() {
        return animId;
    }

    public final void update() {
        // The countdown runs on every update, whether or not the object is hit.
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
            // Example: health 2 holds the animation at frame step 8 at most.
            if (frameStep >= health << 2) {
                frameStep = (short) (health << 2);
            }
        }
        // Only exactly 4 triggers; a health of 5 does not.
        if (health == 4) {
            hit = true;
            triggered = true;
        }
        if (animId == targetKind) {
            // Since frameStep is capped at health*4, passing the last frame needs health*4 to be
            // greater than the animation's last index.
            if (triggered && isPastFrameEnd()) {
                game.setTile(tileType, tileCol, tileRow);
                setFrame(effectId);
                game.updateTile(tileCol, tileRow);
                triggered = false;
            }
        }
        // active is cleared in the same update, so each setActive(true) acts once.
        if (active) {
            if (animId == altKind) {
                animId = targetKind;
            }
            active = false;
        }
    }

    public final int getKind() {
        return kind;
    }

    public final void setActive(boolean flag) {
        active = flag;
    }

    public final int getHealth() {
        return health;
    }

    public final void setHealth(int i) {
        health = i;
    }

    public final void markHit(boolean flag) {
        hit = true;
    }

    /**
     * The argument is not read. It restarts the 20-tick countdown before the next health drop.
     */
    public final void resetTicker(int i) {
        tickCounter = 20;
    }

    public final int[] getCollisionBox() {
        return super.getBox();
    }

    private byte tileCol;
    private byte tileRow;
    private byte tileType;
    private byte altKind;
    private byte targetKind;
    private byte effectId;
    private byte phase2 = 0;
    private boolean triggered = false;
    private static boolean sharedFlag = false;
}
