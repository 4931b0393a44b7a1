package unnamed;

/**
 * The base of Unit: position, visibility and the boxes the engine sets in updateSpriteBounds.
 */
public class Sprite {
    public int posX;
    public int posY;
    public boolean visible;
    public int bodyLeft;
    public int bodyRight;
    public int bodyTop;
    public int bodyBottom;
    public int attackLeft;
    public int attackRight;
    public int attackTop;
    public int attackBottom;
    public boolean hasAttackBox;
    public boolean hasBodyBox;
    public int damage;
    public boolean onScreen;
}
