package quaritia.mnf.islamicstoriesvoice.utiltes;

import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.github.amlcurran.showcaseview.targets.ViewTarget;

/**
 * ShowcaseView targets on parts of the toolbar.
 */
public class ViewTargets {

    /** The toolbar's navigation button; throws when the toolbar shows none. */
    public static ViewTarget navigationButtonViewTarget(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                return new ViewTarget(child);
            }
        }
        throw new IllegalStateException("The toolbar has no navigation button");
    }
}
