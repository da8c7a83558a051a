/*
 * Keeps one QuoteBoardItem per entry of the page held by the base adapter, and serves count and
 * items from that list. update rebuilds the list in page order, reusing an existing item when its
 * PageEntry is the same object and creating a new item otherwise.
 */
package com.mitetia.t4android.quoteboard;

import com.mitetia.application.quoteboard.QuoteBoardItem;
import com.mitetia.application.quoteboard.settings.QuoteBoardPage;

import java.util.ArrayList;
import java.util.List;

public class QuoteBoardEntriesListAdapter extends QuoteBoardListAdapter {
	private static final String TAG = "QuoteBoardEntriesListAdapter";

	private ArrayList<QuoteBoardItem> mItems = new ArrayList<QuoteBoardItem>();

	public QuoteBoardEntriesListAdapter(QuoteBoardPage page, MarketDataAccess mdAccess) {
		super(page, mdAccess);
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	/**
	 * Matching is by reference; removing the matched item by index lets each old item be reused
	 * once, and items of removed entries are dropped.
	 */
	@Override
	public void update() {
		List<QuoteBoardItem> oldList = mItems;
		mItems = new ArrayList<QuoteBoardItem>();

		for (QuoteBoardPage.PageEntry pe : getPage().Entries) {
			Integer qbi = null;
			for (int i = 0; i < oldList.size(); i++) {
				QuoteBoardItem qbItem = oldList.get(i);
				if (pe == qbItem.PageEntry) {
					qbi = i;
					break;
				}
			}
			if (qbi != null) {
				mItems.add(oldList.get(qbi));
				oldList.remove(qbi.intValue());
			} else {
				mItems.add(new QuoteBoardItem(pe));
			}
		}

		notifyDataSetChanged();
	}
}
