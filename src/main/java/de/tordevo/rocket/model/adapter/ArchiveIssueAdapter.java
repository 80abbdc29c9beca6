/*
 * Fills a grid of archived issues, one cell per Article, each showing a cover image, a title and a
 * download-progress indicator. onBindViewHolder picks the cover source: a non-empty PNG in the
 * cache directory named after the issue key, else a remote URL built from publication, year, issue
 * number and column width. When Glide delivers a cover and no cached file exists yet, the cover is
 * written to that file on a background task, so later binds read it locally. setIssueProgress
 * stores progress on the matching Article and rebinds that row. Taps and long presses become local
 * broadcasts carrying the issue key, and touches scale the cell as press feedback.
 */
package de.tordevo.rocket.model.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data.AppInfo;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.FileHelper;
import de.tordevo.rocket.view.views.shared.progress.DownloadProgressState;

import java.io.File;
import java.util.List;

/**
 * The adapter holds the caller's list by reference, so item count and positions follow that list,
 * and outside changes show only after a notify call.
 */
public class ArchiveIssueAdapter extends RecyclerView.Adapter<ArchiveIssueAdapter.IssueViewHolder> {
    private Context        context = null;
    private List<Article>  issues  = null;

    public ArchiveIssueAdapter(Context context, List<Article> issueList) {
        this.context = context;
        this.issues = issueList;

        // issueList must not be null, since size() is called on it here.
        AppLog.debug("database archive adapter const mIssueList.size(): " + issues.size());
    }

    @Override
    public int getItemCount() {
        return issues.size();
    }

