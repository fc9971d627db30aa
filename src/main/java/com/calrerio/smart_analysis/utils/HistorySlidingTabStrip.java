/*
 * Lays out tab title views in a horizontal row and paints under them a thick indicator beneath the
 * selected tab, a thin border along the bottom and vertical dividers between tabs. Callers drive
 * the indicator through setPositionWithOffset during scrolling. Colors come from a supplied
 * TabColorizer or, when none is set, from the built-in SimpleTabColorizer. Every setter
 * invalidates the view so onDraw repaints, and setting explicit indicator or divider colors
 * discards any supplied colorizer.
 */
package com.calrerio.smart_analysis.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.calrerio.smart_analysis.R;

class HistorySlidingTabStrip extends LinearLayout {

    private static final int DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS = 2;
    private static final byte DEFAULT_BOTTOM_BORDER_COLOR_ALPHA = 0x26;

    private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 8;
    private static final int DEFAULT_SELECTED_INDICATOR_COLOR = 0xFF6ACEF6;

    private static final int DEFAULT_DIVIDER_THICKNESS_DIPS = 1;
    private static final byte DEFAULT_DIVIDER_COLOR_ALPHA = 0x20;
    /**
     * Divider height as a fraction of the strip height, clamped to 0..1 in onDraw. On a 48 px
     * strip, 0.5 gives 24 px.
     */
    private static final float DEFAULT_DIVIDER_HEIGHT = 0.5f;

    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;
    private final int bottomBorderColor;

    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;

    private final Paint dividerPaint;
    private final float dividerHeightFraction;

    private int selectedPosition;
    private float positionOffset;

    /**
     * When null, onDraw falls back to defaultTabColorizer.
     */
    private HistorySlidingTabLayout.TabColorizer tabColorizer;
    private final SimpleTabColorizer defaultTabColorizer;


    HistorySlidingTabStrip(Context context) {
        this(context, null);
    }

    HistorySlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default; clearing this flag lets the strip paint its
        // indicator, border and dividers.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        final int themeForegroundColor = ContextCompat.getColor(context, R.color.toolbar_primary);

        this.setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutParams layoutParamsForLayoutSubtitleTabs = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
        this.setLayoutParams(layoutParamsForLayoutSubtitleTabs);
        this.setBackgroundColor(ContextCompat.getColor(context, R.color.toolbar_primary));

        // The border uses the toolbar color with its alpha replaced by the constant above.
        this.bottomBorderColor = setColorAlpha(themeForegroundColor,
                DEFAULT_BOTTOM_BORDER_COLOR_ALPHA);

        defaultTabColorizer = new SimpleTabColorizer();
        defaultTabColorizer.setIndicatorColors(DEFAULT_SELECTED_INDICATOR_COLOR);
        defaultTabColorizer.setDividerColors(setColorAlpha(themeForegroundColor,
                DEFAULT_DIVIDER_COLOR_ALPHA));

        // Dips are converted to pixels and truncated, so 2 dp at density 3 gives 6 px.
        this.bottomBorderThickness = (int) (DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(bottomBorderColor);

        this.selectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
        selectedIndicatorPaint = new Paint();

        this.dividerHeightFraction = DEFAULT_DIVIDER_HEIGHT;
        dividerPaint = new Paint();
        dividerPaint.setStrokeWidth((int) (DEFAULT_DIVIDER_THICKNESS_DIPS * density));
    }

    /**
     * position is the tab the scroll starts from, and positionOffset is the fraction moved toward
     * the next tab. The offset is stored, not clamped.
     */
    void setPositionWithOffset(int position, float positionOffset) {
        this.selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    void setTabColorizer(HistorySlidingTabLayout.TabColorizer tabColorizer) {
        this.tabColorizer = tabColorizer;
        invalidate();
    }

    /**
     * Colors cycle by tab index modulo the array length. An empty array makes that modulo throw
     * ArithmeticException when drawing.
     */
    void setDividerColors(int... colors) {
        tabColorizer = null;
        defaultTabColorizer.setDividerColors(colors);
        invalidate();
    }

    void setIndicatorColors(int... colors) {
        tabColorizer = null;
        defaultTabColorizer.setIndicatorColors(colors);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int tabCount = getChildCount();
        final int dividerHeightPx = (int) (Math.min(Math.max(0f, dividerHeightFraction), 1f) * height);
        final HistorySlidingTabLayout.TabColorizer tabColorizer = this.tabColorizer == null
                ? defaultTabColorizer : this.tabColorizer;

        // Thick colored underline below the current selection
        if (tabCount > 0) {
            // selectedPosition must be a valid child index, or getChildAt returns null and the
            // next line throws.
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // While scrolling, the indicator's edges are interpolated toward the next tab. With
            // offset 0.25 and lefts of 0 and 200, left becomes 50.
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // The next color is passed as color1, so the blend starts at the current color
                    // at offset 0 and moves toward the next color as the offset grows.
                    color = blendColors(nextColor, color, positionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                left = (int) (positionOffset * nextTitle.getLeft() +
                        (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() +
                        (1.0f - positionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);

            canvas.drawRect(left, height - selectedIndicatorThickness, right,
                    height, selectedIndicatorPaint);
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);

        // Vertical separators between the titles
        int separatorTop = (height - dividerHeightPx) / 2;
        // One divider sits at the right edge of each tab except the last, so N tabs get N-1 lines.
        for (int i = 0; i < tabCount - 1; i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(tabColorizer.getDividerColor(i));
            canvas.drawLine(child.getRight(), separatorTop, child.getRight(),
                    separatorTop + dividerHeightPx, dividerPaint);
        }
    }

    /**
     * Set the alpha value of the {@code color} to be the given {@code alpha} value.
     */
    private static int setColorAlpha(int color, byte alpha) {
        // Keeps the RGB channels and swaps only the alpha.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Blend {@code color1} and {@code color2} using the given ratio.
     *
     * @param ratio of which to blend. 1.0 will return {@code color1}, 0.5 will give an even blend,
     *              0.0 will return {@code color2}.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        // The result is always fully opaque. At ratio 0.25, red values 200 and 0 blend to 50.
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * Both arrays are set in the strip's constructor before any draw. Lookups wrap around, so a
     * single color applies to every tab.
     */
    private static class SimpleTabColorizer implements HistorySlidingTabLayout.TabColorizer {
        private int[] indicatorColors;
        private int[] dividerColors;

        @Override
        public final int getIndicatorColor(int position) {
            return indicatorColors[position % indicatorColors.length];
        }

        @Override
        public final int getDividerColor(int position) {
            return dividerColors[position % dividerColors.length];
        }

        void setIndicatorColors(int... colors) {
            indicatorColors = colors;
        }

        void setDividerColors(int... colors) {
            dividerColors = colors;
        }
    }
}
