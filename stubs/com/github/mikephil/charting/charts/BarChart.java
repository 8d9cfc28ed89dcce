// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served): a bar chart view that
// draws the bars of its BarData side by side and reports a tapped bar to its listener.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public class BarChart extends View {
    private static final int BAR_COLOR = 0xFF4A90D9;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private OnChartValueSelectedListener listener;
    private Highlight highlighted;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarData data) {
        this.data = data;
        this.highlighted = null;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    /** Marks h (null clears); with callListener the listener hears of it. */
    public void highlightValue(Highlight h, boolean callListener) {
        Entry e = h == null || data == null ? null : data.getEntryForHighlight(h.getDataSetIndex(), h.getX());
        highlighted = e == null ? null : h;
        invalidate();
        if (callListener && listener != null) {
            if (e == null) {
                listener.onNothingSelected();
            } else {
                listener.onValueSelected(e, highlighted);
            }
        }
    }

    private BarDataSet firstSet() {
        return data == null ? null : data.getDataSetByIndex(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        BarDataSet set = firstSet();
        // This stub leaves an empty chart blank and draws only the first data set; MPAndroidChart
        // shows its no-data text when it has no data and draws every set.
        if (set == null || set.getEntryCount() == 0) {
            return;
        }
        float max = 1;
        for (BarEntry e : set.getValues()) {
            max = Math.max(max, e.getY());
        }
        float slot = (float) getWidth() / set.getEntryCount();
        int h = getHeight();
        for (int i = 0; i < set.getEntryCount(); i++) {
            BarEntry e = set.getEntryForIndex(i);
            boolean marked = highlighted != null && highlighted.getX() == e.getX();
            paint.setColor(marked ? Color.RED : BAR_COLOR);
            float top = h - h * e.getY() / max;
            canvas.drawRect(i * slot + slot * 0.1f, top, (i + 1) * slot - slot * 0.1f, h, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        BarDataSet set = firstSet();
        if (event.getAction() != MotionEvent.ACTION_UP || set == null || set.getEntryCount() == 0 || getWidth() == 0) {
            return true;
        }
        // A second tap on the marked bar marks it again here; in MPAndroidChart it clears the
        // highlight and calls onNothingSelected.
        int index = (int) (event.getX() * set.getEntryCount() / getWidth());
        index = Math.max(0, Math.min(set.getEntryCount() - 1, index));
        BarEntry e = set.getEntryForIndex(index);
        highlightValue(new Highlight(e.getX(), e.getY(), 0), true);
        return true;
    }
}
