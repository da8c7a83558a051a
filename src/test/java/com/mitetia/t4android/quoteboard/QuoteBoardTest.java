package com.mitetia.t4android.quoteboard;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.mitetia.t4android.MainActivity;
import com.mitetia.t4android.R;
import com.mitetia.t4android.login.RunningApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.List;

/** The quote board jobs (B1-B8) as a user does them, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class QuoteBoardTest {
    private RunningApp app;

    @Before public void logIn() throws Exception {
        app = new RunningApp();
        app.launch();
        app.logIn("SIMFIRM", "trader1", "pass1");
        app.waitFor(MainActivity.class);
    }

    @After public void close() { if (app != null) app.close(); }

    @Test public void watchQuotes() {
        app.waitUntil(() -> app.texts().contains("Corn"));
        System.out.println(app.texts());
    }
}
