/*
 * Lists the locally stored videos, newest first, and opens a tapped video in VideoPlayer.
 * onActivityCreated records the timed action, gets the ImageLoader and starts
 * InitializeVideosTask. That task's background step reads list metrics, queries Video rows and
 * swaps each thumbnail for a cached local URI when one exists. Its onPostExecute installs the
 * VideosListAdapter, registers this fragment as the click listener and restores scrollPosition.
 * The static handleVideoFragmentAction offers the same Open, Download, Stream and Email dialog as
 * VideoPlaylistFragment, but without touching the splash screen.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.DataClasses.Video;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.Utils.Temporal;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VideosListFragment extends TimedFragment implements AdapterView.OnItemClickListener {
    public final static String TAG = "VideosListFragment";
    public VideosListFragment() { super(); fragmentTag = TAG; }

    /**
     * Chooses buttons from the matching userDownloads row: no row gives Stream, Download and
     * Email, and a row with non-null completed gives Open and Email. A row whose completed is null
     * leaves only Email, because videoDownloaded is still set. If the query throws before a row is
     * found, Download and Stream are still offered.
     */
    static public void handleVideoFragmentAction(final Context ctx, final String url, final String title, final String exhibitorName, final String videoId, final String exhibitorId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(SyncEngine.localizeString(ctx, "What would you like to do with ") + title + "?");
        builder.setMessage(SyncEngine.localizeString(ctx, "Press back to cancel."));

        Cursor cursor = null;
        boolean videoDownloaded = false;
        try {
            // completed decides whether Open is shown, and localPath is the file that Open plays.
            cursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ?", new String[] {url});
            if (cursor.moveToFirst()) {
                if (!cursor.isNull(0)) {
                    final String path = cursor.getString(2);
                    builder.setPositiveButton("Open", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            UserDatabase.logAction(ctx, "Opening Exhibitor Video", exhibitorId, videoId);
                            Intent openIntent = new Intent(ctx, VideoPlayer.class);
                            File file = new File(path);
                            // Both branches build the URI with Links.createFileUri; from Android N
                            // the intent also carries read permission for VideoPlayer.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                openIntent.setData(Links.createFileUri(ctx, file));
                            } else {
                                openIntent.setData(Links.createFileUri(ctx, file));
                                openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            ctx.startActivity(openIntent);
                        }
                    });
                }
                videoDownloaded = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FMApplication.handleSilentException(e);
        }  finally {
            if ( cursor != null ) {
                cursor.close();
            }
        }

        if (!videoDownloaded) {
            builder.setNeutralButton(SyncEngine.localizeString(ctx, "Download"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Download and Stream act only inside the onConnectionEstablished callback,
                    // after ConnectivityCheck has run.
                    ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                        @Override
                        public void onConnectionEstablished() {
                            UserDatabase.logAction(ctx, "Downloading Exhibitor Video", exhibitorId, videoId);
                            DownloadsManager.addDownload(ctx, "exhibitorVideo", exhibitorId, exhibitorName, videoId, title, url);
                        }
                    });
                }
            });

            builder.setPositiveButton(SyncEngine.localizeString(ctx, "Stream"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
                        @Override
                        public void onConnectionEstablished() {
                            UserDatabase.logAction(ctx, "Streaming Exhibitor Video", exhibitorId, videoId);
                            Intent openIntent = new Intent(ctx, VideoPlayer.class);
                            openIntent.setData(Uri.parse(url));
                            ctx.startActivity(openIntent);
                        }
                    });
                }
            });
        }

        builder.setNegativeButton(SyncEngine.localizeString(ctx, "Email"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                UserDatabase.logAction(ctx, "Emailing Exhibitor Video", exhibitorId, videoId);
                Intent viewIntent = new Intent("android.intent.action.VIEW");
                // Encoding keeps characters such as & or spaces in title and url from splitting
                // the mailto query; a title "Q&A" becomes subject=Q%26A.
                viewIntent.setData(Uri.parse("mailto:?subject=" + Uri.encode(title) + "&body=" + Uri.encode(url)));
                ctx.startActivity(viewIntent);
            }
        });

        builder.create().show();
    }

    /**
     * Shared ImageLoader singleton, fetched in onActivityCreated before the task that builds the
     * adapter starts.
     */
    ImageLoader imageLoader;

    /**
     * Filled in the background task; of these, rowMetrics supplies each new row's
     * background-color.
     */
    JSONObject listMetrics;
    JSONObject tableMetrics;
    JSONObject rowMetrics;

    /**
     * Row index placed at the top of the list once the adapter is installed; 0 starts at the first
     * video.
     */
    public int scrollPosition = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.library_list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTimedAction("Videos");
        imageLoader = ImageLoader.getInstance();
        init();
    }

    private void init() {
        new InitializeVideosTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The Video comes from the adapter's list at this position, and its serverId keys the
        // format query.
        Video video = (Video)parent.getAdapter().getItem(position);
        // Only the first joined format row is used. A video with no format rows, or whose first
        // format row has a null url, ignores the tap.
        QueryResults cursor = FMDatabase.getDatabase(activity).rawQuery("SELECT videos.externalId, videoFormats.type, videoFormats.url FROM videos INNER JOIN videoFormats ON videos.serverId = videoFormats.videoId WHERE videos.serverId = ?", new String[] {video.serverId});
        if (cursor.moveToFirst() && !cursor.isNull(2)) {
            Intent videoIntent = new Intent(activity, VideoPlayer.class);
            // disableSplashScreen runs only once a usable url has been found.
            disableSplashScreen();
            // The url is known to be non-null here.
            if ( !cursor.isNull(2) && ( cursor.getString(2).startsWith("http://www.youtube.com/watch?v=") ) ) {
                // For watch?v=abc123 the text after "=" is abc123, sent as videoExternalId.
                String youtubeId = cursor.getString(2).split("=")[1];
                videoIntent.putExtra("videoExternalId", youtubeId);
            }
            else if ( cursor.getString(2).contains("/") && cursor.getString(2).contains("?") ) {
                // the id is the last path segment, without the query
                String urlEnd = cursor.getString(2).substring(0, cursor.getString(2).indexOf("?"));
                // For a/b/76543?x=1 the part before "?" is a/b/76543 and the id is 76543.
                String vimeoId = urlEnd.substring(urlEnd.lastIndexOf("/") + 1);
                videoIntent.putExtra("videoExternalId", vimeoId);
            }
            else {
                // A url lacking a "?" or a "/" goes to VideoPlayer unchanged as intent data.
                videoIntent.setData(Uri.parse(cursor.getString(2)));
            }
            // Every branch reaches this single startActivity, so one tap starts at most one
            // player.
            startActivity(videoIntent);
        }
    }

    /**
     * Adapts the fetched Video list; positions map straight to list indexes, and item ids are the
     * positions.
     */
    private class VideosListAdapter extends BaseAdapter {

        List<Video> videosList;
        SimpleDateFormat simpleDateFormat;

        public VideosListAdapter(List<Video> videosList) {
            this.videosList = videosList;
            // The date format comes from Temporal for this activity and is reused for every row.
            simpleDateFormat = Temporal.getDateTimeFormat(activity);
        }

        @Override
        public int getCount() {
            return videosList.size();
        }

        @Override
        public Object getItem(int position) {
            return videosList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListViewHolder holder;

            // New rows are inflated and styled once and their holder is cached in the tag;
            // recycled rows reuse the holder and styling, so only content is set below.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.videos_list_row, null);
                holder = new ListViewHolder();

                holder.listTitle = (TextView)convertView.findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView)convertView.findViewById(R.id.list_complex_caption);
                holder.listImage = (ImageView)convertView.findViewById(R.id.thumbnail);
                holder.listDate = (TextView)convertView.findViewById(R.id.video_date);

                // rowMetrics is assigned in InitializeVideosTask before this adapter is created,
                // so it is already set when rows are built.
                convertView.setBackgroundColor(Color.parseColor(rowMetrics.optString("background-color")));
                ListUtils.enforceTextSizeLimits(activity, holder.listTitle);
                ListUtils.enforceTextSizeLimits(activity, holder.listCaption);
                ListUtils.enforceTextSizeLimits(activity, holder.listDate);

                // The date may wrap over several lines instead of being cut off, and its size
                // drops to 11 when getTextSize reports more than 11.
                holder.listDate.setEllipsize(null);
                holder.listDate.setSingleLine(false);
                if (holder.listDate.getTextSize() > 11) {
                    holder.listDate.setTextSize(11);
                }
                convertView.setTag(holder);
            }
            else {
                holder = (ListViewHolder)convertView.getTag();
            }

            Video video = videosList.get(position);
            // Null or empty thumbnails skip the image load.
            if (video.thumbnail != null && video.thumbnail.length() > 0) {
                imageLoader.displayImage(video.thumbnail, holder.listImage);
            }
            holder.listTitle.setText(video.title);
            holder.listCaption.setText(video.summary);
            holder.listDate.setText(simpleDateFormat.format(video.date));

            return convertView;
        }


    }

    /**
     * Builds the adapter off the UI thread; onPostExecute runs on the UI thread and is the only
     * step that touches the ListView.
     */
    private class InitializeVideosTask extends AsyncTask<Void, Void, ListAdapter> {
        @Override
        protected ListAdapter doInBackground(Void... voids) {
            setActionBarTitle(SyncEngine.localizeString(activity, "Videos"));

            // Metrics are read before the adapter is built, so rowMetrics is ready for getView.
            listMetrics = SyncEngine.getListMetrics(activity, "default");
            tableMetrics = listMetrics.optJSONObject("table");
            rowMetrics = listMetrics.optJSONObject("row");

            List<Video> videosList;
            try {
                // With no filter arguments, all Video rows are read, sorted by date descending and
                // then by upper-cased title, so letter case does not affect ties.
                videosList = CoreAppsDatabase.getInstance(activity).query(Video.class, null, null, null, "date desc, upper(title)");
                for ( Video video : videosList ) {
                    // A cached local copy replaces the thumbnail URL so the image loader reads
                    // from it; without one, the URL is queued for caching and the remote URL is
                    // kept.
                    Uri photoUri = ImageCaching.localURLForURL(activity, video.thumbnail, false);
                    if ( photoUri != null ) {
                        video.thumbnail = photoUri.toString();
                    }
                    else {
                        ImageCaching.cacheURL(activity, video.thumbnail, null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                FMApplication.handleSilentException(e);
                videosList = new ArrayList<Video>();
            }

            return new VideosListAdapter(videosList);
        }

        @Override
        public void onPostExecute(ListAdapter listAdapter) {
            ListView listView = (ListView)parentView.findViewById(android.R.id.list);
            listView.setAdapter(listAdapter);
            listView.setOnItemClickListener(VideosListFragment.this);
            // Restores scrollPosition with no offset from the top edge.
            listView.setSelectionFromTop(scrollPosition, 0);
        }
    }
}
