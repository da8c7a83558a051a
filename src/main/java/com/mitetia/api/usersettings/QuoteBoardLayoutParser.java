/*
 * Restores the shared QuoteBoardLayout from a <QuoteBoardLayout> element. When the restored layout
 * says no automatic page has been added yet, it appends one with a localized default name that
 * shows all positions, then marks the layout as having it.
 */
package com.mitetia.api.usersettings;

import com.mitetia.Resource;
import com.mitetia.application.accountboard.PositionFilter;
import com.mitetia.application.quoteboard.settings.QuoteBoardLayout;
import com.mitetia.application.quoteboard.settings.QuoteBoardPage;
import com.mitetia.application.quoteboard.settings.QuoteBoardPageType;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class QuoteBoardLayoutParser implements ISettingsParser {
    @Override
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "QuoteBoardLayout");

        QuoteBoardLayout.restoreFromXML(parser);

        // If we have not introduced a copy of the QuoteBoard Automatic Page yet, do so now, with some default settings.
        if (!QuoteBoardLayout.instance.AutoPageIntroduced) {
            QuoteBoardPage autoPage = new QuoteBoardPage();
            autoPage.PageName = Resource.localizeString("quoteboard_page_auto_page_default_name");
            autoPage.PageType = QuoteBoardPageType.Automatic;
            autoPage.AutoPagePositionFilter = PositionFilter.All;
            QuoteBoardLayout.addPage(autoPage);

            // Later checks of this flag see the automatic page as already added, so the block
            // above does not add another while it stays true.
            QuoteBoardLayout.instance.AutoPageIntroduced = true;
        }
    }
}
