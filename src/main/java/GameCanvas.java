/*
 * Runs a game loop on its own thread behind a full-screen canvas that subclasses fill in through
 * init, update, render and the key callbacks. run waits until the canvas is shown, records the
 * screen size, adds an off-screen back buffer when the device does not double-buffer, and calls
 * init. Each frame it then drains queued keys, calls update with the elapsed milliseconds,
 * repaints, and sleeps out the rest of the frame period. Key events from the UI thread reach the
 * loop thread through a 16-slot ring. Static helpers draw image regions, transformed through
 * DirectGraphics, and start vibration.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvas extends FullCanvas implements Runnable
{
	public static int softKeyLeft = -6, softKeyRight = -7, screenWidth, screenHeight, halfWidth, halfHeight;
	public static MIDlet midlet;
	public boolean paused;

	public static Graphics currentGraphics;
	public static DirectGraphics directGraphics;
	private int[] keyQueue, keyActions;
	/**
	 * state is 0 until init returns, then 1 when painting straight to the screen or 2 when
	 * painting through buffer. hideNotify sets its sign bit, and any value of zero or below blocks
	 * key queuing, painting and updates. lastKey is the last queued entry.
	 */
	private int queueRead, queueWrite, state, lastKey;
	private static int framePeriod, elapsed;
	private Thread thread;
	private Image buffer;
	private Graphics bufferGraphics;



	public GameCanvas(MIDlet midlet, int fps)
	{
		GameCanvas.midlet = midlet;
		// fps must not be zero, since setFrameRate divides by it.
		setFrameRate(fps);

		keyQueue = new int[16];
		keyActions = new int[16];

		thread = new Thread(this);
		thread.start();
	}



	public final void stop()
	{
		thread = null;
	}


	
	public abstract void init();



	public abstract void update(int time);



	public final void paint(Graphics g)
	{
		if (state == 1)
		{
			g.setClip(0, 0, screenWidth, screenHeight);
			render(g);
		}
		else if (state == 2)
		{
			bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
			render(bufferGraphics);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		else if (state == 0)
		{
			g.setColor(0x000000);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}



	public abstract void render(Graphics g);



	public final void keyPressed(int key)
	{
		if (state <= 0 || paused)
			return;

		// A press is stored as key << 1 | 1, so key 53 becomes 107. A repeat of the same press
		// with no release between them is dropped by the lastKey check.
		int pressed = (key << 1) | 1;
		if (lastKey != pressed)
		{
			keyQueue[queueWrite] = lastKey = pressed;
			keyActions[queueWrite] = mapKey(key);
			queueWrite = (queueWrite + 1) & 15;
		}
	}



	public final void keyReleased(int key)
	{
		if (state <= 0 || paused)
			return;

		// Releases are always queued, and with bit 0 clear in lastKey the next press of the same
		// key gets through.
		keyQueue[queueWrite] = lastKey = (key << 1);
		keyActions[queueWrite] = mapKey(key);
		queueWrite = (queueWrite + 1) & 15;
	}



	public final int mapKey(int key)
	{
		try
		{
			// Number keys and soft keys report action 0 rather than a game action. getGameAction
			// throws on a key code it does not know, which also yields 0.
			if (key >= KEY_NUM0 && key <= KEY_NUM9 || key == softKeyLeft || key == softKeyRight)
				return 0;
			return getGameAction(key);
		}
		catch (Exception e)
		{
			return 0;
		}
	}


	
	public void onKeyPressed(int key, int action)
	{
	}



	public void onKeyReleased(int key, int action)
	{
	}



	public final void showNotify()
	{
		// Clearing the sign bit restores 1 or 2. If the last entry was a press, a release is
		// queued for it, so a key held when the canvas was hidden is not left down.
		state &= 0x7fffffff;
		if ((lastKey & 1) != 0)
			keyReleased(lastKey >> 1);
	}



	public final void hideNotify()
	{
		state |= 0x80000000;
	}



	public final void run()
	{
		while (!isShown())
			Thread.yield();

		screenWidth = getWidth();
		screenHeight = getHeight();
		halfWidth = screenWidth >> 1;
		halfHeight = screenHeight >> 1;

		if (!isDoubleBuffered())
		{
			buffer = Image.createImage(screenWidth, screenHeight);
			bufferGraphics = buffer.getGraphics();
		}

		init();
		// state stays 0 through init, so keys arriving meanwhile are ignored and paints only fill
		// black.
		state = buffer == null ? 1 : 2;

		long time = System.currentTimeMillis();
		long timeDelta, sleepTime, now, timeCorr = 0;

		while (thread != null)
		{
			timeDelta = System.currentTimeMillis() - time;
			time = System.currentTimeMillis();

			if (state > 0)
			{
				elapsed += timeDelta;
				// The write index is read once, so events queued while this loop drains wait for
				// the next frame.
				int keylen = queueWrite, keyId;

				while (queueRead != keylen)
				{
					if (((keyId = keyQueue[queueRead]) & 1) != 0)
						onKeyPressed(keyId >> 1, keyActions[queueRead]);
					else
						onKeyReleased(keyId >> 1, keyActions[queueRead]);
					queueRead = (queueRead + 1) & 15;
				}

				update((int)timeDelta);
				repaint();
				serviceRepaints();
			}

			try
			{
				now = System.currentTimeMillis();
				// The sleep is the rest of the period less the amount the last sleep overran. With
				// framePeriod 50, a frame that took 30 ms and timeCorr 4, it sleeps 16 ms; if that
				// sleep lasted 19, timeCorr becomes 3. An over-budget frame only yields and resets
				// the correction.
				if ((sleepTime = framePeriod - (now - time) - timeCorr) > 0)
				{
					Thread.sleep(sleepTime);
					timeCorr = System.currentTimeMillis() - now - sleepTime;
				}
				else
				{
					Thread.yield();
					timeCorr = 0;
				}
			}
			catch (Exception e)
			{
			}
		}
		midlet.notifyDestroyed();
	}



	public static final void setFrameRate(int fps)
	{
		framePeriod = 1000 / fps;
	}



	public static final int getElapsed()
	{
		return elapsed;
	}



	public static final void drawRegion(Graphics g, Image image, int x, int y, int width, int height, int dx, int dy, int anchor)
	{
		drawRegionTransformed(g, image, x, y, width, height, 0, dx, dy, anchor);
	}



	public static final void drawRegionTransformed(Graphics g, Image image, int x, int y, int width, int height, int transform, int dx, int dy, int anchor)
	{
		int clipX = g.getClipX(), clipWidth = g.getClipWidth();
		// Transforms 4 to 7 turn a quarter, so the drawn region is height wide and width high.
		int drawnWidth = (transform & 4) != 0 ? height : width, drawnHeight = (transform & 4) != 0 ? width : height;

		// Neither LEFT nor RIGHT, or neither TOP nor BOTTOM, means centered.
		if ((anchor & Graphics.LEFT) == 0)
			dx -= (anchor & Graphics.RIGHT) != 0 ? drawnWidth : drawnWidth >> 1;
		if (dx + drawnWidth < clipX || dx >= clipX + clipWidth)
			return;

		int clipY = g.getClipY(), clipHeight = g.getClipHeight();

		if ((anchor & Graphics.TOP) == 0)
			dy -= (anchor & Graphics.BOTTOM) != 0 ? drawnHeight : drawnHeight >> 1;
		if (dy + drawnHeight < clipY || dy >= clipY + clipHeight)
			return;

		if (transform != 0)
		{
			int translateX = g.getTranslateX(), translateY = g.getTranslateY(), centerX, centerY;
			// The translation is removed and folded into centerX and centerY, so clipRect and the
			// DirectGraphics draw use untranslated coordinates; it is put back after drawing.
			g.translate(-translateX, -translateY);
			centerX = dx + translateX;
			centerY = dy + translateY;

			if (currentGraphics != g)
				directGraphics = DirectUtils.getDirectGraphics(currentGraphics = g);

			// borderX and borderY locate the region inside the whole image after transforming, so
			// drawing the whole image at center minus border puts the region on target while the
			// clip hides the rest. Mirroring a 64-wide image with x 8 and width 16 gives borderX
			// 64 - 8 - 16 = 40.
			int borderX = x, borderY = y;
			if (transform == Sprite.TRANS_MIRROR)
			{
				transform = 8192;
				g.clipRect(centerX, centerY, width, height);
				borderX = image.getWidth() - x - width;
			}
			else if (transform == Sprite.TRANS_ROT90)
			{
				transform = 270;
				g.clipRect(centerX, centerY, height, width);
				borderX = image.getHeight() - y - height;
				borderY = x;
			}
			else if (transform == Sprite.TRANS_ROT180)
			{
				transform = 180;
				g.clipRect(centerX, centerY, width, height);
				borderX = image.getWidth() - x - width;
				borderY = image.getHeight() - y - height;
			}
			else if (transform == Sprite.TRANS_ROT270)
			{
				transform = 90;
				g.clipRect(centerX, centerY, height, width);
				borderX = y;
				borderY = image.getWidth() - x - width;
			}
			else if (transform == Sprite.TRANS_MIRROR_ROT90)
			{
				transform = 16654;
				g.clipRect(centerX, centerY, height, width);
				borderX = image.getHeight() - y - height;
				borderY = image.getWidth() - x - width;
			}
			else if (transform == Sprite.TRANS_MIRROR_ROT180)
			{
				transform = 8372;
				g.clipRect(centerX, centerY, width, height);
				borderX = x;
				borderY = image.getHeight() - y - height;
			}
			else if (transform == Sprite.TRANS_MIRROR_ROT270)
			{
				transform = 16474;
				g.clipRect(centerX, centerY, height, width);
				borderX = y;
				borderY = x;
			}
			directGraphics.drawImage(image, centerX - borderX, centerY - borderY, Graphics.TOP | Graphics.LEFT, transform);
			g.translate(translateX, translateY);
		}
		else
		{
			g.clipRect(dx, dy, width, height);
			g.drawImage(image, dx - x, dy - y, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}



	public static final boolean vibrate(int len)
	{
		try
		{
			DeviceControl.startVibra(len == 0 ? 0 : 100, len);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
