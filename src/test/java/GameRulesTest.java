/*
 * Checks the game's rules on its classes directly, with no canvas running, and each test builds
 * its own small world. emptyWorld sets Actor.world to a fresh 1000 by 220 px GameLevel with no
 * layers, walls only outside the world, a hero with a 20 by 30 px box and three unit defs. The
 * helpers def, anim, actor and walls then add to that world in pixels. Tests call the method under
 * test or update by hand and compare fixed-point fields against values worked out in PX units.
 * Emulator.start runs once so that images can be created, and Emulator's reflection reaches
 * private members such as shieldTimer and sortIndices.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, on the game's classes as this JVM loads them; the emulator, started
 * once, serves their images.
 */
public class GameRulesTest
{
	/**
	 * One pixel in fixed point with 12 fractional bits.
	 */
	static final int PX = 4096;
	GameLevel world;
	Player2 hero;

	@BeforeClass
	public static void device() throws Exception
	{
		Emulator.start();
	}

	@Before
	public void emptyWorld() throws Exception
	{
		// Actor.world is static, so each test's fresh level replaces the one before, and the
		// actors made here act on it.
		Actor.world = world = new GameLevel(176, 220);
		world.layers = new TileMap[0];
		world.actors = new Actor[64];
		world.nearActors = new Actor[128];
		world.visibleActors = new Actor[128];
		world.collidableActors = new Actor[128];
		world.blockers = new int[0];
		// A 1000 by 220 px world, stored both in pixels and in fixed point.
		world.worldW = 1000;
		world.worldH = 220;
		world.worldWFixed = 1000 * PX;
		world.worldHFixed = 220 * PX;
		world.level = 1;
		// Only the outer walls here; tests that need more call walls again with their own rects.
		walls();
		hero = world.hero;
		// The hero's box runs 10 px either side of x and 30 px above y.
		hero.unitDef = def(-10, -30, 10, 0);
		hero.unitDef.speed = 240;
		// The hero spawns kind 2 actors of unit def 2, which is set below to speed 800 and damage
		// 40.
		hero.unitDef.spawnKind = 2;
		hero.unitDef.spawnDef = 2;
		// One 100 ms frame of sequence 1.
		hero.anim = anim(new int[] { 1, 0, 0, 1, 1, 1, 0, 100 });
		hero.x = 50 * PX;
		hero.y = 100 * PX;
		world.addActor(hero);
		// Index 0 is the hero's own def, so lookups by index find these three.
		GameCore.unitDefs = new GameCore[] { hero.unitDef, def(0, 0, 0, 0), def(0, -2, 0, 0) };
		GameCore.unitDefs[1].anim = anim(new int[] { 100, 0, 0, 1, 1, 1, 0, 50 });
		GameCore.unitDefs[2].speed = 800;
		GameCore.unitDefs[2].damage = 40;
	}

	static GameCore def(int left, int top, int right, int bottom)
	{
		// Takes the box in pixels and stores it in fixed point.
		GameCore def = new GameCore();
		def.boxLeft = left * PX;
		def.boxTop = top * PX;
		def.boxRight = right * PX;
		def.boxBottom = bottom * PX;
		return def;
	}

	/** Frames of {sequence, x, y, w, h, end action, target, delay}. */
	static SpriteAnimation anim(int[]... frames)
	{
		// Eight shorts per frame: i >> 3 is the frame and i & 7 the field.
		short[] data = new short[frames.length * 8];
		for (int i = 0; i < data.length; ++i)
			data[i] = (short)frames[i >> 3][i & 7];
		return new SpriteAnimation(20, Image.createImage(1, 1), data);
	}

	Actor actor(int kind, GameCore def, int x, int y)
	{
		// Placed in pixels, stored in fixed point and added to the world.
		Actor actor = new Actor(kind, def);
		actor.x = x * PX;
		actor.y = y * PX;
		world.addActor(actor);
		return actor;
	}

