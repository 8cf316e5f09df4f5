package bobbing.head.hulk.trial.avtoanswer;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;

// This is the BroadcastReceiver that detects
// when the phone is ringing
public class AutoAnswerReceiver extends BroadcastReceiver {

	private static String TAG = "Bobble Head Pengiun";
	private Context mContext;
	private String contactName;
	private String number;

	/**
	 * Speaks the caller first, then decides whether to start the answering service.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;

		// Is this application currently running?
		// Because we don't want to do auto-answer when the phone
		// rings for other applications.
		ActivityManager acM = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top task is read; everything below runs only while this package's activity is
		// in front.
		List<ActivityManager.RunningTaskInfo> taskInfo = acM
				.getRunningTasks(1);
		// The list holds only this app's own tasks, so it is empty while the app isn't running.
		if (taskInfo.isEmpty()) {
			return;
		}

		ComponentName componentInfo = taskInfo.get(0).topActivity;

		// if the current application is the currently running task, then
		// do the normal broadcaster routine.
		if (componentInfo.getPackageName().equalsIgnoreCase(
				"bobbing.head.hulk.trial")) {

			// Both extras come from the phone-state broadcast; the number can be null or empty.
			String phone_state = intent
					.getStringExtra(TelephonyManager.EXTRA_STATE); // what the
																	// phone is
																	// doing
			number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER); // which number called

			Log.d(TAG, "incoming number = " + number);
			
			// Only a ringing phone has a caller to announce; answering and hanging up send this
			// broadcast too.
			if (phone_state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
				// A null or empty number is announced as hidden and never looked up.
				if (number == null || number.equals("")) {
					  say("hidden number calling");
					} else {
						// Sets contactName; with no matching contact it falls back to the number
						// itself.
						lookUpContactName(number);
						// A name holding any digit is treated as a raw number, so an unmatched caller,
						// whose contactName equals the number, has the number spoken.
						if (containsDigit(contactName)) {
							say(number);
						} else {
							say(contactName);
						}
					
				}
			}
			
	
			
			// The announcement above is already started, so the caller is spoken whether or not
			// auto-answer is enabled.
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context); // create an instance
															// of preferences

			// If the phone state is currently RINGING and if auto-answer
			// is enabled
			//
			if ((phone_state.equals(TelephonyManager.EXTRA_STATE_RINGING))
					&& (prefs.getBoolean("enabled" , false)))
			{

				// Check to see if turn off auto-answer when in a call was
				// selected
				if (prefs.getBoolean("no_second_call", false)) {
					// Check to see if already in a call
					AudioManager am = (AudioManager) context
							.getSystemService(Context.AUDIO_SERVICE);
					// if in call, don't auto-answer
					if (am.getMode() == AudioManager.MODE_IN_CALL) {
						return;
					}
				}

				// Get settings on which contacts can be auto-answered
				String which_contacts = prefs
						.getString("which_contacts", "all");
				// "all" skips the lookup; "contacts" needs any match (0 or 1), "starred" needs 1.
				if (!which_contacts.equals("all")) {
					// Get the incoming phone number
					int is_starred = isStarred(context, number);

					if ((which_contacts.equals("contacts") && (is_starred < 0))
							|| (which_contacts.equals("starred") && (is_starred < 1))) {
						return;
					}
				}

				// Start the service that answers the call
				mContext.startService(new Intent(mContext,
						AutoAnswerIntentService.class));

			}
		}

	}

	/**
	 * Is this number in list of starred contacts
	 * 
	 * @param context
	 *            Application context
	 * @param number
	 *            Incoming phone number
	 * @return -1: Not a contact, 0: Not starred, 1: Starred
	 */
	private int isStarred(Context context, String number) {

		// Stays -1 when the cursor is null or has no rows.
		int result = -1;
		// Look up the number in the contacts and read its starred flag

		Cursor c = context
				.getContentResolver()
				.query(Uri.withAppendedPath(
						ContactsContract.PhoneLookup.CONTENT_FILTER_URI, number), 
						new String[] { ContactsContract.PhoneLookup.STARRED },
						null, null, null);

		if (c != null) {
			// At least one matching contact exists
			if (c.moveToFirst()) {
				// STARRED is 0 or 1 for a matching contact.
				result = c.getInt(0); // the only column requested is STARRED
			}
			c.close();
		}

		return result;

	}

	// Get the contact name via the phone number.
	private void lookUpContactName(String cNumber) {

		// Contact names live in the contacts table, while phone numbers
		// live in the phone table; the phone filter URI joins the two.
		Uri uri = Uri.withAppendedPath(
				ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
				Uri.encode(cNumber)); // uri now contains address of content
										// filter for phone contacts and number
		String[] projection = {
				"_id",
				ContactsContract.PhoneLookup.DISPLAY_NAME };
		Cursor c = mContext.getContentResolver().query(uri, projection, null,
				null, null);

		// With several contacts sharing the number, the first row wins.
		if (c != null && c.moveToFirst()) {
			contactName = c
					.getString(c
							.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)); // get
																							// the
																							// display
																							// name
																							// of
																							// the
																							// first
																							// matching
																							// contact

			Log.d(TAG, "DISPLAY_NAME = " + contactName);

		} else {
			Log.d(TAG, "GetContact result = Not a contact");
			contactName = cNumber;
		}
		if (c != null) {
			c.close();
		}
	}

	/**
	 * Returns true once any character is a digit; the assignment in the condition holds the last
	 * test, and an empty string gives false.
	 */
	private final boolean containsDigit(String s) {
		boolean containsDigit = false;

		for (char c : s.toCharArray()) {
			if (containsDigit = Character.isDigit(c)) {
				break;
			}
		}

		return containsDigit;
	}

	/**
	 * ContactTalk reads the text back under the same "stringdata" key.
	 */
	private void say(String text2say){
		// Hand the text to the speech service
		Intent sIntent = new Intent(mContext, ContactTalk.class);
		sIntent.putExtra("stringdata", text2say);
		mContext.startService(sIntent);
	}
}
