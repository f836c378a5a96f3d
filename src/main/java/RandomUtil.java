import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas, and the random and fixed-point helpers the game calls.
 */
public final class RandomUtil extends GameCanvas
{
	public static Random random = new Random();



	public RandomUtil(MIDlet midlet)
	{
		super(midlet, 20);
	}



	public final void init()
	{
	}



	public final void update(int time)
	{
	}



	public final void render(Graphics g)
	{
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
