/*
 * An Actor placed from one of three spawn tables by its kind: trigger areas with a damage value,
 * box actors in sprite set 4 with velX 4, and traps in sprite set 9. update only steps the
 * animation, and only kind 2 supplies its own box.
 */
package act_02;

public final class Pickup extends Actor
{

    private byte kind;
    boolean visited[];
    short damage;

    /**
     * row is the table row and type the kind. Only kinds 2, 3 and 6 read table data.
     */
    Pickup(int row, int type)
    {
        kind = (byte)type;
        short data[] = null;
        switch(kind)
        {
        case 2:
            // Kind 2 takes its box size and damage from the row, not from an animation.
            data = ResourceLoader.triggerSpawns[row];
            boxWidth = data[2];
            boxHeight = data[3];
            damage = data[4];
            break;

        case 3:
            data = ResourceLoader.boxSpawns[row];
            spriteSet = 4;
            animId = (byte)data[2];
            posX = data[0];
            posY = data[1];
            boxWidth = ResourceLoader.boxSizes[spriteSet][animId << 1];
            boxHeight = ResourceLoader.boxSizes[spriteSet][(animId << 1) + 1];
            velX = 4;
            visible = true;
            break;

        case 6:
            data = ResourceLoader.trapSpawns[row];
            extraState = (byte)row;
            // visited is indexed by row, so kind 6 needs a row below 8.
            visited = new boolean[8];
            spriteSet = 9;
            animId = 0;
            boxWidth = ResourceLoader.boxSizes[spriteSet][animId << 1];
            boxHeight = ResourceLoader.boxSizes[spriteSet][(animId << 1) + 1];
            visited[row] = false;
            break;

        case 4:
        case 5:
        default:
            break;
        }
        if(data != null)
        {
            posX = data[0];
            posY = data[1];
        }
        inUse = true;
    }

    public final void update()
    {
        stepFrame();
    }

    public final int[] getBox()
    {
        switch(kind)
        {
        case 2:
        {
            // The trigger box has posX, posY as its top-left corner, unlike the feet-anchored
            // character boxes.
            int box[] = {
                posX, posY, boxWidth, boxHeight
            };
            return box;
        }

        case 5:
        default:
            return super.getBox();
        }
    }
}
