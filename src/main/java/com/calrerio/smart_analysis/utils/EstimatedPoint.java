/*
 * Pairs a Point's x and y with an estimate taken from a Line at the same x.
 */
package com.calrerio.smart_analysis.utils;

public class EstimatedPoint extends Point{
    private double estimatedY;

    public EstimatedPoint() {
    }

    public double getEstimatedY() {
        return estimatedY;
    }

    public void setEstimatedY(double estimatedY) {
        this.estimatedY = estimatedY;
    }

    public EstimatedPoint(Point point, Line line){
        super(point.getX(), point.getY());
        // getM() times x plus getQ(): values 2 and 1 with x = 3 store 7.
        this.estimatedY = line.getM() * point.getX() + line.getQ();
    }
}
