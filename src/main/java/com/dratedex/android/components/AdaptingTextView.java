package com.dratedex.android.components;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view that shows as many whole lines as its height holds and ends the last one with an
 * ellipsis, e.g. 100px of content height at a 30px line height gives 3 lines. A wrap_content
 * height follows the text rather than bounding it, so then maxLines is left as set.
 */
public class AdaptingTextView extends AppCompatTextView {
    public AdaptingTextView(Context context) {
        super(context);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    public AdaptingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        adaptMaxLines(h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        adaptMaxLines(bottom - top);
    }

    /** Sets maxLines only when it changes, so a layout pass does not ask for another one. */
    private void adaptMaxLines(int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        int lineHeight = getLineHeight();
        if (params == null || params.height == ViewGroup.LayoutParams.WRAP_CONTENT
                || height <= 0 || lineHeight <= 0) {
            return;
        }
        int maxLines = Math.max(1, (height - getPaddingTop() - getPaddingBottom()) / lineHeight);
        if (getMaxLines() != maxLines) {
            setMaxLines(maxLines);
        }
        if (getEllipsize() != TextUtils.TruncateAt.END) {
            setEllipsize(TextUtils.TruncateAt.END);
        }
    }
}
