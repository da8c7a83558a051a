/*
 * Reads chart records in sequence across a list of per-trade-date binary batches, opening a
 * ChartDataStreamReader on each batch's bytes in turn. The current record is exposed through
 * getState. When trades are not being summarised, a trade record with more than one order volume
 * is returned as several reads, one per order volume. On each of those reads, TradeVolume holds
 * that order's volume and LastTTV grows by it. read returns false once all batches are used up or
 * after an IO error, and getState then returns ChartDataState.empty.
 */
package com.mitetia.api.chartdata;

import com.mitetia.Log;
import com.mitetia.definitions.chartdata.ChartDataChange;
import com.mitetia.definitions.chartdata.ChartDataState;
import com.mitetia.definitions.chartdata.ChartDataStreamReader;
import com.mitetia.definitions.chartdata.ChartDataType;
import com.mitetia.messages.MsgChartDataBatch;
import com.mitetia.messages.MsgChartDataBatch.MarketData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;


public class ChartDataReader {

    private static final String TAG = "ChartDataReader";

    private final boolean mTradeSummary;
    private final ChartDataType mDataType;

    private final List<MarketData> mBatchData;

    /**
     * Index of the batch that mReader is reading; it advances only when that batch's stream runs
     * out.
     */
    private int mCurrBatch = 0;

    /**
     * Null when the batch list is empty, after the last batch is used up, or after an IO error;
     * every later read then returns false.
     */
    private ChartDataStreamReader mReader = null;

    public ChartDataReader(List<MarketData> batch, ChartDataType dataType, boolean tradeSummary) {

        mBatchData = batch;
        mDataType = dataType;
        mTradeSummary = tradeSummary;
        // An empty batch list leaves mReader null, so the first read returns false.
        if(batch.size() > 0) {
            mCurrBatch = 0;
            MarketData batchData = batch.get(0);
            mReader = new ChartDataStreamReader(new ByteArrayInputStream(batchData.BinData),
                batchData.TradeDate, batchData.MarketID, dataType);

        }
    }

    public ChartDataReader(MsgChartDataBatch data, boolean tradeSummary) {
        this(data.BatchData, data.DataType, tradeSummary);
    }

    public ChartDataState getState() {

        if(mReader != null) {
            return mReader.getState();
        }

        return ChartDataState.empty;
    }

    public boolean read() {

        if(mReader == null) {
            return false;
        }

        try {

            // If the previous read stopped on a split trade, the next order volume is served from
            // the same state before any new record is read.
            if(mReader.getState().Change == ChartDataChange.Trade &&
                mTradeSummary == false && mReader.getState().OrderVolumes != null &&
                mReader.getState().OrderVolumes.length > 1) {

                ChartDataState state = mReader.getState();

                // Example: with OrderVolumes {3, 2, 5}, the first read gave index 0 and volume 3.
                // This call moves to index 1, sets TradeVolume to 2 and adds 2 to LastTTV. The
                // next call does the same for index 2 with 5. The call after that reaches 3, which
                // is not below the length, and falls through to read a new record.
                state.OrderVolumeIndex++;
                if(state.OrderVolumeIndex < state.OrderVolumes.length) {
                    state.TradeVolume = state.OrderVolumes[state.OrderVolumeIndex];
                    state.LastTTV += state.TradeVolume;
                    return true;
                }
            }

            boolean hasData = mReader.read();
            // Loops so that batches yielding no records are skipped. Each used-up reader is closed
            // and cleared even if close throws.
            while(hasData == false) {

                try {
                    mReader.close();
                } finally {
                    mReader = null;
                }

                mCurrBatch++;

                if(mCurrBatch < mBatchData.size()) {
                    MarketData batchData = mBatchData.get(mCurrBatch);
                    mReader = new ChartDataStreamReader(new ByteArrayInputStream(batchData.BinData),
                        batchData.TradeDate, batchData.MarketID, mDataType);
                    hasData = mReader.read();
                } else {
                    return false;
                }
            }

            if(mReader.getState().Change == ChartDataChange.Trade) {

                ChartDataState state = mReader.getState();

                if(mTradeSummary == false && state.OrderVolumes != null &&
                    state.OrderVolumes.length > 1) {

                    // The stream reader reports the whole trade, so LastTTV is corrected to count
                    // only the first order volume. Example: LastTTV 110 with TradeVolume 10 and
                    // OrderVolumes {4, 6} becomes 110 - 10 + 4 = 104, and the next split adds 6 to
                    // return it to 110.
                    state.OrderVolumeIndex = 0;

                    state.LastTTV = state.LastTTV
                        - state.TradeVolume
                        + state.OrderVolumes[state.OrderVolumeIndex];

                    state.TradeVolume = state.OrderVolumes[state.OrderVolumeIndex];
                }
            }


        } catch (IOException ex) {
            // An IO error ends reading for all remaining batches.
            Log.e(TAG, "read(), Error: ", ex);
            mReader = null;
            return false;
        }

        return true;
    }
}
