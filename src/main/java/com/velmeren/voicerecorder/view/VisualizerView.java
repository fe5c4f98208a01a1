/*
 * Keeps a list of normalized amplitudes, fed one at a time through addAmplitude, and draws them in
 * onDraw as centred vertical lines spaced 4 px apart and ending at the right edge. Each add trims
 * the list to as many lines as fit the current width, so how many values are kept depends on
 * layout.
 */
package com.velmeren.voicerecorder.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velmeren.voicerecorder.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the recent amplitudes as vertical lines, the newest on the right; the oldest scroll off
 * the left edge once the view is full.
 */
public class VisualizerView extends View {

    private static final int LINE_WIDTH = 2;
    private static final int LINE_SPACING = 2;
    private static final float MAX_AMPLITUDE = 32768f;

    private final List<Float> amplitudes = new ArrayList<>();
    private final Paint linePaint = new Paint();

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        linePaint.setStrokeWidth(LINE_WIDTH);
    }

    public void addAmplitude(int amplitude) {
        // The magnitude divided by 32768 gives the fraction of half the height to draw; 16384
        // becomes 0.5.
        amplitudes.add(Math.abs(amplitude) / MAX_AMPLITUDE);
        // Drops the oldest values until the lines fit. At a width of 400 px at most 100 remain;
        // while the width is still 0, every value is removed.
        while (amplitudes.size() * (LINE_WIDTH + LINE_SPACING) > getWidth() && !amplitudes.isEmpty()) {
            amplitudes.remove(0);
        }
    }

    public void clear() {
        amplitudes.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float middle = getHeight() / 2f;
        // The start x leaves room for exactly the stored lines: with 100 lines at width 400, the
        // first is drawn at x 0 and the last at x 396.
        float x = getWidth() - amplitudes.size() * (LINE_WIDTH + LINE_SPACING);
        for (float amplitude : amplitudes) {
            // A fraction of 0.5 at a height of 200 draws a line from y 50 to y 150.
            float half = amplitude * middle;
            canvas.drawLine(x, middle - half, x, middle + half, linePaint);
            x += LINE_WIDTH + LINE_SPACING;
        }
    }
}
