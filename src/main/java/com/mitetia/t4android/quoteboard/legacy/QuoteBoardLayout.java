/*
 * Simple XML container for a list of quote board pages stored under a "pages" element list; the
 * annotated constructor lets the reader pass the list in.
 */
package com.mitetia.t4android.quoteboard.legacy;

import java.util.List;

import org.simpleframework.xml.ElementList;

public class QuoteBoardLayout
{
    @ElementList(name = "pages")
    public List<QuoteBoardPage> layout;

    public QuoteBoardLayout()
    {
    }

    public QuoteBoardLayout(@ElementList(name = "pages") List<QuoteBoardPage> pages)
    {
        this.layout = pages;
    }
}
