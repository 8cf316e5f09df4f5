/*
 * Checks how the phone-state broadcast drives the app's receiver: which services it starts, what
 * text ContactTalk speaks, and when AutoAnswerIntentService answers. Each test sets preferences,
 * the task list, the call state or the audio state, and then either sends a broadcast through ring
 * or runs the answering service through answer. Before each test the app is set on top and a fake
 * contacts provider is installed. CountingTelecom's static counter records each accepted call and
 * is reset before each test, so counts within one test add up.
 */
package bobbing.head.hulk.trial.avtoanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import bobbing.head.hulk.trial.MainActivity;
import bobbing.head.hulk.trial.Phone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Caller announcement and auto-answer, from the phone's PHONE_STATE broadcast. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AutoAnswerTest.CountingTelecom.class)
public class AutoAnswerTest {

	/** Counts the calls answered; Robolectric's own telecom records none. */
	@Implements(TelecomManager.class)
	public static class CountingTelecom extends ShadowTelecomManager {
		static int answered;

		@Implementation
		@Override
		protected void acceptRingingCall() {
			answered++;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Before
	public void appOnTopWithContacts() {
		CountingTelecom.answered = 0;
		// The receiver acts only while MainActivity is the top task; the last test case pulls this
		// away to show nothing starts.
		onTop(new ComponentName(app, MainActivity.class));
		// number -> name, starred: the phone's contacts
		String[][] contacts = {{"+15550002222", "Alice Smith", "1"}, {"+15550003333", "Bob", "0"},
				{"+15550004444", "R2D2", "0"}};
		// Answers contact lookups by the URI's last path segment. A matching number gives one row
		// with STARRED and DISPLAY_NAME filled and each other column holding its own index. For
		// example, "+15550003333" with the projection [DISPLAY_NAME, STARRED] gives ["Bob", "0"],
		// while an unknown number gives an empty cursor.
		Phone.provide(ContactsContract.AUTHORITY, (uri, projection) -> {
			MatrixCursor rows = new MatrixCursor(projection);
			for (String[] contact : contacts) {
				if (contact[0].equals(uri.getLastPathSegment())) {
					Object[] row = new Object[projection.length];
					for (int i = 0; i < projection.length; i++) {
						row[i] = projection[i].equals(ContactsContract.PhoneLookup.STARRED) ? contact[2]
								: projection[i].equals(ContactsContract.PhoneLookup.DISPLAY_NAME) ? contact[1] : i;
					}
					rows.addRow(row);
				}
			}
			return rows;
		});
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	/**
	 * Replaces the whole task list with one task whose top activity is the given component.
	 */
	private void onTop(ComponentName top) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = top;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** The phone's broadcast; returns the services the receiver started. */
	private List<Intent> ring(String state, String number) {
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		// Idling the main looper delivers the broadcast, so the receiver has run before the
		// started services are collected.
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> started = new ArrayList<Intent>();
		// getNextStartedService takes each intent off the queue, so draining it here means every
		// call returns only the services started by its own broadcast and not leftovers from
		// earlier rings.
		for (Intent service = shadowOf(app).getNextStartedService(); service != null; service = shadowOf(app).getNextStartedService()) {
			started.add(service);
		}
		return started;
	}

	private static String said(List<Intent> started) {
		// The first started service's "stringdata" extra is the announced text; if nothing was
		// started, get(0) throws.
		return started.get(0).getStringExtra("stringdata");
	}

	private static boolean answering(List<Intent> started) {
		for (Intent service : started) {
			if (service.getComponent().getClassName().equals(AutoAnswerIntentService.class.getName())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void callerNameIsSpokenWhileTheAppIsOnTop() {
		Robolectric.buildActivity(MainActivity.class).setup();
		List<Intent> started = ring(TelephonyManager.EXTRA_STATE_RINGING, "+15550002222");
		assertEquals(ContactTalk.class.getName(), started.get(0).getComponent().getClassName());
		long begun = System.currentTimeMillis();
		// The arguments are start flags 0 and start ID 1.
		Robolectric.buildService(ContactTalk.class, started.get(0)).create().startCommand(0, 1);
		assertTrue(System.currentTimeMillis() - begun < 2000); // the main thread doesn't wait out the pauses
		TextToSpeech talker = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The name of the starred contact, which is "+15550002222", is expected to be spoken
		// twice.
		assertEquals(Collections.nCopies(2, "Alice Smith"), shadowOf(talker).getSpokenTextList());
		assertFalse(answering(started)); // auto-answer is off by default
	}

	@Test
	public void announcementSaysTheNumberForStrangersAndDigitNamesAndHiddenOtherwise() {
		// An unknown number is spoken as is. R2D2 is a contact, yet its number is spoken instead
		// of its name. A null number becomes the fixed phrase "hidden number calling".
		assertEquals("+15550009999", said(ring(TelephonyManager.EXTRA_STATE_RINGING, "+15550009999")));
		assertEquals("+15550004444", said(ring(TelephonyManager.EXTRA_STATE_RINGING, "+15550004444")));
		assertEquals("hidden number calling", said(ring(TelephonyManager.EXTRA_STATE_RINGING, null)));
		assertTrue(ring(TelephonyManager.EXTRA_STATE_OFFHOOK, null).isEmpty()); // answered: nothing to say
		// With no tasks at all, the app counts as not running.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
		assertTrue(ring(TelephonyManager.EXTRA_STATE_RINGING, "+15550002222").isEmpty()); // the app isn't running
		onTop(new ComponentName("com.other.app", "com.other.app.Main"));
		assertTrue(ring(TelephonyManager.EXTRA_STATE_RINGING, "+15550002222").isEmpty());
	}

	/**
	 * Sets the telephony call state and then runs one pass of the intent service synchronously, so
	 * CountingTelecom's counter is final once this returns.
	 */
	private void answer(boolean ringing) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(ringing ? TelephonyManager.CALL_STATE_RINGING : TelephonyManager.CALL_STATE_IDLE);
		Robolectric.buildIntentService(AutoAnswerIntentService.class).create().handleIntent();
	}

	@Test
	public void ringingCallIsAnsweredWhenEnabled() {
		prefs.edit().putBoolean("enabled", true).putString("delay", "0").commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		// An IDLE broadcast starts nothing even when auto-answer is enabled.
		assertTrue(ring(TelephonyManager.EXTRA_STATE_IDLE, "+15550002222").isEmpty());
		List<Intent> started = ring(TelephonyManager.EXTRA_STATE_RINGING, "+15550002222");
		assertTrue(answering(started));
		answer(true);
		assertEquals(1, CountingTelecom.answered);
	}

	@Test
	public void whichContactsAndNoSecondCallDecideWhetherToAnswer() {
		prefs.edit().putBoolean("enabled", true).commit();
		// With which_contacts unset, even a number missing from contacts is answered.
		assertTrue(answering(ring(TelephonyManager.EXTRA_STATE_RINGING, "+15550009999")));

		prefs.edit().putString("which_contacts", "contacts").commit();
		// With "contacts", any found contact is answered (Bob is not starred) and unknown numbers
		// are not.
		assertTrue(answering(ring(TelephonyManager.EXTRA_STATE_RINGING, "+15550003333")));
		assertFalse(answering(ring(TelephonyManager.EXTRA_STATE_RINGING, "+15550009999")));

		prefs.edit().putString("which_contacts", "starred").commit();
		// With "starred", only rows whose STARRED column is "1" qualify, so Alice is answered and
		// Bob is not.
		assertTrue(answering(ring(TelephonyManager.EXTRA_STATE_RINGING, "+15550002222")));
		assertFalse(answering(ring(TelephonyManager.EXTRA_STATE_RINGING, "+15550003333")));

		prefs.edit().putBoolean("no_second_call", true).commit();
		assertTrue(answering(ring(TelephonyManager.EXTRA_STATE_RINGING, "+15550002222")));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
		// Once no_second_call is on, the audio mode IN_CALL means a call is already going, so the
		// second ringing call is not answered.
		assertFalse(answering(ring(TelephonyManager.EXTRA_STATE_RINGING, "+15550002222")));
	}

	@Test
	public void serviceAnswersOnlyWhileRingingAndWithTheHeadsetWhenAskedThenUsesTheSpeaker() {
		prefs.edit().putString("delay", "0").commit();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The call state is idle, so nothing is answered.
		answer(false);
		assertEquals(0, CountingTelecom.answered);

		prefs.edit().putBoolean("headset_only", true).commit();
		answer(true);
		// With headset_only on, ringing alone is not enough; the answer comes only after a wired
		// headset is on.
		assertEquals(0, CountingTelecom.answered);
		audio.setWiredHeadsetOn(true);
		answer(true);
		assertEquals(1, CountingTelecom.answered);
		assertFalse(audio.isSpeakerphoneOn());

		prefs.edit().putBoolean("use_speakerphone", true).commit();
		answer(true);
		// The counter was not reset within this test, so the second answer makes it 2. This time
		// the speakerphone is turned on because use_speakerphone is set.
		assertEquals(2, CountingTelecom.answered);
		assertTrue(audio.isSpeakerphoneOn());
	}
}
