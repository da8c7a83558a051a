package com.mitetia.t4android.quoteboard;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mitetia.application.quoteboard.settings.QuoteBoardLayout;
import com.mitetia.application.quoteboard.settings.QuoteBoardPage;
import com.mitetia.t4android.quoteboard.pages.FragmentChartPage;
import com.mitetia.t4android.quoteboard.pages.FragmentQuoteBoardPage;

public class QuoteBoardPagerAdapter extends SmartFragmentStatePagerAdapter {
    
    /**
     * Every created fragment gets a new, increasing id, and ids are never reused. A page recreated
     * after destruction therefore gets a different group id.
     */
    private int mNextContextGroupId = 1;
   
    public QuoteBoardPagerAdapter(FragmentManager fm) {
       super(fm);

       // check that the quote board configuration has been initialized
       QuoteBoardLayout.checkInitialized();
    }
    
    @Override
    public Fragment getItem(int pos) {
        
    	// fragments are cached by the framework so this does not reload the fragment every time
        QuoteBoardPage page = QuoteBoardLayout.instance.Pages.get(pos);
        
        // CondensedQuotes and every other layout both produce a quote board page. Only
        // CondensedCharts gets a chart page.
        if (page.Layout == QuoteBoardPage.PageLayout.CondensedCharts) {
        	return FragmentChartPage.newInstance(page.PageID, mNextContextGroupId++);
        }
        else if (page.Layout == QuoteBoardPage.PageLayout.CondensedQuotes) {
        	return FragmentQuoteBoardPage.newInstance(page.PageID, mNextContextGroupId++);
        }
        else {
        	return FragmentQuoteBoardPage.newInstance(page.PageID, mNextContextGroupId++);
        }
    }
    
     
    // Returns the number of defined pages
    @Override
    public int getCount() {
        // The count is read live from the layout, so page edits show only after
        // notifyDataSetChanged.
        return QuoteBoardLayout.instance.Pages.size();
    }

    // Returns the page title for the top indicator
    @Override
    public CharSequence getPageTitle(int position) {
        return QuoteBoardLayout.instance.Pages.get(position).PageName;
    }
}
