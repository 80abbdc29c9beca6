/*
 * Pages ImageItem pictures in a GalleryViewPager, building a GalleryPictureView for each position
 * from its item, the archive key, the position and the total count. setPrimaryItem keeps the
 * current page's image view on the pager itself and calls reset() on the previous one whenever the
 * primary page changes. The state and update hooks are left empty, so no pager state is saved or
 * restored.
 */
package de.tordevo.rocket.model.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import de.tordevo.rocket.model.data2.ImageItem;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.view.views.reader.gallery.GalleryPictureView;
import de.tordevo.rocket.view.views.reader.gallery.GalleryViewPager;

import java.util.ArrayList;

public class GalleryPictureAdapter extends PagerAdapter {
    protected final Context       context;
    /**
     * May be null, in which case getCount reports zero pages.
     */
    protected final ArrayList<ImageItem> 	   pictures;
    protected final String 			 archiveKey;
    
    protected int currentPosition;
    
    public GalleryPictureAdapter(Context context,
            ArrayList<ImageItem> pictures, String archiveKey) {

        this.context = context;
        this.pictures = pictures;
        this.archiveKey = archiveKey;
        AppLog.debug("GalleryPictureAdapter const");
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // setPrimaryItem repeats on every layout pass. Returning early while this page's image is
        // already the current one keeps it from being reset.
        if (((GalleryViewPager) container).currentImageView == ((GalleryPictureView) object).getImageView()) {
            return;
        }

    // The container must be a GalleryViewPager and each page a GalleryPictureView, or these casts
    // throw.
    GalleryViewPager pager = (GalleryViewPager) container;
        if (pager.currentImageView != null) {
            // The outgoing page's image view is reset before the new page's view takes its place
            // on the pager.
            pager.currentImageView.reset();
        }
        currentPosition = position;
        pager.currentImageView = ((GalleryPictureView) object).getImageView();
        AppLog.debug("GalleryPictureAdapter setPrimaryItem");
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        AppLog.debug("GalleryPictureAdapter instantiateItem");
        GalleryPictureView iv = new GalleryPictureView(context, pictures.get(position), archiveKey, position, pictures.size());         
        iv.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));

        // Index 0 puts the new page first among the container's children.
        container.addView(iv, 0);
        // Also overwritten here, so it holds the most recently created page until the next
        // primary page is set.
        currentPosition = position;
        
        return iv;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        
        return (pictures != null ? pictures.size() : 0);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are returned as their own keys, so a view matches only the object it was created
        // as.
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public Parcelable saveState() {
        // Returning null gives the pager nothing to keep across recreation.
        return null;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
    }
}
