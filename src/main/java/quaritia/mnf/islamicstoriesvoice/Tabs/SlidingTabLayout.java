/*
 * Keeps a row of page titles in step with a ViewPager. setViewPager rebuilds the row with one
 * equal-width TextView per adapter page and registers a page-change listener. Pager scrolls, page
 * changes and taps on a title all end in select. select stores the page and its fractional offset
 * in the inner strip, marks the matching title selected, redraws, and scrolls the row toward that
 * title. The strip's onDraw reads the stored position and offset to slide the underline between
 * two titles, and it draws a thin divider after every title except the last.
 */
package quaritia.mnf.islamicstoriesvoice.Tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A strip of page titles over a ViewPager: one TextView per page, a tap shows that page, and a
 * line under the selected title follows the pager as it scrolls.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	/** Gives the colours of the line under the selected tab and of the dividers between tabs. */
	public interface TabColorizer {
		int getIndicatorColor(int position);

		int getDividerColor(int position);
	}

	private final TabStrip tabStrip;
	private ViewPager viewPager;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Fill-viewport stretches the strip to at least the visible width, so the weighted titles
		// share that width when they fit.
		setFillViewport(true);
		tabStrip = new TabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void setCustomTabColorizer(TabColorizer colorizer) {
		// A null colorizer makes onDraw fall back to light grey dividers and a dark grey
		// underline.
		tabStrip.colorizer = colorizer;
		tabStrip.invalidate();
	}

	public void setViewPager(ViewPager pager) {
		// The old titles are cleared before the null checks, so a null pager or adapter leaves the
		// row empty.
		tabStrip.removeAllViews();
		viewPager = pager;
		if (pager == null || pager.getAdapter() == null)
			return;
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
				// position is the page at the left of the viewport and offset runs from 0 toward 1
				// on the way to the next page; onDraw uses both to slide the underline.
				select(position, offset);
			}

			@Override
			public void onPageSelected(int position) {
				select(position, 0f);
			}
		});
		PagerAdapter adapter = pager.getAdapter();
		int padding = dp(12);
		for (int i = 0; i < adapter.getCount(); i++) {
			// A final copy of the index, so each click listener keeps its own page.
			final int position = i;
			TextView title = new TextView(getContext());
			title.setText(adapter.getPageTitle(i));
			title.setGravity(Gravity.CENTER);
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			title.setPadding(padding, padding, padding, padding);
			title.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 gives every title an equal share, e.g. 3 titles on 360 px get
			// 120 px each.
			tabStrip.addView(title, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		}
		// Highlights the pager's current page at once, without waiting for a scroll.
		select(pager.getCurrentItem(), 0f);
	}

	private void select(int position, float offset) {
		tabStrip.position = position;
		tabStrip.offset = offset;
		for (int i = 0; i < tabStrip.getChildCount(); i++)
			tabStrip.getChildAt(i).setSelected(i == position);
		tabStrip.invalidate();
		View tab = tabStrip.getChildAt(position);
		if (tab != null)
			smoothScrollTo(tab.getLeft() + (int) (offset * tab.getWidth()) - dp(24), 0);
	}

	private int dp(int value) {
		// Converts dp to pixels, truncated: 12 dp at density 2.75 is 33 px.
		return (int) (value * getResources().getDisplayMetrics().density);
	}

	private class TabStrip extends LinearLayout {
		TabColorizer colorizer;
		int position;
		float offset;
		private final Paint paint = new Paint();

		TabStrip(Context context) {
			super(context);
			// Without this a LinearLayout with no background skips onDraw, and no underline or
			// dividers would appear.
			setWillNotDraw(false);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int count = getChildCount();
			if (count == 0)
				return;
			int height = getHeight();
			for (int i = 0; i < count - 1; i++) {
				View tab = getChildAt(i);
				paint.setColor(colorizer != null ? colorizer.getDividerColor(i) : Color.LTGRAY);
				// The divider is 1 dp wide at each title's right edge and spans the middle half of
				// the height.
				canvas.drawRect(tab.getRight(), height / 4, tab.getRight() + dp(1), height * 3 / 4, paint);
			}
			// Math.min keeps a position past the last title on the last title.
			View tab = getChildAt(Math.min(position, count - 1));
			int left = tab.getLeft(), right = tab.getRight();
			int color = colorizer != null ? colorizer.getIndicatorColor(position) : Color.DKGRAY;
			if (offset > 0f && position < count - 1) {
				View next = getChildAt(position + 1);
				// Linear blend toward the next title: offset 0.25, this title's left at 0 and the
				// next one's at 120 give 30.
				left = (int) (offset * next.getLeft() + (1f - offset) * left);
				right = (int) (offset * next.getRight() + (1f - offset) * right);
			}
			paint.setColor(color);
			canvas.drawRect(left, height - dp(3), right, height, paint);
		}
	}
}
