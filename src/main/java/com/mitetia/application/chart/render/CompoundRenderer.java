/*
 * Groups child renderers so they paint as one: paintToContext passes the same context to each
 * child in insertion order. setHidden suppresses the whole group at once.
 */
package com.mitetia.application.chart.render;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CompoundRenderer implements IChartRenderer {

    private static final String TAG = "CompoundRenderer";

    private List<IChartRenderer> mRenderers = new ArrayList<IChartRenderer>();
    private boolean mHidden = false;

    public CompoundRenderer() {
    }

    public CompoundRenderer(Collection<IChartRenderer> renderers) {
        // Children are copied into an ArrayList, so adding a renderer twice makes it paint twice.
        mRenderers.addAll(renderers);
    }

    public CompoundRenderer setHidden(boolean hidden) {
        mHidden = hidden;
        return this;
    }

    public void addRenderer(IChartRenderer renderer) {
        mRenderers.add(renderer);
    }

    public int count() {
        return mRenderers.size();
    }

    public IChartRenderer get(int i) { return mRenderers.get(i); }

    @Override
    public void paintToContext(ChartPaintContext context) {
        if (mHidden) return;

        for (IChartRenderer renderer : mRenderers) {
            renderer.paintToContext(context);
        }
    }
}
