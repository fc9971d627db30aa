/*
 * Draws a zoomable, pannable polar chart: a hue colour band between two outline rings, dotted
 * chroma circles and 30° spokes with labels, and a list of coloured sample dots placed by x/y
 * offsets from the centre. The constructor fixes the content size from the given width and height
 * minus padding and builds the sweep gradient once, while onDraw recomputes all geometry on every
 * pass. onTouchEvent feeds every event to a ScaleGestureDetector, whose listener updates zoom and
 * pivot, and turns one-finger drags into translation itself. Both call invalidate, so onDraw
 * applies the scale and then the translation before drawing. resetCanvas puts that view transform
 * back to its starting state.
 */
package com.calrerio.smart_analysis.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

public class CIELabCircleView extends View {

    /**
     * Shared by all instances and not final: the constructor and resetCanvas read it, so a change
     * affects views built or reset afterwards. Half of it becomes the starting offset on each
     * axis, which leaves equal margins around the content.
     */
    public static int padding = 40;

    private Canvas canvas;

    /**
     * A dash of 1 px on and 6 px off, which makes the chroma circles and spokes dotted.
     */
    private DashPathEffect dashEffect = new DashPathEffect(new float[]{1.0f, 6.0f}, 0);
    private Paint ringPaint = new Paint(), gridPaint = new Paint(), labelPaint = new Paint(), huePaint = new Paint(), pointPaint = new Paint(), pointStrokePaint = new Paint();

    /**
     * The red, green and blue tables are read in parallel by index. The constructor walks them
     * from the last index down, so the last entries become the first gradient colours.
     */
    private float[] redValues = {31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f,
            31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 117.0f, 165.0f,
            202.0f, 235.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f,
            255.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f,
            255.0f, 255.0f, 255.0f, 247.0f, 228.0f, 207.0f, 182.0f, 156.0f, 121.0f, 64.0f, 31.0f, 31.0f, 31.0f, 31.0f,
            31.0f, 31.0f, 31.0f, 31.0f};

    private float[] greenValues = {255.0f, 255.0f, 255.0f, 255.0f, 249.0f, 243.0f, 236.0f, 231.0f, 223.0f, 218.0f, 212.0f, 207.0f,
            201.0f, 195.0f, 188.0f, 183.0f, 176.0f, 168.0f, 160.0f, 151.0f, 141.0f, 130.0f, 115.0f, 97.0f, 73.0f, 36.0f,
            31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f,
            31.0f, 31.0f, 31.0f, 58.0f, 85.0f, 104.0f, 120.0f, 134.0f, 147.0f, 160.0f, 173.0f, 185.0f, 197.0f, 212.0f,
            227.0f, 244.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f,
            255.0f, 255.0f, 255.0f, 255.0f};

    private float[] blueValues = {226.0f, 235.0f, 244.0f, 253.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f,
            255.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f, 255.0f,
            255.0f, 255.0f, 255.0f, 255.0f, 255.0f, 244.0f, 218.0f, 199.0f, 181.0f, 165.0f, 151.0f, 137.0f, 125.0f,
            112.0f, 99.0f, 87.0f, 72.0f, 58.0f, 40.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f,
            31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 31.0f, 74.0f, 109.0f, 136.0f, 157.0f,
            175.0f, 190.0f, 204.0f, 215.0f};

    private float[] hueAngles = {-180.0f, -175.0f, -170.0f, -165.0f, -160.0f, -155.0f, -150.0f, -145.0f, -140.0f, -135.0f,
            -130.0f, -125.0f, -120.0f, -115.0f, -110.0f, -105.0f, -100.0f, -95.0f, -90.0f, -85.0f, -80.0f, -75.0f,
            -70.0f, -65.0f, -60.0f, -55.0f, -50.0f, -45.0f, -40.0f, -35.0f, -30.0f, -25.0f, -20.0f, -15.0f, -10.0f,
            -5.0f, 0.0f, 5.0f, 10.0f, 15.0f, 20.0f, 25.0f, 30.0f, 35.0f, 40.0f, 45.0f, 50.0f, 55.0f, 60.0f, 65.0f,
            70.0f, 75.0f, 80.0f, 85.0f, 90.0f, 95.0f, 100.0f, 105.0f, 110.0f, 115.0f, 120.0f, 125.0f, 130.0f, 135.0f,
            140.0f, 145.0f, 150.0f, 155.0f, 160.0f, 165.0f, 170.0f, 175.0f};

