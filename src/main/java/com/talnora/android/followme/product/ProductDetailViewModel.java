/*
 * Holds the data for one product's detail screen as LiveData fields that are created lazily, each
 * filled by a background AsyncTask that asks the repository using the product's server id. init
 * must run before any getter, because every load reads repo and serverId on the background thread.
 * On its first call a getter creates its LiveData and starts the matching load, and later calls
 * return that same instance. The loads share the product, booths, handouts, videos and pictures
 * LiveData: a load that finds one still null creates it and posts what it fetched, so a later
 * getter reuses it instead of loading again. loadHtml gathers every section into one page for the
 * html LiveData.
 */
package com.talnora.android.followme.product;

import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.talnora.android.followme.DataClasses.Booth;
import com.talnora.android.followme.DataClasses.Handout;
import com.talnora.android.followme.DataClasses.Product;
import com.talnora.android.followme.DataClasses.ProductPicture;
import com.talnora.android.followme.DataClasses.Video;
import com.talnora.android.followme.Template.TemplateSidebar;

import java.util.Iterator;
import java.util.List;

public class ProductDetailViewModel extends ViewModel {

    /**
     * Set only by init; every repository call in the loads passes it.
     */
    String serverId;
    /**
     * Can be replaced by update; loads that start afterwards use the new repository.
     */
    ProductRepository repo;
    /**
     * A null field means no getter or load has created it yet. An existing LiveData with a null
     * value means its load has not posted yet, or the repository returned null.
     */
    MutableLiveData<Product> product;
    MutableLiveData<TemplateSidebar> sidebar;
    MutableLiveData<Boolean> bookmarked;
    MutableLiveData<List<Booth>> booths;
    MutableLiveData<List<Handout>> handouts;
    MutableLiveData<List<Video>> videos;
    MutableLiveData<List<ProductPicture>> pictures;
    MutableLiveData<String> html;

    public ProductDetailViewModel() {}

    /**
     * Must be called before any getter, since the tasks read both fields when they run.
     */
    public void init(ProductRepository repo, String productServerId){
        this.repo = repo;
        this.serverId = productServerId;
    }

    /**
     * Keeps serverId and every existing LiveData with its values; only loads started after this
     * call use the new repository.
     */
    public void update(ProductRepository repo){
        this.repo = repo;
    }

    public MutableLiveData<Product> getProduct() {
        // The field is assigned before the load starts because the background task posts into it.
        if (product == null) {
            product = new MutableLiveData<>();
            loadProduct();
        }
        return product;
    }

    public LiveData<TemplateSidebar> getSidebar() {
        if (sidebar == null) {
            sidebar = new MutableLiveData<>();
            loadSidebar();
        }
        return sidebar;
    }

    public LiveData<Boolean> getBookmarked() {
        if (bookmarked == null) {
            bookmarked = new MutableLiveData<>();
            loadBookmarked();
        }
        return bookmarked;
    }

    public LiveData<List<Booth>> getBooths() {
        if (booths == null) {
            booths = new MutableLiveData<>();
            loadBooths();
        }
        return booths;
    }

    public LiveData<List<Handout>> getHandouts() {
        if (handouts == null) {
            handouts = new MutableLiveData<>();
            loadHandouts();
        }
        return handouts;
    }

    /**
     * Returns null until handouts have been fetched. The first call only starts the load, and a
     * call made before that load posts its value also returns null.
     */
    public Handout getHandout(String handoutServerId){
        // An existing LiveData means a load was already started, so no second load is triggered
        // here even while its value is still null.
        if (handouts != null){
            if (handouts.getValue() != null)
            for (Handout handout : handouts.getValue()){
                // The first match wins, so with duplicate server ids the earlier list entry is
                // returned.
                if (handout.serverId.equals(handoutServerId)){
                    return handout;
                }
            }
        } else {
            // Same as the first call to getHandouts: start the load and return null for now.
            handouts = new MutableLiveData<>();
            loadHandouts();
        }
        return null;
    }

