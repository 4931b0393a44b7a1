package unnamed;

/**
 * One slot of the engine's effect pool. The engine animates it in updateBattleLogic from
 * GameData.effectAnimations[animation][frame], column 1 being the frame's duration in ticks.
 */
public final class Effect {
    public boolean free;
    public boolean visible;
    public boolean enabled;
    public int animation;
    public int frame;
    public int ticks;
    /**
     * -1 loops forever, 0 does not animate, and a positive value plays that many loops, counted
     * down in loopsLeft, then frees the slot.
     */
    public int loopMode;
    public int loopsLeft;

    public final void start(int animation, int frame, int x, int y, int loops, int facing, int kind) {
        this.free = false;
        this.visible = true;
        this.enabled = true;
        this.animation = animation;
        this.frame = frame;
        this.ticks = GameData.effectAnimations[animation][frame][1];
        this.loopMode = loops;
        this.loopsLeft = loops;
    }
}
