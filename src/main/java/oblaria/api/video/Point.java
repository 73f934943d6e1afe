package oblaria.api.video;

/**
 * A point in the camera frame.
 */
public class Point<T> {
	/**
	 * The fields are final; the coordinate type is left to T.
	 */
	public final T x;
	public final T y;

	public Point(T x, T y) {
		this.x = x;
		this.y = y;
	}
}
