/*
 * Fits a least-squares straight line to a list of points and scores that fit with an R² value. The
 * static methods do all the computing: getLinearRegressionLine yields a Line from slope and
 * intercept, and getRSquare needs that Line to compare predicted with observed y values. Instances
 * only hold a Line and its R² side by side.
 */
package com.calrerio.smart_analysis.utils;

import java.util.ArrayList;
import java.util.List;

public class LinearRegression {
    private Line line;
    private double rSquare;

    public LinearRegression() {
    }

    public static Line getLinearRegressionLine(List<Point> list){

        if (list.size()>0) {
            double sumY = 0;
            double sumX = 0;
            double sumXY = 0;
            double sumXX = 0;
            double N = list.size();

            for (int i = 0; i < list.size(); i++) {
                sumX += list.get(i).getX();
                sumY += list.get(i).getY();
                sumXY += list.get(i).getX() * list.get(i).getY();
                sumXX += list.get(i).getX() * list.get(i).getX();
            }
            // Slope from running sums; for points (1,2), (2,4), (3,6): sumX 6, sumY 12, sumXY 28,
            // sumXX 14, N 3, so (28 - 24) / (14 - 12) = 2, and B0 = 4 - 2 * 2 = 0. When every x is
            // equal the denominator is 0 and the slope becomes infinite or NaN.
            double B1 = (sumXY - ((sumX * sumY) / N)) / (sumXX - ((sumX * sumX) / N));
            double B0 = (sumY / N) - ((sumX / N) * B1);

            return new Line(B1, B0);
        } else {
            // An empty list gives null, which getRSquare turns into 0.
            return null;
        }
    }

    public static double getRSquare(List<Point> list, Line line) {

        if(list.size()<=0 || line==null) return 0;

        double sumY = 0;
        double sumErrorY = 0;
        double N = list.size();
        double rsquare=0;

        List<EstimatedPoint> estimatedPoints = new ArrayList<>();

        for (Point p:list) {
            sumY += p.getY();
            // Each observed point is paired with the line so its estimated y can be read in the
            // second pass.
            estimatedPoints.add(new EstimatedPoint(p,line));
        }

        double avgY = sumY / N;

        double numer = 0;
        double denum = 0;

        for (EstimatedPoint ep: estimatedPoints) {
            numer += (ep.getEstimatedY()-avgY)*(ep.getEstimatedY()-avgY);
            denum += (ep.getY()-avgY)*(ep.getY()-avgY);
        }

        // Ratio of the squared spread of estimated y to that of observed y, both around the
        // observed mean; when every y equals the mean the denominator is 0 and the result is NaN
        // or infinite.
        rsquare = numer/denum;

        return rsquare;
    }

    public Line getLine() {
        return line;
    }

    public double getrSquare() {
        return rSquare;
    }

    public void setLine(Line line) {
        this.line = line;
    }

    public void setrSquare(double rSquare) {
        this.rSquare = rSquare;
    }

    public LinearRegression(Line line, double rSquare) {
        this.line = line;
        this.rSquare = rSquare;
    }
}
