package bobbing.head.hulk.trial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;

import standin.WebStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start (the README's start command): launches MainActivity as the phone would, lets it
 * run a few seconds, prints what the screen shows and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Phone.Surface.class, qualifiers = "w480dp-h800dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		WebStandIn web = Phone.startWeb();
		Phone.knowsAllMedia();
		// setup() takes the activity through create, start and resume and makes it visible, so the
		// views below are laid out and have real positions and sizes.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// This is the first child of the content frame, which may differ from the main layout used
		// below, so it is printed on its own.
		View first = content.getChildAt(0);
		System.out.println("At start the screen shows: " + first
				+ (first instanceof TextView ? " \"" + ((TextView) first).getText() + "\"" : ""));

		ViewGroup main = Phone.mainLayout(activity);
		BobbingHeadView head = (BobbingHeadView) main.getChildAt(0);
		// The surface has to exist before the run so the head view has somewhere to draw its
		// frames. It is destroyed afterwards, so nothing draws while the results are read.
		Phone.Holder surface = Phone.createSurface(head);
		Phone.run(3000);
		Phone.destroySurface(head);

		System.out.println("Then the main layout: " + main);
		for (int i = 0; i < main.getChildCount(); i++) {
			View child = main.getChildAt(i);
			// For a Button, the Robolectric shadow of its background gives the resource ID the
			// drawable was created from, and that ID is printed as its entry name.
			String shows = child instanceof Button ? ", image " + activity.getResources().getResourceEntryName(
					shadowOf(child.getBackground()).getCreatedFromResId()) : "";
			System.out.println("  " + child.getClass().getName() + " at " + child.getLeft() + "," + child.getTop()
					+ " size " + child.getWidth() + "x" + child.getHeight() + shows);
		}
		System.out.println("The head view drew " + surface.posted + " frames");
		// The dialog counts only if it is still showing; one that was made and then dismissed
		// prints as none.
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("Dialog: " + (dialog != null && dialog.isShowing() ? dialog : "none"));
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

		View window = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		window.draw(canvas);
		int[] at = new int[2];
		head.getLocationInWindow(at);
		// The head's frames go to the Holder rather than through the view's own draw, so the last
		// frame is pasted at the view's position in the window.
		canvas.drawBitmap(surface.frame, at[0], at[1], null);
		// The loop starts at 1 to skip the head. The other children are drawn again after the
		// pasted frame so they appear above it, each translated to its window position because
		// draw works in the view's own coordinates.
		for (int i = 1; i < main.getChildCount(); i++) {
			View child = main.getChildAt(i);
			child.getLocationInWindow(at);
			canvas.save();
			canvas.translate(at[0], at[1]);
			child.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/screen.png");
		controller.pause().stop().destroy();
		if (web != null) {
			web.stop();
		}
	}
}
