/*
 * Shows one or more images in a swipeable gallery pager that the close button leaves. Content
 * arrives through loadMedia, which sets the media path and fills the item list, either parsed from
 * a slideshow list or as one image from the contents' string form, and gives an existing pager a
 * fresh adapter. onCreateView builds the pager from the same fields, so loadMedia works before or
 * after the view exists. Attaching and detaching send local broadcasts that hide and restore
 * reader controls and drawers.
 */
package de.tordevo.rocket.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.adapter.GalleryPictureAdapter;
import de.tordevo.rocket.model.data2.ImageItem;
import de.tordevo.rocket.model.tracking.LocalyticsManager;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.FileHelper;
import de.tordevo.rocket.model.util.response.SpiegelResponseParser;
import de.tordevo.rocket.view.views.reader.gallery.GalleryViewPager;

import java.util.ArrayList;

public class MediaImageFragment extends BaseFragment {
    private GalleryViewPager galleryPager;
    private String mediaType;
    private ArrayList<ImageItem> mediaItems;
    private String mediaPath;
    private String digasId;
    private static String slideshowType = "slideshow";
    private static String imageType = "image";
    public static String mediaImageType = "MediaImage";

    /**
     * Set when the view is created and passed as the start time when a slideshow is tracked on
     * detach.
     */
    private long startTime = 0;

    /**
     * The arguments are an empty bundle; the content comes through loadMedia.
     */
    public static MediaImageFragment newInstance() {
        MediaImageFragment fragment = new MediaImageFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so mediaItems, mediaPath and the
        // other fields set by loadMedia survive them.
        setRetainInstance(true);

        Bundle args = getArguments();
        if (args != null) {
            restoreArguments(args);
        }

        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            restoreIntentExtras(extras);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_media_image, container, false);
        startTime = System.currentTimeMillis();

        galleryPager = (GalleryViewPager) rootView.findViewById(R.id.view_article_gallery_pager);
        // mediaItems may still be null here if loadMedia has not run or a slideshow failed to
        // parse; the adapter receives it as it is.
        galleryPager.setAdapter(new GalleryPictureAdapter(getActivity().getApplicationContext(), mediaItems, mediaPath));
        galleryPager.setCurrentItem(0);

        rootView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLog.debug("closeBtn onClick");
                getActivity().onBackPressed();
            }
        });
        return rootView;
    }

    private void restoreArguments(Bundle args) {
    }

    private void restoreState(Bundle savedInstanceState) {
    }

    private void restoreIntentExtras(Bundle extras) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void loadMedia(Context context, String mediaType, String issueId, String digasId, Object mediaContents) {
        this.mediaType = mediaType;
        this.digasId = digasId;

        // Resolves the path against the issue content location, with digasId plus "/"
        // appended.
        this.mediaPath = FileHelper.getIssueContentUrl(context, issueId, digasId + "/", true, "");
        // mediaType must be non-null, since equals is called on it. A slideshow replaces
        // mediaItems with the parsed list; when parsing yields null the list stays null and a long
        // toast reports the failure.
        if (mediaType.equals(slideshowType)) {
            mediaItems = SpiegelResponseParser.parseObjectList(mediaContents);
            if (mediaItems == null) {
                Toast toast = Toast.makeText(context, "Slideshow konnte nicht geladen werden", Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            // Any other type appends one item whose source is the contents' string form, so
            // repeated calls add to the existing list instead of replacing it.
            if (mediaContents != null && mediaContents.toString() != null) {
                if (mediaItems == null) mediaItems = new ArrayList<>();
                ImageItem item = new ImageItem();
                item.setSrc(mediaContents.toString());
                mediaItems.add(item);
            }
        }
        // Refreshes the pager only when the view already exists. The adapter keeps the list and
        // path it was made with, so the pager gets a new one with the current list and path.
        if (galleryPager != null && galleryPager.getAdapter() != null) {
            galleryPager.setAdapter(new GalleryPictureAdapter(context.getApplicationContext(), mediaItems, this.mediaPath));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Detaching shows one reader button again and re-enables the nav drawer; the archive
        // drawer and the download progress button hidden in onAttach are not restored here.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("ACTION_READER_SHOW_SPIEGEL_BUTTON"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("ACTION_READER_ENABLE_NAV_DRAWER"));
        if (slideshowType.equals(mediaType)) {
            // Only slideshows are tracked, with the start time from onCreateView, digasId and
            // mediaPath.
            LocalyticsManager.getInstance(getActivity()).trackMultimedia(LocalyticsManager.MULTIMEDIA_TYPE_SLIDESHOW, startTime, digasId, mediaPath);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getActivity is valid here because super.onAttach has run; the broadcasts hide the
        // download progress button and another reader button and disable both drawers while the
        // media is shown.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("ACTION_READER_HIDE_DOWNLOAD_PROGRESS_BUTTON"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("ACTION_READER_HIDE_SPIEGEL_BUTTON"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("ACTION_READER_DISABLE_NAV_DRAWER"));
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("ACTION_DISABLE_ISSUE_ARCHIVE_DRAWER"));
    }
}
