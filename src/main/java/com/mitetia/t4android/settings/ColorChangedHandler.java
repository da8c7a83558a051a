/*
 * Callback through which a control reports a newly chosen color, passing itself as the source.
 */
package com.mitetia.t4android.settings;

import android.view.View;

public interface ColorChangedHandler {
    void onColorChanged(View colorView, int color);
}
