/*
 * A FrameLayout whose setExpanded switches between VISIBLE and GONE, so when collapsed it takes no
 * space in its parent.
 */
package quaritia.mnf.islamicstoriesvoice.utiltes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that shows or hides its content.
 */
public class ExpandableLayout extends FrameLayout {

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpanded(boolean expanded, boolean animate) {
        setVisibility(expanded ? VISIBLE : GONE);
    }
}
