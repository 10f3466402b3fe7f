// Stand-in for the Google Mobile Ads SDK banner view: a solid placeholder banner with the word "Ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A banner 50dp high; once an ad is loaded it shows a grey bar with "Ad" in its middle, after destroy()
 * it is empty again.
 */
public class AdView extends View {
    private static final int HEIGHT_DP = 50;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean loaded;

    public AdView(Context context) {
        super(context);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(20 * getResources().getDisplayMetrics().density);
    }

    /**
     * "Loads" the placeholder ad and redraws.
     */
    public void loadAd(AdRequest request) {
        // The request is ignored and nothing is checked, whereas the SDK's loadAd throws
        // IllegalStateException unless an ad size and ad unit id were set first.
        loaded = true;
        invalidate();
    }

    /**
     * Drops the ad; the view draws nothing afterwards.
     */
    public void destroy() {
        loaded = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(HEIGHT_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!loaded) {
            return;
        }
        canvas.drawColor(Color.rgb(0xE0, 0xE0, 0xE0));
        paint.setColor(Color.DKGRAY);
        float baseline = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText("Ad", getWidth() / 2f, baseline, paint);
    }
}
