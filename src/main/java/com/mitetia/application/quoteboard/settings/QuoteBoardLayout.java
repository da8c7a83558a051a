/*
 * Holds the application's single quote-board layout, an ordered list of pages plus a flag, which
 * is loaded from and saved to XML through the configuration reader and serializer. The static
 * instance is created when the class loads, and a static block adds a Default page if the list is
 * empty. getPage repeats that check, so its fallback to index 0 has a page to return. Static
 * methods add, remove, move and create pages on that instance, and addPage, removePage(page) and
 * pageUpdated notify every registered handler. New page IDs are derived from the highest existing
 * ID.
 */
package com.mitetia.application.quoteboard.settings;

import com.mitetia.Log;
import com.mitetia.application.ConfigContext;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.configuration.IncludeConfigs;
import com.mitetia.application.configuration.PropertyConfig;
import com.mitetia.application.configuration.serialization.ConfigReader;
import com.mitetia.application.configuration.serialization.ConfigSerializer;
import com.mitetia.application.configuration.serialization.XmlSerializerDelayedWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class QuoteBoardLayout extends Configurable {
    /**
     * Created before the static block runs, so checkInitialized there already has a list to fill.
     */
    public static final QuoteBoardLayout instance = new QuoteBoardLayout();
    private static final String TAG = "QuoteBoardLayout";
    public static final String STATE_CURRENT_PAGE_ID = "quoteboard.currentpage";

    @PropertyConfig(name = "quoteboard_auto_page_introduced", idx=0, description = "empty")
    public boolean AutoPageIntroduced = false;

    @IncludeConfigs(as = "Page", idx = 0)
    public List<QuoteBoardPage> Pages= new ArrayList<>();


    /**
     * A copy-on-write list lets onConfigurationChanged iterate over a snapshot while handlers
     * register or unregister from inside a callback.
     */
    private static List<ConfigurationChangedHandler> configChangedHandlers = new CopyOnWriteArrayList<>();

    static {
        checkInitialized();
    }

    public int getIndexOfPageID(int pageID){
        // Unknown IDs map to index 0, the same fallback that getPage uses.
        int defaultIdx = 0;
        for (int idx = 0; idx < Pages.size(); idx++){
            if (Pages.get(idx).PageID == pageID){
                return idx;
            }
        }

        return defaultIdx;
    }

    public static void registerForConfigurationChanges(ConfigurationChangedHandler cch){
        // The contains check keeps a handler from being registered, and so notified, twice.
        if (!configChangedHandlers.contains(cch)){
            configChangedHandlers.add(cch);
        }
    }

    public static void unregisterForConfigurationChanges(ConfigurationChangedHandler cch){
        if (configChangedHandlers.contains(cch)){
            configChangedHandlers.remove(cch);
        }
    }

    private static void onConfigurationChanged(){
        for (ConfigurationChangedHandler handler : configChangedHandlers){
            // Each handler gets its own try, so a failing handler is logged and the remaining
            // handlers are still called.
            try {
                handler.onConfigurationChanged(false);
            } catch (Exception e) {
                Log.e(TAG, "onConfigurationChanged(), Error.", e);
            }
        }
    }

    //
    // Persistent storage functions
    //
    @Override
    public String configurableName() {
        return "Quote Board Layout";
    }

    @Override
    public String configID() {
        return "QuoteBoardLayout";
    }



    public static void restoreFromXML(XmlPullParser xpp) throws IOException, XmlPullParserException {
        // The current element must be a start tag named after configID, the same root name that
        // saveToXML writes.
        xpp.require(XmlPullParser.START_TAG, null, instance.configID());
        ConfigReader reader = new ConfigReader(ConfigContext.Default);
        // Existing pages are cleared before parsing so the XML replaces the list instead of adding
        // to it; XML with no pages leaves the list empty until the next checkInitialized.
        instance.Pages.clear();
        reader.parseConfigSettings(xpp, instance);
    }
    
    public static void saveToXML(XmlSerializerDelayedWrapper xs){
        if (instance == null){ 
            return;
        }

        ConfigSerializer serializer = new ConfigSerializer(ConfigContext.Default);
        serializer.serializeConfigSettings(xs, instance, "QuoteBoardLayout", false);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////

    public static QuoteBoardPage getPage(long pageID){
        // Guarantees that index 0 exists for the fallback below.
        checkInitialized();
        QuoteBoardPage page = null;
        for (QuoteBoardPage p : instance.Pages) {
            if (p.PageID == pageID){
                page = p;
                break;
            }
        }
        if (page == null){
            Log.e(TAG, "getPage(), page ID '" + pageID + "' does not exist. Returning default page instead.");
            page = instance.Pages.get(0); //only show the default page if the id is invalid.
        }

        return page;
    }

    public static void pageUpdated(QuoteBoardPage page){
        onConfigurationChanged();
    }

    private static int getUniquePageID(){
        // return the the next highest numeric ID.
        int nextID = 0;
        // Example: IDs 0, 3 and 7 give 8. An empty list, or one holding only unassigned -1 IDs,
        // gives 1, because nextID starts at 0.
        for (QuoteBoardPage p: instance.Pages){
            nextID = Math.max(nextID, p.PageID);
        }

        // check if we exceed the maximum of a signed int. If not, return the nextID.
        if (nextID < Integer.MAX_VALUE){
            return nextID + 1;
        }

        // if we exceed the max, fall back to ID 0, waiting until it is free.
        while(true){
            boolean unique = true;
            for (QuoteBoardPage p: instance.Pages){
                if (p.PageID == 0){
                    unique = false;
                    break;
                }
            }

            if (unique) {
                return 0;
            }
        }
    }

    public static void checkInitialized(){
        // Also sets the name Default, which createDefaultPage already assigns.
        if (instance.Pages.size() == 0){
            QuoteBoardPage defaultPage = createDefaultPage();
            defaultPage.PageName = "Default";
            instance.Pages.add(defaultPage);
        }
    }

    public static void addPage(QuoteBoardPage page){
        for (QuoteBoardPage p : instance.Pages){
            if (p == page){
                Log.e(TAG, "addPage(), Page already exists.");
            }
        }

        // add page
        if (page.PageID < 0){
            // Only pages whose PageID is below zero get a new ID here (new pages start at -1); an
            // existing ID is kept as it is.
            page.PageID = getUniquePageID();
        }

        instance.Pages.add(page);
        onConfigurationChanged();
    }

    public static void removePage(QuoteBoardPage page){
        if (instance == null){
            return;
        }
        // Removal is by the list position of the given object, and a page that is not in the list
        // is skipped, but handlers are still notified.
        int idx = instance.Pages.indexOf(page);
        if (idx >= 0){
            instance.Pages.remove(idx);
        }
        onConfigurationChanged();
    }

    public static void removePage(int tag){
        if (instance == null){
            return;
        }

        if (tag >= 0){
            // Removes by list index, not by PageID; a negative index is ignored.
            instance.Pages.remove(tag);
        }
    }

    public static void movePage(int currentIdx, int newIdx){
        QuoteBoardLayout layout = instance;
        // newIdx counts positions after the removal: with [A, B, C], movePage(0, 2) removes A to
        // get [B, C] and inserts it at 2, giving [B, C, A].
        QuoteBoardPage page = layout.Pages.remove(currentIdx);
        layout.Pages.add(newIdx, page);
    }

    public static QuoteBoardPage createNewPage(QuoteBoardPage copy){

        String pageName = "";
        int suffix = 1;
        // Tries New Page, then New Page (2), New Page (3) and so on, and an empty name means the
        // last candidate collided. Example: if New Page and New Page (2) both exist, the result is
        // New Page (3).
        while(pageName.isEmpty()){
            pageName = "New Page";
            if (suffix > 1){
                pageName ="New Page (" + suffix + ")";
            }
            for (QuoteBoardPage p : instance.Pages){
                if (p.PageName.equals(pageName)){
                    suffix++;
                    pageName = "";
                    break;
                }
            }
        }
        // we found a page name that doesn't exist (yet)

        QuoteBoardPage pg = new QuoteBoardPage();
        pg.PageName = pageName;

        if (copy != null){
            // The copy is made by writing the source page to an XML string under a Page element
            // and parsing that string back into the new page.
            ConfigSerializer serializer = new ConfigSerializer(ConfigContext.Default);
            String xml = serializer.serializeConfigSettings(copy, "Page");

            ConfigReader reader = new ConfigReader(ConfigContext.Default);
            reader.parseConfigSettings(xml, pg);
        }

        // The ID is assigned after the copy, so the new page never keeps the source page's ID.
        pg.PageID = getUniquePageID();

        return pg;
    }

    public static boolean checkName(String pageName){
        // Names are compared exactly, case included, and a result of true means the name is free.
        for (QuoteBoardPage page : instance.Pages){
            if (page.PageName.equals(pageName)){
                return false;
            }
        }
        // no page with the specified name exists.
        return true;
    }

    public static QuoteBoardPage createDefaultPage() {
        // Each entry gets only a description, an exchange ID and a contract ID, and MarketID keeps
        // its empty default.
        QuoteBoardPage page = new QuoteBoardPage();
        page.PageName = "Default";
        QuoteBoardPage.PageEntry entry;

        entry = new QuoteBoardPage.PageEntry();
        entry.ContractDescription = "Corn";
        entry.ExchangeID = "CME_C";
        entry.ContractID = "ZC";
        page.Entries.add(entry);


        entry = new QuoteBoardPage.PageEntry();
        entry.ContractDescription = "E-mini Dow";
        entry.ExchangeID = "CME_E";
        entry.ContractID = "YM";
        page.Entries.add(entry);

        entry = new QuoteBoardPage.PageEntry();
        entry.ContractDescription = "10yr Note";
        entry.ExchangeID = "CME_F";
        entry.ContractID = "ZN";
        page.Entries.add(entry);

        entry = new QuoteBoardPage.PageEntry();
        entry.ContractDescription = "Euro FX";
        entry.ExchangeID = "CME_Fo";
        entry.ContractID = "6E";
        page.Entries.add(entry);

        entry = new QuoteBoardPage.PageEntry();
        entry.ContractDescription = "Crude Oil";
        entry.ExchangeID = "CME_NY";
        entry.ContractID = "CL";
        page.Entries.add(entry);

        return page;
    }
}
