package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone's Nokia UI API: the one call the game makes on a DirectGraphics.
 * manipulation is FLIP_HORIZONTAL 8192 and FLIP_VERTICAL 16384 plus a counter-clockwise rotation
 * in degrees.
 */
public interface DirectGraphics
{
	void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
