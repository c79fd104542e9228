package com.miveto.sdk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Class to detect change in Ringer mode among normal, silent or vibrate. In
 * silent or vibrate mode the music stream is muted; in normal mode it is set
 * to its maximum volume.
 * 
 */
public class ASVRingModeReceiver extends BroadcastReceiver {

	// mute requests stack on the music stream, so each one is made, and released, once
	private boolean muted;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {
			int ringerMode = am.getRingerMode();
			switch (ringerMode) {
			// Silent and vibrate share one branch: both mute the music stream.
			case AudioManager.RINGER_MODE_SILENT:
			case AudioManager.RINGER_MODE_VIBRATE:
				if (!muted) am.setStreamMute(AudioManager.STREAM_MUSIC, true);
				muted = true;
				break;
			default:
				// Normal mode always sets the music stream to its maximum, overriding the user's
				// level; flag 0 shows no volume UI. A mute made in silent or vibrate mode is released.
				if (muted) am.setStreamMute(AudioManager.STREAM_MUSIC, false);
				muted = false;
				am.setStreamVolume(AudioManager.STREAM_MUSIC,
						am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
						0);
				break;
			}
		}
	}
}
