import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into src/main/resources: the level files /t, /l and /lm in the
 * layouts that GameLevel.loadLevel and loadWorld read, and the canvas's font, sheets, explosion
 * and fire sound. Art is a plain placeholder: single-colour images (a tile sheet is a row of
 * flat-colour tiles) and a silent sound. Run from the repository root: java tools/DataTool.java
 */
public class DataTool
{
	static final String OUT = "src/main/resources/";
	// World height: a 4-row far band over the play band (and, in mission 1, a 2-row near band).
	static final int HEIGHT = 224, BAND_TOP = 64;
	// Tile ids of every mission's sheet.
	static final int FAR = 0, FLOOR = 1, WALL = 2, LIGHT = 3, NEAR = 4;
	static final int[][] TILE_COLOURS = {
		{ 0x283c78, 0x505050, 0xa0a0a0, 0xffff80, 0x303030 },
		{ 0x1a4a7a, 0x0a2a4a, 0x4a8a9a, 0xc0e0ff, 0x0a2a4a },
		{ 0x6080c0, 0x4070b0, 0x707880, 0xffffff, 0x4070b0 },
		{ 0x202028, 0x383040, 0x807060, 0xff4040, 0x383040 } };
	static final int HERO = 0x2060ff, SHOT = 0xffff00, ENEMY = 0xe02020, ENEMY_SHOT = 0xff8000, SPAWNER = 0x901010,
		HAZARD = 0xa000a0, DECORATION = 0x20a020, EFFECT = 0xffffa0, BOSS = 0xff40ff, PART = 0x8b5a2b, BEAM = 0x40e0ff;

	// Actor kinds, as Actor and Player2 handle them.
	static final int DECOR = 0, HERO_KIND = 1, PLAIN = 3, MINE = 5, BOSS_KIND = 6, FLYER = 7, PICKUP = 8, HIDDEN = 9, TIMED = 10;
	// Unit flags: 1 contact bursts, 2 path end plays state 4, 8 leaves an explosion, 16 state 5 removes.
	static final int BURST = 1, END_DIES = 2, EXPLODES = 8, VANISHES = 16;

	public static void main(String[] args) throws IOException
	{
		write("t", levelTiles());
		write("l", levels());
		write("lm", worlds());
		write("font.png", png(128, 48, 0xffffff));
		byte[] widths = new byte[130];
		for (int i = 0; i < widths.length; ++i)
			widths[i] = (byte)(i == 0 ? 3 : 5);
		write("font.w", widths);
		write("icons.png", png(108, 16, 0x40c040));
		write("flyer.png", png(116, 21, 0x40ffc0));
		write("effect.png", png(5, 40, 0x80ffff));
		write("explosion.ani", ani(png(24, 24, EFFECT), 20, explosionFrames(24)));
		write("fire.wav", silentWave());
	}

	// ---- /t: the tile sheet of each mission, behind an int size

