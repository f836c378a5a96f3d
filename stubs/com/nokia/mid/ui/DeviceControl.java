package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API: there is no vibrator, so it only keeps the last request.
 */
public final class DeviceControl
{
	public static int vibraFrequency;
	public static long vibraDuration;

	public static void startVibra(int frequency, long duration)
	{
		vibraFrequency = frequency;
		vibraDuration = duration;
	}
}
