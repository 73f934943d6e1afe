package oblaria.api.video;

import oblaria.internal.utils.SystemControl;

/**
 * Downsampling enumerates values.
 * 
 */
public enum Downsample {
    /**
     * The value is the divisor applied to the frame, e.g. Factor2 halves each dimension.
     */
    Factor1(1),
    Factor2(2),
    Factor3(3),
    Factor4(4),
    Factor5(5);

    private int value = 1;

    static {
        SystemControl.ensureInitialized();
    }

    private Downsample(int value) {
        this.value = value;
    }

    /**
     * Get downsampling value.
     * 
     * @return Downsampling value. 1 = no downsampling, 2 = 2x downsampling.
     */
    public int value() {
        return value;
    }

    /**
     * Get the enum value for a downsampling value.
     * 
     * @param v The downsampling value.
     * @return One of enum values, Factor1 if none matches.
     */
    protected static Downsample fromValue(int v) {
        for (Downsample e : Downsample.values()) {
            if (null != e) {
                if (e.value == v) {
                    return e;
                }
            }
        }
        return Factor1;
    }
}
