/*
 * Pages a list of DigasEntry articles in a ViewPager, creating an ArticlePageView per position and
 * keeping live pages in a map by position. The page whose id equals firstArticleId, or the first
 * one instantiated when no id is given, is flagged as first page. Initial scroll and open-TOC
 * settings apply to the next page instantiated and are then reset. Loading chains: a page that is
 * alone in the map loads with this adapter as listener, and onLoadFinished preloads the neighbour
 * in the direction of the last move recorded by setCurrentPosition. destroyItem unloads pages
 * outside currentPosition plus or minus one, and release() drops the map, after which all map work
 * is skipped.
 */
package de.tordevo.rocket.model.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.tordevo.rocket.R;
import de.tordevo.rocket.model.data2.DigasEntry;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.view.views.reader.ArticlePageView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ArticlePagerAdapter extends PagerAdapter implements ArticlePageView.PageListener {
    Context                  context     = null;
    private HashMap<Integer, ArticlePageView> articleViews  = null;
    private List<DigasEntry> articles   = null;
    private boolean          firstPageDelivered = false;
    private float initialScrollPosition;
    private boolean sendOpenTocEventOnLoaded = false;
    
    private int currentPosition = 0;
    /**
     * Starting at -1, below any position, so before the first move onLoadFinished preloads
     * forward.
     */
    private int previousPosition = -1;
    
    private String firstArticleId = null;

    public ArticlePagerAdapter(Context context, List<DigasEntry> articles, String firstArticleId) {
        this.context = context;
        this.articles = articles;
        this.firstArticleId = firstArticleId;
        articleViews = new HashMap<Integer, ArticlePageView>();
    }
    
    @Override
    public int getCount() {
        return articles.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        AppLog.debug("ArticlePageAdapter instantiateItem position: " + position +
                " firstPageDelivered: " + firstPageDelivered);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.view_reader_article_page, null);

        ArticlePageView articlePage = (ArticlePageView) itemView.findViewById(R.id.article_page);
        articlePage.init();
        articlePage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        
        articlePage.setArticle(articles.get(position), position);
        if (!TextUtils.isEmpty(firstArticleId)) {
            if (articlePage.getArticle().getDigasId().equals(firstArticleId)) {
                articlePage.setFirstPageInPager(true);
                firstPageDelivered = true;
            }

        } else {
            // Without an id only the first page instantiated is flagged, which is position 0 only
            // if the pager starts there.
            if (!firstPageDelivered) {
                articlePage.setFirstPageInPager(true);
                firstPageDelivered = true;    
            }
        }
        

        // Only a positive value is handed on, so zero means nothing is pending.
        if (initialScrollPosition > 0) {
            articlePage.setInitialScrollPosition(initialScrollPosition);
            initialScrollPosition = 0;
        }
        
        if (sendOpenTocEventOnLoaded) {
            articlePage.setSendOpenTocEventOnLoaded(sendOpenTocEventOnLoaded);
            sendOpenTocEventOnLoaded = false;
        }

        if (articleViews != null) {
            articleViews.put(position, articlePage);
            // A size of one means this is the only live page, so it loads at once with this
            // adapter as listener, and the preload chain starts from it.
            if (articleViews.size() == 1) {
                attachPageListener(position);
            }
        }

        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        try {
            if (articleViews != null) {
                Iterator<Integer> it = articleViews.keySet().iterator();
                while(it.hasNext()){
                    Integer key = it.next();
                    // The position argument is not used; pages are pruned by window instead. With
                    // currentPosition 5, keys 4, 5 and 6 stay while 3 and 7 are unloaded. Removing
                    // through the iterator avoids a ConcurrentModificationException.
                    if (key < (currentPosition - 1) || key > (currentPosition + 1)) {
                        AppLog.debug("ArticlePageAdapter destroyItem key: " + key);
                        articleViews.get(key).unload();
                        it.remove();
                    }
                    AppLog.debug("ArticlePageAdapter mArticleDictionary.size(): " + articleViews.size());
                }
            }
        } catch (Exception exc) {
            AppLog.debug("ArticlePageAdapter last call onPauseAllWebviews  Exception");
        }

        // Any exception above is only logged, so the view is still removed. The inflated page root
        // must be a LinearLayout for this cast.
        container.removeView((LinearLayout) object);
    }
    
    public List<DigasEntry> getArticles() {
        return articles;
    }

    public void setInitialScrollPosition(float initialScrollPosition) {
        this.initialScrollPosition = initialScrollPosition;
    }

    public void setSendOpenTocEventOnLoaded(boolean sendOpenTocEventOnLoaded) {
        this.sendOpenTocEventOnLoaded = sendOpenTocEventOnLoaded;
    }
    
    public void release() {
        articleViews = null;
    }

    public void setCurrentPosition(int position) {
        previousPosition = currentPosition;
        currentPosition = position;
    }
    
    public void attachPageListener(int position) {
        if (articleViews != null && articleViews.get(position) != null) {
            articleViews.get(position).loadContent(this);
        }
    }

    @Override
    public void onLoadFinished() {
        if (articleViews != null) {
            ArticlePageView nextPage;
            // Moving from 3 to 4 preloads 5, and moving from 4 to 3 preloads 2. Equal positions
            // count as backward. loadContent(null) gives the neighbour no listener, so the chain
            // stops after one page.
            if (previousPosition < currentPosition) {
                nextPage = articleViews.get(currentPosition + 1);
            } else {
                nextPage = articleViews.get(currentPosition - 1);
            }

            if (nextPage != null) {
                nextPage.loadContent(null); // Preload next
            }
        }
    }
    
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }    

    @Override
    public void onLoadStarted() {
    }
}
