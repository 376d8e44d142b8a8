/*
 * Supplies numbered presentation slides to a ViewPager, each wrapped in a SlideHolder that holds
 * the slide data, its saved annotations and, once paged in, its AnnotatedImageView. The list stays
 * sorted by slide number, so a slide's number and its pager position differ whenever the numbers
 * have gaps. Views are created lazily in instantiateItem and stay in their holders after they
 * leave the pager, so drawing survives paging. Callers that need annotations use getSlide,
 * getSlides or getSlideByPos, which first copy each live view's current annotation data back into
 * its holder.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.talnora.android.followme.DataClasses.PresentationSlide;
import com.talnora.android.followme.test_show.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SlideAdapter extends PagerAdapter {

    private List<SlideHolder> slides;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;
    Context ctx;
    public SlideAdapter(Context context) {
        this.ctx = context;
        getDisplayImageOptions();
        imageLoader = ImageLoader.getInstance();
         slides = new ArrayList<>();
    }

    // whether a slide with this number has already been added
    public boolean hasSlide(int slideNum) {
        // Searches by slide number, not position: with slides 2 and 5, hasSlide(5) is true and
        // hasSlide(1) is false.
        for (int i = 0; i < slides.size(); i++) {
            if (slides.get(i).number == slideNum) {
                return true;
            }
        }
        return false;
    }

    // keeps the slides sorted by number
    public void addSlide(int slideNum, PresentationSlide slide, List<AnnotatedImageView.Annotation> annotations) {
        SlideHolder slideHolder = new SlideHolder(slideNum, slide, annotations);
        // The new holder goes before the first slide with a larger number. With [1, 3, 5], adding
        // 4 lands at index 2 and adding 7 finds none and is appended. Adding 3 again goes after
        // the existing 3, so duplicates are kept.
        int insertIndex = -1;
        for (int i = 0; i < slides.size(); i++) {
            SlideHolder s = slides.get(i);
            if (s.number > slideHolder.number) {
                insertIndex = i;
                break;
            }
        }
        if (insertIndex > -1) {
            slides.add(insertIndex, slideHolder);
        } else {
            slides.add(slideHolder);
        }
        // Makes the pager query getItemPosition again, so existing pages move to their new
        // indexes.
        this.notifyDataSetChanged();
    }

    public SlideHolder getSlide(int slideNum) {
        for (int i = 0; i < slides.size(); i++) {
            final SlideHolder s = slides.get(i);
            if (s.number == slideNum) {
                if (s.view != null) {
                    // Refreshes the holder from the live view, so the returned annotations include
                    // strokes drawn since the slide was added.
                    s.annotations = s.view.getAnnotationData();
                }
                return s;
            }
        }
        return null;
    }
    
    public List<SlideHolder> getSlides() {
        updateSlideData();
        return slides;
    }
    
    public int getSlidePos(int slideNum) {
        for (int i = 0; i < slides.size(); i++) {
            if (slides.get(i).number == slideNum) {
                return i;
            }
        }
        // Returned when no slide has this number.
        return POSITION_NONE;
    }

    public SlideHolder getSlideByPos(int pos) {
        updateSlideData();
        // Positions outside 0 to size-1 return null instead of throwing.
        if (-1 < pos && slides.size() > pos) {
            return slides.get(pos);
        }
        return null;
    }

    public void clear() {
        // Replaces the list rather than emptying it, so a list returned earlier by getSlides keeps
        // its old holders.
        slides = new ArrayList<>();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Matches by view identity. A holder whose view was never built, or an object not in the
        // list, gives POSITION_NONE, and the pager drops that page.
        for (int i = 0; i < slides.size(); i++) {
            SlideHolder slide = slides.get(i);
            if (slide.view == object) {
                return i;
            }
        }
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The key that instantiateItem returns for a page is the view itself.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        final SlideHolder holder = slides.get(position);
        // A view built on an earlier visit is reused, so its drawing and loaded image are kept.
        if ( holder.view == null ) {
            holder.view = new AnnotatedImageView(ctx);
            // New slides start in viewing mode; SlidePager switches the mode on the current slide.
            holder.view.setAnnotateMode(false);
            holder.view.addAnnotationListener(new AnnotatedImageView.AnnotationListener() {
                @Override
                public void onAnnotateComplete() {
                    UserDatabase.logAction(ctx, "Conference Notes: Annotated Slide", holder.slide.presentationId, holder.slide.serverId);
                }
            });
            if (holder.annotations != null) {
                holder.view.setAnnotationData(holder.annotations);
            }
            // Drops a trailing suffix that starts with ".en", so "a.jpg.enc" becomes "a.jpg".
            String serverPath = holder.slide.image.replaceAll("\\.enc*.+$","");
            String localImage = ImageCaching.fileNameFromURL(serverPath);
            File localImageFile = new File(ctx.getFilesDir(), localImage);
            String imageUri;
            // Prefers a copy in the app's files directory, under the name ImageCaching derives
            // from the path, and falls back to loading the server path.
            if (localImageFile.exists()) {
                imageUri = Uri.fromFile(localImageFile).toString();
            } else {
                imageUri = serverPath;
            }
            imageLoader.displayImage(imageUri, holder.view, displayImageOptions, null);
        }
        container.addView(holder.view);
        return holder.view;
    }
    
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        if (object != null) {
            // Only detaches the view; the holder keeps it for reuse.
            container.removeView((View)object);
        }
    }

    @Override
    public int getCount() {
        return slides.size();
    }

    private void getDisplayImageOptions() {
        // Uses the bad-image drawable for an empty URI, caches in memory and on disk, and decodes
        // as RGB_565 at 2 bytes per pixel instead of 4.
        displayImageOptions =  new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.badimage)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }
    
    /**
     * Holders without a view keep the annotations they were given in addSlide.
     */
    private void updateSlideData() {
        if (slides != null) {
            for (SlideHolder holder : slides) {
                if (holder.view != null) {
                    holder.annotations = holder.view.getAnnotationData();
                }
            }
        }
    }

    public class SlideHolder {

        /**
         * Slide number used for ordering and lookup, separate from the pager position.
         */
        public Integer number;
        public PresentationSlide slide;
        public List<AnnotatedImageView.Annotation> annotations;
        /**
         * Null until the slide is first paged in.
         */
        public AnnotatedImageView view;

        public SlideHolder(int number, PresentationSlide slide, List<AnnotatedImageView.Annotation> annotations) {
            this.number = number;
            this.slide = slide;
            this.annotations = annotations;
            this.view = null;
        }
    }
}
