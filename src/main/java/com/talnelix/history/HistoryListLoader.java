/*
 * Loads the rows of one history list from HistoryManager off the main thread. While the loader is
 * registered as a listener, it reloads whenever HistoryManager reports a change.
 */
package com.talnelix.history;

import android.content.Context;
import android.os.Handler;

import androidx.loader.content.AsyncTaskLoader;

import java.util.List;

public class HistoryListLoader  extends AsyncTaskLoader<List<HistoryManager.Row>> implements HistoryManager.ChangeListener {
    private Context mContext = null;
    private HistoryManager.HistoryType mHistoryType = HistoryManager.HistoryType.HISTORY;
    private String mParent = "";

    public HistoryListLoader(Context inContext, HistoryManager.HistoryType inHistoryType, String inParent) {
        super(inContext);
        mContext = inContext;
        mHistoryType = inHistoryType;
        mParent = inParent;
    }

    @Override
    public List<HistoryManager.Row> loadInBackground() {
        return HistoryManager.get(mContext).getMetadata(mHistoryType, mParent);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        HistoryManager.get(mContext).registerChangeListener(this);
        // Reloads on every start instead of delivering a cached result.
        forceLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        HistoryManager.get(mContext).unregisterChangeListener(this);
    }

    @Override
    public void onChange() {
        // Loader requires onContentChanged on the main thread, so it is posted to the main looper.
        // While the loader is started, that call triggers a new load.
        new Handler(mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onContentChanged();
            }
        });
    }
}
