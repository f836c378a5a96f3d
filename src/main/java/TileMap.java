/*
 * Scrolls a tile map by keeping a window of pre-drawn tiles in a cache image whose slots wrap
 * around, so moving by a tile redraws only the slots whose tile changed. load installs a map and
 * forces a full fill. scrollTo clamps the view, works out where it falls in the cache, and refills
 * the cache when the tile window moves. drawTo copies the view out in up to four pieces to cover
 * the wrap. animate cycles tile ids in the map and repaints the cached slots it touches. A tile
 * id's low nibble is its sheet column and its high nibble its sheet row.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
	public byte[] tileMap;
	public Image tileImage;
	public int rows, cols, pixelWidth, pixelHeight;
	public int scrollX, scrollY;
	public int[] rowOffsets;

	private short[][] tileAnimations;
	/**
	 * Holds i * tileSize for i below 32. It serves both sheet nibbles and cache slot positions, so
	 * the cache must stay within 32 tiles each way.
	 */
	private int[] nibbleOffsets = new int[32];

	public int tileSize, width, height, pitch;
	public boolean repeats;

	private Image cacheImage;
	private Graphics cacheGraphics;
	private byte[] cacheTiles;
	private int[] cacheRowOffsets;
	private int cacheCols, cacheRows, cacheOffsetX, cacheOffsetY, blitWidth, blitHeight, cacheRow, cacheCol, wrapWidth, wrapHeight;



	public TileMap(int tileSize, int width, int height, boolean spareCols, boolean spareRows)
	{
		this.tileSize = tileSize;
		for (int i = 0; i < nibbleOffsets.length; ++i)
			nibbleOffsets[i] = i * tileSize;
		this.width = width;
		this.height = height;
		// Tiles needed to cover the view, rounded up, plus two spare when spareCols is set. For
		// example, width 170 with tileSize 16 gives 10 + 1 + 2 = 13.
		cacheCols = (width / tileSize) + (width % tileSize == 0 ? 0 : 1) + (spareCols ? 2 : 0);
		cacheRows = (height / tileSize) + (height % tileSize == 0 ? 0 : 1) + (spareRows ? 2 : 0);
		cacheRowOffsets = new int[cacheRows];
		for (int row = 0; row < cacheRows; ++row)
			cacheRowOffsets[row] = row * cacheCols;
		cacheTiles = new byte[cacheCols * cacheRows];
		cacheImage = Image.createImage(cacheCols * tileSize, cacheRows * tileSize);
		cacheGraphics = cacheImage.getGraphics();
	}



	public final void load(Image tileImage, byte[] tileMap, int cols, int rows, int pitch, boolean repeats, short[][] tileAnimations)
	{
		this.tileImage = tileImage;
		this.tileMap = tileMap;
		this.cols = cols;
		this.rows = rows;
		this.pitch = pitch;
		this.repeats = repeats;
		// A null list becomes empty, so animate then does nothing.
		this.tileAnimations = tileAnimations != null ? tileAnimations : new short[0][];

		rowOffsets = new int[rows];
		for (int y = 0; y < rows; ++y)
			rowOffsets[y] = y * cols;

		pixelWidth = cols * tileSize;
		pixelHeight = rows * tileSize;

		// Sentinels that no clamped scroll can equal, so scrollTo(0, 0) always refills. The -1
		// bytes mark every cache slot as holding no tile; tile 255 shares that byte, so a refill
		// always draws it.
		cacheRow = cacheCol = scrollY = scrollX = Short.MIN_VALUE;
		for (int i = 0; i < cacheTiles.length; ++i)
			cacheTiles[i] = (byte)-1;
		scrollTo(0, 0);
	}



	public final void scrollTo(int newX, int newY)
	{
		newX = Math.max(0, newX);
		// Clamps to the map: with pixelWidth 320 and width 176, newX 200 becomes 144.
		if (pixelWidth - newX <= width)
			newX = pixelWidth - width;
		newY = Math.max(0, newY);
		if (pixelHeight - newY <= height)
			newY = pixelHeight - height;

		if (newX != scrollX || newY != scrollY)
		{
			scrollX = newX;
			scrollY = newY;
			cacheOffsetX = scrollX % cacheImage.getWidth();
			cacheOffsetY = scrollY % cacheImage.getHeight();

			// The window starts one tile before the first visible one, but not below 0; with
			// tileSize 16 and scrollX 40 it starts at column 1.
			int newCacheCol = Math.max(0, scrollX / tileSize - 1);
			int newCacheRow = Math.max(0, scrollY / tileSize - 1);

			if (cacheCol != newCacheCol || cacheRow != newCacheRow)
			{
				cacheCol = newCacheCol;
				cacheRow = newCacheRow;
				int row = cacheCol + rowOffsets[cacheRow];
				// The copy starts at the window's wrapped slot and covers the cache size or the
				// tiles left in the map, whichever is smaller.
				for (int cacheCol = newCacheCol % cacheCols, cacheRow = newCacheRow % cacheRows, cols = Math.min(cacheCols, this.cols - newCacheCol), rows = Math.min(cacheRows, this.rows - newCacheRow); rows-- > 0;)
				{
					for (int i = row, cacheX = cacheCol, y = nibbleOffsets[cacheRow], cacheRowOffset = cacheRowOffsets[cacheRow], cols2 = cols; cols2-- > 0;)
					{
						int index = cacheX + cacheRowOffset;
						byte tileId = tileMap[i];
						if (cacheTiles[index] != tileId || tileId == -1)
						{
							int cacheX2 = nibbleOffsets[cacheX];
							cacheGraphics.setClip(cacheX2, y, tileSize, tileSize);
							// Draws the whole sheet, shifted and clipped so that the tile at sheet
							// column id & 0xf and row id >>> 4 fills the slot.
							cacheGraphics.drawImage(tileImage, cacheX2 - nibbleOffsets[tileId & 0xf], y - nibbleOffsets[(tileId & 0xff) >> 4], Graphics.TOP | Graphics.LEFT);
							cacheTiles[index] = tileId;
						}
						cacheX = (cacheX + 1) % cacheCols;
						++i;
					}
					cacheRow = (cacheRow + 1) % cacheRows;
					row += this.cols;
				}
			}

			// blitWidth is the part up to the cache's right edge and wrapWidth the rest, taken
			// from its left edge. With a 208-wide cache, offset 100 and width 176, these are 108
			// and 68.
			blitWidth = Math.min(width, cacheImage.getWidth() - cacheOffsetX);
			blitHeight = Math.min(height, cacheImage.getHeight() - cacheOffsetY);
			wrapWidth = Math.max(0, width - blitWidth);
			wrapHeight = Math.max(0, height - blitHeight);
		}
	}



	public final void release(boolean releaseImage)
	{
		if (releaseImage)
			tileImage = null;
		// After release, load must run again before scrollTo or animate, which read these arrays.
		tileMap = null;
		rowOffsets = null;
		tileAnimations = null;
	}



	/**
	 * Each record holds: [0] a countdown in ms; [1] states minus one in the high byte and the
	 * current state in the low byte; one short per state with the tile id in its low byte; then
	 * cell positions packed as col << 6 | row, where -1 is skipped.
	 */
	public final void animate(int time)
	{
		short[] anim;
		for (int i = 0; i < tileAnimations.length; ++i)
		{
			if (((anim = tileAnimations[i])[0] -= time) <= 0)
			{
				int stateData, state, statesData, frame, framesData, rowCol, row, col;
				byte tileId;

				stateData = anim[1];
				statesData = (stateData >>> 8) + 1;
				state = (stateData & 0xff) + 1;
				// With anim[1] 0x0201 there are three states and state 1 moves to 2; state 2 would
				// wrap to 0.
				state %= statesData;
				tileId = (byte)(anim[2 + state] & 0xff);
				anim[1] = (short)((stateData & 0xff00) | state);

				for (frame = 2 + statesData, framesData = anim.length; frame < framesData; ++frame)
				{
					if ((rowCol = anim[frame]) != -1)
					{
						col = rowCol >>> 6;
						row = rowCol & 0x3f;
				
						tileMap[rowOffsets[row] + col] = tileId;

						// Only cells inside the current window are repainted in the cache, since
						// scrollTo redraws only when the window moves.
						if (col >= cacheCol && col < cacheCol + cacheCols && row >= cacheRow && row < cacheRow + cacheRows)
						{
							row = (row % cacheRows);
							col = (col % cacheCols);
							rowCol = row * tileSize;
							stateData = col * tileSize;

							cacheGraphics.setClip(stateData, rowCol, tileSize, tileSize);
							cacheGraphics.drawImage(tileImage, stateData - nibbleOffsets[tileId & 0xf], rowCol - nibbleOffsets[(tileId & 0xff) >> 4], Graphics.TOP | Graphics.LEFT);

							cacheTiles[cacheRowOffsets[row] + col] = tileId;
						}
					}
				}
				// The next countdown is the state's high byte times 16, so 0x0305 shows tile 5 for
				// 48 ms.
				anim[0] = (short)((anim[2 + state] >> 4) & 0xfff0);
			}
		}
	}



	public final void drawTo(Graphics g, int x, int y)
	{
		int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
		g.setClip(x, y, blitWidth, blitHeight);
		g.drawImage(cacheImage, x - cacheOffsetX, y - cacheOffsetY, Graphics.TOP | Graphics.LEFT);
		if (wrapWidth > 0)
		{
			g.setClip(x + blitWidth, y, wrapWidth, blitHeight);
			// The right piece is drawn from the cache's left edge.
			g.drawImage(cacheImage, x + blitWidth, y - cacheOffsetY, Graphics.TOP | Graphics.LEFT);
			if (wrapHeight > 0)
			{
				g.setClip(x + blitWidth, y + blitHeight, wrapWidth, wrapHeight);
				g.drawImage(cacheImage, x + blitWidth, y + blitHeight, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (wrapHeight > 0)
		{
			g.setClip(x, y + blitHeight, blitWidth, wrapHeight);
			g.drawImage(cacheImage, x - cacheOffsetX, y + blitHeight, Graphics.TOP | Graphics.LEFT);
		}
		// Restores the caller's clip.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
