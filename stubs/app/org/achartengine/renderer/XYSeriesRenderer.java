// Stand-in for achartengine's XYSeriesRenderer (the chart library is not served by any registry):
// the colour of one series.
package org.achartengine.renderer;

public class XYSeriesRenderer {
    private int mColor;

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }
}
