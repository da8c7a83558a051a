/*
 * Mirrors the system log into a ListView adapter. connect() takes a snapshot of the existing
 * entries from SystemLog and registers a handler in the same call. After that, each new entry or
 * clear arrives through the handler and is applied on mHandler's thread, followed by
 * notifyDataSetChanged. disconnect() unregisters the handler, and a later connect() replaces the
 * list with a fresh snapshot.
 */
package com.mitetia.t4android.about;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitetia.t4android.R;
import com.mitetia.t4android.systemlog.LogEntry;
import com.mitetia.t4android.systemlog.SystemLog;

import java.util.ArrayList;
import java.util.List;

public class SystemLogListAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Created without a Looper argument, so it posts to the thread that constructs the adapter;
     * the log callbacks change mEntries only through it.
     */
    private final Handler mHandler;
    private boolean mConnected = false;
    private final List<LogEntry> mEntries = new ArrayList<>();

    private static class ViewHolder
    {
        public LogEntry logEntry;
        View rowView;
        ImageView entryIconImageView;
        TextView timeTextView;
        TextView messageTextView;
    }

    /**
     * Both callbacks post their change instead of applying it, so mEntries and
     * notifyDataSetChanged are touched on mHandler's thread whichever thread SystemLog calls from.
     */
    SystemLog.SystemLogHandler mSystemLogHandler = new SystemLog.SystemLogHandler() {
        @Override
        public void onNewEntry(final LogEntry entry) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEntries.add(entry);
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onClear() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEntries.clear();
                    notifyDataSetChanged();
                }
            });
        }
    };

    public SystemLogListAdapter(Context context)
    {
        mContext = context;
        mHandler = new Handler();
    }

    public void connect() {

        // Stops a second connect without a disconnect from registering the handler twice or
        // reloading the list.
        if (mConnected)
            return;

        List<LogEntry> entries = SystemLog.getEntriesAndRegisterHandler(mSystemLogHandler);
        mConnected = true;
        // Clearing first makes the snapshot replace any entries kept from an earlier connection
        // instead of being appended to them.
        mEntries.clear();
        mEntries.addAll(entries);
        notifyDataSetChanged();
    }
    public void disconnect() {

        SystemLog.unregisterHandler(mSystemLogHandler);
        mConnected = false;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public int getCount()
    {
        return mEntries.size();
    }

    @Override
    public Object getItem(int position) {
        return mEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, which matches hasStableIds returning false.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        if (convertView == null) {
            // inflate the view
            LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.system_log_list_item, null);
            holder = new ViewHolder();

            holder.rowView = convertView.findViewById(R.id.syslog_row);
            holder.entryIconImageView = convertView.findViewById(R.id.syslog_image);
            holder.timeTextView = convertView.findViewById(R.id.syslog_time);
            holder.messageTextView = convertView.findViewById(R.id.syslog_message);
            convertView.setTag(holder);
        }
        else {
            // reuse
            holder = (ViewHolder) convertView.getTag();
        }

        LogEntry entry = mEntries.get(position);

        holder.entryIconImageView.setImageResource(entry.Event.getIconlRes());
        // The time view combines time and event, so time "T" and event "E" give "T [E]"; the
        // message text goes in its own TextView.
        String msg = entry.Time.toDateTimeString() + " [" + (entry.Event.toString()) + "]";
        holder.timeTextView.setText(msg);
        holder.messageTextView.setText(entry.Message);

        return convertView;
    }

}
