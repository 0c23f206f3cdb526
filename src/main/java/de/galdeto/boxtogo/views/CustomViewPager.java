/*
 * ViewPager whose touch paging hangs on one flag: when it is false the intercept and touch
 * callbacks both return false, so the pager neither claims gestures from its pages nor drags
 * between them. The flag is read only in these two methods, so page changes made in code are not
 * affected.
 */
package de.galdeto.boxtogo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be switched off with setPagingEnabled(false) (or setAllowSwipe);
 * it is on by default.
 */
public class CustomViewPager extends ViewPager {

  private boolean allowSwipe = true;

  public CustomViewPager(Context context) {
    super(context);
  }

  public CustomViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    if (allowSwipe) return super.onInterceptTouchEvent(event);
    return false;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (allowSwipe) return super.onTouchEvent(event);
    return false;
  }

  public boolean isAllowSwipe() {
    return allowSwipe;
  }

  public void setAllowSwipe(boolean allowSwipe) {
    this.allowSwipe = allowSwipe;
  }

  public void setPagingEnabled(boolean enabled) {
    setAllowSwipe(enabled);
  }
}
