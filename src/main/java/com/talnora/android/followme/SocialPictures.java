/*
 * Shows a shared grid of social photos fetched from the server and lets the user post a new one by
 * choosing or taking a picture, then captioning and uploading it. Refreshes start from update() or
 * a pull-to-refresh gesture: a connectivity check runs GetPhotosTask in the background, and its
 * result replaces the static photos list before the grid adapter is rebuilt. Picture results
 * return as local broadcasts sent by the static helpers, and the receiver each page registers in
 * its constructor turns them into a caption dialog and then an upload activity. The static photos
 * list, the static label strings and the load limit are shared across all instances, and the
 * receiver must be unregistered in onDestroy.
 */
package com.talnora.android.followme;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talnora.android.followme.DataTypes.GalleryPhoto;
import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.Utils.Device;
import com.talnora.android.followme.Utils.Image;
import com.talnora.android.followme.Utils.Links;
import com.talnora.android.followme.Utils.Theming;
import com.talnora.android.followme.test_show.R;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialPictures extends Page implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
  private static final String STATS_SCREEN_IDENTIFIER = "Social Screen";

  public static final String TAKE_SOCIAL_PICTURE = "takeSocialPicture";
  public static final String CHOOSE_SOCIAL_PICTURE = "chooseSocialPicture";
  public static final String UPDATE_SOCIAL_PICTURES = "updateSocialPictures";
  /**
   * Assigned, not final, because the constructor localizes them; every new page overwrites the
   * shared values, and the post dialog compares tapped labels against them.
   */
  private static String PICTURE_CHOOSE;
  private static String PICTURE_TAKE;
  private static String INSTAGRAM_POST;

  private static final int PHOTO_PREVIEW_SIZE = 300;
  public static final int INITIAL_PHOTOS_TO_LOAD = 50;

  /**
   * Shared, mutable list that the adapter, the menu and the post dialog all read; it is replaced
   * wholesale after each fetch and may be null before the first fetch or after a failed one.
   */
  public static ArrayList<GalleryPhoto> photos;

  // UI
  protected SwipeRefreshLayout swipeView;
  /**
   * Non-null while a caption dialog exists; captionPicture opens nothing while it is set, and only
   * dismissCaptionDialog clears it.
   */
  protected AlertDialog captionPictureDialog;

  // Data
  protected ImageLoader imageLoader;
  /**
   * Static, so it starts at 0; refreshGallery raises it to INITIAL_PHOTOS_TO_LOAD before each
   * adapter is built, and the adapter copies it as its item cap.
   */
  protected static int numPhotosToLoad;
  protected String title;
  protected DisplayImageOptions options;
  /**
   * Built lazily once by getGalleryDisplayImageOptions and then reused by every instance.
   */
  protected static DisplayImageOptions galleryDisplayImageOptions;
  protected Uri mUri;
  protected PhotoGalleryAdapter adapter;
  /**
   * Kept so refreshPhotos can see whether a fetch is already running and skip starting a second
   * one.
   */
  protected GetPhotosTask getPhotosTask;
  GridView gridview;

  public SocialPictures(ParentController parentController, String title) {
    super(parentController);

    this.title = title;

    imageLoader = ImageLoader.getInstance();

    PICTURE_CHOOSE = SyncEngine.localizeString(getContext(),"Choose Picture...");
    PICTURE_TAKE = SyncEngine.localizeString(getContext(),"Take Picture...");
    INSTAGRAM_POST = SyncEngine.localizeString(getContext(),"Post to Instagram");

    // The same receiver is registered once per action, so one instance handles all three
    // broadcasts; each constructed page adds its own registration, which onDestroy removes.
    LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver, new IntentFilter(UPDATE_SOCIAL_PICTURES));
    // Each action gets its own filter, but all point at the same receiver instance, so one
    // unregisterReceiver call in onDestroy removes all three.
    LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver, new IntentFilter(CHOOSE_SOCIAL_PICTURE));
    LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver, new IntentFilter(TAKE_SOCIAL_PICTURE));
  }

  private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The optional "image" extra carries the picture Uri as a string, matching how the static
      // senders below encode it; without the extra the handlers fall back to their own default
      // Uri.
      if (intent.getAction().equals(UPDATE_SOCIAL_PICTURES)) {
        dismissCaptionDialog();
        update();
      } else if (intent.getAction().equals(CHOOSE_SOCIAL_PICTURE)) {
        Uri uri = null;
        if (intent.hasExtra("image")) {
          uri =  Uri.parse(intent.getStringExtra("image"));
        }
        onChoosePicture(uri);
      } else if (intent.getAction().equals(TAKE_SOCIAL_PICTURE)) {
        Uri uri = null;
        if (intent.hasExtra("image")) {
          uri =  Uri.parse(intent.getStringExtra("image"));
        }
        onTakePicture(uri);
      }
    }
  };

  /**
   * Static senders let code that only has a Context, such as an activity result handler, reach
   * every registered page without holding a reference to one.
   */
  public static void updatePictures(Context context) {
    Intent intent = new Intent(UPDATE_SOCIAL_PICTURES);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  public static void onTakePicture(Context context, Uri uri) {
    Intent intent = new Intent(TAKE_SOCIAL_PICTURE);
    if (uri != null) {
      intent.putExtra("image", uri.toString());
    }
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  public static void onChoosePicture(Context context, Uri uri) {
    Intent intent = new Intent(CHOOSE_SOCIAL_PICTURE);
    if (uri != null) {
      intent.putExtra("image", uri.toString());
    }
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  @Override
  protected View initView(Context context) {
    LayoutInflater inflater = LayoutInflater.from(context);
    View v = inflater.inflate(R.layout.photos_grid_layout, null);

    swipeView = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshView);
    swipeView.setOnRefreshListener(this);

    gridview = v.findViewById(R.id.pull_to_refresh_gridview);

    // Image loading continues during an ordinary scroll and pauses only during a fling, which
    // limits decoding work while the grid moves fast.
    PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, false, true);
    gridview.setOnScrollListener(listener);

    gridview.setOnItemClickListener(this);

    ((ImageView) v.findViewById(R.id.emptyGallery)).setImageDrawable(context.getResources().getDrawable(R.drawable.nophotos));

    return v;
  }

  /**
   * The detail pager opens from the connection-established callback, so a tap waits for the
   * connectivity check before anything is launched.
   */
  public void itemClicked(final int position) {
    ConnectivityCheck.isConnected(getContext(), new ConnectivityCheck.ConnectivityDeterminedListener() {
      @Override
      public void onConnectionEstablished() {
        loadDetailPager(position);
      }
    });
  }

  @Override
  protected List<View> populateMenuItems() {
    List<View> menuItems = new ArrayList<>();

    boolean canPost= SyncEngine.isFeatureEnabled(getContext(), "socialPostPhoto", true);
    // Only matters when posting is disabled: the camera button then still appears if there are
    // photos, and showPostDialog routes it to instagramPost.
    boolean hasPhotos= (!canPost && photos != null && photos.size() > 0);

    if (canPost || hasPhotos) {
      ImageView postPhotoButton = new ImageView(getContext());
      postPhotoButton.setClickable(true);
      postPhotoButton.setImageDrawable(Theming.getActionBarDrawable(getContext(), R.drawable.ic_menu_camera));
      postPhotoButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showPostDialog();
        }
      });
      menuItems.add(postPhotoButton);
    }

    return menuItems;
  }

  @Override
  public void update() {
    refreshPhotosAndGallery();
  }

  @Override
  public void onRefresh() {
    update();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    itemClicked(position);
  }

  @Override
  public void onShow() {
    if (mParentController != null) {
      mParentController.updateActionBar(title);
    }
    setTimedAction("Photo Gallery");
    startTiming();
  }

  @Override
  public void onHide() {
    stopTiming();
  }

  @Override
  public void onDestroy() {
    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
  }

  private static final String CAMERA_MENU_ITEM = "Camera";

  private void showPostDialog() {
    // Recomputed at tap time rather than reused from populateMenuItems, because the feature flag
    // or the photo list may have changed since the menu was built.
    boolean canPost = SyncEngine.isFeatureEnabled(getContext(), "socialPostPhoto", true);
    boolean hasPhotos = (photos != null && photos.size() > 0);

    boolean canSeeCameraButton = canPost || hasPhotos;
    final ArrayList<String> itemsArray = new ArrayList<>();
    // With posting enabled the dialog lists choose and take; with posting off but photos present
    // it skips the dialog and opens the external app instead.
    if (canPost) {
      itemsArray.add(SyncEngine.localizeString(getContext(), PICTURE_CHOOSE));
      itemsArray.add(SyncEngine.localizeString(getContext(), PICTURE_TAKE));
    } else if (canSeeCameraButton) {
      instagramPost();
      return;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setTitle(SyncEngine.localizeString(getContext(),"Post"));
    // The array is final so the click listener can map the tapped index back to its label.
    final String[] itemsArray1 = itemsArray.toArray(new String[itemsArray.size()]);
    builder.setItems(itemsArray1, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {

        final Activity activity = mParentController.getActivity();
        // Labels are matched by recomputing the same localized string, so a tap maps to an action
        // only while localizeString returns identical text for both calls.
        if (itemsArray1[which].equals(SyncEngine.localizeString(getContext(), PICTURE_CHOOSE))) {
          ((PanesActivity)activity).getPermissionHandler().requestPermission(
            SyncEngine.localizeString(activity,
              "storagePermissionRequested",
              "The external storage write permission is required for selecting photos."),
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new PermissionHandler.PermissionCallback() {
              @Override
              public void onPermissionGranted() {
                // The picker opens only after the storage permission is granted; a denial leaves
                // the dialog closed with no further action.
                photosPostPic();
              }

              @Override
              public void onPermissionDenied() {}
            }, true);

        } else if (itemsArray1[which].equals(SyncEngine.localizeString(getContext(), PICTURE_TAKE))) {
          ((PanesActivity)activity).getPermissionHandler().requestPermission(
            SyncEngine.localizeString(activity,
              "cameraPermissionRequested",
              "The camera and external storage write permissions are required for taking photos."),
            new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new PermissionHandler.PermissionCallback() {
              @Override
              public void onPermissionGranted() {
                // The camera needs both permissions, since it writes its output file to external
                // storage.
                photosTakePic();
              }

              @Override
              public void onPermissionDenied() {}
            }, true);
        }
      }
    });
    builder.show();

  }

  //  PHOTOS

  private void refreshPhotosAndGallery() {
    // Gallery rebuild is deferred until the fetch finishes, because refreshGallery reads the
    // static photos list that the task replaces.
    refreshPhotos(new GetPhotosListener() {
      @Override
      public void onGetPhotosComplete() {
        refreshGallery();
      }
    });
  }

  public void refreshGallery() {
    // Options are fetched lazily so the shared static builder runs only on first use.
    if (options == null) {
      options = getGalleryDisplayImageOptions();
    }
    if (numPhotosToLoad == 0) {
      numPhotosToLoad = INITIAL_PHOTOS_TO_LOAD;
    }

    // Stops the pull-to-refresh spinner here, so it ends whenever a fetch completes, successful or
    // not.
    swipeView.setRefreshing(false);
    // A new adapter is built on every refresh instead of being notified, so it snapshots the
    // current list and load limit.
    adapter = new PhotoGalleryAdapter(photos);
    gridview.setAdapter(adapter);
    gridview.setOnItemClickListener(this);
    updateVisibility();
  }

  /**
   * Lets callers swap in a list directly; it overwrites the static field that every page reads.
   */
  public void refreshGallery(ArrayList<GalleryPhoto> photos) {
    SocialPictures.photos = photos;
    refreshGallery();
  }

  private interface GetPhotosListener {
    void onGetPhotosComplete();
  }

  public void refreshPhotos(final GetPhotosListener listener) {
    ConnectivityCheck.isConnected(getContext(), new ConnectivityCheck.ConnectivityDeterminedListener() {
      @Override
      public void onConnectionEstablished() {
        // Starts a new task only when none is running; a refresh requested during a running fetch
        // is dropped, and its listener is never called.
        if (getPhotosTask == null || getPhotosTask.getStatus() == AsyncTask.Status.FINISHED || getPhotosTask.getStatus() == AsyncTask.Status.PENDING) {
          getPhotosTask = new GetPhotosTask(listener);
          getPhotosTask.execute();
        }
      }
    });
  }

  /**
   * A non-empty list shows the grid on black, while null or empty shows the placeholder image on
   * white; for example, a failed fetch leaves photos null and so shows the placeholder.
   */
  private void updateVisibility() {
    if (photos != null && photos.size() > 0 ) {
      mRootView.findViewById(R.id.pull_to_refresh_gridview).setVisibility(View.VISIBLE);
      mRootView.findViewById(R.id.parent_rl).setBackgroundColor(getContext().getResources().getColor(android.R.color.black));
      mRootView.findViewById(R.id.emptyGallery).setVisibility(View.GONE);
    } else {
      mRootView.findViewById(R.id.pull_to_refresh_gridview).setVisibility(View.GONE);
      mRootView.findViewById(R.id.parent_rl).setBackgroundColor(getContext().getResources().getColor(android.R.color.white));
      mRootView.findViewById(R.id.emptyGallery).setVisibility(View.VISIBLE);
    }
  }

  public static DisplayImageOptions getGalleryDisplayImageOptions() {
    if (galleryDisplayImageOptions == null) {
      // RGB_565 uses two bytes per pixel instead of four for ARGB_8888, halving memory per
      // thumbnail; the placeholder drawable covers both loading and empty Uris, and images are
      // cached in memory and on disk.
      galleryDisplayImageOptions = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.badimage)
        .showImageForEmptyUri(R.drawable.badimage)
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .considerExifParams(false)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
    }

    return galleryDisplayImageOptions;
  }

  private void loadDetailPager(int position) {
    if (mParentController == null) {
      return;
    }

    // The detail fragment receives only an index and a flag, so the position must match the order
    // of the current photos list that the grid was built from.
    Bundle args = new Bundle();
    args.putInt("position", position);
    args.putBoolean("social_screen", true);
    PhotoDetailFragment photoDetailFragment = new PhotoDetailFragment();
    photoDetailFragment.setArguments(args);
    mParentController.launchFragment(photoDetailFragment);
  }

