/*
 * Shows a list of gallery photos as full-screen pages in a ViewPager, with a themed control bar
 * for done, flag, share and previous/next. The list arrives in one of two ways. A "position"
 * argument indexes a static photo list held by the grid or social screen. An "openPhotoId"
 * argument first refreshes the grid's photos and then looks that id up. displayImage stores the
 * list and index, and refreshImage builds the pager adapter. The shared position field is kept in
 * step by swipes and the arrow buttons, and the save, share and flag actions all act on
 * photos.get(position). Save and share load the full image through the image loader and write a
 * PNG to external storage; flagging posts to the server on a background task and then leaves the
 * screen.
 */
package com.talnora.android.followme;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talnora.android.followme.DataTypes.GalleryPhoto;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;

/**
 * Long clicks on any page's PhotoView come back to this fragment through onLongClick, which opens
 * the save dialog.
 */
public class PhotoDetailFragment extends TimedFragment implements View.OnLongClickListener {
    /**
     * Copied into the base class's fragmentTag by the constructor.
     */
    public static final String TAG = "photoDetailFragment";

    /**
     * The list being paged, stored as the reference passed to displayImage; it stays null until
     * that call.
     */
    private ArrayList<GalleryPhoto> photos;
    /**
     * Index of the page on screen, always read together with photos; every save, share, flag and
     * log call uses photos.get(position).
     */
    private int position;

    ViewPager pager;
    ImageView prev;
    ImageView next;

    /**
     * Foreground colour for the control bar's text and icon tints, taken from the theme in
     * onActivityCreated.
     */
    int fgColor;
    int bgColor;

    ImageLoader imageLoader;

    /**
     * Marks this fragment as not belonging to the left pane and gives it its tag.
     */
    public PhotoDetailFragment() {
        fragmentTag = TAG;
        leftPaneFragment = false;
    }

    /**
     * Rebuilt on each refreshImage call, so a new list always gets a fresh adapter.
     */
    ImagePagerAdapter adapter;

    // for share dialog
    ListPopupWindow listPopupWindow;

    // progress dialog for loading photo
    ProgressDialog progressDialog;

