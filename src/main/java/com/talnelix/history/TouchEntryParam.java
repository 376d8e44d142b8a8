/*
 * Carries a context and the arguments of HistoryManager.touchEntry as one object, the single
 * parameter type that TouchEntryTask accepts through AsyncTask.
 */
package com.talnelix.history;

import android.content.Context;

import java.util.Date;

public class TouchEntryParam
{
    public Context context;
    public String mdUrl;
    public String zapUrl;
    public HistoryManager.HistoryType historyType;
    public Date date;

    public TouchEntryParam(Context context, String mdUrl, String zapUrl, HistoryManager.HistoryType historyType, Date date)
    {
        this.context = context;
        this.mdUrl = mdUrl;
        this.zapUrl = zapUrl;
        this.historyType = historyType;
        this.date = date;
    }

}
