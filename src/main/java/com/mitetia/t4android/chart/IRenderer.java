/*
 * Contract for anything that draws itself onto a canvas using PaintArgs.
 */
package com.mitetia.t4android.chart;

import android.graphics.Canvas;

public interface IRenderer {
    void paint(Canvas canvas, PaintArgs paintArgs);
}