    /**
     * Holds the most recent flag request; FLAG_PHOTO and FLAG_CAPTION are the values sent as the
     * "type" form field.
     */
    FlagPhotoTask flagPhotoTask;
    public static int FLAG_PHOTO = 0;
    public static int FLAG_CAPTION = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        disableCustomBackground();
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.photo_detail_layout);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The action bar stays hidden while this screen is up; onBackPressed shows it again before
        // leaving.
        hideActionBar();

        pager = parentView.findViewById(R.id.pager);
        imageLoader = ImageLoader.getInstance();

        // A missing theme variable falls back to white. A value Color.parseColor cannot read
        // throws IllegalArgumentException here.
        ThemeVariable fgColorThemeVariable = SyncEngine.getThemeVariable(activity, "navbar-fg-color");
        fgColor = fgColorThemeVariable != null ? Color.parseColor(fgColorThemeVariable.value) : Color.WHITE;

        ThemeVariable bgColorThemeVariable = SyncEngine.getThemeVariable(activity, "navbar-bg-color");
        // Background falls back to the app's light gray resource when the theme has no navbar
        // background colour.
        bgColor = bgColorThemeVariable != null ? Color.parseColor(bgColorThemeVariable.value) : activity.getResources().getColor(R.color.ios_light_gray);

        parentView.findViewById(R.id.photo_controls).setBackgroundColor(bgColor);


        TextView done = parentView.findViewById(R.id.photo_controls).findViewById(R.id.done_button);
        done.setText(SyncEngine.localizeString(activity, "Done"));
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done goes through the same path as the back key, so the action bar is restored
                // and an open menu is closed first.
                onBackPressed(false);
            }
        });
        done.setTextColor(fgColor);

        ImageView flag = parentView.findViewById(R.id.photo_controls).findViewById(R.id.flag_button);
        flag.setImageResource(R.drawable.flag);
        flag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag();
            }
        });
        flag.setColorFilter(fgColor);

        // The popup must exist before the share button's listener can show it and before it is
        // anchored to that button.
        initShareMenu();
        ImageView share = parentView.findViewById(R.id.photo_controls).findViewById(R.id.share_button);
        share.setImageResource(R.drawable.share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listPopupWindow.show();
            }
        });
        share.setColorFilter(fgColor);
        listPopupWindow.setAnchorView(share);

        prev = parentView.findViewById(R.id.photo_controls).findViewById(R.id.prev_button);
        prev.setImageResource(R.drawable.arrow_back);
        prev.setColorFilter(fgColor);
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at the first photo; the pager's own page listener also updates position
                // when the page settles.
                if (position > 0) {
                    position--;
                    pager.setCurrentItem(position);
                    updateNavButtons();
                }
            }
        });

        next = parentView.findViewById(R.id.photo_controls).findViewById(R.id.next_button);
        next.setImageResource(R.drawable.arrow_next);
        next.setColorFilter(fgColor);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // photos is only set by displayImage, so pressing next before the photos arrive
                // (the openPhotoId path) does nothing.
                if (photos != null && position < photos.size() - 1) {
                    position++;
                    pager.setCurrentItem(position);
                    updateNavButtons();
                }
            }
        });

        // The image loader is a process-wide singleton, so it is configured only if no one else
        // has done so. Its disk cache lives in the app's private files directory, with cache file
        // names built from URL hash codes.
        if (!imageLoader.isInited()) {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity)
                    .discCache(new UnlimitedDiscCache(activity.getFilesDir()))
                    .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
                    .build();
            imageLoader.init(config);
        }

        // With "position", the "social_screen" flag picks which static list to page through. With
        // "openPhotoId", the grid photos are refreshed first and displayImage runs from the
        // callback.
        if (getArguments() != null) {
            if (getArguments().containsKey("position")) {
                if (getArguments().getBoolean("social_screen", false)) {
                    displayImage(SocialPictures.photos, getArguments().getInt("position"));
                } else {
                    displayImage(PhotosGridViewFragment.photos, getArguments().getInt("position"));
                }
            } else if (getArguments().containsKey("openPhotoId")) {
                final String photoId = getArguments().getString("openPhotoId");

                PhotosGridViewFragment.refreshPhotos(activity, new PhotosGridViewFragment.GetPhotosListener() {
                    @Override
                    public void onGetPhotosComplete() {
                        // If the id is not found, the first photo is shown. An empty refreshed
                        // list shows nothing.
                        if (PhotosGridViewFragment.photos.isEmpty()) {
                            return;
                        }
                        // Linear search by id. For example, ids ["a","b","c"] with openPhotoId "b"
                        // give newPos 1.
                        int newPos = 0;
                        for (int i = 0; i < PhotosGridViewFragment.photos.size(); i++) {
                            GalleryPhoto p = PhotosGridViewFragment.photos.get(i);
                            if (photoId.equals(p.id)) {
                                newPos = i;
                                break;
                            }
                        }

                        displayImage(PhotosGridViewFragment.photos, newPos);
                    }
                });
            }
        }
    }

    /**
     * If the side menu is open, back only closes it. Otherwise the action bar hidden in
     * onActivityCreated is shown again, and the base class handles leaving.
     */
    @Override
    public void onBackPressed(boolean byUser) {
        if (!((PanesActivity)activity).isMenuOpen()) {
            actionBar.show();
            super.onBackPressed(byUser);
        } else {
            ((PanesActivity)activity).menuBack();
        }
    }

    /**
     * Can be called before the view exists. In that case refreshImage returns early and only the
     * list and index are stored.
     */
    public void displayImage(ArrayList<GalleryPhoto> photos, int position) {
        this.photos = photos;
        this.position = position;
        refreshImage();
    }

    DisplayImageOptions options;

    /**
     * position must lie in 0..photos.size()-1; otherwise photos.get below throws
     * IndexOutOfBoundsException, which includes any position on an empty list.
     */
    private void refreshImage() {
        if (photos == null || pager == null) {
            return;
        }

        // Options are fetched lazily from the grid fragment and must be set before the adapter's
        // instantiateItem passes them to the image loader.
        if (options == null) {
            options = PhotosGridViewFragment.getGalleryDisplayImageOptions();
        }

        adapter = new ImagePagerAdapter(activity, photos);
        pager.setAdapter(adapter);

        // The page listener is attached only after this jump, so the first page is logged
        // explicitly on the next lines.
        pager.setCurrentItem(position);
        updateNavButtons();
        UserDatabase.logAction(activity, "Viewing Photo", photos.get(position).id);

        // Swipes update position, log the view and re-dim the arrows, which keeps position valid
        // for save, share and flag.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                position = i;
                UserDatabase.logAction(activity, "Viewing Photo", photos.get(position).id);
                updateNavButtons();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * Returning true consumes the long click, so no other long-click handling runs on the photo.
     */
    @Override
    public boolean onLongClick(View view) {
        savePhoto();
        return true;
    }

    public void displaySaveError() {
        Crouton.makeText(activity, SyncEngine.localizeString(activity, "Unable to save Photo"), Style.ALERT).show();
    }

    /**
     * Each page inflates its own layout holding the zoomable photo, a loading spinner and an
     * optional caption.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        private ArrayList<GalleryPhoto> photos;
        private LayoutInflater inflater;

        ImagePagerAdapter(Context context, ArrayList<GalleryPhoto> photos) {
            this.photos = photos;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity equality is
            // enough here.
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View imageLayout = inflater.inflate(R.layout.item_pager_image, container, false);
            final PhotoView imageView = imageLayout.findViewById(com.evernote.androidsdk.R.id.image);
            imageView.setOnLongClickListener(PhotoDetailFragment.this);
            final RelativeLayout loadingPanel = imageLayout.findViewById(R.id.loadingPanel);
            final TextView caption = imageLayout.findViewById(R.id.photoCaption);

            GalleryPhoto p = photos.get(position);
            // A caption shows only when it is non-null, non-empty and not the literal text "null".
            // Linkify plus LinkMovementMethod make any URLs, emails or phone numbers in it
            // tappable.
            if (p.caption != null && p.caption.length() > 0 && !p.caption.equals("null")) {
                caption.setText(p.caption);
                Linkify.addLinks(caption, Linkify.ALL);
                caption.setVisibility(View.VISIBLE);
                caption.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                caption.setVisibility(View.GONE);
            }

            String uri = photos.get(position).fullImage;
            // insure ssl
            if (uri.startsWith("http://")) {
                uri = uri.replace("http", "https");
            }

            // The spinner shows while loading. The image is shown again on success, failure or
            // cancel, so a failed load leaves an empty image rather than a spinner.
            imageLoader.displayImage(uri, imageView, options, new ImageLoadingListener() {
                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    imageView.setVisibility(View.VISIBLE);
                    loadingPanel.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    imageView.setVisibility(View.GONE);
                    loadingPanel.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    imageView.setVisibility(View.VISIBLE);
                    loadingPanel.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                    imageView.setVisibility(View.VISIBLE);
                    loadingPanel.setVisibility(View.GONE);
                }
            });

            // The view is also returned as the page key that isViewFromObject compares against.
            container.addView(imageLayout, 0);

            return imageLayout;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            View v = (View)object;
            ((ViewPager) container).removeView(v);
        }
    }

    /**
     * Needs photos to be non-null. The arrows dim to half alpha at the ends: with 3 photos,
     * position 0 dims prev and position 2 dims next, and with one photo both are dimmed.
     */
    protected void updateNavButtons() {
        if (position == 0) {
            prev.setAlpha(.5f);
        } else {
            prev.setAlpha(1f);
        }

        if (position == photos.size() - 1) {
            next.setAlpha(.5f);
        } else {
            next.setAlpha(1f);
        }
    }

    @Override
    protected void populateActionBarMenuItems(List<View> list) {
        ImageView share = new ImageView(activity);
        share.setClickable(true);
        share.setImageDrawable(activity.getResources().getDrawable(android.R.drawable.ic_menu_share));
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listPopupWindow.show();
            }
        });
        list.add(share);

        if (listPopupWindow == null) {
            initShareMenu();
            listPopupWindow.setAnchorView(share);
        }

        ImageView flagButton = new ImageView(activity);
        flagButton.setClickable(true);
        flagButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.flag));
        flagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flag();
            }
        });
        list.add(flagButton);
    }

    /**
     * Builds the overflow popup with two rows: index 0 saves and index 1 shares. Both first
     * request the external storage write permission with a localized reason and do nothing if it
     * is denied.
     */
    protected void initShareMenu() {
        int width = activity.getResources().getDimensionPixelSize(R.dimen.overflow_width);
        listPopupWindow = new ListPopupWindow(activity);
        listPopupWindow.setWidth(width);
        listPopupWindow.setHeight(ListPopupWindow.WRAP_CONTENT);
        listPopupWindow.setModal(true);
        // Offset in pixels below the anchor view.
        listPopupWindow.setVerticalOffset(20);
        String shareText = SyncEngine.localizeString(activity, "Share");
        String[] items = { SyncEngine.localizeString(activity, "Save Photo"), shareText };
        final ShareMenuAdapter adapter = new ShareMenuAdapter(activity, R.layout.popout_menu_row, items);
        listPopupWindow.setAdapter(adapter);
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                listPopupWindow.dismiss();
                // The popup is dismissed before the permission flow starts, so the permission
                // prompt does not appear over it.
                if (position == 0) {
                    String message = SyncEngine.localizeString(activity, "savePhotoPermissionRequested", "The external storage write permission is required for saving photos.");
                    requestPermissions(message, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionHandler.PermissionCallback() {
                        @Override
                        public void onPermissionGranted() {
                            savePhoto();
                        }
                        @Override
                        public void onPermissionDenied() {
                        }
                    }, true);
                } else if (position == 1) {
                    String message = SyncEngine.localizeString(activity, "sharePhotoPermissionRequested", "The external storage write permission is required for storing photos so they can be shared with other applications.");
                    requestPermissions(message, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionHandler.PermissionCallback() {
                        @Override
                        public void onPermissionGranted() {
                            sharePhoto();
                        }
                        @Override
                        public void onPermissionDenied() {
                        }
                    }, true);
                }
            }
        });
    }

    /**
     * Asks for confirmation and then fetches the current photo's full image through the image
     * loader. The result is written as a PNG into a "followme" folder at the root of external
     * storage. Failure or cancel of the load, or any exception while writing, shows the save
     * error.
     */
    private void savePhoto() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(SyncEngine.localizeString(activity, "Save photo."));
        builder.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                final GalleryPhoto photo = photos.get(position);
                // Rewrites the shared GalleryPhoto object itself, so every later use of this photo
                // sees the https URL.
                if (photo.fullImage.startsWith("http://")) {
                    photo.fullImage = photo.fullImage.replace("http", "https");
                }

                ImageLoadingListener listener = new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {}

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        displaySaveError();
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        // Logged as soon as the bitmap arrives, before the file is written.
                        UserDatabase.logAction(activity, "Save/Share Photo", photo.id);

                        try {
                            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/followme";
                            File dir = new File(path);
                            if (!dir.exists()){
                                dir.mkdirs();
                            }
                            File file = new File(dir, photo.fullImage.substring(photo.fullImage.lastIndexOf('/') + 1));
                            FileOutputStream fOut = new FileOutputStream(file);
                            // PNG is lossless, so Android ignores the quality argument of 85.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
                            fOut.flush();
                            fOut.close();
                            Crouton.makeText(activity, SyncEngine.localizeString(activity, "Photo Saved."), Style.CONFIRM).show();
                            // Scanning adds the file to the media store so gallery apps can list
                            // it; both scanner callbacks are left empty.
                            MediaScannerConnection.scanFile(activity, new String[]{file.getAbsolutePath()}, null,
                                    new MediaScannerConnection.MediaScannerConnectionClient() {
                                        @Override
                                        public void onMediaScannerConnected() {

                                        }

                                        @Override
                                        public void onScanCompleted(String path, Uri uri) {

                                        }
                                    });
                            Crouton.makeText(activity, SyncEngine.localizeString(activity, "Photo Saved."), Style.CONFIRM).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            displaySaveError();
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                        displaySaveError();
                    }
                };

                imageLoader.loadImage(photo.fullImage, listener);
            }
        });

        builder.setNegativeButton(SyncEngine.localizeString(activity, "No"), null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows a spinner, loads the full image, writes it to "temp/photo.png" on external storage and
     * opens the system share chooser. Because that fixed file is rewritten on each share, only one
     * shared image is on disk at a time.
     */
    private void sharePhoto() {
        final GalleryPhoto photo = photos.get(position);
        showProgressDialog();

        // insure ssl
        if (photo.fullImage.startsWith("http://")) {
            photo.fullImage = photo.fullImage.replace("http", "https");
        }

        ImageLoadingListener listener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                displayShareError();
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                try {
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/temp";
                    File dir = new File(path);
                    if (!dir.exists()){
                        dir.mkdirs();
                    }
                    File file = new File(dir, "photo.png");
                    FileOutputStream fOut = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
                    fOut.flush();
                    fOut.close();
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    // Replaces a null or "null" caption on the shared object with "", so the share
                    // text starts directly with the blank line and the URL.
                    if (photo.caption == null || photo.caption.equals("null")) {
                        photo.caption = "";
                    }
                    // The text is the caption, a blank line, then the web link from getShareUrl.
                    intent.putExtra(Intent.EXTRA_TEXT, photo.caption + "\n\n" + getShareUrl());
                    intent.putExtra(Intent.EXTRA_STREAM, Links.createFileUri(activity, file));
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    } else {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.putExtra(Intent.EXTRA_STREAM, Links.createFileUri(activity, file));
                    }
                    // The spinner is closed before the chooser opens, so it is not left showing
                    // behind the other app.
                    dismissProgressDialog();
                    startActivity(Intent.createChooser(intent, SyncEngine.localizeString(activity, "Share")));
                    UserDatabase.logAction(activity, "Save/Share Photo", photo.id);
                } catch (Exception e) {
                    e.printStackTrace();
                    displayShareError();
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                displayShareError();
            }
        };

        imageLoader.loadImage(photo.fullImage, listener);
    }

    protected String getShareUrl() {
        return SyncEngine.getServerUrl(activity) + "/" + SyncEngine.abbreviation(activity) + "/photos/" + photos.get(position).id;
    }

    /**
     * Closes the share spinner first, because load failures and write errors both end here.
     */
    private void displayShareError() {
        dismissProgressDialog();
        Crouton.makeText(activity, SyncEngine.localizeString(activity, "Unable to share Photo"), Style.ALERT).show();
    }

    /**
     * Safe to call when no dialog was ever shown, because it checks for null and only dismisses a
     * dialog that is showing.
     */
    @Override
    protected void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Makes a new dialog on each call. Cancelling only dismisses it: the image load keeps running,
     * and its callbacks can still open the chooser.
     */
    @Override
    protected void showProgressDialog() {
        progressDialog = new ProgressDialog(activity);

        progressDialog.setMessage(SyncEngine.localizeString(activity, "Loading"));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        progressDialog.show();
    }

    /**
     * Popup rows come from a one-line menu layout. The row's checkbox image is hidden, so only the
     * localized title shows, and inflated rows are reused through a view holder stored in the tag.
     */
    public static class ShareMenuAdapter extends ArrayAdapter<String> {
        private Context ctx;
        private int resource;
        private String[] objects;

        public ShareMenuAdapter(Context context, int resource, String[] objects) {
            super(context, resource, objects);

            this.ctx = context;
            this.resource = resource;
            this.objects = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View mRow;
            ListViewHolder viewHolder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(ctx);

                // The cast needs the row layout's root to be a RelativeLayout, otherwise it throws
                // ClassCastException.
                mRow = (RelativeLayout) inflater.inflate(resource, parent, false);
                viewHolder = new ListViewHolder();

                viewHolder.listTitle = mRow.findViewById(R.id.tvTitle);
                viewHolder.listImage = mRow.findViewById(androidx.appcompat.R.id.checkbox);
                viewHolder.listImage.setVisibility(View.GONE);

                mRow.setTag(viewHolder);
            } else {
                mRow = convertView;
                viewHolder = (ListViewHolder) mRow.getTag();
            }

            viewHolder.listTitle.setText(objects[position]);

            return mRow;
        }
    }

    /**
     * The first choice flags the photo and the second flags the caption. Each asks for
     * confirmation before a FlagPhotoTask of the matching type starts.
     */
    private void flag() {
        CharSequence[] items = new CharSequence[2];
        items[0] = SyncEngine.localizeString(activity, "The photo is inappropriate.");
        items[1] = SyncEngine.localizeString(activity, "The caption is inappropriate.");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(SyncEngine.localizeString(activity, "Flag Photo"));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    flagPhoto();
                } else if (item == 1) {
                    flagCaption();
                }
            }
        });

        builder.show();
    }

    private void flagCaption() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(SyncEngine.localizeString(activity, "Would you like to report this caption as inappropriate?"));
        builder.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                flagPhotoTask = new FlagPhotoTask(FLAG_CAPTION);
                flagPhotoTask.execute();
            }
        });

        builder.setNegativeButton(SyncEngine.localizeString(activity, "No"), null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void flagPhoto() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(SyncEngine.localizeString(activity, "flagMessage", "Would you like to flag this photograph as inappropriate?"));
        builder.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                flagPhotoTask = new FlagPhotoTask(FLAG_PHOTO);
                flagPhotoTask.execute();
            }
        });

        builder.setNegativeButton(SyncEngine.localizeString(activity, "No"), null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sends one flag report for the current photo. doInBackground reads photos and position from
     * the worker thread as they are at the moment it runs.
     */
    private class FlagPhotoTask extends AsyncTask<Void, Void, Boolean> {
        private int type;

        public FlagPhotoTask(int type) {
            this.type = type;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            GalleryPhoto gp = photos.get(position);
            Uri uriPhoto = Uri.parse(gp.fullImage);
            // The id sent is the last path segment of the full-image URL after
            // Links.removeExtension, not the GalleryPhoto id.
            String url = SyncEngine.getServerAPIUrl(activity) + "/" + SyncEngine.abbreviation(activity) + "/iphone/flagPhoto?id=" + Links.removeExtension(uriPhoto.getLastPathSegment());
            try {
                URL requestUrl = new URL(url);
                HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();
                // Waits up to 10 seconds to connect and up to 240 seconds for a response.
                urlConnection.setConnectTimeout(10000 /* milliseconds */);
                urlConnection.setReadTimeout(240000 /* milliseconds */);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);

                // The flag is recorded in the local database before the request is sent, so it is
                // stored even if the network call fails.
                UserDatabase.flagPhoto(activity, gp.fullImage);

                Map<String, String> data = new HashMap<>();
                // The form body holds just the type, "0" for the photo or "1" for the caption,
                // encoded by Links.getNameValueQuery and written as UTF-8.
                data.put("type", Integer.toString(this.type));

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(Links.getNameValueQuery(data));
                writer.flush();
                writer.close();
                os.close();
                urlConnection.connect();

                // Only HTTP 200 counts as success; any other status or an IOException gives false.
                int response = urlConnection.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK) {
                    return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // These steps run the same whatever the result: the screen closes, the grid reloads,
            // and the action is logged against the current position.
            photoFlagged(position, type);
            if (type == FLAG_PHOTO) {
                UserDatabase.logAction(activity, "Flagging Photo", photos.get(position).id);
            } else if (type == FLAG_CAPTION) {
                UserDatabase.logAction(activity, "Flagging Caption", photos.get(position).id);
            }
        }
    }

    /**
     * Pops this detail screen off the back stack and reloads the grid's photos, so the grid picks
     * up the flag.
     */
    public void photoFlagged(int pos, int type) {
        popLastFragment();
        PhotosGridViewFragment.reloadPhotos(activity);
    }
}