	/** The world's walls: loadWorld's record 0, bounds left, top and bottom, then these rects (px). */
	void walls(int... rects) throws Exception
	{
		// Three bound rects, each given as left, top, right, bottom: a strip left of x -1, one
		// above y -1 and one from y 220 down, leaving the world open between them.
		int[] bounds = { -1000, -1000, -1, 1220, -1000, -1000, 9000, -1, -1000, 220, 9000, 1220 };
		world.walls = new int[4 + bounds.length + rects.length];
		world.walls[0] = 40960000;
		world.walls[1] = -40960000;
		world.walls[2] = 45056000;
		world.walls[3] = 40960000;
		// Each pixel value, bounds first and then rects, is scaled by PX into walls from index 4
		// on.
		for (int i = 0; i < bounds.length + rects.length; ++i)
			world.walls[4 + i] = (i < bounds.length ? bounds[i] : rects[i - bounds.length]) * PX;
		// sortIndices builds index lists over walls keyed on the left, right, top and bottom
		// fields, which are the lists clearanceAlong searches.
		world.wallsByLeft = (short[])Emulator.call(world, "sortIndices", world.walls, 0, true);
		world.wallsByRight = (short[])Emulator.call(world, "sortIndices", world.walls, 2, false);
		world.wallsByTop = (short[])Emulator.call(world, "sortIndices", world.walls, 1, true);
		world.wallsByBottom = (short[])Emulator.call(world, "sortIndices", world.walls, 3, false);
	}

	@Test
	public void velocityPointsAtTheTargetAtTheUnitsSpeed()
	{
		GameCore def = def(0, 0, 0, 0);
		def.speed = 100;
		Actor actor = new Actor(3, def);
		actor.velY = 7;
		// A 10 px move right gives velX = 10 * PX / 10 * 100 = 100 << 12, while velY, with no part
		// in the move, keeps its 7.
		actor.setVelocity(0, 0, 10 * PX, 0);
		assertEquals(100 << 12, actor.velX);
		assertEquals(7, actor.velY);
		// A 30-40-50 px move: each axis gets its share of the speed, divided by the whole length.
		actor.setVelocity(0, 0, 30 * PX, -40 * PX);
		// With the integer division: 30 * 4096 / 50 = 2457, times 100 is 245700; -163840 / 50 =
		// -3276, times 100 is -327600.
		assertEquals(30 * PX / 50 * 100, actor.velX);
		assertEquals(-40 * PX / 50 * 100, actor.velY);
		// A zero-length move sets both axes to 0.
		actor.setVelocity(5, 5, 5, 5);
		assertEquals(0, actor.velX);
		assertEquals(0, actor.velY);
		// A move of one fixed-point unit, less than a pixel, gives no velocity.
		actor.setVelocity(0, 0, 1, 1);
		assertEquals(0, actor.velX);
	}

	@Test
	public void clearanceStopsOnePixelShortOfTheNearestWallInLine() throws Exception
	{
		// Walls to the right of, left of, above and below the actor, plus one out of line at 200
		// to 210 px.
		walls(120, 90, 130, 110, 60, 90, 70, 110, 95, 40, 105, 50, 95, 150, 105, 160, 200, 0, 210, 20);
		Actor actor = actor(3, def(-5, -5, 5, 5), 100, 100);
		// Moving right, direction 1: the box's right edge at 105 px and the wall at 120 px leave
		// 15 px, so it may go 14.
		assertEquals(14 * PX, actor.clearanceAlong(world.walls, world.wallsByLeft, 1, 20 * PX));
		// The request caps the result: asking for 5 px gives 5.
		assertEquals(5 * PX, actor.clearanceAlong(world.walls, world.wallsByLeft, 1, 5 * PX));
		// Moving left, direction 0: from the left edge at 95 to the wall's right edge at 70 is 25
		// px, so 24.
		assertEquals(24 * PX, actor.clearanceAlong(world.walls, world.wallsByRight, 0, 40 * PX));
		// Moving up, direction 2: from the top edge at 95 to the wall's bottom at 50 is 45 px, so
		// 44; moving down, direction 3, is the same 45 px to the wall at 150.
		assertEquals(44 * PX, actor.clearanceAlong(world.walls, world.wallsByBottom, 2, 60 * PX));
		assertEquals(44 * PX, actor.clearanceAlong(world.walls, world.wallsByTop, 3, 60 * PX));
		// Out of line with every inner wall, it runs to the world's bounds.
		actor.x = 150 * PX;
		actor.y = 130 * PX;
		// From the bottom edge at 135 to the bottom bound's top at 220 is 85 px, so 84.
		assertEquals(84 * PX, actor.clearanceAlong(world.walls, world.wallsByTop, 3, 200 * PX));
		// Stepping back, the hero stops there too, and a shortened step still goes back.
		hero.x = 85 * PX;
		// The hero's left edge starts at 75 px, 5 px from the wall that ends at 70.
		hero.moveHorizontally(-1);
		for (int t = 0, x = hero.x; t < 4; ++t, x = hero.x)
		{
			hero.update(50);
			assertTrue(hero.x <= x);
		}
		// It stops with its left edge at 71, one pixel clear, so x is 81.
		assertEquals(81 * PX, hero.x);
	}

