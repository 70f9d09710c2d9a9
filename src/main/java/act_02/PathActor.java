/*
 * Moves scene objects and path strips each frame, and the constructor's type picks which: 0 reads
 * a row of itemSpawns and 100 a row of hotspotSpawns. For type 0, update moves the object by its
 * moveType: fixed, orbiting, looping through waypoints or dropping away. The position change is
 * passed to the CharacterActor attached through setListener by moveBy, so that character travels
 * with the object. Type 100 strips move nothing themselves and only push the attached character
 * sideways. draw renders type 0 through Actor and tiles type 100 strips at pathTable coordinates.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PathActor extends Actor {

    int phaseTimer;
    /**
     * Drop state for moveType 11: it starts at 1, and only phases 2 and 3 do anything in update.
     */
    int dropPhase;
    private int[] startPos = new int[2];
    private int[] endPos = new int[2];
    private int baseX;  // 圆心坐标
    private int baseY;  // 圆心坐标
    /**
     * Pixels per frame that a moveType 11 object falls in phase 3, set to 12.
     */
    private int speedStep;
    private byte pathId;
    byte pathDir;
    public short[] waypoints;  // 路径点信息
    private short[] pathPoints;  // 路径显示信息
    private short moveTimer;
    /**
     * Index into the 40-step cosTable: for moveType 3 it is the heading from
     * PetRenderer.directionIndex, for moveType 2 the position on the orbit.
     */
    private short angle = 0;   // 角度
    /**
     * Pixels the listener is pushed per frame by a type 100 strip: left for pathDir 0 and right
     * for 1.
     */
    private short moveSpeed;
    /**
     * Pair indices of the current segment; pair n has its x at waypoints[2n] and its y at
     * waypoints[2n+1].
     */
    private short fromIdx;
    private short kind; // 当前类型
    private short toIdx;
    /**
     * Read from action[8]; only half of it is used as the orbit offset, so it works as the orbit's
     * full width.
     */
    private short radiusX;
    private short radiusY;
    short itemIndex;
    short moveType;
    boolean paused;
    /**
     * The one character moved by moveBy; null means nothing is carried.
     */
    private CharacterActor listener;
    /**
     * Static, so this one flag turns every orbiting PathActor the other way at once.
     */
    public static boolean reverse = false;
    /**
     * Frames a moveType 3 object has spent at its segment end; it turns to the next segment when
     * this reaches 10.
     */
    private int hitCount = 0;


    /**
     * Type 0 builds a scripted actor from itemSpawns, whose first eight entries are fixed fields;
     * type 100 builds a path strip from hotspotSpawns, whose first six are fixed.
     */
    PathActor(int id, int type) {
        this.kind = (short) type;
        switch (type) {
            case 0:
                this.itemIndex = (short) id;
                short[] action = ResourceLoader.itemSpawns[id]; // 前8位固定属性
                // Row layout used here: 0 animation id, 1 moveType, 3 and 4 start x and y, 5
                // speed, 6 paused flag, and from 8 on the data for that moveType.
                this.moveType = action[1];
                switch (this.moveType) {
                    case 1:
                        this.velY = 0;
                        this.velX = 0;
                        break;
                    case 2: // 圆周运动
                        this.velX = action[5];
                        // The orbit centre is the same pair that sets posX and posY below.
                        this.baseX = action[3];
                        this.baseY = action[4];
                        this.radiusX = action[8];
                        this.radiusY = action[9];
                        break;
                    case 3: // 沿路径点循环运动
                        // The trailing values are x,y pairs; at least two pairs are needed,
                        // because the first segment reads pair 1 at once.
                        this.waypoints = new short[action.length - 8];
                        System.arraycopy(action, 8, this.waypoints, 0, this.waypoints.length);
                        this.fromIdx = 0;
                        this.toIdx = (short) (this.fromIdx + 1);
                        this.angle = (short) PetRenderer.directionIndex(this.waypoints[this.toIdx << 1] - this.waypoints[this.fromIdx << 1], this.waypoints[(this.toIdx << 1) + 1] - this.waypoints[1 + (this.fromIdx << 1)]);
                        this.startPos[0] = this.waypoints[this.fromIdx << 1];
                        this.startPos[1] = this.waypoints[(this.fromIdx << 1) + 1];
                        this.endPos[0] = this.waypoints[this.toIdx << 1];
                        this.endPos[1] = this.waypoints[(this.toIdx << 1) + 1];
                        // velX is the distance added per frame; velY is reused as the distance
                        // already covered on the segment, starting at 0.
                        this.velX = action[5];
                        this.velY = 0;
                        break;
                    case 4:
                        // Only the pair list is kept here; no current segment is set up.
                        this.waypoints = new short[action.length - 8];
                        System.arraycopy(action, 8, this.waypoints, 0, this.waypoints.length);
                        break;
                    case 11:
                        // Phase 1 leaves the object still until dropPhase is raised to 2.
                        this.dropPhase = 1;
                        this.speedStep = 12;
                        this.phaseTimer = 0;
                        this.moveTimer = 0;
                        break;
                }
                this.posX = action[3];
                this.posY = action[4];
                // A non-zero action[6] starts the object paused, and update then does nothing for
                // it, not even frame stepping.
                this.paused = action[6] != 0;
                this.spriteSet = 0;
                this.animId = (byte) action[0];
                this.listener = null;
                // action[5] is both the speed and a hide flag: -1 makes the object invisible, and
                // getBox then returns null.
                if (action[5] == -1) {
                    this.visible = false;
                } else {
                    this.visible = true;
                }

                this.inUse = true;
                break;
            case 100:
                short[] basic = ResourceLoader.hotspotSpawns[id]; // 前6位信息
                this.posX = basic[0];
                this.posY = basic[1];
                this.boxWidth = basic[2];
                // One is added because getBox starts the box one pixel above posY; with basic[1]
                // 100 and basic[3] 16 the box has top 99 and height 17, so its lower edge stays at
                // 116, which is 100 + 16.
                this.boxHeight = (short) (basic[3] + 1);
                this.pathDir = (byte) basic[4];
                this.moveSpeed = basic[5];
                // Each remaining value is a tile code read by draw (20, 5, 1 or 10), one for each
                // coordinate pair in the pathTable row.
                this.pathPoints = new short[basic.length - 6];
                System.arraycopy(basic, 6, this.pathPoints, 0, this.pathPoints.length);
                // Row of ResourceLoader.pathTable from which draw takes the tile positions.
                this.pathId = (byte) id;
                this.spriteSet = 8;
                break;
        }
    }

    /**
     * Type 100 uses boxWidth and boxHeight as the box width and height.
     */
    public final int[] getBox() {
        switch (this.kind) {
            case 0:
                // A hidden object has no box and returns null.
                if (this.visible) {
                    return super.getBox();
                }
                return null;
            case 100:
                return new int[]{this.posX, this.posY - 1, this.boxWidth, this.boxHeight};
        }
        return null;
    }


    public final void update() {
        if (!paused) {
            this.stepFrame();
            // Position before this frame's move; the difference is what the listener is shifted
            // by.
            int preX = this.posX;
            int preY = this.posY;
            switch (this.kind) {
                case 0:
                    switch (this.moveType) {
                        case 1:
                            // Once animation 13 has run past its last frame it switches to 12;
                            // animations 47 and 49 likewise fall back to the id one below.
                            if (this.animId == 13 && this.frameStep > ResourceLoader.objectAnims[this.spriteSet][this.animId].length - 1) {
                                this.setFrame(12);
                            }
                            if ((this.animId == 47 || this.animId == 49) && this.frameStep > ResourceLoader.objectAnims[this.spriteSet][this.animId].length - 1) {
                                this.setFrame(this.animId - 1);
                            }
                            break;
                        case 2:
                            // cosTable has 40 steps; offsetting by 10 steps gives the other
                            // axis, and the shift by 6 divides by 64.
                            this.posX = this.baseX + (radiusX / 2 * ResourceLoader.cosTable[angle] >> 6);
                            this.posY = this.baseY + (radiusY / 2 * ResourceLoader.cosTable[(angle + 10) % 40] >> 6);
                            // Stepping back wraps from 0 to 39, and stepping forward wraps past
                            // the table end to 0.
                            if (reverse) {
                                if (angle <= 0) {
                                    angle = 39;
                                } else {
                                    angle--;
                                }
                            } else {
                                angle++;
                                if (angle > ResourceLoader.cosTable.length - 1) {
                                    angle = 0;
                                }
                            }
                            if (this.listener != null) {
                                this.listener.moveBy(this.posX - preX, this.posY - preY);
                            }
                            break;
                        case 3: // 沿路径点循环运动
                            boolean hitEdge = false;
                            // velY is the distance from startPos and grows by velX each frame, so
                            // the position is recomputed from the segment start rather than
                            // stepped; with velX 3 the object is 12 pixels along its heading after
                            // four frames.
                            this.velY += this.velX;
                            this.posX = this.startPos[0] + (this.velY * ResourceLoader.cosTable[angle] >> 6);
                            this.posY = this.startPos[1] + (this.velY * ResourceLoader.cosTable[(angle + 10) % 40] >> 6);
                            // Each quarter of the 40 headings fixes the signs of the motion. For
                            // 0–9 the object has passed the end once x rises above endPos[0] or y
                            // falls below endPos[1]; the other quarters mirror this.
                            if (this.angle >= 0 && this.angle < 10) {
                                if (this.posX > this.endPos[0] || this.posY < this.endPos[1]) {
                                    hitEdge = true;
                                }
                            } else if (this.angle >= 10 && this.angle < 20) {
                                if (this.posX < this.endPos[0] || this.posY < this.endPos[1]) {
                                    hitEdge = true;
                                }
                            } else if (this.angle >= 20 && this.angle < 30) {
                                if (this.posX < this.endPos[0] || this.posY > this.endPos[1]) {
                                    hitEdge = true;
                                }
                            } else if (this.angle >= 30 && this.angle < 40) {
                                if (this.posX > this.endPos[0] || this.posY > this.endPos[1]) {
                                    hitEdge = true;
                                }
                            }
                            if (hitEdge) {
                                // Except for animation 37, the object is held on the end point:
                                // each frame past the end adds one to hitCount and returns early,
                                // so it rests nine frames and turns on the tenth.
                                if (this.animId != 37) {
                                    this.hitCount++;
                                    if (this.hitCount < 10) {
                                        this.posX = this.endPos[0];
                                        this.posY = this.endPos[1];
                                        if (this.listener != null) {
                                            this.listener.moveBy(this.posX - preX, this.posY - preY);
                                        }
                                        return;
                                    }
                                }
                                this.hitCount = 0;
                                this.posX = this.endPos[0];
                                this.posY = this.endPos[1];
                                this.fromIdx = this.toIdx;
                                // The last pair is followed by pair 0, so the waypoints form a
                                // closed loop; with three pairs toIdx runs 1, 2, 0, 1.
                                this.toIdx = (short) (this.toIdx < (this.waypoints.length / 2 - 1) ? this.toIdx + 1 : 0);
                                this.angle = (short) PetRenderer.directionIndex(this.waypoints[this.toIdx << 1] - this.waypoints[this.fromIdx << 1], this.waypoints[(this.toIdx << 1) + 1] - this.waypoints[1 + (this.fromIdx << 1)]);
                                this.startPos[0] = this.endPos[0];
                                this.startPos[1] = this.endPos[1];
                                this.endPos[0] = this.waypoints[this.toIdx << 1];
                                this.endPos[1] = this.waypoints[(this.toIdx << 1) + 1];
                                // The covered distance restarts at zero from the new start point.
                                this.velY = 0;
                            }
                            if (this.listener != null) {
                                this.listener.moveBy(this.posX - preX, this.posY - preY);
                            }
                            break;
                        case 11:
                            // Phase 2 waits over 10 frames of the mover's own timer, then phase
                            // 3 drops it until it leaves the view.
                            if (this.dropPhase == 2 && this.game.items[this.itemIndex].moveTimer++ >= 10) {
                                this.dropPhase = 3;
                            }
                            if (this.dropPhase == 3) {
                                // Only the game.items entry at itemIndex is moved and tested, 12
                                // pixels a frame; once its box no longer meets the view rectangle
                                // it is marked not in use.
                                this.game.items[this.itemIndex].posY += this.speedStep;
                                if (!MainCanvas.intersects(this.game.items[this.itemIndex].getBox(), this.game.getViewRect())) {
                                    this.game.items[this.itemIndex].inUse = false;
                                }
                            }
                            // A falling object no longer carries its listener.
                            if (this.dropPhase != 3) {
                                if (this.listener != null) {
                                    this.listener.moveBy(this.posX - preX, this.posY - preY);
                                }
                            }
                            break;
                    }
                    break;
                case 100:
                    // pathDir values other than 0 and 1 push nothing.
                    if (this.listener != null) {
                        switch (this.pathDir) {
                            case 0:
                                this.listener.moveBy(-this.moveSpeed, 0);
                                break;
                            case 1:
                                this.listener.moveBy(this.moveSpeed, 0);
                                break;
                        }
                    }
                    break;
            }
        }
    }

    public final void draw(Graphics g) {
        switch (this.kind) {
            case 0:
                if (this.visible) {
                    super.draw(g);
                }
                break;
            case 100:
                // Every tile of a strip shares this actor's frameStep and spriteSet; only the tile
                // code and the position differ.
                for (int point = 0; point < this.pathPoints.length; point++) {
                    // frameStep is kept within 0..2, so each tile animation row is read at one of
                    // its first three frames.
                    this.frameStep = this.frameStep > 2 ? 0 : this.frameStep;
                    this.frameId = 0;
                    // The tile code picks a row in the block of four for this pathDir, so pathDir
                    // 1 with code 5 reads row 5; any other code leaves frame 0.
                    switch (pathPoints[point]) {
                        case 20:
                            this.frameId = ResourceLoader.objectAnims[this.spriteSet][4 * this.pathDir][this.frameStep];
                            break;
                        case 5:
                            this.frameId = ResourceLoader.objectAnims[this.spriteSet][4 * this.pathDir + 1][this.frameStep];
                            break;
                        case 1:
                            this.frameId = ResourceLoader.objectAnims[this.spriteSet][4 * this.pathDir + 2][this.frameStep];
                            break;
                        case 10:
                            this.frameId = ResourceLoader.objectAnims[this.spriteSet][4 * this.pathDir + 3][this.frameStep];
                            break;
                    }
                    // Tile positions come from pathTable, not from posX or posY.
                    short drawX = ResourceLoader.pathTable[this.pathId][point << 1];
                    short drawY = ResourceLoader.pathTable[this.pathId][(point << 1) + 1];
                    // Code 5 tiles are tested as 80 pixels wide and the others as 16, against a
                    // 320 by 240 view at the camera.
                    if (Actor.isOnScreen(drawX, drawY, this.pathPoints[point] == 5 ? 80 : 16, 16, this.game.cameraX, this.game.cameraY, 320, 240)) {
                        short[] parts = ResourceLoader.objectParts[this.spriteSet][this.frameId];
                        short[] partClip = null;
                        int partX = 0;
                        int partY = 0;
                        byte partF = 0;
                        int base;
                        // Each part takes four values: a signed image index, a signed 1-based clip
                        // index, and x and y offsets. The signs of the first two are combined by
                        // Actor.quadrant into the mode passed to drawPart.
                        for (int part = 0; part < parts.length / 4; part++) {
                            base = part << 2;
                            partClip = ResourceLoader.objectClips[this.spriteSet][Math.abs(parts[1 + base]) - 1];
                            partX = drawX + parts[2 + base] - this.game.cameraX;
                            partY = drawY + parts[3 + base] - this.game.cameraY;
                            partF = Actor.quadrant(parts[base], parts[1 + base]);
                            Image sheet;
                            // Parts whose sheet is not loaded are skipped.
                            if ((sheet = this.game.spriteImages[Math.abs(parts[base])]) != null) {
                                PetRenderer.drawPart(g, partClip, partX, partY, partF, sheet);
                            }
                        }
                    }
                }

                break;
        }
    }

    /**
     * Replaces any earlier listener; passing null detaches it.
     */
    final void setListener(CharacterActor listener) {
        this.listener = listener;
    }

}
