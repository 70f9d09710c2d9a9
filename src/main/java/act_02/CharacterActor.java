/*
 * Shared base for characters: it keeps a stat block seeded from a table, picks animation frames
 * through ResourceLoader tables, and draws each frame as a set of mirrored or unmirrored parts. On
 * each tick, updateFrame asks the subclass whether the current action is done and lets it advance.
 * It then runs onAction with scriptStep, counts actionTimer and scrolls the camera. Movement is
 * resolved against tile attributes: getBoxAt gives the body box at the current or next position,
 * and getAnchor turns its corners into tile coordinates. tryMove and hitsWall pull nextX or nextY
 * back when isBlocking or isWalkable accepts a tile.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import game.sprite.Sprite;

/**
 * 角色的抽象基类，继承自Actor
 * 定义了角色的属性、动作、移动、攻击等功能
 * 包括角色状态管理、动作系统、属性系统、移动系统等
 */
public abstract class CharacterActor extends Actor 
{
    /**
     * Counts up from 1 in updateFrame once set nonzero; 0 means no wait is running.
     */
    short actionTimer; // 动作计时器
    short actionTimerLimit; // 动作时间限制
    static short counter = 0; // 计数器
    /**
     * Index of the running action script; -1 makes updateFrame return at its first check.
     */
    short actionId; // 动作ID
    /**
     * Position within the action's command list; startAction sets -1 so that the first onAdvance
     * moves to entry 0, and updateFrame passes it to onAction.
     */
    short scriptStep; // 帧索引
    private Sprite bounds;

    PathActor holder = null; // 持有的路径行动者
    short[] command; // 命令数据
    /**
     * While either target is not -1, updateFrame moves the camera by scrollSpeedX and scrollSpeedY
     * on every tick.
     */
    short targetX = -1; // 目标X坐标
    short targetY = -1; // 目标Y坐标
    short scrollSpeedX; // X轴滚动速度
    short scrollSpeedY; // Y轴滚动速度
    /**
     * Only bit 0 is read as the facing: 1 draws with PetRenderer.drawPart and adds offsets, 0
     * mirrors. setFlags keeps bit 1 when it changes bit 0.
     */
    public byte facing; // 朝向
    byte layerKind; // 层类型
    byte actionType; // 动作类型
    boolean enabled; // 是否启用
    boolean dirty; // 是否脏数据
    boolean blocked = false; // 是否被阻挡
    /**
     * Any nonzero value makes canAct return false.
     */
    byte lockState; // 锁定状态

    /**
     * One slot per PROPERTY_TABLE row. PROPERTY_TABLE is static, so it is ready before this
     * instance array is sized even though it is declared below. resetProperties writes into the
     * slots, so each slot must already hold a BoundedValue.
     */
    BoundedValue[] properties = new BoundedValue[PROPERTY_TABLE.length]; // 属性数组
    int frameCount; // 帧计数
    
    // 属性表：每行为 {属性编号, 初始值, 上限}
    static final short[][] PROPERTY_TABLE = {
        {0, 200, 200},
        {1, 0, 100},
        {2, 1, 11},
        {3, 8, 50},
        {4, 4, 100},
        {5, 0, 9999},
        {6, 0, 9999},
        {7, 1, 100},
        {8, 0, 4},
        {9, 0, 0},
        {10, 0, 0},
        {11, 0, 0},
        {12, 0, 0},
        {13, 0, 0},
        {14, 0, 0},
        {15, 0, 0},
        {16, 0, 0},
        {17, 0, 0},
        {18, 0, 0},
        {19, 5, 20},
        {20, 0, 9999}
    };
    int prevAction = -1; // 前一个动作
    int prevFrame = -1; // 前一帧
    int mark; // 标记
    private int picIndex; // 图片索引
    /**
     * Scratch buffer reused by paintFrames for the four clip values of the part being drawn; the
     * third value is subtracted as the part width when mirroring.
     */
    private short[] partClip = new short[4]; // 帧数据