    public LiveData<List<Video>> getVideos() {
        if (videos == null) {
            videos = new MutableLiveData<>();
            loadVideos();
        }
        return videos;
    }

    /**
     * Same rules as getHandout: null on the first call, and until the posted list is
     * present afterwards.
     */
    public Video getVideo(String videoServerId){
        if (videos != null){
            if (videos.getValue() != null)
            for (Video video : videos.getValue()){
                if (video.serverId.equals(videoServerId)){
                    return video;
                }
            }
        } else {
            videos = new MutableLiveData<>();
            loadVideos();
        }
        return null;
    }

    public LiveData<List<ProductPicture>> getPictures() {
        if (pictures == null) {
            pictures = new MutableLiveData<>();
            loadPictures();
        }
        return pictures;
    }

    /**
     * Follows getHandout: null while pictures are not loaded, otherwise the first picture whose
     * serverId matches.
     */
    public ProductPicture getPicture(String pictureServerId){
        if (pictures != null){
            if (pictures.getValue() != null)
            for (ProductPicture picture : pictures.getValue()){
                if (picture.serverId.equals(pictureServerId)){
                    return picture;
                }
            }
        } else {
            pictures = new MutableLiveData<>();
            loadPictures();
        }
        return null;
    }

    /**
     * Does nothing until getBookmarked has been called and its value posted, since it flips the
     * current value. The UI flips at once, before the repository toggle finishes on the background
     * thread.
     */
    public void toggleBookmark(){
        if (bookmarked == null || bookmarked.getValue() == null) return;
        // setValue rather than postValue makes the flipped state visible at once, which requires
        // calling from the main thread. Example: a posted false becomes true here, and then
        // repo.toggleBookmark runs once; the flag is not read back from the repository afterward.
        bookmarked.setValue(!bookmarked.getValue());
        AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                repo.toggleBookmark(serverId);
                return null;
            }
        };
        at.execute();
    }

    public LiveData<String> getHtml() {
        if (html == null) {
            html = new MutableLiveData<>();
            loadHtml();
        }
        return html;
    }

    private void loadProduct(){
        AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // postValue because this runs off the main thread; observers get the product
                // later, on the main thread.
                product.postValue(repo.getProduct(serverId));
                return null;
            }
        };
        at.execute();
    }

    /**
     * The sidebar needs the product and the booths. When those LiveData already exist it reads
     * their current value, or fetches it itself if their own load has not posted yet.
     */
    private void loadSidebar(){
        AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Product p;
                List<Booth> b;

                // Creating product here lets a later getProduct return it without starting its own
                // load.
                if (product == null) {
                    product = new MutableLiveData<>();
                    p = repo.getProduct(serverId);
                    product.postValue(p);
                } else {
                    // If the product load has not posted yet, this fetches the product again
                    // rather than waiting, so the repository may be read twice.
                    p = product.getValue() != null ? product.getValue() : repo.getProduct(serverId);
                }
                if (booths == null) {
                    booths = new MutableLiveData<>();
                    b = repo.getBooths(serverId);
                    booths.postValue(b);
                } else {
                    b = booths.getValue() != null ? booths.getValue() : repo.getBooths(serverId);
                }
                // Built from the p and b held by this task, whatever order the other loads finish
                // in.
                sidebar.postValue(repo.getSidebar(p, b));
                return null;
            }
        };
        at.execute();
    }

    private void loadBookmarked(){
        AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Makes sure the product LiveData exists, so a later getProduct reuses this fetch
                // instead of loading again.
                if (product == null){
                    product = new MutableLiveData<>();
                    product.postValue(repo.getProduct(serverId));
                }
                // The flag comes from its own repository call; the product fetched above does not
                // feed into it.
                bookmarked.postValue(repo.isBookmarked(serverId));
                return null;
            }
        };
        at.execute();
    }

    private void loadBooths(){
        AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Seeds the product LiveData the same way loadBookmarked does.
                if (product == null) {
                    product = new MutableLiveData<>();
                    Product p = repo.getProduct(serverId);
                    product.postValue(p);
                } else {
                    Product p = product.getValue();
                }
                // Booths are fetched by the server id, not from the product value.
                booths.postValue(repo.getBooths(serverId));
                return null;
            }
        };
        at.execute();
    }

    private void loadHandouts(){
        AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (product == null) {
                    product = new MutableLiveData<>();
                    Product p = repo.getProduct(serverId);
                    product.postValue(p);
                } else {
                    Product p = product.getValue();
                }
                // Fetched by server id alone, like the booths.
                handouts.postValue(repo.getHandouts(serverId));
                return null;
            }
        };
        at.execute();
    }

    private void loadVideos(){
        AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (product == null) {
                    product = new MutableLiveData<>();
                    Product p = repo.getProduct(serverId);
                    product.postValue(p);
                } else {
                    Product p = product.getValue();
                }
                videos.postValue(repo.getVideos(serverId));
                return null;
            }
        };
        at.execute();
    }

    private void loadPictures(){
        AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (product == null) {
                    product = new MutableLiveData<>();
                    Product p = repo.getProduct(serverId);
                    product.postValue(p);
                } else {
                    Product p = product.getValue();
                }
                pictures.postValue(repo.getProductPictures(serverId));
                return null;
            }
        };
        at.execute();
    }

    /**
     * Builds the page from every section. Each section's LiveData is created through its getter on
     * the calling thread before the task starts, so the task and later getters share one instance.
     * Sections pass their current value, or are fetched here while their own load is running.
     */
    private void loadHtml(){
        // Each call starts that section's own load if none has started yet. When loadHtml is
        // reached through getHtml, every field checked in the task below already exists.
        getProduct();
        getBookmarked();
        getBooths();
        getHandouts();
        getVideos();
        getPictures();
        getSidebar();
        AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Product p;
                List<Booth> b;
                List<Handout> h;
                List<Video> v;
                List<ProductPicture> pp;

                if (product == null) {
                    product = new MutableLiveData<>();
                    p = repo.getProduct(serverId);
                    product.postValue(p);
                } else {
                    // Example: if loadProduct has not posted yet, getValue is null and the product
                    // is fetched a second time here.
                    p = product.getValue() != null ? product.getValue() : repo.getProduct(serverId);
                }
                // The bookmark flag is not part of the page; it is only created here so that every
                // section exists.
                if (bookmarked == null) {
                    bookmarked = new MutableLiveData<>();
                    bookmarked.postValue(repo.isBookmarked(serverId));
                }
                if (booths == null) {
                    booths = new MutableLiveData<>();
                    b = repo.getBooths(serverId);
                    booths.postValue(b);
                } else {
                    b = booths.getValue() != null ? booths.getValue() : repo.getBooths(serverId);
                }
                if (handouts == null) {
                    handouts = new MutableLiveData<>();
                    h = repo.getHandouts(serverId);
                    handouts.postValue(h);
                } else {
                    h = handouts.getValue() != null ? handouts.getValue() : repo.getHandouts(serverId);
                }
                if (videos == null) {
                    videos = new MutableLiveData<>();
                    v = repo.getVideos(serverId);
                    videos.postValue(v);
                } else {
                    v = videos.getValue() != null ? videos.getValue() : repo.getVideos(serverId);
                }
                if (pictures == null) {
                    pictures = new MutableLiveData<>();
                    pp = repo.getProductPictures(serverId);
                    pictures.postValue(pp);
                } else {
                    pp = pictures.getValue() != null ? pictures.getValue() : repo.getProductPictures(serverId);
                }
                // The sidebar is posted only when this task creates it; an existing sidebar
                // LiveData is left to its own load.
                if (sidebar == null) {
                    sidebar = new MutableLiveData<>();
                    sidebar.postValue(repo.getSidebar(p, b));
                }
                if (html == null){
                    html = new MutableLiveData<>();
                }
                // Only product, booths, handouts, videos and pictures go into the page; the
                // sidebar and bookmark flag do not.
                html.postValue(repo.getTemplateHtml(p, b, h, v, pp));
                return null;
            }
        };
        at.execute();
    }
}
