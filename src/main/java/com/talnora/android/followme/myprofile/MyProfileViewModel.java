/*
 * Holds the profile screen's state as LiveData for the UI: template form, rendered HTML, picture
 * URI and a loading flag. Each LiveData is created on first access and filled by AsyncTask jobs
 * that call MyProfileRepository in the background and post results back. init must run before any
 * getter or action, because every load and action dereferences repo. reload and importContactInfo
 * reset the repository and then refill the LiveData.
 */
package com.talnora.android.followme.myprofile;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.talnora.android.followme.Template.TemplateForm;

public class MyProfileViewModel extends ViewModel {

    MutableLiveData<TemplateForm> form;
    MutableLiveData<Boolean> loading;
    MutableLiveData<String> pictureUri;
    MyProfileRepository repo;
    MutableLiveData<String> html;
    Boolean isSharedProfile;

    public MyProfileViewModel() {
    }

    /**
     * Must be called before any getter, since the background loads read repo and isSharedProfile.
     */
    public void init(MyProfileRepository repo, Boolean isSharedProfile) {
        this.repo = repo;
        this.isSharedProfile = isSharedProfile;
    }

    public void update(MyProfileRepository repo) {
        this.repo = repo;
    }

    /**
     * The first call creates the LiveData and starts a background load; later calls return the
     * same instance.
     */
    public LiveData<TemplateForm> getTemplateForm() {
        if(form == null) {
            form = new MutableLiveData<>();
            loadTemplateForm();
        }
        return form;
    }

    public LiveData<String> getHtml() {
        if (html == null) {
            html = new MutableLiveData<>();
            loadHtml();
        }
        return html;
    }

    public LiveData<String> getPictureUri() {
        if(pictureUri == null) {
            pictureUri = new MutableLiveData<>();
            loadPictureUri();
        }
        return pictureUri;
    }

    /**
     * Only updates the LiveData; the value reaches the repository later, when save reads it.
     */
    public void setPictureUri(String uri) {
        if(pictureUri == null) {
            pictureUri = new MutableLiveData<>();
        }
        pictureUri.postValue(uri);
    }

    /**
     * Clears both the observed value and the stored picture in the repository.
     */
    public void clearPictureUri() {
        if(pictureUri == null) {
            pictureUri = new MutableLiveData<>();
        }
        pictureUri.postValue(null);
        repo.clearPictureUri(isSharedProfile);
    }

    public LiveData<Boolean> getLoading() {
        if(loading == null) {
            loading = new MutableLiveData<>();
            loading.setValue(false);
        }
        return loading;
    }

    /**
     * Reads pictureUri directly, so a getter or setter must have created it first. A value sent
     * with postValue may not be visible to getValue yet.
     */
    public void save(Uri postUri, boolean publish) {
        repo.saveProfile(postUri, pictureUri.getValue(), publish, isSharedProfile);
    }

    public void importContactInfo(Intent data) {
        repo.reset();
        boolean successful = repo.importContactInfo(data, isSharedProfile);
        if(successful) {
            loadPictureUri();
            loadHtml();
        }
    }

    /**
     * The repository call runs in the background; errorCallback runs on the main thread, and only
     * when linking returns false.
     */
    public void linkBadge(String badge, String lastName, Runnable errorCallback) {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return repo.linkBadge(badge, lastName, isSharedProfile);
            }

            @Override
            protected void onPostExecute(Boolean successful) {
                if(!successful && errorCallback != null) {
                    errorCallback.run();
                }
            }
        };
        task.execute();
    }

    /**
     * getLoading ensures the flag exists before setValue, which LiveData allows only on the main
     * thread. The repository is reset first so that every load below rebuilds from fresh data.
     */
    public void reload() {
        getLoading();
        loading.setValue(true);
        repo.reset();
        loadPictureUri();
        loadTemplateForm();
        loadHtml();
    }

    private void loadTemplateForm() {
        if(form == null) {
            form = new MutableLiveData<>();
        }
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                form.postValue(repo.getTemplateForm());
                return null;
            }
        };
        task.execute();
    }

    /**
     * loading is set to true at once on the calling thread and posted false only after the HTML is
     * posted. The form is posted before the HTML, so observers have the form when the page
     * arrives.
     */
    private void loadHtml() {
        if (html == null) {
            html = new MutableLiveData<>();
        }
        getLoading();
        loading.setValue(true);
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (form == null) {
                    form = new MutableLiveData<>();
                }
                form.postValue(repo.getTemplateForm());
                html.postValue(repo.getTemplateHtml(isSharedProfile));
                loading.postValue(false);
                return null;
            }
        };
        task.execute();

    }

    private void loadPictureUri() {
        if(pictureUri == null) {
            pictureUri = new MutableLiveData<>();
        }
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                pictureUri.postValue(repo.getPictureUri(isSharedProfile));
                return null;
            }
        };
        task.execute();
    }

}
