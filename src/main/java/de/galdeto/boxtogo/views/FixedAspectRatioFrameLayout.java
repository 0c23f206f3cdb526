/*
 * A FrameLayout that measures itself as the largest box with a fixed width-to-height ratio that
 * fits in the space it is offered. The ratio comes from XML attributes and defaults to 4:3.
 */
package de.galdeto.boxtogo.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.galdeto.boxtogo.R;

public class FixedAspectRatioFrameLayout extends FrameLayout
{

    private int mAspectRatioWidth;
    private int mAspectRatioHeight;

    public FixedAspectRatioFrameLayout(Context context)
    {
        super(context);

        init(context, null);
    }

    public FixedAspectRatioFrameLayout(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);

        init(context, attrs);
    }

    public FixedAspectRatioFrameLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    /**
     * Reads the two ratio attributes with defaults 4 and 3, then recycles the TypedArray.
     */
    private void init(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FixedAspectRatioFrameLayout);
        mAspectRatioWidth = a.getInt(R.styleable.FixedAspectRatioFrameLayout_aspectRatioWidth, 4);
        mAspectRatioHeight = a.getInt(R.styleable.FixedAspectRatioFrameLayout_aspectRatioHeight, 3);
        a.recycle();
    }

    /**
     * Only the offered sizes are used, not their modes, and both results go to super as EXACTLY.
     * At 4:3, an offer of 800x900 gives w = 600, so the result is 800x600; an offer of 800x500
     * gives w = 600, which exceeds 500, so the width becomes 500*4/3 = 666 with integer division
     * and the result is 666x500.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int w = mAspectRatioHeight * width / mAspectRatioWidth;

        if (w > height)
        {
            width = height * mAspectRatioWidth / mAspectRatioHeight;
        }
        else
            height = w;

        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
