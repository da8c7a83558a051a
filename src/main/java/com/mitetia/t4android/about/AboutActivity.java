/*
 * Builds an about screen with two tabs in a TabHost: one shows HTML in a WebView, the other lists
 * system log entries. onLoadLayout sets up the layout, toolbar, tabs and log adapter. The HTML is
 * built only once the T4 service is connected, because it includes the user's contact detail from
 * that service, and it is colored to match the app theme. The log adapter is connected in onStart
 * and disconnected in onStop, so the list follows new entries only while the screen is visible.
 */
package com.mitetia.t4android.about;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;

import androidx.appcompat.widget.Toolbar;

import com.mitetia.datetime.NDateTime;
import com.mitetia.t4android.R;
import com.mitetia.t4android.T4SubActivity;

public class AboutActivity extends T4SubActivity {

    private static final String TAG = "AboutActivity";
    private TabHost mTabHost;
    private WebView mWebView;
    private ListView mSystemLogListView;
    private SystemLogListAdapter mSystemLogAdapter;

    @Override
    protected void onLoadLayout() {
        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mTabHost = findViewById(R.id.about_tabs);
        mWebView = findViewById(R.id.about_content);
        mSystemLogListView = findViewById(R.id.system_log_list_view);

        // setup() has to run before addTab when the TabHost comes from findViewById rather than
        // from a TabActivity.
        mTabHost.setup();

        String tabTag = "About T4";
        TabHost.TabSpec spec = mTabHost.newTabSpec(tabTag);
        spec.setContent(R.id.about_layout);
        spec.setIndicator(tabTag);
        mTabHost.addTab(spec);

        tabTag = "System Log";
        spec = mTabHost.newTabSpec(tabTag);
        spec.setContent(R.id.system_log_layout);
        spec.setIndicator(tabTag);
        mTabHost.addTab(spec);

        // The tab strip is hidden, so the user cannot switch tabs through it; the first tab added,
        // About, is the one shown by default.
        mTabHost.getTabWidget().setVisibility(View.GONE);

        mSystemLogAdapter = new SystemLogListAdapter(this);
        mSystemLogListView.setAdapter(mSystemLogAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Without the service there is no contact detail to show, so the WebView is left
        // unchanged.
        if (mT4Service == null)
            return;

        // getColor gives an ARGB int. Masking drops the alpha byte and %06x zero-pads the rest, so
        // 0xFF1A2B3C becomes "1a2b3c" and then the CSS color "#1a2b3c".
        String color = String.format("%06x", getColor(R.color.backgroundColor) & 0x00ffffff);
        String backgroundColor = String.format("#%s", color);
        color = String.format("%06x", getColor(R.color.textColorPrimary) & 0x00ffffff);
        String foregroundColor = String.format("#%s", color);

        mWebView.setBackgroundColor(getColor(R.color.backgroundColor));

        String style = String.format("{ font-family:helvetica; font-size: 16; background-color: %s; color: %s }", backgroundColor, foregroundColor);

        StringBuilder htmlSrc = new StringBuilder();
        htmlSrc.append("<html><head>");
        htmlSrc.append(String.format("<style type=\"text/css\">body %s", style));
        htmlSrc.append("</style></head><body>");
        htmlSrc.append(mT4Service.host.getUserData().getContactDetail());

        String versionName;

        // A failed lookup is logged and the placeholder is used instead, so the rest of the page
        // is still built.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        }
        catch (Exception ex) {
            Log.e(TAG, "onServiceConnected(), Error getting manifest version name.", ex);
            versionName = "<Error>";
        }

        htmlSrc.append("<br>");
        htmlSrc.append("<p>").append(getString(R.string.version_label)).append(" ").append(versionName).append("</p>");
        htmlSrc.append("<br>");
        htmlSrc.append("<p>").append(getString(R.string.t4_copyright_detail).replace("{year}", Integer.toString(NDateTime.now().getYear()))).append("</p>");
        htmlSrc.append("<br>");
        htmlSrc.append("<p>").append(getString(R.string.t4_patent_detail)).append("</p>");
        htmlSrc.append("</body></html>");

        // Base64 lets loadData take the markup as is, without percent-escaping characters such as
        // the '#' in the color values.
        String html = Base64.encodeToString(htmlSrc.toString().getBytes(), Base64.NO_PADDING);

        mWebView.loadData(html, "text/html", "base64");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Relies on onLoadLayout having already created the adapter.
        mSystemLogAdapter.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        mSystemLogAdapter.disconnect();
    }

    @Override
    protected String getTag() {
        return "T4SubActivity" + "." + TAG;
    }
}
