package oblaria.api.video;

/**
 * A rotation as the quaternion (x, y, z, w).
 */
public class Quaternion<T> {
	public final T x;
	public final T y;
	public final T z;
	/**
	 * The fields are final and nothing normalises them; keeping the quaternion unit length is up
	 * to the caller.
	 */
	public final T w;

	public Quaternion(T x, T y, T z, T w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}
}
