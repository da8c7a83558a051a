package com.mitetia.connection;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerTypeTest {
    @Test
    public void marketDataUrlsComeFromTheAppsServerSettings() {
        // T4Application registers the host, whose localizer reads the *_urls string resources.
        assertArrayEquals(new String[]{"http://localhost:18080/marketdata/active/"},
                ServerType.Simulator.getMarketDataURLs());
    }
}
