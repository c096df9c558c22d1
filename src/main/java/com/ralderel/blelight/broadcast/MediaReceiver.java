/*
 * Handles media-button key events and the audio-becoming-noisy broadcast by sending the app's own
 * playback actions from Constant as plain action broadcasts. Key events are acted on only at
 * ACTION_UP, so one press sends one broadcast and key-down is ignored. Noisy audio, such as
 * headphones being unplugged, always maps to pause.
 */
package com.ralderel.blelight.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.ralderel.blelight.constant.Constant;

/**********************************
 * 媒体按键广播，转发为播放控制广播
 **********************************/
public class MediaReceiver extends BroadcastReceiver implements Constant {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (action != null){
			if (Intent.ACTION_MEDIA_BUTTON.equals(action)){
				KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				int keyCode = keyEvent.getKeyCode();
				// Key-down and other key actions fall to default and send nothing.
				switch (keyEvent.getAction()){
					case KeyEvent.ACTION_UP:
						switch (keyCode){
							case KeyEvent.KEYCODE_MEDIA_NEXT:
								context.sendBroadcast(new Intent(ACTION_PLAY_NEXT));
								break;
							// Play/pause and play both send ACTION_PLAY; only the dedicated pause
							// key sends ACTION_PAUSE.
							case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
								context.sendBroadcast(new Intent(ACTION_PLAY));
								break;
							case KeyEvent.KEYCODE_MEDIA_PLAY:
								context.sendBroadcast(new Intent(ACTION_PLAY));
								break;
							case KeyEvent.KEYCODE_MEDIA_PAUSE:
								context.sendBroadcast(new Intent(ACTION_PAUSE));
								break;
							case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
								context.sendBroadcast(new Intent(ACTION_PLAY_PREVIOUS));
								break;
						}
						break;
					default:
						break;
				}
			}else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)){
				context.sendBroadcast(new Intent(ACTION_PAUSE));
			}
		}
	}

}
