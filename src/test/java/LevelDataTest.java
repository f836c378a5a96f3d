/*
 * Runs every mission and stage of the game's level through the Emulator helpers. Each stage is
 * loaded, its hero animation and stage-4-only special actor are checked, and then it is stepped
 * and painted for 60 frames. thaw sits in finally so it still follows freeze when an assertion
 * fails.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LevelDataTest extends Emulator
{
	/** Every stage of every mission loads from /t, /l and /lm, runs and paints. */
	@Test
	public void everyStageLoadsRunsAndPaints() throws Exception
	{
		start();
		freeze();
		try
		{
			Object level = get(game, "level");
			Class<?> animations = type("SpriteAnimation");
			Graphics g = Image.createImage(176, 220).getGraphics();
			for (int mission = 1; mission <= 4; ++mission)
				for (int stage = 1; stage <= 4; ++stage)
				{
					// Labels each assertion so a failure names its mission and stage.
					String where = "mission " + mission + " stage " + stage;
					call(level, "loadLevel", mission, stage);
					call(level, "loadWorld", stage);
					assertNotNull(where, get(level, "hero.anim"));
					if (stage == 4)
						assertNotNull(where, get(level, "specialActor"));
					else
						assertNull(where, get(level, "specialActor"));
					// Taken before the frames so the final check proves that 60 steps of 50 ms (3
					// s) moved the scroll forward.
					int scroll = num(level, "scroll");
					for (int frame = 0; frame < 60; ++frame)
					{
						call(level, "update", 50);
						call(animations, "tickAll", 50);
						call(level, "paint", g);
					}
					assertTrue(where, num(level, "scroll") > scroll);
				}
		}
		finally
		{
			thaw();
		}
	}
}
