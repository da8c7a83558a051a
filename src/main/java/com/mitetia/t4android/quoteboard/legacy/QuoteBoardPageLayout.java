/*
 * Simple XML container for the row items of one quote board page, stored under a "rows" element
 * list; the empty constructor leaves the list null.
 */
package com.mitetia.t4android.quoteboard.legacy;

import java.util.List;

import org.simpleframework.xml.ElementList;

public class QuoteBoardPageLayout
{
    @ElementList(name = "rows")
    public List<QuoteBoardPage.Item> pagelayout;

    public QuoteBoardPageLayout()
    {
    }

    public QuoteBoardPageLayout(@ElementList(name = "rows") List<QuoteBoardPage.Item> pageLayout)
    {
        this.pagelayout = pageLayout;
    }
}
