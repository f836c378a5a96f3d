package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the phone's Nokia UI API: a DirectGraphics that draws through MIDP 2's
 * Graphics.drawRegion with the Sprite transform matching each manipulation.
 */
public final class DirectUtils
{
	private static final int[] MANIPULATIONS = { 8192, 270, 180, 90, 16654, 8372, 16474 };
	private static final int[] TRANSFORMS = { Sprite.TRANS_MIRROR, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270,
		Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 };

	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			public void drawImage(Image image, int x, int y, int anchor, int manipulation)
			{
				int transform = Sprite.TRANS_NONE;
				for (int i = 0; i < MANIPULATIONS.length; ++i)
					if (MANIPULATIONS[i] == manipulation)
						transform = TRANSFORMS[i];
				g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
