/*
 * Plays frame animations described by eight shorts per frame: sequence id, source x, y, width and
 * height, end action, target frame, and delay in ms. Active animations are linked into one static
 * doubly linked list, and tickAll walks it with the elapsed time. setFrame adds an animation to
 * that list when resuming and removes it otherwise. It also sets the source rectangle that draw
 * passes to GameCanvas.drawRegion. load reads a stream holding embedded images followed by each
 * animation's frame records.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation
{
	public Image image;
	public int srcX, srcY, srcWidth, srcHeight, sequenceId;
	public boolean active;
	private short[] data;
	private int currentFrame, frameCount, delay, dataOffset, fps, defaultDelay;
	private SpriteAnimation prev, next;

	private static SpriteAnimation activeHead;



	public SpriteAnimation(int fps, Image image, short[] data)
	{
		this.image = image;
		this.data = data;
		// Eight shorts per frame, so 24 shorts give 3 frames.
		frameCount = data.length >> 3;
		setFps(fps);
		// Frame 0 is loaded with the animation inactive. copy likewise starts from frame 0 while
		// sharing image and data.
		setFrame(currentFrame, false);
	}



	public final SpriteAnimation copy()
	{
		return new SpriteAnimation(fps, image, data);
	}



	public final void setFps(int fps)
	{
		this.fps = fps;
		defaultDelay = 1000 / fps;
	}



	public final void resume()
	{
		if (!active)
			setFrame(currentFrame, true);
	}



	public final void setSequence(int seqno)
	{
		// An unknown sequence gives -1, which setFrame ignores, leaving the animation unchanged.
		setFrame(findFrame(seqno), true);
	}



	public final void pause()
	{
		if (active)
			setFrame(currentFrame, false);
	}



	public final void draw(Graphics g, int x, int y, int anchor)
	{
		GameCanvas.drawRegion(g, image, srcX, srcY, srcWidth, srcHeight, x, y, anchor);
	}



	private void tick(int time)
	{
		if ((delay -= time) <= 0)
		{
			// Overshoot is carried into the next frame, recursing once per frame passed while it
			// plays, so playback keeps time when a tick spans several frames.
			int remainder = -delay;
			short frameAction;

			// Action 0 advances, wrapping to frame 0; 1 holds this frame and stops; 2 jumps to the
			// target frame and keeps playing; any other value jumps and stops.
			if ((frameAction = data[dataOffset + 5]) == 0)
				setFrame((currentFrame + 1) % frameCount, true);
			else if (frameAction == 1)
				setFrame(currentFrame, false);
			else
				setFrame(data[dataOffset + 6], frameAction == 2);

			if (remainder > 0 && active)
				tick(remainder);
		}
	}



	private void setFrame(int frame, boolean resume)
	{
		if (frame < 0 || frame >= frameCount)
			return;

		currentFrame = frame;
		dataOffset = frame << 3;
		sequenceId = data[dataOffset];
		srcX = data[dataOffset + 1];
		srcY = data[dataOffset + 2];
		srcWidth = data[dataOffset + 3];
		srcHeight = data[dataOffset + 4];
		delay = data[dataOffset + 7];

		// A zero delay falls back to the fps-based default; fps 10 gives 100 ms.
		if (delay == 0)
			delay = defaultDelay;

		if (resume)
		{
			if (!active)
			{
				if (activeHead != null)
				{
					activeHead.prev = this;
					next = activeHead;
				}
				activeHead = this;
				active = true;
			}
		}
		else if (active)
		{
			if (prev == null)
			{
				activeHead = next;
				if (activeHead != null)
					activeHead.prev = null;
			}
			else
			{
				prev.next = next;
				if (next != null)
					next.prev = prev;
			}
			active = false;
			prev = next = null;
		}
	}



	private int findFrame(int seqno)
	{
		for (int offset = 0, frame = 0; offset < data.length; offset += 8, ++frame)
			if (data[offset] == seqno)
				return frame;
		return -1;
	}



	public static final void tickAll(int time)
	{
		SpriteAnimation anim, next;
		for (anim = activeHead; anim != null; anim = next)
		{
			// next is read first because tick can unlink anim, which clears its next.
			next = anim.next;
			anim.tick(time);
		}
	}



	public static final void stopAll()
	{
		SpriteAnimation anim;
		while (activeHead != null)
		{
			anim = activeHead.next;
			activeHead.active = false;
			activeHead.next = activeHead.prev = null;
			activeHead = anim;
		}
	}



	public static final SpriteAnimation[] load(String resource) throws IOException
	{
		InputStream is;
		// The lookup goes through String's Class, so a name starting with '/' is resolved from the
		// resource root.
		if ((is = resource.getClass().getResourceAsStream(resource)) == null)
			throw new IOException(resource + " not found");

		try
		{
			return load(new DataInputStream(is));
		}
		finally
		{
			if (is != null)
				is.close();
		}
	}



	public static final SpriteAnimation[] load(InputStream is) throws IOException
	{
		DataInputStream dis;
		// The stream must begin with this int tag.
		if (!((dis = is instanceof DataInputStream ? (DataInputStream)is : new DataInputStream(is)).readInt() == 0x2E414E49))
			throw new IOException("ANI invalid");

		boolean embedded = dis.readBoolean();
		int index;

		if (!embedded)
			throw new IOException("ANI invalid: images outside");

		Image[] images = new Image[dis.readUnsignedByte()];
		byte[] tmpData;
		for (index = 0; index < images.length; ++index)
		{
			tmpData = new byte[dis.readInt()];
			dis.readFully(tmpData);
			images[index] = Image.createImage(tmpData, 0, tmpData.length);
		}

		SpriteAnimation[] anims = new SpriteAnimation[dis.readUnsignedByte()];
		Image image;
		int fps;
		short[] data;
		for (index = 0; index < anims.length; ++index)
		{
			// Each animation reads an image index byte, an fps byte, and a frame count, then eight
			// shorts per frame; 2 frames read 16 shorts.
			image = images[dis.readUnsignedByte()];
			fps = dis.readUnsignedByte();
			data = new short[dis.readUnsignedShort() << 3];
			for (int dataOffset = 0; dataOffset < data.length; ++dataOffset)
				data[dataOffset] = dis.readShort();
			anims[index] = new SpriteAnimation(fps, image, data);
		}

		return anims;
	}
}
