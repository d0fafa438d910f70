package com.dratedex.android.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.dratedex.android.R;
import com.dratedex.android.helpers.Helper;
import com.dratedex.android.model.Event;

/**
 * Map marker view of one event: a round pin in the primary colour, its tip at the bottom centre,
 * with the first letter of the event's title in white. Its size is fixed at 40dp x 48dp, so it
 * also measures to that with UNSPECIFIED specs.
 */
public class CustomPin extends View {
    private static final float WIDTH_DP = 40.0F;
    private static final float HEIGHT_DP = 48.0F;

    private final String letter;
    private final Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tipPath = new Path();

    @SuppressWarnings("deprecation")
    public CustomPin(Context context, Event event) {
        super(context);
        String title = event != null && event.title != null ? event.title.trim() : "";
        letter = title.isEmpty() ? "" : title.substring(0, 1).toUpperCase();
        pinPaint.setColor(getResources().getColor(R.color.colorPrimary));
        pinPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = Helper.convertDpToPixel(WIDTH_DP, getContext());
        int height = Helper.convertDpToPixel(HEIGHT_DP, getContext());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        float radius = Math.min(width, height) / 2.0F;
        float centerX = width / 2.0F;
        float centerY = radius;

        // The tip: a triangle from the circle's sides down to the bottom centre.
        tipPath.reset();
        tipPath.moveTo(centerX - radius * 0.7F, centerY + radius * 0.7F);
        tipPath.lineTo(centerX + radius * 0.7F, centerY + radius * 0.7F);
        tipPath.lineTo(centerX, height);
        tipPath.close();
        canvas.drawPath(tipPath, pinPaint);
        canvas.drawCircle(centerX, centerY, radius, pinPaint);

        if (!letter.isEmpty()) {
            textPaint.setTextSize(radius);
            float baseline = centerY - (textPaint.descent() + textPaint.ascent()) / 2.0F;
            canvas.drawText(letter, centerX, baseline, textPaint);
        }
    }
}
