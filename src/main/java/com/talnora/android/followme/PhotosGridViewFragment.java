/*
 * Hosts one SocialPictures page as a full screen and offers static helpers that other screens
 * call. The fragment forwards its lifecycle to the page: update after creation, onShow and onHide
 * around resume and pause, and onDestroy. It also implements Page.ParentController, through which
 * the page sets the title, starts activities and fragments and opens URLs. refreshPhotos fetches
 * the gallery JSON on a background task and replaces the static photos list, then calls its
 * listener. captionPicture opens the caption dialog that starts UploadPicture, and
 * onActivityResult reacts to picture, camera and upload results.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.talnora.android.followme.DataTypes.GalleryPhoto;
import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.Utils.Image;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The show's photo gallery as a screen of its own ("photos" link). The grid itself is the social
 * screen's SocialPictures page, hosted here; this class adds the entry points that other screens
 * call: the shared photo list for the detail pager, and the caption-and-upload dialog.
 */
public class PhotosGridViewFragment extends TimedFragment implements Page.ParentController {
    public static final String TAG = "photosGridViewFragment";

    /** The photos last fetched through refreshPhotos; PhotoDetailFragment pages through them. */
    public static ArrayList<GalleryPhoto> photos;

    /**
     * Created only once in onCreateView; because the instance is retained, the same page survives
     * re-creation of the view.
     */
    private SocialPictures page;

    /**
     * Called by refreshPhotos on the main thread, after photos has been replaced.
     */
    public interface GetPhotosListener {
        void onGetPhotosComplete();
    }

    public PhotosGridViewFragment() {
        super();
        fragmentTag = TAG;
    }

