package com.calrerio.smart_analysis.utils;

/**
 * The straight line y = m * x + q.
 */
public class Line {
    private double m;
    private double q;

    public Line(double m, double q) {
        this.m = m;
        this.q = q;
    }

    /**
     * Slope of the line.
     */
    public double getM() {
        return m;
    }

    /**
     * Value of the line at x = 0.
     */
    public double getQ() {
        return q;
    }
}
