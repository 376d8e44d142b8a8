/*
 * Shows news items stored in the local newsItems table as a pull-to-refresh list page. update()
 * picks a flat list when a feed name was given or at most one feed exists, and otherwise a list
 * with one section per feed. Each path runs its query in an AsyncTask's background step, then
 * builds the adapter and click listener on the UI thread in onPostExecute, which also stops the
 * refresh spinner that update() started. The flat list binds rows straight from a query cursor and
 * opens an item's permalink looked up by serverId. The sectioned list shows up to three items per
 * feed plus a "Read more..." row that launches a NewsListFragment for that feed.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.NewsItem;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class SocialRssFeed extends Page
        implements SwipeRefreshLayout.OnRefreshListener
{

   public static final String ITEM_FEED    = "feed";
   public static final String ITEM_TITLE   = "title";
   public static final String ITEM_DATE    = "date";
   public static final String ITEM_URL     = "url";

   protected String justNowString = SyncEngine.localizeString(getContext(), "Just Now");
   protected String agoString = SyncEngine.localizeString(getContext(), "ago");

   /**
    * Passed to the parent's action bar each time the page is shown.
    */
   String            title;
   /**
    * When non-empty, forces the flat list and limits its query to this feed.
    */
   protected String  feedName;
   /**
    * Sized in the multi-feed task's background step and filled by cursor position in
    * onPostExecute, so entries follow the case-insensitive feed order of that query.
    */
   String[]          allFeedNames;

   ImageLoader       imageLoader;
   /**
    * Disclosure arrow image, loaded only when a row view is first created, in both adapters.
    */
   String            disclosureIconPath;
   DisplayImageOptions defaultOptions;

   // GUI Items
   protected ListView postsList;
   protected SwipeRefreshLayout swipeView;


   /**
    * Stores settings and resolves the image loader and arrow options once; no views exist until
    * initView runs.
    */
   public SocialRssFeed(Page.ParentController parentController, String title, String feedName)
   {
      super(parentController);
      this.title = title;
      this.feedName = feedName;

      imageLoader = ImageLoader.getInstance();
      disclosureIconPath = SyncEngine.getThemeResourceUrl(getContext(), "img-list-item-disclosure");
      defaultOptions = ListUtils.getListDisplayImageOptions();
   }

   @Override
   protected View initView(Context context)
   {
      View pageView = LayoutInflater.from(context).inflate(R.layout.social_feed, null);
      Theming.applyBackgroundWebView(context, pageView);

      swipeView = (SwipeRefreshLayout)pageView.findViewById(R.id.swipeRefreshView);
      // A pull-down gesture calls onRefresh, which simply reruns update().
      swipeView.setOnRefreshListener(this);

      postsList = (ListView)pageView.findViewById(R.id.postsList);

      return pageView;
   }

   @Override
   public void onShow()
   {
      // Without a parent controller the action bar is left alone, but timing still starts.
      if (mParentController != null) {
         mParentController.updateActionBar(title);
      }

      // Timing started here is stopped in onHide, so show and hide calls should come in pairs.
      setTimedAction("RSS");
      startTiming();
   }

   @Override
   public void onHide()
   {
      stopTiming();
   }

   @Override
   public void update()
   {
      // The spinner is turned off at the end of whichever task's onPostExecute runs.
      if (swipeView != null) {
         swipeView.setRefreshing(true);
      }

      // A single feed (or a requested feed) gets a flat list, several feeds get sections
      QueryResults feedCount = FMDatabase.getDatabase(getContext()).rawQuery("SELECT DISTINCT feedName FROM newsItems GROUP BY feedName", null);
      // Example: feedName "" with two distinct feeds gives a count of 2 and the sectioned list;
      // feedName "Blog" gives the flat list whatever the count; an empty table gives count 0 and
      // an empty flat list.
      if ((feedName != null && feedName.length() > 0) || feedCount.getCount() <= 1) {
         setupSingleNewsList();
      }
      else {
         setupMultipleNewsList();
      }
   }

   public void onRefresh()
   {
      update();
   }


   private void setupSingleNewsList()
   {
      // Query news items in the background and fill the list
      new InitSingleNewsListTask().execute();
   }

   private void setupMultipleNewsList()
   {
      // Query news items per feed in the background and fill the list
      new InitMultipleNewsListTask().execute();
   }

   ///////////////////////////////////////////////////////////////////////////
   // Display Helper Classes
   ///////////////////////////////////////////////////////////////////////////

   private class SingleNewsListAdapter extends BaseAdapter
   {
      Context ctx;
      /**
       * One cursor serves every row; each accessor repositions it first, so results must be read
       * before the next positioning call.
       */
      QueryResults c;

      public SingleNewsListAdapter (Context ctx, QueryResults results)
      {
         this.c =results;
         this.ctx = ctx;
      }

      public int getCount()
      {
         return c.getCount();
      }

      /**
       * Returns the cursor itself moved to the row, not a copy of the row's values.
       */
      public Object getItem(int position)
      {
         c.moveToPosition(position);
         return c;
      }

      public long getItemId(int position)
      {
         // Column 0 is serverId aliased as _id, so the id the ListView passes to the click handler
         // is the item's serverId.
         c.moveToPosition(position);
         return c.getLong(0);
      }

      public View getView(int position, View convertView, ViewGroup parent)
      {
         ListViewHolder holder;

         View listLayout;
         // A new row is built only when nothing is recycled; recycled rows reuse the holder stored
         // in their tag and keep their already loaded arrow image.
         if (convertView == null) {
            holder = new ListViewHolder();

            listLayout = ListUtils.getListLayout(ctx);
            holder.listTitle = (TextView)listLayout.findViewById(R.id.list_complex_title);
            holder.listCaption = (TextView)listLayout.findViewById(R.id.list_complex_caption);
            holder.arrow = (ImageView)listLayout.findViewById(R.id.arrow);
            imageLoader.displayImage(disclosureIconPath, holder.arrow, defaultOptions);
            listLayout.setTag(holder);
         }
         else {
            holder = (ListViewHolder)convertView.getTag();
            listLayout = convertView;
         }

         c.moveToPosition(position);

         // The literal prefix is quoted so SimpleDateFormat does not read its letters as pattern
         // symbols; the localized pattern falls back to the given default.
         SimpleDateFormat sdfIndexCaption = new SimpleDateFormat("'Posted at '" + SyncEngine.localizeString(ctx, "dateTimeFormatString", "EEEE, MMMM d 'at' HH:mm"));
         sdfIndexCaption.setTimeZone(FMDatabase.getTimeZone(getContext()));
         // The date column holds seconds, so it is scaled to milliseconds; for example 1,000
         // seconds becomes 1,000,000 ms.
         Date date = new Date(c.getLong(2) * 1000);

         holder.listTitle.setText(c.getString(1));
         holder.listCaption.setText(sdfIndexCaption.format(date));
         // The caption is made visible explicitly because a recycled row may have had it hidden.
         holder.listCaption.setVisibility(View.VISIBLE);


         return listLayout;
      }
   }

   /**
    * List-backed adapter for one feed's section; unlike the cursor adapter it builds its date
    * format once, in the constructor.
    */
   private class NewsAdapter extends BaseAdapter
   {
      Context ctx;
      List<NewsItem> items;
      SimpleDateFormat captionFormat;

      public NewsAdapter(Context ctx, List<NewsItem> items)
      {
         this.ctx = ctx;
         this.items = items;

         captionFormat = new SimpleDateFormat("'Posted at '"
                 + SyncEngine.localizeString(getContext(), "dateTimeFormatString", "EEEE, MMMM d 'at' HH:mm"));
         captionFormat.setTimeZone(FMDatabase.getTimeZone(getContext()));
      }

      public int getCount()
      {
         return items.size();
      }

      public Object getItem(int position)
      {
         return items.get(position);
      }

      public long getItemId(int position)
      {
         // The id is only the position within this section, so the sectioned click handler looks
         // the item up by list position rather than by id.
         return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         ListViewHolder holder;
         View listLayout;

         if (convertView == null) {
            holder = new ListViewHolder();

            listLayout = ListUtils.getListLayout(ctx);
            holder.listTitle = (TextView)listLayout.findViewById(R.id.list_complex_title);
            holder.listCaption = (TextView)listLayout.findViewById(R.id.list_complex_caption);
            holder.arrow = (ImageView)listLayout.findViewById(R.id.arrow);
            imageLoader.displayImage(disclosureIconPath, holder.arrow, defaultOptions);
            listLayout.setTag(holder);
         }
         else {
            holder = (ListViewHolder)convertView.getTag();
            listLayout = convertView;
         }

         // set Values
         NewsItem item = items.get(position);
         holder.listTitle.setText(item.title);
         // The synthetic "Read more..." row is recognised by its localized title; it carries no
         // date, so its caption is hidden instead of formatted.
         if (!item.title.equals(SyncEngine.localizeString(ctx, "Read more..."))) {

            holder.listCaption.setText(captionFormat.format(item.date));
            holder.listCaption.setVisibility(View.VISIBLE);
         }
         else {
            holder.listCaption.setVisibility(View.GONE);
         }

         return listLayout;
      }
   }

   //////////////////////////////////////////////////
   // START: Async Tasks
   //////////////////////////////////////////////////

   private class InitSingleNewsListTask extends AsyncTask<Void, Void, Void>
   {
      /**
       * Filled on the background thread and handed to the adapter on the UI thread.
       */
      QueryResults news;
      @Override
      protected Void doInBackground(Void... params)
      {
         // Same rule as update(): a non-empty feedName filters the rows; order is newest first,
         // ties broken by case-insensitive title.
         if (feedName != null && feedName.length() > 0) {
            news = FMDatabase.getDatabase(getContext()).rawQuery("SELECT serverId as _id, title, date FROM newsItems WHERE feedName = ? ORDER BY date DESC, upper(title)", new String[] {feedName});
         }
         else {
            news = FMDatabase.getDatabase(getContext()).rawQuery("SELECT serverId as _id, title, date FROM newsItems ORDER BY date DESC, upper(title)", null);
         }
         return null;
      }

      @SuppressWarnings("deprecation")
      public void onPostExecute(Void results)
      {
         // Populate list with the queried news items.
         SingleNewsListAdapter adapter = new SingleNewsListAdapter(getContext(), news);
         // If initView has not run, the results are not shown, but the spinner is still stopped
         // below.
         if (postsList != null) {
            postsList.setAdapter(adapter);
            postsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
               public void onItemClick(AdapterView<?> parent, View view, int position, long id)
               {
                  // The id is the serverId from the _id column; its permalink is opened with
                  // ACTION_VIEW.
                  QueryResults c = FMDatabase.getDatabase(getContext()).rawQuery("SELECT permalink FROM newsItems WHERE serverId = ?", new String[] {Long.toString(id)});
                  c.moveToFirst();

                  Intent i = new Intent(Intent.ACTION_VIEW);
                  i.setData(Uri.parse(c.getString(0)));
                  getContext().startActivity(i);
               }
            });
         }

         if (swipeView != null) {
            swipeView.setRefreshing(false);
         }
      }
   }

   private class InitMultipleNewsListTask extends AsyncTask<Void, Void, Void>
   {
      QueryResults feedNames;
      @Override
      protected Void doInBackground(Void... params)
      {
         // Gives one row per feed name, sorted case-insensitively.
         feedNames = FMDatabase.getDatabase(getContext()).rawQuery("SELECT DISTINCT feedName FROM newsItems GROUP BY feedName ORDER BY upper(feedName)", null);
         // Sized here so onPostExecute can store each name at its cursor position.
         allFeedNames = new String[feedNames.getCount()];

         return null;
      }


      public void onPostExecute(Void results)
      {
         // A SeparatedListAdapter lets us have a section
         // for each feed.
         SeparatedListAdapter adapter = new SeparatedListAdapter(getContext());

         // The cursor starts before its first row, so moveToNext visits each feed once;
         // getPosition is the 0-based index into allFeedNames.
         while (feedNames.moveToNext()) {
            List<NewsItem> newsData = new LinkedList<NewsItem>();
            allFeedNames[feedNames.getPosition()] = feedNames.getString(0);

            List<NewsItem> news = null;
            try {
               // Asking for four non-deleted rows lets the code detect more than three without
               // counting them all; if the query throws, news stays null and that feed gets no
               // section.
               news = CoreAppsDatabase.getInstance(getContext()).query(NewsItem.class, "feedName = ? AND deleted <> 1", new String[] {feedNames.getString(0)}, null, "date DESC, upper(title)", "4");
            } catch (Exception e) {
               e.printStackTrace();
               FMApplication.handleSilentException(e);
            }

            if (news != null && news.size() > 0) {
               // Show at most three items per feed, plus a "Read more..." entry if there are more
               for (int i = 0; i < 3 && i < news.size(); i++) {
                  newsData.add(news.get(i));
               }
               if (news != null && news.size() > 3) {
                  // The synthetic item carries only a title and feed name, which is all the click
                  // handler and NewsAdapter read from it.
                  NewsItem item = new NewsItem();
                  item.title = SyncEngine.localizeString(getContext(), "Read more...");
                  item.feedName = feedNames.getString(0);
                  newsData.add(item);
               }

               adapter.addSection(feedNames.getString(0), new NewsAdapter(getContext(), newsData));
            }

            if (postsList != null) {
               postsList.setAdapter(adapter);
               postsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
               {
                  public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
                  {
                     // Click handling waits for the connectivity check and acts only once a
                     // connection is established; position is final so the callback can use it.
                     ConnectivityCheck.isConnected(getContext(), new ConnectivityCheck.ConnectivityDeterminedListener() {
                        @Override
                        public void onConnectionEstablished()
                        {
                           // The position counts across all sections; the item is cast to NewsItem
                           // and its title decides between opening the feed's full list and
                           // opening its permalink.
                           NewsItem item = (NewsItem)postsList.getItemAtPosition(position);
                           if (item.title.equals(SyncEngine.localizeString(getContext(), "Read more..."))) {
                              Fragment frag = new NewsListFragment();
                              Bundle bundle = new Bundle();
                              // The fragment receives the feed to show under the "feedName"
                              // argument key.
                              bundle.putString("feedName", item.feedName);
                              frag.setArguments(bundle);

                              if (mParentController != null) {
                                 mParentController.launchFragment(frag);
                              }
                           }
                           else {
                              Intent i = new Intent(Intent.ACTION_VIEW);
                              i.setData(Uri.parse(item.permalink));
                              getContext().startActivity(i);
                           }
                        }
                     });
                  }
               });
            }
         }

         // Runs once after every feed has been processed, ending the refresh started in update().
         if (swipeView != null) {
            swipeView.setRefreshing(false);
         }
      }
   }
}
