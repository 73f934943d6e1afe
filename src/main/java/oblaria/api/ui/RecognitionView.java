/*
 * A RelativeLayout that, when constructed, adds a GuiLayout built from the same context and
 * attributes as its child, stretched to match its width and height. The one-argument constructor
 * delegates with null attributes.
 */
package oblaria.api.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.rentarex.idrecoplugingui.GuiLayout;

import oblaria.internal.utils.SystemControl;

/**
 * The view hosting the recognition GUI overlay.
 */
public final class RecognitionView extends RelativeLayout {

    static {
        SystemControl.ensureInitialized();
    }

    private GuiLayout overlayView = null;

    // Constructors
    public RecognitionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        overlayView = new GuiLayout(context, attrs);
        addView(overlayView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public RecognitionView(Context context) {
        this(context, null);
    }
}
