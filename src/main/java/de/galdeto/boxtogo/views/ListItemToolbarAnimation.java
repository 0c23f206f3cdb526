package de.galdeto.boxtogo.views;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Opens or closes the toolbar of a list row by moving its bottom margin. A toolbar that is not
 * visible is made visible and slides from its collapsed (negative) margin to 0; a visible one
 * slides from 0 to minus its height and is GONE at the end. The adapters set the same margin and
 * visibility when they bind a row.
 */
public class ListItemToolbarAnimation extends Animation {

	private final View toolbar;
	private final LinearLayout.LayoutParams layoutParams;
	private final boolean expand;
	private final int marginStart;
	private final int marginEnd;

	public ListItemToolbarAnimation(final View toolbar, final int duration) {
		this.toolbar = toolbar;
		layoutParams = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
		expand = toolbar.getVisibility() != View.VISIBLE;

		setDuration(duration);

		if (expand) {
			// A GONE view is not drawn, so the animation would never run: it is shown from the
			// start, hidden behind its negative margin.
			int height = toolbar.getHeight();
			if (height == 0) {
				toolbar.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				height = toolbar.getMeasuredHeight();
			}
			marginStart = layoutParams.bottomMargin < 0 ? layoutParams.bottomMargin : -height;
			marginEnd = 0;
			layoutParams.bottomMargin = marginStart;
			toolbar.setVisibility(View.VISIBLE);
		} else {
			marginStart = layoutParams.bottomMargin;
			marginEnd = -toolbar.getHeight();
		}
	}

	@Override
	protected void applyTransformation(final float interpolatedTime, final Transformation t) {
		super.applyTransformation(interpolatedTime, t);

		layoutParams.bottomMargin = marginStart + (int) ((marginEnd - marginStart) * interpolatedTime);
		toolbar.requestLayout();

		if (interpolatedTime == 1f && !expand) {
			toolbar.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
