/*
 * Downloads a zipped XML file of per-contract update times from the server type's market data
 * URLs, trying each URL in turn until one is read to the end, and keeps the parsed times in a map
 * keyed by exchange ID and contract ID. update() drives the flow: it opens the zip and hands each
 * non-directory entry to readUpdateTimes, which walks the root element's children and passes each
 * "c" element to readContractUpdateTimes. The lookup methods only read that map, and
 * getMinutesSinceLastUpdate measures from the last successful update().
 */
package com.mitetia.api;

import com.mitetia.Log;
import com.mitetia.connection.ServerType;
import com.mitetia.datetime.NDateTime;
import com.mitetia.util.Pair;
import com.mitetia.util.PerformanceTimer;
import com.mitetia.util.Xml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Container class for the 'updatetimes' data file that can be updated on request by downloading from the server.
 */
public class MarketCacheUpdateTimes {
    
    private static final String TAG = "MarketCacheUpdateTimes";

    /**
     * ISO form with a 'T' separator and seven fractional-second digits, tried second in
     * readContractUpdateTimes.
     */
    public static final SimpleDateFormat UpdateTimeFormat =
            NDateTime.createDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS");

    /**
     * Space-separated form without fractions, tried first in readContractUpdateTimes.
     */
    public static final SimpleDateFormat UpdateTimeFormat2 =
            NDateTime.createDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * A null namespace works for tag and attribute lookups because namespace processing is
     * switched off on the parser.
     */
    private static final String ns = null;
    /**
     * A later entry for the same (exchange, contract) pair overwrites an earlier one, and nothing
     * is ever removed, so times from earlier updates stay until replaced.
     */
    private Map<Pair<String,String>,NDateTime> mUpdateTimes = new HashMap<Pair<String,String>,NDateTime>();
    /**
     * Holds MinValue until an update() succeeds, so before that the minute count is measured from
     * MinValue.
     */
    private NDateTime mLastUpdated = NDateTime.MinValue;
    private final ServerType mServerType;


    public MarketCacheUpdateTimes (ServerType serverType)
    {
        mServerType = serverType;
    }

    /**
     * Returns the number of minutes since the file was last updated.
     * @return Number of minutes since the file was last updated.
     */
    public int getMinutesSinceLastUpdate()
    {
        // The cast drops partial minutes, e.g. 90 seconds since the update gives 1.
        return (int)NDateTime.now().Subtract(mLastUpdated).getTotalMinutes();
    }

    /**
     * Returns the last update date / time value, if available.
     * @param exchangeID Exchange ID.
     * @param contractID Contract ID.
     * @return Last update time.  null if no non-zero entry found.
     */
    public NDateTime getLastContractUpdateTime(String exchangeID, String contractID)
    {
        // Returns null for a pair that no downloaded file has listed.
        return mUpdateTimes.get(Pair.create(exchangeID, contractID));
    }

    public NDateTime getLastContractUpdateTime(Contract contract)
    {
        return mUpdateTimes.get(Pair.create(contract.getExchangeID(), contract.getContractID()));
    }

    /**
     * Returns true after the first URL whose download and parse finish; if every URL fails it
     * returns false and mLastUpdated keeps its old value.
     */
    public boolean update()
    {
        String[] files = mServerType.getMarketDataURLs();

        PerformanceTimer timer = new PerformanceTimer(true);
        boolean result = false;

        for (String urlStr : files)
        {
            // The file name is appended directly, so each base URL must already end with a path
            // separator.
            urlStr += "updatetimes.zip";

            InputStream inputStream = null;
            ZipInputStream zipInputStream = null;
            try
            {
                URL url = new URL(urlStr);
                inputStream = url.openConnection().getInputStream();

                zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
                ZipEntry currentEntry;

                // getNextEntry positions the shared stream at the next entry, so the parser reads
                // only that entry's bytes.
                while((currentEntry = zipInputStream.getNextEntry()) != null)
                {
                    final ZipEntry entry = currentEntry;

                    if (entry.isDirectory())
                        continue;

                    // A parse error in one entry is logged and the loop moves on; the URL still
                    // counts as a success even if no times were read.
                    try {
                        XmlPullParser parser = Xml.newPullParser();
                        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                        parser.setInput(zipInputStream, null);
                        parser.nextTag();

                        if (parser.getName().equalsIgnoreCase("UpdateTimes"))
                        {
                            readUpdateTimes(parser);
                        }

                    }
                    catch (XmlPullParserException ex)
                    {
                        Log.e(TAG, "Error.", ex);
                    }
                    finally {

                        zipInputStream.closeEntry();
                    }
                }

                zipInputStream.close();
                inputStream.close();

                result = true;
                // Later URLs are not tried once one has worked.
                break;
            }
            catch(IOException e) {
                Log.d(TAG, "Error downloading file 'updatetimes.zip' from URL: [" + urlStr + "]", e);
            }
            finally {
                MarketCacheFile.closeQuietly(zipInputStream);
                MarketCacheFile.closeQuietly(inputStream);
            }
        }

        long ms = timer.stopMilliseconds();

        if (result)
        {
            Log.d(TAG, String.format("update(), Success. File 'updatetimes.zip' downloaded and parsed in %d ms.", ms));
            mLastUpdated = NDateTime.now();
        }
        else
        {
            Log.d(TAG, String.format("update(), Failed. File 'updatetimes.zip' download failed. Process time: %d ms.", ms));
        }

        return result;
    }

    private void readUpdateTimes(XmlPullParser parser) throws XmlPullParserException, IOException {

        // Throws unless the parser is on the UpdateTimes start tag.
        parser.require(XmlPullParser.START_TAG, ns, "UpdateTimes");

        // skip consumes each child through its own end tag, so the first END_TAG seen here is the
        // closing UpdateTimes tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("c")) {

                readContractUpdateTimes(parser);
            }
            // Also runs after a "c" element, because readContractUpdateTimes reads only attributes
            // and leaves the parser on the start tag.
            skip(parser);
        }
    }

    private void readContractUpdateTimes(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        // <c e="CFE" c="FUT_VIX" u="2013-06-18 06:15:00"/>
        // OR
        // <c e="CFE" c="FUT_VIX" u="2013-06-18T06:15:00.6629980"/>  // (note: ISO8601 with 7 digit fractional seconds!)

        parser.require(XmlPullParser.START_TAG, ns, "c");

        String exchangeID = parser.getAttributeValue(ns, "e");
        String contractID = parser.getAttributeValue(ns, "c");
        NDateTime lastUpdateDateTime = NDateTime.MinValue;

        // Any failure with the space-separated format falls back to the ISO format; an exception
        // from that second attempt is not caught here.
        try {
            lastUpdateDateTime = NDateTime.from(parser.getAttributeValue(ns, "u"), UpdateTimeFormat2);
        } catch (Exception ex) {
            lastUpdateDateTime = NDateTime.from(parser.getAttributeValue(ns, "u"), UpdateTimeFormat);
        }

        mUpdateTimes.put(Pair.create(exchangeID, contractID), lastUpdateDateTime);
    }

    /**
     * Consumes from the current start tag to its matching end tag by counting depth, e.g. for <c/>
     * the first token is END_TAG and depth drops from 1 to 0; throws IllegalStateException when
     * not on a start tag.
     */
    public static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {

        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.nextToken()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
