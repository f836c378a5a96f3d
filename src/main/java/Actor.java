/*
 * Game entity whose position, velocity and collision box use 12-bit fixed point, where 4096 is one
 * screen pixel. update takes a time step dt. It wakes a waiting actor when the hero passes its
 * trigger x, moves it along a waypoint path through advance and setVelocity, fires spawn waves,
 * and resolves contact through findTarget and attackTarget. setState runs the life cycle: 0
 * waiting, 1 active, 2 spawning, 3 hit, 4 dying, 5 finished and -1 gone. It falls back when the
 * animation lacks the matching sequence. paint and paintShadow draw from the shared world's scroll
 * and view offsets, and shadow images are built once per width into the unit definition's cache.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Actor {

    /**
     * Level shared by every actor. setState, update and paint read its hero, scroll, flags and
     * actor lists, so it must be set before any actor is updated or drawn.
     */
    public static GameLevel world;
    public static Image iconSheet;
    public static Image flyerSheet;
    /**
     * Behaviour selector. Kind 2 strikes what it touches, 4 stops at walls, 10 cycles between
     * hidden and shown, 7, 8 and 9 change drawing, and kind 1 always gets a shadow.
     */
    public int kind;
    public int state;
    public int health;
    public int x;
    public int y;
    public int z;
    public int velX;
    public int velY;
    public int velZ;
    /**
     * Height offset used in place of y or z when the level has no shadows, for example by debris,
     * spawned actors and attack contact.
     */
    public int altY;
    /**
     * Hero x at which a state 0 actor wakes. Kind 8 also uses it to pick its overlay icon.
     */
    public int level;
    /**
     * Waypoints as flat x,y pairs in world units. The first pair is the start, and movement begins
     * toward the second.
     */
    public int[] path;
    public int pathIndex;
    /**
     * At the end of the path, 0 stops, 2 jumps back to the first point, and any other value walks
     * back to it and loops.
     */
    public int pathMode;
    /**
     * Time left until the next spawn wave, or for kind 10 its place in the hide-and-show cycle.
     */
    public int cooldown;
    public GameCore unitDef;
    public SpriteAnimation anim;
    // Row bit masks of the dithered elliptical shadow
    private static int[] shadowMask;
    private static int[] shadowPixels;

    /**
     * Health starts at the definition's maximum. A null definition leaves health at 0 and no
     * animation.
     */
    public Actor(int kind, GameCore unitDef) {
        this.kind = kind;
        this.unitDef = unitDef;
        if (unitDef != null) {
            this.health = unitDef.maxHealth;
            if (unitDef.anim != null) {
                this.anim = unitDef.anim.copy();
                this.anim.setSequence(0);
            }
        }
        this.setState(0);
    }

    /**
     * Sets state and animation sequence together. States 2 and 3 are undone when the sequence does
     * not match. State 4 may drop debris and goes straight to -1 without sequence 4. State 5 goes
     * on to -1 under flag 16.
     */
    public final void setState(int newState) {
        if (this.state != newState) {
            int oldState = this.state;
            this.state = newState;
            if (this.anim != null && newState != -1) {
                this.anim.setSequence(newState);
            }
            if (newState == 2) {
                // A sequenceId other than the one requested means the animation cannot play it, so
                // the call recurses back to oldState.
                if (this.anim == null || this.anim.sequenceId != 2) {
                    this.setState(oldState);
                    return;
                }
            } else if (newState == 3) {
                if (this.anim == null || this.anim.sequenceId != 3) {
                    this.setState(oldState);
                    return;
                }
            } else if (newState == 4) {
                if ((this.unitDef.flags & 8) != 0) {
                    Actor actor = new Actor(this.unitDef.alt != 0 ? 5 : 0, GameCore.unitDefs[this.unitDef.typeIndex]);
                    // On level 4 variant 4, definition 23 swaps its debris animation for the
                    // shared explosion.
                    if (world.level == 4 && world.variant == 4 && this.unitDef == GameCore.unitDefs[23]) {
                        actor.anim = LevelActor.explosion.copy();
                    }
                    // Debris starts at the horizontal centre of this box, on its bottom edge.
                    actor.x = this.x + this.unitDef.boxLeft + (this.unitDef.boxRight - this.unitDef.boxLeft >> 1);
                    actor.y = this.y + this.unitDef.boxBottom;
                    actor.z = this.z;
                    // With shadows, the debris y is replaced by one pixel lower than this actor's
                    // y. Otherwise it is lifted one pixel on altY.
                    if (world.hasShadows) {
                        actor.y = this.y + 4096;
                    } else {
                        actor.altY = this.altY + 4096;
                    }
                    actor.setState(4);
                    world.addActor(actor);
                }
                if (this.anim == null || this.anim.sequenceId != 4) {
                    this.setState(-1);
                    return;
                }
            } else if (newState == 5 && (this.unitDef.flags & 16) != 0) {
                this.setState(-1);
            }
        }
    }

    public void spawnWave() {
        // pathOffsets is cut into spawnCount equal chunks of stride ints, each relative to this
        // actor. The first pair of a chunk places a spawn, and when stride exceeds 2 the whole
        // chunk becomes its path. For example, 12 offsets and 3 spawns give stride 4, so each
        // spawn starts at its first pair and walks to its second.
        int stride = this.unitDef.pathOffsets.length / this.unitDef.spawnCount;
        for (int i = 0; i < this.unitDef.spawnCount; ++i) {
            Actor actor = new Actor(this.unitDef.spawnKind, GameCore.unitDefs[this.unitDef.spawnDef]);
            if (world.hasShadows) {
                actor.z = this.z + this.unitDef.spawnOffset;
            } else {
                actor.altY = this.altY + this.unitDef.spawnOffset;
            }
            actor.x = this.x + this.unitDef.pathOffsets[i * stride];
            actor.y = this.y + this.unitDef.pathOffsets[i * stride + 1];
            if (stride > 2) {
                actor.path = new int[stride];
                for (int j = 0; j < stride; j += 2) {
                    actor.path[j] = this.x + this.unitDef.pathOffsets[i * stride + j];
                    actor.path[j + 1] = this.y + this.unitDef.pathOffsets[i * stride + 1 + j];
                }
            } else {
                // Without a path of its own the spawn heads for the hero
                actor.path = new int[]{
                    actor.x,
                    actor.y,
                    world.hero.x + world.hero.unitDef.boxRight,
                    world.hero.y + world.hero.unitDef.boxTop + (world.hero.unitDef.boxBottom - world.hero.unitDef.boxTop >> 1)
                };
            }
            // Mode 0 makes the spawn stop at the path end, where flags 2 or 4 decide whether it
            // dies or finishes.
            actor.pathMode = 0;
            actor.setState(1);
            world.addActor(actor);
        }
    }

    public void update(int dt) {
        if (this.state == 0) {
            // MAX_VALUE keeps a waiting kind 10 both undrawn and uncollidable until it wakes.
            this.cooldown = Integer.MAX_VALUE;
            // Wake up once the hero reaches the trigger position
            if (world.hero.x >= this.level) {
                // A spawner wakes with cooldown 0, so its first wave fires as soon as the hero is
                // in range. Kind 10 starts at maxRange, the start of its shown phase.
                if (this.unitDef.spawnKind > 0) {
                    this.cooldown = 0;
                } else if (this.kind == 10) {
                    this.cooldown = this.unitDef.maxRange;
                }
                // No return follows, so a woken actor already moves in this same call.
                this.setState(1);
            }
        }
        if (this.state == 1 || this.state == 2) {
            // Only kinds 2 and 4 test walls while moving, and only in levels without shadows.
            boolean blocked = this.advance(dt, !world.hasShadows && (this.kind == 2 || this.kind == 4));
            if (this.state == 2) {
                if (!this.anim.active) {
                    this.setState(1);
                }
            } else if (this.unitDef.spawnKind > 0) {
                // A wave needs the hero within attackRange horizontally and this actor right of
                // the scroll edge. It also needs the hero to its left, unless the actor has no
                // path.
                if (Math.abs(world.hero.x - this.x) <= this.unitDef.attackRange && this.x > world.scroll && (world.hero.x < this.x || this.path == null)) {
                    this.cooldown -= dt;
                    if (this.cooldown <= 0) {
                        this.spawnWave();
                        this.setState(2);
                        // The next wave waits a random time between minRange and maxRange.
                        this.cooldown = RandomUtil.randomBetween(this.unitDef.minRange, this.unitDef.maxRange);
                    }
                }
            } else if (this.kind == 10) {
                this.cooldown -= dt;
                if (this.cooldown <= 0) {
                    // Kind 10 cycles over minRange plus maxRange: hidden while cooldown exceeds
                    // maxRange, shown for the rest. For example, 1000 and 2000 give 1000 hidden,
                    // then 2000 shown.
                    this.cooldown = this.unitDef.minRange + this.unitDef.maxRange;
                }
            }
            // Kind 2 strikes the first actor it touches unless the boss takes the hit itself. If
            // it hits a wall with nothing to strike, it goes to state 4, as kind 4 does.
            if (this.kind == 2) {
                Actor actor;
                if ((actor = this.findTarget(world.nearActors, world.nearCount)) != null && actor.health > 0) {
                    if (world.specialActor == null || !world.specialActor.handleCollision(this, actor)) {
                        this.attackTarget(actor, true);
                    }
                } else if (blocked) {
                    this.setState(4);
                }
            } else if (this.kind == 4) {
                if (blocked) {
                    this.setState(4);
                }
            }
        } else if (this.state == 3) {
            if (!this.anim.active) {
                this.setState(1);
                return;
            }
        } else if (this.state == 4) {
            if (!this.anim.active) {
                this.setState(5);
            }
        }
    }

    // Moves along the path; returns true when a wall was hit
    public final boolean advance(int dt, boolean checkWalls) {
        boolean blocked = false;
        if (this.path != null) {
            // The first call, with no velocity, treats path[0..1] as the start and heads for the
            // second pair.
            if (this.velX == 0 && this.velY == 0 && this.pathIndex == 0) {
                this.pathIndex = 2;
                this.setVelocity(this.x, this.y, this.path[this.pathIndex], this.path[this.pathIndex + 1]);
                // Movement is velocity times dt shifted down 12 bits, so velocities carry 12 extra
                // fraction bits.
                this.x += this.velX * dt >> 12;
                this.y += this.velY * dt >> 12;
            } else {
                if (checkWalls) {
                    // Blocked means the clearance is shorter than this step. A blocked x step
                    // skips the y test.
                    int stepX = this.velX * dt >> 12;
                    if (this.velX > 0) {
                        blocked = this.clearanceAlong(world.walls, world.wallsByLeft, 1, stepX) < stepX;
                    } else if (this.velX < 0) {
                        blocked = this.clearanceAlong(world.walls, world.wallsByRight, 0, -stepX) < -stepX;
                    }
                    if (!blocked) {
                        int stepY = this.velY * dt >> 12;
                        if (this.velY > 0) {
                            blocked = this.clearanceAlong(world.walls, world.wallsByTop, 3, stepY) < stepY;
                        } else if (this.velY < 0) {
                            blocked = this.clearanceAlong(world.walls, world.wallsByBottom, 2, -stepY) < -stepY;
                        }
                    }
                }
                this.x += this.velX * dt >> 12;
                this.y += this.velY * dt >> 12;
                int targetX = this.path[this.pathIndex];
                int targetY = this.path[this.pathIndex + 1];
                // Overshooting a waypoint, or having no speed on an axis, snaps that axis onto it
                // so the equality test below can succeed.
                if (this.velX > 0 && this.x > targetX || this.velX < 0 && this.x < targetX || this.velX == 0) {
                    this.x = targetX;
                }
                if (this.velY > 0 && this.y > targetY || this.velY < 0 && this.y < targetY || this.velY == 0) {
                    this.y = targetY;
                }
                if (this.x == targetX && this.y == targetY) {
                    boolean keepMoving = true;
                    // The index wraps to 0 after the last pair, which marks the end of one pass.
                    this.pathIndex = (this.pathIndex + 2) % this.path.length;
                    if (this.pathIndex == 0) {
                        if (this.pathMode == 0) {
                            keepMoving = false;
                            if ((this.unitDef.flags & 2) != 0) {
                                this.setState(4);
                            } else if ((this.unitDef.flags & 4) != 0) {
                                this.setState(5);
                            } else {
                                // Without flags 2 or 4, the actor just stops and keeps its state,
                                // since advance ignores a null path.
                                this.path = null;
                            }
                            this.velZ = 0;
                            this.velY = 0;
                            this.velX = 0;
                        } else if (this.pathMode == 2) {
                            this.x = this.path[this.pathIndex];
                            this.y = this.path[this.pathIndex + 1];
                        }
                    }
                    if (keepMoving) {
                        this.setVelocity(this.x, this.y, this.path[this.pathIndex], this.path[this.pathIndex + 1]);
                    }
                }
            }
        }
        return blocked;
    }

    // Points the velocity at (toX, toY) with the unit's speed
    public final void setVelocity(int fromX, int fromY, int toX, int toY) {
        long dx = toX - fromX;
        long dy = toY - fromY;
        if (dx != 0L && dy != 0L) {
            // When both axes change, each component is the delta divided by the whole-number
            // length dist>>12, then multiplied by speed. A length of 0 stops the actor.
            long dist = RandomUtil.sqrtFixed(dx * dx + dy * dy >> 12, 12);
            int length;
            if ((length = (int) (dist >> 12)) > 0) {
                this.velX = (int) (dx / length * (long) this.unitDef.speed);
                this.velY = (int) (dy / length * (long) this.unitDef.speed);
            } else {
                this.velY = 0;
                this.velX = 0;
            }
        } else if (dx != 0L && dy == 0L) {
            // A single-axis move sets only that component, to speed shifted up 12 bits, and leaves
            // the other as it was.
            this.velX = (dx > 0L ? this.unitDef.speed : -this.unitDef.speed) << 12;
        } else if (dx == 0L && dy != 0L) {
            this.velY = (dy > 0L ? this.unitDef.speed : -this.unitDef.speed) << 12;
        } else {
            this.velY = 0;
            this.velX = 0;
        }
    }

    /**
     * Applies this actor's hit to actor, parks this actor one pixel lower on it, and settles both
     * states. A kill pays the hero.
     */
    public final void attackTarget(Actor actor, boolean withDamage) {
        if (withDamage) {
            // Damage counts in thousands of health, and health is floored at 0.
            actor.health = Math.max(0, actor.health - this.unitDef.damage * 1000);
        }
        if (world.hasShadows) {
            this.y = actor.y + 4096;
        } else {
            this.altY = actor.altY + 4096;
        }
        // A surviving target makes this actor die with state 4, and plays the target's state 3 if
        // damage was dealt. A kill ends this actor with state 5 and starts the target's state 4.
        if (actor.health > 0) {
            this.setState(4);
            if (withDamage) {
                actor.setState(3);
                return;
            }
        } else {
            this.setState(5);
            actor.setState(4);
            int oldCoins = world.hero.coins;
            int reward = actor.unitDef.reward;
            if (world.level == 4) {
                // Rewards are doubled on level 4.
                reward <<= 1;
            }
            world.hero.coins += reward;
            // Extra life for every 1000 points
            if (world.hero.health > 0 && world.hero.coins / 1000 != oldCoins / 1000) {
                // For example, 980 coins plus 50 gives 1030, which crosses 1000 and adds one life,
                // capped at 9. A hero with no health gains none.
                world.hero.lives = Math.min(world.hero.lives + 1, 9);
            }
        }
    }

    /**
     * Inclusive world-space test of the given rectangle against this actor's box.
     */
    public final boolean overlapsRect(int left, int top, int right, int bottom) {
        return right >= this.x + this.unitDef.boxLeft && bottom >= this.y + this.unitDef.boxTop && left <= this.x + this.unitDef.boxRight && top <= this.y + this.unitDef.boxBottom;
    }

    public final boolean collidesWith(Actor actor) {
        boolean hit = false;
        // Skips itself, actors that are gone or finished, dying actors other than kind 5, and kind
        // 10 while hidden.
        if (actor != this && actor.state != -1 && actor.state != 5 && (actor.state != 4 || actor.kind == 5) && (actor.kind != 10 || actor.cooldown <= actor.unitDef.maxRange)) {
            hit = this.overlapsRect(actor.x + actor.unitDef.boxLeft, actor.y + actor.unitDef.boxTop, actor.x + actor.unitDef.boxRight, actor.y + actor.unitDef.boxBottom);
        }
        if (world.hasShadows && hit) {
            // Depth bands must also meet. This works as an interval overlap test when zMin holds
            // the larger bound of each pair.
            hit = actor.z + actor.unitDef.zMin >= this.z + this.unitDef.zMax && actor.z + actor.unitDef.zMax <= this.z + this.unitDef.zMin;
        }
        return hit;
    }

    /**
     * Returns the first of the first count actors that collidesWith accepts, so array order
     * decides between several touches.
     */
    public final Actor findTarget(Actor[] actors, int count) {
        for (int i = 0; i < count; ++i) {
            Actor actor = actors[i];
            if (this.collidesWith(actor)) {
                return actor;
            }
        }
        return null;
    }

    /**
     * rects holds left, top, right, bottom quads. Returns true on the first one that overlaps.
     */
    public final boolean overlapsAny(int[] rects) {
        for (int i = 0; i < rects.length; ) {
            if (!this.overlapsRect(rects[i++], rects[i++], rects[i++], rects[i++])) {
                continue;
            }
            return true;
        }
        return false;
    }

    // Distance (at most dist) that can be moved in direction dir before touching a rect;
    // order holds the rect indices sorted for that direction
    public final int clearanceAlong(int[] rects, short[] order, int dir, int dist) {
        // rects holds left, top, right, bottom quads. dir is 0 left, 1 right, 2 up, 3 down, and
        // order lists rects nearest first in that direction.
        int left = this.x + this.unitDef.boxLeft;
        int right = this.x + this.unitDef.boxRight;
        int top = this.y + this.unitDef.boxTop;
        int bottom = this.y + this.unitDef.boxBottom;
        if (dir == 0) {
            int idx = 0;
            // Skips rects not wholly on the far side. There is no bound check, so order must hold
            // a rect past every reachable position.
            while (left < rects[(order[idx] << 2) + 2]) {
                ++idx;
            }
            int rectTop;
            int rectBottom;
            int gap;
            do {
                int base = order[idx++] << 2;
                int rectRight = rects[base + 2];
                rectTop = rects[base + 1];
                rectBottom = rects[base + 3];
                // A gap of dist or more ends the search, since later rects lie farther away.
                if ((gap = left - rectRight) >= dist) {
                    return dist;
                }
            } while (bottom < rectTop || top > rectBottom);
            // The first rect sharing rows stops the move one pixel short. For example, left 100,
            // rect right 90 and dist 20 give 9 pixels.
            return Math.max(0, Math.min(gap - 4096, dist));
        } else if (dir == 1) {
            int idx = 0;
            while (right > rects[order[idx] << 2]) {
                ++idx;
            }
            int rectTop;
            int rectBottom;
            int gap;
            do {
                int base = order[idx++] << 2;
                int rectLeft = rects[base];
                rectTop = rects[base + 1];
                rectBottom = rects[base + 3];
                if ((gap = rectLeft - right) >= dist) {
                    return dist;
                }
            } while (bottom < rectTop || top > rectBottom);
            return Math.max(0, Math.min(gap - 4096, dist));
        } else if (dir == 2) {
            int idx = 0;
            while (top < rects[(order[idx] << 2) + 3]) {
                ++idx;
            }
            int rectLeft;
            int rectRight;
            int gap;
            do {
                int base = order[idx++] << 2;
                rectLeft = rects[base];
                rectRight = rects[base + 2];
                if ((gap = top - rects[base + 3]) >= dist) {
                    return dist;
                }
            } while (right < rectLeft || left > rectRight);
            return Math.max(0, Math.min(gap - 4096, dist));
        } else if (dir == 3) {
            int idx = 0;
            while (bottom > rects[(order[idx] << 2) + 1]) {
                ++idx;
            }
            int rectLeft;
            int rectRight;
            int gap;
            do {
                int base = order[idx++] << 2;
                rectLeft = rects[base];
                rectRight = rects[base + 2];
                int rectTop = rects[base + 1];
                if ((gap = rectTop - bottom) >= dist) {
                    return dist;
                }
            } while (right < rectLeft || left > rectRight);
            return Math.max(0, Math.min(gap - 4096, dist));
        }
        // Any other dir leaves the full distance free.
        return dist;
    }

    public void paint(Graphics graphics) {
        if (this.kind == 9) {
            return;
        }
        // Kind 10 draws only in its shown phase. On level 3 it starts 128 time units earlier to
        // grow in.
        if (this.kind == 10) {
            if (world.level == 3) {
                if (this.cooldown > this.unitDef.maxRange + 128) {
                    return;
                }
            } else if (this.cooldown > this.unitDef.maxRange) {
                return;
            }
        }
        int screenX = this.x - world.scroll >> 12;
        // Drawn at BOTTOM|HCENTER, this point is the sprite's foot, and z lifts it.
        int screenY = (this.y - this.z >> 12) - world.viewY + 1;
        if (this.unitDef.anim != null) {
            if (this.kind == 10 && world.level == 3) {
                // Grows into view while the cooldown runs down
                int elapsed = this.unitDef.maxRange + 128 - this.cooldown;
                // Rows come from the bottom clipHeight of the frame, never taller than y in
                // pixels, and are revealed top first. For example, elapsed 64 with clipHeight 40
                // shows 20 rows.
                int clipHeight = Math.min(this.anim.srcHeight, this.y >> 12);
                int visible = elapsed >= 128 ? clipHeight : clipHeight * elapsed >> 7;
                if (visible > 0) {
                    GameCanvas.drawRegion(graphics, this.anim.image, this.anim.srcX, this.anim.srcHeight - clipHeight, this.anim.srcWidth, visible, screenX, screenY - clipHeight, Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                this.anim.draw(graphics, screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER);
            }
        } else if (this.unitDef.sheet != null) {
            GameCanvas.drawRegion(graphics, this.unitDef.sheet, this.unitDef.srcX, this.unitDef.srcY, this.unitDef.srcW, this.unitDef.srcH, screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (this.kind == 8) {
            // Kind 8 cycles a 16-pixel cell by elapsed time and overlays, two pixels higher, the
            // 12-pixel icon chosen by level.
            GameCanvas.drawRegion(graphics, iconSheet, GameCanvas.getElapsed() % 386 >> 7 << 4, 0, 16, 16, screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER);
            GameCanvas.drawRegion(graphics, iconSheet, 48 + 12 * this.level, 0, 12, 12, screenX, screenY - 2, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (this.kind == 7) {
            int frame = GameCanvas.getElapsed() % 1200 / 150;
            // Eight frames of 150 units: frames 0..3 draw cells 0..3, and frames 4..7 draw cells
            // 2, 1, 0, 3 mirrored.
            GameCanvas.drawRegionTransformed(graphics, flyerSheet, (frame < 4 ? frame : 6 - frame & 3) * 29, 0, 29, 21, frame < 4 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR, screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Draws a dithered ellipse under the box that shrinks as z grows, moved down by offsetY.
     */
    public void paintShadow(Graphics graphics, int offsetY) {
        // Kind 1 always gets a shadow. Others skip it for kinds 0, 9 and 10, while dying or
        // finished, or with a zero-width box.
        if (this.kind != 1 && (this.kind == 0 || this.kind == 9 || this.kind == 10 || this.state == 4 || this.state == 5 || this.unitDef.boxLeft == this.unitDef.boxRight)) {
            return;
        }
        int width = this.unitDef.boxRight - this.unitDef.boxLeft + 1 >> 12;
        int height = this.unitDef.boxBottom - this.unitDef.boxTop + 1 >> 12;
        // The shadow shrinks as the actor rises
        int scale = 32 - (this.z >> 13);
        // Width is clamped to 4..31 and height to 3..15, and each is then made odd so the shape
        // has a centre pixel. For example, width 20 at a z of 8 pixels gives scale 28 and width
        // 17.
        int shadowW = Math.min(31, Math.max(4, width * scale >> 5));
        shadowW += 1 - (shadowW & 1);
        int shadowH = Math.min(15, Math.max(3, height * scale >> 5));
        shadowH += 1 - (shadowH & 1);
        // The shadow is centred horizontally on the box and vertically within its height.
        int drawX = (this.x + this.unitDef.boxLeft - world.scroll >> 12) + (width - shadowW >> 1);
        int drawY = (this.y + this.unitDef.boxTop >> 12) + (height - shadowH + 1 >> 1) - world.viewY;
        // Built images are cached by width in the definition and reused on later frames.
        if (this.unitDef.scaledImages[shadowW] == null) {
            // These 16.16 steps stretch half the width over 16 mask bits and half the height over
            // the 8 mask rows.
            int stepX = 0x200000 / shadowW;
            int stepY = 0x100000 / shadowH;
            // Opaque black in ARGB.
            int color = -16777216;
            int rowPos = 0;
            for (int row = 0; row <= shadowH >> 1; ++row, rowPos += stepY) {
                int mask = shadowMask[rowPos >> 16];
                // Columns read mask bits from 31 downward, starting at the image's left edge.
                int colPos = 2031616;
                for (int col = 0; col <= shadowW >> 1; ++col) {
                    int pixel = (mask & 1 << (colPos >> 16)) != 0 ? color : 0;
                    // Checkerboard dither
                    if ((col & 1) != (row & 1)) {
                        pixel = 0;
                    }
                    // Each sample is written into all four quadrants. With odd sizes, both halves
                    // write the centre row and column, so every pixel of the image is set.
                    shadowPixels[col + row * shadowW] = pixel;
                    shadowPixels[shadowW - col - 1 + row * shadowW] = pixel;
                    shadowPixels[col + (shadowH - row - 1) * shadowW] = pixel;
                    shadowPixels[shadowW - col - 1 + (shadowH - row - 1) * shadowW] = pixel;
                    colPos -= stepX;
                }
            }
            // With processAlpha set, the cleared pixels stay transparent.
            this.unitDef.scaledImages[shadowW] = Image.createRGBImage(shadowPixels, shadowW, shadowH, true);
        }
        graphics.drawImage(this.unitDef.scaledImages[shadowW], drawX, drawY + offsetY, Graphics.TOP | Graphics.LEFT);
    }

    static {
        int[] masks = new int[8];
        masks[0] = 67108800;
        masks[1] = 268435440;
        masks[2] = 1073741820;
        masks[3] = 2147483646;
        // Rows 4 to 7 have every bit set.
        masks[4] = -1;
        masks[5] = -1;
        masks[6] = -1;
        masks[7] = -1;
        shadowMask = masks;
        // 512 ints cover the largest 31 by 15 shadow, which needs 465 pixels.
        shadowPixels = new int[512];
    }
}
