// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served): the data a BarChart shows.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BarData {
    private final List<BarDataSet> dataSets;

    public BarData(BarDataSet... dataSets) {
        this.dataSets = new ArrayList<>(Arrays.asList(dataSets));
    }

    public BarDataSet getDataSetByIndex(int index) {
        return index >= 0 && index < dataSets.size() ? dataSets.get(index) : null;
    }

    /** The first entry of data set dataSetIndex at x, or null. */
    public Entry getEntryForHighlight(int dataSetIndex, float x) {
        // Matches x alone; MPAndroidChart takes a Highlight and also compares its y value.
        BarDataSet set = getDataSetByIndex(dataSetIndex);
        if (set != null) {
            for (BarEntry e : set.getValues()) {
                if (e.getX() == x) {
                    return e;
                }
            }
        }
        return null;
    }
}