	@Test
	public void collisionNeedsOverlappingBoxesAndAPresentTarget()
	{
		Actor a = actor(3, def(0, 0, 10, 10), 0, 0), b = actor(3, def(0, 0, 10, 10), 10, 10);
		// Boxes spanning 0 to 10 and 10 to 20 meet only at a corner and still count.
		assertTrue(a.collidesWith(b));
		// Moving one fixed-point unit, 1/4096 px, apart is enough to miss.
		b.x += 1;
		assertFalse(a.collidesWith(b));
		b.x = 5 * PX;
		// An actor never collides with itself.
		assertFalse(a.collidesWith(a));
		for (int state : new int[] { -1, 5, 4 })
		{
			b.state = state;
			// States -1, 5 and 4 each make b miss.
			assertFalse(a.collidesWith(b));
		}
		// Kind 5 collides even in state 4, the state the loop left it in.
		b.kind = 5;
		assertTrue(a.collidesWith(b));
		// With shadows, the z ranges must meet too: zMin is the top of the range.
		b.state = 1;
		world.hasShadows = true;
		a.unitDef.zMin = b.unitDef.zMin = 10 * PX;
		assertTrue(a.collidesWith(b));
		b.z = 11 * PX;
		// b's z of 11 px lies past a's zMin of 10 px.
		assertFalse(a.collidesWith(b));
		// A timed hazard counts only while its cooldown is within maxRange.
		GameCore timed = def(0, 0, 10, 10);
		timed.minRange = 1000;
		timed.maxRange = 500;
		Actor hazard = actor(10, timed, 5, 5);
		world.hasShadows = false;
		hazard.update(0);
		assertTrue(a.collidesWith(hazard));
		// After update(500) the cooldown is 1500, beyond maxRange 500, so the hazard no longer
		// touches.
		hazard.update(500);
		assertEquals(1500, hazard.cooldown);
		assertFalse(a.collidesWith(hazard));
	}

