/*
 * Builds an audio player from a resource named with a ".b" suffix. The first byte of the resource
 * picks WAV, MIDI, AMR or MP3, and the remaining bytes are the audio. After construction, call
 * prepare, then one of the play methods. Both play methods first set the volume from
 * GameScreen.soundLevel.
 */
package com.dralatec.pub;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;

import game.GameCanvas;

public class SoundPlayer {
	public javax.microedition.media.Player player;

	private byte[] data;

	public SoundPlayer(String resourceName) throws Exception
	{
		Class classObj="".getClass();

		InputStream ins = GameCanvas.resourceStream(classObj,new StringBuffer().append("/").append(resourceName)
			.append(".b").toString());
		// first byte of the resource tells the audio format
		int type=ins.read();

		// Sizes the buffer by available() and fills it with a single read of the rest of the
		// stream.
		data=new byte[ins.available()];
		ins.read(data);
		ins.close();
		ins=null;

		ByteArrayInputStream array=new ByteArrayInputStream(data);
		// A type byte outside 0 to 3 leaves player null. In that case prepare and stopPlayback do
		// nothing, while both play methods throw.
		switch(type)
		{
			case 0:
				player = javax.microedition.media.Manager.createPlayer(array, "audio/x-wav");
				break;
			case 1:
				player = javax.microedition.media.Manager.createPlayer(array,  "audio/midi");
				break;
			case 2:
				player = javax.microedition.media.Manager.createPlayer(array, "audio/amr");
				break;
			case 3:
				player =javax.microedition.media.Manager.createPlayer(array,"audio/mpeg");
				break;

		}

	}

	public boolean prepare() throws Exception
	{
		if(player==null)
			return false;

		player.realize();
		player.prefetch();

		return true;
	}

	public void stopPlayback() throws Exception
	{
		if(player==null)
			return;

		player.stop();
	}

	public boolean playLooped() throws Exception
	{
		VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
		if(volume!= null)
		{
			volume.setLevel(GameScreen.soundLevel);
		}

		// A loop count of 10000 keeps the sound repeating until stopPlayback is called.
		player.setLoopCount(10000);

		player.start();

		return true;
	}

	public boolean playOnce() throws Exception
	{

		VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
		if(volume!= null)
		{
			volume.setLevel(GameScreen.soundLevel);
		}

		player.setLoopCount(1);
		player.start();

		return true;
	}

}
