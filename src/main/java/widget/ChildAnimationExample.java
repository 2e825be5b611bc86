package widget;

import android.view.View;

import com.daimajia.slider.library.Animations.BaseAnimationInterface;
import com.daimajia.slider.library.R;

/**
 * Slide change animation: a slide's description bar is hidden while the pages move and fades in
 * once the new slide is in place. A slide without a description bar (or no view at all) is left
 * alone.
 */
public class ChildAnimationExample implements BaseAnimationInterface {

    private static final long FADE_IN_DURATION = 400;

    @Override
    public void onPrepareCurrentItemLeaveScreen(View current) {
        View description = findDescription(current);
        if (description != null) description.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPrepareNextItemShowInScreen(View next) {
        View description = findDescription(next);
        if (description != null) description.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCurrentItemDisappear(View view) {
    }

    @Override
    public void onNextItemAppear(View view) {
        View description = findDescription(view);
        if (description != null) {
            description.setAlpha(0f);
            description.setVisibility(View.VISIBLE);
            description.animate().alpha(1f).setDuration(FADE_IN_DURATION);
        }
    }

    private View findDescription(View slide) {
        return slide != null ? slide.findViewById(R.id.description_layout) : null;
    }
}