	@Test
	public void attacksDamageInThousandthsAndKillsPayTheirReward()
	{
		GameCore shot = def(0, 0, 0, 0);
		shot.damage = 5;
		GameCore enemyDef = def(0, 0, 0, 0);
		enemyDef.reward = 50;
		Actor attacker = actor(2, shot, 0, 0), enemy = actor(3, enemyDef, 0, 0);
		enemy.setState(1);
		enemy.health = 8000;
		// Damage 5 takes 5000 health, a thousand times its value, so 8000 becomes 3000; the
		// attacker's own state becomes -1.
		attacker.attackTarget(enemy, true);
		assertEquals(3000, enemy.health);
		assertEquals(1, enemy.state);
		assertEquals(-1, attacker.state);
		hero.coins = 980;
		hero.lives = 3;
		// The next 5000 leaves no health, clamped at 0; the reward of 50 takes coins from 980 to
		// 1030, past 1000, and adds a life.
		attacker.attackTarget(enemy, true);
		assertEquals(0, enemy.health);
		assertEquals(1030, hero.coins);
		assertEquals(4, hero.lives);
		// Mission 4 doubles the reward; lives stop at 9; a dead hero earns none.
		world.level = 4;
		hero.coins = 1950;
		hero.lives = 9;
		enemy.health = 1;
		// Reward 100 in mission 4: coins go from 1950 to 2050, past 2000, but 9 lives stay 9.
		attacker.attackTarget(enemy, true);
		assertEquals(2050, hero.coins);
		assertEquals(9, hero.lives);
		hero.coins = 1990;
		hero.lives = 2;
		hero.health = 0;
		enemy.health = 1;
		// Coins still rise from 1990 to 2090, but the hero at health 0 gains no life.
		attacker.attackTarget(enemy, true);
		assertEquals(2090, hero.coins);
		assertEquals(2, hero.lives);
	}

	@Test
	public void aWaveSplitsItsOffsetsIntoPathsOrAimsAtTheHero()
	{
		GameCore spawner = def(-5, -5, 5, 5);
		spawner.spawnCount = 2;
		spawner.spawnKind = 4;
		spawner.spawnDef = 2;
		spawner.spawnOffset = 3 * PX;
		// Eight offsets for two spawns, four each: two x, y points relative to the spawner.
		spawner.pathOffsets = new int[] { -10 * PX, 0, -50 * PX, 0, -10 * PX, 8 * PX, -50 * PX, 20 * PX };
		Actor actor = actor(3, spawner, 300, 100);
		actor.spawnWave();
		// Slots 2 and 3 follow the hero in slot 0 and the spawner in slot 1.
		Actor first = world.actors[2], second = world.actors[3];
		assertEquals(4, first.kind);
		assertSame(GameCore.unitDefs[2], first.unitDef);
		// First spawn: (-10, 0) and (-50, 0) from (300, 100) give (290, 100) then (250, 100).
		assertArrayEquals(new int[] { 290 * PX, 100 * PX, 250 * PX, 100 * PX }, first.path);
		assertArrayEquals(new int[] { 290 * PX, 108 * PX, 250 * PX, 120 * PX }, second.path);
		// The second spawn gets spawnOffset, 3 px, as altY and starts in state 1.
		assertEquals(3 * PX, second.altY);
		assertEquals(1, second.state);
		// Two offsets a spawn: it heads for the middle of the hero's box, at its front.
		spawner.spawnCount = 1;
		spawner.pathOffsets = new int[] { -10 * PX, 0 };
		actor.spawnWave();
		// The hero at (50, 100) has box right 10 and box y from -30 to 0, so its front is x 60 and
		// its middle y 85.
		assertArrayEquals(new int[] { 290 * PX, 100 * PX, 60 * PX, 85 * PX }, world.actors[4].path);
	}

	@Test
	public void aPathEndsByItsModeAndTheUnitsFlags()
	{
		GameCore def = def(0, 0, 0, 0);
		def.speed = 100;
		// The pairs are mode 0 with flags 0, 2 and 4, then modes 2 and 1 with no flags.
		int[] modes = { 0, 0, 0, 2, 1 }, flags = { 0, 2, 4, 0, 0 };
		for (int i = 0; i < modes.length; ++i)
		{
			def.flags = flags[i];
			Actor actor = actor(3, def, 0, 0);
			actor.path = new int[] { 0, 0, 10 * PX, 0 };
			actor.pathMode = modes[i];
			actor.setState(1);
			for (int t = 0; t < 9; ++t)
				actor.update(50);
			// Mode 0 ends with no path and stays in state 1; flag 2 instead removes the actor (-1)
			// and flag 4 sets state 5; mode 2 brings it back to x 0, and mode 1 leaves it heading
			// back with velX below 0.
			int[] states = { 1, -1, 5, 1, 1 };
			assertEquals("mode " + modes[i] + " flags " + flags[i], states[i], actor.state);
			if (i == 0)
				assertNull(actor.path);
			else if (modes[i] == 2)
				assertEquals(0, actor.x);
			else if (modes[i] == 1)
				assertTrue(actor.velX < 0);
		}
	}

