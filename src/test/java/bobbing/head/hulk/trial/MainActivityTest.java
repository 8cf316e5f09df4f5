/*
 * Starts MainActivity under Robolectric with Phone's surface shadow and checks what the user
 * meets. That covers the loading screen giving way to the scene, banner and buttons, the ringer
 * and wake lock, the trial prompt, music from the media store, Maps and Rate, and the settings
 * screen. The buttons are found by ids 2 to 6 and clicked directly, and Phone.run lets real time
 * and the main looper move on between clicks. Each test starts with no location fix and with every
 * media source playable for a second.
 */
package bobbing.head.hulk.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.Button;

import bobbing.head.hulk.trial.avtoanswer.AutoAnswerPreferenceActivity;
import bobbing.head.hulk.trial.preference.AutoAnswerDialogPreference;

import com.google.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Start, trial prompt, music, Maps, Rate and Settings, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.Surface.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept so tests can drive the rest of the lifecycle after start().
	 */
	private ActivityController<MainActivity> controller;

	@Before
	public void noFixYet() {
		// LocationFinder keeps its fix in a static field, so it is cleared before each test.
		ReflectionHelpers.setStaticField(LocationFinder.class, "location", null);
		Phone.knowsAllMedia();
	}

	private MainActivity start() {
		// setup() takes the activity through create, start and resume and makes it visible.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	/**
	 * Returns only once the main layout has replaced the loading screen, so the buttons exist.
	 */
	private MainActivity startPastLoading() throws InterruptedException {
		MainActivity activity = start();
		Phone.mainLayout(activity);
		return activity;
	}

	private void installedDaysAgo(int days) {
		// Writes the install date as yyyy-MM-dd to the preferences file the activity keeps it in;
		// 86400000 ms is one day, and the L keeps the product from overflowing int.
		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - days * 86400000L));
		app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putString("InstallDate", date).commit();
	}

	private void click(MainActivity activity, int buttonId) {
		activity.findViewById(buttonId).performClick();
	}

	@Test
	public void startShowsLoadingThenHeadBannerAndButtonsWithRingerSilentAndScreenOn() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Vibrate is set first, to show that the activity later restores the mode it found rather
		// than a fixed one.
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		MainActivity activity = start();
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertFalse(content.getChildAt(0) instanceof ViewGroup); // the loading screen
		ViewGroup main = Phone.mainLayout(activity);
		assertTrue(main.getChildAt(0) instanceof BobbingHeadView);
		assertTrue(main.getChildAt(1) instanceof AdView);
		// Ids 2 to 6 are play or pause, previous, next, Maps and Rate, as the later tests use
		// them.
		for (int id = 2; id <= 6; id++) {
			assertTrue(activity.findViewById(id) instanceof Button);
		}
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// Runs the whole lifecycle through to destroy, with one restart, before checking that
		// everything has been undone.
		controller.pause().stop().restart().resume().pause().stop().destroy();
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// No location listener may stay registered.
		assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
		Timer timer = ((BobbingHeadView) main.getChildAt(0)).myTimer;
		// Timer.schedule throws IllegalStateException once a timer has been cancelled, which shows
		// that destroy cancelled the view's timer.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			public void run() {
			}
		}, 0)); // cancelled
	}

	@Test
	public void firstStartStoresInstallDateWithoutPrompt() {
		start();
		assertNotNull(app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getString("InstallDate", null));
		// The first start records the date and shows no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void trialPromptAfterSevenDaysNoFinishesYesOpensStore() throws Exception {
		// Seven days is not yet enough for the prompt.
		installedDaysAgo(7);
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// At eight days the prompt shows and cannot be cancelled.
		installedDaysAgo(8);
		MainActivity activity = start();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertFalse(shadowOf(prompt).isCancelable());
		// Yes opens the app's store page and No finishes the activity; each click is followed by a
		// short run so its posted work happens.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.run(50);
		assertEquals("market://details?id=bobbing.head.hulk.trial",
				shadowOf(activity).getNextStartedActivity().getDataString());
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Phone.run(50);
		assertTrue(activity.isFinishing());
	}

	private void twoSongs() {
		// Every media query returns the same two rows, in this order, and each song plays for one
		// second because of knowsAllMedia.
		Phone.provide("media", (uri, projection) -> {
			MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.Audio.Media._ID,
					MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.SIZE});
			rows.addRow(new Object[] {1, "/music/one.mp3", "one.mp3", 1000});
			rows.addRow(new Object[] {2, "/music/two.mp3", "two.mp3", 1000});
			return rows;
		});
	}

	private static void assertPlaying(String path, MediaPlayer player) {
		// Checks that the player's data source is the given path and that it is playing.
		assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
	}

	@Test
	public void playPausesResumesSkipsAndLoops() throws Exception {
		twoSongs();
		MainActivity activity = startPastLoading();
		// The activity uses this one MediaPlayer throughout, so every check reads it.
		MediaPlayer player = activity.mMediaPlayer;

		click(activity, 2);
		assertPlaying("/music/one.mp3", player);
		// 300 ms of play gives a non-zero position to compare with after resuming.
		Phone.run(300);
		click(activity, 2);
		assertFalse(player.isPlaying());
		int paused = player.getCurrentPosition();
		assertTrue(paused > 0);
		click(activity, 2);
		assertPlaying("/music/one.mp3", player);
		// Resuming continues from the paused position rather than starting over.
		assertEquals(paused, player.getCurrentPosition());

		// Button 4 moves to the next song.
		click(activity, 4);
		assertPlaying("/music/two.mp3", player);
		Phone.run(300);
		click(activity, 2);
		click(activity, 2); // pausing and resuming two keeps its place in the list
		// Button 3 goes back from two to one.
		click(activity, 3);
		assertPlaying("/music/one.mp3", player);
		Phone.run(1100); // one ends, two follows
		assertPlaying("/music/two.mp3", player);
		Phone.run(1100); // the last wraps to the first
		assertPlaying("/music/one.mp3", player);

		// Pausing the activity stops the music.
		controller.pause();
		assertFalse(player.isPlaying());
	}

	@Test
	public void playWithoutSongsSaysSo() throws Exception {
		MainActivity activity = startPastLoading();
		click(activity, 2);
		assertEquals("Found no play songs.", ShadowToast.getTextOfLatestToast());

		Phone.provide("media", (uri, projection) -> null); // no media store
		activity = startPastLoading();
		click(activity, 2);
		assertEquals("Found no play songs.", ShadowToast.getTextOfLatestToast());
		// Next reports the missing songs with its own message.
		click(activity, 4);
		assertEquals("Found no play next songs.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mapsWaitsForFixThenOpensGeoIntent() throws Exception {
		MainActivity activity = startPastLoading();
		// Before a fix, Maps only asks the user to wait.
		click(activity, 5);
		assertEquals("Please wait address finding ...", ShadowToast.getTextOfLatestToast());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.85);
		fix.setLongitude(2.35);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// The 50 ms run lets the looper deliver the fix.
		Phone.run(50);
		click(activity, 5);
		// Without the Maps package a toast says so, and a plain geo intent at zoom 20 with no
		// component is started.
		assertEquals("Google maps not installed !!!", ShadowToast.getTextOfLatestToast());
		Intent geo = shadowOf(activity).getNextStartedActivity();
		assertEquals("geo:48.85,2.35?z=20", geo.getDataString());
		assertNull(geo.getComponent());

		// Once the Maps package is installed, the intent is aimed at it.
		PackageInfo maps = new PackageInfo();
		maps.packageName = "com.google.android.apps.maps";
		shadowOf(app.getPackageManager()).installPackage(maps);
		click(activity, 5);
		assertEquals("com.google.android.apps.maps", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void rateOpensStorePage() throws Exception {
		MainActivity activity = startPastLoading();
		// Rate starts a VIEW intent on the store page.
		click(activity, 6);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=bobbing.head.hulk.trial", store.getDataString());
	}

	@Test
	public void settingsMenuOpensEverySettingAndAbout() throws Exception {
		MainActivity activity = start();
		// The Settings menu item starts AutoAnswerPreferenceActivity.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_settings));
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(AutoAnswerPreferenceActivity.class.getName(), settings.getComponent().getClassName());

		// Starting that screen with the same intent loads the preferences, and every listed key
		// must exist on it.
		AutoAnswerPreferenceActivity screen = Robolectric.buildActivity(AutoAnswerPreferenceActivity.class, settings).setup().get();
		for (String key : new String[] {"playsound", "location", "alert_sound", "text_speech", "sensorenabled",
				"sensor_detection", "sosenabled", "edittexvalue", "cEnabled", "enabled", "no_second_call",
				"which_contacts", "delay", "headset_only", "use_speakerphone"}) {
			assertNotNull(key, screen.findPreference(key));
		}
		((ListPreference) screen.findPreference("location")).setValue("60");
		// Setting the list's value writes it to the default shared preferences, the ones the
		// view's tests change.
		assertEquals("60", PreferenceManager.getDefaultSharedPreferences(app).getString("location", "120"));

		AutoAnswerDialogPreference about = null;
		// Searches only the top-level preferences; if there are several dialog preferences, the
		// last one wins.
		for (int i = 0; i < screen.getPreferenceScreen().getPreferenceCount(); i++) {
			if (screen.getPreferenceScreen().getPreference(i) instanceof AutoAnswerDialogPreference) {
				about = (AutoAnswerDialogPreference) screen.getPreferenceScreen().getPreference(i);
			}
		}
		// Clicking it shows a dialog titled with about_title.
		about.performClick(screen.getPreferenceScreen());
		assertEquals(app.getString(R.string.about_title), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
	}
}
