// Stand-in for achartengine's XYSeries (the chart library is not served by any registry): one
// series of x/y points, drawn against the y scale it names.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    private final int mScaleNumber;
    private final List<double[]> mPoints = new ArrayList<double[]>();

    public XYSeries(String title, int scaleNumber) {
        mScaleNumber = scaleNumber;
    }

    public void add(double x, double y) {
        mPoints.add(new double[] { x, y });
    }

    public int getScaleNumber() {
        return mScaleNumber;
    }

    public int getItemCount() {
        return mPoints.size();
    }

    public double getX(int index) {
        return mPoints.get(index)[0];
    }

    public double getY(int index) {
        return mPoints.get(index)[1];
    }
}
