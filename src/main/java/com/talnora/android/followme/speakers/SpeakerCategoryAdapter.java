/*
 * Turns a list of speaker types into menu rows, each showing the capitalised type name and a
 * disclosure arrow. Rows are recycled through a ListViewHolder stored as the view's tag.
 */
package com.talnora.android.followme.speakers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.SpeakerType;
import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.ListViewHolder;
import com.talnora.android.followme.Utils.ImageLoadingConfig;
import com.talnora.android.followme.Utils.Language;
import com.talnora.android.followme.test_show.R;

import java.util.List;

class SpeakerCategoryAdapter extends BaseAdapter {
    Context ctx;
    ImageLoadingConfig loadingConfig;
    List<SpeakerType> list;

    public SpeakerCategoryAdapter(Context ctx, List<SpeakerType> list, ImageLoadingConfig loadingConfig) {
        this.ctx = ctx;
        this.loadingConfig = loadingConfig;
        this.list = list;
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int i) {
        return list.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ListViewHolder holder;
        if (convertView == null) {
            // The row layout and the arrow image are set up only when a new row is built. A
            // recycled row keeps the arrow it already has, so each position only resets the title.
            convertView = ListUtils.getMenuLayout(ctx);
            holder = new ListViewHolder();
            holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
            loadingConfig.displayImage("disclosure", holder.arrow);
            holder.listTitle = (TextView) convertView.findViewById(R.id.list_complex_title);
            convertView.setTag(holder);
        } else {
            // Relies on every recycled view having been built by the branch above, so that its tag
            // is a ListViewHolder.
            holder = (ListViewHolder) convertView.getTag();
        }
        SpeakerType speakerType = list.get(i);

        holder.listTitle.setText(Language.capitalize(speakerType.type));

        return convertView;
    }
}
