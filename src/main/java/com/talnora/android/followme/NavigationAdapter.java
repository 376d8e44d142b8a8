/*
 * Shows navigation rows for an array of string resource ids. Each row is inflated from the
 * navigation_button layout. Its caption is the resource's text run through
 * SyncEngine.localizeString, and its icon is chosen by a switch on the id. Any id the switch does
 * not list keeps the image set in the layout.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.test_show.R;

public class NavigationAdapter extends ArrayAdapter<Integer> {

    private Context context;

    /**
     * getView builds every row itself, and the id passed to the superclass is only stored by the
     * base adapter.
     */
    public NavigationAdapter(Context context, Integer[] objects) {
        super(context, R.id.caption, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call, and convertView is not reused.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.navigation_button, null);
        TextView view = (TextView)rowView.findViewById(R.id.caption);
        // The item is a string resource id. Its default text is used as the key for
        // SyncEngine.localizeString.
        view.setText(SyncEngine.localizeString(getContext(),getContext().getString(getItem(position))));
        ImageView iv = (ImageView)rowView.findViewById(com.evernote.androidsdk.R.id.image);
        // Each listed id maps to one icon. Exhibitors and friends both use the attendees icon.
        switch (getItem(position)) {
            case (R.string.events):
                iv.setImageResource(R.drawable.events);
                break;
            case (R.string.speakers):
                iv.setImageResource(R.drawable.speakers);
                break;
            case (R.string.schedule):
                iv.setImageResource(R.drawable.schedule);
                break;
            case (R.string.videos):
                iv.setImageResource(R.drawable.videos);
                break;
            case (R.string.press_center):
                iv.setImageResource(R.drawable.broadcast);
                break;
            case (R.string.twitter):
                iv.setImageResource(R.drawable.twitter);
                break;
            case (R.string.alerts):
                iv.setImageResource(R.drawable.alerts);
                break;
            case (R.string.show_documents):
                iv.setImageResource(R.drawable.show_docs);
                break;
            case (R.string.photos):
                iv.setImageResource(R.drawable.images);
                break;
            case (R.string.show_dailies):
                iv.setImageResource(R.drawable.show_dailies);
                break;
            case (R.string.library):
                iv.setImageResource(R.drawable.books);
                break;
            case (R.string.downloads):
                iv.setImageResource(R.drawable.downloads);
                break;
            case (R.string.news):
                iv.setImageResource(R.drawable.rss);
                break;
            case (R.string.maps):
                iv.setImageResource(R.drawable.maps);
                break;
            case (R.string.exhibitors):
                iv.setImageResource(R.drawable.attendees);
                break;
            case (R.string.friends):
                iv.setImageResource(R.drawable.attendees);
                break;
            case (R.string.entertainment):
                iv.setImageResource(R.drawable.entertainment);
                break;
            case (R.string.localbusinesses):
                iv.setImageResource(R.drawable.highrise);
                break;
        }
        rowView.requestLayout();
        // Runs after the caption is set, so the limit applies to the localized text.
        ListUtils.enforceTextSizeLimits(context, view);
        return rowView;
    }
}
