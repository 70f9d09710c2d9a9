/*
 * Provides the base for level objects. init reads the shared spawn-row layout of position,
 * animation, kind, box size, delay and speed. update only advances the animation through
 * stepFrame, and isPastFrameEnd tells whether that frame counter has run beyond the animation's
 * last index in ResourceLoader.objectAnims. The fields hit, health, active and tickCounter are
 * shared with the subclasses, which read and change them in their own update logic.
 */
package game.sprite;

import act_02.Actor;
import act_02.ResourceLoader;

import javax.microedition.lcdui.Graphics;

/**
 * Base for level objects built from one row of ResourceLoader.objectSpawns. Most accessors here are
 * neutral defaults that subclasses override.
 */
public class Sprite extends Actor {

    public void init(int i) {
        try {
            short data[] = ResourceLoader.objectSpawns[i];
            posX = data[0];
            posY = data[1];
            spriteSet = 14;
            animId = (byte) data[2];
            kind = (byte) data[3];
            boxWidth = data[4];
            boxHeight = data[5];
            delay = data[6];
            velY = data[7];
            // A new object starts inactive and colliding; subclasses change these through
            // setActive and by clearing inUse.
            active = false;
            inUse = true;
        } catch (Exception exception) {
            // Errors are printed and swallowed, so a short row leaves the fields that were not
            // reached unchanged.
            System.out.println(new StringBuffer().append("init error  ").append(exception).toString());
        }
    }

    public void update() {
        stepFrame();
    }

    public void draw(Graphics g) {
        super.draw(g);
    }

    public final boolean isPastFrameEnd() {
        // Example: an animation of 5 frames gives true once frameStep reaches 5.
        if (frameStep > ResourceLoader.objectAnims[spriteSet][animId].length - 1) {
            return true;
        }
        return false;
    }

    /**
     * The argument is not read; any call sets hit.
     */
    public void markHit(boolean flag) {
        hit = true;
    }

    public int[] getBox() {
        return super.getBox();
    }

    public short delay;
    public boolean active;
    /**
     * Starts at 0. The timed subclasses raise it through setHealth and lower it once per
     * countdown.
     */
    public int health = 0;
    public int kind;
    /**
     * Package-private, so subclasses in this package read it and markHit sets it.
     */
    boolean hit = false;
    /**
     * Countdown in updates that the timed subclasses use to pace health loss, refilled to 20.
     */
    public int tickCounter = 20;

    public boolean isOpen(){
        return false;
    }

    public void setActive(boolean active) {
        this.active=active;
    }

    public int getKind() {
        return 0;
    }

    public int getType() {
        return 0;
    }

    public int getHealth() {
        return 0;
    }

    public void setHealth(int health) {
    }

    public void setSpeed(int speed) {
    }

    public void resetTicker(int ticker) {
    }

    public int getState() {
        return 0;
    }

    public void onWake(boolean flag) {
    }

    public int[] getCollisionBox() {
        return super.getBox();
    }

}
