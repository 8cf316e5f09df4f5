/*
 * Drives the scene view that MainActivity places first in its main layout, on a 480 by 800 screen
 * with Phone's surface and geocoder shadows. Each test starts the activity, takes the
 * BobbingHeadView out of the layout and cancels its timer. It then either lets Phone's surface
 * draw real frames, or stops the drawing thread and calls update(), onTouchEvent, onSensorChanged
 * and the timer task itself, so each step happens only when the test chooses. Private view state
 * is read by reflection through field() and checked alongside the drawn pixels, the speech engine,
 * the media players, the disk cache and the SMS manager.
 */
package bobbing.head.hulk.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.view.MotionEvent;

import java.io.File;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import standin.WebStandIn;

/** The head scene, location and weather, and SOS, through the view MainActivity makes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Phone.Surface.class, Phone.Geocoder.class}, qualifiers = "w480dp-h800dp")
public class BobbingHeadViewTest {

	private final Application app = RuntimeEnvironment.getApplication();
	// These are the same default preferences the settings screen writes; tests change them between
	// calls, and the alert-sound steps show the view reads them again each time.
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private BobbingHeadView view;
	// Set only by tests that need the web; stop() shuts it down after each such test.
	private WebStandIn web;

	@Before
	public void startApp() throws Exception {
		// LocationFinder keeps its fix in a static field, so it is cleared here to stop a fix from
		// an earlier test reaching this one.
		ReflectionHelpers.setStaticField(LocationFinder.class, "location", null);
		Phone.knowsAllMedia();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		view = (BobbingHeadView) Phone.mainLayout(activity).getChildAt(0);
		// Because the timer never fires on its own, myTask runs only where a test calls it, which
		// the SOS arming and speak-once checks depend on.
		view.myTimer.cancel(); // the tests run the timer task themselves
	}

	@After
	public void stop() throws Exception {
		if (web != null) {
			web.stop();
		}
	}

	private <T> T field(String name) {
		// The generic return is cast to whatever type the caller assigns it to, so asking for the
		// wrong type fails only at that assignment.
		return ReflectionHelpers.getField(view, name);
	}

	private MoveGraphic head() {
		return field("movegraphic");
	}

	private Bitmap bitmap(int id) {
		// Uses the view's own decoded bitmaps, so assertSame compares against the very object the
		// view draws.
		Map<Integer, Bitmap> cache = field("_bitmapCache");
		return cache.get(id);
	}

	/** Creates the surface, then stops its drawing thread so each frame is the test's own. */
	private void surfaceWithoutDrawing() throws Exception {
		Phone.createSurface(view);
		BobbingHeadThread thread = field("_thread");
		// Ending the loop and joining the thread before returning means no frame of that thread
		// touches the view while the test steps it.
		thread.setRunning(false);
		thread.join();
	}

	private void tilt(float x, float y, float z) {
		// One accelerometer reading goes straight to the view's listener; a z of about 9.8 means
		// lying face up and a negative z face down, as the SOS test uses.
		view.onSensorChanged(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] {x, y, z}).build());
	}

	private void fixAt(double latitude, double longitude, String addressLine) throws Exception {
		Address address = new Address(Locale.US);
		address.setAddressLine(0, addressLine);
		Phone.Geocoder.answer = Collections.singletonList(address);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Every Geocoder now answers with this address, and the 50 ms run lets the main looper
		// deliver the simulated fix.
		Phone.run(50);
	}

	private static int rgb(Bitmap frame, int x, int y) {
		// Masking off the alpha byte lets colours be compared as 0xRRGGBB.
		return frame.getPixel(x, y) & 0xFFFFFF;
	}

	@Test
	public void drawsSkyForTheHourGroundBodyAndHead() throws Exception {
		Phone.Holder surface = Phone.createSurface(view);
		Phone.run(500);
		Phone.destroySurface(view);
		// Half a second of the real drawing thread; more than five posted frames shows the loop
		// ran repeatedly before the surface was destroyed.
		assertTrue(surface.posted > 5);

		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// The day colour is expected from hour 8 to 18 inclusive, so hours 7 and 19 both expect
		// the night colour.
		int sky = hour > 7 && hour < 19 ? 0x87CEEB : 0x101A40;
		int skyPixels = 0;
		for (int x = 0; x < 160; x++) {
			skyPixels += rgb(surface.frame, x, 300) == sky ? 1 : 0;
		}
		// More than 120 of the 160 pixels on row 300 must match, which leaves room for other parts
		// of the scene drawn over the sky.
		assertTrue(skyPixels > 120);
		assertEquals(0x3F8F2F, rgb(surface.frame, 5, 700)); // ground
		assertEquals(0x6A2C91, rgb(surface.frame, 240, 450)); // body
		assertEquals(0x2E7D32, rgb(surface.frame, 240, 250)); // head

		Phone.createSurface(view); // back on screen, the view speaks again
		// The speech engine must not be left shut down once the surface is created again.
		assertFalse(shadowOf((TextToSpeech) field("talker")).isShutdown());
		Phone.destroySurface(view);
	}

	@Test
	public void pressingTheHeadShowsHeadClickAndReleasingPutsItBack() throws Exception {
		surfaceWithoutDrawing();
		// Giving the head a non-zero angle before the press shows that the release resets it to 0.
		head().setAngle(2);
		// (240, 200) is the head's centre, as the asserts below confirm, so this press lands on
		// its bitmap.
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 200, 0));
		assertSame(bitmap(R.drawable.head_click), head().getBitmap());
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 240, 200, 0));
		assertSame(bitmap(R.drawable.head_first), head().getBitmap());
		assertEquals(0, head().getAngle());
		assertEquals(240, head().getX());
		assertEquals(200, head().getY());
	}

	@Test
	public void pressingElsewhereSaysTheAddressAsTheSettingsChoose() throws Exception {
		surfaceWithoutDrawing();
		// Setting the address directly means no fix or geocoder is needed to have something to
		// say.
		ReflectionHelpers.setField(view, "lAddress", "1 Main Street");
		TextToSpeech talker = field("talker");
		List<ShadowMediaPlayer> bells = new ArrayList<ShadowMediaPlayer>();
		// Records every MediaPlayer created from here on, so its size counts the bell rings.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> bells.add(shadow));
		MotionEvent press = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 600, 0);

		view.onTouchEvent(press); // Bell and Speech: the bell, then the words
		assertEquals(1, bells.size());
		// Nothing is spoken straight after the press: the words come only after the bell, within
		// the 1.1 s run.
		assertNull(shadowOf(talker).getLastSpokenText());
		Phone.run(1100);
		assertEquals("1 Main Street", shadowOf(talker).getLastSpokenText());
		// With text_speech unset, the language is expected to be US English.
		assertEquals(Locale.US, shadowOf(talker).getCurrentLanguage());

		shadowOf(talker).clearLastSpokenText();
		// With Bell alone, a second player appears but nothing is spoken.
		prefs.edit().putString("alert_sound", "Bell").commit();
		view.onTouchEvent(press);
		Phone.run(1100);
		assertEquals(2, bells.size());
		assertNull(shadowOf(talker).getLastSpokenText());
		for (ShadowMediaPlayer bell : bells) {
			assertEquals(ShadowMediaPlayer.State.END, bell.getState()); // released once rung
		}

		// With Speech alone, the address is spoken at once, with no run needed, and in the chosen
		// language.
		prefs.edit().putString("alert_sound", "Speech").putString("text_speech", "FRENCH").commit();
		view.onTouchEvent(press);
		assertEquals(2, bells.size());
		assertEquals("1 Main Street", shadowOf(talker).getLastSpokenText());
		assertEquals(Locale.FRENCH, shadowOf(talker).getCurrentLanguage());

		shadowOf(talker).clearLastSpokenText();
		// With None, there is neither a bell nor speech.
		prefs.edit().putString("alert_sound", "None").commit();
		view.onTouchEvent(press);
		Phone.run(1100);
		assertEquals(2, bells.size());
		assertNull(shadowOf(talker).getLastSpokenText());
	}

	private int widestSwing(int frames) {
		// Steps the view for the given number of frames and returns the largest absolute angle
		// reached, which is the head's swing width.
		int widest = 0;
		for (int i = 0; i < frames; i++) {
			view.update();
			widest = Math.max(widest, Math.abs(head().getAngle()));
		}
		return widest;
	}

	private int rightLimit() {
		// The current right swing limit; mheadLeft holds its negative.
		return field("mheadRight");
	}

	@Test
	public void headSwingsWithinThreeAndAShakePastTheThresholdWidensItToFifteenThenBack() throws Exception {
		surfaceWithoutDrawing();
		// At rest the limits are plus and minus 3 and the step is 1, so 50 frames reach exactly 3.
		assertEquals(3, widestSwing(50));

		prefs.edit().putString("sensor_detection", "low").commit(); // threshold 2.0
		// This reading does not pass the low setting's threshold, so the limit stays 3.
		tilt(1.5f, 0, 9.8f);
		assertEquals(3, rightLimit());

		prefs.edit().putString("sensor_detection", "high").commit(); // threshold 0.8
		// Under the high setting, this reading widens both limits to plus and minus 15.
		tilt(-0.9f, 0, 9.8f);
		assertEquals(15, rightLimit());
		assertEquals(-15, (int) field("mheadLeft"));
		int widened = widestSwing(20); // steps of 3 meet the limit, or pass it by 1 or 2
		assertTrue(widened >= 15 && widened <= 17);
		// 200 more frames let the wide swing run out; afterwards the limits are back to 3 and the
		// step is back to 1.
		widestSwing(200);
		assertEquals(3, rightLimit());
		assertEquals(-3, (int) field("mheadLeft"));
		assertEquals(1, head().getSpeed().getXv());
		// The bound of 5 allows some overshoot left over from the wider swing.
		assertTrue(widestSwing(50) <= 5);

		// With the sensor setting off, even a large tilt leaves the limit at 3.
		prefs.edit().putBoolean("sensorenabled", false).commit();
		tilt(5, 0, 9.8f);
		assertEquals(3, rightLimit());
	}

	@Test
	public void cloudsTurnAtTheirBoundsSunRestartsAndSnowFallsFromTheTop() throws Exception {
		surfaceWithoutDrawing();
		// The minimums and maximums start at 0, because MoveGraphic's clouds and sun start there.
		int cloudOneMin = 0, cloudOneMax = 0, cloudTwoMin = 0, cloudTwoMax = 0, sunMax = 0;
		// At one unit a frame, 2000 frames give each cloud time to reach both of its bounds.
		for (int frame = 0; frame < 2000; frame++) {
			view.update();
			MoveGraphic scene = head();
			cloudOneMin = Math.min(cloudOneMin, scene.getCloudOne());
			cloudOneMax = Math.max(cloudOneMax, scene.getCloudOne());
			cloudTwoMin = Math.min(cloudTwoMin, scene.getCloudTwo());
			cloudTwoMax = Math.max(cloudTwoMax, scene.getCloudTwo());
			sunMax = Math.max(sunMax, scene.getSunny());
			// All 100 flakes are checked every frame: update() sends a flake past the 800-pixel
			// height back to 0, while a flake at exactly 800 stays.
			for (int i = 0; i < 100; i++) {
				assertTrue(scene.getSnow(i) >= 0 && scene.getSnow(i) <= 800);
			}
		}
		// Cloud one turns at minus (screen width plus its bitmap width) and at a sixteenth of the
		// width, 480 / 16 = 30.
		assertEquals(-(480 + bitmap(R.drawable.cloudy_one).getWidth()), cloudOneMin);
		assertEquals(480 / 16, cloudOneMax);
		// Cloud two mirrors it, moving from -30 up to the screen width plus its own width.
		assertEquals(-(480 / 16), cloudTwoMin);
		assertEquals(480 + bitmap(R.drawable.cloudy_two).getWidth(), cloudTwoMax);
		// The sun turns through 360 degrees before starting again.
		assertEquals(360, sunMax);
	}

	@Test
	public void backgroundsComeBackFromTheDiskCacheWhichDropsTheLeastRecentlyUsed() throws Exception {
		surfaceWithoutDrawing();
		// Opening the app's cache folder again with the same 10 MB limit finds the three
		// backgrounds the view saved when its surface was created.
		DiskLruCache reopened = DiskLruCache.openCache(app, app.getCacheDir(), 1024 * 1024 * 10);
		for (String key : new String[] {"sky_day", "sky_night", "ground_day"}) {
			assertTrue(reopened.containsKey(key));
		}
		// The day sky is saved at the screen width, 480.
		assertEquals(480, reopened.get("sky_day").getWidth());

		File dir = new File(app.getCacheDir(), "lru");
		Bitmap square = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		// An unlimited cache stores one 20 by 20 PNG, only to measure how many bytes such a file
		// takes.
		DiskLruCache.openCache(app, dir, Long.MAX_VALUE).put("probe", square);
		long one = dir.listFiles()[0].length();
		// A limit of 2.5 files holds two of them: after a and b the total is 3 files, so probe,
		// the eldest found on opening, is evicted.
		DiskLruCache cache = DiskLruCache.openCache(app, dir, one * 5 / 2);
		cache.put("a", square);
		cache.put("b", square);
		assertFalse(cache.containsKey("probe"));
		// Reading a moves it to the recent end of the access order, so b becomes the eldest and
		// c's put evicts b instead of a.
		cache.get("a");
		cache.put("c", square);
		assertTrue(cache.containsKey("a"));
		assertFalse(cache.containsKey("b"));
		assertTrue(cache.containsKey("c"));
		// Evicted files are deleted from disk, which leaves only a and c.
		assertEquals(2, dir.listFiles().length);
		assertEquals(20, cache.get("a").getWidth());
	}

	@Test
	public void timerFindsAddressWeatherInFahrenheitOrCelsiusAndSaysTheAddressOnce() throws Exception {
		web = Phone.startWeb();
		// With Speech chosen, the timer is expected to speak a newly found address.
		prefs.edit().putString("alert_sound", "Speech").commit();
		fixAt(40.748, -73.985, "350 5th Ave, New York, NY 10118, USA");
		Phone.createSurface(view);
		// The timer task runs by hand on this thread, so its results can be read straight after.
		view.myTask.run();
		// The stored address is the geocoder's line followed by a space.
		assertEquals("350 5th Ave, New York, NY 10118, USA ", field("lAddress"));
		assertEquals("Cloudy", field("condition"));
		// Fahrenheit is the default; with cEnabled, the same 41 °F shows as 5 °C.
		assertEquals("41 \u00b0F", field("temp"));
		Phone.run(300);

		prefs.edit().putBoolean("cEnabled", true).commit();
		view.myTask.run();
		assertEquals("5 \u00b0C", field("temp"));
		Phone.run(300);
		Phone.destroySurface(view);
		TextToSpeech talker = field("talker");
		// Two timer runs that find the same address speak it only once.
		assertEquals(1, Collections.frequency(shadowOf(talker).getSpokenTextList(), "350 5th Ave, New York, NY 10118, USA "));
	}

	@Test
	public void weatherStaysWithoutAMatchingPlaceAndNothingChangesWithoutNetwork() throws Exception {
		web = Phone.startWeb();
		fixAt(0, 0, "1 Nowhere Road");
		// With this fix the address still updates, but the weather stays at its defaults, Default
		// and 0 °F.
		view.myTask.run();
		assertEquals("1 Nowhere Road ", field("lAddress"));
		assertEquals("Default", field("condition"));
		assertEquals("0 \u00b0F", field("temp"));

		fixAt(40.748, -73.985, "350 5th Ave, New York, NY 10118, USA");
		// With no active network, the next run changes neither the address nor the weather, even
		// though there is a new fix.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		view.myTask.run();
		assertEquals("1 Nowhere Road ", field("lAddress"));
		assertEquals("Default", field("condition"));
	}

	@Test
	public void faceDownAfterATimerRunTextsTheSosNumberOnceAndNotWhenDisabled() throws Exception {
		web = Phone.startWeb();
		// The number the SOS text is sent to.
		prefs.edit().putString("edittexvalue", "+15550001111").commit();
		surfaceWithoutDrawing();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

		tilt(0, 0, -9.5f);
		assertNull(sms.getLastSentTextMessageParams()); // not armed before the first timer run
		view.myTask.run();
		tilt(0, 0, -9.5f);
		assertEquals("Please help me !!!", sms.getLastSentTextMessageParams().getText()); // no fix yet
		fixAt(48.85, 2.35, "Paris");
		view.myTask.run();
		tilt(0, 0, -9.5f);
		assertEquals("+15550001111", sms.getLastSentTextMessageParams().getDestinationAddress());
		// Once a fix exists, the text adds the latitude, the longitude and the stored address with
		// its trailing space.
		assertEquals("Please help me !!! My location: Latitude = 48.85 Longitude = 2.35 Address: Paris ",
				sms.getLastSentTextMessageParams().getText());
		sms.clearLastSentTextMessageParams();
		// After clearing, another face-down reading sends nothing, so one arming gives one text.
		tilt(0, 0, -9.5f);
		assertNull(sms.getLastSentTextMessageParams());

		// With sosenabled off, even a fresh timer run does not arm the text.
		prefs.edit().putBoolean("sosenabled", false).commit();
		view.myTask.run();
		tilt(0, 0, -9.5f);
		assertNull(sms.getLastSentTextMessageParams());
	}
}
