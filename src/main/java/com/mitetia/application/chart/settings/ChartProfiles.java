/*
 * Keeps the single shared set of chart profiles and a map that assigns profiles to contracts, and
 * tells registered handlers when either changes. The list always has a default profile at index 0:
 * `checkInitialized` creates it on first read, and lookups fall back to it. Profiles come from
 * server XML through `ConfigReader` and go back out through `ConfigSerializer`, both under the
 * element name "ChartProfiles". New IDs come from `getProfileID`, which looks at the profiles now
 * in the list, so a profile should be added before the next ID is drawn.
 */
package com.mitetia.application.chart.settings;

import com.mitetia.Log;
import com.mitetia.Resource;
import com.mitetia.application.ConfigContext;
import com.mitetia.application.chart.studies.BarStudy;
import com.mitetia.application.chart.studies.indicators.MACDStudy;
import com.mitetia.application.chart.studies.indicators.VolumeStudy;
import com.mitetia.application.chart.studies.overlays.BollingerBands;
import com.mitetia.application.chart.studies.underlays.VolumeUnderlayStudy;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.configuration.IncludeConfigs;
import com.mitetia.application.configuration.SaveConfig;
import com.mitetia.application.configuration.serialization.ConfigReader;
import com.mitetia.application.configuration.serialization.ConfigSerializer;
import com.mitetia.application.configuration.serialization.XmlSerializerDelayedWrapper;
import com.mitetia.util.ColorUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ChartProfiles extends Configurable
{
    public static final ChartProfiles instance = new ChartProfiles();

    private static final String TAG = "ChartProfiles";

    /**
     * A copy-on-write list, so a handler can register or unregister while `onConfigurationChanged`
     * is looping over the list without causing a ConcurrentModificationException.
     */
    private static List<ConfigurationChangedHandler> configChangedHandlers = new CopyOnWriteArrayList<ConfigurationChangedHandler>();

    /**
     * Index 0 is treated as the default profile by `getDefaultProfile`, `getProfile` and
     * `getProfileForContract`, so reordering with `moveProfile` changes which profile is the
     * default.
     */
    @IncludeConfigs(as = "Profile", idx=0)
    public List<ChartProfile> Profiles = new ArrayList<ChartProfile>();

    /**
     * Keys are "root.symbol", as built in `setProfileForContract`, and values are profile IDs
     * written as decimal strings, for example "root.symbol" -> "7".
     */
    @SaveConfig(idx=1)
    public Map<String, String> ContractProfiles = new HashMap<String, String>();




    private ChartProfiles() {
    }

    @Override public String configurableName()
    {
        return Resource.localizeString("action_chart_profiles");
    }

    public static void registerForConfigurationChanges(ConfigurationChangedHandler ch)
    {
        // The `contains` check keeps a handler that is already in the list from being added a
        // second time.
        if ( !configChangedHandlers.contains(ch) )
            configChangedHandlers.add(ch);
    }

    public static void unregisterForConfigurationChanges(ConfigurationChangedHandler ch)
    {
        if ( configChangedHandlers.contains(ch) )
            configChangedHandlers.remove(ch);
    }



    public static void restoreChartProfilesFromServer(XmlPullParser xpp) throws IOException, XmlPullParserException
    {
        // The parser must be on a start tag named "ChartProfiles", the same name
        // `saveChartProfilesToXML` writes; otherwise `require` throws XmlPullParserException.
        xpp.require(XmlPullParser.START_TAG, null, "ChartProfiles");

        ConfigReader reader = new ConfigReader(ConfigContext.Default, true);
        ChartProfiles profiles = instance;
        // Both collections are cleared first, so the server data replaces the local profiles and
        // assignments rather than merging with them.
        profiles.Profiles.clear();
        profiles.ContractProfiles.clear();
        reader.parseConfigSettings(xpp, profiles);

        for (ChartProfile p : profiles.Profiles)
        {
            // A negative ID marks a profile without a real ID. Each one is given `getProfileID()`
            // in list order, and each new ID counts toward the next, so profiles 5, -1 and -2
            // become 5, 6 and 7.
            if ( p.profileID < 0 )
            {
                long oldId = p.profileID;
                p.profileID = getProfileID();

                // Re-point contract assignments from the temporary ID to the newly assigned one
                for (String contract : instance.ContractProfiles.keySet())
                {
                    // IDs are compared as strings because `ContractProfiles` stores them in that
                    // form. Calling `put` on an existing key only changes its value, so the
                    // key-set iteration can continue.
                    if ( Long.toString(oldId).equals(instance.ContractProfiles.get(contract)) )
                    {
                        instance.ContractProfiles.put(contract, Long.toString(p.profileID));
                    }
                }
            }
        }
    }

    public static void saveChartProfilesToXML(XmlSerializerDelayedWrapper serializer)
    {
        ChartProfiles profiles = instance;
        if ( profiles != null )
        {
            ConfigSerializer configSerializer = new ConfigSerializer(ConfigContext.Default);
            // The `false` argument is passed through to `ConfigSerializer`; the element name
            // "ChartProfiles" is the one `restoreChartProfilesFromServer` requires.
            configSerializer.serializeConfigSettings(serializer, profiles, "ChartProfiles", false);
        }
    }

    public static ChartProfile getDefaultProfile()
    {
        checkInitialized();
        return instance.Profiles.get(0);
    }


    private static void onConfigurationChanged()
    {
        for (ConfigurationChangedHandler ch : configChangedHandlers)
        {
            try
            {
                // Each handler has its own try block, so an exception from one handler is logged
                // and the rest still run.
                ch.onConfigurationChanged(false);
            }
            catch (Exception ex)
            {
                Log.e(TAG, "onConfigurationChanged(), Error.", ex);
            }
        }
    }

    public static ChartProfile getProfile(long profileID)
    {
        checkInitialized();
        ChartProfile ret = null;
        for (ChartProfile p : instance.Profiles)
        {
            // The first profile whose ID matches wins, and the search stops there.
            if (p.profileID == profileID)
            {
                ret = p;
                break;
            }
        }

        if ( ret == null )
        {
            Log.e(TAG, "getProfile(), profileID '" + profileID + "' does not exist. Returning default profile instead.");
            // The result is never null: an unknown ID falls back to the first profile, which
            // `checkInitialized` guarantees exists.
            ret = instance.Profiles.get(0);
        }
        return ret;
    }

    public static void setProfileForContract(ChartProfile profile, String contractRoot, String contractSymbol)
    {
        String symbol = contractRoot + "." + contractSymbol;
        instance.ContractProfiles.put(symbol, Long.toString(profile.profileID));
        onConfigurationChanged();
    }

    public static ChartProfile getProfileForContract(String contractRoot, String contractSymbol)
    {
        checkInitialized();
        String symbol = contractRoot + "." + contractSymbol;
        if ( instance.ContractProfiles.containsKey(symbol))
        {
            String id          = instance.ContractProfiles.get(symbol);
            // `Long.parseLong` throws NumberFormatException if a stored value is not a decimal
            // number. An ID that no longer exists falls back to the default inside `getProfile`.
            ChartProfile prof = getProfile(Long.parseLong(id));
            if ( prof != null )
                return prof;
        }
        return instance.Profiles.get(0);
    }

    public static void profileUpdated(ChartProfile profile)
    {
        onConfigurationChanged();
    }

    private static long getProfileID()
    {
        // Starting at 0 means negative IDs never raise the maximum. An empty list yields 1, and
        // IDs 3 and 7 yield 8.
        long retID = 0;
        for (ChartProfile p : instance.Profiles)
        {
            retID = Math.max(retID, p.profileID);
        }

        if ( retID < Long.MAX_VALUE )
        {
            retID++;
        }
        else
        {
            // IDs exhausted: search upward from 0 for the first ID not in use
            boolean found = false;
            retID = 0;
            // Reached only when some profile holds `Long.MAX_VALUE`. The search tries 0, 1, 2 and
            // so on, restarting the scan after each hit. With IDs 0, 1 and `Long.MAX_VALUE` it
            // returns 2.
            while ( !found )
            {
                found = true;

                for (ChartProfile p : instance.Profiles)
                {
                    if ( p.profileID == retID )
                    {
                        found = false;
                        retID++;
                        break;
                    }
                }
            }
        }

        return retID;
    }

    public static void addProfile(ChartProfile profile)
    {
        for (ChartProfile p : instance.Profiles)
        {
            if ( p == profile )
                Log.e(TAG, "addProfile(), Profile already exists.");
        }

        // Only a negative ID is replaced; a profile that already has an ID keeps it.
        if ( profile.profileID < 0 )
            profile.profileID = getProfileID();

        instance.Profiles.add(profile);
        onConfigurationChanged();
    }

    public static void removeProfile(ChartProfile profile)
    {
        ChartProfiles inst = instance;
        if ( inst != null )
        {
            String id = null;
            // `indexOf` matches by `equals`. Handlers are notified even when the profile is not
            // found.
            int idx = inst.Profiles.indexOf(profile);
            if (idx >= 0 )
            {
                inst.Profiles.remove(idx);
                id = Long.toString(profile.profileID);
                // Matching keys are collected first and removed afterwards, because removing
                // entries from the HashMap while iterating its entry set would throw
                // ConcurrentModificationException.
                List<String> removeContractIds = new ArrayList<String>();
                for (Map.Entry<String, String> e : instance.ContractProfiles.entrySet())
                {
                    if ( e.getValue().equals(id) )
                        removeContractIds.add(e.getKey());
                }

                for (String k : removeContractIds)
                {
                    instance.ContractProfiles.remove(k);
                }
            }
        }
        onConfigurationChanged();
    }

    public static void moveProfile(int from, int to)
    {
        ChartProfiles prf = instance;
        // `from` and `to` are list indexes. `to` refers to the list after the removal, so moving
        // index 0 to 2 in [A,B,C] gives [B,C,A].
        ChartProfile p = prf.Profiles.remove(from);
        prf.Profiles.add(to, p);
    }

    public static ChartProfile createNewProfile(ChartProfile copyFrom)
    {
        String       newName = "";
        boolean      exists = true;
        int          i = 1;

        // The loop tries "New Profile", then "New Profile (2)", "New Profile (3)" and so on,
        // rescanning the list each time. If the first two names are taken, it returns "New Profile
        // (3)".
        while ( exists )
        {
            exists  = false;
            newName = "New Profile";
            if ( i > 1 )
                newName += " (" + String.valueOf(i) + ")";

            for (ChartProfile p : instance.Profiles)
            {
                if ( p.profileName.equals(newName) )
                {
                    exists = true;
                    i++;
                    break;
                }
            }
        }

        ChartProfile p = new ChartProfile(newName);
        p.addStudy(new BarStudy.Configuration(""));

        if ( copyFrom != null )
        {
            ConfigSerializer serializer = new ConfigSerializer(ConfigContext.Default);
            // To copy, `copyFrom` is serialized to a string and that string is parsed into the new
            // profile.
            String copy = serializer.serializeConfigSettings(copyFrom, "ChartProfile");
            Log.d(TAG, "createNewChartProfile(), COPY: " + copy);
            ConfigReader reader = new ConfigReader(ConfigContext.Default);
            reader.parseConfigSettings(copy, p);
        }

        // The ID is set after the copy, so the new profile gets a fresh ID either way. The profile
        // is not put into the list; callers add it with `addProfile`.
        p.profileID = getProfileID();
        return p;
    }

    private static void checkInitialized()
    {
        ChartProfiles profiles = instance;
        // Runs before every read. When the list is empty it adds a default profile, whose ID is 1
        // because the list was empty.
        if ( profiles.Profiles.size() == 0 )
        {
            ChartProfile pf = createDefaultProfile();
            pf.profileName = "Default";
            pf.profileID = getProfileID();

            instance.Profiles.add(pf);
        }
    }

    public static ChartProfile createDefaultProfile()
    {
        ChartProfile pf = new ChartProfile("Default");

        // Each study configuration gets its own random UUID string. Bar, volume underlay,
        // Bollinger, MACD and volume studies are added in that order, and the bar and Bollinger
        // styles are set afterwards.
        BarStudy.Configuration bar   =  new BarStudy.Configuration(UUID.randomUUID().toString());
        VolumeUnderlayStudy.Configuration vol = new VolumeUnderlayStudy.Configuration(UUID.randomUUID().toString());
        BollingerBands.Configuration bollinger = new BollingerBands.Configuration(UUID.randomUUID().toString());
        MACDStudy.Configuration macd = new MACDStudy.Configuration(UUID.randomUUID().toString());
        VolumeStudy.Configuration volStudy = new VolumeStudy.Configuration(UUID.randomUUID().toString());

        pf.addStudy(bar);
        pf.addStudy(vol);
        pf.addStudy(bollinger);
        pf.addStudy(macd);
        pf.addStudy(volStudy);

        bar.BarType       = BarStudy.BarChartType.CandleStick;
        bar.LineThickness = 1;
        bar.RisingColor   = ColorUtil.rgb(0, 128,255);
        bar.FallingColor  = ColorUtil.rgb(255, 0 , 0);

        bollinger.LineColor     = ColorUtil.rgb(0, 192, 0);
        bollinger.LineThickness = 1;

        return pf;
    }

    public static boolean checkName(String name)
    {
        // The comparison is an exact, case-sensitive `equals`. The method returns true only when
        // no profile already has that name.
        boolean unique = true;
        for (ChartProfile p : instance.Profiles)
        {
            if ( p.profileName.equals(name) )
            {
                unique = false;
                break;
            }
        }

        return unique;
    }

    @Override public String configID()
    {
        return "ChartProfiles";
    }
}
