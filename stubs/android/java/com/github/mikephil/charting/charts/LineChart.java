// Stand-in for MPAndroidChart's LineChart: a View that draws the line data sets of a LineData with
// axes, grid, value labels, description and legend, and shows a MarkerView at the touched point.
// Written for this app from its callers; it has the members the app calls and no zoom or drag.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.DefaultAxisValueFormatter;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Line chart view. Axis ranges not set by the caller follow the data (the y range with 10% space
 * above and below). Sizes given by callers (line widths, radii, text sizes) are in dp.
 */
public class LineChart extends View {

    /**
     * Point values are only drawn while the data holds fewer entries than this in total, so dense
     * spectra are not covered with labels.
     */
    private static final int MAX_VISIBLE_VALUE_COUNT = 100;

    /**
     * Number of axis labels aimed at; the step is rounded to 1, 2 or 5 times a power of ten.
     */
    private static final int AXIS_LABEL_COUNT = 6;

    /**
     * Strength of the smoothing of CUBIC_BEZIER lines (0 gives straight segments).
     */
    private static final float CUBIC_INTENSITY = 0.2f;

    private LineData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private MarkerView marker;
    private Highlight highlight;
    private Entry highlightedEntry;
    private String noDataText = "No chart data available.";
    private boolean drawGridBackground = false;
    private int gridBackgroundColor = Color.rgb(240, 240, 240);
    private float phaseX = 1f;

    // Ranges and content area of the last layout, used for drawing and for touches
    private float xMin;
    private float xMax;
    private float yMin;
    private float yMax;
    private float[] xTicks = new float[0];
    private float[] yTicks = new float[0];
    private float xStep;
    private float yStep;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public LineData getData() {
        return data;
    }

    /**
     * Shows new data: clears any highlight and rebuilds the legend entries.
     */
    public void setData(LineData data) {
        this.data = data;
        highlight = null;
        highlightedEntry = null;
        notifyDataSetChanged();
        invalidate();
    }

    /**
     * Rebuilds the legend from the current data sets, for callers that changed the data in place.
     */
    public void notifyDataSetChanged() {
        List<ILineDataSet> sets = data == null ? null : data.getDataSets();
        int count = sets == null ? 0 : sets.size();
        int[] colors = new int[count];
        String[] labels = new String[count];
        for (int i = 0; i < count; i++) {
            colors[i] = sets.get(i).getColor();
            labels[i] = sets.get(i).getLabel();
        }
        legend.setEntries(colors, labels);
    }

    /**
     * Removes the data, the highlight and the legend entries; the chart shows the no-data text.
     */
    public void clear() {
        setData(null);
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    /**
     * Selects the entry of the given data set at the given x, or clears the selection with null.
     */
    public void highlightValue(Highlight h) {
        highlight = null;
        highlightedEntry = null;
        if (h != null && data != null && h.getDataSetIndex() >= 0 && h.getDataSetIndex() < data.getDataSetCount()) {
            ILineDataSet set = data.getDataSetByIndex(h.getDataSetIndex());
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                // Only an entry whose x equals the highlight's x exactly is selected, and
                // otherwise nothing is highlighted. MPAndroidChart instead looks up the entry
                // closest to the highlight's x.
                if (e.getX() == h.getX()) {
                    select(e, h);
                    break;
                }
            }
        }
        invalidate();
    }

    /**
     * Reveals the lines from left to right over the given time.
     */
    public void animateX(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseX = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        phaseX = 0f;
        animator.start();
    }

