package com.dratedex.android.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view whose height follows the drawable's aspect ratio at the measured width, e.g. width
 * 1080 with a 400x200 image gives height 540.
 */
public class BannerImageView extends AppCompatImageView {
    public BannerImageView(Context context) {
        super(context);
    }

    public BannerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get the drawable (could also get the bitmap bounds instead).
        Drawable d = getDrawable();

        if(d == null) {
            // If there's no drawable, then use any background drawable
            d = getBackground();
        }

        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Get the width that we've been measured to.
        final int width = View.MeasureSpec.getSize(widthMeasureSpec);

        // Set the height based on the intrinsic width and height.
        setMeasuredDimension(width, width * d.getIntrinsicHeight() / d.getIntrinsicWidth());

    }
}
