package bobbing.head.hulk.trial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Address;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import standin.WebStandIn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The phone's part, which Robolectric leaves out: a surface that hands out canvases to draw on,
 * a player that knows every sound and song, content providers, and the web stand-in the proxy
 * setting points at.
 */
public class Phone {

	/** Lets the main looper run for the given real and looper time. */
	static void run(long millis) throws InterruptedException {
		for (long waited = 0; waited < millis; waited += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Waits out the loading screen; returns the main layout once it is back. */
	static ViewGroup mainLayout(Activity activity) throws InterruptedException {
		ViewGroup content = activity.findViewById(android.R.id.content);
		for (int i = 0; i < 100 && !(content.getChildAt(0) instanceof RelativeLayout); i++) {
			run(100);
		}
		return (ViewGroup) content.getChildAt(0);
	}

	/** Answers every query on the authority with the rows made for its uri and projection. */
	public static void provide(String authority, BiFunction<Uri, String[], Cursor> rows) {
		ShadowContentResolver.registerProviderInternal(authority, new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				return rows.apply(uri, projection);
			}

			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
	}

	/** Gives each SurfaceView a holder whose canvas draws into a bitmap, the surface's frame. */
	@Implements(SurfaceView.class)
	public static class Surface extends ShadowSurfaceView {
		private final Holder holder = new Holder();

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	public static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
		Bitmap frame;
		volatile int posted;

		@Override
		public Canvas lockCanvas(Rect dirty) {
			try {
				Thread.sleep(16); // a phone hands out a canvas once a frame
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return new Canvas(frame);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			posted++;
		}
	}

	/** The phone's geocoder: every Geocoder gives the addresses set here. */
	@Implements(android.location.Geocoder.class)
	public static class Geocoder {
		static List<Address> answer = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return answer;
		}
	}

	/** Creates the view's surface the way a phone does once the view is laid out. */
	static Holder createSurface(SurfaceView view) {
		Holder holder = (Holder) view.getHolder();
		int width = view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
		int height = view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
		holder.frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return holder;
	}

	/** Destroys the surface; the view's drawing thread has ended when this returns. */
	static void destroySurface(SurfaceView view) {
		Holder holder = (Holder) view.getHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
	}

	/** Every data source plays, for a second. */
	static void knowsAllMedia() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	static WebStandIn startWeb() {
		return WebStandIn.start(Integer.getInteger("http.proxyPort"));
	}
}
