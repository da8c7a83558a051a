/*
 * Shows a data grid of simulated daily price bars (date, time, open, high, low, close, volume)
 * that keeps changing while the activity is visible. onCreate registers seven columns on the
 * nested adapter, attaches the adapter to the grid and starts it. The adapter's background thread
 * only picks random actions and posts them through a Handler, so the row list itself is only
 * changed by those posted runnables. onStop halts the thread and onRestart launches a new one,
 * while the rows built so far stay in the adapter.
 */
package com.mitetia.t4android.datagrid;

import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mitetia.datetime.NDateTime;
import com.mitetia.t4android.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GridTestActivity extends AppCompatActivity {
    private static final String TAG = "GridTestActivity";

    DataGridView mGrid;

    ChartDataGridAdapter adapter = new ChartDataGridAdapter(5000);

    public GridTestActivity() {
    }

    /**
     * Describes the grid columns: dataIndex is the position of the value in each adapter row
     * array, and also the column index that getCellValue and getCellText receive.
     */
    public enum ChartData {
        TradeDate("tradeDate", "Trade Date", 0),
        Time("Time", "Time", 1),
        Open("Open", "Open", 2),
        High("High", "High", 3),
        Low("Low", "Low", 4),
        Close("Close", "Close", 5),
        Volume("Volume", "Volume", 6);

        public final String colID;
        public final String caption;
        public final int    dataIndex;

        ChartData(String colID, String caption, int dataIndex) {
            this.colID = colID;
            this.caption = caption;
            this.dataIndex = dataIndex;
        }

        /**
         * Filled by the static block below, which runs after every constant exists, so each colID
         * maps to its constant.
         */
        private static Map<String, ChartData> map = new HashMap<>();

        static {
            for (ChartData value : ChartData.values()) {
                map.put(value.colID, value);
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_gridtest);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        mGrid = (DataGridView)findViewById(R.id.dataGridView1);
        if (mGrid != null) {

            GridColumn col;

            col = new GridColumn(ChartData.TradeDate.colID, ChartData.TradeDate.caption, ChartData.TradeDate.dataIndex);
            // Hidden by default.
            col.setVisible(false);
            // Column widths are given in dp and converted to pixels for the current screen
            // density, so they look the same on any display.
            col.setWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics()));
            adapter.addColumn(col);

            col = new GridColumn(ChartData.Time.colID, ChartData.Time.caption, ChartData.Time.dataIndex);
            col.setWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics()));
            adapter.addColumn(col);

            col = new GridColumn(ChartData.Open.colID, ChartData.Open.caption, ChartData.Open.dataIndex);
            col.setWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
            adapter.addColumn(col);

            col = new GridColumn(ChartData.High.colID, ChartData.High.caption, ChartData.High.dataIndex);
            col.setWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
            adapter.addColumn(col);

            col = new GridColumn(ChartData.Low.colID, ChartData.Low.caption, ChartData.Low.dataIndex);
            col.setWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
            adapter.addColumn(col);

            col = new GridColumn(ChartData.Close.colID, ChartData.Close.caption, ChartData.Close.dataIndex);
            col.setWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
            adapter.addColumn(col);

            col = new GridColumn(ChartData.Volume.colID, ChartData.Volume.caption, ChartData.Volume.dataIndex);
            col.setWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
            adapter.addColumn(col);

        }

        // Columns must be added before the adapter is attached, and start() follows so the first
        // update is posted after the grid is bound.
        mGrid.setDataGridAdapter(adapter);

        adapter.start();

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (adapter != null) {
            adapter.stop();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (adapter != null) {
            // Needed because onStop ended the previous worker thread, and a Thread cannot be
            // started twice.
            adapter.start();
        }
    }

    private static class ChartDataGridAdapter extends DataGridAdapter {

        private List<Object[]> mData = new ArrayList<>();

        /**
         * Volatile so the worker thread sees stop() clearing the flag without further
         * synchronization.
         */
        private volatile boolean run = true;

        private Thread mThread;

        /**
         * Created while the activity's fields are set up, so it uses the main thread's looper and
         * posted actions change mData on the UI thread.
         */
        private Handler mHandler = new Handler();

        /**
         * Field initializers, including random and mData declared further down, run before this
         * body, so the first row can be built here; the grid therefore never starts out empty.
         */
        public ChartDataGridAdapter(int initialSize) {
            newDataPoint();
        }

        Runnable mUpdateAction = new Runnable() {
            @Override
            public void run() {
                updateDataPoint();
            }
        };

        Runnable mNewAction = new Runnable() {
            @Override
            public void run() {
                newDataPoint();
            }
        };

        /**
         * Each call creates a fresh thread whose loop counter starts again at zero.
         */
        public void start() {
            run = true;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    updateDataSet();
                }
            });
            mThread = thread;
            thread.start();
        }

        public void stop() {
            run = false;
            if (mThread != null) {
                // Interrupting wakes the worker from its 100 ms sleep so it exits at once instead
                // of after its next post.
                mThread.interrupt();
            }
        }

        Random random = new Random();

        /**
         * Every 100 ms draws 0 to 19: a 0 (1 in 20) appends a row, 1 to 11 (11 in 20) updates the
         * newest row, and 12 to 19 do nothing. Only appended rows count, so the loop ends after
         * 500 new rows or when stopped.
         */
        private void updateDataSet() {
            int changes = 0;
            while (run && changes < 500) {
                int command = random.nextInt(20);
                if (command == 0) {
                    mHandler.post(mNewAction);
                    changes++;
                } else if (command < 12) {
                    mHandler.post(mUpdateAction);
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        /**
         * Changes the newest row in place, like a bar still trading: close moves by at most 5 and
         * high or low stretch to cover it. Example: high 1005, low 1000, close 1003 and a change
         * of -4 give close 999 and low 999, with high unchanged.
         */
        private void updateDataPoint() {
            if (mData.size() == 0) {
                newDataPoint();
            } else {
                // Get previous data - need to take last open and close prices.
                int changeClose = this.random.nextInt(11) - 5;                      // between -5 and 5
                int changeVolume = this.random.nextInt(10) + 1;                     // between 1 and 10
                Object[] row = mData.get(mData.size() - 1);
                int open = (int)row[2];
                int high = (int)row[3];
                int low = (int)row[4];
                int close = (int)row[5];
                int volume = (int)row[6];
                close += changeClose;
                high = Math.max(high, close);
                low = Math.min(low, close);
                row[3] = high;
                row[4] = low;
                row[5] = close;
                // Volume only grows, adding 1 to 10 per update.
                row[6] = volume + changeVolume;
                notifyDataSetChanged();
            }
        }

        /**
         * Appends the next day's bar, opening at the previous close so the prices form one
         * continuous walk. Example: previous close 1007 and a change of +3 give open 1007, close
         * 1010, high 1010, low 1007.
         */
        private void newDataPoint() {
            // Get previous data - need to take last open and close prices.
            NDateTime tradeDate = NDateTime.now();
            int basePrice = 1000;
            int open = basePrice + this.random.nextInt(40) - 20;                // between 980 and 1019
            if (this.mData.size() > 0) {
                Object previous[] = this.mData.get(this.mData.size() - 1);
                tradeDate = (NDateTime) previous[1];
                open = (int) previous[5];
            }
            // The first row is dated one day after now; each later row is one day after the
            // previous row's Time value.
            tradeDate = tradeDate.AddDays(1);
            int changeClose = this.random.nextInt(11) - 5;                      // between -5 and 5
            int changeVolume = this.random.nextInt(10) + 1;                     // between 1 and 10
            int close = open + changeClose;
            int high = Math.max(open, close);
            int low = Math.min(open, close);
            int volume = changeVolume;
            // The same NDateTime fills both date columns; only the formatter used in getCellText
            // differs.
            Object newData[] = new Object[]{
                    tradeDate,
                    tradeDate,
                    open,
                    high,
                    low,
                    close,
                    volume,
            };
            this.mData.add(newData);
            notifyDataSetChanged();
        }

        private SimpleDateFormat mTradeDateFormatter = NDateTime.createDateFormat("M/d/yyyy");
        private SimpleDateFormat mTimeFormatter = NDateTime.createDateFormat("M/d/yyyy h:mm:ss.S a");

        @Override
        public int getRowCount() {
            return this.mData.size();
        }

        @Override
        public Object getCellValue(int row, int col) {
            // Reversed order
            row = mData.size() - row - 1;
            if (row >= 0 && col >= 0 && row < mData.size()) {
                Object[] dataRow = this.mData.get(row);
                return dataRow[col];
            } else {
                return null;
            }
        }

        @Override
        public String getCellText(int row, int col) {

            // Columns 0 and 1 hold NDateTime values and the rest hold Integer prices or volume,
            // matching the array built in newDataPoint.
            switch (col) {
                case 0:
                    return ((NDateTime) getCellValue(row, col)).toString(mTradeDateFormatter);
                case 1:
                    return ((NDateTime) getCellValue(row, col)).toString(mTimeFormatter);
                default:
                    return Integer.toString(((Integer)getCellValue(row, col)).intValue());
            }
        }

        @Override
        public int getColumnCount() {
            // Matches the seven ChartData constants and the length of each row array.
            return 7;
        }

    }

}
