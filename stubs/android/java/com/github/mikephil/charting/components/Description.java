// Stand-in for MPAndroidChart's Description: the short text a chart draws over its data area.
// Written for this app from its callers.
package com.github.mikephil.charting.components;

/**
 * Text, size (dp) and optional position (view pixels) of the chart description. Without a
 * position the text is drawn in the bottom right corner.
 */
public class Description {
    private String text = "";
    private float textSize = 8f;
    private boolean positionSet = false;
    private float x;
    private float y;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setTextSize(float size) {
        this.textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }

    /**
     * Where the right end of the text's baseline goes, in view pixels.
     */
    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
        positionSet = true;
    }

    public boolean isPositionSet() {
        return positionSet;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
