/*
 * Draws bitmap text from one glyph sheet image. layout gives each character in a contiguous range
 * a cell in the sheet, packed left to right in rows, and drawChars blits each character by
 * clipping to its cell and drawing the whole sheet shifted. Widths come from a per-character table
 * or, with no table, one fixed advance. splitLinesInto word-wraps a string into packed (start,
 * length) entries that drawLines draws with vertical anchoring and clip culling. The static
 * buffers are scratch space shared by every instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GlyphFont {
	private Image glyphImage;
	public int glyphHeight;
	private int charSpacing;
	public int lineAdvance;
	private int fixedAdvance;
	private int ascent;
	private char firstChar;
	private char lastChar;
	private byte[] charWidths;
	private short[] glyphPositions;	
	/**
	 * Shared scratch buffer; drawSubstring grows it to the longest text it draws.
	 */
	public static char[] charBuffer = new char[256];
	/**
	 * Slot 0 holds the line count and the rest hold packed entries, so at most 127 lines fit.
	 */
	public static int[] lineBreaks = new int[128];

	public GlyphFont(Image image, int yPixels, byte[] widths, int height, int advance, int asc, char first, char last) {
		charWidths = widths;
		layout(image, yPixels, height, advance, asc, first, last);
	}

	public GlyphFont(GlyphFont src, int yPixels) {
		// fixedAdvance is copied before layout runs because layout's charWidth calls read it.
		fixedAdvance = src.fixedAdvance;
		charWidths = src.charWidths;
		layout(src.glyphImage, yPixels, src.glyphHeight, src.charSpacing, src.ascent, src.firstChar, src.lastChar);
	}

	public final int measureString(String  s, int off, int len) {
		// The result is the sum of the widths plus one spacing between each pair: widths 5, 6 and
		// 4 with spacing 1 give 15 + 2 = 17. Every character must lie in firstChar..lastChar.
		int extra = Math.max(0, len - 1) * charSpacing;
		if (charWidths != null) {
			int pix = 0;
			while (len-- > 0) {
				pix += charWidths[s.charAt(off++) - firstChar];
			}
			return pix + extra;
		}
		return len * fixedAdvance + extra;
	}

	public final int[] splitLines(String  s, int maxWidth) {
		splitLinesInto(s, maxWidth, lineBreaks);
		// Only count + 1 entries are copied, so the caller's array is not overwritten by the next
		// wrap into lineBreaks.
		int[] result = new int[lineBreaks[0] + 1];
		System.arraycopy(lineBreaks, 0, result, 0, result.length);
		return result;
	}

	/**
	 * Each entry holds the start in the low 20 bits and the length above them, so start 5 with
	 * length 3 packs to 5 | 3 << 20. wordStart is the first non-space character of the current
	 * word, or -1 while spaces are being read.
	 */
	public final int[] splitLinesInto(String  s, int maxWidth, int[] out) {
		int wordStart = -1;
		int lineStart = 0;
		int offset = 0;
		int linePix = 0;
		out[0] = 0;

		for (; offset < s.length(); offset++) {
			char ch;
			if ((ch = s.charAt(offset)) == '\n') {
				// linePix is never negative, so every newline emits a line, even an empty one.
				if (linePix >= 0) out[++out[0]] = lineStart | (offset - lineStart) << 20;
				linePix = 0;
				wordStart = -1;
				lineStart = offset + 1;
			} else {
				int pix = charWidth(ch);
				if (linePix + charSpacing + pix > maxWidth) {
					// The line breaks before the current word, and the new line's width is
					// measured again from the word's start through this character.
					if (wordStart > lineStart) {
						out[++out[0]] = lineStart | (wordStart - lineStart) << 20;
						lineStart = wordStart;
						linePix = measureString(s, lineStart, offset - lineStart + 1);
					} else {
						// When no word began after the line start, as with a word wider than
						// maxWidth, the break falls just before this character.
						out[++out[0]] = lineStart | (offset - lineStart) << 20;
						lineStart = offset;
						linePix = pix;
					}
				} else {
					linePix += charSpacing + pix;
				}
				if (wordStart == -1 && ch != ' ') {
					wordStart = offset;
				} else if (wordStart != -1 && ch == ' ') {
					wordStart = -1;
				}
			}
		}

		// An empty tail after a final newline adds no line.
		if (linePix > 0) out[++out[0]] = lineStart | (s.length() - lineStart) << 20;
		return out;
	}

	public final void drawSubstring(Graphics g, String  s, int off, int len, int x, int y, int anchor) {
		if (len > 0) {
			// The buffer only grows and is kept for later calls.
			if (len > charBuffer.length) charBuffer = new char[len];
			s.getChars(off, off + len, charBuffer, 0);
			drawChars(g, charBuffer, 0, len, x, y, anchor);
		}
	}

	public final void drawStringInWidth(Graphics g, String  s, int maxWidth, int x, int y, int anchor) {
		drawLines(g, s, splitLinesInto(s, maxWidth, lineBreaks), x, y, anchor);
	}

	public final void drawLines(Graphics g, String  s, int[] lines, int x, int y, int anchor) {
		if ((anchor & Graphics.BOTTOM) != 0) {
			// The block height counts every line advance except the gap after the last line.
			// BOTTOM moves y up by that height and VCENTER by half of it; the flag is then cleared
			// so each line is drawn TOP.
			y -= lines[0] * lineAdvance - ascent;
			anchor &= ~(anchor & Graphics.BOTTOM);
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= (lines[0] * lineAdvance - ascent) >> 1;
			anchor &= ~(anchor & Graphics.VCENTER);
		}

		int yy = Math.max(0, g.getClipY() - y);
		// Lines above the clip are skipped. With lineAdvance 12, ascent 2 and a clip top 30 px
		// below y, start is (30 + 2) / 12 = 2, and y moves down 24.
		int start = (yy + ascent) / lineAdvance;
		int end = Math.min(lines[0], (yy + g.getClipHeight()) / lineAdvance + 1);

		y += start * lineAdvance;
		for (int i = start + 1; i <= end; ++i, y += lineAdvance) {
			int line = lines[i];
			drawSubstring(g, s, line & 0xfffff, line >>> 20, x, y, anchor | Graphics.TOP);
		}
	}

	public final void drawText(Graphics g, CharBuffer text, int x, int y, int anchor) {
		drawChars(g, text.buffer, 0, text.length, x, y, anchor);
	}

	public final void drawString(Graphics g, String s, int x, int y, int anchor) {
		drawSubstring(g, s, 0, s.length(), x, y, anchor);
	}

	public final void layout(Image image, int y, int height, int spacing, int asc, char first, char last) {
		glyphImage = image;
		glyphHeight = height;
		charSpacing = spacing;
		// The ascent value is added to the glyph height, so it acts as the gap between lines.
		lineAdvance = height + (ascent = asc);
		lastChar = last;
		// firstChar must be set before the loop, because charWidth indexes the width table with
		// it.
		glyphPositions = new short[last - (firstChar = first) + 1];
		char cx = 0;
		for (char i = first; i <= last; ++i) {
			int cw = charWidth(i);
			// wrap to the next glyph row when the glyph does not fit
			if (cx + cw > image.getWidth()) {
				cx = 0; y += height;
			}
			// The x offset is decoded with 0xff and the y offset from the upper byte, so each glyph
			// must start below x=256 and y=256 in the sheet.
			glyphPositions[i - first] = (short)((y << 8) | cx);
			cx += cw;
		}
	}

	public final int charWidth(char ch) {
		if (charWidths == null) return fixedAdvance;
		return charWidths[ch - firstChar];
	}

	public final int measureChars(char[] ch, int off, int len) {
		int extra = Math.max(0, len - 1) * charSpacing;
		if (charWidths != null) {
			int pix = 0;
			while (len-- > 0) {
				pix += charWidths[ch[off++] - firstChar];
			}
			return pix + extra;
		}
		return len * fixedAdvance + extra;
	}

	public final void drawChars(Graphics g, char[] ch, int off, int len, int x, int y, int anchor) {
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int wh = g.getClipHeight();
		if ((anchor & Graphics.TOP) == 0) {
			// Any vertical anchor other than TOP or BOTTOM is centred on half the glyph height.
			y -= (anchor & Graphics.BOTTOM) != 0? glyphHeight: glyphHeight >> 1;
		}
		if ((anchor & Graphics.LEFT) == 0) {
			int advance = measureChars(ch, off, len);
			x -= (anchor & Graphics.RIGHT) != 0? advance: advance >> 1;
		}

		for (int i = 0; i < len; i++) {
			char ch1 = ch[off++];
			int pixWidth = charWidths == null? fixedAdvance: charWidths[ch1 - firstChar];
			if (pixWidth > 0 && ch1 != ' ') {
				short coords = glyphPositions[ch1 - firstChar];
				// clipRect intersects with the current clip, so only this glyph's cell shows. The
				// saved clip is restored after each glyph.
				g.clipRect(x, y, pixWidth, glyphHeight);
				// The sheet is shifted so that the glyph's cell lands at (x, y). For a glyph at
				// sheet x 20 drawn at x 50, the image is drawn at x 30.
				g.drawImage(glyphImage, x - (coords & 0xff), y - ((coords & 0xffff) >> 8), Graphics.TOP | Graphics.LEFT);
				g.setClip(cx, cy, cw, wh);
			}

			x += pixWidth + charSpacing;
		}
	}
}