    @Override
    public IssueViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_archive_issue, parent, false);
        return new IssueViewHolder(itemView);
    }

    @Override
    public void onViewRecycled(IssueViewHolder holder) {
        super.onViewRecycled(holder);
        // Clearing the Glide request on recycle stops a slow earlier load from landing in a holder
        // that is now bound to another issue.
        Glide.clear(holder.coverView);
    }

    @Override
    public void onBindViewHolder(final IssueViewHolder holder, final int position) {
        final Article issue = issues.get(position);
        holder.issue = issue;
        
        // The column content width in pixels goes into the cover URL, so the remote image is
        // requested at the cell's width.
        final int dim = context.getResources().getDimensionPixelSize(R.dimen.issue_archive_grid_column_content_width);
        String remoteUrl = AppInfo.getInstance(context).getCoverUrl(issue.getPublication(), issue.getYear(),
                issue.getIssueNumber(),dim);
        // The local cover is the cache dir path plus the issue key plus ".png". A missing or
        // zero-length file falls back to remoteUrl, so an empty file left by a failed save still
        // loads remotely.
        String path = FileHelper.getCacheDirPath(context) + issue.getKey();
        final File f = new File(path + ".png");
        String url = (f.exists() && f.length() > 0 ? f.getAbsolutePath() : remoteUrl);
        // The same placeholder serves as the error image, so a failed load keeps the placeholder
        // in the cell.
        Glide
            .with(context)
            .load(url)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.cover_placeholder_archive)
            .error(R.drawable.cover_placeholder_archive)
            .fitCenter()
            .into(
                new GlideDrawableImageViewTarget(holder.coverView) {
                    @Override
                    public void onResourceReady(final GlideDrawable drawable, final GlideAnimation<? super GlideDrawable> animation) {
                        // Checked again when the cover arrives, so a cover already on disk,
                        // including one just loaded from that file, is not written again.
                        if (!f.exists() || f.length() == 0) {
                            
                            // The bitmap is built on the main thread from the delivered drawable,
                            // and only the PNG write runs in the background.
                            final Bitmap bitmap = FileHelper.drawableToBitmap(drawable);
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    FileHelper.savePng( context, bitmap, issue.getKey());
                                    return null;
                                }
                            }.execute();
                        }
                        
                        // The super call puts the drawable into the ImageView before the loading
                        // animation is hidden.
                        super.onResourceReady(drawable, animation);
                        holder.progressView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        holder.progressView.setVisibility(View.GONE);
                    }
                }
            );

        // A present alias issue name is shown as the title text. Otherwise the title is alias issue
        // (or issue number), then a slash, then alias volume (or year). For example, issue number
        // "12", no alias volume and year 2015 give "12/2015".
        if (issue.getAliasIssueName() != null) {
            holder.titleView.setText(issue.getAliasIssueName());

        } else {
            String value = "";
            
            if (!TextUtils.isEmpty(issue.getAliasIssue())) {
                value = issue.getAliasIssue();
            } else {
                value = issue.getIssueNumber();
            }
            
            if (!TextUtils.isEmpty(issue.getAliasVolume())) {
                value += "/" + issue.getAliasVolume();
            } else {
                value += "/" + issue.getYear();
            }
            
            holder.titleView.setText(value);
        }        
        // setIssueProgress writes the download progress, and the long-click dialog reads it beside
        // the size.
        holder.stateView.setProgress(issue.getProgress());
    }

    /**
     * Linear search by key that updates only the first match and leaves everything unchanged for
     * an unknown key. notifyItemChanged reruns onBindViewHolder for that row, which also starts
     * the cover load again.
     */
    public void setIssueProgress(String archiveKey, int progress) {
        for (int i = 0; i < issues.size(); i++) {
            Article issue = issues.get(i);
            if (issue.getKey().equals(archiveKey)) {
                issue.setProgress(progress);
                notifyItemChanged(i);
                break;
            }
        }
    }

    public class IssueViewHolder extends RecyclerView.ViewHolder
                          implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
        ImageView            coverView;
        private TextView     titleView;
        ImageView            progressView;
        DownloadProgressState    stateView;
        
        /**
         * Reassigned on each bind, so the click handlers always act on the Article the row
         * currently shows.
         */
        private Article     issue;
        
        public IssueViewHolder(View itemView){
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            itemView.setOnTouchListener(this);
            titleView = (TextView) itemView.findViewById(R.id.issue_title);
            coverView = (ImageView) itemView.findViewById(R.id.issue_image);
            progressView = (ImageView) itemView.findViewById(R.id.progress_animation);
            // Each new holder starts its loading animation, which is hidden once a cover is ready
            // or its load fails.
            progressView.setVisibility(View.VISIBLE);
            ((AnimationDrawable)progressView.getDrawable()).start();
            stateView = (DownloadProgressState) itemView.findViewById(R.id.issue_state);
            stateView.setProgress(0);
        }
        
        @Override
        public void onClick(View v) {
            // The current table of contents is cleared before the broadcast goes out, so whatever
            // handles the selection starts without one.
            IssueStatusProvider.getInstance(context).setCurrentToc(null);            
            
            // LocalBroadcastManager delivers only to receivers registered in this app process,
            // keyed here by the action string.
            Intent intent = new Intent("ACTION_ISSUE_SELECTED");
            intent.putExtra("EXTRA_ISSUE_SELECTED", issue.getKey());
            intent.putExtra("EXTRA_ISSUE_IGNORE_CURRENT", true);
            LocalBroadcastManager.getInstance(itemView.getContext().getApplicationContext()).sendBroadcast(intent);
        }

        @Override
        public boolean onLongClick(View v) {
            Intent intent = new Intent("ACTION_SHOW_ISSUE_ARCHIVE_DIALOG");
            intent.putExtra("EXTRA_ISSUE_DOWNLOAD_PROGRESS", issue.getProgress());
            intent.putExtra("EXTRA_ISSUE_DOWNLOAD_SIZE", issue.getSize());
            intent.putExtra("EXTRA_ISSUE_SELECTED", issue.getKey());
            LocalBroadcastManager.getInstance(itemView.getContext().getApplicationContext()).sendBroadcast(intent);
            // Returning true consumes the long press, so no click follows on release.
            return true;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            
            // A press shrinks the cell to 95 percent. Up, cancel and outside all restore full
            // size, so a gesture that slides off the cell does not leave it shrunk.
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setScaleX(0.95f);
                v.setScaleY(0.95f);
                break;
            case MotionEvent.ACTION_UP:
                v.setScaleX(1f);
                v.setScaleY(1f);
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setScaleX(1f);
                v.setScaleY(1f);
                break;
            case MotionEvent.ACTION_OUTSIDE:
                v.setScaleX(1f);
                v.setScaleY(1f);
                break;
            }
            
            // Returning false leaves the event unconsumed, so the click and long-click listeners
            // set on the same view still fire.
            return false;
        }
    }
}
