/*
 * Builds a gallery page as a frame with a full-size ZoomImageView. When there is more than one
 * picture, a position label sits over it at the bottom centre. Glide loads the picture as a bitmap
 * from the file at basePath + item.getSrc() into the image view, and getImageView hands that view
 * to the pager.
 */
package de.tordevo.rocket.view.views.reader.gallery;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import de.tordevo.rocket.model.data2.ImageItem;
import de.tordevo.rocket.model.util.AppLog;

import java.io.File;

/**
 * One page of the gallery: the picture basePath + src in a zoomable image view and, in a
 * slideshow, its position as "n / total".
 */
public class GalleryPictureView extends FrameLayout {

    private ZoomImageView imageView;

    public GalleryPictureView(Context context, ImageItem item, String basePath, int position, int count) {
        super(context);

        imageView = new ZoomImageView(context);
        addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (count > 1) {
            TextView positionText = new TextView(context);
            positionText.setTextColor(Color.WHITE);
            positionText.setShadowLayer(2, 0, 0, Color.BLACK);
            // position is 0-based: position 2 of 5 shows "3 / 5".
            positionText.setText((position + 1) + " / " + count);
            // 12 dp in pixels: at density 2.0 this gives 24 px of padding on each side.
            int padding = (int) (12 * getResources().getDisplayMetrics().density);
            positionText.setPadding(padding, padding, padding, padding);
            addView(positionText, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }

        String path = basePath + item.getSrc();
        AppLog.debug("GalleryPictureView load: " + path);
        Glide.with(context).load(new File(path)).asBitmap().into(imageView);
    }

    public ZoomImageView getImageView() {
        return imageView;
    }
}