//   POST A PHOTO BY CHOOSING FROM PHOTOS OR TAKING A NEW PHOTO

  private void photosPostPic() {
    logAction(getContext(), "Choosing Photo", STATS_SCREEN_IDENTIFIER);
    Intent intent = new Intent();
    // Any image MIME type is accepted, and the chooser lets the user pick which app supplies it.
    intent.setType("image/*");
    intent.setAction(Intent.ACTION_GET_CONTENT);

    if (mParentController != null) {
      mParentController.launchActivityForResult(Intent.createChooser(intent,
        SyncEngine.localizeString(getContext(), "Select Picture")), FMPanesActivity.RequestCodes.SOCIAL_PHOTOS_SELECT_PICTURE);
    }
  }

  private void photosTakePic() {
    try {
      logAction(getContext(), "Taking Photo", STATS_SCREEN_IDENTIFIER);
      Intent takePicturesIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      // This file is the same one onTakePicture falls back to, so a camera result with no Uri is
      // read from where the camera was told to write.
      File photo = new File(Environment.getExternalStorageDirectory(),  "temp.jpg");
      takePicturesIntent.putExtra(MediaStore.EXTRA_OUTPUT, Links.createFileUri(mParentController.getContext(), photo));
      if (mParentController != null) {
        mParentController.launchActivityForResult(takePicturesIntent, FMPanesActivity.RequestCodes.SOCIAL_PHOTOS_TAKE_PICTURE);
      }
    } catch (final Exception e) {
      e.printStackTrace();
    } catch (OutOfMemoryError e) {
      UploadPicture.showPictureTooLargeToast(getContext());
    }
  }

  private void onChoosePicture(final Uri uri) {
    // A null broadcast Uri falls back to the mUri field.
    captionPicture(uri != null ? uri : mUri);
  }

  private void onTakePicture(final Uri uri) {
    Context context = getContext();
    // Without a Uri in the broadcast, this rebuilds the Uri of the temp file that photosTakePic
    // passed to the camera as its output.
    final Uri photoURI = uri != null ? uri :
      Links.createFileUri(context, new File(Environment.getExternalStorageDirectory(),  "temp.jpg"));
    if (photoURI != null) {
      captionPicture(photoURI);
    }
  }

  private void captionPicture(final Uri imageUri) {
    // Only one caption dialog exists at a time; a picture arriving while the field is still set is
    // ignored.
    if (captionPictureDialog == null && imageUri != null) {
      Bitmap bitmap = null;
      try {
        // The preview is scaled to at most PHOTO_PREVIEW_SIZE and rotated according to the image,
        // and any failure, including running out of memory, leaves the bitmap null and is reported
        // silently.
        bitmap = Image.getThumbnail(getContext(), imageUri, PHOTO_PREVIEW_SIZE);
        bitmap = Image.autoRotateBitmap(getContext(), bitmap, imageUri);
      } catch (OutOfMemoryError e) {
        e.printStackTrace();
        FMApplication.handleSilentException(e);
        bitmap = null;
      } catch (Exception e) {
        e.printStackTrace();
        FMApplication.handleSilentException(e);
        bitmap = null;
      }

      LayoutInflater inflater = LayoutInflater.from(getContext());
      View v = inflater.inflate(R.layout.caption_photo, null);

      ImageView preview = v.findViewById(R.id.photoPreviewIv);
      // Below KITKAT the preview is drawn in a software layer.
      if (!Device.apiLevelCheck(Build.VERSION_CODES.KITKAT)) {
        preview.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
      }
      if (bitmap != null) {
        preview.setImageBitmap(bitmap);
      } else {
        // With no preview bitmap the dialog still opens, so the user can caption and upload
        // without seeing the image.
        preview.setVisibility(View.GONE);
      }

      final EditText photoCaption = v.findViewById(R.id.photoCaptionEt);
      photoCaption.setHint(SyncEngine.localizeString(getContext(), "Caption"));

      captionPictureDialog = new AlertDialog.Builder(getContext())
        .setTitle(SyncEngine.localizeString(getContext(), "Caption Picture"))
        .setView(v)
        .setPositiveButton(SyncEngine.localizeString(getContext(),"Upload") , new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // The caption is read before dismissing, and dismissal clears the field so the next
            // picture can open a fresh dialog.
            final String caption = photoCaption.getText().toString();
            dismissCaptionDialog();
            uploadPhoto(imageUri, caption);
          }
        }).create();

      this.captionPictureDialog.show();
    }
  }

  /**
   * Synchronized because the receiver and the dialog button can both dismiss; the field is cleared
   * only when the dialog was actually showing.
   */
  private synchronized void dismissCaptionDialog() {
    if (captionPictureDialog != null && captionPictureDialog.isShowing()) {
      captionPictureDialog.dismiss();
      captionPictureDialog = null;
    }
  }

  private void uploadPhoto(Uri imageUri, String caption) {
    Intent intent = new Intent(getContext(), UploadPicture.class);
    intent.putExtra(Intent.EXTRA_STREAM, imageUri);
    // An empty caption is sent as no extra at all, rather than as an empty string.
    if (caption != null && caption.length() > 0) {
      intent.putExtra("caption", caption);
    }
    // Passes the "silent" flag to UploadPicture; the result returns under SOCIAL_PHOTO_UPLOAD.
    intent.putExtra("silent", true);

    UserDatabase.logAction(getContext(), "Uploading Photo", STATS_SCREEN_IDENTIFIER);

    if (mParentController != null) {
      mParentController.launchActivityForResult(intent, FMPanesActivity.RequestCodes.SOCIAL_PHOTO_UPLOAD);
    }
  }

  // Inner Class to Get Photos from Server

  private class GetPhotosTask extends AsyncTask<Void, Void, Boolean>{
    JSONArray images;
    GetPhotosListener listener;
    ArrayList<GalleryPhoto> allPhotos;

    public GetPhotosTask(GetPhotosListener listener) {
      this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      HttpURLConnection conn = null;
      String urlString= SyncEngine.getServerUrl(getContext()) + "/" + SyncEngine.abbreviation(getContext())+"/pictures/json";
      URL url;

      try {
        url = new URL(urlString);
        conn = (HttpURLConnection) url.openConnection();
        // Allows 10 seconds to connect and 60 seconds for each read before an IOException ends the
        // task with false.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(60000);
        conn.setRequestMethod("GET");
        conn.connect();
      }  catch (IOException ioe) {
        ioe.printStackTrace();
        return false;
      }

      // Read the photos JSON
      ByteArrayOutputStream builder = new ByteArrayOutputStream();
      InputStream is;
      try {
        is = conn.getInputStream();
        byte[] buffer = new byte[1024];
        int numRead = 0;
        // Reads in 1024-byte chunks until read returns -1 at end of stream, then decodes the whole
        // body as UTF-8.
        while ((numRead = is.read(buffer)) > 0) {
          builder.write(buffer, 0, numRead);
        }
      } catch (IOException e) {
        e.printStackTrace();
        return false;
      }

      try {
        JSONObject json = new JSONObject(new String(builder.toByteArray(), StandardCharsets.UTF_8));
        // The response must be an object whose "images" key holds an array, otherwise a
        // JSONException ends the task with false and allPhotos stays null.
        images = json.getJSONArray("images");
        organizePhotos();
      } catch (JSONException e) {
        e.printStackTrace();
        return false;
      }

      return true;
    }

    private void organizePhotos(){
      allPhotos = new ArrayList<>();

      for (int i = 0; i < images.length(); i++) {
        try {
          JSONObject json = images.getJSONObject(i);
          GalleryPhoto photo = new GalleryPhoto();
          photo.fullImage = json.getString("full_image");

          // Flagged photos are skipped by full image URL before the other fields are read, so they
          // never reach the list.
          if (UserDatabase.isPhotoFlagged(getContext(), photo.fullImage)) {
            continue;
          }

          photo.rawId = json.getString("raw_id");
          photo.id = json.getString("id");
          photo.originalUrl = json.getString("original_url");
          photo.thumbnail = json.getString("thumbnail");
          photo.service = json.getString("service");
          photo.caption = json.getString("caption");
          photo.height = json.getInt("height");
          photo.width = json.getInt("width");

          allPhotos.add(photo);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    @Override
    public void onPostExecute(Boolean success) {
      // Runs on the main thread and ignores success, so a failed fetch stores null and the gallery
      // shows its empty state.
      photos = allPhotos;
      refreshGallery(photos);

      // For update() this listener runs refreshGallery again after the one just above.
      if (listener != null) {
        listener.onGetPhotosComplete();
      }
        }

  }

  public class PhotoGalleryAdapter extends BaseAdapter {
    /**
     * Replaced in the constructor by the shared numPhotosToLoad, so the grid shows at most that
     * many photos.
     */
    int count = INITIAL_PHOTOS_TO_LOAD;
    ArrayList<GalleryPhoto> photos;

    public PhotoGalleryAdapter(ArrayList<GalleryPhoto> photos) {
      this.photos = photos;
      this.photos = photos;
      count = numPhotosToLoad;
    }

    @Override
    public int getCount() {
      if (photos == null) {
        return 0;
      }
      // Caps the visible items, for example 120 photos with a limit of 50 give 50 cells, and 10
      // photos give 10.
      return Math.min(count, photos.size());
    }

    @Override
    public Object getItem(int position) {
      return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Every item reports id 0, so nothing in the grid may rely on item ids to tell photos apart.
      return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
      LayoutInflater inflater = LayoutInflater.from(getContext());
      View v = inflater.inflate(R.layout.gallery_grid_item, null);

      final ImageView imageView = (ImageView) v.findViewById(R.id.gallery_grid_image);
      int imageSize = getContext().getResources().getDimensionPixelSize(com.handmark.pulltorefresh.library.R.dimen.gallery_image_size);
      imageView.setLayoutParams(new RelativeLayout.LayoutParams(imageSize, imageSize));
      imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      imageView.setPadding(3, 3, 3, 3);

      RelativeLayout loadingPanel = (RelativeLayout) v.findViewById(R.id.loadingPanel);

      final GalleryPhoto photo = photos.get(position);
      if (photo.thumbnail.startsWith("http://")) {
        photo.thumbnail = photo.thumbnail.replace("http", "https");
      }

      // Shows the loading panel while the image loads; success, failure and cancellation all hide
      // it and show the image view again, which falls back to the placeholder when nothing loads.
      imageLoader.displayImage(photo.thumbnail, imageView, options, new ImageLoadingListener() {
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
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
          imageView.setVisibility(View.VISIBLE);
          loadingPanel.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
          imageView.setVisibility(View.VISIBLE);
          loadingPanel.setVisibility(View.GONE);
        }
      });

      // The image view gets its own click handler that takes the same path as a grid item click,
      // so a tap on the image itself still opens the detail pager.
      imageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          itemClicked(position);
        }
      });

      return v;
    }
  }

  private void instagramPost() {
    // Launches the installed app named in the code when present; otherwise opens that package's
    // store page.
    Intent rawIntent = getContext().getPackageManager().getLaunchIntentForPackage("com.instagram.android");
    if (rawIntent != null) {
      rawIntent.addCategory(Intent.CATEGORY_LAUNCHER);
      getContext().startActivity(rawIntent);
    } else {
      Device.openPlayStoreApp(getContext(), "com.instagram.android");
    }
  }

}
