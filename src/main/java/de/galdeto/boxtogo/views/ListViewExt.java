/*
 * A ListView with three additions. An internal scroll listener forwards to a client listener and
 * also reports up or down scrolling by comparing each scroll with the previous one. A
 * non-scrollable mode filters touches so moves never reach the list and a tap passes through only
 * if it ends on the row where it began. A wrap-content mode measures the list tall enough for all
 * its rows.
 */
package de.galdeto.boxtogo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class ListViewExt extends ListView
{
    private boolean scrollable = true;
    private boolean wrapContent = false;

    public ListViewExt(Context context)
    {
        super(context);
        onCreate(context, null, null);
    }

    public ListViewExt(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        onCreate(context, attrs, null);
    }

    public ListViewExt(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        onCreate(context, attrs, defStyle);
    }

    /**
     * The arguments are not used; it only installs the internal scroll listener.
     */
    private void onCreate(Context context, AttributeSet attrs, Integer defStyle)
    {
        setListeners();
    }

    private AbsListView.OnScrollListener onScrollListener;
    private OnDetectScrollListener onDetectScrollListener;

    private void setListeners()
    {
        // Calls super because this class's setOnScrollListener only stores the client listener,
        // which keeps this internal one installed.
        super.setOnScrollListener(new OnScrollListener()
        {

            // Values from the previous onScroll, both starting at 0.
            private int oldTop;
            private int oldFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                if (onScrollListener != null)
                    onScrollListener.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                if (onScrollListener != null)
                    onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

                if (onDetectScrollListener != null)
                    onDetectedListScroll(view, firstVisibleItem);
            }

            // When the first visible row is unchanged, a rising top means up and a falling top
            // means down: for example -10 to -4 reports up, and an equal top reports nothing. When
            // the first visible row changes, a smaller index means up.
            private void onDetectedListScroll(AbsListView absListView, int firstVisibleItem)
            {
                View view = absListView.getChildAt(0);
                int scrollY = (view == null) ? 0 : view.getTop();

                if (firstVisibleItem == oldFirstVisibleItem)
                {
                    if (scrollY > oldTop)
                        onDetectScrollListener.onUpScrolling();

                    if (scrollY < oldTop)
                        onDetectScrollListener.onDownScrolling();
                }
                else
                {
                    if (firstVisibleItem < oldFirstVisibleItem)
                        onDetectScrollListener.onUpScrolling();
                    else
                        onDetectScrollListener.onDownScrolling();
                }

                oldTop = scrollY;
                oldFirstVisibleItem = firstVisibleItem;
            }
        });
    }

    /**
     * Stores the listener for forwarding instead of replacing the internal one.
     */
    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener)
    {
        this.onScrollListener = onScrollListener;
    }

    public void setOnDetectScrollListener(OnDetectScrollListener onDetectScrollListener)
    {
        this.onDetectScrollListener = onDetectScrollListener;
    }

    /**
     * The row under the finger at ACTION_DOWN, set to -2 once the finger leaves it; -2 never
     * equals a position or the -1 pointToPosition returns for no row.
     */
    private int touchItemPosition;

    public interface OnDetectScrollListener
    {
        void onUpScrolling();
        void onDownScrolling();
    }

    /**
     * When not scrollable, ACTION_MOVE is swallowed so the list cannot scroll, sliding off the
     * starting row clears the pressed state, and ACTION_UP is dispatched only if it lands on the
     * starting row.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        if (isScrollable())
        {
            return super.dispatchTouchEvent(event);
        }

        switch (event.getActionMasked() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                touchItemPosition = pointToPosition((int) event.getX(), (int) event.getY());
                return super.dispatchTouchEvent(event);

            case MotionEvent.ACTION_MOVE:
                int currentItemPosition = pointToPosition((int) event.getX(), (int) event.getY());

                if (currentItemPosition != touchItemPosition)
                {
                    setPressed(false);
                    touchItemPosition = -2;
                }
                return true;

            case MotionEvent.ACTION_UP:
                int upItemPosition = pointToPosition((int) event.getX(), (int) event.getY());

                if (upItemPosition != touchItemPosition)
                {
                    return true;
                }
                return super.dispatchTouchEvent(event);

            default:
                break;
        }

        return super.dispatchTouchEvent(event);
    }

    public boolean isScrollable()
    {
        return scrollable;
    }

    public void setScrollable(boolean scrollable)
    {
        this.scrollable = scrollable;
    }

    public boolean isWrapContent()
    {
        return wrapContent;
    }

    public void setWrapContent(boolean wrapContent)
    {
        this.wrapContent = wrapContent;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (wrapContent)
        {
            // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can hold, and with AT_MOST
            // the list measures the full height of all its rows.
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