	@Test
	public void heroDamageScalesByMissionAndShieldsStopIt() throws Exception
	{
		GameCore hazardDef = def(-20, -40, 20, 10);
		hazardDef.damage = 10;
		Actor hazard = actor(9, hazardDef, 50, 100);
		// The hero finds the hazard through nearActors, filled here by hand because world.update
		// does not run.
		world.nearActors[0] = hazard;
		world.nearCount = 1;
		// Damage 10 over one 50 ms frame costs 250 in mission 1, 1.5 times that in mission 2 and
		// twice that in mission 3.
		int[] levels = { 1, 2, 3 }, losses = { 250, 375, 500 };
		for (int i = 0; i < levels.length; ++i)
		{
			world.level = levels[i];
			hero.health = 409600;
			// shieldTimer is private, and it is cleared on each pass so that no shield blocks the
			// loss.
			Emulator.set(hero, "shieldTimer", 0);
			hero.update(50);
			assertEquals("mission " + levels[i], 409600 - losses[i], hero.health);
		}
		hero.health = 409600;
		hero.powerState = 2;
		// powerState 2 with time left on powerTimer blocks the damage, as does shieldTimer on its
		// own below.
		hero.powerTimer = 1000;
		hero.update(50);
		assertEquals(409600, hero.health);
		hero.powerState = -1;
		Emulator.set(hero, "shieldTimer", 1000);
		hero.update(50);
		assertEquals(409600, hero.health);
		// A bursting hazard deals a thousand times its damage at once and is gone.
		hazardDef.flags = 1;
		Emulator.set(hero, "shieldTimer", 0);
		// With flag 1 the hazard deals 10 * 1000 = 10000 at once, and its state becomes -1.
		hero.update(50);
		assertEquals(409600 - 10000, hero.health);
		assertEquals(-1, hazard.state);
	}

	@Test
	public void aHeroAtNoHealthLosesALifeRespawnsClearAndEndsWithoutLives() throws Exception
	{
		walls(0, 0, 40, 219);
		// A wall from x 0 to 40 and a blocker from 45 to 70 px, both spanning the full height.
		world.blockers = new int[] { 45 * PX, 0, 70 * PX, 219 * PX };
		GameCore hazardDef = def(-20, -40, 20, 10);
		hazardDef.damage = 1000;
		hazardDef.flags = 1;
		for (int lives = 2; lives > 0; --lives)
		{
			hero.lives = lives;
			hero.health = 1;
			Emulator.set(hero, "shieldTimer", 0);
			// A fresh bursting hazard is placed at the hero's current pixel position on each pass,
			// since the hero moves after respawning.
			world.nearActors[0] = actor(9, hazardDef, hero.x >> 12, hero.y >> 12);
			world.nearCount = 1;
			// Damage 1000 with flag 1 deals a million, far past health 1.
			hero.update(50);
			assertEquals(lives - 1, hero.lives);
			assertEquals(4, hero.state);
			world.nearCount = 0;
			// The respawn follows a path; up to 100 frames wait for it to end.
			for (int t = 0; t < 100 && hero.path != null; ++t)
				hero.update(50);
			if (hero.lives > 0)
			{
				// At the first spot right of the scroll edge clear of the wall and the blocker
				assertEquals(1, hero.state);
				assertEquals(409600, hero.health);
				// The box's left edge lands between 70 and 82 px, past the blocker's right edge.
				assertTrue(hero.x + hero.unitDef.boxLeft > 70 * PX);
				assertTrue(hero.x + hero.unitDef.boxLeft < 82 * PX);
			}
		}
		// With no lives left the hero ends in state 5, which RandomUtil.update turns into a new
		// game.
		assertEquals(5, hero.state);
	}

