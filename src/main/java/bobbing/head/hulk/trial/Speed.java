package bobbing.head.hulk.trial;

//This is the Speed and Direction Class which let's us know what direction to go and what speed to go in.

public class Speed {

	/**
	 * Right and down are both +1, left and up both -1, so the same value serves as the sign of a
	 * step on either axis.
	 */
	public static final int DIRECTION_RIGHT = 1;
	public static final int DIRECTION_LEFT = -1;
	public static final int DIRECTION_DOWN = 1;
	public static final int DIRECTION_UP = -1;
	private int xDirection = DIRECTION_RIGHT; // The character travels left or right!
	private int yDirection = DIRECTION_DOWN; // The character travels down or up!
	private int textDirection = DIRECTION_RIGHT;
	private int snowDirection = DIRECTION_DOWN;
	private int cloudOneDirection = DIRECTION_LEFT; // moves left to right or right to left
	private int cloudTwoDirection = DIRECTION_RIGHT; // moves left to right or right to left
	private int sunnyDirection = DIRECTION_RIGHT;
	/**
	 * Velocity components, kept apart from the direction fields; nothing here ties one to the
	 * other.
	 */
	private int xv;
	private int yv;
	
	// Constructors
	// (Defaults set to go down)
	public Speed() {
		// The default speed copies the starting directions, so xv = 1 and yv = 1.
		xv = this.xDirection;
		yv = this.yDirection;

	}

	// Convenience constructors for manually setting x and y component speeds
	public Speed(int xv, int yv) {
		// Every direction field keeps its default; only xv and yv take the given values.
		this.xv = xv;
		this.yv = yv;
	}
	
	
	public int getXv() {
		return xv;
	}
	/**
	 * Setters accept any int; nothing keeps a direction at +1 or -1.
	 */
	public void setXv(int xv) {
		this.xv = xv;
	}
	public int getYv() {
		return yv;
	}
	public void setYv(int yv) {
		this.yv = yv;
	}
	
	public int getCloudOneDirection() {
		return cloudOneDirection;
	}

	public void setCloudOneDirection(int cloudOneDirection) {
		this.cloudOneDirection = cloudOneDirection;
	}
	/**
	 * Multiplying by -1 swaps between +1 and -1, so calling it twice restores the start.
	 */
	public void cloudOneChangeXDirection() {
		// swaps x direction for cloud one
		cloudOneDirection = cloudOneDirection * -1;
	}
	public int getCloudTwoDirection() {
		return cloudTwoDirection;
	}

	public void setCloudTwoDirection(int cloudTwoDirection) {
		this.cloudTwoDirection = cloudTwoDirection;
	}
	public void cloudTwoChangeXDirection() {
		// swaps x direction for cloud two
		cloudTwoDirection = cloudTwoDirection * -1;
	}
	public int getSunnyDirection() {
		return sunnyDirection;
	}

	public void setSunnyDirection(int sunnyDirection) {
		this.sunnyDirection = sunnyDirection;
	}

	public int getxDirection() {
		return xDirection;
	}

	public void setxDirection(int xDirection) {
		this.xDirection = xDirection;
	}

	public int getyDirection() {
		return yDirection;
	}

	public void setyDirection(int yDirection) {
		this.yDirection = yDirection;
	}

	public int getTextDirection() {
		return textDirection;
	}

	public void setTextDirection(int textDirection) {
		this.textDirection = textDirection;
	}

	// This methods lets us toggle the X Direction
	public void toggleXDirection() {
		// this method updates the Direction
		// Here we're just multiplying it by -1 so that we can toggle it.
		xDirection = xDirection * -1; // this makes us go left or right the x
										// axis
	}

	// This methods lets us toggle the Y Direction
	public void toggleYDirection() {
		// this method updates the Direction
		// Here we're just multiplying it by -1 so that we can toggle it.
		yDirection = yDirection * -1;
	}

	public void toggleTextDirection() {
		textDirection = textDirection * -1;
	}

	public int getSnowDirection() {
		return snowDirection;
	}

	/**
	 * Each call flips the snow direction between down and up.
	 */
	public void toggleSnowDirection() {
		snowDirection = snowDirection * -1;
	}

}
