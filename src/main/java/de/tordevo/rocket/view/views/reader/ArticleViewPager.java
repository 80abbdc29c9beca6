/*
 * Extends ViewPager with two touch hooks, and both look up the current article page through
 * getCurrentPage. dispatchTouchEvent records the page's scroll distance on each finger down and
 * feeds every event to a tap detector. onInterceptTouchEvent lets the pager take a gesture only
 * when the page's shouldHandleTouch returns true. A confirmed single tap broadcasts the FAB toggle
 * only if the page also accepts it and has not scrolled since the down.
 */
package de.tordevo.rocket.view.views.reader;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import de.tordevo.rocket.model.adapter.ArticlePagerAdapter;
import de.tordevo.rocket.model.data2.DigasEntry;
import de.tordevo.rocket.model.util.AppLog;

import java.util.List;

/**
 * Pager of the reader. It leaves a touch to the current article page whenever that page claims it
 * (JS hot spots, fullscreen media), and a single tap on the page toggles the FAB menu through
 * ACTION_READER_TOGGLE_FAB_BUTTON.
 */
public class ArticleViewPager extends ViewPager {

    private GestureDetector tapDetector;
    /**
     * Scroll distance of the current page when the finger went down. A tap only counts if the
     * page has not scrolled since, so a tap that stops a fling does not toggle the menu.
     */
    private int downDistance;

    public ArticleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // When no page can be resolved, every confirmed tap toggles the menu.
                ArticlePageView page = getCurrentPage();
                if (page == null || (page.shouldHandleTouch(e) && page.getLastDistance() == downDistance)) {
                    AppLog.debug("ArticleViewPager single tap");
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("ACTION_READER_TOGGLE_FAB_BUTTON"));
                }
                return true;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event, also those the web view consumes.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // If the page cannot be resolved, downDistance keeps the value from an earlier
            // gesture.
            ArticlePageView page = getCurrentPage();
            if (page != null) {
                downDistance = page.getLastDistance();
            }
        }
        tapDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only decided before the pager takes the gesture; a running drag is always finished.
        ArticlePageView page = getCurrentPage();
        // When shouldHandleTouch returns false the pager never intercepts, so the event stays with
        // the page.
        if (page != null && !page.shouldHandleTouch(ev)) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * The page of the current item, found by its digas id tag like everywhere in the reader.
     */
    private ArticlePageView getCurrentPage() {
        if (getAdapter() != null) {
            // The cast requires an ArticlePagerAdapter, and the size check keeps getCurrentItem in
            // range. findViewWithTag still returns null when no child carries the tag, for example
            // before the page's view exists.
            List<DigasEntry> articles = ((ArticlePagerAdapter) getAdapter()).getArticles();
            if (articles != null && articles.size() > getCurrentItem()) {
                DigasEntry article = articles.get(getCurrentItem());
                if (article != null) {
                    return (ArticlePageView) findViewWithTag(article.getDigasId());
                }
            }
        }
        return null;
    }
}