	@Test
	public void anUpdateDropsActorsLeftBehindAndSortsTheRestByDepth()
	{
		world.scroll = 0;
		world.scrollPos = 200 * PX;
		Actor behind = actor(3, def(-5, -5, 5, 5), 100, 100);
		Actor gone = actor(3, def(-5, -5, 5, 5), 300, 100);
		Actor front = actor(3, def(-5, -5, 5, 5), 300, 100), back = actor(3, def(-5, -5, 5, 5), 320, 100);
		Actor tree = actor(0, def(0, 0, 0, 0), 310, 100);
		front.altY = 5;
		back.altY = -3;
		tree.altY = -9;
		gone.state = -1;
		// Of the six actors, behind at 100 px and gone in state -1 are dropped, and the hero,
		// front, back and tree remain.
		world.update(0);
		assertEquals(4, world.actorCount);
		assertFalse(java.util.Arrays.asList(world.actors).contains(behind));
		assertFalse(java.util.Arrays.asList(world.actors).contains(gone));
		assertEquals(4, world.visibleCount);
		// All four stand at y 100, and the depth sort puts tree and back, with the lowest altY,
		// first.
		assertSame(tree, world.visibleActors[0]);
		assertSame(back, world.visibleActors[1]);
		assertEquals(2, world.nearCount);
	}

	@Test
	public void layersScrollByTheirPitchSoWallsStayWithTheirTiles() throws Exception
	{
		// The real mission 1, stage 1 data, as the game loads it.
		world.loadLevel(1, 1);
		world.loadWorld(1);
		world.scrollPos = 1000 * PX;
		world.update(0);
		// update sets scroll from scrollPos, here 1000 px.
		assertEquals(1000, world.scroll >> 12);
		assertEquals(world.scroll >> 12, world.layers[1].scrollX);
		// With pitch 4096, layer 1's scrollX equals the scroll in pixels, so it moves with the
		// walls.
		assertEquals(4096, world.layers[1].pitch);
		// The far band moves at half the speed and repeats.
		assertEquals(2048, world.layers[0].pitch);
		// Pitch 2048 halves the scroll, 1000 * 2048 / 4096 = 500, which is then taken modulo the
		// layer's width less 240.
		assertEquals(500 % (world.layers[0].pixelWidth - 240), world.layers[0].scrollX);
	}

	@Test
	public void framesPlayOnStopOrJumpByTheirEndAction()
	{
		SpriteAnimation anim = anim(new int[] { 1, 0, 0, 1, 1, 0, 0, 100 }, new int[] { 1, 10, 0, 1, 1, 1, 0, 100 },
			new int[] { 2, 20, 0, 1, 1, 2, 0, 100 }, new int[] { 3, 30, 0, 1, 1, 3, 2, 100 });
		// Sequence 1 starts on frame 0 at srcX 0; end action 0 moves it to frame 1 after 100 ms.
		anim.setSequence(1);
		SpriteAnimation.tickAll(100);
		assertEquals(10, anim.srcX);
		SpriteAnimation.tickAll(100);
		// Frame 1's end action 1 stops the animation.
		assertFalse(anim.active);
		anim.setSequence(2);
		// Frame 2's end action 2 leads to frame 0, srcX 0, and the animation keeps playing.
		SpriteAnimation.tickAll(100);
		assertEquals(0, anim.srcX);
		assertTrue(anim.active);
		anim.setSequence(3);
		// Frame 3's end action 3 jumps to its target, frame 2 at srcX 20, and stops there.
		SpriteAnimation.tickAll(100);
		assertEquals(20, anim.srcX);
		assertFalse(anim.active);
		// It stays stopped when the tick also outlasts the frame it jumped to.
		anim.setSequence(3);
		SpriteAnimation.tickAll(250);
		assertEquals(20, anim.srcX);
		assertFalse(anim.active);
		// A long tick plays through several frames; the last frame's advance wraps to the first.
		anim.setSequence(1);
		// 250 ms runs frame 0 and then frame 1, which stops at 200 ms; the last 50 ms are dropped.
		SpriteAnimation.tickAll(250);
		assertEquals(10, anim.srcX);
		assertFalse(anim.active);
		SpriteAnimation loop = anim(new int[] { 0, 0, 0, 1, 1, 0, 0, 50 }, new int[] { 0, 10, 0, 1, 1, 0, 0, 50 });
		loop.resume();
		// Two 50 ms frames with end action 0: after 100 ms the second frame wraps back to the
		// first.
		SpriteAnimation.tickAll(100);
		assertEquals(0, loop.srcX);
		assertTrue(loop.active);
		// stopAll stops every animation, the loop included.
		SpriteAnimation.stopAll();
		assertFalse(loop.active);
	}

