/*
 * Lists the QR codes stored in the userScannedCodes table, newest first, and lets the user open or
 * delete them. The cursor is queried again in onResume and after each delete, and a new adapter is
 * set each time. Tapping a row, or choosing Open from the long-press menu, launches the stored
 * URI. Remove asks for confirmation first. The long-pressed position is kept in selectedId from
 * the moment the menu opens until the menu or dialog callback runs.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.test_show.R;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class QRHistory extends TimedDualPaneActivity implements AdapterView.OnItemClickListener {
    Context ctx;
    /**
     * Current query result, replaced on every setupQrHistoryList call; code elsewhere reads its
     * columns by index: 0 rowid, 1 fullUri, 2 date, 3 type.
     */
    Cursor history;
    /**
     * Position of the long-pressed row; read later by the Open item and by the Remove dialog's Yes
     * button.
     */
    int selectedId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_history);
        ctx = this;
        defaultBar.setTitle(SyncEngine.localizeString(ctx, "QR History"));

    }

    @Override
    protected void onResume() {
        super.onResume();
        setupQrHistoryList();
    }

    private void setupQrHistoryList() {
        // rowid is aliased to _id because CursorAdapter requires an _id column; the column order
        // fixes the indexes used by openItem, removeItem and getView.
        String query = "SELECT rowid as _id, fullUri, date, type FROM userScannedCodes ORDER BY date DESC";
        history = UserDatabase.getDatabase(this).rawQuery(query, null);

        //String array of value needing to be set
        String[] uiBindFrom = { "fullUri", "date" };
        int[] uiBindTo = { R.id.list_complex_title, R.id.list_complex_caption };

        SimpleCursorAdapter adapterList = new QRListAdapter(this, R.layout.generic_list_row, history, uiBindFrom, uiBindTo);
        setListAdapter(adapterList);
        getListView().setOnItemClickListener(this);
        registerForContextMenu(getListView());
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openItem(position);
    }

    private void openItem(int i) {
        history.moveToPosition(i);
        // Column 1 is fullUri, so the scanned URI is always launched, even when the row shows its
        // type as the title.
        String fullUri = history.getString(1);
        FMUriLauncher.launchUri(ctx, Uri.parse(fullUri));
    }

    private void removeItem(int i) {
        history.moveToPosition(i);
        String query = "DELETE FROM userScannedCodes WHERE rowId = ?";
        // Column 0 is the rowid, bound as a parameter. The list is then rebuilt, so the row
        // disappears and later positions shift up by one.
        UserDatabase.getDatabase(this).execSQL(query, new String[] { history.getString(0) });
        setupQrHistoryList();
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The list position is used directly as the cursor position by openItem and removeItem.
        selectedId = info.position;
        menu.setHeaderTitle("History");
        menu.add(SyncEngine.localizeString(ctx, "Open"));
        menu.add(SyncEngine.localizeString(ctx, "Remove"));

    }

    public boolean onContextItemSelected(MenuItem item) {
        // Menu items are matched by their localized titles, so these must match the strings added
        // in onCreateContextMenu. Any item returns true, even one matching neither title.
        if (item.getTitle().equals(SyncEngine.localizeString(ctx, "Open"))) {
            openItem(selectedId);
        } else if (item.getTitle().equals(SyncEngine.localizeString(ctx, "Remove"))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(SyncEngine.localizeString(ctx, "Remove"));
            builder.setMessage(SyncEngine.localizeString(ctx, "Are you sure you want to remove this item?"));
            builder.setPositiveButton(SyncEngine.localizeString(ctx, "Yes"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    removeItem(selectedId);
                }
            });
            builder.setNegativeButton(SyncEngine.localizeString(ctx, "No"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    arg0.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The first back press (repeat count 0) is consumed and never reaches super; only
            // repeated events from holding the key are passed on.
            if (event.getRepeatCount() == 0) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private class QRListAdapter extends SimpleCursorAdapter {
        private Context context;

        public QRListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ListViewHolder holder = null;

            if (row == null) {
                holder = new ListViewHolder();

                // New rows come from ListUtils.getListLayout rather than the adapter's layout
                // resource; the holder caches the two TextViews, so recycled rows skip
                // findViewById.
                row = ListUtils.getListLayout(ctx);
                holder.listTitle = (TextView) row.findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView) row.findViewById(R.id.list_complex_caption);

                row.setTag(holder);
            } else {
                holder = (ListViewHolder) row.getTag();
            }

            Cursor cursor = getCursor();
            cursor.moveToPosition(position);

            SimpleDateFormat formatter = Temporal.getDateTimeFormat(ctx);
            // The date column holds seconds and is scaled to milliseconds for Date: a stored 60
            // becomes 60000 ms.
            Date date = new Date(cursor.getLong(2) * 1000);

            // If this field has a type, use that, otherwise show just the url
            if(!cursor.isNull(3)){
                holder.listTitle.setText(cursor.getString(3));
            } else {
                holder.listTitle.setText(cursor.getString(1));
            }
            holder.listCaption.setText(formatter.format(date));
            holder.listCaption.setVisibility(View.VISIBLE);
            ListUtils.setTitleViewParams(holder.listTitle);
            ListUtils.enforceTextSizeLimits(context, holder.listTitle);
            ListUtils.enforceTextSizeLimits(context, holder.listCaption);

            return row;
        }
    }
}
