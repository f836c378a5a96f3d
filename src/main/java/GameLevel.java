/*
 * Holds one playable level and its current world. loadLevel reads the tile sheet from "/t" and a
 * resource table and unit templates from "/l". loadWorld then reads a world's tile layers, wall
 * and blocker boxes and actors from "/lm"; it reads this.level, so it must follow loadLevel.
 * update advances the horizontal scroll from speed, steps each actor, drops actors that fall
 * behind the left margin, rebuilds the visible and collidable lists and sorts the visible actors
 * by altY. paint draws the layers stacked top to bottom, then shadows and actors in that order,
 * and in level 3 random streaks; unload releases what either loader built, depending on its two
 * flags.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevel 
{
    /**
     * level is the number loadLevel was given and is 0 after a full unload. variant is the world
     * number: loadWorld sets it only as its last step, and a level reset sets it back to 0.
     */
    public int level, variant;

    /**
     * Left edge of the view in world units with 12 fractional bits; once update has run, it is
     * never above worldWFixed - screenWFixed.
     */
    public int scroll;

    /**
     * Per-world scroll rate; each update adds speed * deltaTime to scrollPos.
     */
    public int speed;

    /**
     * Cleared at the start of each update that gets past the state-5 check, and set again only
     * while scroll is below the right limit.
     */
    public boolean scrolling;

    /**
     * Read from level data. When true, altY carries a value in its top four bits, and paint draws
     * a shadow pass under all actors.
     */
    public boolean hasShadows;

    public int screenW;

    public int screenH;

    /**
     * screenW in the same 12-bit fixed point as scroll and actor x.
     */
    public int screenWFixed;

    public int originYFixed;

    /**
     * World size in pixels, read per world; clampCamera keeps the view inside it.
     */
    public int worldW;

    public int worldH;

    public int worldWFixed;

    public int worldHFixed;

    /**
     * viewX and viewY are the top-left corner of the view in pixels, as computed by clampCamera.
     */
    public int viewX;

    public int viewY;

    /**
     * Decoded from this level's block in "/t"; every layer built by loadWorld draws from it.
     */
    public Image tileSheet;

    /**
     * Tile layers of the current world, which paint draws one below the other.
     */
    public TileMap[] layers;

    /**
     * Scroll accumulator that is not capped; scroll is derived from it, and clampCamera positions
     * every layer from scrollPos rather than from scroll.
     */
    public long scrollPos;

    /**
     * Four fixed-point ints per record. loadWorld fills record 0 with constants and reads the rest
     * from world data.
     */
    public int[] walls;

    /**
     * Four fixed-point ints per record, read straight from world data with no preset record.
     */
    public int[] blockers;

    /**
     * Record indices of walls built by sortIndices: by left is column 0 ascending, by right is
     * column 2 descending, by top is column 1 ascending, and by bottom is column 3 descending.
     */
    public short[] wallsByLeft;
    
    public short[] wallsByRight;
    
    public short[] wallsByTop;
    
    public short[] wallsByBottom;

    /**
     * A single instance for the life of this object; loadWorld binds it to a template instead of
     * creating a new hero.
     */
    public Player2 hero;

    /**
     * The type-6 actor of the current world; in level 1 variant 4, its three targets gate the
     * scroll stops.
     */
    public LevelActor specialActor;

    /**
     * Live actors in load order, with spare slots for addActor; removeActor keeps the order.
     */
    public Actor[] actors;

    /**
     * Copy of collidableActors, refreshed each update.
     */
    public Actor[] nearActors;

    /**
     * Visible actors whose kind is not 0 and whose template's boxLeft and boxRight differ.
     */
    public Actor[] collidableActors;

    /**
     * Actors to paint, sorted by altY in each update.
     */
    public Actor[] visibleActors;

    /**
     * Created only for level 4 world 4; holds a separate copy of each ordinary actor at its load
     * position.
     */
    public Actor[] cloneActors;

    public int actorCount, nearCount, collidableCount, visibleCount, cloneCount;

    /**
     * 512 random positions in screen pixels, with sizes; only the level-3 streak effect in paint
     * reads them.
     */
    public short[] starX;

    public short[] starY;

    public short[] starSize;

    /**
     * paint draws one streak batch per colour.
     */
    public final int[] starColors = {0xFFFFFF, 0xB0B0B0, 0x808080};

    public GameLevel(int width, int height) 
    {
        this.starX = new short[512];
        this.starY = new short[512];
        this.starSize = new short[512];
        this.screenW = width;
        this.screenH = height;
        // Example: a width of 240 becomes 983040.
        this.screenWFixed = width << 12;
        this.originYFixed <<= 12;
        this.hero = new Player2();
        // The positions are based on the screen size given here and are never recomputed, so the
        // streaks stay in screen coordinates whatever the scroll.
        for (int i = 0; i < 512; i++) 
        {
            this.starX[i] = (short) RandomUtil.randomBetween(0, this.screenW);
            this.starY[i] = (short) RandomUtil.randomBetween(0, this.screenH);
            this.starSize[i] = (short) RandomUtil.randomBetween(6, 15);
        }
    }

    /**
     * Appends after the last live actor; capacity is whatever loadWorld allocated.
     */
    public final void addActor(Actor actor) 
    {
        this.actors[this.actorCount++] = actor;
    }

    /**
     * Pauses the actor's animation, then shifts every later actor down one slot to keep load
     * order, and clears the freed tail slot. Example: with 5 actors and index 1, slots 2 to 4 move
     * to 1 to 3, and slot 4 becomes null.
     */
    public final void removeActor(int index) 
    {
        Actor actor;
        if ((actor = this.actors[index]).anim != null) 
        {
            actor.anim.pause();
        }
        System.arraycopy(this.actors, index + 1, this.actors, index, this.actorCount - index - 1);
        this.actors[--this.actorCount] = null;
    }

    /**
     * Drops both world and level data first, so loadWorld must be called again afterwards.
     */
    public final void loadLevel(int levelNo, int variantNo) throws IOException 
    {
        this.unload(true, true);
        DataInputStream dataStream = new DataInputStream(this.getClass().getResourceAsStream("/t"));
        int i = 1, size = dataStream.readInt();
        // "/t" is a run of blocks, each preceded by an int size. Blocks before levelNo are
        // skipped, and the loop stops before reading the next size. If levelNo < 1 nothing is read
        // and tileSheet is left as it was.
        for (; i <= levelNo; i++, size = dataStream.readInt()) 
        {
            if (i == levelNo) 
            {
                byte[] data = new byte[size];
                dataStream.readFully(data);
                this.tileSheet = Image.createImage(data, 0, data.length);
                break;
            } 
            else 
            {
                dataStream.skipBytes(size);
            }
        }
        dataStream.close();
        System.gc();
        dataStream = new DataInputStream(this.getClass().getResourceAsStream("/l"));
        i = 1;
        size = dataStream.readInt();
        // Level 4 skips nothing and so reads the first block of "/l"; other levels skip levelNo -
        // 1 size-prefixed blocks.
        while (i < levelNo && levelNo != 4) 
        {
            i++;
            dataStream.skipBytes(size);
            size = dataStream.readInt();
        }
        this.hasShadows = dataStream.readBoolean();
        // Each resource entry is a format byte, an int size and then the payload. Entries not
        // chosen below are skipped and stay null in the array.
        Object[] resources = new Object[dataStream.readUnsignedByte()];
        for (i = 0; i < resources.length; i++) 
        {
            int format = dataStream.readUnsignedByte();
            size = dataStream.readInt();
            boolean shouldLoad = false;
            // The entries loaded depend on level and variant. For example, level 1 variant 4 loads
            // indices 0-3 and 12-19 only, and a variant above 4 matches no clause and loads
            // nothing.
            if (levelNo == 1) 
            {
                shouldLoad = variantNo <= 3 && i <= 8 || variantNo == 4 && (i <= 3 || i >= 12 && i <= 19);
            } 
            else if (levelNo == 2) 
            {
                shouldLoad = variantNo <= 3 && i <= 11 || variantNo == 4 && (i <= 5 || i >= 8);
            } 
            else if (levelNo == 3) 
            {
                shouldLoad = variantNo <= 3 && i <= 11 || variantNo == 4 && (i <= 10 || i >= 12);
            } 
            else 
            {
                shouldLoad = variantNo <= 3 && i <= 11 || variantNo == 4 && (i <= 3 || i >= 9 && i <= 11 || i >= 20 && i <= 21);
            }
            if (shouldLoad) 
            {
                if (format == 0) 
                {
                    byte[] data = new byte[size];
                    dataStream.readFully(data);
                    resources[i] = Image.createImage(data, 0, data.length);
                } 
                else if (format == 1) 
                {
                    // The size read above is not used here: SpriteAnimation.load parses straight
                    // from the stream, so it must consume exactly this entry's payload. Only the
                    // first animation it returns is kept.
                    resources[i] = SpriteAnimation.load(dataStream)[0];
                }
            } 
            else 
            {
                dataStream.skipBytes(size);
            }
        }
        // The templates sit in a static array, so they survive loadWorld calls and are shared by
        // every actor built from them.
        GameCore.unitDefs = new GameCore[dataStream.readUnsignedByte()];
        for (i = 0; i < GameCore.unitDefs.length; i++) 
        {
            GameCore template = new GameCore();
            GameCore.unitDefs[i] = template;
            template.reward = dataStream.readInt();
            // Distances and sizes are shifted into 12-bit fixed point; speed, damage and the range
            // pair stay as read.
            template.attackRange = dataStream.readUnsignedShort() << 12;
            template.speed = dataStream.readUnsignedShort();
            template.damage = dataStream.readUnsignedShort();
            template.flags = dataStream.readInt();
            template.spawnCount = dataStream.readUnsignedByte();
            template.spawnKind = dataStream.readUnsignedByte();
            template.spawnDef = dataStream.readUnsignedByte();
            template.typeIndex = dataStream.readUnsignedByte();
            template.maxHealth = dataStream.readUnsignedShort() << 12;
            template.minRange = dataStream.readUnsignedShort();
            template.maxRange = dataStream.readUnsignedShort();
            template.alt = dataStream.readUnsignedByte();
            int offsetCount;
            if ((offsetCount = dataStream.readUnsignedByte()) > 0) 
            {
                // offsetCount counts x,y pairs, so the array holds twice as many ints.
                template.pathOffsets = new int[offsetCount << 1];
                for (int j = 0; j < template.pathOffsets.length; j++) 
                {
                    template.pathOffsets[j] = dataStream.readShort() << 12;
                }
            }
            template.spawnOffset = dataStream.readShort() << 12;
            int frameType;
            // Type 0 takes a source rectangle from a loaded image, and type 1 takes a copy of a
            // loaded animation. If that resource was skipped for this variant, sheet or anim stays
            // null.
            if ((frameType = dataStream.readUnsignedByte()) == 0) 
            {
                template.sheet = (Image) resources[dataStream.readUnsignedByte()];
                template.srcX = dataStream.readUnsignedShort();
                template.srcY = dataStream.readUnsignedShort();
                template.srcW = dataStream.readUnsignedShort();
                template.srcH = dataStream.readUnsignedShort();
            } 
            else if (frameType == 1) 
            {
                template.anim = (SpriteAnimation) resources[dataStream.readUnsignedByte()];
                if (template.anim != null) 
                {
                    // Copied so that each template plays its own instance of the shared animation.
                    template.anim = template.anim.copy();
                }
            }
            template.boxLeft = dataStream.readShort() << 12;
            template.boxTop = dataStream.readShort() << 12;
            template.zMin = dataStream.readShort() << 12;
            template.boxRight = dataStream.readShort() << 12;
            template.boxBottom = dataStream.readShort() << 12;
            template.zMax = dataStream.readShort() << 12;
        }
        dataStream.close();
        System.gc();
        // Set last because loadWorld reads it to find the level's block in "/lm".
        this.level = levelNo;
    }

    /**
     * Needs loadLevel first, because it uses this.level, tileSheet and GameCore.unitDefs. It
     * clears only world data, so the templates and tile sheet are kept.
     */
    public final void loadWorld(int worldNo) throws IOException 
    {
        this.unload(false, true);
        DataInputStream dataStream = new DataInputStream(this.getClass().getResourceAsStream("/lm"));
        // The first loop skips this.level - 1 size-prefixed level blocks. Inside the chosen block,
        // the next int is the size of its first world sub-block, and the second loop skips worldNo
        // - 1 of those.
        int i = 1, size = dataStream.readInt();
        while (i < this.level) 
        {
            i++;
            dataStream.skipBytes(size);
            size = dataStream.readInt();
        }
        i = 1;
        size = dataStream.readInt();
        while (i < worldNo) 
        {
            i++;
            dataStream.skipBytes(size);
            size = dataStream.readInt();
        }
        this.worldW = dataStream.readUnsignedShort();
        this.worldH = dataStream.readUnsignedShort();
        this.worldWFixed = this.worldW << 12;
        this.worldHFixed = this.worldH << 12;
        this.speed = dataStream.readShort();
        int layerCount = dataStream.readUnsignedByte();
        this.layers = new TileMap[layerCount];
        for (i = 0; i < layerCount; i++) 
        {
            int width, height, pitch;
            boolean repeats;
            width = dataStream.readUnsignedShort();
            height = dataStream.readUnsignedShort();
            pitch = dataStream.readInt();
            repeats = dataStream.readBoolean();
            byte[] indices = new byte[width * height];
            dataStream.readFully(indices);
            // Tile animation data for the layer: a list of frame sequences, each a count followed
            // by that many shorts.
            short[][] frames = new short[dataStream.readUnsignedShort()][];
            for (int j = 0; j < frames.length; j++) 
            {
                frames[j] = new short[dataStream.readUnsignedShort()];
                for (int k = 0; k < frames[j].length; k++) 
                {
                    frames[j][k] = dataStream.readShort();
                }
            }
            this.layers[i] = new TileMap(16, this.screenW, height * 16, true, false);
            this.layers[i].load(this.tileSheet, indices, width, height, pitch, repeats, frames);
        }
        // clampCamera overwrites both view fields at once. scrollPos is zeroed first because
        // clampCamera positions the layers from it.
        this.viewY = this.viewX = Short.MIN_VALUE;
        this.scrollPos = 0L;
        this.clampCamera(0, 0);
        // Leaves room for one record ahead of the world's walls: 3 stored walls give 4 * 3 + 4 =
        // 16 ints.
        this.walls = new int[(dataStream.readUnsignedShort() << 2) + 4];
        for (i = 4; i < this.walls.length; i++) 
        {
            this.walls[i] = dataStream.readShort() << 12;
        }
        this.walls[0] = 40960000;
        this.walls[1] = -40960000;
        this.walls[2] = 45056000;
        this.walls[3] = 40960000;
        // Each sort is quadratic in the record count.
        this.wallsByLeft = this.sortIndices(this.walls, 0, true);
        this.wallsByRight = this.sortIndices(this.walls, 2, false);
        this.wallsByTop = this.sortIndices(this.walls, 1, true);
        this.wallsByBottom = this.sortIndices(this.walls, 3, false);
        this.blockers = new int[dataStream.readUnsignedShort() << 2];
        for (i = 0; i < this.blockers.length; i++) 
        {
            this.blockers[i] = dataStream.readShort() << 12;
        }
        // The stored actor count is recovered below as actors.length - 50.
        this.actors = new Actor[dataStream.readUnsignedShort() + 50];
        this.nearActors = new Actor[128];
        this.collidableActors = new Actor[128];
        this.visibleActors = new Actor[128];
        if (this.level == 4 && worldNo == 4) 
        {
            this.cloneActors = new Actor[this.actors.length];
        }
        this.visibleCount = this.collidableCount = this.nearCount = this.actorCount = this.cloneCount = 0;
        for (i = 0; i < this.actors.length - 50; i++) 
        {
            int actorType = dataStream.readUnsignedByte();
            GameCore entityTemplate = GameCore.unitDefs[dataStream.readUnsignedByte()];
            Actor entity = null;
            // Type 1 reuses the single hero object and takes its animation from the template. Type
            // 6 becomes specialActor, and every other type gets a new Actor.
            if (actorType == 1) 
            {
                entity = this.hero;
                entity.unitDef = entityTemplate;
                entity.anim = entity.unitDef.anim;
            } 
            else if (actorType == 6) 
            {
                this.specialActor = new LevelActor(entityTemplate);
                entity = this.specialActor;
            } 
            else 
            {
                entity = new Actor(actorType, entityTemplate);
            }
            entity.x = dataStream.readShort() << 12;
            entity.y = dataStream.readShort() << 12;
            entity.z = dataStream.readShort() << 12;
            // With shadows, only the low four bits of this value survive, in bits 28 to 31; for
            // example, 3 becomes 0x30000000. update later fills the lower bits with y. Without
            // shadows it is a plain fixed-point value that update leaves alone.
            entity.altY = dataStream.readShort() << (this.hasShadows ? 28 : 12);
            entity.level = dataStream.readShort() << 12;
            int pathLength;
            if ((pathLength = dataStream.readUnsignedByte()) > 0) 
            {
                entity.path = new int[pathLength << 1];
                for (int j = 0; j < entity.path.length; j++) 
                {
                    entity.path[j] = dataStream.readShort() << 12;
                }
                // pathMode is present in the data only when there is a path.
                entity.pathMode = dataStream.readByte();
            }
            if (actorType == 8) 
            {
                // Type 8 replaces the level value just read with a random one.
                entity.level = RandomUtil.randomBetween(0, 4);
            }
            this.addActor(entity);
            if (this.cloneActors != null) 
            {
                if (entity != this.hero && entity != this.specialActor) 
                {
                    // A clone copies only position and altY, not path, pathMode or level.
                    Actor clonedEntity = new Actor(actorType, entityTemplate);
                    clonedEntity.x = entity.x;
                    clonedEntity.y = entity.y;
                    clonedEntity.z = entity.z;
                    clonedEntity.altY = entity.altY;
                    this.cloneActors[this.cloneCount++] = clonedEntity;
                } 
                else if (entity == this.hero) 
                {
                    // In this mode the hero's presence adjusts shared templates: template 0's
                    // third path offset doubles, and template 2's speed grows by half, for example
                    // from 20 to 30. The templates persist across loadWorld, so each load of this
                    // world scales them again.
                    GameCore.unitDefs[0].pathOffsets[2] <<= 1;
                    GameCore.unitDefs[2].speed = GameCore.unitDefs[2].speed * 3 >> 1;
                }
            }
        }
        dataStream.close();
        System.gc();
        // Scrolling starts with the hero's x as the left edge.
        this.scrollPos = (long) (this.scroll = this.hero.x);
        if (this.level == 2 || this.level == 3) 
        {
            // Runs after unload's SpriteAnimation.stopAll call; levels 2 and 3 resume template 1's
            // animation.
            GameCore.unitDefs[1].anim.resume();
        }
        // A zero-time update fills the actor lists and sets the camera before the first paint.
        // variant is still 0 here, so the level 1 variant 4 stops do not apply to this call.
        this.update(0);
        this.variant = worldNo;
    }

    /**
     * resetLevel drops the world data and the hero's template link; fullUnload also drops the
     * templates and resets level. With both flags, each layer is released first with false and
     * then with true; the layers array itself is kept.
     */
    public final void unload(boolean fullUnload, boolean resetLevel) 
    {
        int i;
        if (resetLevel) 
        {
            i = 0;
            while (this.layers != null && i < this.layers.length) 
            {
                this.layers[i].release(false);
                i++;
            }
            this.blockers = null;
            this.walls = null;
            this.wallsByBottom = this.wallsByTop = this.wallsByRight = this.wallsByLeft = null;
            // The hero object is kept; only its template and animation links are cleared.
            this.hero.unitDef = null;
            this.hero.anim = null;
            this.specialActor = null;
            this.cloneActors = null;
            this.visibleActors = this.collidableActors = this.nearActors = this.actors = null;
            this.visibleCount = this.collidableCount = this.nearCount = this.actorCount = this.cloneCount = 0;
            this.variant = 0;
        }
        if (fullUnload) 
        {
            i = 0;
            while (this.layers != null && i < this.layers.length) 
            {
                this.layers[i].release(true);
                i++;
            }
            GameCore.unitDefs = null;
            this.level = 0;
        }
        SpriteAnimation.stopAll();
        System.gc();
    }

    public final void update(int deltaTime) 
    {
        // State 5 freezes the whole level: no scrolling, no actor updates, no list rebuilds and no
        // layer animation.
        if (this.hero.state == 5) return;
        this.scrolling = false;
        // In state 4 the scroll holds still and the actors run slowed, as below.
        if (this.hero.state != 4) 
        {
            this.scrollPos += this.speed * deltaTime;
            // scroll is capped at the last full screen of the world, while scrollPos can run ahead
            // of it.
            this.scroll = Math.min(this.worldWFixed - this.screenWFixed, (int) this.scrollPos);
            // In this mode the scroll is held at three stops in turn while the matching
            // specialActor target still has health. Past the last stop, scrollPos is pulled
            // back to scroll so it stops growing.
            if (this.level == 1 && this.variant == 4) 
            {
                // Example: while firstTarget is alive and scrollPos reaches 4000000, both values
                // are set back to 3960740 each frame until that target's health is 0.
                if (this.specialActor.firstTarget.health > 0 && this.scroll >= 3960740) 
                {
                    this.scroll = 3960740;
                    this.scrollPos = 3960740L;
                } 
                else 
                {
                    if (this.specialActor.secondTarget.health > 0 && this.scroll >= 4228760) 
                    {
                        this.scroll = 4228760;
                        this.scrollPos = 4228760L;
                    } 
                    else 
                    {
                        if (this.specialActor.thirdTarget.health > 0 && this.scroll >= 4735020) 
                        {
                            this.scroll = 4735020;
                            this.scrollPos = 4735020L;
                        } 
                        else if (this.scroll < this.worldWFixed - this.screenWFixed) 
                        {
                            // scrolling is true only while scroll is still below the right
                            // limit.
                            this.scrolling = true;
                        } 
                        else 
                        {
                            this.scrollPos = this.scroll;
                        }
                    }
                }
            } 
            else if (this.scroll < this.worldWFixed - this.screenWFixed) 
            {
                this.scrolling = true;
            } 
            else if (this.level == 2) 
            {
                // Only level 2 pulls scrollPos back here. Outside level 1 variant 4, other levels
                // let it keep growing, so layers placed from scrollPos keep moving after scroll
                // stops.
                this.scrollPos = this.scroll;
            }
        }
        // The window extends the view by 297800 units on each side. An actor that falls behind the
        // left bound is removed, while one past the right bound is only left off the lists.
        int minVisibleX = this.scroll - 297800;
        int maxVisibleX = this.scroll + this.screenWFixed + 297800;
        this.visibleCount = this.collidableCount = 0;
        // Walks backwards so that removeActor's shift moves only entries that were already
        // processed.
        for (int i = this.actorCount - 1; i >= 0; i--) 
        {
            Actor actor = this.actors[i];
            if (this.hero.state != 4) 
            {
                actor.update(deltaTime);
            } 
            else if (actor == this.hero) 
            {
                // Example with deltaTime 30: in state 4, other actors get 10, and the hero gets 30
                // with lives left or 20 without.
                actor.update(this.hero.lives > 0 ? deltaTime : deltaTime * 2 / 3);
            } 
            else 
            {
                actor.update(deltaTime / 3);
            }
            if (this.hasShadows) 
            {
                // Keeps the top-four-bit value set at load and puts the current y below it, so the
                // sort compares that value first and y second.
                actor.altY = (actor.altY & 0xF0000000) + actor.y;
            }
            // Kind 1 actors are always painted and never removed here. Other actors need a state
            // other than -1 and must not have fallen behind the left bound.
            if (actor.kind != 1) 
            {
                if (actor.state != -1 && actor.x >= minVisibleX) 
                {
                    if (actor.x < maxVisibleX) 
                    {
                        this.visibleActors[this.visibleCount++] = actor;
                        if (actor.kind != 0 && actor.unitDef.boxLeft != actor.unitDef.boxRight) 
                        {
                            this.collidableActors[this.collidableCount++] = actor;
                        }
                    }
                } 
                else 
                {
                    this.removeActor(i);
                }
            } 
            else 
            {
                this.visibleActors[this.visibleCount++] = actor;
            }
        }
        System.arraycopy(this.collidableActors, 0, this.nearActors, 0, this.nearCount = this.collidableCount);
        // A bubble sort by ascending altY, so actors with lower values are painted first and
        // appear behind. It swaps only on strictly smaller values, which keeps equal keys in
        // order, and it always makes visibleCount passes.
        for (int i = 0; i < this.visibleCount; i++) 
        {
            for (int j = 0; j < this.visibleCount - 1; j++) 
            {
                Actor actorA = this.visibleActors[j];
                Actor actorB;
                if ((actorB = this.visibleActors[j + 1]).altY < actorA.altY) 
                {
                    this.visibleActors[j] = actorB;
                    this.visibleActors[j + 1] = actorA;
                }
            }
        }
        // The camera follows scroll horizontally and centres on the hero vertically.
        this.clampCamera(this.scroll, this.hero.y);
        for (int i = 0; i < this.layers.length; i++) 
        {
            this.layers[i].animate(deltaTime);
        }
    }

    /**
     * Takes fixed-point coordinates. Example: with screenH 320, worldH 600 and the hero at y 500
     * px, 500 - 160 = 340, but only 260 rows remain below that, so viewY becomes 280.
     */
    private void clampCamera(long x, long y) 
    {
        this.viewX = Math.max(0, (int) (x >> 12));
        if (this.worldW - this.viewX <= this.screenW) 
        {
            this.viewX = this.worldW - this.screenW;
        }
        this.viewY = Math.max(0, (int) (y >> 12) - (this.screenH >> 1));
        if (this.worldH - this.viewY <= this.screenH) 
        {
            this.viewY = this.worldH - this.screenH;
        }
        // Layer x comes from scrollPos, not from x; the call in loadWorld places the layers at
        // zero only because scrollPos was reset before it.
        for (int i = 0; i < this.layers.length; i++) 
        {
            TileMap map = this.layers[i];
            // scrollPos is 12-bit fixed point, and map.pitch acts as a 12-bit fraction, hence >>
            // 24. For example, with scrollPos = 1000 << 12 and pitch 2048: 1000 * 2048 * 4096 >>
            // 24 = 500 px, so the layer moves at half speed.
            int pixelX = (int) (this.scrollPos * map.pitch >> 24);
            // repeating layers wrap around instead of running past their end
            if (map.repeats && pixelX >= map.pixelWidth - 240) 
            {
                // Example: with pixelWidth 1000 and pixelX 1500, the result is 1500 % 760 = 740.
                pixelX %= map.pixelWidth - 240;
            }
            map.scrollTo(pixelX, 0);
        }
    }

    // returns the indices of the 4-int records ordered by the given column
    private short[] sortIndices(int[] rects, int column, boolean isAscending) 
    {
        // Selection by repeated scans: each output slot takes the unused record with the smallest
        // value (ascending) or the largest (descending), with the earlier record winning ties.
        // Example: column values 5, 2, 9 give 1, 0, 2 ascending and 2, 0, 1 descending.
        short[] order;
        boolean[] used = new boolean[(order = new short[rects.length >> 2]).length];
        for (int i = 0; i < rects.length; i += 4) 
        {
            int best = -1;
            for (int j = 0; j < rects.length; j += 4) 
            {
                if (!used[j >> 2]) 
                {
                    if (best != -1 && (!isAscending || rects[j + column] >= rects[best + column])) 
                    {
                        if (best == -1 || !isAscending && rects[j + column] > rects[best + column]) 
                        {
                            best = j;
                        }
                    } 
                    else 
                    {
                        best = j;
                    }
                }
            }
            // Stores the record number, not the int offset.
            order[i >> 2] = (short) (best >> 2);
            used[best >> 2] = true;
        }
        return order;
    }

    public final void paint(Graphics g) 
    {
        // Layers are stacked: each starts where the previous one ended, shifted up by viewY, and
        // is drawn only if it overlaps the screen vertically.
        int offsetY = -this.viewY, i = 0;
        TileMap map;
        // In level 1 only the first two layers go under the actors; a third layer is drawn over
        // them afterwards.
        while (i < this.layers.length && (i < 2 || this.level != 1)) 
        {
            map = this.layers[i];
            if (offsetY < this.screenH && offsetY + map.pixelHeight >= 0) 
            {
                map.drawTo(g, 0, offsetY);
            }
            offsetY += map.pixelHeight;
            i++;
        }
        // Every shadow is drawn before any actor, so no shadow covers a sprite.
        if (this.hasShadows) 
        {
            for (i = 0; i < this.visibleCount; i++) 
            {
                this.visibleActors[i].paintShadow(g, 1);
            }
        }
        for (i = 0; i < this.visibleCount; i++) 
        {
            this.visibleActors[i].paint(g);
        }
        if (this.layers.length == 3 && this.level == 1) 
        {
            // offsetY already points past the layers above, so this layer keeps its place in the
            // stack.
            map = this.layers[2];
            if (offsetY < this.screenH && offsetY + map.pixelHeight >= 0) 
            {
                map.drawTo(g, 0, offsetY);
            }
        }
        if (this.level == 3) 
        {
            // streak density depends on how far the level has scrolled
            i = 0;
            // Each branch sets a streak count. Variants without a branch draw none, and so do
            // variants 1 and 4 before their first threshold. Example: variant 4 at scroll 3000000
            // gives 4, doubled to 8 lines per colour, 24 lines in all.
            if (this.variant == 1) 
            {
                if (this.scroll > 14890000) 
                {
                    i = 2;
                } 
                else if (this.scroll > 13103200) 
                {
                    i = 1;
                }
            } 
            else if (this.variant == 2) 
            {
                // In variant 2 the count falls as the scroll advances, from 8 down to 1.
                if (this.scroll > 15783400) 
                {
                    i = 1;
                } 
                else if (this.scroll > 14890000) 
                {
                    i = 2;
                } 
                else if (this.scroll > 11912000) 
                {
                    i = 4;
                } 
                else 
                {
                    i = 8;
                }
            } 
            else if (this.variant == 4) 
            {
                if (this.scroll > 4467000) 
                {
                    i = 8;
                } 
                else if (this.scroll > 2978000) 
                {
                    i = 4;
                } 
                else if (this.scroll > 2084600) 
                {
                    i = 2;
                }
            }
            if ((i <<= 1) > 0) 
            {
                // For each colour, random start indices and random steps of 1 to 8 pick a new
                // scatter every frame. Each line runs from a star point to 2 px left and starSize
                // px down.
                for (int stepX, stepY, stepYZ, i2 = 0; i2 < this.starColors.length; i2++) 
                {
                    int pointX;
                    // Masking with 511 keeps the start index within the 512-entry tables.
                    pointX = RandomUtil.random.nextInt() & 511;
                    int pointY;
                    pointY = RandomUtil.random.nextInt() & 511;
                    int pointYZ;
                    pointYZ = RandomUtil.random.nextInt() & 511;
                    stepX = (RandomUtil.random.nextInt() & 7) + 1;
                    stepY = (RandomUtil.random.nextInt() & 7) + 1;
                    stepYZ = (RandomUtil.random.nextInt() & 7) + 1;
                    g.setColor(this.starColors[i2]);
                    for (int count = 0, starX, starY; count < i; count++) 
                    {
                        g.drawLine(starX = this.starX[pointX], starY = this.starY[pointY], starX - 2, starY + this.starSize[pointYZ]);
                        pointYZ = pointYZ + stepYZ & 0x511;
                        // The x and y indices wrap at 512 after each step.
                        pointY = pointY + stepY & 511;
                        pointX = pointX + stepX & 511;
                    }
                }
            }
        }
    }
}
