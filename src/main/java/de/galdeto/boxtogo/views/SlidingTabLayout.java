package de.galdeto.boxtogo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.galdeto.boxtogo.utils.Log;

/**
 * A horizontal strip of tabs above a ViewPager. Each tab shows the adapter's page title, a tap on
 * it selects that page, and the selected tab is marked as selected and underlined by an indicator
 * that follows the pager while it scrolls. Colours repeat by position when fewer are given than
 * there are tabs.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	private final TabStrip tabStrip;
	private ViewPager viewPager;
	private final PageListener pageListener = new PageListener();
	private int tabViewLayoutId;
	private int tabViewTextViewId;

	public SlidingTabLayout(final Context context) {
		this(context, null);
	}

	public SlidingTabLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		setHorizontalScrollBarEnabled(false);
		// Few tabs are stretched over the whole width, many can be scrolled.
		setFillViewport(true);

		tabStrip = new TabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * Each tab is inflated from layoutResId; its page title goes into the TextView textViewId.
	 */
	public void setCustomTabView(final int layoutResId, final int textViewId) {
		tabViewLayoutId = layoutResId;
		tabViewTextViewId = textViewId;
	}

	public void setSelectedIndicatorColors(final int... colors) {
		tabStrip.indicatorColors = colors;
		tabStrip.invalidate();
	}

	public void setDividerColors(final int... colors) {
		tabStrip.dividerColors = colors;
		tabStrip.invalidate();
	}

	public void setViewPager(final ViewPager viewPager) {
		tabStrip.removeAllViews();

		if (this.viewPager != null) {
			this.viewPager.removeOnPageChangeListener(pageListener);
		}
		this.viewPager = viewPager;
		if (viewPager != null) {
			viewPager.addOnPageChangeListener(pageListener);
			populateTabStrip();
		}
	}

	private void populateTabStrip() {
		final PagerAdapter adapter = viewPager.getAdapter();
		if (adapter == null) {
			return;
		}

		Log.d("SlidingTabLayout.populateTabStrip: count = " + adapter.getCount());

		for (int i = 0; i < adapter.getCount(); i++) {
			View tabView;
			TextView tabTitleView;

			if (tabViewLayoutId != 0) {
				tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
				tabTitleView = (TextView) tabView.findViewById(tabViewTextViewId);
			} else {
				tabTitleView = new TextView(getContext());
				tabTitleView.setGravity(Gravity.CENTER);
				final int padding = (int) (12 * getResources().getDisplayMetrics().density);
				tabTitleView.setPadding(padding, padding, padding, padding);
				tabView = tabTitleView;
			}

			if (tabTitleView != null) {
				tabTitleView.setText(adapter.getPageTitle(i));
			}

			final int position = i;
			tabView.setOnClickListener(v -> viewPager.setCurrentItem(position));
			tabView.setSelected(i == viewPager.getCurrentItem());

			// Tabs share the spare width; an inflated tab keeps the height its layout gives it.
			final int height = tabView.getLayoutParams() != null ? tabView.getLayoutParams().height : LinearLayout.LayoutParams.WRAP_CONTENT;
			tabStrip.addView(tabView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height, 1f));
		}

		tabStrip.onPageScrolled(viewPager.getCurrentItem(), 0f);
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (viewPager != null) {
			post(() -> scrollToTab(viewPager.getCurrentItem(), 0f));
		}
	}

	/**
	 * Scrolls the strip so that the tab at position (plus the part offset towards the next tab)
	 * stands in the middle, as far as the strip allows.
	 */
	private void scrollToTab(final int position, final float offset) {
		final View tab = tabStrip.getChildAt(position);
		if (tab == null) {
			return;
		}

		int x = tab.getLeft() + (tab.getWidth() - getWidth()) / 2;
		final View next = tabStrip.getChildAt(position + 1);
		if (next != null) {
			x += (int) ((next.getLeft() - tab.getLeft()) * offset);
		}

		scrollTo(x, 0);
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
			if (position < tabStrip.getChildCount()) {
				tabStrip.onPageScrolled(position, positionOffset);
				scrollToTab(position, positionOffset);
			}
		}

		@Override
		public void onPageSelected(final int position) {
			for (int i = 0; i < tabStrip.getChildCount(); i++) {
				tabStrip.getChildAt(i).setSelected(i == position);
			}

			tabStrip.onPageScrolled(position, 0f);
			scrollToTab(position, 0f);
		}

		@Override
		public void onPageScrollStateChanged(final int state) {
		}
	}

	/**
	 * Holds the tab views and draws the dividers between them and the indicator under the
	 * selected one.
	 */
	private static class TabStrip extends LinearLayout {

		private final Paint paint = new Paint();
		private final float density;
		private int[] indicatorColors = {0xff33b5e5};
		private int[] dividerColors = {0x20000000};
		private int selectedPosition;
		private float selectionOffset;

		TabStrip(final Context context) {
			super(context);

			setWillNotDraw(false);
			setOrientation(HORIZONTAL);
			density = getResources().getDisplayMetrics().density;
		}

		void onPageScrolled(final int position, final float offset) {
			selectedPosition = position;
			selectionOffset = offset;
			invalidate();
		}

		private static int color(final int[] colors, final int position) {
			return colors[position % colors.length];
		}

		@Override
		protected void onDraw(final Canvas canvas) {
			super.onDraw(canvas);

			final int height = getHeight();
			final int count = getChildCount();

			if (dividerColors.length > 0) {
				final int dividerHeight = height / 2;
				paint.setStrokeWidth(Math.max(1, density));
				for (int i = 0; i < count - 1; i++) {
					final View child = getChildAt(i);
					paint.setColor(color(dividerColors, i));
					canvas.drawLine(child.getRight(), (height - dividerHeight) / 2f, child.getRight(), (height + dividerHeight) / 2f, paint);
				}
			}

			if (count > 0 && selectedPosition < count && indicatorColors.length > 0) {
				final View selected = getChildAt(selectedPosition);
				float left = selected.getLeft();
				float right = selected.getRight();
				int color = color(indicatorColors, selectedPosition);

				// While the pager scrolls, the indicator slides towards the next tab; its colour
				// switches at the half way point.
				if (selectionOffset > 0f && selectedPosition < count - 1) {
					final View next = getChildAt(selectedPosition + 1);
					left += (next.getLeft() - left) * selectionOffset;
					right += (next.getRight() - right) * selectionOffset;
					if (selectionOffset > 0.5f) {
						color = color(indicatorColors, selectedPosition + 1);
					}
				}

				paint.setColor(color);
				canvas.drawRect(left, height - 3 * density, right, height, paint);
			}
		}
	}
}
