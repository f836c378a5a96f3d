/*
 * Runs the whole game inside the emulator and checks each behaviour through the canvas and the
 * level's fields. Most tests call play to jump to a mission and stage. They then either press keys
 * and wait with until for fields to change, or they freeze the canvas, rewrite fields through
 * Emulator's reflection helpers, advance the game themselves with step and thaw it again. level
 * and hero are fetched once, and every test shares the one running game, so values one test leaves
 * behind reach the tests after it. The name order matters: job13 exits the MIDlet, and job14
 * therefore works on the level directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One test a job of shared/JOBS.md, each driving the game the emulator runs through its canvas's
 * keys. They run in name order, and the exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest extends Emulator
{
	/**
	 * Read once in startGame and used by every test, so a field one test leaves set, such as coins
	 * or lives, is seen by the tests after it.
	 */
	static Object level, hero;

	@BeforeClass
	public static void startGame() throws Exception
	{
		// start returns at once when the MIDlet is already known, so this class and GameRulesTest
		// share one emulator run within a JVM; it polls up to 400 times 25 ms, ten seconds, for
		// the canvas to leave state 0.
		start();
		level = get(game, "level");
		hero = get(level, "hero");
	}

	/** Leaves the briefing of the given stage with FIRE. */
	static void play(int mission, int stage) throws Exception
	{
		// Frozen, so no game frame runs while mission, stage and briefing are only partly
		// rewritten.
		freeze();
		set(game, "mission", mission);
		set(game, "stage", stage);
		set(game, "briefing", true);
		thaw();
		// FIRE during a briefing makes onKeyPressed call startStage, which loads the mission and
		// stage; up to 2000 ms are allowed for that load.
		tap(action(Canvas.FIRE));
		// Waiting on level.variant as well as briefing makes sure the stage asked for, not the one
		// before it, is the one loaded.
		assertTrue(until(2000, () -> num(game, "briefing") == 0 && num(level, "variant") == stage));
	}

	static Image render() throws Exception
	{
		// 176 by 220 is the screen size every pixel count below assumes; render returns without
		// drawing while paused is set.
		Image screen = Image.createImage(176, 220);
		call(game, "render", screen.getGraphics());
		return screen;
	}

	static int count(Image image, int x, int y, int w, int h, int rgb)
	{
		int[] pixels = new int[w * h];
		image.getRGB(pixels, 0, w, x, y, w, h);
		int count = 0;
		// Only the low 24 bits are compared, so the alpha byte that getRGB returns does not
		// matter.
		for (int pixel : pixels)
			if ((pixel & 0xffffff) == rgb)
				++count;
		return count;
	}

	/** The first actor of the level of this kind, moved onto the hero. */
	static Object onHero(int kind) throws Exception
	{
		Object[] actors = (Object[])get(level, "actors");
		// actorCount is read again on each pass, and the loop looks only at that many leading
		// entries of actors.
		for (int i = 0; i < num(level, "actorCount"); ++i)
			if (num(actors[i], "kind") == kind)
			{
				set(actors[i], "x", num(hero, "x"));
				set(actors[i], "y", num(hero, "y"));
				// Only x and y are copied, so the actor keeps its own z and box.
				return actors[i];
			}
		throw new AssertionError("no actor of kind " + kind);
	}

	@Test
	public void job01StartShowsTheFirstBriefingAndAResumeKeepsTheGame() throws Exception
	{
		// The canvas the MIDlet shows is the RandomUtil instance the emulator made.
		assertEquals("RandomUtil", game.getClass().getName());
		assertSame(game, Display.getDisplay(midlet).getCurrent());
		assertEquals(1, num(game, "briefing"));
		assertEquals(1, num(game, "mission"));
		assertEquals(1, num(game, "stage"));
		call(midlet, "pauseApp");
		// A pause and a resume must keep the same canvas object, so the game in progress is not
		// rebuilt.
		call(midlet, "startApp");
		assertSame(game, get(midlet, "canvas"));
	}

	@Test
	public void job02BriefingWrapsTheIntroToTheScreenAndFireLeavesIt() throws Exception
	{
		freeze();
		set(game, "mission", 2);
		set(game, "stage", 1);
		set(game, "briefing", true);
		// render draws the title centred on halfWidth at y 16 and the intro wrapped from x 8, y
		// 40.
		Image intro = render();
		// The title's glyphs are centred above the text; the intro's lines stay inside the screen.
		assertTrue(count(intro, 0, 16, 176, 8, 0xffffff) > 0);
		// A centred title leaves the leftmost 60 px of its 8 px row black.
		assertEquals(0, count(intro, 0, 16, 60, 8, 0xffffff));
		int lines = 0;
		// Probes 8 px bands every 10 px from y 40 and counts those with any white in them.
		for (int y = 40; y < 220; y += 10)
			if (count(intro, 0, y, 176, 8, 0xffffff) > 0)
				++lines;
		assertTrue(lines >= 5);
		// The intro wraps to screenWidth - 16 = 160 px starting at x 8, so it ends by x 168 and
		// the last 7 columns, 169 to 175, stay black.
		assertEquals(0, count(intro, 169, 0, 7, 220, 0xffffff));
		set(game, "stage", 4);
		// Stage 4 selects BOSS_INTROS in place of MISSION_INTROS, so the two screens must differ.
		Image bossIntro = render();
		int[] a = new int[176 * 220], b = new int[176 * 220];
		intro.getRGB(a, 0, 176, 0, 0, 176, 220);
		bossIntro.getRGB(b, 0, 176, 0, 0, 176, 220);
		assertFalse(java.util.Arrays.equals(a, b));
		thaw();
		// While a stage loads the canvas is paused: a key pressed then is dropped.
		set(game, "paused", true);
		tap(action(Canvas.FIRE));
		assertEquals(1, num(game, "briefing"));
		set(game, "paused", false);
		// Now FIRE starts the stage set above, so level.level and level.variant must read 2 and 4.
		tap(action(Canvas.FIRE));
		assertTrue(until(2000, () -> num(game, "briefing") == 0));
		assertEquals(2, num(level, "level"));
		assertEquals(4, num(level, "variant"));
	}

	@Test
	public void job03AStageScrollsAtItsSpeedAndAnimatesItsTiles() throws Exception
	{
		play(1, 1);
		// GameCanvas.elapsed is static and grows with game time, so its change tells how far the
		// level should have scrolled.
		Class<?> canvas = type("GameCanvas");
		int scroll = num(level, "scroll"), elapsed = num(canvas, "elapsed");
		// One byte of the first layer's tile map; waiting for it to change shows that tiles
		// animate and lets enough time pass to measure the scrolling.
		byte light = ((byte[])get(((Object[])get(level, "layers"))[0], "tileMap"))[32];
		assertTrue(until(2000, () -> ((byte[])get(((Object[])get(level, "layers"))[0], "tileMap"))[32] != light));
		int moved = num(level, "scroll") - scroll, time = num(canvas, "elapsed") - elapsed;
		// The game keeps running between the reads of scroll and elapsed, so 150 ms worth of
		// scrolling is allowed either way.
		assertEquals(num(level, "speed") * time, moved, num(level, "speed") * 150);
		freeze();
		// Past the blink that follows the stage's start
		set(hero, "shieldTimer", 0);
		Image screen = render();
		thaw();
		// Pixel counts over the top 64 rows and the 156 rows below them show that level.paint drew
		// the stage's colours.
		assertTrue(count(screen, 0, 0, 176, 64, 0x283c78) > 0);
		assertTrue(count(screen, 0, 64, 176, 156, 0x2060ff) > 0);
	}

	@Test
	public void job04ArrowsSteerTheHeroAndZeroJumps() throws Exception
	{
		play(1, 1);
		int right = action(Canvas.RIGHT), down = action(Canvas.DOWN);
		// x is taken relative to scroll, since the view keeps scrolling while the keys are held
		// and raw x would count that movement too.
		int x = num(hero, "x") - num(level, "scroll"), y = num(hero, "y");
		call(game, "keyPressed", right);
		call(game, "keyPressed", down);
		assertTrue(until(1000, () -> num(hero, "velX") > 0 && num(hero, "velY") > 0));
		frames(6);
		// Release calls moveHorizontally(0) and moveVertically(0), which the next wait sees as
		// zero velocity.
		call(game, "keyReleased", right);
		call(game, "keyReleased", down);
		assertTrue(until(1000, () -> num(hero, "velX") == 0 && num(hero, "velY") == 0));
		assertTrue(num(hero, "x") - num(level, "scroll") > x);
		assertTrue(num(hero, "y") > y);
		// KEY_NUM0 sets velZ to 268 only while the hero stands at z 0 with no vertical speed; the
		// second wait sees it land.
		tap(Canvas.KEY_NUM0);
		assertTrue(until(1000, () -> num(hero, "z") > 0));
		assertTrue(until(2000, () -> num(hero, "z") == 0 && num(hero, "velZ") == 0));
	}

	@Test
	public void job05FireShootsWavesByPower() throws Exception
	{
		play(1, 1);
		Class<?> player = type("Player2");
		// autoFire is a static of Player2; this first STAR turns it off so that only FIRE shoots,
		// and the STAR at the end turns it on again for the tests that follow.
		tap(Canvas.KEY_STAR);
		assertTrue(until(1000, () -> num(player, "autoFire") == 0));
		tap(action(Canvas.FIRE));
		assertTrue(until(1000, () -> flying(2) > 0));
		freeze();
		try
		{
			Object flash = get(((Object[])get(type("GameCore"), "unitDefs"))[1], "anim");
			// powerState -1, 3 and 4 must fire 1, 2 and 3 shots of kind 2 for each press;
			// powerTimer 15000 keeps each power in force for the shot.
			int[] powers = { -1, 3, 4 };
			for (int i = 0; i < powers.length; ++i)
			{
				// Five 100 ms frames, half a second, separate each press from the one before.
				for (int t = 0; t < 5; ++t)
					step(100);
				int before = flying(2);
				set(hero, "powerState", powers[i]);
				set(hero, "powerTimer", 15000);
				call(hero, "fire");
				// One 1 ms frame, after which flying must count the new shots and the animation of
				// unit def 1 must be active.
				step(1);
				assertEquals(i + 1, flying(2) - before);
				assertEquals(1, num(flash, "active"));
			}
		}
		finally
		{
			// Thawed even when an assertion fails, so later tests do not find the canvas stopped.
			thaw();
		}
		tap(Canvas.KEY_STAR);
		assertTrue(until(1000, () -> num(player, "autoFire") == 1));
	}

	@Test
	public void job06EnemiesWakeAndFireAndHazardsEndTheGame() throws Exception
	{
		play(1, 1);
		freeze();
		Object[] actors = (Object[])get(level, "actors");
		Object spawner = null;
		// Keeps the last actor whose unit def spawns kind 4 actors.
		for (int i = 0; i < num(level, "actorCount"); ++i)
			if (num(actors[i], "unitDef.spawnKind") == 4)
				spawner = actors[i];
		// The hero passes the spawner's trigger and stands within its range, to its left.
		set(hero, "x", num(spawner, "x") - (100 << 12));
		set(level, "scrollPos", (long)num(hero, "x") - (20 << 12));
		// One 50 ms frame must be enough for the spawner to leave state 0.
		step(50);
		assertNotEquals(0, num(spawner, "state"));
		// Up to 80 frames of 50 ms, four seconds of game time, for a kind 4 shot to be in flight.
		for (int t = 0; t < 80 && flying(4) == 0; ++t)
			step(50);
		assertTrue(flying(4) > 0);
		// The last life ends on a hazard: a new game starts at mission 1's briefing.
		set(hero, "lives", 1);
		set(hero, "health", 1);
		set(hero, "shieldTimer", 0);
		Object hazard = onHero(9);
		thaw();
		// With one life and health 1, contact with the hazard puts the hero in state 4 and takes
		// its last life.
		assertTrue(until(1000, () -> num(hero, "state") == 4));
		assertEquals(0, num(hero, "lives"));
		// When the hero reaches state 5, RandomUtil.update calls newGame, which sets mission 1 and
		// the briefing; 8 s covers the death sequence.
		assertTrue(until(8000, () -> num(game, "briefing") == 1));
		assertEquals(1, num(game, "mission"));
		// The reset in newGame restores five lives.
		assertEquals(5, num(hero, "lives"));
		assertEquals(9, num(hazard, "kind"));
	}

	@Test
	public void job07PickupsPowerAndHealTheHeroAndVanish() throws Exception
	{
		play(1, 1);
		freeze();
		int coins = num(hero, "coins");
		Object pickup = onHero(8);
		set(pickup, "level", 4);
		// Contact is found among the actors near the hero the frame before.
		step(50);
		// The second frame is the one that applies the contact.
		step(50);
		assertEquals(4, num(hero, "powerState"));
		assertEquals(coins + 10, num(hero, "coins"));
		assertEquals(-1, num(pickup, "state"));
		// An actor of kind 7 must make the hero invincible and be removed in the same way.
		Object flyer = onHero(7);
		step(50);
		step(50);
		assertEquals(1, num(hero, "invincible"));
		assertEquals(-1, num(flyer, "state"));
		thaw();
	}

	/**
	 * Each boss fought to its end, the hero aimed by the test while it drives the frames: then the
	 * next mission's briefing, and after the fourth the game over again from mission 1.
	 */
	@Test
	public void job08BossesFallAndTheNextMissionFollows() throws Exception
	{
		for (int mission = 1; mission <= 4; ++mission)
		{
			play(mission, 4);
			freeze();
			set(hero, "coins", 500);
			set(level, "scrollPos", (long)num(level, "worldWFixed") - (400 << 12));
			for (int frame = 0; frame < 6000 && num(hero, "dead") == 0; ++frame)
			{
				set(hero, "health", 409600);
				aimAtBoss(mission, get(level, "specialActor"));
				step(50);
			}
			assertEquals("mission " + mission, 1, num(hero, "dead"));
			thaw();
			// mission % 4 + 1 runs 2, 3, 4, then 1, since after mission 4 newGame starts over.
			int next = mission % 4 + 1;
			assertTrue(until(1000, () -> num(game, "briefing") == 1 && num(game, "mission") == next));
		}
		assertEquals(0, num(hero, "coins"));
	}

	static void aimAtBoss(int mission, Object boss) throws Exception
	{
		// bossY and y are in pixels, converted from fixed point with >> 12.
		int bossY = num(boss, "y") >> 12, state2 = num(boss, "state2"), y;
		if (mission == 1)
			y = 125;
		else if (mission == 2)
			y = state2 < 3 ? 60 : 106;
		else if (mission == 3)
		{
			// A line to the boss that passes no live cell in front of it
			y = bossY - 39;
			// Each live cell left of the boss's front that lies within 11 px of the aim line
			// pushes the line to 12 px below that cell.
			for (Object cell : (Object[])get(boss, "cells"))
				if (num(cell, "health") > 0 && num(cell, "x") < num(boss, "x") - (12 << 12) && Math.abs((num(cell, "y") >> 12) - y) <= 11)
					y = (num(cell, "y") >> 12) + 12;
			// Then the line moves another 12 px lower.
			y += 12;
		}
		else
		{
			Object beam = get(boss, "beam");
			// While state2 is 2 and a beam exists, the hero lines up 3 px below the beam's y;
			// otherwise it waits at y 200.
			y = state2 == 2 && beam != null ? (num(beam, "y") >> 12) + 3 : 200;
		}
		set(hero, "y", y << 12);
		set(hero, "x", num(level, "scroll") + ((mission == 2 ? 30 : 12) << 12));
	}

	@Test
	public void job09AStageEndLoadsTheNextWithLivesAndScore() throws Exception
	{
		play(1, 1);
		freeze();
		set(hero, "coins", 321);
		set(hero, "lives", 3);
		set(level, "scrollPos", (long)num(level, "worldWFixed") - num(level, "screenWFixed") - 4096);
		thaw();
		// The stage end calls startStage, which loads variant 2 and keeps lives and coins.
		assertTrue(until(2000, () -> num(level, "variant") == 2));
		assertEquals(2, num(game, "stage"));
		assertEquals(321, num(hero, "coins"));
		assertEquals(3, num(hero, "lives"));
		freeze();
		set(game, "stage", 3);
		set(level, "scrollPos", (long)num(level, "worldWFixed"));
		thaw();
		assertTrue(until(2000, () -> num(game, "briefing") == 1));
		assertEquals(4, num(game, "stage"));
	}

	@Test
	public void job10HudShowsLivesScoreAndHealth() throws Exception
	{
		play(1, 1);
		freeze();
		set(hero, "coins", 1234);
		set(hero, "lives", 3);
		set(hero, "health", 204800);
		Image screen = render();
		thaw();
		// text last holds the coins, since they are drawn after the lives.
		assertEquals("1234", new String((char[])get(game, "text.buffer"), 0, num(game, "text.length")));
		// Four glyphs of 5 px, 1 px apart, end 2 px from the right edge; one glyph at the left.
		assertEquals(20 * 8, count(screen, 151, 2, 23, 8, 0xffffff));
		assertEquals(5 * 8, count(screen, 2, 2, 6, 8, 0xffffff));
		// 204800 >> 13 = 25 px, half of the 50 px bar; at 3 rows high that makes 75 red pixels.
		assertEquals(25 * 3, count(screen, 0, 12, 176, 3, 0xff0000));
	}

	@Test
	public void job11PoundSwitchesTheSound() throws Exception
	{
		Class<?> sound = type("SoundPlayer");
		// Expects the volume at 100 before the first press.
		assertEquals(100, (int)(Integer)call(sound, "getVolume", 0));
		// POUND sets both channels to 0 when channel 0 is above 0, and to 100 otherwise, so two
		// presses bring the sound back.
		tap(Canvas.KEY_POUND);
		assertTrue(until(1000, () -> (Integer)call(sound, "getVolume", 0) == 0));
		assertEquals(0, (int)(Integer)call(sound, "getVolume", 1));
		tap(Canvas.KEY_POUND);
		assertTrue(until(1000, () -> (Integer)call(sound, "getVolume", 1) == 100));
	}

	@Test
	public void job12AHitVibrates() throws Exception
	{
		play(1, 1);
		// DeviceControl, loaded with the MIDlet, keeps the last vibration length in vibraDuration;
		// it is cleared first so that only this hit can set it.
		Class<?> vibra = type("com.nokia.mid.ui.DeviceControl");
		set(vibra, "vibraDuration", 0L);
		freeze();
		set(hero, "shieldTimer", 0);
		onHero(9);
		thaw();
		// Health falling below lastHealth makes update call vibrate(200).
		assertTrue(until(1000, () -> (Long)get(vibra, "vibraDuration") == 200));
	}

	@Test
	public void job13HiddenItWaitsShownAHeldKeyIsReleasedAndTheSoftKeyExits() throws Exception
	{
		play(1, 1);
		call(game, "keyPressed", action(Canvas.RIGHT));
		assertTrue(until(1000, () -> num(hero, "velX") > 0));
		// hideNotify stops the updates; two frames let a frame already under way finish before
		// scroll is read.
		call(game, "hideNotify");
		frames(2);
		int scroll = num(level, "scroll");
		frames(6);
		assertEquals(scroll, num(level, "scroll"));
		call(game, "showNotify");
		// After showNotify the held key counts as released, so velX returns to 0, and the updates
		// resume.
		assertTrue(until(1000, () -> num(hero, "velX") == 0 && num(level, "scroll") > scroll));
		// softKeyRight makes onKeyPressed call stop, after which the current MIDlet is no longer
		// this one.
		tap(num(type("GameCanvas"), "softKeyRight"));
		assertTrue(until(2000, () -> MIDletBridge.getCurrentMIDlet() != midlet));
	}

	/** Runs after the exit: it paints the level itself. */
	@Test
	public void job14SpeedStreaksThickenPastTheThresholds() throws Exception
	{
		// The canvas no longer runs after job13, so the test loads and paints the level by hand.
		Graphics g = Image.createImage(176, 220).getGraphics();
		call(level, "loadLevel", 3, 1);
		call(level, "loadWorld", 1);
		// No streaks are expected at 3000 px, some at 3300 px and more at 3700 px.
		int[] streaks = new int[3], scrolls = { 3000, 3300, 3700 };
		for (int i = 0; i < scrolls.length; ++i)
		{
			set(level, "scroll", scrolls[i] << 12);
			Image screen = Image.createImage(176, 220);
			// Twenty paints are summed so the counts do not rest on a single frame.
			for (int paint = 0; paint < 20; ++paint)
			{
				call(level, "paint", screen.getGraphics());
				streaks[i] += count(screen, 0, 0, 176, 220, 0xb0b0b0) + count(screen, 0, 0, 176, 220, 0x808080);
			}
		}
		assertEquals(0, streaks[0]);
		assertTrue(streaks[1] > 0);
		assertTrue(streaks[2] > streaks[1]);
	}

	/** One frame of the game, run by the test while the canvas is frozen. */
	static void step(int ms) throws Exception
	{
		// Makes the same two calls as RandomUtil.update, but without its 100 ms cap or its stage
		// and mission checks.
		call(level, "update", ms);
		call(type("SpriteAnimation"), "tickAll", ms);
	}

	/** Actors of this kind in state 1, such as shots in flight. */
	static int flying(int kind) throws Exception
	{
		Object[] actors = (Object[])get(level, "actors");
		int count = 0;
		// Counts only the first actorCount entries.
		for (int i = 0; i < num(level, "actorCount"); ++i)
			if (num(actors[i], "kind") == kind && num(actors[i], "state") == 1)
				++count;
		return count;
	}
}
