/*
 * Plays the incoming-call alert: startRinging solos the ring stream, switches to ringtone mode,
 * plays the default ringtone, vibrates if the ringer setting calls for it and turns the speaker
 * on, while stopRinging undoes each step. The static ringing flag is shared by all instances, so a
 * second startRinging during an active alert does nothing.
 */
package app.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;

public class CallAlert {
	private Context context;
	private Ringtone ringtone;
	private int savedMode;
	public static boolean ringing = false;
	private AudioManager audioManager;
	/**
	 * Alternating off/on durations in milliseconds, starting with a zero delay; the repeat index 0
	 * passed to vibrate loops the whole pattern until cancel.
	 */
	private final static long[] vibratePattern = { 0, 200, 500, 500, 200 };
	private Vibrator vibrator;

	public CallAlert(Context context) {
		this.context = context;
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public void startRinging() {
		if (ringing)
			return;
		ringing = true;
		audioManager.setStreamSolo(AudioManager.STREAM_RING, true);
		ringtone = RingtoneManager.getRingtone(context,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
		savedMode = audioManager.getMode();
		audioManager.setMode(AudioManager.MODE_RINGTONE);
		if (ringtone != null)
			ringtone.play();
		if (audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER))
			vibrator.vibrate(vibratePattern, 0);
		audioManager.setSpeakerphoneOn(true);
	}

	public void stopRinging(boolean answered) {
		audioManager.setStreamSolo(AudioManager.STREAM_RING, false);
		if(answered) {
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		} else {
			// savedMode is the mode captured by startRinging; without a prior start it is still 0.
			audioManager.setMode(savedMode);
		}
		ringing = false;
		// The speaker is left on only when the call screen's speakerOn flag says so.
		if (!CallFrameGUIActivity.speakerOn)
			audioManager.setSpeakerphoneOn(false);
		vibrator.cancel();
		if (ringtone != null) {
			ringtone.stop();
			ringtone = null;
		}
	}
}
