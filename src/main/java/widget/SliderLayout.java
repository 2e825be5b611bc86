package widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The daimajia image slider under the name the app's layouts use (&lt;widget.SliderLayout&gt;).
 */
public class SliderLayout extends com.daimajia.slider.library.SliderLayout {

    public SliderLayout(Context context) {
        super(context);
    }

    public SliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SliderLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