	static byte[] levelTiles() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int[] colours : TILE_COLOURS)
		{
			BufferedImage image = new BufferedImage(16 * colours.length, 16, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < image.getWidth(); ++x)
				for (int y = 0; y < 16; ++y)
					image.setRGB(x, y, colours[x >> 4]);
			byte[] data = encode(image);
			out.writeInt(data.length);
			out.write(data);
		}
		return bytes.toByteArray();
	}

	// ---- /l: resources and unit definitions of missions 1 (and 4), 2 and 3

	static byte[] levels() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		byte[][] blocks = { missionOneAndFour(), missionTwo(), missionThree() };
		for (byte[] block : blocks)
		{
			out.writeInt(block.length);
			out.write(block);
		}
		return bytes.toByteArray();
	}

	/**
	 * Block 1, read by missions 1 and 4. loadLevel loads resources 0-8 for mission 1 stages 1-3,
	 * 0-3 and 12-19 for its boss; 0-11 for mission 4 stages 1-3, 0-3, 9-11 and 20-21 for its boss.
	 */
	static byte[] missionOneAndFour() throws IOException
	{
		Object[] resources = {
			ani(png(172, 45, HERO), 20, heroFrames(26, 35)),
			ani(png(16, 16, EFFECT), 20, concat(flashFrames(0, 0, 16, 16), explosionFrames(16))),
			png(8, 3, SHOT),
			ani(png(24, 24, ENEMY), 10, actorFrames(24, 24)),
			ani(png(8, 8, ENEMY_SHOT), 10, shotFrames(8)),
			png(16, 16, HAZARD),
			png(24, 32, DECORATION),
			ani(png(24, 24, SPAWNER), 10, actorFrames(24, 24)),
			null,
			ani(png(24, 24, 0xe0e020), 10, actorFrames(24, 24)),
			ani(png(8, 8, ENEMY_SHOT), 10, shotFrames(8)),
			png(24, 32, DECORATION),
			png(349, 40, BOSS),
			png(16, 24, 0x808080),
			png(20, 60, PART),
			ani(png(8, 8, ENEMY_SHOT), 10, shotFrames(8)),
			null, null, null, null,
			png(106, 77, BOSS),
			ani(png(12, 12, BEAM), 10, concat(loopFrames(0, 12, 12), loopFrames(1, 12, 12))) };
		Def[] defs = new Def[32];
		defs[0] = hero(0, 2).box(-10, -30, 10, 0, 32);
		defs[1] = new Def().anim(1);
		defs[2] = heroShot(2, 8, 3);
		defs[3] = enemy(3, 5);
		defs[4] = enemyShot(4);
		defs[5] = explosion(1);
		defs[6] = spawner(7, 4);
		defs[7] = mine(5);
		defs[8] = hidden();
		defs[9] = timed(5, 16, 16);
		defs[10] = pickup();
		defs[11] = flyer();
		defs[12] = decoration(6, 24, 32);
		defs[13] = enemy(9, 5);
		defs[14] = enemyShot(10);
		defs[15] = decoration(11, 24, 32);
		defs[16] = spawner(9, 4);
		defs[17] = enemyShot(15);
		defs[18] = debris();
		defs[19] = spawner(9, 14);
		// Mission 1 boss: waves of two shots aimed at the hero, debris from defs[18]. It covers its
		// target until shots push it aside; only a target with health is struck, so it has some.
		defs[20] = new Def().image(12, 0, 0, 48, 40).box(-22, -38, 22, 0, 40).speed(400).reward(1000).health(100);
		defs[20].spawnCount = 2;
		defs[20].spawnKind = 4;
		defs[20].spawnDef = 17;
		defs[20].typeIndex = 18;
		defs[20].pathOffsets = new int[] { -20, -20, -20, -10 };
		defs[21] = new Def().image(13, 0, 0, 16, 24);
		defs[22] = new Def();
		// The targets (and poles) of the mission 1 boss, and mission 4's rockets that explode at
		// their path's end. A target keeps this health when LevelActor passes over it to the
		// next; 200 is what LevelActor gives the second.
		defs[23] = enemy(3, 5).health(200);
		defs[23].flags |= END_DIES;
		defs[24] = new Def().image(14, 0, 0, 20, 60);
		for (int i = 25; i < 30; ++i)
			defs[i] = new Def();
		// Mission 4 boss: 40 health is four beam hits of 40960 each.
		defs[30] = new Def().image(20, 0, 0, 60, 36).box(-25, -28, 28, 4, 40).speed(200).reward(2000).health(40);
		defs[30].spawnKind = 4;
		defs[30].spawnDef = 14;
		defs[30].typeIndex = 18;
		defs[30].flags = BURST;
		defs[30].damage = 40;
		// The beam emitter: destroyed while it charges, it costs the boss a beam hit; launched, it
		// sweeps the row and can be jumped over.
		defs[31] = new Def().anim(21).box(-8, -6, 8, 6, 12).speed(600).health(10).reward(100);
		defs[31].flags = BURST;
		defs[31].damage = 40;
		return block(true, resources, defs);
	}

	/** Block 2: resources 0-5 and 8-11 load in every stage, 6-7 in stages 1-3, 12 in stage 4. */
	static byte[] missionTwo() throws IOException
	{
		Object[] resources = {
			ani(png(210, 20, HERO), 20, heroFrames(30, 20)),
			ani(png(12, 12, 0xc0f0ff), 5, concat(loopFrames(0, 12, 12), loopFrames(0, 12, 12))),
			png(8, 3, SHOT),
			ani(png(24, 24, ENEMY), 10, actorFrames(24, 24)),
			ani(png(8, 8, ENEMY_SHOT), 10, shotFrames(8)),
			ani(png(16, 16, EFFECT), 20, explosionFrames(16)),
			png(16, 16, HAZARD),
			png(24, 32, DECORATION),
			ani(png(24, 24, SPAWNER), 10, actorFrames(24, 24)),
			null, null, null,
			png(145, 102, BOSS) };
		Def[] defs = new Def[18];
		defs[0] = hero(0, 2).box(-13, -18, 13, 0, 0);
		defs[1] = new Def().anim(1);
		defs[2] = heroShot(2, 8, 3);
		defs[3] = enemy(3, 13);
		defs[4] = enemyShot(4);
		defs[5] = spawner(8, 4);
		defs[6] = mine(6);
		defs[7] = hidden();
		defs[8] = timed(6, 16, 16);
		defs[9] = pickup();
		defs[10] = flyer();
		defs[11] = decoration(7, 24, 32);
		defs[12] = debris();
		defs[13] = explosion(5);
		// Mission 2 boss: its waves' pattern is set by LevelActor; only the body in state 5 takes
		// damage.
		defs[14] = new Def().image(12, 16, 0, 44, 48).box(-20, -40, 20, 0, 0).speed(400).reward(1000).health(50);
		defs[14].spawnKind = 4;
		defs[14].spawnDef = 4;
		defs[14].typeIndex = 12;
		defs[14].damage = 20;
		defs[15] = new Def();
		// The two side targets hang above the body: the left one higher, the right one lower. At
		// least as wide as a shot's step in a frame.
		defs[16] = new Def().box(-8, -101, 8, -51, 0).health(10).reward(200);
		defs[17] = new Def().box(-8, -50, 8, 0, 0).health(10).reward(200);
		return block(false, resources, defs);
	}

	/** Block 3: resources 0-10 load in every stage, 11 in stages 1-3, 12 in stage 4. */
	static byte[] missionThree() throws IOException
	{
		Object[] resources = {
			ani(png(211, 22, HERO), 20, heroFrames(40, 22)),
			ani(png(20, 8, 0xffc040), 10, concat(loopFrames(0, 20, 8), loopFrames(0, 20, 8))),
			ani(png(12, 10, EFFECT), 20, flashFrames(0, 0, 12, 10)),
			png(8, 3, SHOT),
			ani(png(24, 24, ENEMY), 10, actorFrames(24, 24)),
			ani(png(8, 8, ENEMY_SHOT), 10, shotFrames(8)),
			ani(png(16, 16, EFFECT), 20, explosionFrames(16)),
			ani(png(24, 24, SPAWNER), 10, actorFrames(24, 24)),
			ani(png(16, 40, HAZARD), 5, concat(loopFrames(0, 16, 40), loopFrames(1, 16, 40))),
			png(24, 32, DECORATION),
			null,
			null,
			png(186, 44, BOSS) };
		Def[] defs = new Def[17];
		defs[0] = hero(0, 3).box(-16, -20, 16, 0, 0);
		defs[1] = new Def().anim(1);
		defs[2] = new Def().anim(2);
		defs[3] = heroShot(3, 8, 3);
		defs[4] = enemy(4, 6);
		defs[5] = enemyShot(5);
		defs[6] = explosion(6);
		defs[7] = spawner(7, 5);
		defs[8] = mine(8);
		defs[8].frame = 1;
		defs[9] = hidden();
		defs[10] = timed(8, 16, 40);
		defs[10].frame = 1;
		defs[11] = pickup();
		defs[12] = flyer();
		defs[13] = decoration(9, 24, 32);
		defs[14] = debris();
		// Mission 3 boss and its five cells: only LevelActor's countdown destroys a cell, so both
		// carry more health than shots can take.
		defs[15] = new Def().image(12, 0, 0, 31, 44).box(-12, -40, 12, -4, 0).reward(1000).health(65535);
		defs[15].spawnKind = 4;
		defs[15].spawnDef = 5;
		defs[15].typeIndex = 14;
		defs[16] = new Def().box(-10, -10, 10, 10, 0).health(65535);
		defs[16].damage = 20;
		return block(false, resources, defs);
	}

	static byte[] block(boolean hasShadows, Object[] resources, Def[] defs) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBoolean(hasShadows);
		out.writeByte(resources.length);
		for (Object resource : resources)
		{
			// An empty slot has a format that loadLevel neither reads nor skips, and no bytes.
			byte[] data = resource == null ? new byte[0] : ((Resource)resource).data;
			out.writeByte(resource == null ? 2 : ((Resource)resource).format);
			out.writeInt(data.length);
			out.write(data);
		}
		out.writeByte(defs.length);
		for (Def def : defs)
			def.write(out);
		return bytes.toByteArray();
	}

	// ---- unit definitions

	/** One definition, in loadLevel's field order; distances in pixels, speed in 1/4096 px per ms. */
	static final class Def
	{
		int reward, attackRange, speed, damage, flags, spawnCount, spawnKind, spawnDef, typeIndex, maxHealth, minRange,
			maxRange, alt, spawnOffset;
		int[] pathOffsets = {};
		int frame = 2, resource, srcX, srcY, srcW, srcH;
		// boxLeft, boxTop, zMin, boxRight, boxBottom, zMax: zMin is the top of the z range.
		int[] box = new int[6];

		Def image(int resource, int x, int y, int w, int h)
		{
			frame = 0;
			this.resource = resource;
			srcX = x;
			srcY = y;
			srcW = w;
			srcH = h;
			return this;
		}

		Def anim(int resource)
		{
			frame = 1;
			this.resource = resource;
			return this;
		}

		Def box(int left, int top, int right, int bottom, int height)
		{
			box = new int[] { left, top, height, right, bottom, 0 };
			return this;
		}

		Def speed(int speed)
		{
			this.speed = speed;
			return this;
		}

		Def reward(int reward)
		{
			this.reward = reward;
			return this;
		}

		Def health(int health)
		{
			maxHealth = health;
			return this;
		}

		void write(DataOutputStream out) throws IOException
		{
			out.writeInt(reward);
			out.writeShort(attackRange);
			out.writeShort(speed);
			out.writeShort(damage);
			out.writeInt(flags);
			out.writeByte(spawnCount);
			out.writeByte(spawnKind);
			out.writeByte(spawnDef);
			out.writeByte(typeIndex);
			out.writeShort(maxHealth);
			out.writeShort(minRange);
			out.writeShort(maxRange);
			out.writeByte(alt);
			out.writeByte(pathOffsets.length >> 1);
			for (int offset : pathOffsets)
				out.writeShort(offset);
			out.writeShort(spawnOffset);
			out.writeByte(frame);
			if (frame == 0)
			{
				out.writeByte(resource);
				out.writeShort(srcX);
				out.writeShort(srcY);
				out.writeShort(srcW);
				out.writeShort(srcH);
			}
			else if (frame == 1)
				out.writeByte(resource);
			for (int edge : box)
				out.writeShort(edge);
		}
	}

	/** The hero: Player2 replaces the wave pattern before each shot; shots start 8 px up in z. */
	static Def hero(int resource, int shotDef)
	{
		Def def = new Def().anim(resource).speed(240);
		def.spawnCount = 1;
		def.spawnKind = 2;
		def.spawnDef = shotDef;
		def.spawnOffset = 8;
		def.pathOffsets = new int[] { 24, -3, 160, -3 };
		return def;
	}

	/** A hero shot: no width, so shots never strike each other; it ends at its path's end. */
	static Def heroShot(int resource, int w, int h)
	{
		Def def = new Def().image(resource, 0, 0, w, h).box(0, -h, 0, 0, 12).speed(800);
		def.damage = 40;
		def.flags = END_DIES | VANISHES;
		return def;
	}

	static Def enemy(int resource, int explosion)
	{
		Def def = new Def().anim(resource).box(-10, -22, 10, 0, 40).speed(150).reward(50).health(10);
		def.damage = 30;
		def.flags = EXPLODES;
		def.typeIndex = explosion;
		return def;
	}

	static Def enemyShot(int resource)
	{
		Def def = new Def().anim(resource).box(-3, -6, 3, 0, 8).speed(500);
		def.damage = 25;
		def.flags = END_DIES | VANISHES;
		return def;
	}

	/** Fires one shot at the hero every 1.5 to 3 s while the hero is within 160 px. */
	static Def spawner(int resource, int shotDef)
	{
		Def def = new Def().anim(resource).box(-10, -22, 10, 0, 40).reward(100).health(15);
		def.damage = 30;
		def.attackRange = 160;
		def.spawnCount = 1;
		def.spawnKind = 4;
		def.spawnDef = shotDef;
		def.minRange = 1500;
		def.maxRange = 3000;
		def.pathOffsets = new int[] { -12, -12 };
		return def;
	}

	static Def explosion(int resource)
	{
		Def def = new Def().anim(resource);
		def.flags = VANISHES;
		return def;
	}

	static Def debris()
	{
		Def def = new Def();
		def.flags = VANISHES;
		return def;
	}

	static Def mine(int resource)
	{
		Def def = new Def().image(resource, 0, 0, 16, 16).box(-7, -15, 7, 0, 16);
		def.damage = 40;
		def.flags = BURST;
		return def;
	}

	static Def hidden()
	{
		Def def = new Def().box(-12, -24, 12, 0, 40);
		def.damage = 30;
		return def;
	}

	/** Hidden for 1.5 s, then present for 1 s. */
	static Def timed(int resource, int w, int h)
	{
		Def def = new Def().image(resource, 0, 0, w, h).box(-w / 2 + 1, -h + 1, w / 2 - 1, 0, 40);
		def.damage = 50;
		def.minRange = 1500;
		def.maxRange = 1000;
		return def;
	}

	static Def pickup()
	{
		return new Def().box(-8, -16, 8, 0, 40);
	}

	static Def flyer()
	{
		return new Def().box(-14, -21, 14, 0, 40).speed(200);
	}

	static Def decoration(int resource, int w, int h)
	{
		return new Def().image(resource, 0, 0, w, h);
	}

	// ---- /lm: four worlds a mission

	static final int[] SPEEDS = { 120, 120, 267, 140 };
	// Whole tiles wide; mission 3's first two worlds run past its streak thresholds.
	static final int[][] WIDTHS = { { 1792, 1904, 2000, 1408 }, { 1792, 1904, 2000, 1296 }, { 4096, 4096, 2992, 2832 },
		{ 2000, 2096, 2208, 1600 } };

	static byte[] worlds() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int mission = 1; mission <= 4; ++mission)
		{
			ByteArrayOutputStream missionBytes = new ByteArrayOutputStream();
			DataOutputStream missionOut = new DataOutputStream(missionBytes);
			for (int world = 1; world <= 4; ++world)
			{
				byte[] data = world(mission, world);
				missionOut.writeInt(data.length);
				missionOut.write(data);
			}
			out.writeInt(missionBytes.size());
			out.write(missionBytes.toByteArray());
		}
		return bytes.toByteArray();
	}

	static final class Placed
	{
		int type, def, x, y, z, altY, trigger, pathMode;
		int[] path = {};

		Placed(int type, int def, int x, int y)
		{
			this.type = type;
			this.def = def;
			this.x = x;
			this.y = y;
			trigger = x - 170;
		}

		Placed path(int mode, int... points)
		{
			pathMode = mode;
			path = points;
			return this;
		}
	}

	static byte[] world(int mission, int world) throws IOException
	{
		int width = WIDTHS[mission - 1][world - 1];
		boolean boss = world == 4;
		// The play band ends above mission 1's near band; missions 2 and 3 may rise to the top.
		int bandBottom = mission == 1 ? 192 : HEIGHT, top = mission == 2 || mission == 3 ? 8 : BAND_TOP;
		List<int[]> walls = new ArrayList<>(), blockers = new ArrayList<>();
		walls.add(new int[] { -1000, -1000, -1, HEIGHT + 1000 });
		walls.add(new int[] { -1000, -1000, 9000, top - 1 });
		walls.add(new int[] { -1000, bandBottom, 9000, HEIGHT + 1000 });
		List<Placed> actors = new ArrayList<>();
		actors.add(new Placed(HERO_KIND, 0, 24, 150));

		// Unit definitions of this block, by role.
		int[] defs = mission == 2 ? new int[] { 3, 5, 6, 7, 8, 9, 10, 11 }
			: mission == 3 ? new int[] { 4, 7, 8, 9, 10, 11, 12, 13 }
			: mission == 4 ? new int[] { 13, 16, 7, 8, 9, 10, 11, 15 } : new int[] { 3, 6, 7, 8, 9, 10, 11, 12 };
		int enemy = defs[0], spawner = defs[1], mine = defs[2], hidden = defs[3], timed = defs[4], pickup = defs[5],
			flyer = defs[6], decoration = defs[7];
		int upper = top < BAND_TOP ? 70 : 110, lower = bandBottom - 30;
		int end = boss ? width - 500 : width - 120;
		for (int segment = 1, x = 320; x + 240 < end; ++segment, x += 320)
		{
			// A 32-px block in each segment, against the band's top or bottom edge in turn.
			int wallY = (segment & 1) != 0 ? BAND_TOP : bandBottom - 32;
			walls.add(new int[] { x, wallY, x + 31, wallY + 31 });
			int y1 = (segment & 1) != 0 ? lower : upper, y2 = (segment & 1) != 0 ? upper + 20 : lower;
			// Four segments hold every kind; before a boss only what its stage loads: plain enemies
			// and, every other segment, a pickup.
			if (boss)
			{
				actors.add(new Placed(PLAIN, enemy, x + 120, y1).path(1, x + 120, y1, x, y2, x + 120, y1));
				if ((segment & 1) != 0)
					actors.add(new Placed(PICKUP, pickup, x + 220, y2));
				continue;
			}
			switch ((segment - 1) % 4)
			{
				case 0:
					actors.add(new Placed(PLAIN, enemy, x + 120, y1).path(1, x + 120, y1, x, y2, x + 120, y1));
					actors.add(new Placed(PLAIN, spawner, x + 220, y2));
					break;
				case 1:
					actors.add(new Placed(MINE, mine, x + 120, y1));
					blockers.add(new int[] { x + 100, y1 - 40, x + 140, y1 + 10 });
					actors.add(new Placed(PICKUP, pickup, x + 220, y2));
					break;
				case 2:
					actors.add(new Placed(HIDDEN, hidden, x + 120, y1));
					blockers.add(new int[] { x + 100, y1 - 40, x + 140, y1 + 10 });
					actors.add(new Placed(TIMED, timed, x + 220, y2));
					break;
				default:
					actors.add(new Placed(FLYER, flyer, x + 200, y1).path(0, x + 200, y1, x - 60, y1 - 20));
					Placed tree = new Placed(DECOR, decoration, x + 220, y2);
					tree.altY = -1;
					actors.add(tree);
			}
		}
		if (mission == 4 && boss)
			actors.add(new Placed(PLAIN, 23, width - 420, 140).path(0, width - 420, 140, width - 560, 110));
		if (boss)
		{
			int[] bossDefs = { 20, 14, 15, 30 };
			// Missions 1-3 place the boss themselves; mission 4's waits on its last screen.
			actors.add(new Placed(BOSS_KIND, bossDefs[mission - 1], mission == 4 ? width - 40 : width - 100, 127));
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(width);
		out.writeShort(HEIGHT);
		out.writeShort(SPEEDS[mission - 1]);
		out.writeByte(mission == 1 ? 3 : 2);
		// The far band scrolls at half speed and repeats; its lights are a tile animation.
		writeLayer(out, farBand(), 31, 4, 2048, true, new short[][] { lights() });
		int[] walled = new int[(width >> 4) * ((bandBottom - BAND_TOP) >> 4)];
		java.util.Arrays.fill(walled, FLOOR);
		for (int[] wall : walls.subList(3, walls.size()))
			for (int col = wall[0] >> 4; col <= wall[2] >> 4; ++col)
				for (int row = (wall[1] - BAND_TOP) >> 4; row <= (wall[3] - BAND_TOP) >> 4; ++row)
					walled[row * (width >> 4) + col] = WALL;
		writeLayer(out, walled, width >> 4, (bandBottom - BAND_TOP) >> 4, 4096, false, new short[0][]);
		if (mission == 1)
		{
			int[] near = new int[31 * 2];
			for (int i = 0; i < near.length; ++i)
				near[i] = (i & 3) == 0 ? FLOOR : NEAR;
			writeLayer(out, near, 31, 2, 6144, true, new short[0][]);
		}
		writeRects(out, walls.subList(3, walls.size()), walls.subList(0, 3));
		writeRects(out, blockers);
		out.writeShort(actors.size());
		for (Placed actor : actors)
		{
			out.writeByte(actor.type);
			out.writeByte(actor.def);
			out.writeShort(actor.x);
			out.writeShort(actor.y);
			out.writeShort(actor.z);
			out.writeShort(actor.altY);
			out.writeShort(actor.trigger);
			out.writeByte(actor.path.length >> 1);
			if (actor.path.length > 0)
			{
				for (int point : actor.path)
					out.writeShort(point);
				out.writeByte(actor.pathMode);
			}
		}
		return bytes.toByteArray();
	}

	static int[] farBand()
	{
		int[] tiles = new int[31 * 4];
		java.util.Arrays.fill(tiles, FAR);
		return tiles;
	}

	/** Every fourth tile of the far band's second row lights up for 512 ms in each second. */
	static short[] lights()
	{
		short[] anim = new short[2 + 2 + 8];
		anim[0] = 512;
		anim[1] = 1 << 8;
		anim[2] = (short)(0x20 << 8 | FAR);
		anim[3] = (short)(0x20 << 8 | LIGHT);
		for (int i = 0; i < 8; ++i)
			anim[4 + i] = (short)((1 + 4 * i) << 6 | 1);
		return anim;
	}

	static void writeLayer(DataOutputStream out, int[] tiles, int cols, int rows, int pitch, boolean repeats, short[][] anims)
		throws IOException
	{
		out.writeShort(cols);
		out.writeShort(rows);
		out.writeInt(pitch);
		out.writeBoolean(repeats);
		for (int tile : tiles)
			out.writeByte(tile);
		out.writeShort(anims.length);
		for (short[] anim : anims)
		{
			out.writeShort(anim.length);
			for (short value : anim)
				out.writeShort(value);
		}
	}

	@SafeVarargs
	static void writeRects(DataOutputStream out, List<int[]>... lists) throws IOException
	{
		int count = 0;
		for (List<int[]> list : lists)
			count += list.size();
		out.writeShort(count);
		for (List<int[]> list : lists)
			for (int[] rect : list)
				for (int edge : rect)
					out.writeShort(edge);
	}

	// ---- animations: frames of {sequence, x, y, w, h, end action, target frame, delay}

	static final class Resource
	{
		final int format;
		final byte[] data;

		Resource(int format, byte[] data)
		{
			this.format = format;
			this.data = data;
		}
	}

	/** The hero's sequences 0-4, each one frame that stops; 3 (hit) and 4 use the fourth column. */
	static int[][] heroFrames(int w, int h)
	{
		return new int[][] { { 0, w, 0, w, h, 1, 0, 0 }, { 1, w, 0, w, h, 1, 0, 150 }, { 2, w, 0, w, h, 1, 0, 100 },
			{ 3, 3 * w, 0, w, h, 1, 0, 300 }, { 4, 3 * w, 0, w, h, 1, 0, 300 } };
	}

	/** An actor's sequences: 0 waits, 1 loops, 2 (after firing), 3 (hit) and 4 (dying) stop. */
	static int[][] actorFrames(int w, int h)
	{
		return new int[][] { { 0, 0, 0, w, h, 1, 0, 0 }, { 1, 0, 0, w, h, 2, 1, 200 }, { 2, 0, 0, w, h, 1, 0, 200 },
			{ 3, 0, 0, w, h, 1, 0, 150 }, { 4, 0, 0, w, h, 1, 0, 300 } };
	}

	/** A shot flies in sequence 1 and bursts in sequence 4. */
	static int[][] shotFrames(int size)
	{
		return new int[][] { { 0, 0, 0, size, size, 1, 0, 0 }, { 1, 0, 0, size, size, 2, 1, 100 },
			{ 4, 0, 0, size, size, 1, 0, 150 } };
	}

	/** The muzzle flash: sequence 100, two frames, stopping at the end. */
	static int[][] flashFrames(int x, int y, int w, int h)
	{
		return new int[][] { { 100, x, y, w, h, 0, 0, 60 }, { 100, x, y, w, h, 1, 0, 60 } };
	}

	/** An explosion: sequence 4, three frames, stopping at the end. */
	static int[][] explosionFrames(int size)
	{
		return new int[][] { { 4, 0, 0, size, size, 0, 0, 100 }, { 4, 0, 0, size, size, 0, 0, 100 },
			{ 4, 0, 0, size, size, 1, 0, 100 } };
	}

	/** One frame of the given sequence, jumping to itself and playing on. */
	static int[][] loopFrames(int sequence, int w, int h)
	{
		return new int[][] { { sequence, 0, 0, w, h, 2, -1, 200 } };
	}

	/** Joins frame lists; a target of -1 is the frame itself. */
	static int[][] concat(int[][]... lists)
	{
		List<int[]> frames = new ArrayList<>();
		for (int[][] list : lists)
			for (int[] frame : list)
			{
				frame = frame.clone();
				if (frame[6] == -1)
					frame[6] = frames.size();
				frames.add(frame);
			}
		return frames.toArray(new int[0][]);
	}

	/** An ANI as SpriteAnimation.load reads it: one embedded image, one animation. */
	static Resource ani(Resource image, int fps, int[][] frames) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0x2E414E49);
		out.writeBoolean(true);
		out.writeByte(1);
		out.writeInt(image.data.length);
		out.write(image.data);
		out.writeByte(1);
		out.writeByte(0);
		out.writeByte(fps);
		frames = concat(frames);
		out.writeShort(frames.length);
		for (int[] frame : frames)
			for (int value : frame)
				out.writeShort(value);
		return new Resource(1, bytes.toByteArray());
	}

	static Resource png(int w, int h, int rgb) throws IOException
	{
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; ++x)
			for (int y = 0; y < h; ++y)
				image.setRGB(x, y, rgb);
		return new Resource(0, encode(image));
	}

	static byte[] encode(BufferedImage image) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	/** A tenth of a second of silence: 8 kHz, 8-bit mono PCM. */
	static byte[] silentWave() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int samples = 800;
		out.writeBytes("RIFF");
		out.writeInt(Integer.reverseBytes(36 + samples));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short)1));
		out.writeShort(Short.reverseBytes((short)1));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeShort(Short.reverseBytes((short)1));
		out.writeShort(Short.reverseBytes((short)8));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(samples));
		for (int i = 0; i < samples; ++i)
			out.writeByte(0x80);
		return bytes.toByteArray();
	}

	static void write(String name, Object data) throws IOException
	{
		new File(OUT).mkdirs();
		try (FileOutputStream out = new FileOutputStream(OUT + name))
		{
			out.write(data instanceof Resource ? ((Resource)data).data : (byte[])data);
		}
	}
}
