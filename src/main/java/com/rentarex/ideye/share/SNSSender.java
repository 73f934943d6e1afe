/*
 * Base activity holding the extra keys that each sender reads from its launch intent.
 */
package com.rentarex.ideye.share;

import android.app.Activity;

public abstract class SNSSender extends Activity {

    public static final String ARGS_MESSAGE = "message";
    public static final String ARGS_IMAGE_PATH = "image_path";
}
