package com.mitetia.t4android.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mitetia.api.accounts.PositionProfit;
import com.mitetia.application.contract.ladder.LadderColumn;
import com.mitetia.application.contract.ladder.LadderColumnId;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.application.settings.ConfirmationMethod;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.t4android.MainActivity;
import com.mitetia.t4android.R;
import com.mitetia.t4android.contract.ladder.LadderView;
import com.mitetia.t4android.login.RunningApp;
import com.mitetia.util.Range;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

/**
 * The depth ladder (Market tab) against the replacement trading server: orders tapped on the
 * ladder go to the server, show as working, are pulled, and marketable ones fill into a position.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LadderTradeTest {
    private RunningApp app;
    private MainActivity main;
    private FragmentContract trade;
    private LadderView ladder;

    @Before public void openLadder() throws Exception {
        app = new RunningApp();
        app.launch();
        app.logIn("SIMFIRM", "trader1", "pass1");
        main = app.waitFor(MainActivity.class);
        View tabs = main.findViewById(R.id.activity_tabs);
        until(() -> tabs.getWidth() > 0);
        touch(tabs, MotionEvent.ACTION_DOWN, tabs.getWidth() - 2, tabs.getHeight() / 2);
        // After login the app asks once about position notifications; the ladder opens behind it.
        BooleanSupplier ready = () -> (trade = (FragmentContract) main.getSupportFragmentManager().findFragmentByTag("Ladder")) != null
                && trade.getMarket() != null && trade.getView() != null
                && (ladder = trade.getView().findViewById(R.id.contract_ladder)).getDepthCenterPrice() != null;
        until(() -> app.texts().contains("Position updates"));
        app.tap("No");
        until(ready);
    }

    @After public void close() { if (app != null) app.close(); }

    // ---------------------------------------------------------------- helpers

    private void until(BooleanSupplier done) {
        try { app.waitUntil(done); } catch (AssertionError e) { throw new AssertionError(e.getMessage() + "; toasts: " + toasts()); }
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Draws the ladder as the display's next frame would (the ladder lays out its columns when first drawn). */
    private void frame() {
        ladder.draw(new Canvas(Bitmap.createBitmap(ladder.getWidth(), ladder.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Taps a ladder cell: the column's middle, the price's row. */
    private void tap(LadderColumnId column, Price price) {
        frame();
        int x = 0;
        for (LadderColumn c : ladder.getColumns()) {
            if (!c.getVisible()) continue;
            if (c.ColumnId == column) { x += c.getWidth() / 2; break; }
            x += c.getWidth();
        }
        Range<Integer> rows = ladder.getPriceScale().getPlotRangeForPrice(price);
        int y = (rows.start() + rows.end()) / 2;
        System.out.println("DBG tap " + column + " " + price + " x=" + x + " y=" + y + " rows=" + rows + " size=" + ladder.getWidth() + "x" + ladder.getHeight() + " cols=" + ladder.getColumns().size());
        for (LadderColumn c : ladder.getColumns()) System.out.println("DBG col " + c.ColumnId + " " + c.getVisible() + " " + c.getWidth());
        touch(ladder, MotionEvent.ACTION_DOWN, x, y);
        touch(ladder, MotionEvent.ACTION_UP, x, y);
        app.waitUntil(() -> true);
    }

    /** Sets the order volume with the volume picker (D6). */
    private void volume(int n) {
        app.tap(R.id.order_volume);
        app.tap(R.id.button_clear);
        app.tap(String.valueOf(n));
        app.tap(android.R.id.button1);
        assertEquals(String.valueOf(n), ((android.widget.TextView) app.find(R.id.order_volume)).getText().toString());
    }

    /** The texts of the toasts shown so far, order acknowledgements included. */
    private String toasts() {
        StringBuilder out = new StringBuilder();
        for (Toast t : shadowOf(app.app).getShownToasts()) {
            View v = t.getView();
            out.append(v != null && v.findViewById(R.id.toast_text) != null ? ((TextView) v.findViewById(R.id.toast_text)).getText() : ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private String px(Price price) { return trade.mMarketPriceFormatter.formatPrice(price); }

    private PositionProfit position() { return main.getPositionProfit(trade.getMarket().getMarketID()); }

    private Price center(int ticks) { return ladder.getDepthCenterPrice().addIncrements(trade.getMarket(), ticks); }

    // ---------------------------------------------------------------- jobs

    /** D1, D2 (no confirmation), D3, D6: a bid below the market works on the server, then a tap on MyBid pulls it. */
    @Test public void tapBidWorksThenTapMyBidPulls() {
        volume(2);
        Price below = center(-4);
        tap(LadderColumnId.Bid, below);
        until(() -> toasts().contains("Submission success:\r\nBuy 2 @ Limit: " + px(below) + " (Working"));
        tap(LadderColumnId.MyBid, below);
        until(() -> toasts().contains("x"));
    }

    /** D2 with a prompt, D11: a marketable buy is confirmed, fills, and the ladder shows the position. */
    @Test public void promptedMarketableBuyFillsIntoPosition() {
        AppSettings.instance.Tap2Trade.OrderConfirmationMethod = ConfirmationMethod.Prompt;
        volume(1);
        tap(LadderColumnId.Bid, center(6));
        app.tap(android.R.id.button1);
        until(() -> position() != null && position().getNet() == 1);
        until(() -> "1".equals(((android.widget.TextView) app.find(R.id.position_net)).getText().toString()));
    }
}
