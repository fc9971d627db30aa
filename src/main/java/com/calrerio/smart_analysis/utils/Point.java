package com.calrerio.smart_analysis.utils;

/**
 * A point of the plane, e.g. one pair of values fitted by LinearRegression.
 */
public class Point {
    private double x;
    private double y;

    public Point() {
    }

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
