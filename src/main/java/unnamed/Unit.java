/*
 * Runs a per-tick state machine for one game unit whose tables come from GameData by kind. spawn
 * sets kind, level, facing and position, then calls reset to restore state 0 with full hp. update
 * is called once per tick with a requested state. It forces state 6 the first time hp is at or
 * below 0, advances animation frames, moves the unit through applyMovement, and finally lets the
 * request replace the current state only on higher priority. setState restarts the frame and step
 * counters and refreshes the cached animId used for curve movement.
 */
package unnamed;

public final class Unit
extends Sprite
{
    public int maxEnergy = 100;
    public int level;
    public byte kind = -1;
    /**
     * X offsets per step for state 3 at level 3. stepIndex is clamped to 13, the last index, so
     * late steps add 0.
     */
    private byte[] stepTable = new byte[]{0, 0, 3, 5, 12, 15, 27, 20, 12, 8, 3, 3, 0, 0};
    public int moveDir;
    public byte facing;
    // A requested state only replaces the current one when its priority is higher
    private static byte[] priority = new byte[]{10, 1, 70, 70, 70, 80, 89, 86, 75};
    public int reloadTimer = 16;
    public int reloadTime;
    public int score = 0;
    public byte mode = 0;
    public byte modeTimer = 0;
    public int ammo;
    public int kills;
    public int hits;
    public int misses;
    public int energy = 0;
    public int armor = 0;
    public int rage = 0;
    public int luck = 0;
    private int frameTimer = -1;
    public int frameIndex = -1;
    /**
     * Counts ticks since the state began and indexes stepTable and damageCurves rows. setState
     * resets it to 0.
     */
    public int stepIndex = 0;
    public int startX;
    public int startY;
    public int hp;
    public int maxHp;
    public boolean done = false;
    public boolean attacking = false;
    public byte previousState = -1;
    public byte behavior = 0;
    public byte subType = -1;
    public boolean paused = false;
    public boolean inArena = false;
    public int turnCount;
    public int state;
    public int nextState;
    private byte animId = -1;
    /**
     * Turns facing 0 or 1 into +1 or -1 so curve offsets are mirrored. facing must be 0 or 1 when
     * the default movement branch runs.
     */
    private static byte[] facingSign = new byte[]{1, -1};

    /**
     * level must be set before reset, because reset chooses reloadTime from it. hp is copied from
     * maxHp, which spawn does not set.
     */
    public final void spawn(int kindIndex, int extra, int facingValue, int weapon, int x, int y) {
        this.posX = x;
        this.posY = y;
        this.level = GameData.levelIndex[kindIndex];
        this.kind = (byte)kindIndex;
        // Facing 0 walks with moveDir 2 (+X); any other value walks with moveDir 1 (-X).
        this.moveDir = facingValue == 0 ? 2 : 1;
        this.facing = (byte)facingValue;
        this.reset(0, x, y);
        this.behavior = (byte)weapon;
    }

    /**
     * Sets state directly instead of calling setState, so animId and the start position are not
     * refreshed. Because frameTimer is 0, the first update advances straight from frame 0 to frame
     * 1.
     */
    public final void reset(int flag, int x, int y) {
        this.state = 0;
        this.nextState = 0;
        this.frameIndex = 0;
        this.frameTimer = 0;
        this.stepIndex = 0;
        // Level-0 units get 50 and the others 16. reloadTimer starts equal to reloadTime, and
        // update relies on that equality to detect that the death step has not happened yet.
        this.reloadTimer = this.reloadTime = this.level == 0 ? 50 : 16;
        this.visible = true;
        this.previousState = 1;
        this.hp = this.maxHp;
        this.posX = x;
        this.posY = y;
        this.done = false;
        this.attacking = false;
        this.subType = -1;
        this.paused = false;
        this.inArena = false;
    }

    public final void update(int requestedState) {
        // This block runs once. After the decrement, reloadTimer no longer equals reloadTime, so
        // later ticks with hp <= 0 skip it. Both branches do the same thing: request state 6
        // unless the unit is already in it.
        if (this.hp <= 0 && this.reloadTimer == this.reloadTime) {
            if (this.kind < 6) {
                if (this.state != 6) {
                    requestedState = 6;
                }
            } else if (this.state != 6) {
                requestedState = 6;
            }
            --this.reloadTimer;
        }
        // Lets a level-0 unit leave state 0 for state 1 at once, even though priority[1] (1) is
        // below priority[0] (10) and the final check would refuse it.
        if (this.level == 0 && requestedState == 1 && this.state == 0) {
            this.setState(requestedState);
        }
        // Repeating a request for state 5 while in state 5 restarts it. The final check cannot do
        // this because it needs a strictly higher priority.
        if (requestedState == 5 && this.state == 5) {
            this.setState(requestedState);
        }
        block: {
            if (!this.paused) {
                // A frame with duration 3 counts down 3, 2, 1, 0 and then advances on the
                // following tick, loading the next frame's duration.
                if (this.frameTimer <= 0) {
                    ++this.frameIndex;
                    if (this.frameIndex >= GameData.npcAnimations[this.kind][this.state].length) {
                        // Animation finished: switch to the queued state
                        this.setState(this.nextState);
                        this.applyMovement();
                        ++this.stepIndex;
                        // Leaving the block here skips the decrement below, so the new state's
                        // first-frame timer stays whole.
                        break block;
                    }
                    this.frameTimer = GameData.npcAnimations[this.kind][this.state][this.frameIndex][1];
                }
                --this.frameTimer;
                // The byte cast wraps around: decrementing from -128 gives 127.
                this.modeTimer = (byte)(this.modeTimer - 1);
                this.applyMovement();
                ++this.stepIndex;
            }
        }
        // Only a strictly higher value wins, so states 2, 3 and 4, all at 70, cannot interrupt one
        // another here.
        if (priority[requestedState] > priority[this.state]) {
            this.setState(requestedState);
        }
    }

    private void setState(int newState) {
        this.state = newState;
        this.frameIndex = 0;
        this.stepIndex = 0;
        this.startX = this.posX;
        this.startY = this.posY;
        this.frameTimer = GameData.npcAnimations[this.kind][this.state][0][1];
        this.done = false;
        this.attacking = false;
        // Maps states 2..4 to subType 0..2; for example, state 3 gives 1. All other states give
        // -1.
        this.subType = this.state >= 2 && this.state <= 4 ? (byte)(this.state - 2) : -1;
        // Nine states per kind, so kind 1 in state 5 reads animTable[14], which is 0.
        this.animId = GameData.animTable[this.kind * 9 + this.state];
    }

    private void applyMovement() {
        switch (this.state) {
            case 1: {
                // Only the single codes 1, 2, 4 and 8 move the unit. Any other value leaves the
                // position unchanged.
                switch (this.moveDir) {
                    case 1: {
                        this.posX -= GameData.speeds[this.kind];
                        break;
                    }
                    case 2: {
                        this.posX += GameData.speeds[this.kind];
                        break;
                    }
                    case 4: {
                        // Vertical steps are one less than the speed, so kind 2 (speed 4) moves 3
                        // along Y.
                        this.posY -= GameData.speeds[this.kind] - 1;
                        break;
                    }
                    case 8: {
                        this.posY += GameData.speeds[this.kind] - 1;
                        break;
                    }
                }
                break;
            }
            case 2: 
            case 4: {
                // Only kind 7 lunges 15 units per tick in states 2 and 4. Facing values other than
                // 0 and 1 do not move it.
                if (this.kind != 7) break;
                switch (this.facing) {
                    case 0: {
                        this.posX += 15;
                        break;
                    }
                    case 1: {
                        this.posX -= 15;
                        break;
                    }
                }
                break;
            }
            case 3: {
                // Units of other levels behave like states 2 and 4. Level 3 instead follows
                // stepTable by stepIndex.
                if (this.level != 3) {
                    if (this.kind != 7) break;
                    switch (this.facing) {
                        case 0: {
                            this.posX += 15;
                            break;
                        }
                        case 1: {
                            this.posX -= 15;
                            break;
                        }
                    }
                    break;
                }
                if (this.stepIndex > 13) {
                    this.stepIndex = 13;
                }
                switch (this.facing) {
                    case 0: {
                        this.posX += this.stepTable[this.stepIndex];
                        break;
                    }
                    case 1: {
                        this.posX -= this.stepTable[this.stepIndex];
                        break;
                    }
                }
                break;
            }
            // State 7 never takes the curve-driven default branch.
            case 7: {
                break;
            }
            default: {
                // animId -1 means no curve. Otherwise the entry at stepIndex is mirrored by
                // facing: animId 1, step 2, facing 0 moves X by -10.
                if (this.animId == -1) break;
                int length = GameData.damageCurves[this.animId].length;
                this.posX += facingSign[this.facing] * (this.stepIndex >= length ? 0 : GameData.damageCurves[this.animId][this.stepIndex]);
            }
        }
    }
}