    /**
     * Raw list of float[] entries read by onDraw. The constructor keeps the caller's list
     * reference, so entries added to it later appear on the next redraw.
     */
    private ArrayList points;
    private Shader sweepShader;
    private RectF arcBounds;
    private ScaleGestureDetector scaleDetector;
    /**
     * contentWidth/contentHeight give the drawing area after padding. zoomScale is applied about
     * the screen point pivotX/pivotY. translateX/translateY is the pan offset in unscaled units,
     * applied after scaling. minZoom and maxZoom bound zoomScale.
     */
    private float contentWidth, contentHeight, pivotX, pivotY, translateX, translateY, zoomScale, maxZoom, minZoom;
    /**
     * Pan anchor: the last touch position mapped back through pivot and zoom, so the deltas
     * between moves are in the same unscaled units as translateX/translateY.
     */
    private float lastTouchX, lastTouchY;

    private int ringColor = 0, gridColor = 0xff000000, pointRadius;
    /**
     * hueStrokeRatio divides the radius to give the hue band's thickness. ringStrokeWidth is the
     * width of both outline rings and is also used as a spacing term in the radii.
     */
    private float gridStrokeWidth = 1.0f, hueStrokeRatio = 6.2f, ringStrokeWidth = 20.0f;

    public CIELabCircleView(Context context, int width, int height, ArrayList<float[]> points) {
        super(context);

        zoomScale = 1f;
        maxZoom = 10f;
        minZoom = 0.8f;
        pivotX = 0;
        pivotY = 0;

        pointRadius = 10;

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        // Example: width 600 and height 800 with padding 40 give a 560 x 760 content area, shifted
        // by 20 on each axis by the next two lines.
        contentWidth = width - padding;
        contentHeight = height - padding;
        translateX = padding / 2.0f;
        translateY = padding / 2.0f;

        this.points = points;
        int[] rgbArray = new int[redValues.length];

        // i runs from the end of the tables while j fills rgbArray from the start, so the colour
        // order is reversed.
        for(int i = redValues.length - 1, j = 0; i >= 0; i--, j++)
            rgbArray[j] = Color.rgb((int)redValues[i], (int)greenValues[i], (int)blueValues[i]);

        // With null positions the colours are spread evenly around the full turn. The gradient is
        // centred on the content centre, in the same local coordinates that onDraw uses after
        // translating.
        sweepShader = new SweepGradient(contentWidth / 2f, contentHeight / 2f, rgbArray, null);

        Matrix matrix = new Matrix();
        // A sweep gradient starts at 3 o'clock; rotating its matrix by 180° about the centre makes
        // the first colour start at 9 o'clock instead.
        matrix.preRotate(180, contentWidth / 2f, contentHeight / 2f);
        sweepShader.setLocalMatrix(matrix);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        this.canvas = canvas;

        // save and restore bracket the zoom and pan, so the transform is undone at the end of the
        // pass.
        canvas.save();
        // Scaling about the pivot comes first and translation second. A content point p therefore
        // lands on screen at pivot + zoomScale * (p + translate - pivot), so the pan offset is in
        // unscaled units.
        this.canvas.scale(zoomScale, zoomScale, pivotX, pivotY);
        this.canvas.translate(translateX, translateY);

        float radius;
        // The radius is half the smaller content side less ConstantsAndUtils.circleInnerPadding,
        // and every ring, circle, spoke and label below is sized from it.
        if(contentHeight < contentWidth) radius = (contentHeight / 2) - ConstantsAndUtils.circleInnerPadding;
        else radius = (contentWidth / 2) - ConstantsAndUtils.circleInnerPadding;

        arcBounds = new RectF();
        // The hue band is centred at radius - radius/(2*hueStrokeRatio) - ringStrokeWidth, with
        // thickness radius/hueStrokeRatio. With radius 200 the thickness is about 32.26 and the
        // centre about 163.87, so the band spans about 147.74 to 180. That fills the gap between
        // the outer ring (radius 190, stroke 20, spanning 180 to 200) and the inner ring (about
        // 137.74, spanning about 127.74 to 147.74).
        arcBounds.set(contentWidth / 2 - (radius - (radius / (hueStrokeRatio * 2)) - ringStrokeWidth), contentHeight / 2 - (radius - (radius / (hueStrokeRatio * 2)) - ringStrokeWidth),
                contentWidth / 2 + (radius - (radius / (hueStrokeRatio * 2)) - ringStrokeWidth), contentHeight / 2 + (radius - (radius / (hueStrokeRatio * 2)) - ringStrokeWidth));

        ringPaint.setAntiAlias(true);
        ringPaint.setColor(ringColor);
        ringPaint.setStrokeWidth(ringStrokeWidth);
        ringPaint.setAntiAlias(true);
        ringPaint.setStrokeCap(Paint.Cap.BUTT);
        ringPaint.setStyle(Paint.Style.STROKE);

        gridPaint.setColor(gridColor);
        gridPaint.setStrokeWidth(gridStrokeWidth);
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeCap(Paint.Cap.BUTT);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setPathEffect(dashEffect);

        labelPaint.setColor(gridColor);
        labelPaint.setStrokeWidth(gridStrokeWidth);
        labelPaint.setAntiAlias(true);
        labelPaint.setStrokeCap(Paint.Cap.BUTT);
        labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // The hue band's thickness is a fixed fraction of the radius, for example 200 / 6.2 ≈
        // 32.26 px.
        huePaint.setStrokeWidth(radius / hueStrokeRatio);
        huePaint.setAntiAlias(true);
        huePaint.setStrokeCap(Paint.Cap.BUTT);
        huePaint.setStyle(Paint.Style.STROKE);

        // The outer ring is centred half a stroke inside radius so its outer edge meets radius.
        // The inner ring sits just inside the hue band, as in the worked example on arcBounds.
        this.canvas.drawCircle(contentWidth / 2, contentHeight / 2, radius - ringStrokeWidth / 2, ringPaint);
        this.canvas.drawCircle(contentWidth / 2, contentHeight / 2, radius - radius / hueStrokeRatio - ringStrokeWidth * 1.5f, ringPaint);

        huePaint.setShader(sweepShader);

        // A full 360° sweep with useCenter false draws the hue band as a ring whose colours come
        // from the rotated sweep shader.
        this.canvas.drawArc(arcBounds, 0, 360, false, huePaint);

        // Six dotted circles split R = radius - gridStrokeWidth/2 - ringStrokeWidth into sixths.
        // With radius 200, R = 179.5 and the circles fall at about 29.9, 59.8, 89.75, 119.7, 149.6
        // and 179.5.
        this.canvas.drawCircle(contentWidth / 2, contentHeight / 2, (radius - gridStrokeWidth / 2 - ringStrokeWidth) / 6, gridPaint);
        this.canvas.drawCircle(contentWidth / 2, contentHeight / 2, (radius - gridStrokeWidth / 2 - ringStrokeWidth) / 3, gridPaint);
        this.canvas.drawCircle(contentWidth / 2, contentHeight / 2, (radius - gridStrokeWidth / 2 - ringStrokeWidth) / 2, gridPaint);
        this.canvas.drawCircle(contentWidth / 2, contentHeight / 2, (radius - gridStrokeWidth / 2 - ringStrokeWidth) * 2 / 3, gridPaint);
        this.canvas.drawCircle(contentWidth / 2, contentHeight / 2, (radius - gridStrokeWidth / 2 - ringStrokeWidth) * 5 / 6, gridPaint);
        this.canvas.drawCircle(contentWidth / 2, contentHeight / 2, radius - gridStrokeWidth / 2 - ringStrokeWidth, gridPaint);

        // Twelve dotted spokes at every 30°, running from the centre out to the full radius and
        // crossing the rings and the hue band.
        this.canvas.drawLine(contentWidth / 2, contentHeight / 2, (float)(contentWidth / 2 + Math.cos(Math.toRadians(0)) * radius), (float)(contentHeight / 2 +
                Math.sin(Math.toRadians(0)) * radius), gridPaint);
        this.canvas.drawLine(contentWidth / 2, contentHeight / 2, (float)(contentWidth / 2 + Math.cos(Math.toRadians(30)) * radius), (float)(contentHeight / 2 +
                Math.sin(Math.toRadians(30)) * radius), gridPaint);
        this.canvas.drawLine(contentWidth / 2, contentHeight / 2, (float)(contentWidth / 2 + Math.cos(Math.toRadians(60)) * radius), (float)(contentHeight / 2 +
                Math.sin(Math.toRadians(60)) * radius), gridPaint);
        this.canvas.drawLine(contentWidth / 2, contentHeight / 2, (float)(contentWidth / 2 + Math.cos(Math.toRadians(90)) * radius), (float)(contentHeight / 2 +
                Math.sin(Math.toRadians(90)) * radius), gridPaint);
        this.canvas.drawLine(contentWidth / 2, contentHeight / 2, (float)(contentWidth / 2 + Math.cos(Math.toRadians(120)) * radius), (float)(contentHeight / 2 +
                Math.sin(Math.toRadians(120)) * radius), gridPaint);
        this.canvas.drawLine(contentWidth / 2, contentHeight / 2, (float)(contentWidth / 2 + Math.cos(Math.toRadians(150)) * radius), (float)(contentHeight / 2 +
                Math.sin(Math.toRadians(150)) * radius), gridPaint);
        this.canvas.drawLine(contentWidth / 2, contentHeight / 2, (float)(contentWidth / 2 + Math.cos(Math.toRadians(180)) * radius), (float)(contentHeight / 2 +
                Math.sin(Math.toRadians(180)) * radius), gridPaint);
        this.canvas.drawLine(contentWidth / 2, contentHeight / 2, (float)(contentWidth / 2 + Math.cos(Math.toRadians(210)) * radius), (float)(contentHeight / 2 +
                Math.sin(Math.toRadians(210)) * radius), gridPaint);
        this.canvas.drawLine(contentWidth / 2, contentHeight / 2, (float)(contentWidth / 2 + Math.cos(Math.toRadians(240)) * radius), (float)(contentHeight / 2 +
                Math.sin(Math.toRadians(240)) * radius), gridPaint);
        this.canvas.drawLine(contentWidth / 2, contentHeight / 2, (float)(contentWidth / 2 + Math.cos(Math.toRadians(270)) * radius), (float)(contentHeight / 2 +
                Math.sin(Math.toRadians(270)) * radius), gridPaint);
        this.canvas.drawLine(contentWidth / 2, contentHeight / 2, (float)(contentWidth / 2 + Math.cos(Math.toRadians(300)) * radius), (float)(contentHeight / 2 +
                Math.sin(Math.toRadians(300)) * radius), gridPaint);
        this.canvas.drawLine(contentWidth / 2, contentHeight / 2, (float)(contentWidth / 2 + Math.cos(Math.toRadians(330)) * radius), (float)(contentHeight / 2 +
                Math.sin(Math.toRadians(330)) * radius), gridPaint);

        // The chroma labels 20 to 120 go 3 px right of the centre. Each sits above the centre by
        // its matching circle's radius and then 14 px lower, so it falls just inside that circle
        // on the vertical axis.
        labelPaint.setTextSize(12);

        this.canvas.drawText("20", contentWidth / 2 + 3,  contentHeight / 2 - (radius - gridStrokeWidth / 2 - ringStrokeWidth) / 6 + 14, labelPaint);
        this.canvas.drawText("40", contentWidth / 2 + 3,  contentHeight / 2 - (radius - gridStrokeWidth / 2 - ringStrokeWidth) / 3 + 14, labelPaint);
        this.canvas.drawText("60", contentWidth / 2 + 3,  contentHeight / 2 - (radius - gridStrokeWidth / 2 - ringStrokeWidth) / 2 + 14, labelPaint);
        this.canvas.drawText("80", contentWidth / 2 + 3,  contentHeight / 2 - (radius - gridStrokeWidth / 2 - ringStrokeWidth) * 2 / 3 + 14, labelPaint);
        this.canvas.drawText("100", contentWidth / 2 + 3,  contentHeight / 2 - (radius - gridStrokeWidth / 2 - ringStrokeWidth) * 5 / 6 + 14, labelPaint);
        this.canvas.drawText("120", contentWidth / 2 + 3,  contentHeight / 2 - (radius - gridStrokeWidth / 2 - ringStrokeWidth) + 14, labelPaint);

        labelPaint.setTextSize(14);
        // Labels from 120° to 240° are right-aligned and the others left-aligned, so text on the
        // left half ends at its anchor and text on the right half starts there.
        labelPaint.setTextAlign(Paint.Align.RIGHT);

        // The angles are negated because the canvas y axis points down: cos(-θ) and sin(-θ) place
        // θ counterclockwise from 3 o'clock, so 90° lands at the top and 270° at the bottom. The
        // small pixel offsets only nudge each label off the ring.
        this.canvas.drawText("240°", (float)(contentWidth / 2 + Math.cos(Math.toRadians(-240)) * radius) + 6, (float)(contentHeight / 2 + Math.sin(Math.toRadians(-240)) * radius) + 20, labelPaint);
        this.canvas.drawText("210°", (float)(contentWidth / 2 + Math.cos(Math.toRadians(-210)) * radius), (float)(contentHeight / 2 + Math.sin(Math.toRadians(-210)) * radius) + 20, labelPaint);
        this.canvas.drawText("180°", (float)(contentWidth / 2 + Math.cos(Math.toRadians(-180)) * radius) - 5, (float)(contentHeight / 2 + Math.sin(Math.toRadians(-180)) * radius) + 6, labelPaint);
        this.canvas.drawText("150°", (float)(contentWidth / 2 + Math.cos(Math.toRadians(-150)) * radius), (float)(contentHeight / 2 + Math.sin(Math.toRadians(-150)) * radius) - 5, labelPaint);
        this.canvas.drawText("120°", (float)(contentWidth / 2 + Math.cos(Math.toRadians(-120)) * radius) + 6, (float)(contentHeight / 2 + Math.sin(Math.toRadians(-120)) * radius) - 10, labelPaint);

        labelPaint.setTextAlign(Paint.Align.LEFT);

        this.canvas.drawText("90°", (float)(contentWidth / 2 + Math.cos(Math.toRadians(-90)) * radius) - 10, (float)(contentHeight / 2 + Math.sin(Math.toRadians(-90)) * radius) - 10, labelPaint);
        this.canvas.drawText("60°", (float)(contentWidth / 2 + Math.cos(Math.toRadians(-60)) * radius), (float)(contentHeight / 2 + Math.sin(Math.toRadians(-60)) * radius) - 10, labelPaint);
        this.canvas.drawText("30°", (float)(contentWidth / 2 + Math.cos(Math.toRadians(-30)) * radius) + 10, (float)(contentHeight / 2 + Math.sin(Math.toRadians(-30)) * radius) - 5, labelPaint);
        this.canvas.drawText("0°", (float)(contentWidth / 2 + Math.cos(Math.toRadians(0)) * radius) + 10, (float)(contentHeight / 2 + Math.sin(Math.toRadians(0)) * radius) + 6, labelPaint);
        this.canvas.drawText("330°", (float)(contentWidth / 2 + Math.cos(Math.toRadians(-330)) * radius) , (float)(contentHeight / 2 + Math.sin(Math.toRadians(-330)) * radius) + 20, labelPaint);
        this.canvas.drawText("300°", (float)(contentWidth / 2 + Math.cos(Math.toRadians(-300)) * radius) - 6, (float)(contentHeight / 2 + Math.sin(Math.toRadians(-300)) * radius) + 20, labelPaint);
        this.canvas.drawText("270°", (float)(contentWidth / 2 + Math.cos(Math.toRadians(-270)) * radius) - 14, (float)(contentHeight / 2 + radius * Math.sin(Math.toRadians(-270))) + 20, labelPaint);

        // Raw iterator: each element is cast to float[], so the list must hold only float arrays
        // with at least three entries.
        Iterator iterator = points.iterator();

        while(iterator.hasNext()) {

            // each point holds {x offset, y offset, color}
            float[] point = (float[]) iterator.next();

            pointPaint.setAntiAlias(true);
            // The colour is stored as a float in the point and cast back to an ARGB int here.
            pointPaint.setColor((int)point[2]);
            // The fill and outline share one centre: the content centre plus the point's offsets,
            // shifted up and left by half of pointRadius (5 px with the default 10). Example:
            // offsets (30, -40) on a 560 x 760 area give the centre (305, 335).
            this.canvas.drawCircle(contentWidth / 2 + point[0] - pointRadius / 2.0f, contentHeight / 2 + point[1] - pointRadius / 2.0f, pointRadius, pointPaint);

            // The outline paint is set again for each point with the same values: a 1 px black
            // stroke.
            pointStrokePaint.setAntiAlias(true);
            pointStrokePaint.setStrokeWidth(1.0f);
            pointStrokePaint.setColor(Color.BLACK);
            pointStrokePaint.setStyle(Paint.Style.STROKE);

            this.canvas.drawCircle(contentWidth / 2 + point[0] - pointRadius / 2.0f, contentHeight / 2 + point[1] - pointRadius / 2.0f, pointRadius, pointStrokePaint);

        }

        // Undoes the zoom and pan applied after save().
        canvas.restore();

    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {

        // Every event goes to the scale detector first, so its pinch state is current when
        // ACTION_MOVE checks isInProgress.
        scaleDetector.onTouchEvent(e);

        // Stops a parent view from intercepting the rest of this gesture, so drags and pinches
        // keep reaching this view.
        getParent().requestDisallowInterceptTouchEvent(true);

        // Masking strips the pointer index, so second-finger down events match no case and leave
        // the pan anchor alone. When a finger lifts, the anchor moves to the finger that index 0
        // will refer to afterwards.
        switch(e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The touch point is mapped back through pivot and zoom, and only the difference
                // between successive values is used. A screen move of d pixels therefore adds d /
                // zoomScale to the translation, which onDraw scales back to d.
                float x = (e.getX() - pivotX) / zoomScale;
                float y = (e.getY() - pivotY) / zoomScale;
                lastTouchX = x;
                lastTouchY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                x = (e.getX() - pivotX) / zoomScale;
                y = (e.getY() - pivotY) / zoomScale;

                // During a pinch the anchor still follows the finger but the translation is
                // frozen, so the content does not jump when the pinch ends.
                if (!scaleDetector.isInProgress()) {
                    float deltaX = x - lastTouchX;
                    float deltaY = y - lastTouchY;
                    translateX += deltaX;
                    translateY += deltaY;
                    invalidate();
                }
                lastTouchX = x;
                lastTouchY = y;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int nextIndex = e.getActionIndex() == 0 ? 1 : 0;
                lastTouchX = (e.getX(nextIndex) - pivotX) / zoomScale;
                lastTouchY = (e.getY(nextIndex) - pivotY) / zoomScale;
                break;
            case MotionEvent.ACTION_UP:
                // The anchor is cleared here; ACTION_DOWN sets it again before any later move uses
                // it.
                lastTouchX = 0;
                lastTouchY = 0;
                invalidate();
                break;
        }

        // Returning true claims the whole gesture, so later move and lift events keep arriving.
        return true;

    }

    /**
     * Restores the constructor's zoom, pan and pivot, then redraws; the points are left as they
     * are.
     */
    public void resetCanvas() {

        zoomScale = 1f;
        translateX = padding / 2.0f;
        translateY = padding / 2.0f;
        pivotX = 0;
        pivotY = 0;

        invalidate();

    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {

            // Scale factors compound across events. For example, factor 1.2 at zoom 9 gives 10.8,
            // which the clamp below cuts to 10, and anything under 0.8 is raised to 0.8.
            zoomScale *= scaleGestureDetector.getScaleFactor();

            // The pivot follows the pinch focus on every step, so onDraw scales about where the
            // fingers are.
            pivotX = scaleGestureDetector.getFocusX();
            pivotY = scaleGestureDetector.getFocusY();

            zoomScale = Math.max(minZoom, Math.min(zoomScale, maxZoom));

            invalidate();

            // Returning true tells the detector the factor was used, so the next factor is
            // measured from this event.
            return true;

        }

    }

}
