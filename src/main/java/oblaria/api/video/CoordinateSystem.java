/*
 * Maps three coordinate spaces to the native codes 0, 1 and 3. fromValue looks a code up and
 * returns Render for any code that matches none of them, such as 2.
 */
package oblaria.api.video;

import oblaria.internal.utils.SystemControl;

public enum CoordinateSystem {
    Render(0),

    View(1),

    Video(3),
    ;

    private int value = 1;

    static {
        SystemControl.ensureInitialized();
    }

    private CoordinateSystem(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    protected static CoordinateSystem fromValue(int value) {
        for (CoordinateSystem e : CoordinateSystem.values()) {
            if (e.value == value) {
                return e;
            }
        }
        return Render;
    }
}
