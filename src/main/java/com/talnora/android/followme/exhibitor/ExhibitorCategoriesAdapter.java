/*
 * Supplies the rows of a ListView of exhibitor categories, showing each category's translated name
 * with a disclosure arrow. getView builds a new menu row only when no recycled view is passed in.
 * It keeps the row's title and arrow views in a ListViewHolder stored as the view's tag, so a
 * recycled row only needs its title reset. The adapter reads the list it was given directly, so
 * later changes to that list show up in getCount and getView.
 */
package com.talnora.android.followme.exhibitor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.ListUtils;
import com.talnora.android.followme.ListViewHolder;
import com.talnora.android.followme.Utils.ImageLoadingConfig;
import com.talnora.android.followme.test_show.R;

import java.util.List;

class ExhibitorCategoriesAdapter extends BaseAdapter {
    Context ctx;
    ImageLoadingConfig loadingConfig;

    List<ExhibitorCategory> categories;

    public ExhibitorCategoriesAdapter(Context ctx, ImageLoadingConfig config, List<ExhibitorCategory> data) {
        this.ctx = ctx;
        this.loadingConfig = config;
        this.categories = data;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int i) {
        return categories.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids follow the list order rather than the category.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ListViewHolder holder;
        if(view == null) {
            view = ListUtils.getMenuLayout(ctx);
            holder = new ListViewHolder();
            holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
            holder.arrow = (ImageView) view.findViewById(R.id.arrow);
            // Every row shows the same "disclosure" image, so it is loaded once when the row is
            // built, and recycled rows keep it.
            loadingConfig.displayImage("disclosure",holder.arrow);
            view.setTag(holder);
        } else {
            holder = (ListViewHolder) view.getTag();
        }
        ExhibitorCategory obj = categories.get(i);
        holder.listTitle.setText(obj.nameTranslated);
        return view;
    }
}