	@Test
	public void aTileMapClampsItsScrollAndAnimatesItsTiles()
	{
		TileMap map = new TileMap(16, 32, 32, true, false);
		byte[] tiles = new byte[8 * 2];
		// Row 1, column 3 of the 8 by 2 map holds tile 2.
		tiles[8 + 3] = 2;
		map.load(Image.createImage(64, 16), tiles, 8, 2, 4096, false, new short[][] { { 100, 0x0100, 0x0102, 0x0103, 3 << 6 | 1 } });
		map.scrollTo(-5, 0);
		assertEquals(0, map.scrollX);
		map.scrollTo(500, 0);
		// Clamped to the map's 128 px width less the 32 px view, which is 96.
		assertEquals(128 - 32, map.scrollX);
		map.scrollTo(50, 0);
		assertEquals(50, map.scrollX);
		map.animate(99);
		// 99 ms is not yet enough; the hundredth ms changes the tile to 3, and 16 ms more bring
		// back 2.
		assertEquals(2, tiles[8 + 3]);
		map.animate(1);
		assertEquals(3, tiles[8 + 3]);
		map.animate(16);
		assertEquals(2, tiles[8 + 3]);
		// Ids from 128 lie in the sheet's lower rows: 0x91 is column 1, row 9, red here.
		int[] sheet = new int[32 * 160];
		// Red only at x 16 to 31 and y 144 to 159, the cell of id 0x91 in 16 px tiles.
		for (int i = 0; i < sheet.length; ++i)
			sheet[i] = i % 32 >= 16 && i / 32 >= 144 ? 0xffff0000 : 0xff0000ff;
		TileMap high = new TileMap(16, 32, 32, false, false);
		high.load(Image.createRGBImage(sheet, 32, 160, false), new byte[] { 0, (byte)0x91, 0, 0 }, 2, 2, 4096, false,
			new short[][] { { 1, 0x0100, 0x0100, 0x0191, 0 } });
		high.animate(1);
		Image view = Image.createImage(32, 32);
		high.drawTo(view.getGraphics(), 0, 0);
		int[] cells = new int[2];
		// x 4 lies in the first tile and x 20 in the second, tile 0x91; both must come out red.
		view.getRGB(cells, 0, 2, 4, 4, 2, 1);
		view.getRGB(cells, 1, 2, 20, 4, 1, 1);
		assertArrayEquals(new int[] { 0xffff0000, 0xffff0000 }, cells);
	}

	static String[] lines(GlyphFont font, String text, int width)
	{
		// lines[0] is the count; each entry after it holds the start in its low 20 bits and the
		// length above them.
		int[] lines = font.splitLines(text, width);
		String[] result = new String[lines[0]];
		for (int i = 0; i < result.length; ++i)
			result[i] = text.substring(lines[i + 1] & 0xfffff, (lines[i + 1] & 0xfffff) + (lines[i + 1] >>> 20));
		return result;
	}

