/*
 * Holds the latest tracking pose of a document. update copies the bounding box, center, rotation
 * and translation arrays into buffers that are allocated on the first call and reused afterwards,
 * and the getters wrap those buffers into Point or Quaternion objects, returning null when the
 * stored shape does not fit.
 */
package oblaria.api;

import oblaria.api.video.Point;
import oblaria.api.video.Quaternion;
import oblaria.internal.utils.SystemControl;

import java.util.ArrayList;
import java.util.List;

/**
 * Type for getting tracking data information.
 */
public final class TrackingInfo {
	
	static {
        SystemControl.ensureInitialized();
    }
	
	private float rotation[] = null;
	private float translation[] = null;
	private float quality = 0.0f;

	private float center[] = null;
	private float boundingBox[] = null; 
	
	/**
	 * @hide
	 */
	public void update(float boundingBox[], float center[], float rotation[], float translation[], float quality)
	{
		// Each buffer is sized from the first update only; later calls copy into the same array,
		// so a later input array must be no longer than the first one or System.arraycopy throws.
		if (this.boundingBox == null)
			this.boundingBox = new float[boundingBox.length];
		System.arraycopy(boundingBox, 0, this.boundingBox, 0, boundingBox.length);
		
		if (this.center == null)
			this.center = new float[center.length];
		System.arraycopy(center, 0, this.center, 0, center.length);

		if (this.rotation == null)
			this.rotation = new float[rotation.length];
		System.arraycopy(rotation, 0, this.rotation, 0, rotation.length);

		if (this.translation == null)
			this.translation = new float[translation.length];
		System.arraycopy(translation, 0, this.translation, 0, translation.length);

		this.quality = quality;
	}
	
	/**
	 * @return Center of the tracked document.
	 */
	public Point<Float> getCenter() 
	{
		// The center must hold exactly two values, x then y; before any update, or with any other
		// length, null is returned.
		return (center != null && center.length == 2) ? new Point<Float>(center[0], center[1]) : null;
	}
	
	/**
	 * @return Bounding box of the tracked document.
	 */
	public List<Point<Float>> getBoundingBox() 
	{ 
		List<Point<Float>> boundingBoxList = new ArrayList<Point<Float>>();
		
		// The box is stored as flat x,y pairs, so 8 floats give 4 points built from indices (0,1),
		// (2,3), (4,5) and (6,7); an odd trailing value is dropped by the integer division.
		for(int i = 0; i < boundingBox.length / 2; ++i) 
		{
			boundingBoxList.add(new Point<Float>(boundingBox[2 * i + 0], boundingBox[2 * i + 1]));
		}
		
		return boundingBoxList;
	}

	/**
	 * @return Current rotation of the tracked document.
	 */	
	public Quaternion<Float> getRotation()
	{
		// Four components are passed in their stored order; any other length gives null.
		return (rotation != null && rotation.length == 4) ? new Quaternion<Float>(rotation[0], rotation[1], rotation[2], rotation[3]) : null;
	}
	
	/**
	 * @return Current translation of the tracked document.
	 */
	public float[] getTranslation()
	{
		// The stored array itself is returned, so a later update changes the values a caller
		// already holds.
		return translation;
	}
	
	/**
	 * @return Quality of the current tracking.
	 */
	public float getQuality()
	{
		return quality;
	}
}
