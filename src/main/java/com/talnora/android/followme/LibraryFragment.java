/*
 * Shows the library of non-deleted books as an alphabetical list split into sections, filtered by
 * the search box and opening a book's detail screen on tap. Each call to filterList starts a
 * background task that queries the database and builds a sectioned adapter together with a map
 * from list positions to server ids. Both are published together on the UI thread. Later clicks
 * resolve ids through that map. The list's styling comes from the "default" list metrics, and the
 * scroll position is saved on pause and restored on resume.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.Book;
import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.Utils.Graphics;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LibraryFragment extends TimedSearchableListFragment implements
        AdapterView.OnItemClickListener {

    private static final String CAPTION_CONTEXT = "Books";
    public static final String TAG = "LibraryFragment";

    /**
     * List position to book server id, replaced as a whole by each finished search pass; positions
     * count section title rows, so gaps appear at each section break.
     */
    Map<Integer, String> idMap;

    DisplayImageOptions imageDisplayOptions;
    JSONObject listMetrics;
    JSONObject tableMetrics;
    JSONObject rowMetrics;
    String disclosureIconPath;

    public LibraryFragment() {
        super();
        fragmentTag = TAG;
    }

    ImageLoader imageLoader;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        setTimedAction("Library");

        init();
    }

    /**
     * Loads theme metrics and the disclosure icon before building the search UI, because
     * initSearchUI takes the metrics and list rows use the icon path. The first search pass is
     * started before the view is styled, so the list fills while the rest is set up.
     */
    private void init() {
        listMetrics = SyncEngine.getListMetrics(activity, "default");
        tableMetrics = listMetrics.optJSONObject("table");
        rowMetrics = listMetrics.optJSONObject("row");

        disclosureIconPath = SyncEngine.getThemeResourceUrl(activity,
                "img-list-item-disclosure");

        imageLoader = ImageLoader.getInstance();
        imageDisplayOptions = ListUtils.getListDisplayImageOptions();

        initSearchUI(listMetrics);

        String libraryTitle = SyncEngine.localizeString(activity, "Library", "Library", CAPTION_CONTEXT);
        setActionBarTitle(libraryTitle);
        String searchTitle = SyncEngine.localizeString(activity, "Search", "Search", CAPTION_CONTEXT);
        setSearchBoxHint(searchTitle+" "+libraryTitle);

        filterList();

        // ***
        // *** BASE LIST METRICS
        // ***

        if (isAdded()) {

            etSearchText.setHint(searchTitle);
            // Every edit of the search text starts a new background pass; afterTextChanged is used
            // so the query sees the final text.
            etSearchText.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    filterList();
                }

                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                        int before, int count) {
                }

            });

            ListView lv = (ListView) parentView
                    .findViewById(android.R.id.list);

            // Top and bottom margins come from the table padding; JSONObject.optInt yields 0 for a
            // missing key, so an absent side gets no margin.
            if (tableMetrics != null) {
                JSONObject padding = tableMetrics.optJSONObject("padding");
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, padding.optInt("top"), 0,
                        padding.optInt("bottom"));

                lv.setLayoutParams(params);
                lv.setBackgroundColor(Color.parseColor(tableMetrics
                        .optString("background-color")));
            }

            lv.setOnItemClickListener(this);

            // restore scroll position
            lv.setSelectionFromTop(scrollPosition, 0);

            // The divider is replaced only when the theme defines a separator; its thickness is
            // given in dp and converted to pixels.
            if (rowMetrics.has("separator")) {

                JSONObject separator = rowMetrics.optJSONObject("separator");

                lv.setDivider(new ColorDrawable(Color.parseColor(separator
                        .optString("color"))));
                lv.setDividerHeight(Graphics.dpToPx(activity,
                        separator.optInt("thickness")));
            }

            ImageView arrow = (ImageView) (parentView
                    .findViewById(R.id.search_layout))
                    .findViewById(R.id.arrow);
            imageLoader.displayImage(disclosureIconPath, arrow,
                    imageDisplayOptions);
            
            initializationComplete();
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        ListView lv = (ListView) parentView.findViewById(android.R.id.list);
        
        // store scroll position
        scrollPosition = lv.getFirstVisiblePosition();
    }

    @Override
    public void onResume() {
        super.onResume();

        // restore scroll position
        if (scrollPosition > 0) {
            ListView lv = (ListView) parentView
                    .findViewById(android.R.id.list);
            lv.setSelectionFromTop(scrollPosition, 0);
        }
    }

    /**
     * Renders the books of one section; the SeparatedListAdapter places one of these under each
     * section title.
     */
    private class LibraryListAdapter extends BaseAdapter {

        Context ctx;
        Bitmap placeHolder;
        DisplayImageOptions options;

        List<SortableBook> items;

        public LibraryListAdapter(Context ctx, List<SortableBook> items) {
            this.ctx = ctx;
            this.items = items;

            // The placeholder bitmap is decoded once per adapter and shown whenever a book has no
            // image URL.
            placeHolder = BitmapFactory.decodeResource(ctx.getResources(),
                    R.drawable.slibrarygray);
            options = ListUtils
                    .getListDisplayImageOptions(R.drawable.slibrarygray);
        }

        public int getCount() {
            return items.size();
        }

        /**
         * Returns the position rather than the book; clicks are resolved through idMap, not
         * through this value.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            ListViewHolder holder;

            // A new row gets its child views looked up once and kept in a tag holder; recycled
            // rows reuse the holder. The arrow image is loaded only here because recycled rows
            // keep it.
            if (convertView == null) {
                convertView = ListUtils.getListLayout(ctx);

                holder = new ListViewHolder();

                holder.listTitle = (TextView) convertView
                        .findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView) convertView
                        .findViewById(R.id.list_complex_caption);
                holder.listImage = (ImageView) convertView
                        .findViewById(R.id.button);
                holder.arrow = (ImageView) convertView
                        .findViewById(R.id.arrow);

                holder.listCaption.setVisibility(View.VISIBLE);
                holder.listImage.setVisibility(View.VISIBLE);
                imageLoader.displayImage(disclosureIconPath, holder.arrow,
                        imageDisplayOptions);

                convertView.setTag(holder);

            } else {
                holder = (ListViewHolder) convertView.getTag();
            }

            SortableBook item = items.get(position);

            holder.listTitle.setText(item.name);
            holder.listCaption.setText(item.description);
            String imgUrl = null;

            // A locally cached copy of the image is preferred; otherwise the remote URL is shown
            // and a cache request is started for later rows.
            if (item.imageUrl != null
                    && item.imageUrl.length() > 0) {

                Uri localURI = ImageCaching.localURLForURL(activity, item.imageUrl, false);

                if (localURI != null)
                    imgUrl = localURI.toString();
                else {
                    imgUrl = item.imageUrl;
                    ImageCaching.cacheURL(activity, item.imageUrl, null);
                }
                    
                if (imgUrl.startsWith("http://"))
                    imgUrl = imgUrl.replace("http", "https");
            }

            if (imgUrl != null) {
                imageLoader.displayImage(imgUrl, holder.listImage, options);
            } else {
                holder.listImage.setImageBitmap(placeHolder);
            }

            // Screen readers hear name and description together, for example "Atlas. Maps of the
            // world".
            convertView.setContentDescription(item.name + ". " + item.description);

            return convertView;
        }

    }

    public void onItemClick(AdapterView<?> parent, View v, int position,
            long arg3) {
        Bundle b = new Bundle();
        // Looks up the server id for the tapped row, which BookFragment receives under the "id"
        // key.
        b.putString("id", idMap.get(position));

        TimedFragment book = new BookFragment();
        book.setArguments(b);

        addFragment(book);
    }

    private class SearchLibraryTask extends
            AsyncTask<Void, Void, ListAdapter> {
        /** This pass's positions; published to idMap together with its adapter. */
        private final Map<Integer, String> taskIdMap = new HashMap<Integer, String>();

        @Override
        protected ListAdapter doInBackground(Void... params) {

            // Runs off the UI thread; it reads the current search text and queries the database
            // here.
            List<Book> books = getBookList();

            return getLibraryAdapter(books, taskIdMap);
        }

        @Override
        public void onPostExecute(ListAdapter adapter) {
            updateEmptyTextView(adapter);

            // The map and adapter are swapped in together on the UI thread, so a click never pairs
            // one pass's positions with another pass's ids.
            idMap = taskIdMap;
            setListAdapter(adapter);
        }
    }
    
    @Override
    public void filterList() {        
        setupLibraryList();
    }

    private void setupLibraryList() {

        new SearchLibraryTask().execute();
    }

    /**
     * Copies each book into a SortableBook keyed by name, sorts them, then walks them in order. It
     * closes a section whenever isListItemInNewSection reports a change of section letter, and
     * records each book's row position in positionIds.
     */
    private SeparatedListAdapter getLibraryAdapter(List<Book> books, Map<Integer, String> positionIds) {

        SeparatedListAdapter adapter = new SeparatedListAdapter(activity);

        List<SortableBook> items = new LinkedList<SortableBook>();

        // order alphabetically by name
        ArrayList<SortableBook> alphabeticalItems = new ArrayList<SortableBook>();
        for (Book book : books) {
            SortableBook sortableBook = new SortableBook();
            sortableBook.serverId = book.serverId;
            sortableBook.name = book.name;
            sortableBook.description = book.description;
            sortableBook.imageUrl = book.imageUrl;

            // Sort alphabetically
            sortableBook.sortText = sortableBook.name;
            alphabeticalItems.add(sortableBook);
        }

        // Then sort the array
        Collections.sort(alphabeticalItems);

        // The counter starts at 1 because row 0 is the first section title, and it gains an extra
        // step at each break for the next title. Example with A1, A2, B1 where only B1 starts a
        // new section: A1 maps to 1, A2 to 2, the break moves the counter from 3 to 4, and B1 maps
        // to 4, matching title rows 0 and 3.
        int count = 1;

        if (!alphabeticalItems.isEmpty()) {
            for (SortableBook book : alphabeticalItems) {

                currentSection = book.getSection();

                // On a break, the books gathered so far are added under the section title and a
                // fresh list is started for the new section.
                if (isListItemInNewSection()) {
                    adapter.addSection(getSectionTitle(),
                            new LibraryListAdapter(activity, items));
                    items = new LinkedList<SortableBook>();
                    count++;
                }

                previousSection = currentSection;

                items.add(book);
                positionIds.put(count, book.serverId);
                count++;

            }

            // The last section is added after the loop, since no later break closes it. With no
            // books at all, no section is added and the adapter stays empty.
            adapter.addSection(getSectionTitle(), new LibraryListAdapter(
                    activity, items));
        }

        return adapter;
    }

    private List<Book> getBookList() {
        List<Book> books = null;

        // An empty search lists every book not marked deleted; otherwise name or description must
        // contain the text anywhere.
        String searchString = etSearchText.getText().toString();
        CoreAppsDatabase cadb = CoreAppsDatabase.getInstance(activity);

        try {

            if (searchString != null && searchString.length() > 0) {
                // escape quotes so the search text stays inside the SQL literal
                String escapedSearch = searchString.replace("'", "''");
                books = cadb.query(
                        Book.class,
                        "(name LIKE '%"
                                + escapedSearch
                                + "%' OR description LIKE '%"
                                + escapedSearch
                                + "%') AND deleted <> 1", null,
                        null, "upper(name)");
            } else {
                books = cadb.query(Book.class, "deleted <> 1",
                        null, null, "upper(name)");
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }

        return books;
    }

    private class SortableBook extends SortableListData {
        String serverId;
        String description;
        String imageUrl;
    }
}
