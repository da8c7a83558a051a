/*
 * Holds the trading ladder's display settings and converts them to and from an XML string: a price
 * display mode, gradient directions for five columns, and a column order. The column list starts
 * empty, and whichever public method touches it first fills it with an eight-column default.
 * toConfigString writes each setting as a child element of a ladderProperties root.
 * fromConfigString reads that same layout back, matching tag names without regard to case. Both
 * conversions log failures instead of throwing, so a caller may get partial XML or partly updated
 * fields.
 */
package com.mitetia.application.contract.ladder;

import com.mitetia.Log;
import com.mitetia.api.usersettings.ContextSettingsParser;
import com.mitetia.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/// <summary>
/// Config options for the Trading Ladder.
/// </summary>
public class LadderProperties
{
    private static final String TAG = "LadderProperties";

    /**
     * Callers read and assign these public fields directly; each default stands until
     * fromConfigString meets the matching tag.
     */
    public LadderPriceDisplayMode PriceDisplay = LadderPriceDisplayMode.Price;
    public GradientDirection BidColumnGradientDirection = GradientDirection.RightToLeft;
    public GradientDirection OfferColumnGradientDirection = GradientDirection.LefToRight;
    public GradientDirection TotalColumnGradientDirection = GradientDirection.LefToRight;
    public GradientDirection TradeColumnGradientDirection = GradientDirection.LefToRight;
    public GradientDirection HistoryColumnGradientDirection = GradientDirection.LefToRight;

    /**
     * An empty list means the defaults have not been loaded yet, which is why every public method
     * checks its size before using it.
     */
    private List<LadderColumnId> ColumnOrder = new ArrayList<LadderColumnId>();

    /**
     * Appends the default order only when the list is empty, so a later call cannot undo a custom
     * order.
     */
    private void initColumns() {
        if (ColumnOrder.size() == 0) {
            ColumnOrder.add(LadderColumnId.Total);
            ColumnOrder.add(LadderColumnId.History);
            ColumnOrder.add(LadderColumnId.Trade);
            ColumnOrder.add(LadderColumnId.MyBid);
            ColumnOrder.add(LadderColumnId.Bid);
            ColumnOrder.add(LadderColumnId.Price);
            ColumnOrder.add(LadderColumnId.Offer);
            ColumnOrder.add(LadderColumnId.MyOffer);
        }
    }

    /**
     * Returns the live list, not a copy, so a later setColumnOrder or fromConfigString call
     * changes what an earlier caller iterates.
     */
    public Iterable<LadderColumnId> getColumnOrder() {
        if (ColumnOrder.size() == 0) {
            initColumns();
        }
        return ColumnOrder;
    }

    /**
     * Moves each listed column to index n, so the given columns lead in the given order and the
     * rest keep their relative order behind them. Example: from the default order, [Price, Bid]
     * first puts Price at 0 and then Bid at 1, giving Price, Bid, Total, History, Trade, MyBid,
     * Offer, MyOffer.
     */
    public void setColumnOrder(List<LadderColumnId> newList) {
        if (ColumnOrder.size() == 0) {
            initColumns();
        }
        for (int n = 0; n < newList.size(); n++) {
            LadderColumnId columnId = newList.get(n);
            while(ColumnOrder.remove(columnId));
            // The loop above removed every copy, so each column is held once; a column repeated in
            // newList ends at the index of its last occurrence.
            ColumnOrder.add(n, columnId);
        }
    }


    /*
    Serialize to string (XML) helper funcs
     */
    public String toConfigString() {
        // Filling defaults first means a never-configured instance still writes all eight columns.
        if (ColumnOrder.size() == 0) {
            initColumns();
        }

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);

            // With no namespace the elements carry no prefix, matching the empty namespace that
            // fromConfigString requires on the root.
            final String namespace = "";
            serializer.startTag(namespace, "ladderProperties");

            serializer.startTag(namespace, "PriceDisplay");
            // Enum values are written as text that fromConfigString reads back with valueOf, so
            // the text must equal a constant name.
            serializer.text(PriceDisplay.toString());
            serializer.endTag(namespace, "PriceDisplay");

            serializer.startTag(namespace, "BidColumnGradientDirection");
            serializer.text(BidColumnGradientDirection.toString());
            serializer.endTag(namespace, "BidColumnGradientDirection");

            serializer.startTag(namespace, "OfferColumnGradientDirection");
            serializer.text(OfferColumnGradientDirection.toString());
            serializer.endTag(namespace, "OfferColumnGradientDirection");

            serializer.startTag(namespace, "TotalColumnGradientDirection");
            serializer.text(TotalColumnGradientDirection.toString());
            serializer.endTag(namespace, "TotalColumnGradientDirection");

            serializer.startTag(namespace, "TradeColumnGradientDirection");
            serializer.text(TradeColumnGradientDirection.toString());
            serializer.endTag(namespace, "TradeColumnGradientDirection");

            serializer.startTag(namespace, "HistoryColumnGradientDirection");
            serializer.text(HistoryColumnGradientDirection.toString());
            serializer.endTag(namespace, "HistoryColumnGradientDirection");


