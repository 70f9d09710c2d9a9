/*
 * Scripted non-player character built from an npcSpawns row. update wraps the frame loop, runs the
 * shared updateFrame only while gameState is 4, and loads a script when triggered is set, key 16
 * is current and the player's animation is 0 or 8. onAdvance walks
 * ResourceLoader.cutsceneScripts[actionId] and turns each command into a wait, a facing change, a
 * visibility change, a script load or an animation state. On stage 0, draw adds a label over
 * untriggered characters and a shadow under action types 7 and 11.
 */
package act_02;

import javax.microedition.lcdui.Graphics;

public final class DemoActor extends CharacterActor
{

    boolean triggered = false;
    private int fallOffset;

    DemoActor(int index)
    {
        // Row layout: x, y, animation, sprite set, action script, facing, action type, and the
        // table set that getEnemyAttackBorder reads through actionDuration.
        short data[] = ResourceLoader.npcSpawns[index];
        posX = data[0];
        posY = data[1];
        animId = (byte)data[2];
        spriteSet = data[3];
        actionId = (byte)data[4];
        facing = (byte)data[5];
        actionType = (byte)data[6];
        actionDuration = (byte)data[7];
        // scriptStep -1, together with the onAdvance call below, makes the script's first command
        // run during construction, after changeState(0) has loaded the base frames.
        scriptStep = -1;
        if(MainCanvas.currentStage == 13)
        {
            visible = false;
        }
        inUse = true;
        enabled = true;
        changeState((byte)0);
        onAdvance();
    }

    public final void update()
    {
        if(!inUse)
        {
            return;
        }
        // When frameStep wraps, the loop starts again at its first frame.
        if(frameStep >= frameSequence.length)
        {
            frameStep = 0;
        }
        frameId = frameSequence[frameStep];
        // Scripts advance only in game state 4; the frame loop and the position update run in
        // every state.
        if(game.gameState == 4)
        {
            updateFrame();
        }
        // nextX and nextY are computed on every update, but posX and posY take them only in
        // uiState 9.
        nextX = posX + velX;
        nextY = posY + velY;
        prevX = posX;
        // Type 11 loads script 163. Types 9 and 7 count back from the end of scriptLines, so with
        // 50 lines they load 46 and 49. Each sets the game to state 3 and the player to state 0.
        if(game.player.animId == 0 || game.player.animId == 8)
        {
            switch(actionType)
            {
            case 11:
                if(triggered && MainCanvas.currentKey == 16)
                {
                    game.changeState((byte)3);
                    game.loadScript(163);
                    game.player.changeState((byte)0);
                }
                break;
            case 9:
                if(triggered && MainCanvas.currentKey == 16)
                {
                    int scriptIndex = MainCanvas.scriptLines.length - 4;
                    game.changeState((byte)3);
                    game.loadScript(scriptIndex);
                    game.player.changeState((byte)0);
                }
                break;
            case 7:
                if(triggered && MainCanvas.currentKey == 16)
                {
                    int scriptIndex = MainCanvas.scriptLines.length - 1;
                    game.changeState((byte)3);
                    game.loadScript(scriptIndex);
                    game.player.changeState((byte)0);
                }
                break;
            case 8:
            case 10:
            default:
                break;
            }
        }
        if(game.uiState == 9)
        {
            posX = nextX;
            posY = nextY;
        }
        // Incremented last, so an overrun is wrapped to 0 at the start of the next update.
        frameStep++;
    }

    final void changeState(byte state)
    {
        switch(state)
        {
        // States 0 and 8 stop the actor; every other state keeps velX and velY.
        case 0:
        case 8:
            velY = 0;
            velX = 0;
            break;
        }
        // Loads the frames for the state, using animAliases by action type, whatever the state.
        loadActionFrames(state, ResourceLoader.animAliases[actionType]);
    }

