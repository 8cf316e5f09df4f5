/*
 * Draws an animated character scene on a SurfaceView: a swinging head over a torso, with a day or
 * night sky, ground and weather effects picked from the current condition text and hour, plus a
 * scrolling address, condition and temperature. surfaceCreated loads the bitmaps, builds the
 * MoveGraphic that holds every moving position and starts a BobbingHeadThread; onDraw draws only
 * while that thread reports running, and update advances the motion. A Timer task on its own
 * thread refreshes location, address, condition and temperature into fields that onDraw and the
 * touch handler read. Accelerometer events widen the swing on a shake, swap the head image when
 * the phone is upright, and send an SOS text when it lies face down, gated by a flag that the
 * timer arms. Touches either press the head or speak the address.
 */
package bobbing.head.hulk.trial;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.util.LruCache;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Acts both as the surface callback, which starts and stops drawing with the surface's life, and
 * as the accelerometer listener, which feeds readings into the head's motion.
 */
public class BobbingHeadView extends SurfaceView implements SurfaceHolder.Callback,
        SensorEventListener {

    /**
     * A Java Thread can be started only once, so surfaceCreated replaces this one whenever it is
     * no longer alive.
     */
    private BobbingHeadThread _thread;
    /**
     * Holds the head's bitmap, position, angle and speed, and the positions of the scrolling text,
     * both clouds, the sun rotation and the falling snow; it exists only after surfaceCreated.
     */
    private MoveGraphic movegraphic;
    LocationFinder locationFinder;
    private static String TAG = "Bobble Head Pengiun";
    /**
     * Keyed by drawable resource id. It is filled on each surfaceCreated and cleared on
     * surfaceDestroyed, so lookups between those calls return null.
     */
    private Map<Integer, Bitmap> _bitmapCache = new HashMap<Integer, Bitmap>();
    /**
     * Overwritten by getWoeId on every lookup; the timer task uses the returned value through a
     * local of the same name.
     */
    private String woeId;
    /**
     * Matched exactly against the strings in onDraw; "Default" shows only the Default particles
     * until the first weather lookup replaces it.
     */
    private String condition = "Default";
    /**
     * Shown as zero degrees until the timer task stores a real temperature.
     */
    private String temp = "0 \u00b0F";

    /**
     * Written by the timer thread and read by onDraw and the touch handler. Because spokenAddress
     * starts empty, this placeholder is itself spoken on the first frame.
     */
    private String lAddress = "Searching for your current location ...";
    /**
     * Set by onDraw from the address and used by update to wrap the scrolling text at plus or
     * minus 30 pixels per character.
     */
    private int addressLength;
    /**
     * Kept in a field because Speech may run later, when the bell finishes, and must still speak
     * this text.
     */
    private String speakText, spokenAddress = "";
    private TextToSpeech talker;

    Timer myTimer;
    private Canvas mCanvas;
    private SensorManager mSensorManager;
    /**
     * Latest accelerometer readings along the device axes, in m/s^2 as the platform reports them.
     */
    private float mSensorX, mSensorY, mSensorZ;
    /**
     * Derived once from the display in the constructor; head_radius also serves as the head's
     * resting y position.
     */
    private int phone_width, phone_height, head_radius, center_pointX, center_pointY;
    MyTimerTask myTask;
    private Sensor mAccelerometer;
    private Context mContext;
    private Activity mActivity;
    private long lastUpdate;
    private static Location loc;
    private WindowManager mWindowManager;
    private Display mDisplay;
    private float omegaMagnitude;
    Paint paint;
    private Bitmap sky_night, sky_day, ground_day;
    private Typeface myTypeface;
    /**
     * One random x position per flake. Snow uses all 100 entries, and Default uses the even
     * entries among the first 20.
     */
    private int[] snowX = new int[100];
    private long mSensorTimeStamp;
    private long mCpuTimeStamp;
    private LruCache<String, Bitmap> mMemoryCache;
    /**
     * Holds the three background bitmaps under string keys; surfaceCreated reads them back and
     * scales them to the screen.
     */
    private DiskLruCache mDiskCache;
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10MB
    private static final String DISK_CACHE_SUBDIR = "thumbnails";
    Calendar now;
    /**
     * Angles at which update reverses the swing. They start at plus or minus 3, a shake sets them
     * to plus or minus 15, and each reversal pulls the opposite limit 3 degrees back toward the
     * start.
     */
    private int mheadRight = 3, mheadLeft = -3;
    private SharedPreferences prefs;
    private int locationCheckTime;
    /**
     * Chosen per sensor event from the "sensor_detection" preference; a lower value lets a smaller
     * X reading count as a shake.
     */
    private float shakeThreshold;
    private boolean sosEnables;
    /**
     * Set on every timer run and cleared after a send that does not throw, so at most one SOS goes
     * out per timer period.
     */
    private boolean sosSend;
    private String sosPhoneNumber;
    private String sosSms;
    private String tempF;

    /**
     * The context is cast to Activity, so this view must be created with an Activity.
     */
    public BobbingHeadView(Context context) {
        super(context);
        mContext = context;
        mActivity = (Activity) context;
        paint = new Paint();

        // Bitmaps stored here live in the app's cache directory, within the size limit below.
        File cacheDir = mContext.getCacheDir();
        mDiskCache = DiskLruCache.openCache(mContext, cacheDir, DISK_CACHE_SIZE);

        myTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/USStarsNStripes.ttf");

        // Built with no init listener; surfaceCreated builds a new engine when the old drawing
        // thread has ended.
        talker = new TextToSpeech(mContext, null);

        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        mDisplay = mWindowManager.getDefaultDisplay();

        prefs = PreferenceManager.getDefaultSharedPreferences(this.mContext);
        // The "location" preference holds seconds as text, with 120 as the default. A non-numeric
        // value makes parseInt throw, and a value of 0 gives Timer.schedule a zero period, which
        // it rejects.
        locationCheckTime = Integer.parseInt(prefs.getString("location", "120"));
        Log.d(TAG, "locCheck = " + locationCheckTime);

        // register the timer task
        myTask = new MyTimerTask();
        myTimer = new Timer();
        // schedule first time of the task to execute in 10sec and every
        // locationCheckTime seconds later
        myTimer.schedule(myTask, 10000, locationCheckTime * 1000);

        // adding the callback (this) to the surface holder to intercept events
        getHolder().addCallback(this);

        // Created but not started; surfaceCreated starts it once the bitmaps it draws exist.
        _thread = new BobbingHeadThread(this);

        setFocusable(true);

        // feature for detect shaking
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Example: a 480x800 display gives center (240, 400) and a head_radius of 200, so the head
        // rests at (240, 200).
        phone_width = mDisplay.getWidth();
        phone_height = mDisplay.getHeight();
        Log.d(TAG, "phone_width = " + phone_width);
        Log.d(TAG, "phone_height = " + phone_height);

        center_pointX = phone_width / 2;
        center_pointY = phone_height / 2;
        head_radius = phone_height / 4;

        locationFinder = new LocationFinder();
        locationFinder.startLocation(mContext);

        // Each flake gets an x in the range [0, phone_width).
        for (int i = 0; i < snowX.length; i++) {
            snowX[i] = (int) (Math.random() * phone_width);
        }

    }

    /**
     * Stores only when containsKey reports the key absent, so an existing entry under the same key
     * is kept rather than replaced by the newly decoded bitmap.
     */
    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (!mDiskCache.containsKey(key)) {
            mDiskCache.put(key, bitmap);
        }
    }

    /**
     * The result is passed straight to createScaledBitmap in surfaceCreated.
     */
    public Bitmap getBitmapFromDiskCache(String key) {
        return mDiskCache.get(key);
    }

    /**
     * this function is used to load the bitmap resources inorder to optimize
     * the performance of the app
     */
    private void fillBitmapCache() {

        // The three full-screen backgrounds go through the disk cache by name; every other image
        // is held in memory by resource id. This runs on each surfaceCreated, refilling what
        // surfaceDestroyed cleared.
        addBitmapToCache("ground_day",
                BitmapFactory.decodeResource(getResources(), R.drawable.ground_day));
        addBitmapToCache("sky_day",
                BitmapFactory.decodeResource(getResources(), R.drawable.sky_day));
        addBitmapToCache("sky_night",
                BitmapFactory.decodeResource(getResources(), R.drawable.sky_night));
        _bitmapCache.put(R.drawable.body,
                BitmapFactory.decodeResource(getResources(), R.drawable.body));
        _bitmapCache.put(R.drawable.head_first,
                BitmapFactory.decodeResource(getResources(), R.drawable.head_first));
        _bitmapCache.put(R.drawable.head_click,
                BitmapFactory.decodeResource(getResources(), R.drawable.head_click));
        _bitmapCache.put(R.drawable.cloudy_one,
                BitmapFactory.decodeResource(getResources(), R.drawable.cloudy_one));
        _bitmapCache.put(R.drawable.cloudy_two,
                BitmapFactory.decodeResource(getResources(), R.drawable.cloudy_two));
        _bitmapCache.put(R.drawable.sunny,
                BitmapFactory.decodeResource(getResources(), R.drawable.sunny));
        _bitmapCache.put(R.drawable.text_back,
                BitmapFactory.decodeResource(getResources(), R.drawable.text_back));
        _bitmapCache.put(R.drawable.snow,
                BitmapFactory.decodeResource(getResources(), R.drawable.snow));
        _bitmapCache.put(R.drawable.snow1,
                BitmapFactory.decodeResource(getResources(), R.drawable.snow1));
        _bitmapCache.put(R.drawable.snow2,
                BitmapFactory.decodeResource(getResources(), R.drawable.snow2));
        _bitmapCache.put(R.drawable.arc_reactor1,
                BitmapFactory.decodeResource(getResources(), R.drawable.arc_reactor1));

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // handleActionDown decides whether the press hit the head, which isTouched then
            // reports.
            movegraphic.handleActionDown((int) event.getX(), (int) event.getY());
            if (!movegraphic.isTouched()) {
                // when the press misses the head, speak the current address
                if (lAddress != null) {
                    // Addresses containing "null", such as one built from a missing part, are not
                    // spoken.
                    if (!lAddress.contains("null"))
                        say(lAddress);
                }
            } else {
                // changing the head image upon press
                movegraphic.setBitmap(_bitmapCache.get(R.drawable.head_click));
            }
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            movegraphic.isTouched();
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // On release the rest image, a zero angle and the position (center_pointX,
            // head_radius) are restored, the same position MoveGraphic was created with.
            if (movegraphic.isTouched()) {
                movegraphic.setTouched(false);// head is no longer be
                // pressed
                movegraphic.setBitmap(_bitmapCache.get(R.drawable.head_first));

                movegraphic.setAngle(0);// Resetting the angle as head moves back
                // to normal position
                movegraphic.setX(center_pointX);
                movegraphic.setY(head_radius);
            }
        }
        // Returning true on ACTION_DOWN is what keeps the MOVE and UP events of the same gesture
        // coming to this view.
        return true;
    }

    /**
     * everything is draw on the canvas in this function from the bitmaps which
     * have been loaded in to the memory before
     */
    @Override
    public void onDraw(Canvas canvas) {
        // Only the thread's running flag is checked, so no frame is drawn before surfaceCreated
        // sets it or after surfaceDestroyed clears it.
        if (_thread.isRunning()) {

            now = Calendar.getInstance();
            // The hour runs 0 to 23, and day is hours 8 through 18: 7:59 counts as night, 18:30 as
            // day and 19:00 as night.
            int hour = now.get(Calendar.HOUR_OF_DAY);
            // Sky and ground are drawn first, so a frame still has a background when condition is
            // null or contains "null" and both branches below are skipped.
            canvas.drawBitmap(sky_day, 0, 0, paint);
            canvas.drawBitmap(ground_day, 0, 0, paint);

            if (hour > 7 && hour < 19) {
                if (condition != null) {

                    if (!condition.contains("null")) {
                        canvas.drawBitmap(sky_day, 0, 0, paint);
                        // By day, clear or sunny conditions add the rotating sun to the Default
                        // particles.
                        if (condition.equals("Clear") || condition.equals("Fair")
                                || condition.equals("Sunny") || condition.equals("Mostly Sunny")
                                || condition.equals("Partly Sunny")) {
                            Sunny(canvas);
                            Default(canvas);
                        } else if (condition.equals("Cloudy")) {
                            Sunny(canvas);
                            Cloudy(canvas);
                            Default(canvas);
                        } else if (condition.equals("Mostly Cloudy")
                                || condition.equals("Partly Cloudy")) {
                            MostlyPartlyCloudy(canvas);
                            Default(canvas);
                        } else if (condition.equals("Smoke")) {
                            Smoke(canvas);
                            Default(canvas);
                        } else if (condition.equals("Snow") || condition.equals("Snow Showers")
                                || condition.equals("Heavy snow")
                                || condition.equals("Scattered Snow Showers")
                                || condition.equals("Blowing Snow")
                                || condition.equals("Mixed Rain And Snow")
                                || condition.equals("Light Snow")
                                || condition.equals("Snow Flurries")
                                || condition.equals("Mixed Snow And Sleet")) {
                            // Snow conditions draw the flakes and the fixed Smoke cloud pair,
                            // without the Default particles.
                            Snow(canvas);
                            Smoke(canvas);
                        } else if (condition.equals("Default")) {
                            Default(canvas);
                        }
                        // The ground is drawn again after the weather layers so it sits over them.
                        canvas.drawBitmap(ground_day, 0, 0, paint);
                    }
                }
            } else {
                if (condition != null) {
                    if (!condition.contains("null")) {
                        canvas.drawBitmap(sky_night, 0, 0, paint);

                        // By night only "Clear" is matched among the sunny names, and no sun is
                        // drawn; "Sunny" or "Fair" at night match no branch and leave only sky and
                        // ground.
                        if (condition.equals("Clear")) {
                            Default(canvas);
                        } else if (condition.equals("Cloudy")) {
                            Cloudy(canvas);
                            Default(canvas);
                        } else if (condition.equals("Mostly Cloudy")
                                || condition.equals("Partly Cloudy")) {
                            MostlyPartlyCloudy(canvas);
                            Default(canvas);
                        } else if (condition.equals("Smoke")) {
                            Smoke(canvas);
                            Default(canvas);
                        } else if (condition.equals("Snow") || condition.equals("Snow Showers")
                                || condition.equals("Heavy snow")
                                || condition.equals("Scattered Snow Showers")
                                || condition.equals("Blowing Snow")
                                || condition.equals("Mixed Rain And Snow")
                                || condition.equals("Light Snow")
                                || condition.equals("Snow Flurries")
                                || condition.equals("Mixed Snow And Sleet")) {
                            Snow(canvas);
                            Smoke(canvas);
                        } else if (condition.equals("Default")) {
                            Default(canvas);
                        }
                        canvas.drawBitmap(ground_day, 0, 0, paint);
                    }
                }
            }

            // Drawing the torso of the character
            canvas.drawBitmap(_bitmapCache.get(R.drawable.body), center_pointX
                    - _bitmapCache.get(R.drawable.body).getWidth() / 2, center_pointY
                    - _bitmapCache.get(R.drawable.body).getHeight() / 4, null);

            // rotating the head bitmap with center as its center
            Matrix matrix = new Matrix();
            // The head is rotated about its own center, then moved so that center lands on (getX,
            // getY). Example: a 100x120 head at (240, 200) rotates about (50, 60) and is then
            // shifted by (190, 140).
            matrix.postRotate(movegraphic.getAngle(), movegraphic.getBitmap().getWidth() / 2,
                    movegraphic.getBitmap().getHeight() / 2);

            // translating the head bitmap from top left corner to centor of
            // rotation
            matrix.postTranslate(movegraphic.getX() - movegraphic.getBitmap().getWidth() / 2,
                    movegraphic.getY() - movegraphic.getBitmap().getHeight() / 2);

            // drawing the head bitmap with the matrix and working with the
            // center of the rotating axis
            canvas.drawBitmap(movegraphic.getBitmap(), matrix, paint);

            paint.setColor(Color.GREEN);
            // Example: an 800-pixel-tall screen gives a 32-pixel text size.
            paint.setTextSize(phone_height / 25); // setting the font size
            // according to the phone size

            if (lAddress != null) {
                if (!lAddress.contains("null")) {
                    addressLength = lAddress.length();
                    canvas.drawBitmap(_bitmapCache.get(R.drawable.text_back), 0, 0, paint);

                    // working with the dynamic font size of the text according
                    // to the phone screen size

                    if (phone_height > 800) {
                        canvas.drawText(lAddress, movegraphic.getMoveText(), 50, paint);
                        canvas.drawText(condition, 35, 150, paint);
                        canvas.drawText(temp, 35, 200, paint);
                    } else if (phone_height <= 800 && phone_height >= 600) {
                        canvas.drawText(lAddress, movegraphic.getMoveText(), 35, paint);
                        canvas.drawText(condition, 20, 100, paint);
                        canvas.drawText(temp, 20, 150, paint);
                    } else if (phone_height < 600) {
                        canvas.drawText(lAddress, movegraphic.getMoveText(), 20, paint);
                        canvas.drawText(condition, 15, 50, paint);
                        canvas.drawText(temp, 15, 100, paint);
                    }

                    // spokenAddress holds the last address spoken, so each new address is spoken
                    // once. It starts empty, so the first real address is spoken.
                    if (!spokenAddress.equals(lAddress)) {
                        say(lAddress);
                        spokenAddress = lAddress;
                    }
                }
            }
        }
    }

    public void update() {
        // reverse the swing when the head reaches its right limit
        if (movegraphic.getAngle() == mheadRight || movegraphic.getAngle() == mheadRight + 1
                || movegraphic.getAngle() == mheadRight + 2) {
            movegraphic.getSpeed().toggleXDirection();
            if (mheadLeft <= -4) {
                mheadLeft = mheadLeft + 3;
            } else {
                movegraphic.getSpeed().setXv(1);
            }
        }
        // reverse the swing when the head reaches its left limit
        if (movegraphic.getAngle() == mheadLeft || movegraphic.getAngle() == mheadLeft - 1
                || movegraphic.getAngle() == mheadLeft - 2) {
            movegraphic.getSpeed().toggleXDirection();
            if (mheadRight >= 4) {
                mheadRight = mheadRight - 3;
            } else {
                movegraphic.getSpeed().setXv(1);
            }
        }

        // moving the text
        if (movegraphic.getMoveText() == -addressLength * 30) {
            movegraphic.setMoveText(addressLength * 30);
        }

        // moving the cloud one overt he total width of the screen
        if (movegraphic.getCloudOne() == -(phone_width + _bitmapCache
                .get(R.drawable.cloudy_one).getWidth())) {
            movegraphic.getSpeed().cloudOneChangeXDirection();
        }
        if (movegraphic.getCloudOne() == phone_width / 16) {
            movegraphic.getSpeed().cloudOneChangeXDirection();
        }

        // moving the cloud two over the total width of the screen
        if (movegraphic.getCloudTwo() == phone_width + _bitmapCache
                .get(R.drawable.cloudy_two).getWidth()) {
            movegraphic.getSpeed().cloudTwoChangeXDirection();
        }
        if (movegraphic.getCloudTwo() == -(phone_width / 16)) {
            movegraphic.getSpeed().cloudTwoChangeXDirection();
        }

        // restarting the sun rotation after one full turn
        if (movegraphic.getSunny() == 360) {
            movegraphic.setSunny(0);
        }

        // The edge checks above run first, so this step already moves in any direction they just
        // reversed.
        movegraphic.update();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Order matters: the head bitmap must be in the cache before MoveGraphic is built, the
        // backgrounds before scaling, and the thread starts last so its first frame finds
        // everything in place.
        fillBitmapCache();
        movegraphic = new MoveGraphic(_bitmapCache.get(R.drawable.head_first), center_pointX,
                head_radius, phone_width, phone_height);

        // Each background is stretched to the full screen, so one (0, 0) draw in onDraw covers it.
        sky_day = Bitmap.createScaledBitmap(getBitmapFromDiskCache("sky_day"), phone_width,
                phone_height, true);
        sky_night = Bitmap.createScaledBitmap(getBitmapFromDiskCache("sky_night"), phone_width,
                phone_height, true);
        ground_day = Bitmap.createScaledBitmap(getBitmapFromDiskCache("ground_day"), phone_width,
                phone_height, true);

        // A thread that has ended drew on an earlier surface, whose destruction also shut the
        // speech engine down; a new engine speaks on this one.
        if (_thread.getState() == Thread.State.TERMINATED) {
            talker = new TextToSpeech(mContext, null);
        }
        // Starting a thread that has already run throws IllegalThreadStateException, so a fresh
        // one replaces it.
        if (!_thread.isAlive()) {
            _thread = new BobbingHeadThread(this);
        }
        _thread.setRunning(true);
        _thread.start();

        // Registered only now that movegraphic exists, since onSensorChanged uses it on every
        // event.
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        Log.d(TAG, "surface created");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        boolean retry = true;
        // Clearing the flag and then joining ensures no frame is drawn onto the ending surface or
        // from the bitmaps recycled below; an interrupted join is simply retried.
        _thread.setRunning(false);
        while (retry) {
            try {
                _thread.join();
                retry = false;
            } catch (InterruptedException e) {
                // we will try it again and again...
            }
        }
        mSensorManager.unregisterListener(this);
        if (talker != null)
            talker.shutdown();
        // The thread has finished by this point, so the bitmaps can be released; the next
        // surfaceCreated rebuilds them.
        _bitmapCache.clear();
        sky_day.recycle();
        ground_day.recycle();
        sky_night.recycle();
        Log.d(TAG, "surface destroyed");
    }

    // Method for when accelerometer values change
    // and - right ,+ left , + down , - up
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Synchronize on the surface holder
        synchronized (getHolder()) {

            // Check to make sure this is the correct type of sensor
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                mSensorX = sensorEvent.values[0];
                mSensorY = sensorEvent.values[1];
                mSensorZ = sensorEvent.values[2];

                // Preferences are read on every event, so changed settings take effect without
                // restarting the view.
                boolean sensorEnabled = prefs.getBoolean("sensorenabled", true);
                if (sensorEnabled) {
                    String detection = prefs.getString("sensor_detection", "normal");
                    if (detection.equals("normal")) {
                        shakeThreshold = 1.0f;
                    } else if (detection.equals("high")) {
                        shakeThreshold = 0.8f;
                    } else if (detection.equals("low")) {
                        shakeThreshold = 2.0f;
                    }

                    // Example: with "normal" the threshold is 1.0, so an X reading of -1.4 sets
                    // speed 3 and limits of plus or minus 15 and stamps the time.
                    if ((mSensorX > shakeThreshold) || (mSensorX < (-shakeThreshold))) {
                        movegraphic.getSpeed().setXv(3);
                        mheadRight = 15;
                        mheadLeft = -15;
                        lastUpdate = System.currentTimeMillis();
                    }

                    // Between 1.2 s and 1.5 s after a shake, the angle snaps to 0 and lastUpdate
                    // moves 1 s back. An event at 1300 ms then measures 2300 ms, outside the
                    // window, so the reset happens once per shake.
                    long actualTime = System.currentTimeMillis();
                    if (1500 > (actualTime - lastUpdate) && (actualTime - lastUpdate) > 1200) {
                        movegraphic.setAngle(0);
                        lastUpdate = lastUpdate - 1000;
                        Log.d(TAG, "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
                    }
                }
                // Z at or below -8, with gravity near 9.8, means the screen faces down. This is
                // checked on every event, even when shake detection is off; sosSend limits how
                // often a text actually goes out.
                if (mSensorZ <= -8) {
                    SendSos();
                }


                // Y at or above 9.5 means the phone is held upright. The head image is set on
                // every event, so it overrides the pressed image set by touch.
                if (mSensorY >= 9.5) {
                    movegraphic.setBitmap(_bitmapCache.get(R.drawable.head_click));
                } else {
                    movegraphic.setBitmap(_bitmapCache.get(R.drawable.head_first));
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Runs on the Timer's own thread, so the network and location calls below do not block drawing
     * or touch.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            Log.d(TAG, "Timer task working ...");

            // Arms the next SOS once per period.
            if (!sosSend) {
                sosSend = true;
            }
            ConnectivityManager conMgr = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            // Both the platform's connected state and a live HTTP probe must pass; the probe runs
            // on this thread.
            if (activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED
                    && hasActiveInternetConnection(mContext)) {

                loc = locationFinder.getLocation();
                Log.d(TAG, "loc = " + loc);
                lAddress = locationFinder.getPlaces();
                Log.d(TAG, "lAddress = " + lAddress);

                // If no place id is found, condition and temp keep their previous values.
                if (lAddress != null) {

                    String woeId = getWoeId(lAddress);
                    Log.d(TAG, "WoeId = " + woeId);

                    if (woeId != null) {
                        condition = locationFinder.getCondition(woeId);
                        temp = locationFinder.getTemperature(woeId);
                        Log.d(TAG, "WoeId = " + woeId);
                        Log.d(TAG, "condition = " + condition);
                    }
                } else {
                    // This message then appears in place of an address, and onDraw speaks it once
                    // as a new address.
                    lAddress = "Internet or gps connection failed !!!";
                }
            } else {
                Log.d(TAG, "Check internet connection");
            }
        }
    }

    /**
     * Returns true only for an HTTP 200 reply. A connect that takes over 1.5 s or any other
     * IOException gives false.
     */
    private boolean hasActiveInternetConnection(Context context) {
        boolean result = false;
        try {
            HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.google.com")
                    .openConnection());
            urlc.setRequestProperty("User-Agent", "Test");
            urlc.setRequestProperty("Connection", "close");
            urlc.setConnectTimeout(1500);
            urlc.connect();
            result = (urlc.getResponseCode() == 200);
        } catch (IOException e) {
            Log.v("LOG_TAG", "Error checking internet connection", e);
        }
        return result;
    }

    // say method plays the bell and/or speaks the text, as chosen in the preferences
    private void say(String text2say) {
        speakText = text2say;

        // Defaults to "Bell and Speech"; a value matching no branch, like "None", makes no sound.
        String alert_sound = prefs.getString("alert_sound", "Bell and Speech");
        if (alert_sound.equals("Bell and Speech")) {
            MediaPlayer mediaPlayer;
            mediaPlayer = MediaPlayer.create(mContext, R.raw.bellopen);
            mediaPlayer.start();
            // Speech starts only after the bell has finished, so the two never overlap, and each
            // player is released before speaking.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                    Speech();
                }
            });
        } else if (alert_sound.equals("Bell")) {
            MediaPlayer mediaPlayer;
            mediaPlayer = MediaPlayer.create(mContext, R.raw.bellopen);
            mediaPlayer.start();
            // each bell's player is released once it has rung
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });
        } else if (alert_sound.equals("Speech")) {
            Speech();
        } else if (alert_sound.equals("None")) {
        }
    }

    /**
     * Draws cloud two a full screen width left of its tracked position.
     */
    private void Cloudy(Canvas canvas) {
        canvas.drawBitmap(_bitmapCache.get(R.drawable.cloudy_two)
                ,  movegraphic.getCloudTwo() - phone_width, 0, null);
    }

    private void MostlyPartlyCloudy(Canvas canvas) {
        canvas.drawBitmap(_bitmapCache.get(R.drawable.cloudy_one),
                 movegraphic.getCloudOne() + phone_width, 0, null);
        canvas.drawBitmap(_bitmapCache.get(R.drawable.cloudy_two),
                 movegraphic.getCloudTwo() - phone_width, 0, null);
    }

    /**
     * Rotates the sun about its center by the shared angle, then places it near the top right.
     * Example: a 200x200 sun on a 480-wide screen lands at x 330 and y -50, partly above the top
     * edge.
     */
    private void Sunny(Canvas canvas) {
        Matrix matrixSunny = new Matrix();
        matrixSunny.postRotate(movegraphic.getSunny(),
                _bitmapCache.get(R.drawable.sunny).getWidth() / 2,
                _bitmapCache.get(R.drawable.sunny).getHeight() / 2);
        matrixSunny.postTranslate((phone_width - _bitmapCache.get(R.drawable.sunny).getWidth() / 2)
                - _bitmapCache.get(R.drawable.sunny).getWidth() / 4, (-_bitmapCache
                .get(R.drawable.sunny).getHeight() / 2)
                + _bitmapCache.get(R.drawable.sunny).getWidth() / 4);
        canvas.drawBitmap(_bitmapCache.get(R.drawable.sunny), matrixSunny, null);
    }

    /**
     * Fixed clouds at x 0 and a quarter of the screen width, unaffected by the cloud motion.
     */
    private void Smoke(Canvas canvas) {
        canvas.drawBitmap(_bitmapCache.get(R.drawable.cloudy_one), 0, 0, null);
        canvas.drawBitmap(_bitmapCache.get(R.drawable.cloudy_two), phone_width / 4,
                0, null);
    }

    private void Snow(Canvas canvas) {

        // The index picks the image: multiples of 3 use snow, other even indices use snow1, and
        // the rest use snow2. So 0 and 6 are snow, 2 and 4 are snow1, and 1 and 5 are snow2.
        // getSnow is called with every index from 0 to 99.
        for (int i = 0; i < snowX.length; i++) {
            Matrix snow = new Matrix();
            if (i % 3 == 0) {
                snow.postRotate(movegraphic.getSunny(),
                        _bitmapCache.get(R.drawable.snow).getWidth() / 2,
                        _bitmapCache.get(R.drawable.snow).getHeight() / 2);
                snow.postTranslate(snowX[i], movegraphic.getSnow(i));
                canvas.drawBitmap(_bitmapCache.get(R.drawable.snow), snow, null);
            } else if (i % 2 == 0) {
                snow.postRotate(movegraphic.getSunny(),
                        _bitmapCache.get(R.drawable.snow1).getWidth() / 2,
                        _bitmapCache.get(R.drawable.snow1).getHeight() / 2);
                snow.postTranslate(snowX[i], movegraphic.getSnow(i));
                canvas.drawBitmap(_bitmapCache.get(R.drawable.snow1), snow, null);
            } else {
                snow.postRotate(movegraphic.getSunny(),
                        _bitmapCache.get(R.drawable.snow2).getWidth() / 2,
                        _bitmapCache.get(R.drawable.snow2).getHeight() / 2);
                snow.postTranslate(snowX[i], movegraphic.getSnow(i));
                canvas.drawBitmap(_bitmapCache.get(R.drawable.snow2), snow, null);
            }
        }
    }

    private void Default(Canvas canvas) {
        // Only even indices draw, giving 10 particles that share x and fall positions with the
        // matching snowflakes.
        for (int i = 0; i < 20; i++) {
            Matrix def = new Matrix();
            if (i % 2 == 0) {
                def.postRotate(movegraphic.getSunny(),
                        _bitmapCache.get(R.drawable.arc_reactor1).getWidth() / 2,
                        _bitmapCache.get(R.drawable.arc_reactor1).getHeight() / 2);
                def.postTranslate(snowX[i], movegraphic.getSnow(i));
                canvas.drawBitmap(_bitmapCache.get(R.drawable.arc_reactor1), def,
                        null);
            }
        }
    }

    /***
     * function below sends an SOS text message with the current location
     * when the phone is turned face down
     */
    private void SendSos() {
        // Preferences are read on each call, so a changed number or switch applies to the next
        // face-down reading.
        sosEnables = prefs.getBoolean("sosenabled", true);
        Log.d(TAG, "sosEnables =" + sosEnables);
        sosPhoneNumber = prefs.getString("edittexvalue", "+15555550100");
        Log.d(TAG, "sosPhoneNumber =" + sosPhoneNumber);
        // Both the "sosenabled" preference and the timer-armed flag are needed. A failed send
        // leaves the flag set, so the next face-down reading tries again. Without a fix yet, the
        // text asks for help alone.
        if (sosEnables && sosSend) {
            if (lAddress != null && locationFinder.getLocation() != null) {
                sosSms = "Please help me !!! " + "My location: " + "Latitude = "
                        + locationFinder.getLocation().getLatitude() + " " + "Longitude = "
                        + locationFinder.getLocation().getLongitude() + " " + "Address: "
                        + lAddress;
            } else {
                sosSms = "Please help me !!!";
            }
            Log.d(TAG, "sosSms = " + sosSms.length());
            try {

                SmsManager smsManager = SmsManager.getDefault();
                // No sent or delivery intents are passed, so success here means only that the call
                // did not throw.
                smsManager.sendTextMessage(sosPhoneNumber, null, sosSms, null, null);

                Toast.makeText(mContext, "SOS message sending and few minutes when activated.",
                        Toast.LENGTH_SHORT).show();
                sosSend = false;
            } catch (Exception e) {
                Toast.makeText(mContext, "SOS message failed !!!", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                Log.d(TAG, "sdf = " + e);
            }
        }
    }

    /**
     * this function looks up the WOEID of the place through the Yahoo geo
     * places query, which is used to fetch the weather
     */
    private String getWoeId(String place) {
        // The stream is opened inside the try and closed in finally, whether parsing succeeds or
        // fails.
        InputStream inputXml = null;
        // a lookup that fails or finds no place gives null, not the previous place's id
        woeId = null;
        try {
            // The address is encoded, so characters such as & or # in it stay part of the text.
            String queryUrl = "http://query.yahooapis.com/v1/public/yql?q=select*from%20geo.places%20where%20text=\""
                    + URLEncoder.encode(place, "UTF-8").replace("+", "%20") + "\"&format=xml";
            queryUrl = queryUrl.replace(" ", "%20");
            Log.d(TAG, "address = " + queryUrl);
            URL url = new URL(queryUrl);
            URLConnection connection = url.openConnection();
            inputXml = connection.getInputStream();

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Entity references in the reply are not expanded into the tree.
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(inputXml);
            // The first "locality1" element wins; when there is none, woeId stays null.
            NodeList nodes = doc.getElementsByTagName("locality1");
            if (nodes.getLength() > 0) {
                woeId = ((Element) nodes.item(0)).getAttribute("woeid");
            }
        } catch (Exception ex) {
            // Any failure is printed and swallowed, leaving woeId null.
            System.out.println(ex.getMessage());
        } finally {
            if (inputXml != null) {
                try {
                    inputXml.close();
                } catch (IOException e) {
                }
            }
        }

        return woeId;
    }

    // function to check whether the string contains any digit
    public boolean containsDigit(String s) {
        boolean containsDigit = false;

        for (char c : s.toCharArray()) {
            if (Character.isDigit(c)) {
                containsDigit = true;
                break;
            }
        }

        return containsDigit;
    }

    // function to speak the alert with given language
    private void Speech() {
        // The preference picks the speech language; an unrecognized value speaks nothing.
        // QUEUE_FLUSH drops anything still being spoken.
        String text_speech = prefs.getString("text_speech", "ENGLISH");
        if (text_speech.equals("ENGLISH")) {
            talker.setLanguage(Locale.US);
            talker.speak(speakText, TextToSpeech.QUEUE_FLUSH, null);
        } else if (text_speech.equals("FRENCH")) {
            talker.setLanguage(Locale.FRENCH);
            talker.speak(speakText, TextToSpeech.QUEUE_FLUSH, null);
        } else if (text_speech.equals("GERMANY")) {
            talker.setLanguage(Locale.GERMANY);
            talker.speak(speakText, TextToSpeech.QUEUE_FLUSH, null);
        } else if (text_speech.equals("ITALY")) {
            talker.setLanguage(Locale.ITALY);
            talker.speak(speakText, TextToSpeech.QUEUE_FLUSH, null);
        } else if (text_speech.equals("CHINESE")) {
            talker.setLanguage(Locale.CHINESE);
            talker.speak(speakText, TextToSpeech.QUEUE_FLUSH, null);
        }
    }
}