            serializer.startTag(namespace, "ColumnOrder");
            // fromConfigString ignores this attribute and reads only the child ladderColumnID
            // elements.
            serializer.attribute(namespace, "class", "java.util.ArrayList");
            for (LadderColumnId columnId: ColumnOrder) {
                serializer.startTag(namespace, "ladderColumnID");
                serializer.text(columnId.toString());
                serializer.endTag(namespace, "ladderColumnID");
            }
            serializer.endTag(namespace, "ColumnOrder");

            serializer.endTag(namespace, "ladderProperties");

            serializer.endDocument();

        } catch (Exception ex) {
            // The writer is still returned after a failure, holding whatever had been written,
            // which can be an unfinished document.
            Log.e(TAG, "toConfigString(), Error.", ex);
        }

        return writer.toString();
    }


    /*
    Parse from config string (XML).
     */
    public void fromConfigString(String config) {
        // Defaults are loaded before parsing so that a ColumnOrder element listing only some
        // columns still yields a full order.
        if (ColumnOrder.size() == 0) {
            initColumns();
        }

        // Null or empty input leaves every setting unchanged.
        if (config != null && !config.isEmpty()) {
            // Read the config string and update the ladder properties.
            try {
                ByteArrayInputStream in = new ByteArrayInputStream(config.getBytes("UTF8"));

                try
                {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    // A null encoding lets the parser take the encoding from the input itself.
                    parser.setInput(in, null);
                    // nextTag skips the declaration and whitespace to reach the root; require
                    // throws if the root is not ladderProperties, ending the parse before any
                    // field changes.
                    parser.nextTag();

                    parser.require(XmlPullParser.START_TAG, "", "ladderProperties");
                    // Each branch below must consume its element through the element's end tag,
                    // which readText and skip do, so the END_TAG that stops this loop is the
                    // root's.
                    while (parser.next() != XmlPullParser.END_TAG)
                    {
                        if (parser.getEventType() != XmlPullParser.START_TAG)
                        {
                            continue;
                        }

                        String name = parser.getName();
                        // An unknown enum name makes valueOf throw; the generic handler below
                        // catches it and parsing stops, leaving earlier tags applied and later
                        // ones unread.
                        if (name.equalsIgnoreCase("PriceDisplay"))
                            PriceDisplay = LadderPriceDisplayMode.valueOf(readText(parser));
                        else if (name.equalsIgnoreCase("BidColumnGradientDirection"))
                            BidColumnGradientDirection = GradientDirection.valueOf(readText(parser));
                        else if (name.equalsIgnoreCase("OfferColumnGradientDirection"))
                            OfferColumnGradientDirection = GradientDirection.valueOf(readText(parser));
                        else if (name.equalsIgnoreCase("TotalColumnGradientDirection"))
                            TotalColumnGradientDirection = GradientDirection.valueOf(readText(parser));
                        else if (name.equalsIgnoreCase("TradeColumnGradientDirection"))
                            TradeColumnGradientDirection = GradientDirection.valueOf(readText(parser));
                        else if (name.equalsIgnoreCase("HistoryColumnGradientDirection"))
                            HistoryColumnGradientDirection = GradientDirection.valueOf(readText(parser));
                        else if (name.equalsIgnoreCase("ColumnOrder")) {
                            // Collect the listed columns, then move them to the front in that order.
                            List<LadderColumnId> newList = new ArrayList<>();
                            // Stops at ColumnOrder's own end tag; any child other than
                            // ladderColumnID is skipped.
                            while (parser.next() != XmlPullParser.END_TAG) {
                                if (parser.getEventType() != XmlPullParser.START_TAG) {
                                    continue;
                                }

                                String colname = parser.getName();
                                if (colname.equalsIgnoreCase("ladderColumnID")) {
                                    newList.add(LadderColumnId.valueOf(readText(parser)));
                                } else {
                                    ContextSettingsParser.skip(parser);
                                }
                            }
                            // Listed columns take indexes 0 onward in file order, the same
                            // move-to-front reorder as setColumnOrder.
                            for (int n = 0; n < newList.size(); n++) {
                                LadderColumnId columnId = newList.get(n);
                                ColumnOrder.remove(columnId);
                                ColumnOrder.add(n, columnId);
                            }
                        }
                        else {
                            // Unknown elements are logged and skipped so extra settings do not
                            // stop the parse.
                            Log.e(TAG,"Unexpected config tag: '" + name + "'");
                            ContextSettingsParser.skip(parser);
                        }
                    }

                }
                catch (XmlPullParserException ex)
                {
                    // Malformed XML ends parsing here; fields assigned before the error keep their
                    // new values.
                    Log.e(TAG, "parseConfigSettings(), Parser error.", ex);
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "parseConfigSettings(), Error.", ex);
                }

            } catch (UnsupportedEncodingException ex) {
                Log.e(TAG, "parseConfigSettings(), Encoding error.", ex);
            }
        }
    }


    /**
     * Advances one event past a start tag. For text it returns that text and moves to the
     * element's end tag. Otherwise it returns an empty string, so an empty PriceDisplay element
     * yields an empty string and the parser rests on its end tag.
     */
    public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String result = "";
        int next = parser.next();
        if (next == XmlPullParser.TEXT)
        {
            result = parser.getText();
            parser.nextTag();
        }
        else if (next == XmlPullParser.CDSECT)
        {
            result = parser.getText();
        }
        return result;
    }
}