    /** "photos" link: the grid, or with openPhotoId that photo in the detail pager. */
    public static TimedFragment handlePhotosAction(Map<String, String> parameters) {
        // Whichever fragment is returned gets this Bundle. Null parameters, or parameters without
        // openPhotoId, give the grid with empty arguments.
        Bundle args = new Bundle();
        if (parameters != null && parameters.containsKey("openPhotoId")) {
            args.putString("openPhotoId", parameters.get("openPhotoId"));
            PhotoDetailFragment detail = new PhotoDetailFragment();
            detail.setArguments(args);
            return detail;
        }
        PhotosGridViewFragment fragment = new PhotosGridViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Hands back the options SocialPictures uses, so callers show gallery images with the same
     * options.
     */
    public static DisplayImageOptions getGalleryDisplayImageOptions() {
        return SocialPictures.getGalleryDisplayImageOptions();
    }

    /** Asks every shown gallery to fetch the photos again (after a flag or an upload). */
    public static void reloadPhotos(Context context) {
        SocialPictures.updatePictures(context);
    }

    /** Fetches {server}/{show}/pictures/json into photos, leaving out photos the user flagged. */
    public static void refreshPhotos(final Activity activity, final GetPhotosListener listener) {
        // doInBackground runs off the main thread, and onPostExecute runs on the main thread, so
        // photos is written only from the main thread.
        new AsyncTask<Void, Void, ArrayList<GalleryPhoto>>() {
            @Override
            protected ArrayList<GalleryPhoto> doInBackground(Void... params) {
                // Any exception ends the parse and the photos collected so far are returned, so a
                // failure yields a partial or empty list, never null. Such an exception can be
                // network trouble, an HTTP error status thrown by getInputStream, malformed JSON,
                // or a missing full_image or id.
                ArrayList<GalleryPhoto> list = new ArrayList<>();
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(SyncEngine.getServerUrl(activity) + "/"
                            + SyncEngine.abbreviation(activity) + "/pictures/json").openConnection();
                    // The connection must open within 10 s, and each read may then wait up to 60
                    // s.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(60000);
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    // read returns -1 at the end of the stream, which ends the loop.
                    while ((n = in.read(buffer)) > 0) {
                        body.write(buffer, 0, n);
                    }
                    in.close();
                    // The body must be an object whose "images" array holds one object per photo.
                    // Decoding happens only after all bytes are collected, so a UTF-8 character
                    // split across two 4096-byte reads is still decoded correctly.
                    JSONArray images = new JSONObject(body.toString("UTF-8")).getJSONArray("images");
                    for (int i = 0; i < images.length(); i++) {
                        JSONObject json = images.getJSONObject(i);
                        GalleryPhoto photo = new GalleryPhoto();
                        // full_image and id are required because getString throws when they are
                        // missing. The other fields use opt* and default to "" or 0.
                        photo.fullImage = json.getString("full_image");
                        // The full image URL is the key for the user's flags, and the check comes
                        // before the remaining fields are read.
                        if (UserDatabase.isPhotoFlagged(activity, photo.fullImage)) {
                            continue;
                        }
                        photo.rawId = json.optString("raw_id");
                        photo.id = json.getString("id");
                        photo.originalUrl = json.optString("original_url");
                        photo.thumbnail = json.optString("thumbnail");
                        photo.service = json.optString("service");
                        photo.caption = json.optString("caption");
                        photo.height = json.optInt("height");
                        photo.width = json.optInt("width");
                        list.add(photo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<GalleryPhoto> result) {
                // The list is swapped in whole, so code that kept the old reference still sees the
                // old photos.
                photos = result;
                if (listener != null) {
                    listener.onGetPhotosComplete();
                }
            }
        }.execute();
    }

    /**
     * Shows the picture with a caption field; Upload hands both to UploadPicture, whose result
     * (request code 1008) goes back to the given fragment.
     */
    public static void captionPicture(final Uri imageUri, final Activity activity, final Fragment fragment) {
        // A null Uri shows no dialog at all.
        if (imageUri == null) {
            return;
        }
        View v = LayoutInflater.from(activity).inflate(R.layout.caption_photo, null);
        ImageView preview = (ImageView) v.findViewById(R.id.photoPreviewIv);
        // If the preview cannot be made, even because memory runs out, the dialog still opens,
        // only without the image.
        try {
            preview.setImageBitmap(Image.autoRotateBitmap(activity, Image.getThumbnail(activity, imageUri, 300), imageUri));
        } catch (Exception | OutOfMemoryError e) {
            preview.setVisibility(View.GONE);
        }
        final EditText caption = (EditText) v.findViewById(R.id.photoCaptionEt);
        caption.setHint(SyncEngine.localizeString(activity, "Caption"));
        // Only the Upload button acts; closing the dialog any other way uploads nothing.
        new AlertDialog.Builder(activity)
                .setTitle(SyncEngine.localizeString(activity, "Caption Picture"))
                .setView(v)
                .setPositiveButton(SyncEngine.localizeString(activity, "Upload"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, UploadPicture.class);
                        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                        String text = caption.getText().toString();
                        // An empty caption leaves the extra out rather than sending "".
                        if (text.length() > 0) {
                            intent.putExtra(UploadPicture.CAPTION_STRING, text);
                        }
                        UserDatabase.logAction(activity, "Uploading Photo", "Photo Gallery");
                        // The upload is started from the given fragment, so that fragment's
                        // onActivityResult receives SOCIAL_PHOTO_UPLOAD. For this class, that
                        // result logs the upload and reloads the galleries.
                        fragment.startActivityForResult(intent, FMPanesActivity.RequestCodes.SOCIAL_PHOTO_UPLOAD);
                    }
                }).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The retained instance keeps page across configuration changes, so the same
        // SocialPictures and its view are reused.
        setRetainInstance(true);
        if (page == null) {
            page = new SocialPictures(this, SyncEngine.localizeString(inflater.getContext(), "Photos"));
        }
        parentView = page.getView(inflater.getContext());
        // The page may return a view it handed out before, still attached to an old container.
        // That view is detached first, because Android throws when a child that already has a
        // parent is added.
        if (parentView.getParent() != null) {
            ((ViewGroup) parentView.getParent()).removeView(parentView);
        }
        return parentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        page.update();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page is told it is visible only once the fragment has resumed, and onPause tells it
        // it is hidden before the fragment pauses.
        page.onShow();
    }

    @Override
    public void onPause() {
        page.onHide();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // page is still null if onCreateView never ran.
        if (page != null) {
            page.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void populateActionBarMenuItems(List<View> items) {
        if (page != null) {
            page.updateMenuItems(items);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without an Intent gives a null uri, which is still passed to the handlers.
        Uri uri = data != null ? data.getData() : null;
        // The social screen's codes and the photo screen's codes lead to the same handlers, so a
        // pick or a capture is handled here under either code.
        if (resultCode == Activity.RESULT_OK && (requestCode == FMPanesActivity.RequestCodes.SOCIAL_PHOTOS_SELECT_PICTURE || requestCode == FMPanesActivity.RequestCodes.PHOTOS_CHOOSE_PICTURE)) {
            SocialPictures.onChoosePicture(activity, uri);
        } else if (resultCode == Activity.RESULT_OK && (requestCode == FMPanesActivity.RequestCodes.SOCIAL_PHOTOS_TAKE_PICTURE || requestCode == FMPanesActivity.RequestCodes.PHOTOS_TAKE_PICTURE)) {
            SocialPictures.onTakePicture(activity, uri);
        } else if (requestCode == FMPanesActivity.RequestCodes.SOCIAL_PHOTO_UPLOAD && resultCode == Activity.RESULT_OK) {
            UserDatabase.logAction(activity, "Photo Upload Successful", "Photo Gallery");
            reloadPhotos(activity);
        }
    }

    // Page.ParentController: the hosted grid reaches the app through these.

    public void updateActionBar(String title) {
        // The title is set before the menu is rebuilt. The menu items come from
        // populateActionBarMenuItems, which asks the page for them.
        setActionBarTitle(title);
        updateActionBarMenu();
    }

    public void launchActivity(Intent intent) {
        startActivity(intent);
    }

    public void launchActivityForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    public void launchFragment(Fragment fragment) {
        addFragment(fragment);
    }

    public void handleUrl(String url) {
        // URLs from the page go through the app's URI launcher, with this fragment as the host.
        PanesURILauncher.launchUri(activity, Uri.parse(url), this);
    }

    public boolean handleScreen(String screenType) {
        return false;
    }

    @Override
    public Context getContext() {
        // getActivity is null while the fragment is detached, so the stored activity is the
        // fallback.
        return getActivity() != null ? getActivity() : activity;
    }

    public void finishActivity() {
        activity.finish();
    }

    public void runOnUiThread(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }
}
