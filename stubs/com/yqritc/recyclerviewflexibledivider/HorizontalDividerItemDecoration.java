/*
 * Reserves space below every row but the last and draws the drawable there, sized by its intrinsic
 * height; the builder offers only drawable(), so a decoration built without it holds a null
 * drawable, unlike the library, which falls back to the theme's listDivider.
 */
package com.yqritc.recyclerviewflexibledivider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/*
 * Stand-in for recyclerview-flexibledivider's HorizontalDividerItemDecoration: draws a drawable
 * between the rows of a vertical list. Each row but the last gets the drawable's intrinsic height
 * (at least 1px) of space below it, and the drawable is drawn there across the list's width inside
 * its left and right padding.
 */
public class HorizontalDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;

    private HorizontalDividerItemDecoration(Drawable divider) {
        this.divider = divider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (hasDividerBelow(parent.getChildAdapterPosition(view), state)) {
            outRect.set(0, 0, 0, dividerHeight());
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDividerBelow(parent.getChildAdapterPosition(child), state)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            divider.setBounds(left, top, right, top + dividerHeight());
            divider.draw(canvas);
        }
    }

    private boolean hasDividerBelow(int position, RecyclerView.State state) {
        return position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1;
    }

    private int dividerHeight() {
        return Math.max(1, divider.getIntrinsicHeight());
    }

    public static class Builder {

        private final Context context;
        private Drawable divider;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder drawable(int drawableResId) {
            divider = context.getDrawable(drawableResId);
            return this;
        }

        public HorizontalDividerItemDecoration build() {
            return new HorizontalDividerItemDecoration(divider);
        }
    }
}
