// Stand-in for achartengine's BarChart (the chart library is not served by any registry): draws
// the bars of each series side by side at every x value, each series in its renderer's colour and
// against its own y scale, with the renderer's text labels, grid lines, axes and x title.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.Map;

/**
 * This class extends nothing, unlike achartengine's BarChart, which extends XYChart. Its own draw
 * does the whole layout and draws no legend.
 */
public class BarChart {
    /**
     * Only DEFAULT exists here, unlike achartengine, whose Type also has STACKED.
     */
    public enum Type {
        DEFAULT
    }

    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;

    /**
     * The type is ignored, so the bars of several series are always drawn side by side and never
     * stacked, as achartengine does for STACKED.
     */
    public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
        mDataset = dataset;
        mRenderer = renderer;
    }

    public XYMultipleSeriesDataset getDataset() {
        return mDataset;
    }

    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        XYMultipleSeriesRenderer r = mRenderer;
        int[] margins = r.getMargins();
        float textSize = r.getLabelsTextSize();
        float titleSize = r.getXTitle().length() > 0 ? r.getAxisTitleTextSize() : 0;
        float left = x + margins[1];
        float top = y + margins[0] + textSize;
        float right = x + width - margins[3];
        float bottom = y + height - margins[2] - 1.5f * (textSize + titleSize);
        if (right <= left || bottom <= top || r.getXAxisMax() <= r.getXAxisMin()) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        if (r.isApplyBackgroundColor()) {
            paint.setColor(r.getMarginsColor());
            canvas.drawRect(x, y, x + width, y + height, paint);
            paint.setColor(r.getBackgroundColor());
            canvas.drawRect(left, top, right, bottom, paint);
        }
        double xScale = (right - left) / (r.getXAxisMax() - r.getXAxisMin());
        paint.setTextSize(textSize);

        // y labels of each scale, at its own side, with their grid lines
        for (int s = 0; s < r.getScalesCount(); s++) {
            double range = r.getYAxisMax(s) - r.getYAxisMin(s);
            if (range <= 0) {
                continue;
            }
            boolean onRight = r.getYAxisAlign(s) == Paint.Align.RIGHT;
            float labelX = onRight ? right + r.getYLabelsPadding() : left - r.getYLabelsPadding();
            paint.setColor(r.getAxesColor());
            canvas.drawLine(onRight ? right : left, top, onRight ? right : left, bottom, paint);
            paint.setTextAlign(r.getYLabelsAlign(s));
            for (Map.Entry<Double, String> label : r.getYTextLabels(s).entrySet()) {
                float py = (float) (bottom - (label.getKey() - r.getYAxisMin(s)) * (bottom - top) / range);
                if (r.isShowCustomTextGridY()) {
                    paint.setColor(r.getAxesColor());
                    paint.setAlpha(0x40);
                    canvas.drawLine(left, py, right, py, paint);
                }
                paint.setColor(r.getYLabelsColor(s));
                String[] lines = label.getValue().split("\n");
                for (int i = 0; i < lines.length; i++) {
                    canvas.drawText(lines[i], labelX, py + r.getYLabelsVerticalPadding() + i * textSize, paint);
                }
            }
        }

        // bars: the series share each x value's slot side by side
        int count = mDataset.getSeriesCount();
        double slot = xScale;
        XYSeries first = count > 0 ? mDataset.getSeriesAt(0) : null;
        if (first != null && first.getItemCount() > 1) {
            slot = xScale * (first.getX(1) - first.getX(0));
        }
        double groupWidth = slot / (1 + r.getBarSpacing());
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (int i = 0; i < count; i++) {
            XYSeries series = mDataset.getSeriesAt(i);
            int scale = series.getScaleNumber();
            double range = r.getYAxisMax(scale) - r.getYAxisMin(scale);
            if (range <= 0) {
                continue;
            }
            paint.setColor(r.getSeriesRendererAt(i).getColor());
            for (int k = 0; k < series.getItemCount(); k++) {
                double barLeft = left + (series.getX(k) - r.getXAxisMin()) * xScale - groupWidth / 2 + i * groupWidth / count;
                double barTop = bottom - (series.getY(k) - r.getYAxisMin(scale)) * (bottom - top) / range;
                canvas.drawRect((float) barLeft, (float) barTop, (float) (barLeft + groupWidth / count), bottom, paint);
            }
        }
        canvas.restore();

        // x axis, its labels and its title
        paint.setColor(r.getAxesColor());
        canvas.drawLine(left, bottom, right, bottom, paint);
        paint.setColor(r.getXLabelsColor());
        paint.setTextAlign(r.getXLabelsAlign());
        for (Map.Entry<Double, String> label : r.getXTextLabels().entrySet()) {
            canvas.drawText(label.getValue(), (float) (left + (label.getKey() - r.getXAxisMin()) * xScale),
                    bottom + 1.2f * textSize, paint);
        }
        if (titleSize > 0) {
            paint.setColor(r.getLabelsColor());
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(titleSize);
            canvas.drawText(r.getXTitle(), (left + right) / 2, bottom + 1.5f * textSize + 1.2f * titleSize, paint);
        }
    }
}
