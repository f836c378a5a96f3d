import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas: briefings, then the four stages of each mission in turn. Also the random and
 * fixed-point helpers the game calls.
 */
public final class RandomUtil extends GameCanvas
{
	public static Random random = new Random();

	private GlyphFont font;
	private GameLevel level;
	private CharBuffer text = new CharBuffer(8);
	// 1-based, as GameLevel.loadLevel takes them
	private int mission, stage;
	private boolean briefing;
	private int lastHealth;



	public RandomUtil(MIDlet midlet)
	{
		super(midlet, 20);
	}



	public final void init()
	{
		try
		{
			font = new GlyphFont(Image.createImage("/font.png"), 0, read("/font.w"), 8, 1, 2, ' ', '\u00a1');
			Actor.iconSheet = Image.createImage("/icons.png");
			Actor.flyerSheet = Image.createImage("/flyer.png");
			Player2.effectImage = Image.createImage("/effect.png");
			LevelActor.explosion = SpriteAnimation.load("/explosion.ani")[0];
			// Format 1 is audio/x-wav.
			SoundPlayer.load(3, 0, 1, read("/fire.wav"));
		}
		catch (IOException e)
		{
			throw new RuntimeException(e.toString());
		}
		Actor.world = level = new GameLevel(screenWidth, screenHeight);
		newGame();
	}



	private byte[] read(String name) throws IOException
	{
		InputStream in = getClass().getResourceAsStream(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;)
			out.write(b);
		in.close();
		return out.toByteArray();
	}



	private void newGame()
	{
		level.hero.reset(true, true, true, true);
		mission = stage = 1;
		briefing = true;
	}



	/**
	 * Keys pressed while the stage loads are dropped. Lives, score and health carry over.
	 */
	private void startStage()
	{
		Player2 hero = level.hero;
		paused = true;
		briefing = false;
		hero.reset(false, false, false, false);
		hero.path = null;
		hero.dead = false;
		try
		{
			level.loadLevel(mission, stage);
			level.loadWorld(stage);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e.toString());
		}
		lastHealth = hero.health;
		paused = false;
	}



	public final void update(int time)
	{
		if (briefing)
			return;
		Player2 hero = level.hero;
		// A longer frame, such as the one that loaded the stage, counts as 100 ms.
		time = Math.min(time, 100);
		level.update(time);
		SpriteAnimation.tickAll(time);
		if (hero.health < lastHealth)
			vibrate(200);
		lastHealth = hero.health;

		if (hero.state == 5)
			newGame();
		else if (hero.dead)
		{
			// After the last mission's boss the game starts over.
			if (mission == 4)
				newGame();
			else
			{
				++mission;
				stage = 1;
				briefing = true;
			}
		}
		else if (stage < 4 && hero.health > 0 && level.scroll >= level.worldWFixed - level.screenWFixed)
		{
			// The boss stage has its briefing first.
			if (++stage == 4)
				briefing = true;
			else
				startStage();
		}
	}



	public final void render(Graphics g)
	{
		if (paused)
			return;
		if (briefing)
		{
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			font.drawString(g, ATOM.MISSION_TITLES[mission - 1], halfWidth, 16, Graphics.TOP | Graphics.HCENTER);
			font.drawStringInWidth(g, stage == 1 ? ATOM.MISSION_INTROS[mission - 1] : ATOM.BOSS_INTROS[mission - 1], screenWidth - 16, 8, 40,
				Graphics.TOP | Graphics.LEFT);
			return;
		}
		Player2 hero = level.hero;
		level.paint(g);
		font.drawText(g, text.reset().append(hero.lives), 2, 2, Graphics.TOP | Graphics.LEFT);
		font.drawText(g, text.reset().append(hero.coins), screenWidth - 2, 2, Graphics.TOP | Graphics.RIGHT);
		// Full health, 409600, is a 50 px bar.
		g.setColor(0xff0000);
		g.fillRect(2, 12, hero.health >> 13, 3);
	}



	public final void onKeyPressed(int key, int action)
	{
		if (key == softKeyRight)
			stop();
		else if (key == KEY_POUND)
		{
			int volume = SoundPlayer.getVolume(0) > 0 ? 0 : 100;
			SoundPlayer.setVolume(0, volume);
			SoundPlayer.setVolume(1, volume);
		}
		else if (briefing)
		{
			if (action == FIRE)
				startStage();
		}
		else if (key == KEY_NUM0)
		{
			// Rises 268 units a ms, so the jump peaks after about a third of a second.
			if (level.hero.velZ == 0 && level.hero.z == 0)
				level.hero.velZ = 268;
		}
		else if (key == KEY_STAR)
			level.hero.toggleAutoFire();
		else if (action == LEFT || action == RIGHT)
			level.hero.moveHorizontally(action == LEFT ? -1 : 1);
		else if (action == UP || action == DOWN)
			level.hero.moveVertically(action == UP ? -1 : 1);
		else if (action == FIRE)
			level.hero.fire();
	}



	public final void onKeyReleased(int key, int action)
	{
		if (briefing)
			return;
		if (action == LEFT || action == RIGHT)
			level.hero.moveHorizontally(0);
		else if (action == UP || action == DOWN)
			level.hero.moveVertically(0);
	}



	/**
	 * Both ends are included.
	 */
	public static final int randomBetween(int min, int max)
	{
		return min + random.nextInt(max - min + 1);
	}



	/**
	 * The square root of a fixed-point value with fractionBits fractional bits, in the same
	 * format.
	 */
	public static final long sqrtFixed(long value, int fractionBits)
	{
		long square = value << fractionBits, root = 0, bit = 1L << 62;
		while (bit > square)
			bit >>= 2;
		for (; bit != 0; bit >>= 2)
		{
			if (square >= root + bit)
			{
				square -= root + bit;
				root = (root >> 1) + bit;
			}
			else
				root >>= 1;
		}
		return root;
	}
}
