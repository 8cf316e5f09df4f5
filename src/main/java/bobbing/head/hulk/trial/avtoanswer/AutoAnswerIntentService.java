package bobbing.head.hulk.trial.avtoanswer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;

// Started by AutoAnswerReceiver when the phone rings: answers the call after the set delay.
public class AutoAnswerIntentService extends IntentService {

	private static String TAG = "Bobble Head Pengiun";

	public AutoAnswerIntentService() {
		super("AutoAnswerIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Let the phone ring for the chosen number of seconds first
		try {
			Thread.sleep(Integer.parseInt(prefs.getString("delay", "2")) * 1000);
		} catch (InterruptedException e) {
			Log.d(TAG, "delay interrupted");
		}

		// The caller may have hung up, or the call been taken, meanwhile
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm.getCallState() != TelephonyManager.CALL_STATE_RINGING) {
			return;
		}

		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (prefs.getBoolean("headset_only", false) && !am.isWiredHeadsetOn()) {
			return;
		}

		TelecomManager telecom = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
		telecom.acceptRingingCall();

		if (prefs.getBoolean("use_speakerphone", false)) {
			am.setSpeakerphoneOn(true);
		}
	}
}
