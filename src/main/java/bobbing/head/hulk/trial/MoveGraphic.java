package bobbing.head.hulk.trial;

import android.graphics.Bitmap;

/**
 * The head and the moving parts of the scene: the head's bitmap, centre and swing angle, the
 * scrolling address text, the two clouds, the turning sun and the falling snow. update() moves
 * everything one step; BobbingHeadView decides where each turns or starts again.
 */
public class MoveGraphic {

	private Bitmap bitmap;
	private int x; // the head's centre
	private int y;
	private int angle; // whole degrees, compared with int swing limits
	private boolean touched;
	private Speed speed = new Speed();
	private int moveText;
	private int cloudOne;
	private int cloudTwo;
	private int sunny;
	private int[] snow = new int[100];
	private int phoneHeight;

	public MoveGraphic(Bitmap bitmap, int x, int y, int phoneWidth, int phoneHeight) {
		this.bitmap = bitmap;
		this.x = x;
		this.y = y;
		this.phoneHeight = phoneHeight;
		// the address enters from the right edge
		moveText = phoneWidth;
		// flakes start spread over the screen's height
		for (int i = 0; i < snow.length; i++) {
			snow[i] = (int) (Math.random() * phoneHeight);
		}
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getAngle() {
		return angle;
	}

	public void setAngle(int angle) {
		this.angle = angle;
	}

	public boolean isTouched() {
		return touched;
	}

	public void setTouched(boolean touched) {
		this.touched = touched;
	}

	public Speed getSpeed() {
		return speed;
	}

	public int getMoveText() {
		return moveText;
	}

	public void setMoveText(int moveText) {
		this.moveText = moveText;
	}

	public int getCloudOne() {
		return cloudOne;
	}

	public int getCloudTwo() {
		return cloudTwo;
	}

	public int getSunny() {
		return sunny;
	}

	public void setSunny(int sunny) {
		this.sunny = sunny;
	}

	public int getSnow(int i) {
		return snow[i];
	}

	/**
	 * Marks the head touched when the point falls on its bitmap, which is centred on (x, y).
	 */
	public void handleActionDown(int eventX, int eventY) {
		touched = eventX >= x - bitmap.getWidth() / 2 && eventX <= x + bitmap.getWidth() / 2
				&& eventY >= y - bitmap.getHeight() / 2 && eventY <= y + bitmap.getHeight() / 2;
	}

	/**
	 * One frame: every step is one unit, so the bounds BobbingHeadView checks are met exactly.
	 */
	public void update() {
		angle += speed.getXv() * speed.getxDirection();
		moveText -= 1;
		cloudOne += speed.getCloudOneDirection();
		cloudTwo += speed.getCloudTwoDirection();
		sunny += speed.getSunnyDirection();
		for (int i = 0; i < snow.length; i++) {
			snow[i] += speed.getSnowDirection();
			if (snow[i] > phoneHeight) {
				snow[i] = 0;
			}
		}
	}
}
