/*
 * Draws the latest block of up to 256 audio samples as vertical bars around a horizontal center
 * axis. A producer calls updateData, which copies samples into a fixed buffer and posts a redraw,
 * and onDraw reads that buffer on the UI thread. Both methods are synchronized on the view, so a
 * redraw never sees a half-copied buffer. Colors come from a shared preference and stroke widths
 * from styled attributes.
 */
package com.zenderel.android.smarteralarm.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zenderel.android.smarteralarmfull.R;

public class WaveformView extends View {

    private static final int MAX_LENGTH_SHIFTER = 8;
    private static final int MAX_LENGTH = 1 << MAX_LENGTH_SHIFTER;
    
    private static final int MIN_POS_AMPLITUDE = 120;
    private static final int MIN_NEG_AMPLITUDE = -120;
    
    private short[] mData;
    private int mBias;
    private float mRange;
    
    private Paint mLinePaint;
    private int mLineColor;
    private int mLineStrokeWidth;
    
    private Paint mAxisPaint;
    private int mAxisColor;
    private int mAxisStrokeWidth;
    
    private TypedArray mAttr;
    
    public WaveformView(Context context) {
        this(context, null);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Color and widths must be read before initWaveformView, which applies them to the paints; the
     * attribute array is recycled once both widths are read.
     */
    public WaveformView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        mAttr = context.obtainStyledAttributes(attrs, R.styleable.WaveformView, defaultStyle, 0);
        
        SharedPreferences sp = context.getSharedPreferences("smarter_alarm_preferences", Context.MODE_PRIVATE);
        
        mLineColor = sp.getInt("voice_visualization_color", 0xff25ff00);
        // Both paints take their color from the same preference key; only the stroke widths
        // differ, each from its own styled attribute.
        mLineStrokeWidth = mAttr.getInt(R.styleable.WaveformView_waveformLineStrokeWidth, 3);

        mAxisColor = sp.getInt("voice_visualization_color", 0xff25ff00);
        mAxisStrokeWidth = mAttr.getInt(R.styleable.WaveformView_waveformAxisStrokeWidth, 2);
        mAttr.recycle();
        
        initWaveformView();
    }

    protected void initWaveformView() {
        setFocusable(false);
        
        mData = new short[MAX_LENGTH];
        mBias = 0;
        mRange = 0;
        
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(mLineColor);
        mLinePaint.setStrokeWidth(mLineStrokeWidth);
        mLinePaint.setStyle(Paint.Style.STROKE);
        
        mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAxisPaint.setColor(mAxisColor);
        mAxisPaint.setStrokeWidth(mAxisStrokeWidth);
        mAxisPaint.setStyle(Paint.Style.STROKE);
    }
    
    /**
     * Copies at most 256 samples from start and zero-fills the rest, so length 100 keeps 100
     * samples and clears 156. The bias is truncated to an int.
     */
    public synchronized void updateData(short[] data, int start, int length, float bias, float range) {
        mBias = (int) bias;
        mRange = range;
        
        int clen = Math.min(length, MAX_LENGTH);
        int i;
        for (i = 0; i < clen; ++i) {
            mData[i] = data[start + i];
        }
        for (int j = i; j < MAX_LENGTH; ++j) {
            mData[j] = 0;
        }
        
        postInvalidate();
    }
    
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        
        // Half the height maps to range: height 200 and range 1000 give scale 0.1. Before the
        // first updateData the range is zero and the scale infinite, but the buffer is all zeros,
        // so only the axis is drawn.
        float scale = (h >> 1) / mRange;
        int baseY = h >> 1;
        // Spreads the 256 slots across the width, so at width 512 the samples are two pixels
        // apart.
        float base = (1.f * w) / MAX_LENGTH;
        
        int i;
        canvas.drawLine(0, baseY, w, baseY, mAxisPaint);
        // Only samples beyond the amplitude threshold are drawn, shifted toward the axis
        for (i = 0; i < MAX_LENGTH; ++i) {
            int data = mData[i] - mBias;
            float x = i * base;
            float y;
            // With scale 0.1, a centered sample of 220 draws a bar 10 pixels above the axis, and
            // -220 one 10 pixels below.
            if (data > MIN_POS_AMPLITUDE) {
                y = baseY - (data - MIN_POS_AMPLITUDE) * scale;
                canvas.drawLine(x, baseY, x, y, mLinePaint);
            } else if (data < MIN_NEG_AMPLITUDE) {
                y = baseY - (data + MIN_POS_AMPLITUDE) * scale;
                canvas.drawLine(x, baseY, x, y, mLinePaint);
            }
        }
    }
}