    public void setNoDataText(String text) {
        this.noDataText = text;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    public void setGridBackgroundColor(int color) {
        this.gridBackgroundColor = color;
    }

    private void select(Entry e, Highlight h) {
        highlight = h;
        highlightedEntry = e;
        if (marker != null) {
            marker.refreshContent(e, h);
        }
    }

    private boolean hasEntries() {
        if (data == null || data.getDataSets() == null) {
            return false;
        }
        for (ILineDataSet set : data.getDataSets()) {
            if (set != null && set.getEntryCount() > 0) {
                return true;
            }
        }
        return false;
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * Touching the data area highlights the entry nearest to the finger (nearest x first, then
     * nearest y among the data sets) and refreshes the marker with it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!hasEntries()) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            return true;
        }
        computeLayout();
        RectF content = viewPortHandler.getContentRect();
        float bestDx = Float.MAX_VALUE;
        float bestDy = Float.MAX_VALUE;
        Entry best = null;
        int bestSet = -1;
        List<ILineDataSet> sets = data.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            ILineDataSet set = sets.get(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                float dx = Math.abs(toPixelX(e.getX(), content) - event.getX());
                float dy = Math.abs(toPixelY(e.getY(), content) - event.getY());
                if (dx < bestDx - 0.5f || (Math.abs(dx - bestDx) <= 0.5f && dy < bestDy)) {
                    bestDx = dx;
                    bestDy = dy;
                    best = e;
                    bestSet = i;
                }
            }
        }
        if (best != null) {
            select(best, new Highlight(best.getX(), best.getY(), bestSet));
            invalidate();
        }
        return true;
    }

    private float toPixelX(float x, RectF content) {
        return content.left + (x - xMin) / (xMax - xMin) * content.width();
    }

    private float toPixelY(float y, RectF content) {
        return content.bottom - (y - yMin) / (yMax - yMin) * content.height();
    }

    /**
     * Works out the axis ranges, the label positions and the content rectangle for the current
     * data and view size.
     */
    private void computeLayout() {
        float dataXMin = Float.MAX_VALUE;
        float dataXMax = -Float.MAX_VALUE;
        float dataYMin = Float.MAX_VALUE;
        float dataYMax = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets()) {
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                dataXMin = Math.min(dataXMin, e.getX());
                dataXMax = Math.max(dataXMax, e.getX());
                dataYMin = Math.min(dataYMin, e.getY());
                dataYMax = Math.max(dataYMax, e.getY());
            }
        }
        float ySpace = (dataYMax - dataYMin) * 0.1f;
        xMin = xAxis.isAxisMinimumCustom() ? xAxis.getAxisMinimum() : dataXMin;
        xMax = xAxis.isAxisMaximumCustom() ? xAxis.getAxisMaximum() : dataXMax;
        // Only the left axis's custom minimum and maximum set the y range, and the right axis's
        // labels repeat the left axis's ticks. In MPAndroidChart each y axis has its own range for
        // the data sets that depend on it, so setAxisMinimum or setAxisMaximum on the right axis
        // has no effect in this stub.
        yMin = axisLeft.isAxisMinimumCustom() ? axisLeft.getAxisMinimum() : dataYMin - ySpace;
        yMax = axisLeft.isAxisMaximumCustom() ? axisLeft.getAxisMaximum() : dataYMax + ySpace;
        if (!(xMax > xMin)) {
            xMin -= 1f;
            xMax = xMin + 2f;
        }
        if (!(yMax > yMin)) {
            yMin -= 1f;
            yMax = yMin + 2f;
        }
        // The step is always 1, 2, 5 or 10 times a power of ten. In MPAndroidChart a rounded step
        // of 3 or 4 times a power of ten can also be kept, so label positions can differ from the
        // library's.
        xStep = niceStep(xMax - xMin);
        yStep = niceStep(yMax - yMin);
        xTicks = ticks(xMin, xMax, xStep);
        yTicks = ticks(yMin, yMax, yStep);

        textPaint.setTextSize(dp(10f));
        float labelHeight = textPaint.getTextSize();
        float left = dp(5f);
        float right = dp(5f);
        float top = dp(10f);
        float bottom = dp(10f);
        float widestY = 0f;
        for (float v : yTicks) {
            widestY = Math.max(widestY, textPaint.measureText(axisLabel(axisLeft, v, yStep)));
        }
        if (axisLeft.isEnabled()) {
            left += widestY + dp(5f);
        }
        if (axisRight.isEnabled()) {
            right += widestY + dp(5f);
        }
        if (xAxis.isEnabled()) {
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                bottom += labelHeight + dp(5f);
            } else {
                top += labelHeight + dp(5f);
            }
        }
        if (legend.isEnabled() && legend.getLabels().length > 0) {
            bottom += dp(10f) + dp(8f);
        }
        viewPortHandler.getContentRect().set(left, top, Math.max(left + 1f, getWidth() - right),
                Math.max(top + 1f, getHeight() - bottom));
    }

    private static float niceStep(float range) {
        double raw = range / (AXIS_LABEL_COUNT - 1);
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double normalized = raw / magnitude;
        double nice = normalized > 5 ? 10 : normalized > 2 ? 5 : normalized > 1 ? 2 : 1;
        return (float) (nice * magnitude);
    }

    private static float[] ticks(float min, float max, float step) {
        List<Float> values = new ArrayList<>();
        double first = Math.ceil(min / step) * step;
        for (int i = 0; i < 50; i++) {
            double v = first + i * step;
            if (v > max + step * 1e-3) {
                break;
            }
            values.add((float) v);
        }
        float[] result = new float[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    private String axisLabel(AxisBase axis, float value, float step) {
        DefaultAxisValueFormatter formatter = axis.getValueFormatter();
        if (formatter == null) {
            int digits = step >= 1f ? 0 : (int) Math.ceil(-Math.log10(step));
            formatter = new DefaultAxisValueFormatter(digits);
        }
        return formatter.getFormattedValue(value, axis);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasEntries()) {
            textPaint.setTextSize(dp(12f));
            textPaint.setColor(Color.rgb(247, 189, 51));
            textPaint.setTextAlign(Paint.Align.CENTER);
            if (noDataText != null) {
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            }
            return;
        }
        computeLayout();
        RectF content = viewPortHandler.getContentRect();

        if (drawGridBackground) {
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(gridBackgroundColor);
            canvas.drawRect(content, fillPaint);
        }
        drawGridAndAxes(canvas, content);

        List<ILineDataSet> sets = data.getDataSets();
        int totalEntries = 0;
        for (ILineDataSet set : sets) {
            totalEntries += set.getEntryCount();
        }
        for (int i = 0; i < sets.size(); i++) {
            drawDataSet(canvas, content, sets.get(i), i, totalEntries < MAX_VISIBLE_VALUE_COUNT);
        }
        drawHighlight(canvas, content);
        drawDescription(canvas, content);
        drawLegend(canvas, content);
    }

    private void drawGridAndAxes(Canvas canvas, RectF content) {
        textPaint.setTextSize(dp(10f));
        textPaint.setColor(Color.BLACK);
        linePaint.setStyle(Paint.Style.STROKE);

        // Grid lines
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            setGridPaint(xAxis);
            for (float v : xTicks) {
                float px = toPixelX(v, content);
                canvas.drawLine(px, content.top, px, content.bottom, linePaint);
            }
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled()) {
            setGridPaint(axisLeft);
            for (float v : yTicks) {
                float py = toPixelY(v, content);
                canvas.drawLine(content.left, py, content.right, py, linePaint);
            }
        }
        linePaint.setPathEffect(null);

        // Axis lines and labels
        if (xAxis.isEnabled()) {
            boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
            float lineY = bottom ? content.bottom : content.top;
            setAxisLinePaint(xAxis);
            canvas.drawLine(content.left, lineY, content.right, lineY, linePaint);
            textPaint.setTextAlign(Paint.Align.CENTER);
            float labelY = bottom ? content.bottom + dp(5f) + textPaint.getTextSize() : content.top - dp(5f);
            for (float v : xTicks) {
                canvas.drawText(axisLabel(xAxis, v, xStep), toPixelX(v, content), labelY, textPaint);
            }
        }
        if (axisLeft.isEnabled()) {
            setAxisLinePaint(axisLeft);
            canvas.drawLine(content.left, content.top, content.left, content.bottom, linePaint);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            for (float v : yTicks) {
                canvas.drawText(axisLabel(axisLeft, v, yStep), content.left - dp(5f),
                        toPixelY(v, content) + textPaint.getTextSize() / 3f, textPaint);
            }
        }
        if (axisRight.isEnabled()) {
            setAxisLinePaint(axisRight);
            canvas.drawLine(content.right, content.top, content.right, content.bottom, linePaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
            for (float v : yTicks) {
                canvas.drawText(axisLabel(axisRight, v, yStep), content.right + dp(5f),
                        toPixelY(v, content) + textPaint.getTextSize() / 3f, textPaint);
            }
        }
    }

    private void setGridPaint(AxisBase axis) {
        linePaint.setColor(axis.getGridColor());
        linePaint.setStrokeWidth(dp(1f));
        float[] dash = axis.getGridDash();
        linePaint.setPathEffect(dash == null ? null
                : new DashPathEffect(new float[] {dp(dash[0]), dp(dash[1])}, dp(dash[2])));
    }

    private void setAxisLinePaint(AxisBase axis) {
        linePaint.setPathEffect(null);
        linePaint.setColor(axis.getAxisLineColor());
        linePaint.setStrokeWidth(dp(axis.getAxisLineWidth()));
    }

    private void drawDataSet(Canvas canvas, RectF content, ILineDataSet set, int index, boolean valuesAllowed) {
        int count = (int) Math.ceil(set.getEntryCount() * phaseX);
        if (count <= 0) {
            return;
        }
        float[] px = new float[count];
        float[] py = new float[count];
        for (int j = 0; j < count; j++) {
            Entry e = set.getEntryForIndex(j);
            px[j] = toPixelX(e.getX(), content);
            py[j] = toPixelY(e.getY(), content);
        }

        // The line, clipped to the data area
        path.reset();
        path.moveTo(px[0], py[0]);
        for (int j = 1; j < count; j++) {
            if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                int before = Math.max(j - 2, 0);
                int after = Math.min(j + 1, count - 1);
                float startDx = (px[j] - px[before]) * CUBIC_INTENSITY;
                float startDy = (py[j] - py[before]) * CUBIC_INTENSITY;
                float endDx = (px[after] - px[j - 1]) * CUBIC_INTENSITY;
                float endDy = (py[after] - py[j - 1]) * CUBIC_INTENSITY;
                path.cubicTo(px[j - 1] + startDx, py[j - 1] + startDy, px[j] - endDx, py[j] - endDy, px[j], py[j]);
            } else {
                path.lineTo(px[j], py[j]);
            }
        }
        linePaint.setPathEffect(null);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(set.getColor());
        linePaint.setStrokeWidth(dp(set.getLineWidth()));
        canvas.save();
        canvas.clipRect(content);
        if (count > 1) {
            canvas.drawPath(path, linePaint);
        }
        canvas.restore();

        // Circles and values of the points inside the data area
        DefaultValueFormatter formatter = set.getValueFormatter();
        if (formatter == null) {
            formatter = new DefaultValueFormatter(1);
        }
        fillPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Value labels are always dark grey here, and the data set's value text colour is not
        // read. MPAndroidChart draws them in the data set's value text colour, which is black by
        // default.
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(dp(set.getValueTextSize()));
        for (int j = 0; j < count; j++) {
            // Points on the edges of the data area count as inside
            if (px[j] < content.left - 0.5f || px[j] > content.right + 0.5f
                    || py[j] < content.top - 0.5f || py[j] > content.bottom + 0.5f) {
                continue;
            }
            if (set.isDrawCirclesEnabled()) {
                fillPaint.setColor(set.getCircleColor());
                canvas.drawCircle(px[j], py[j], dp(set.getCircleRadius()), fillPaint);
                if (set.getCircleHoleRadius() > 0f && set.getCircleHoleRadius() < set.getCircleRadius()) {
                    fillPaint.setColor(set.getCircleHoleColor());
                    canvas.drawCircle(px[j], py[j], dp(set.getCircleHoleRadius()), fillPaint);
                }
            }
            if (valuesAllowed && set.isDrawValuesEnabled()) {
                Entry e = set.getEntryForIndex(j);
                float lift = set.isDrawCirclesEnabled() ? dp(set.getCircleRadius()) : 0f;
                canvas.drawText(formatter.getFormattedValue(e.getY(), e, index, viewPortHandler),
                        px[j], py[j] - lift - dp(3f), textPaint);
            }
        }
    }

    private void drawHighlight(Canvas canvas, RectF content) {
        if (highlight == null || highlightedEntry == null
                || highlight.getDataSetIndex() >= data.getDataSetCount()) {
            return;
        }
        ILineDataSet set = data.getDataSetByIndex(highlight.getDataSetIndex());
        float px = toPixelX(highlightedEntry.getX(), content);
        float py = toPixelY(highlightedEntry.getY(), content);
        linePaint.setPathEffect(null);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(set.getHighLightColor());
        linePaint.setStrokeWidth(dp(set.getHighlightLineWidth()));
        canvas.drawLine(px, content.top, px, content.bottom, linePaint);
        canvas.drawLine(content.left, py, content.right, py, linePaint);

        if (marker != null) {
            int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            marker.measure(spec, spec);
            int w = marker.getMeasuredWidth();
            int h = marker.getMeasuredHeight();
            marker.layout(0, 0, w, h);
            // Above the point and centred on it, kept inside the view
            float left = Math.max(0f, Math.min(px - w / 2f, getWidth() - w));
            float top = py - h - dp(5f);
            if (top < 0f) {
                top = py + dp(5f);
            }
            canvas.save();
            canvas.translate(left, top);
            marker.draw(canvas);
            canvas.restore();
        }
    }

    private void drawDescription(Canvas canvas, RectF content) {
        String text = description.getText();
        if (text == null || text.isEmpty()) {
            return;
        }
        textPaint.setTextSize(dp(description.getTextSize()));
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        if (description.isPositionSet()) {
            canvas.drawText(text, description.getX(), description.getY(), textPaint);
        } else {
            canvas.drawText(text, content.right - dp(5f), content.bottom - dp(5f), textPaint);
        }
    }

    /**
     * One coloured square and label per data set, in a row under the chart; what does not fit the
     * width is cut off.
     */
    private void drawLegend(Canvas canvas, RectF content) {
        int[] colors = legend.getColors();
        String[] labels = legend.getLabels();
        if (!legend.isEnabled() || labels.length == 0) {
            return;
        }
        float square = dp(8f);
        textPaint.setTextSize(dp(10f));
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.LEFT);
        fillPaint.setStyle(Paint.Style.FILL);
        float x = content.left;
        float y = getHeight() - dp(5f);
        for (int i = 0; i < labels.length; i++) {
            String label = labels[i] == null ? "" : labels[i];
            fillPaint.setColor(colors[i]);
            canvas.drawRect(x, y - square, x + square, y, fillPaint);
            canvas.drawText(label, x + square + dp(4f), y, textPaint);
            x += square + dp(4f) + textPaint.measureText(label) + dp(10f);
        }
    }
}
