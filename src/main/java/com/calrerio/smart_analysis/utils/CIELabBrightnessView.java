/*
 * Draws a vertical white-to-black gradient bar with a 0 to 100 scale of tick marks and
 * right-aligned labels, then marks each supplied point as a filled, black-outlined circle over the
 * bar. Width, height and the point list are fixed by the constructor rather than taken from the
 * measured view size, and the gradient shader is built once there from that height. Each onDraw
 * call sets up all paints again and redraws in the order bar, ticks, labels, points, so later
 * items paint over earlier ones. In each point, the first element is its height in pixels above
 * the bottom edge and the second is its fill color.
 */
package com.calrerio.smart_analysis.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import java.util.ArrayList;

public class CIELabBrightnessView extends View {

    private Shader gradientShader;
    private float width;
    private float height;
    /**
     * Divides the width to get the bar's thickness; with 2 the bar fills the left half, e.g. 100
     * px of a 200 px view.
     */
    private float scale = 2.0f;
    private Paint linePaint = new Paint();
    private Paint textPaint = new Paint();
    private Paint gradientPaint = new Paint();
    private Paint fillPaint = new Paint();
    private Paint outlinePaint = new Paint();
    /**
     * Holds the canvas of the current onDraw call only, reassigned at the start of each draw.
     */
    private Canvas canvas;
    private int color = 0xFF000000;
    private float strokeWidth = 1;
    /**
     * Circle radius in pixels; half of it also shifts each circle center down and right.
     */
    private int pointSize = 10;
    /**
     * Stores the caller's list reference, so each draw reads whatever the list holds at that
     * moment.
     */
    private ArrayList points;

    public CIELabBrightnessView(Context context, int width, int height, ArrayList<float[]> points) {
        super(context);
        this.width = width;
        this.height = height;
        this.points = points;
        // White at y 0 fades to black at y height, so the brightest end of the bar sits beside the
        // 100 label at the top.
        gradientShader = new LinearGradient(0, 0, 0, this.height, Color.WHITE, Color.BLACK, Shader.TileMode.MIRROR);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.canvas = canvas;

        canvas.save();

        linePaint.setColor(color);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeCap(Paint.Cap.BUTT);
        linePaint.setStyle(Paint.Style.STROKE);

        textPaint.setColor(color);
        textPaint.setStrokeWidth(strokeWidth);
        textPaint.setAntiAlias(true);
        textPaint.setStrokeCap(Paint.Cap.BUTT);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Stroke as wide as the bar; drawing the line at x width/scale/2 centers that stroke so
        // the bar spans x 0 to width/scale.
        gradientPaint.setStrokeWidth(width / scale);
        gradientPaint.setAntiAlias(true);
        gradientPaint.setStrokeCap(Paint.Cap.BUTT);
        gradientPaint.setStyle(Paint.Style.STROKE);
        gradientPaint.setShader(gradientShader);

        // the vertical line
        this.canvas.drawLine(width / scale / 2, 0, width / scale / 2, height, gradientPaint);

        // the top
        this.canvas.drawLine(width / scale, 0, (width / scale) + 10, 0, linePaint);

        // 10%
        this.canvas.drawLine(width / scale, height - (float) (height * 0.09999999999999998), (width / scale) + 10, height - (float) (height * 0.09999999999999998), linePaint);

        // 20%
        this.canvas.drawLine(width / scale, height - (float) (height * 0.19999999999999996), (width / scale) + 10, height - (float) (height * 0.19999999999999996), linePaint);

        // 30%
        this.canvas.drawLine(width / scale, height - (float) (height * 0.30000000000000004), (width / scale) + 10, height - (float) (height * 0.30000000000000004), linePaint);

        // 40%
        this.canvas.drawLine(width / scale, height - (float) (height * 0.40), (width / scale) + 10, height - (float) (height * 0.40), linePaint);

        // 50%
        this.canvas.drawLine(width / scale, height - (float) (height * 0.50), (width / scale) + 10, height - (float) (height * 0.50), linePaint);

        // 60%
        this.canvas.drawLine(width / scale, height - (float) (height * 0.60), (width / scale) + 10, height - (float) (height * 0.60), linePaint);

        // 70%
        this.canvas.drawLine(width / scale, height - (float) (height * 0.70), (width / scale) + 10, height - (float) (height * 0.70), linePaint);

        // 80%
        this.canvas.drawLine(width / scale, height - (float) (height * 0.80), (width / scale) + 10, height - (float) (height * 0.80), linePaint);

        // 90%
        this.canvas.drawLine(width / scale, height - (float) (height * 0.90), (width / scale) + 10, height - (float) (height * 0.90), linePaint);

        // 0%
        this.canvas.drawLine(width / scale, height - 1, (width / scale) + 10, height - 1, linePaint);

        // Labels end at x width-30, and each baseline sits 4 px below its tick to roughly center
        // the text on it; with height 400 the 10 tick is at y 360 and its label baseline at 364.
        textPaint.setTextSize(14);
        textPaint.setTextAlign(Paint.Align.RIGHT);

        // text for 0%
        this.canvas.drawText("0", width - 30, height - 1, textPaint);

        // text for 10%
        this.canvas.drawText("10", width - 30, height - (float) (height * 0.09999999999999998) + 4, textPaint);

        // text for 20%
        this.canvas.drawText("20", width - 30, height - (float) (height * 0.19999999999999996) + 4, textPaint);

        // text for 30%
        this.canvas.drawText("30", width - 30, height - (float) (height * 0.30000000000000004) + 4, textPaint);

        // text for 40%
        this.canvas.drawText("40", width - 30, height - (float) (height * 0.40) + 4, textPaint);

        // text for 50%
        this.canvas.drawText("50", width - 30, height - (float) (height * 0.50) + 4, textPaint);

        // text for 60%
        this.canvas.drawText("60", width - 30, height - (float) (height * 0.60) + 4, textPaint);

        // text for 70%
        this.canvas.drawText("70", width - 30, height - (float) (height * 0.70) + 4, textPaint);

        // text for 80%
        this.canvas.drawText("80", width - 30, height - (float) (height * 0.80) + 4, textPaint);

        // text for 90%
        this.canvas.drawText("90", width - 30,height - (float) (height * 0.90) + 4, textPaint);

        // text for the top
        this.canvas.drawText("100", width - 30,12, textPaint);

        // Point heights are pixels, not scale percent: with height 400 and point[0] 120, the
        // circle center is at y 400 - 120 + 5 = 285.
        for (float[] point : (ArrayList<float[]>) points) {
            // fill
            fillPaint.setAntiAlias(true);
            fillPaint.setColor((int) point[1]);
            // With pointSize 10 the center x is width/scale/2 + 1, just right of the bar's middle;
            // point[1] is cast from float to an int color for the fill.
            this.canvas.drawCircle(width / scale / 2 + (float) pointSize / 2 - 4, height - point[0] + ((float) pointSize / 2), (float) pointSize, fillPaint);

            // border
            outlinePaint.setAntiAlias(true);
            outlinePaint.setStrokeWidth(1);
            outlinePaint.setColor(0xFF000000);
            outlinePaint.setStyle(Paint.Style.STROKE);
            // Same circle stroked 1 px black after the fill so its edge stays visible on both the
            // light and dark parts of the bar.
            this.canvas.drawCircle(width / scale / 2 + (float) pointSize / 2 - 4, height - point[0] + ((float) pointSize / 2), (float) pointSize, outlinePaint);
        }
        // Pairs with the save at the start of onDraw.
        canvas.restore();
    }
}
