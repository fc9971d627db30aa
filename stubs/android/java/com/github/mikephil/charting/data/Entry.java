// Stand-in for MPAndroidChart's Entry: one (x, y) point of a chart data set. Written for this app
// from its callers; holds only what the app and the stand-in LineChart use.
package com.github.mikephil.charting.data;

/**
 * A single point of a line: x on the horizontal axis, y on the vertical one.
 */
public class Entry {
    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public String toString() {
        return "Entry, x: " + x + " y: " + y;
    }
}
