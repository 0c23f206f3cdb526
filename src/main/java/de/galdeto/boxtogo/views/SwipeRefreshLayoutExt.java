package de.galdeto.boxtogo.views;

import android.content.Context;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Lets a listener decide whether the content can still scroll up. While it says yes, a downward
 * pull scrolls the content instead of starting a refresh.
 */
public class SwipeRefreshLayoutExt extends SwipeRefreshLayout {
    public SwipeRefreshLayoutExt(Context context) {
        super(context);
    }

    public SwipeRefreshLayoutExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnChildScrollUpListener {
        /**
         * Returns {@code true} if the {@link SwipeRefreshLayoutExt} should be prevented from being
         * refreshed.
         */
        public boolean canChildScrollUp();
    }

    private OnChildScrollUpListener mScrollListenerNeeded;

    public void setOnChildScrollUpListener(OnChildScrollUpListener listener) {
        mScrollListenerNeeded = listener;
    }

    /**
     * Override of {@link SwipeRefreshLayout#canChildScrollUp()} to respect the return value of
     * {@link SwipeRefreshLayoutExt#mScrollListenerNeeded}.
     */
    @Override
    public boolean canChildScrollUp() {
        if (mScrollListenerNeeded != null) {
            return mScrollListenerNeeded.canChildScrollUp();
        }
        // With no listener set, the content counts as being at the top, so a pull can always start
        // a refresh.
        return false;
    }
}
