/**
 * Builds text in a growable char array that callers read directly through buffer and length, with
 * reset reusing the array. Each append reserves its span through ensureCapacity, which grows the
 * array to exactly the needed size and raises length to it, and then fills that span. Numbers are
 * written right to left: the field is first filled with padChar, then digits overwrite it from its
 * end, so appendPadded(7, 3, '0') yields "007" and appendPadded(-42, 0, ' ') writes '-' and then
 * "42".
 */
public final class CharBuffer
{
	public char[] buffer;
	public int length;



	public CharBuffer(int capacity)
	{
		buffer = new char[capacity];
	}



	public final CharBuffer reset()
	{
		length = 0;
		return this;
	}



	public final CharBuffer append(String s)
	{
		int newLength = length;
		ensureCapacity(newLength + s.length());
		s.getChars(0, s.length(), buffer, newLength);
		return this;
	}



	public final CharBuffer append(int number)
	{
		return appendPadded(number, 0, '0');
	}



	public final CharBuffer appendPadded(int number, int pad, char padChar)
	{
		int newLength = length;
		if (number < 0)
		{
			number = -number;
			ensureCapacity(newLength + 1);
			buffer[newLength++] = '-';
		}
		if (pad == 0)
		{
			if (number < 10)
				pad = 1;
			else if (number < 100)
				pad = 2;
			else if (number < 1000)
				pad = 3;
			else if (number < 10000)
				pad = 4;
			else if (number < 100000)
				pad = 5;
			else if (number < 1000000)
				pad = 6;
			else
			{
				pad = 1;
				// divvy steps 9, 99, 999... (x << 3 plus x << 1 equals 10x), counting digits above
				// six up to an int's ten, before divvy would overflow.
				for (int divvy = 9; pad < 10 && number > divvy; divvy = (divvy << 3) + (divvy << 1) + 9)
					++pad;
			}
		}
		ensureCapacity(newLength + pad);
		while (pad-- > 0)
			buffer[newLength++] = padChar;
		do
		{
			buffer[--newLength] = (char)(0x30 + number % 10);
		} while ((number /= 10) > 0);
		return this;
	}



	private void ensureCapacity(int capacity)
	{
		if (capacity > buffer.length)
		{
			char[] newBuffer = new char[capacity];
			System.arraycopy(buffer, 0, newBuffer, 0, length);
			buffer = newBuffer;
		}
		length = Math.max(length, capacity);
	}
}
