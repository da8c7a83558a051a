package com.mitetia.t4android;

import android.view.MenuItem;

/**
 * A secondary screen opened over the main screen: the action bar's Up button closes it and
 * returns to the screen that opened it.
 */
public abstract class T4SubActivity extends T4Activity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
