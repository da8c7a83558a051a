package com.mitetia.connection;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;

import com.mitetia.Resource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until T4Application compiles
public class ServerTypeTest {
    @Test
    public void marketDataUrlsComeFromTheAppsServerSettings() {
        Context ctx = RuntimeEnvironment.getApplication();
        Resource.stringLocalizer = name -> ctx.getString(
                ctx.getResources().getIdentifier(name, "string", ctx.getPackageName()));
        assertArrayEquals(new String[]{"http://localhost:18080/marketdata/active/"},
                ServerType.Simulator.getMarketDataURLs());
    }
}