    // 跳跃曲线数据
    static short[] jumpCurve = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 20, 30, 40, 50, 60,
        85, 85, 120, 120, 140, 140, 160, 160, 140, 140,
        120, 120, 85, 85, 60, 50, 40, 30, 20
    };
    // 跳跃步数数据
    static byte[] jumpSteps = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 4, 4, 6, 6, 7,
        12, 12, 16, 16, 20, 20, 24, 24, 20, 20,
        16, 16, 12, 12, 7, 6, 6, 4, 4
    };

    /**
     * Set by computeJump to twice the number of steps it simulated.
     */
    private int stepCount = 0; // 步骤计数
    private int layer; // 层

    /**
     * 构造函数
     */
    CharacterActor() 
    {
        // properties is left unfilled here; resetProperties copies the table values into it.
        this.frameStep = 0;
        this.enabled = true;
        this.visible = true;
        this.inUse = true;
    }

    /**
     * 重置属性
     */
    final void resetProperties() 
    {
        // Each row's index equals its property id, so slot i receives id i, its starting value and
        // its cap; for example, slot 0 gets value 200 and max 200, and slot 2 gets 1 and 11.
        for (int i = 0; i < PROPERTY_TABLE.length; i++) 
        {
            properties[i].id = PROPERTY_TABLE[i][0];
            properties[i].value = PROPERTY_TABLE[i][1];
            properties[i].max = PROPERTY_TABLE[i][2];
        }
    }

    /**
     * 检查地形是否阻挡
     * @param tileValue 地形值
     * @param actor 要检查的角色
     * @return 是否为阻挡地形
     */
    static boolean isBlocking(int tileValue, Actor actor) 
    {
        // Returns true for tile values -1, -2 and 0, for enemies and other actors alike. tryMove
        // and hitsWall stop at the first tile for which this is true.
        if (actor instanceof Enemy) 
        {
            if (tileValue == -1 || tileValue == -2 || tileValue == 0) 
                return true;
            return false;
        }
        if (tileValue == -1 || tileValue == -2 || tileValue == 0) 
            return true;
        return false;
    }

    /**
     * 改变属性值
     * @param propertyId 属性ID
     * @param delta 变化值
     * @return 结果值
     */
    final int changeProperty(int propertyId, int delta) 
    {
        try 
        {
            int result;
            // Properties 0 and 2 return -1 when the result is 0 or less, so callers see -1 for a
            // depleted value. Property 1 and every id from 3 on go through addIfNonNegative.
            switch (propertyId) 
            {
                case 0:
                    result = properties[0].addClamped(delta);
                    if (result <= 0) 
                        return -1;
                    return result;
                case 1:
                    return properties[1].addIfNonNegative(delta);
                case 2:
                    result = properties[2].addClamped(delta);
                    if (result <= 0) 
                        return -1;
                    return result;
                default:
                    // The loop only confirms that some row from 3 on carries the requested id. Ids
                    // with no row, such as 21 or a negative id, return -1, the same value that a
                    // depleted property 0 or 2 returns.
                    for (int i = 3; i < PROPERTY_TABLE.length; i++) 
                    {
                        if (properties[i].id == propertyId) 
                            return properties[propertyId].addIfNonNegative(delta);
                    }
                    return -1;
            }
        } catch (Exception ex) 
        {
            // Any exception, such as one from a slot that holds no BoundedValue, is printed and
            // reported as 0.
            System.out.println(new StringBuffer().append("changeProperty =  ").append(ex).toString());
            return 0;
        }
    }

    /**
     * 获取属性值
     * @param propertyId 属性ID
     * @return 属性值
     */
    final int getProValue(int propertyId) 
    {
        try 
        {
            // Index errors and null slots are caught and give 0; getProLimit below has no such
            // guard and throws instead.
            return properties[propertyId].value;
        } catch (Exception ex) 
        {
            System.out.println(new StringBuffer().append("getProValue error ex = ").append(ex).toString());
            return 0;
        }
    }

    /**
     * 获取属性上限
     * @param propertyId 属性ID
     * @return 属性上限
     */
    final int getProLimit(int propertyId) 
    {
        return properties[propertyId].max;
    }

    /**
     * 设置属性值
     * @param propertyId 属性ID
     * @param value 新值
     */
    final void setProValue(int propertyId, int value) 
    {
        // The value is cut to 16 bits with no cap check, so 40000 is stored as -25536 and a value
        // above max is kept as given.
        properties[propertyId].value = (short)value;
    }

    /**
     * 增加属性上限
     * @param propertyId 属性ID
     * @param delta 变化值
     */
    final void addProLimit(int propertyId, int delta) 
    {
        // The cap moves by delta with no bound, and the current value is not adjusted to it.
        properties[propertyId].max += delta;
    }

    /**
     * 加载动作帧
     * @param actionId 动作ID
     * @param actionFrames 动作帧数组
     */
    final void loadActionFrames(int actionId, byte[] actionFrames) 
    {
        this.animId = (byte)actionId;
        // actionFrames maps an action id to the sequence that animates it, and -1 means the action
        // has its own sequence. With actionFrames[3] == 5, animId becomes 3 but sequence 5 plays.
        int frameActionId = actionFrames[actionId];
        if (frameActionId == -1) 
            frameActionId = actionId;
        this.frameSequence = ResourceLoader.animSequences[spriteSet][frameActionId];
        // Restarting at step 0 and setting frameId at once lets the first frame of the new
        // sequence show on the next draw.
        this.frameStep = 0;
        this.frameId = frameSequence[frameStep];
    }

    /**
     * 检查是否可以执行动作
     * @return 是否可以执行动作
     */
    final boolean canAct() 
    {
        // The listed animation ids and any nonzero lockState block a new action; every other state
        // allows one.
        if (animId == 14 || animId == 22 || animId == 13 || animId == 54 || animId == 55 || animId == 11 || animId == 18 || lockState != 0) 
            return false;
        return true;
    }

    /**
     * 绘制帧
     * @param canvas 图形对象
     */
    void paintFrames(Graphics canvas) 
    {
        byte size = 4;
        short[] frameData;
        // Sprite set 0 takes its frame parts and clip regions from the hero tables; every other
        // set uses the actor tables.
        if (spriteSet == 0) 
            frameData = ResourceLoader.heroParts[spriteSet][this.frameId];
        else 
            frameData = ResourceLoader.actorParts[spriteSet][this.frameId];
        int cameraX = game.cameraX;
        int cameraY = game.cameraY;
        // Each part takes four shorts: image index, signed 1-based clip number, x offset and y
        // offset. Shorts left over past a multiple of four are ignored.
        for (int i = 0; i < frameData.length / size; i++) 
        {
            int baseIndex = i * size;
            // The signs of the first two shorts are dropped for the lookup and passed to quadrant
            // instead; clip number 3 reads region values 8 to 11.
            int partIndex = Math.abs(frameData[baseIndex + 1]) - 1;
            int stateIndex = partIndex * size;
            for (int j = 0; j < size; j++) 
            {
                if (spriteSet == 0) 
                    this.partClip[j] = ResourceLoader.heroRegions[spriteSet][stateIndex + j];
                else 
                    this.partClip[j] = ResourceLoader.actorRegions[spriteSet][stateIndex + j];
            }
            byte flip = 0;
            flip = (byte)(facing & 0x1);
            // Example with posX 100, cameraX 40, x offset 5 and part width 12: facing bit 1 draws
            // at 65, while facing bit 0 draws at 100 - 5 - 12 - 40 = 43, so the part lands on the
            // opposite side of posX.
            if (flip == 1) 
                this.screenX = posX + frameData[baseIndex + 2] - cameraX;
            else 
                this.screenX = posX - frameData[baseIndex + 2] - this.partClip[2] - cameraX;
            this.screenY = posY + frameData[baseIndex + 3] - cameraY;

            byte quad = quadrant(frameData[baseIndex], frameData[baseIndex + 1]);
            this.picIndex = Math.abs(frameData[baseIndex]);
            Image image = game.backgroundImages[this.picIndex];
            prepareDraw();
            flip = (byte)(facing & 0x1);
            if (flip == 1) 
                PetRenderer.drawPart(canvas, this.partClip, this.screenX, this.screenY, quad, image);
            else 
                PetRenderer.drawPartMirrored(canvas, this.partClip, this.screenX, this.screenY, quad, image);
        }
    }

    /**
     * 绘制角色
     * @param g 图形对象
     */
    public void draw(Graphics g) 
    {
        paintFrames(g);
    }

    /**
     * updateFrame drives these: isActionDone decides whether onAdvance moves on, then onAction
     * runs with the current scriptStep. resolveCollision also calls changeState with states 0 and
     * 3.
     */
    abstract void onAdvance();
    abstract void onAction(int paramInt);
    abstract boolean isActionDone();
    abstract void changeState(byte paramByte);

    public final int[] getBox() 
    {
        // Always null for characters, since this method is final. Body boxes come from getBoxAt
        // and attack areas from getAttackBorder.
        return null;
    }

    /**
     * 更新帧
     */
    final void updateFrame() 
    {
        if (this.actionId == -1) 
            return;

        // The done check runs before onAdvance, so onAction in the same tick already sees the new
        // scriptStep.
        if (isActionDone()) 
            onAdvance();
        onAction(this.scriptStep);

        if (this.actionTimer != 0) 
        {
            // The value before the increment is compared. Starting at 1 with limit 3, the timer
            // reads 4 after three ticks. On the fourth tick the done check sees 4 > 3 first, and
            // then the timer is cleared to 0.
            if (this.actionTimer++ > this.actionTimerLimit) 
            {
                this.actionTimer = 0;
                this.actionTimerLimit = 0;
            }
        }
        // The previous camera position is saved in originX and originY before each move. Setting
        // both targets back to -1 is what stops the scroll here.
        if (this.targetX != -1 || this.targetY != -1) 
        {
            game.originX = game.cameraX;
            game.originY = game.cameraY;

            game.cameraX += this.scrollSpeedX;
            game.cameraY += this.scrollSpeedY;
        }
    }

    /**
     * 获取符号
     * @param direction 方向
     * @return 符号
     */
    final byte getSign(byte direction) 
    {
        // The direction argument is not read; layerKind 0 or 1 gives 0, and any other value gives
        // -1.
        byte retVal = -1;
        switch (this.layerKind) 
        {
            case 0: retVal = 0; break;
            case 1: retVal = 0; break;
        }
        return retVal;
    }

    /**
     * 移动
     * @param deltaX X轴移动
     * @param deltaY Y轴移动
     */
    final void moveBy(int deltaX, int deltaY) 
    {
        posX += deltaX;
        posY += deltaY;
    }

    /**
     * 设置速度
     * @param vx X轴速度
     * @param vy Y轴速度
     */
    final void setVelocity(int vx, int vy) 
    {
        velX = vx;
        velY = vy;
    }

    /**
     * 获取边界框
     * @param useVelocity 是否使用下一帧位置
     * @return 边界框
     */
    public int[] getBoxAt(boolean useVelocity) 
    {
        // useVelocity picks nextX and nextY, the position after this tick's velocity, so callers
        // can test where the body will be.
        int x = useVelocity ? nextX : posX;
        int y = useVelocity ? nextY : posY;
        int horizontalOffset = 0;
        byte flip = 0;
        flip = (byte)(facing & 0x1);
        // bodySizes holds width and height per animation and bodyOffsetsX holds an x offset. With
        // offset 4 and width 20, the box spans x+4..x+24 facing right and x-24..x-4 facing left.
        // The top is y minus height, so y is the feet.
        if (flip == 1) 
            horizontalOffset = ResourceLoader.bodyOffsetsX[spriteSet][animId << 1];
        else 
            horizontalOffset = -(ResourceLoader.bodySizes[spriteSet][animId << 1] + ResourceLoader.bodyOffsetsX[spriteSet][animId << 1]);
        // The result is {left, top, width, height}. Each animation uses two entries: width at
        // animId * 2 and height at animId * 2 + 1.
        int[] box = {
            x + horizontalOffset,
            y - ResourceLoader.bodySizes[spriteSet][(animId << 1) + 1],
            ResourceLoader.bodySizes[spriteSet][animId << 1],
            ResourceLoader.bodySizes[spriteSet][(animId << 1) + 1]
        };
        // Action type 18 replaces the animation box with Hero.offsetTable, mirrored the same
        // way.
        if (actionType == 18) 
        {
            horizontalOffset = 0;
            flip = (byte)(facing & 0x1);
            if (flip == 1) 
                horizontalOffset = Hero.offsetTable[0];
            else 
                horizontalOffset = -(Hero.offsetTable[0] + Hero.offsetTable[2]);
            return new int[] {
                x + horizontalOffset,
                y - Hero.offsetTable[3],
                Hero.offsetTable[2],
                Hero.offsetTable[3]
            };
        }
        return box;
    }

    /**
     * 解析碰撞
     * @param boundaryX 边界X坐标
     * @param boundaryY 边界Y坐标
     * @param rightOffset 右侧偏移
     * @param side 边的类型
     */
    public final void resolveCollision(int boundaryX, int boundaryY, int rightOffset, int side) 
    {
        // Width plus x offset is the distance from posX to the body's far edge, used to place the
        // body flush against a boundary.
        int horizontalOffset = ResourceLoader.bodySizes[spriteSet][animId << 1] + ResourceLoader.bodyOffsetsX[spriteSet][animId << 1];
        // With side 1, the vertical distance to boundaryY picks the reaction. For boundaryY 100:
        // posY 99 to 101 snaps x left of boundaryX and switches to state 3 when nextX is below
        // 100. Any other posY up to 103 lands on 101 when nextY is past 100. A posY above 103
        // pushes x left unless prevX was already right of boundaryX.
        if (side == 1) 
        {
            if (posY - 2 < boundaryY && posY + 2 > boundaryY) 
            {
                if (nextX < boundaryX) 
                {
                    nextX = posX = boundaryX - horizontalOffset;
                    changeState((byte)3);
                }
                return;
            }
            if (posY - 3 <= boundaryY) 
            {
                if (nextY > boundaryY) 
                {
                    nextY = posY = boundaryY + 1;
                    velY = 0;
                    // Only animations 3 and 15 are switched back to state 0 on this landing.
                    if (animId == 3 || animId == 15) 
                        changeState((byte)0);
                }
                return;
            }
            if (prevX > boundaryX) 
                return;
            nextX = posX = boundaryX - horizontalOffset;
            velX = 0;
            return;
        }
        // On other sides, a body moving down that is at or above boundaryY lands on boundaryY + 1
        // and goes to state 0; that landing also makes the next check return.
        if (velY > 0 && posY <= boundaryY) 
        {
            nextY = posY = boundaryY + 1;
            changeState((byte)0);
        }
        // A body less than two pixels below boundaryY, or one not moving sideways, keeps its x.
        // Otherwise it is pushed to whichever side prevX was on, the right side lying rightOffset
        // past boundaryX.
        if (posY < boundaryY + 2) 
            return;
        if (velX == 0) 
            return;
        if (prevX > boundaryX) 
        {
            nextX = posX = boundaryX + rightOffset + horizontalOffset;
            velX = 0;
        } else 
        {
            nextX = posX = boundaryX - horizontalOffset;
            velX = 0;
        }
    }

    /**
     * 获取攻击边界
     * @param mode 模式
     * @return 攻击边界
     */
    final int[] getAttackBorder(int mode) 
    {
        // Returns null without rule tables, while blocked, when the animation has no attack grid,
        // or when the current frame step has no box. attackBoxes rows hold x, y, width and height
        // relative to the position.
        byte gridId;
        int[] box;
        if (ResourceLoader.attackGridIds == null) 
            return null;
        if (blocked) 
            return null;
        if ((gridId = ResourceLoader.attackGridIds[mode][animId]) == -1) 
            return null;
        if (ResourceLoader.attackGrids[mode][gridId][this.frameStep] == -1) 
            return null;
        box = new int[4];
        // Example: posX 100, row x 10 and width 30 give x from 110 to 140 when the facing bit is
        // 1, and from 100 - 10 - 30 = 60 to 90 when it is 0. In both cases y is posY plus the
        // row's y.
        int sub = ResourceLoader.attackGrids[mode][gridId][this.frameStep];
        box[0] = posX + ResourceLoader.attackBoxes[mode][sub][0];
        box[1] = posY + ResourceLoader.attackBoxes[mode][sub][1];
        box[2] = ResourceLoader.attackBoxes[mode][sub][2];
        box[3] = ResourceLoader.attackBoxes[mode][sub][3];
        byte flip = 0;
        flip = (byte)(facing & 0x1);
        if (flip == 0) 
            box[0] = posX - ResourceLoader.attackBoxes[mode][sub][0] - box[2];
        return box;
    }

    /**
     * 获取敌人攻击边界
     * @return 敌人攻击边界
     */
    final int[] getEnemyAttackBorder() 
    {
        // Same lookup as getAttackBorder, with actionDuration as the table set but without the
        // blocked check. Any exception prints the state and gives null. step records progress up
        // to 4 and then holds the box row, so the printed debug value is one or the other.
        byte gridId = 0;
        int step = 0;
        try 
        {
            step = 1;
            if (ResourceLoader.attackGridIds == null) 
                return null;

            step = 2;
            gridId = ResourceLoader.attackGridIds[this.actionDuration][this.animId];
            step = 3;
            if (gridId == -1) 
                return null;
            if (ResourceLoader.attackGrids[this.actionDuration][gridId][this.frameStep] == -1) 
                return null;
            step = 4;
            int[] box = new int[4];
            step = ResourceLoader.attackGrids[this.actionDuration][gridId][this.frameStep];
            box[0] = posX + ResourceLoader.attackBoxes[this.actionDuration][step][0];
            box[1] = posY + ResourceLoader.attackBoxes[this.actionDuration][step][1];
            box[2] = ResourceLoader.attackBoxes[this.actionDuration][step][2];
            box[3] = ResourceLoader.attackBoxes[this.actionDuration][step][3];
            byte flip = 0;
            flip = (byte)(facing & 0x1);
            if (flip == 0) 
                box[0] = posX - ResourceLoader.attackBoxes[this.actionDuration][step][0] - box[2];
            return box;
        } catch (Exception ex) 
        {
            System.out.println(
                new StringBuffer()
                    .append("getEnemyAttackBorder error = ")
                    .append(ex)
                    .append(" pic = ")
                    .append(this.actionDuration)
                    .append(" action = ")
                    .append(this.animId)
                    .append(" debug - ")
                    .append(step)
                    .append("frameCounter  = ")
                    .append(this.frameStep)
                    .append(",debug ")
                    .append(step)
                    .append("pic = ")
                    .append(this.spriteSet)
                    .toString());
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * 获取锚点
     * @param pointIndex 点索引
     * @return 锚点所在的格子坐标
     */
    final int[] getAnchor(int pointIndex) 
    {
        int x = 0;
        int y = 0;
        // Stage 3 uses the current position; every other stage uses the next one.
        int[] box = MainCanvas.currentStage == 3 ? getBoxAt(false) : getBoxAt(true);
        // Points 0 to 3 are the top-left, bottom-left, top-right and bottom-right of the box. The
        // right x is left plus width, one past the last column, and the bottom y is top plus
        // height minus 1. Points 4 to 7 use nextX on every stage: 16 above the head, the feet, the
        // head, and 16 above the feet. Any other index converts (0, 0).
        switch (pointIndex) 
        {
            case 0:
                x = box[0];
                y = box[1];
                break;
            case 1:
                x = box[0];
                y = box[1] + box[3] - 1;
                break;
            case 2:
                x = box[0] + box[2];
                y = box[1];
                break;
            case 3:
                x = box[0] + box[2];
                y = box[1] + box[3] - 1;
                break;
            case 4:
                x = nextX;
                y = nextY - ResourceLoader.bodySizes[spriteSet][(animId << 1) + 1] - 16;
                break;
            case 5:
                x = nextX;
                y = nextY;
                break;
            case 6:
                x = nextX;
                y = nextY - ResourceLoader.bodySizes[spriteSet][(animId << 1) + 1];
                break;
            case 7:
                x = nextX;
                y = nextY - 16;
                break;
        }
        return new int[] { MainCanvas.toTileX(x), MainCanvas.toTileY(y) };
    }

    /**
     * 检查地形是否可以站立
     * @param tileValue 地形值
     * @param direction 方向
     * @return 是否可以站立
     */
    public static boolean isWalkable(int tileValue, int direction) 
    {
        // direction is the vertical speed. At 0 or while falling, tiles 2, -2, 5 and -5 hold the
        // body. While rising, only 2 and -2 stop it, so 5 and -5 can be passed through from below.
        if (direction >= 0) 
        {
            if (tileValue == -2 || tileValue == 2 || tileValue == 5 || tileValue == -5) 
                return true;
            return false;
        }
        if (tileValue == -2 || tileValue == 2) 
            return true;
        return false;
    }

    /**
     * 检测移动碰撞
     * @param direction 方向
     * @return 是否发生碰撞
     */
    final boolean tryMove(int direction) 
    {
        // Returns true after moving nextX or nextY back to the first obstacle; false leaves them
        // unchanged. Direction 0 checks sideways movement and is skipped on a platform or when
        // velX is 0; direction 1 checks vertical movement.
        if (direction == 0) 
        {
            if (onPlatform) 
                return false;
            int horizontalOffset = ResourceLoader.bodySizes[spriteSet][animId << 1] + ResourceLoader.bodyOffsetsX[spriteSet][animId << 1];
            if (velX > 0) 
            {
                int topY = getAnchor(2)[1]; // rightTopY
                int bottomY = getAnchor(3)[1]; // rightBottomY
                // The scan covers the columns from the right edge now to the right edge after the
                // move, and the rows along the box's right side. A hit in column 10 with offset 20
                // sets nextX to 160 - 20 = 140, since i << 4 is that column's left pixel at 16
                // pixels per tile.
                int nextTileX = MainCanvas.toTileX(nextX + horizontalOffset);
                int currentTileX = MainCanvas.toTileX(posX + horizontalOffset);
                for (int i = currentTileX; i <= nextTileX; i++) 
                {
                    for (int j = topY; j <= bottomY; j++) 
                    {
                        int tileValue = game.getTileAttribute(i, j);
                        if (isBlocking(tileValue, this)) 
                        {
                            nextX = (i << 4) - horizontalOffset;
                            return true;
                        }
                    }
                }
            } else if (velX < 0) 
            {
                int topY = getAnchor(0)[1]; // leftTopY
                int bottomY = getAnchor(1)[1]; // leftBottomY
                int nextTileX = MainCanvas.toTileX(nextX - horizontalOffset);
                int currentTileX = MainCanvas.toTileX(posX - horizontalOffset);
                for (int i = currentTileX; i >= nextTileX; i--) 
                {
                    for (int j = topY; j <= bottomY; j++) 
                    {
                        int tileValue = game.getTileAttribute(i, j);
                        if (isBlocking(tileValue, this)) 
                        {
                            // Moving left, the body's left edge is placed at the right edge of the
                            // blocking column: column 10 with offset 20 gives 176 + 20 = 196.
                            nextX = (i + 1 << 4) + horizontalOffset;
                            return true;
                        }
                    }
                }
            }
        } else if (direction == 1) 
        {
            int bottomY;
            if (velY >= 0) 
            {
                // Falling or still: the scan covers the feet column, from the row holding posY
                // down to one row below the feet. The body lands on the top pixel of the first
                // walkable row.
                int[] bottomBox = getAnchor(5);
                bottomY = bottomBox[1] + 1;
                int currentTileY = MainCanvas.toTileY(posY);
                int tileX = bottomBox[0];
                if (velY >= 20) 
                    bottomY = bottomBox[1] + 1;
                for (int i = currentTileY; i <= bottomY; i++) 
                {
                    int tileValue = game.getTileAttribute(tileX, i);
                    if (isWalkable(tileValue, velY)) 
                    {
                        // The player lands only while dropThroughTimer is 0. Otherwise false lets it
                        // keep falling.
                        if (this instanceof Hero) 
                        {
                            if (Hero.dropThroughTimer == 0) 
                            {
                                nextY = i << 4;
                                Hero.lastGroundY = nextY;
                                return true;
                            }
                            return false;
                        }
                        nextY = i << 4;
                        return true;
                    }
                }
            } else 
            {
                // Rising: the scan runs from just below the head's current tile up to the head's
                // tile after the move. On a hit the head is put under the tile, so row 5 with
                // height 30 gives nextY = 96 + 30 = 126.
                int[] topBox = getAnchor(6);
                byte offsetY = ResourceLoader.bodySizes[spriteSet][(animId << 1) + 1];
                int topY = topBox[1];
                int currentTileY = MainCanvas.toTileY(posY - offsetY);
                int tileX = topBox[0];
                for (int i = currentTileY + 1; i >= topY; i--) 
                {
                    int tileValue = game.getTileAttribute(tileX, i);
                    if (isWalkable(tileValue, velY)) 
                    {
                        nextY = (i + 1 << 4) + ResourceLoader.bodySizes[spriteSet][(animId << 1) + 1];
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 设置持有者
     * @param pathActor 路径行动者
     */
    final void setHolder(PathActor pathActor) 
    {
        // The path actor gets this character as its listener, so both directions of the link are
        // set together.
        holder = pathActor;
        pathActor.setListener(this);
    }

    /**
     * 清除持有者
     */
    final void clearHolder() 
    {
        // Needs a holder to be set; the listener is removed before the reference is dropped.
        holder.setListener(null);
        holder = null;
    }

    /**
     * 检查是否有持有者
     * @return 是否有持有者
     */
    final boolean hasHolder() 
    {
        if (holder != null) 
            return true;
        return false;
    }

    /**
     * 获取朝向
     * @param dummy 占位参数
     * @return 朝向
     */
    final byte getFacing(byte dummy) 
    {
        // Only bit 0 is returned; the argument is not read.
        return (byte)(facing & 0x1);
    }

    /**
     * 设置朝向位
     * @param dummy1 占位参数
     * @param facingBit 朝向位
     */
    final void setFlags(byte dummy1, byte facingBit) 
    {
        // Keeps bit 1 of facing and replaces bit 0 with facingBit. Any higher bits in facingBit are ORed
        // in as they are.
        facing = (byte)(facing & 0x2);
        facing |= facingBit;
        // For the player, game.flipLayout runs on every call, even when the bit does not change.
        if (equals(game.player)) 
            game.flipLayout();
    }

    /**
     * 检测水平方向的地形碰撞
     * @return 是否发生碰撞
     */
    final boolean hitsWall() 
    {
        // Unlike tryMove, only the single column at the box's left or right edge is tested, and
        // stage 3 skips the test entirely.
        if (MainCanvas.currentStage == 3) 
            return false;
        int horizontalOffset = ResourceLoader.bodySizes[spriteSet][animId << 1] + ResourceLoader.bodyOffsetsX[spriteSet][animId << 1];
        int topY;
        int bottomY;
        int tileX;
        // With action type 18, a rightward hit while facing right sets MainCanvas.returningHome,
        // and a leftward move is tested whatever the facing. Other types test a side only when the
        // facing bit matches the direction of velX.
        if (actionType == 18) 
        {
            topY = getAnchor(2)[1]; // rightTopY
            bottomY = getAnchor(3)[1]; // rightBottomY
            tileX = getAnchor(2)[0]; // rightTileX
            if (velX > 0 && (byte)(facing & 0x1) == 1) 
            {
                for (int i = topY; i <= bottomY; i++) 
                {
                    int tileValue = game.getTileAttribute(tileX, i);
                    if (isBlocking(tileValue, this)) 
                    {
                        nextX = (tileX << 4) - horizontalOffset;
                        MainCanvas.returningHome = true;
                        return true;
                    }
                    // Each clear row resets the flag, so it stays true only when a blocking row
                    // ends the scan. When the rightward test is skipped, the flag keeps its
                    // earlier value.
                    MainCanvas.returningHome = false;
                }
            }
            if (velX < 0) 
            {
                topY = getAnchor(0)[1]; // leftTopY
                bottomY = getAnchor(1)[1]; // leftBottomY
                tileX = getAnchor(0)[0]; // tileX
                for (int i = topY; i <= bottomY; i++) 
                {
                    int tileValue = game.getTileAttribute(tileX, i);
                    if (isBlocking(tileValue, this)) 
                    {
                        nextX = (tileX + 1 << 4) + horizontalOffset;
                        return true;
                    }
                }
            }
        } else 
        {
            topY = getAnchor(2)[1]; // rightTopY
            bottomY = getAnchor(3)[1]; // rightBottomY
            tileX = getAnchor(2)[0]; // rightTileX
            if (velX > 0 && (byte)(facing & 0x1) == 1) 
            {
                for (int i = topY; i <= bottomY; i++) 
                {
                    int tileValue = game.getTileAttribute(tileX, i);
                    if (isBlocking(tileValue, this)) 
                    {
                        nextX = (tileX << 4) - horizontalOffset;
                        return true;
                    }
                }
            }
            if (velX < 0 && (byte)(facing & 0x1) == 0) 
            {
                topY = getAnchor(0)[1]; // leftTopY
                bottomY = getAnchor(1)[1]; // leftBottomY
                tileX = getAnchor(0)[0]; // tileX
                for (int i = topY; i <= bottomY; i++) 
                {
                    int tileValue = game.getTileAttribute(tileX, i);
                    if (isBlocking(tileValue, this)) 
                    {
                        nextX = (tileX + 1 << 4) + horizontalOffset;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 应用朝向
     * @param value 值
     * @return 应用朝向后的值
     */
    final int applyFacing(int value) 
    {
        // The input sign is discarded: applyFacing(-5) gives 5 with facing bit 1 and -5 with
        // facing bit 0.
        int absValue = Math.abs(value);
        byte flip = 0;
        flip = (byte)(facing & 0x1);
        if (flip == 1) 
            return absValue;
        else 
            return -absValue;
    }

    /**
     * 计算跳跃
     * @param power 每步的速度增量
     * @param height 高度
     * @return 跳跃速度
     */
    protected final int computeJump(int power, int height) 
    {
        int currentHeight = 0;
        int velocity = 0;
        stepCount = 0;
        // Speed grows by power each step, and height grows by speed, until the target is reached.
        // With power 2 and height 10, heights are 2, 6 and 12 after speeds 2, 4 and 6, so -6 is
        // returned and stepCount is 6. A height of 0 or less returns 0, and power 0 with a
        // positive height never leaves the loop.
        while (currentHeight < height) 
        {
            velocity += power;
            currentHeight += velocity;
            stepCount += 2;
        }
        return -velocity;
    }

    /**
     * 设置层
     * @param layer 层
     */
    public final void setLayer(int layer) 
    {
        this.layer = layer;
    }

    /**
     * 获取层
     * @return 层
     */
    public final int getLayer() 
    {
        return layer;
    }

    /**
     * 开始动作
     * @param actionId 动作ID
     */
    final void startAction(int actionId) 
    {
        // scriptStep is -1 so that the increment in onAdvance loads entry 0 of the new action; the
        // id is cast to byte, so ids above 127 wrap.
        this.scriptStep = -1;
        this.actionId = (byte)actionId;
        onAdvance();
    }

    /**
     * 获取边界
     * @return 边界
     */
    public final Sprite getBounds() 
    {
        return bounds;
    }

    /**
     * 设置边界
     * @param bounds 边界
     */
    public final void setBounds(Sprite bounds) 
    {
        this.bounds = bounds;
    }

    /**
     * 检查是否有边界
     * @return 是否有边界
     */
    final boolean hasBounds() 
    {
        if (bounds != null) 
            return true;
        return false;
    }
}
