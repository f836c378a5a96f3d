/*
 * Keeps up to 32 prefetched media players indexed by sound id, each tied to one of two volume
 * groups whose level it follows. load builds a player from bytes in one of four formats. play
 * rewinds and starts a player, stopping the last one started. setVolume pushes a group's level to
 * its players or stops them at zero. Media errors are caught and ignored throughout.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
	private static Player[] players = new Player[32];
	private static VolumeControl[] volumeControls = new VolumeControl[32];
	private static int[] groups = new int[32];
	private static boolean[] restartable = new boolean[32];
	private static Player currentPlayer;

	private static int[] volumes = new int[] { 100, 100 };
	private static final String[] mimeTypes = new String[] { "audio/midi", "audio/x-wav", "audio/amr", "audio/x-nokia-rng" };



	public static final void setVolume(int group, int volume)
	{
		if (volume < 0)
			volume = 0;
		else if (volume > 100)
			volume = 100;

		// Only a changed level is applied; at zero the group's players are stopped, and raising
		// the level later does not restart them.
		if (volumes[group] != volume)
		{
			volumes[group] = volume;
			for (int i = 0; i < players.length; ++i)
			{
				if (players[i] != null && groups[i] == group)
				{
					if (volume <= 0)
						stopPlayer(i);
					else if (volumeControls[i] != null)
						volumeControls[i].setLevel(volume);
				}
			}
		}
	}



	public static final int getVolume(int group)
	{
		return volumes[group];
	}



	public static final void load(int id, int group, int typeFormat, byte[] data)
	{
		// Failures are swallowed, so the caller cannot tell whether the sound loaded. A player
		// that failed to load is closed, and so is the one the id held before.
		Player player = null;
		try
		{
			player = Manager.createPlayer(new ByteArrayInputStream(data), mimeTypes[typeFormat]);
			player.prefetch();
			if (players[id] != null)
				players[id].close();
			players[id] = player;
			// A player without a VolumeControl plays at its own level.
			if ((volumeControls[id] = (VolumeControl)((Controllable)player).getControl("VolumeControl")) != null)
				volumeControls[id].setLevel(volumes[group]);
			groups[id] = group;
			restartable[id] = true;
		}
		catch (Exception e)
		{
			if (player != null && player != players[id])
				player.close();
		}
	}



	public static final void playOnce(int id)
	{
		play(id, 1, true);
	}



	public static final void play(int id, int loopCount, boolean stopCurrent)
	{
		Player player;
		// Nothing plays when the id is empty or its group is at zero. With stopCurrent false, a
		// player that is already running is left alone.
		if ((player = players[id]) == null || volumes[groups[id]] <= 0 || !stopCurrent && player.getState() == Player.STARTED)
			return;

		// Any other sound stops the current one, so stopCurrent mainly decides whether a player
		// that is already running is restarted.
		if (stopCurrent || player != currentPlayer)
			stopCurrent();

		if (restartable[id])
		{
			try
			{
				player.setMediaTime(0);
			}
			catch (Exception e)
			{
				// A player that rejects rewinding is not asked again.
				restartable[id] = false;
			}
		}

		try
		{
			player.setLoopCount(loopCount);
		}
		catch (Exception e)
		{
		}

		try
		{
			player.start();
			// currentPlayer changes only when start succeeds.
			currentPlayer = player;
		}
		catch (Exception e)
		{
		}
	}



	public static final void stopPlayer(int id)
	{
		Player player;
		if ((player = players[id]) != null)
		{
			try
			{
				player.stop();
			}
			catch (Exception e)
			{
			}
		}
	}



	public static final void stopCurrent()
	{
		if (currentPlayer != null)
		{
			try
			{
				currentPlayer.stop();
			}
			catch (Exception e)
			{
			}
		}
	}
}
