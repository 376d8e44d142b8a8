/*
 * Runs HistoryManager.touchEntry on a background thread using only the first parameter; called
 * with none, it does nothing.
 */
package com.talnelix.history;

import android.os.AsyncTask;

public class TouchEntryTask extends AsyncTask<TouchEntryParam, Void, Void>
{
    @Override
    protected Void doInBackground(TouchEntryParam... params)
    {
        if(params.length == 0)
            return null;

        TouchEntryParam p = params[0];
        HistoryManager.get(p.context).touchEntry(p.mdUrl, p.zapUrl, p.historyType, p.date);

        return null;
    }

}