	@Test
	public void textBreaksBeforeTheWordThatOverflowsOrInsideAWordTooLong()
	{
		byte[] widths = new byte['Z' - ' ' + 1];
		java.util.Arrays.fill(widths, (byte)5);
		// Space is 3 px wide and every other glyph 5 px.
		widths[0] = 3;
		GlyphFont font = new GlyphFont(Image.createImage(64, 48), 0, widths, 8, 1, 2, ' ', 'Z');
		// The line breaks after the space, which stays at the end of its line.
		assertArrayEquals(new String[] { "ABC ", "DEFGH" }, lines(font, "ABC DEFGH", 30));
		assertArrayEquals(new String[] { "AB ", "CD ", "EF" }, lines(font, "AB CD EF", 20));
		// There is no space to break at, so the word is cut every three glyphs.
		assertArrayEquals(new String[] { "ABC", "DEF", "G" }, lines(font, "ABCDEFG", 20));
		// Newlines break lines, and a trailing newline adds no empty line.
		assertArrayEquals(new String[] { "AB", "CD" }, lines(font, "AB\nCD\n", 100));
	}

	@Test
	public void glyphsDrawFromTheirRowOfTheSheetBelowRow128Too()
	{
		int[] sheet = new int[4 * 136];
		// Only rows 128 to 135, the last eight of 136, are red.
		java.util.Arrays.fill(sheet, 128 * 4, sheet.length, 0xffff0000);
		GlyphFont font = new GlyphFont(Image.createRGBImage(sheet, 4, 136, true), 128, new byte[] { 4 }, 8, 0, 0, 'A', 'A');
		Image screen = Image.createImage(8, 8);
		font.drawString(screen.getGraphics(), "A", 0, 0, 20);
		int[] pixel = new int[1];
		// Red at (3, 7) shows that glyph A was drawn from those rows.
		screen.getRGB(pixel, 0, 1, 3, 7, 1, 1);
		assertEquals(0xffff0000, pixel[0]);
	}

	@Test
	public void numbersArePaddedAfterTheirSign()
	{
		CharBuffer text = new CharBuffer(2);
		// Width 3 counts digits only, so -5 becomes -005.
		text.appendPadded(-5, 3, '0');
		assertEquals("-005", new String(text.buffer, 0, text.length));
		// A buffer made with capacity 2 still takes seven digits.
		text.reset().append(1234567);
		assertEquals("1234567", new String(text.buffer, 0, text.length));
		text.reset().append("AB").append(0).appendPadded(42, 4, ' ');
		assertEquals("AB0  42", new String(text.buffer, 0, text.length));
		// Ten digits, close to the top of the int range.
		text.reset().append(2000000000);
		assertEquals("2000000000", new String(text.buffer, 0, text.length));
	}

	@Test
	public void transformedRegionsMirrorAndTurn()
	{
		int r = 0xffff0000, g = 0xff00ff00, b = 0xff0000ff, w = 0xffffffff;
		Image strip = Image.createRGBImage(new int[] { r, g, b, w }, 4, 1, false), screen = Image.createImage(10, 10);
		// Transform 2 is Sprite.TRANS_MIRROR and 5 is TRANS_ROT90; anchor 20 is TOP | LEFT.
		GameCanvas.drawRegionTransformed(screen.getGraphics(), strip, 0, 0, 4, 1, 2, 0, 0, 20);
		GameCanvas.drawRegionTransformed(screen.getGraphics(), strip, 0, 0, 4, 1, 5, 0, 2, 20);
		int[] row = new int[4], column = new int[4];
		screen.getRGB(row, 0, 4, 0, 0, 4, 1);
		screen.getRGB(column, 0, 1, 0, 2, 1, 4);
		// Mirrored, the strip reads white, blue, green, red.
		assertArrayEquals(new int[] { w, b, g, r }, row);
		// Turned, it runs down from y 2 in its original order.
		assertArrayEquals(new int[] { r, g, b, w }, column);
		// Turned a quarter, it is 1 wide and 4 high about a centre anchor.
		GameCanvas.drawRegionTransformed(screen.getGraphics(), strip, 0, 0, 4, 1, 5, 8, 5, 3);
		screen.getRGB(column, 0, 1, 8, 3, 1, 4);
		assertArrayEquals(new int[] { r, g, b, w }, column);
	}
}