    public final void draw(Graphics g)
    {
        if(visible)
        {
            super.draw(g);
            // The label sits 70 pixels above the feet plus a PetRenderer.nextFrame value chosen
            // per type, and it is drawn only while triggered is false.
            if(MainCanvas.currentStage == 0)
            {
                PetRenderer.clipToScreen(g);
                if(!triggered)
                {
                    int j = 0;
                    int k = 0;
                    int offset = 70;
                    int anchor = 20;
                    int i = 0;
                    j = PetRenderer.nextFrame(6, 6);
                    k = PetRenderer.nextFrame(8, 9);
                    i = PetRenderer.nextFrame(9, 10);
                    g.setColor(0xff0000);
                    PetRenderer.clipToScreen(g);
                    switch(actionType)
                    {
                    case 7:
                        MainCanvas.drawShadowText(g, "\u6E38\u620F\u5E08", (posX - game.cameraX) - 23, ((posY - game.cameraY) - offset) + j, anchor, 0x6006f9, 0xffffff);
                        break;

                    case 9:
                        MainCanvas.drawShadowText(g, "\u6B66\u5668\u5E08", (posX - game.cameraX) - 22, ((posY - game.cameraY) - offset) + k, anchor, 0x6006f9, 0xffffff);
                        break;

                    case 11:
                        MainCanvas.drawShadowText(g, "\u5E08\u5085", (posX - game.cameraX) - 13, ((posY - game.cameraY) - offset) + i, anchor, 0x6006f9, 0xffffff);
                        break;

                    case 8:
                    case 10:
                    default:
                        break;
                    }
                }
            }
        }
        // The shadow is drawn outside the visible check, so hidden characters of types 7 and 11
        // still cast one on stage 0. On the ground it is a 20 by 6 ellipse under posX; while posY
        // is negative it is 4 high and 2 * fallOffset wide.
        if(MainCanvas.currentStage == 0 && (actionType == 7 || actionType == 11))
        {
            PetRenderer.clipToScreen(g);
            g.setColor(0);
            if(posY < 0)
            {
                // fallOffset climbs by one per draw up to 10 while velY is positive; otherwise the
                // floor of 10 sets it straight back to 10.
                if(velY > 0)
                {
                    fallOffset++;
                    if(fallOffset > 10)
                    {
                        fallOffset = 10;
                    }
                } else
                {
                    fallOffset--;
                    if(fallOffset < 10)
                    {
                        fallOffset = 10;
                    }
                }
                g.fillArc((posX - game.cameraX) - fallOffset, (posY - 3) - game.cameraY, fallOffset << 1, 4, 0, 360);
            } else
            {
                g.fillArc((posX - 10) - game.cameraX, (posY - 3) - game.cameraY, 20, 6, 0, 360);
            }
        }
    }

    final boolean isActionDone()
    {
        // Command 100 is done once actionTimer passes its limit, and negative commands finish at
        // once. Every other command, including 101 and 6, waits until frameStep reaches the last
        // frame, which is index 4 for a five-frame sequence.
        switch(command[0])
        {
        case 100:
            if(actionTimer > actionTimerLimit)
            {
                return true;
            }
            break;

        default:
            if(command[0] < 0)
            {
                return true;
            }
            if(frameStep >= frameSequence.length - 1)
            {
                return true;
            }
            break;
        }
        return false;
    }

    final void onAdvance()
    {
        try
        {
            scriptStep++;
            // At the end of the list, actions 7, 14 and 17 on stages 0, 10 and 26 clear actionId,
            // which stops updateFrame. Elsewhere scriptStep stays -1, so the next call replays
            // from entry 0.
            if(scriptStep >= ResourceLoader.cutsceneScripts[actionId].length)
            {
                scriptStep = -1;
                switch(MainCanvas.currentStage)
                {
                case 0:
                case 10:
                case 26:
                    switch(actionId)
                    {
                    case 7:
                        break;

                    case 14:
                        break;

                    case 17:
                        break;

                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 15:
                    case 16:
                    default:
                        return;
                    }
                    actionId = -1;
                    break;

                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                default:
                    return;
                }
                return;
            }
            // The command's first value selects its kind, and the second value is its argument.
            // Because 6, 100 and 101 are handled first, animation states with those numbers cannot
            // be requested by a script.
            command = ResourceLoader.cutsceneScripts[actionId][scriptStep];
            switch(command[0])
            {
            case 100:
                actionTimer = 1;
                actionTimerLimit = command[1];
                break;

            case 101:
                setFlags((byte)0, (byte)command[1]);
                break;

            case 6:
                visible = command[1] != 0;
                break;

            default:
                if(command[0] < 0)
                {
                    // Negative commands load a script numbered from 1, so -3 loads script 2 after
                    // putting the game in state 5.
                    int scriptIndex = Math.abs(command[0]) - 1;
                    game.changeState((byte)5);
                    game.loadScript(scriptIndex);
                    break;
                }
                changeState((byte)command[0]);
                break;
            }
        }
        catch(Exception e)
        {
            // Any exception is printed and swallowed; scriptStep keeps its incremented value.
            System.out.println("nextDemoAction error = " + e);
        }
    }

    /**
     * No per-tick work; all command handling happens in onAdvance.
     */
    final void onAction(int i)
    {
    }
}
