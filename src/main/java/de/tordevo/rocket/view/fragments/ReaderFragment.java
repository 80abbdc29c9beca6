/*
 * Shows the articles of the current issue's table of contents in a horizontal pager, one page view
 * per entry, each found again by a tag equal to its digas id. On first view creation it builds the
 * list from the issue status provider, opens the requested entry at a given scroll fraction and
 * starts its download. Page changes pause, resume and scale neighbouring views, broadcast the
 * selection and load model info in the background. Scroll reports feed a progress tracker that
 * decides when the floating menu and the standalone top button fade in or out, and the tracker's
 * progress is saved to the database and into the instance state so a recreated fragment reopens at
 * the same place.
 */
package de.tordevo.rocket.view.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import de.tordevo.rocket.R;
import de.tordevo.rocket.activities.MainActivity;
import de.tordevo.rocket.activities.VideoPlayerActivity;
import de.tordevo.rocket.model.adapter.ArticlePagerAdapter;
import de.tordevo.rocket.model.backend.Backend;
import de.tordevo.rocket.model.data.IssueStatusProvider;
import de.tordevo.rocket.model.data.LocalDownloadManager;
import de.tordevo.rocket.model.data.RecentIssueStore;
import de.tordevo.rocket.model.data2.ActionSpec;
import de.tordevo.rocket.model.data2.Article;
import de.tordevo.rocket.model.data2.DigasEntry;
import de.tordevo.rocket.model.data2.TocResponse;
import de.tordevo.rocket.model.database.RocketDatabase;
import de.tordevo.rocket.model.tracking.LocalyticsManager;
import de.tordevo.rocket.model.util.AppLog;
import de.tordevo.rocket.model.util.FileHelper;
import de.tordevo.rocket.model.util.network.NetworkUtils;
import de.tordevo.rocket.model.util.response.SpiegelResponseParser;
import de.tordevo.rocket.view.touch.SimpleAnimatorListener;
import de.tordevo.rocket.view.views.reader.ArticlePageView;
import de.tordevo.rocket.view.views.reader.ArticleViewPager;
import de.tordevo.rocket.view.views.reader.ReaderSettingsDialog;
import de.tordevo.rocket.view.views.shared.fab.CustomFloatingActionButton;
import de.tordevo.rocket.view.views.shared.fab.FloatingActionsMenu;
import de.tordevo.rocket.view.views.shared.progress.scroll.ScrollProgressState;
import de.tordevo.rocket.view.views.shared.progress.scroll.ScrollProgressTracker;

import org.json.JSONObject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Acts both as the activity's listener for reader, JavaScript and table-of-contents callbacks and
 * as the floating menu's listener; while its view exists it is also the activity's back-press
 * handler.
 */
public class ReaderFragment extends BaseFragment implements MainActivity.MainActivityListener, FloatingActionsMenu.FabMenuListener {

    /**
     * Log tag used by onPageSelected.
     */
    public static String TAG = "ReaderFragment";

    /**
     * Argument keys written by newInstance and read by initDataSet; the scroll key is overwritten
     * in onCreate when saved state exists.
     */
    public static String ARGUMENT_DIGAS_ID_KEY = "ARGUMENT_DIGAS_ID";
    public static String ARGUMENT_SCROLL_PERCENTAGE_KEY = "ARGUMENT_SCROLL_PERCENTAGE";
    public static String ARGUMENT_OPEN_TOC_KEY = "ARGUMENT_OPEN_TOC";

    private ArticleViewPager articlePager;
    private View rootView;

    // Fab Buttons
    private FloatingActionsMenu fabMenu;
    /**
     * Minimum time in milliseconds since the last scroll report before a tap may toggle the menu
     * in onReaderToggleFabButton.
     */
    private int scrollDelayMillis = 500;
    /**
     * Set on every scroll report and compared with scrollDelayMillis.
     */
    private long lastScrollTime;
    /**
     * False after a tap showed the menu, so scroll reports near the top leave it shown; scrolling
     * up past the threshold or hiding the menu by tap sets it back to true, after which reports
     * near the top hide it.
     */
    private boolean fabVisible = true;

    /**
     * Standalone button that scrolls the current page back to its top.
     */
    private CustomFloatingActionButton fabTop;


    /**
     * Entries of the current table of contents; an index here equals a pager position. Null until
     * initDataSet finds a table of contents, and most methods check it before use.
     */
    private List<DigasEntry> articles;

    /**
     * Created anew in each onCreateView and removed and nulled in onDestroyView, so a reused root
     * view never carries two listeners.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * Holds the latest progress and scroll offset reported by the current page; it is not per
     * article, so whatever page reported last is what gets saved.
     */
    private ScrollProgressTracker progressTracker;
    /**
     * Read from the arguments and cleared as soon as it is handed to the adapter.
     */
    private boolean openTocOnStart = false;

    /**
     * Create a new instance for a digas id
     * @param digasId id of the article
     * @param scrollProgress position of reading progress
     * @param openTableOfContents specifies if table of contents should open after start
     * @return the new fragment
     */
    public static ReaderFragment newInstance(String digasId, float scrollProgress, boolean openTableOfContents) {
        // Only bundles the values; nothing loads until onCreateView calls initDataSet. The scroll
        // fraction is passed to the adapter as the initial position of the opened page.
        ReaderFragment f = new ReaderFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARGUMENT_DIGAS_ID_KEY, digasId);
        bundle.putFloat(ARGUMENT_SCROLL_PERCENTAGE_KEY, scrollProgress);
        bundle.putBoolean(ARGUMENT_OPEN_TOC_KEY, openTableOfContents);
        f.setArguments(bundle);
        return f;
    }


    public ReaderFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressTracker = new ScrollProgressTracker();

        // A saved tracker progress replaces the argument value, so initDataSet reopens the page at
        // the last tracked position instead of the one given to newInstance.
        if (savedInstanceState != null) {
            getArguments().putFloat(ARGUMENT_SCROLL_PERCENTAGE_KEY, savedInstanceState.getFloat("progress"));
        }

        // handle arguments from newInstance
        Bundle args = getArguments();
        if (args != null) {
            handleArguments(getArguments());
        }

        // handle saved state
        if (savedInstanceState != null) {
            handleSavedState(savedInstanceState);
        }

        // get intent extras of the hosting activity
        Intent intent = getActivity().getIntent();
        Bundle intentExtras = intent.getExtras();
        if (intentExtras != null) {
            handleIntentExtras(intentExtras);
        }

        AppLog.debug("ReaderFragment onCreate");

        // Tells local receivers to leave fullscreen as the reader is created.
        Intent js = new Intent("ACTION_JS_LEAVE_FULLSCREEN");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(js);

    }


    // ------------------------------------------------------------------------
    // LIFE CYCLE / FRAGMENT CALLBACKS
    // ------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.debug("ReaderFragment onDestroy");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Marks the recent issue store as restored while attached; onDetach sets it back to false.
        RecentIssueStore.getInstance(getActivity()).setRestored(true);
        AppLog.debug("ReaderFragment onAttach");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        RecentIssueStore.getInstance(getActivity()).setRestored(false);

        // Pauses the current page view when detaching, passing true as is done for the current
        // page when a drag starts; neighbours elsewhere get false.
        if (articles != null && articlePager != null) {
            DigasEntry currentArticle = articles.get(articlePager.getCurrentItem());
            if (currentArticle != null) {
                ArticlePageView view = (ArticlePageView) articlePager.findViewWithTag(currentArticle.getDigasId());
                if (view != null) {
                    view.pause(true);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The root view stays in its field, so a later onCreateView reuses the same pager; here
        // only the adapter is released and the listener detached.
        super.onDestroyView();
        if (articlePager != null) {
            if (articlePager.getAdapter() != null) {
                ((ArticlePagerAdapter) articlePager.getAdapter()).release();
            }
            articlePager.removeOnPageChangeListener(pageChangeListener);
            pageChangeListener = null;
        }

        // Undoes the back-press registration made in onCreateView.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).clearBackPressHandler();
        }
    }

    @Override
    public void onTrimMemory (int level) {
        super.onTrimMemory(level);

        AppLog.debug("onTrimMemory: " + level);

        // TRIM_MEMORY_UI_HIDDEN and every higher level mean the interface is no longer visible, so
        // the place in the issue is stored before the process may be ended.
        if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            AppLog.debug("onTrimMemory HIDDEN!");
            if (articles != null && articlePager != null) {
                DigasEntry currentArticle = articles.get(articlePager.getCurrentItem());
                if (currentArticle != null) {
                    // Stores issue, digas id and progress as the recent item, separate from the
                    // database write done by saveReadingProgress.
                    RecentIssueStore.getInstance(getActivity().getApplicationContext()).saveRecent(currentArticle.getIssueId(), currentArticle.getDigasId(), progressTracker.getProgress());
                }
            }
            // Despite its name, releaseAdjacentViews only calls trackArticleRead on the previous
            // and current page views.
            saveReadingProgress();

            releaseAdjacentViews();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The archive drawer stays disabled while the reader is in front.
        Intent disableDrawer = new Intent("ACTION_DISABLE_ISSUE_ARCHIVE_DRAWER");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(disableDrawer);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every pause writes the current progress, so leaving the screen by any route keeps the
        // read position.
        saveReadingProgress();
    }

    // ------------------------------------------------------------------------
    // VIEW CALLBACKS
    // ------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        AppLog.debug("ReaderFragment onCreateView ");

        // positionOffset runs from 0 to 1 as the page right of currentPosition slides in; the left
        // page gets the offset and the right page its complement, so at 0.2 the current view is
        // scaled with 0.2 and the next with 0.8.
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int currentPosition, float positionOffset, int positionOffsetPixels) {
                if (articles != null && articles.size() > 0) {
                    DigasEntry currentArticle = articles.get(currentPosition);
                    ArticlePageView view = null;
                    if (currentArticle != null) {
                        view = (ArticlePageView) articlePager.findViewWithTag((currentArticle.getDigasId()));
                        if (view != null) {
                            view.setScale(positionOffset);
                        }
                    }
                    // The size check keeps the last page from reading past the end of the list.
                    if (articles.size() > currentPosition + 1) {
                        DigasEntry nextArticle = articles.get(currentPosition + 1);
                        if (nextArticle != null && nextArticle.getDigasId() != null
                                && articlePager.findViewWithTag(nextArticle.getDigasId()) != null) {
                            ArticlePageView newView = (ArticlePageView) articlePager.findViewWithTag((nextArticle.getDigasId()));
                            if (newView != null) {
                                newView.setScale(1-positionOffset);
                            }

                        }
                    }
                }

            }

            @Override
            public void onPageSelected(int newPosition) {

                AppLog.debugTagged(TAG, "onPageSelected: " + newPosition);

                int offscreenPageLimit = articlePager.getOffscreenPageLimit();
                DigasEntry article = articles.get(newPosition);
                ArticlePagerAdapter pAdapter = (ArticlePagerAdapter) articlePager.getAdapter();
                // The adapter is told the new position and attaches its page listener there.
                pAdapter.setCurrentPosition(articlePager.getCurrentItem());
                pAdapter.attachPageListener(articlePager.getCurrentItem());

                Article currentIssue = IssueStatusProvider.getInstance(getActivity().getApplicationContext()).getCurrentIssue();
                // The selection broadcast and model loading only run when both a table of contents
                // and a current issue are known and the entry is not null.
                if(IssueStatusProvider.getInstance(getActivity().getApplicationContext()).getCurrentToc() != null &&
                        currentIssue!=null && article != null) {
                    Intent pageSelected = new Intent("ACTION_READER_PAGE_SELECTED");
                    pageSelected.putExtra("EXTRA_READER_DIGAS_ID", article.getDigasId());
                    pageSelected.putExtra("EXTRA_READER_ARTICLE_INDEX", newPosition);

                    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(pageSelected);

                    // Fetch model info if missing
                    startArticleLoad(article);
                }

                // Both buttons are hidden at once without a fade, so each new page starts with
                // them hidden until its own scroll reports show them.
                resetView(fabMenu);
                resetView(fabTop);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

                // Views for the previous, current and next entries are collected first; any of
                // them may be null when that page is not attached, which with an offscreen limit
                // of one covers everything beyond one step away.
                DigasEntry currentArticle = articles.get(articlePager.getCurrentItem());
                DigasEntry prevArticle = null;
                ArticlePageView prevArticleView = null;
                if(articlePager.getCurrentItem()-1 >= 0) {
                    prevArticle = articles.get(articlePager.getCurrentItem() - 1);
                    if (prevArticle != null && articlePager.findViewWithTag((prevArticle.getDigasId())) != null) {
                        prevArticleView = (ArticlePageView) articlePager.findViewWithTag((prevArticle.getDigasId()));
                    }
                }

                DigasEntry nextArticle = null;
                ArticlePageView nextArticleView = null;
                if(articlePager.getCurrentItem()+1 <= articles.size() - 1) {
                    nextArticle = articles.get(articlePager.getCurrentItem()+1);
                    if (nextArticle != null && articlePager.findViewWithTag((nextArticle.getDigasId())) != null) {
                        nextArticleView = (ArticlePageView) articlePager.findViewWithTag((nextArticle.getDigasId()));
                    }
                }

                ArticlePageView currentArticleView = null;
                if (currentArticle != null && articlePager.findViewWithTag((currentArticle.getDigasId())) != null) {
                    currentArticleView = (ArticlePageView) articlePager.findViewWithTag((currentArticle.getDigasId()));
                }
                switch (state) {
                    // When a drag starts, the current page is paused with true and its neighbours
                    // with false, and both buttons fade out.
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        AppLog.debug("ReaderFragment onPageScrollStateChanged: SCROLL_STATE_DRAGGING");
                        if (currentArticleView != null) {
                            currentArticleView.pause(true);
                        }
                        if (prevArticleView != null) {
                            prevArticleView.pause(false);
                        }
                        if (nextArticleView != null) {
                            nextArticleView.pause(false);
                        }

                        hideView(fabMenu);
                        hideView(fabTop);
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        AppLog.debug("ReaderFragment onPageScrollStateChanged: SCROLL_STATE_SETTLING");
                        break;

                    // Once the pager settles the current item is already the new page: a swipe
                    // from 3 to 4 resumes view 4 and pauses views 3 and 5, so only the visible
                    // page runs.
                    case ViewPager.SCROLL_STATE_IDLE:

                        AppLog.debug("ReaderFragment onPageScrollStateChanged: SCROLL_STATE_IDLE");
                        if (currentArticleView != null) {
                            currentArticleView.resume();
                        }
                        if (prevArticleView != null) {
                            prevArticleView.pause(false);
                        }
                        if (nextArticleView != null) {
                            nextArticleView.pause(false);
                        }
                        break;
                }
            }
        };

        // Layout, buttons and data are set up only on the first call; later calls after
        // onDestroyView reuse the same views and only reattach the new listener.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_reader, container, false);

            fabMenu = (FloatingActionsMenu) rootView.findViewById(R.id.action_menu);
            // Both buttons start invisible and fully transparent, the same state resetView leaves,
            // which showView's visibility check expects before fading in.
            fabMenu.setVisibility(View.INVISIBLE);
            fabMenu.setAlpha(0f);

            View softer = rootView.findViewById(R.id.softer);
            fabMenu.setSofter(softer);

            fabTop = (CustomFloatingActionButton) rootView.findViewById(R.id.fab_top_standalone);
            fabTop.setVisibility(View.INVISIBLE);
            fabTop.setAlpha(0f);

            fabTop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollToTop();
                }
            });

            // The listener is added before initDataSet sets the adapter and moves to the requested
            // page.
            articlePager = (ArticleViewPager) rootView.findViewById(R.id.pager);
            articlePager.addOnPageChangeListener(pageChangeListener);

            initDataSet();
        } else {
            if (articlePager != null) {
                articlePager.addOnPageChangeListener(pageChangeListener);
            }
        }


        // Makes back presses reach consumeBackPress; cleared again in onDestroyView.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setBackPressHandler(this);
        }

        return rootView;
    }

    private void startArticleLoad(DigasEntry article) {
        // The thread pool executor lets several loads run side by side instead of queueing on the
        // serial executor; the task holds context, fragment and menu only weakly.
        new ModelInfoLoader(getActivity().getApplicationContext(), this, fabMenu).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, article);
    }

    @Override
    public void onNavigateToArticle(String issueId, String digasId) {
        AppLog.debug("Reader Fragment on NavigateToArticle");
        if (articlePager != null) {

            // An unknown id maps to index 0, so the pager then shows the first page; issueId is
            // not used.
            int index = indexOfDigasId(digasId);
            articlePager.setCurrentItem(index);
        }
    }


    // ------------------------------------------------------------------------
    // HELPER
    // ------------------------------------------------------------------------

    private int lastIssueAccess = 0;

    /**
     * Assigns a dataset to the article pager
     * and starts loading the article given by the arguments, if any.
     */
    private void initDataSet() {

        // Without a table of contents nothing is set and articles stays null; onNewTocAvailable
        // calls this again when one arrives.
        TocResponse response = IssueStatusProvider.getInstance(getActivity().getApplicationContext()).getCurrentToc();
        AppLog.debug("ReaderFragment initDataSet: " + response);
        if (response != null) {

            Bundle bundle = getArguments();

            lastIssueAccess = IssueStatusProvider.getInstance(getActivity()).getIssueAccess();

            articles = response.getToc();
            // One page is kept on each side, which is why neighbour lookups elsewhere only look
            // one step away.
            articlePager.setOffscreenPageLimit(1);


            // Arguments exist whenever the fragment was made by newInstance.
            if (bundle != null) { // init with a digasId
                String digasId = bundle.getString(ARGUMENT_DIGAS_ID_KEY);
                ArticlePagerAdapter adapter = new ArticlePagerAdapter(getActivity(), articles, digasId);
                articlePager.setAdapter(adapter);

                // With an empty id the adapter is set but no page is selected, downloaded or
                // broadcast, so the pager stays at position 0.
                if (!TextUtils.isEmpty(digasId)) {
                    // indexOfDigasId falls back to 0, so an unknown id opens and downloads the
                    // first entry.
                    int digasIdIndex = indexOfDigasId(digasId);
                    DigasEntry targetArticle = articles.get(digasIdIndex);

                    // The scroll fraction is given to the adapter before the pager moves to the
                    // page.
                    adapter.setInitialScrollPosition(bundle.getFloat(ARGUMENT_SCROLL_PERCENTAGE_KEY));
                    articlePager.setCurrentItem(digasIdIndex);

                    boolean fullAccess = IssueStatusProvider.getInstance(getActivity().getApplicationContext()).hasFullAccess();
                    // True only when the download manager is not in single-download mode and the
                    // current issue is not a preview; passed as the third download argument.
                    boolean cacheDown = !LocalDownloadManager.getInstance(getActivity()).isSingleDownloadMode() && !IssueStatusProvider.getInstance(getActivity()).isCurrentPreview();
                    AppLog.debug("ReaderFragment initDataSet startNewDownloadFromDigasId: " + targetArticle.getDigasId());
                    LocalDownloadManager.getInstance(getActivity().getApplicationContext()).startNewDownloadFromDigasId(targetArticle.getIssueId(), targetArticle.getDigasId(), cacheDown, fullAccess, false);


                    // Unlike onPageSelected, this broadcast carries only the index and no digas
                    // id.
                    Intent pageSelected = new Intent("ACTION_READER_PAGE_SELECTED");
                    pageSelected.putExtra("EXTRA_READER_ARTICLE_INDEX", digasIdIndex);
                    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(pageSelected);

                    // Fetch model info if missing
                    startArticleLoad(targetArticle);
                }

                // The adapter sends the open-TOC event once the page has loaded; the field is
                // cleared straight after.
                openTocOnStart = bundle.getBoolean(ARGUMENT_OPEN_TOC_KEY, false);
                if (openTocOnStart) {
                    ((ArticlePagerAdapter) articlePager.getAdapter()).setSendOpenTocEventOnLoaded(openTocOnStart);
                    openTocOnStart = false;
                }

            } else {
                // Without arguments the adapter gets no digas id, the pager stays on the first
                // page and no download starts here.
                ArticlePagerAdapter adapter = new ArticlePagerAdapter(getActivity(), articles, null);
                articlePager.setAdapter(adapter);
            }

        }

    }

    /**
     * Returns the position of the article with the given digas id, or 0 if it is not found.
     */
    private int indexOfDigasId(String digasId) {
        // Searches the provider's current table of contents rather than the articles field and
        // skips null entries: for entries a, b, c, the id of c gives 2 and an id not present gives
        // 0.
        TocResponse tocResponse = IssueStatusProvider.getInstance(getActivity().getApplicationContext()).getCurrentToc();
        if (tocResponse != null && tocResponse.getToc() != null) {
            for (int index = 0; index < tocResponse.getToc().size(); index++) {
                DigasEntry article = tocResponse.getToc().get(index);
                if (article != null) {
                    if (article.getDigasId().equals(digasId)) {
                        return index;
                    }
                }

            }
        }

        return 0;
    }

    /**
     * Last pixel offset from onReaderScrollProgress, compared with the scroll threshold in
     * onReaderToggleFabButton.
     */
    private int lastScrollOffset = 0;

    @Override
    public void onReaderScrollProgress(float progress, int scrollOffset, String digasId) {
        AppLog.debug("onReaderScrollProgress: digasId = " + digasId + ", progress = " + progress);

        if (articlePager != null && getActivity() != null) {

            // The tracker returns the scroll direction and whether a scroll counted as such;
            // lastScrollTime feeds the tap delay in onReaderToggleFabButton.
            ScrollProgressState progressState = progressTracker.updateProgress(progress, scrollOffset);
            lastScrollTime = System.currentTimeMillis();

            int currentItem = articlePager.getCurrentItem();
            // The pager's current item is used, not the digasId parameter.
            DigasEntry article = articles.get(currentItem);
            if (article != null) {
                ArticlePageView view = (ArticlePageView) articlePager.findViewWithTag((article.getDigasId()));
                // Progress only reaches a page view that reports itself active.
                if (view != null && view.isActive()) {
                    view.setProgress(progress);
                }
            }

            // show floating action button
            if (scrollOffset > getResources().getDimensionPixelOffset(R.dimen.fab_scroll_offset)) {
                showView(fabMenu);

                // Decide top fab visibility
                if (progressState.state == ScrollProgressState.STATE_UP && progressState.scrolled) {
                    fabVisible = true;
                    if (scrollOffset > fabMenu.getBottom()) {
                        showView(fabTop);
                    }
                } else if (progressState.state == ScrollProgressState.STATE_DOWN && progressState.scrolled) {
                    hideView(fabTop);
                }

            } else {
                // Below the threshold the menu is only hidden when fabVisible is true, so a menu
                // opened by tap stays.
                if (fabVisible) {
                    hideView(fabMenu);
                }
            }

            //Hide fab top if scroll position is above the bottom of the fab menu
            if (scrollOffset < fabMenu.getBottom() && progressState.state == ScrollProgressState.STATE_UP) {
                hideView(fabTop);
            }

            lastScrollOffset = scrollOffset;
        }
    }

    @Override
    public void onAskToReloadArticle() {
        AppLog.debug("onReloadArticleCall");
        boolean success = false;
        if (articles != null && articlePager != null) {
            DigasEntry currentArticle = articles.get(articlePager.getCurrentItem());
            if (currentArticle != null) {
                ArticlePageView view = (ArticlePageView) articlePager.findViewWithTag((currentArticle.getDigasId()));
                if (view != null) {
                    view.resetWebView();
                    boolean fullAccess = IssueStatusProvider.getInstance(getActivity().getApplicationContext()).hasFullAccess();
                    LocalDownloadManager.getInstance(getActivity().getApplicationContext()).startArticleDownload(currentArticle.getIssueId(), currentArticle.getDigasId(), fullAccess, true);
                    success = true;
                }
            }
        }
        if(!success) {
            Toast.makeText(getActivity().getApplicationContext(), "Artikel konnte nicht geladen werden!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Home is broadcast, share and settings are handled here, and any other id is ignored; only
     * settings collapses the menu.
     */
    public void onFABClick(View view) {
        if (view.getId() == R.id.fab_home) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("ACTION_SHOW_HOME"));
        } else if (view.getId() == R.id.fab_share) {
            shareArticle();
        } else if (view.getId() == R.id.fab_settings) {
            openSettings();
            fabMenu.collapse();
        }
    }

    @Override
    public void onReaderToggleFabButton() {
        AppLog.debug("onReaderToggleFabButton");
        // A tap toggles only when the menu is collapsed, more than scrollDelayMillis have passed
        // since the last scroll report and the last offset is at or below the threshold. A scroll
        // at 1000 ms ignores a tap at 1300 ms but toggles at 1600 ms.
        if (!fabMenu.isExpanded()
                && System.currentTimeMillis() - lastScrollTime > scrollDelayMillis && lastScrollOffset <= getResources().getDimensionPixelOffset(R.dimen.fab_scroll_offset)) {
            if (fabMenu.getVisibility() == View.VISIBLE) {
                hideView(fabMenu);
                hideView(fabTop);
                // Hiding by tap sets fabVisible to true and showing sets it to false, which
                // decides whether later scroll reports near the top hide the menu.
                fabVisible = true;
            } else {
                showView(fabMenu);
                fabVisible = false;
            }
        }
    }

    @Override
    public void onMenuExpanded() {
        // Resetting the tracker makes direction detection start fresh after the menu opens.
        progressTracker.reset();
        hideView(fabTop);
    }

    @Override
    public void onNewTocAvailable() {
        // While resetPending is set, new table-of-contents notices are ignored.
        if(!resetPending) {
            AppLog.debug("ReaderFragment onNewTocAvailable mDataSet: " + articles + " mPager: " + articlePager);
            // A table of contents arriving after an empty start builds the pager now.
            if (articles == null) {
                initDataSet();
            }

            AppLog.debug("ReaderFragment onNewTocAvailable mLastKnownAccess: " + lastIssueAccess);
            AppLog.debug("ReaderFragment onNewTocAvailable IssueStatusProvider.getInstance(getActivity()).getIssueAccess(): " + IssueStatusProvider.getInstance(getActivity()).getIssueAccess());
            // When the access level changed, the download state is reset, the previous, current
            // and next web views are reset, and the current article is downloaded again with
            // caching on.
            if (articles != null && articlePager != null && lastIssueAccess != IssueStatusProvider.getInstance(getActivity()).getIssueAccess()) {
                LocalDownloadManager.getInstance(getActivity().getApplicationContext()).resetState();
                if (articlePager.getCurrentItem() > 0) {
                    DigasEntry prev = articles.get(articlePager.getCurrentItem() - 1);
                    ArticlePageView prevArticleView = (ArticlePageView) articlePager.findViewWithTag((prev.getDigasId()));
                    if (prevArticleView != null) {
                        prevArticleView.resetWebView();
                    }
                }
                if (articlePager.getCurrentItem() < articles.size() - 1) {
                    DigasEntry next = articles.get(articlePager.getCurrentItem() + 1);
                    ArticlePageView nextArticleView = (ArticlePageView) articlePager.findViewWithTag((next.getDigasId()));
                    if (nextArticleView != null) {
                        nextArticleView.resetWebView();
                    }
                }
                DigasEntry curr = articles.get(articlePager.getCurrentItem());
                ArticlePageView currArticleView = (ArticlePageView) articlePager.findViewWithTag((curr.getDigasId()));
                if (currArticleView != null) {
                    currArticleView.resetWebView();
                }

                AppLog.debug("ReaderFragment reset views start new download: " + curr.getDigasId());
                boolean fullAccess = IssueStatusProvider.getInstance(getActivity().getApplicationContext()).hasFullAccess();
                LocalDownloadManager.getInstance(getActivity().getApplicationContext()).startNewDownloadFromDigasId(curr.getIssueId(), curr.getDigasId(), true, fullAccess, false);

            }
            // Recorded every time, so the same access level never triggers the reset twice.
            lastIssueAccess = IssueStatusProvider.getInstance(getActivity()).getIssueAccess();
        }
    }

    @Override
    public boolean consumeBackPress() {
        // Back first collapses an open menu, then leaves fullscreen; only when neither applies is
        // progress saved and false returned, letting the activity handle the press.
        if (fabMenu.isExpanded()) {
            fabMenu.collapse();
            return true;
        } else if (RecentIssueStore.getInstance(getActivity().getApplicationContext()).isFullscreen()) {
            exitFullscreen();
            return true;
        }
        saveReadingProgress();
        return false;
    }

    private void scrollToTop() {
        // Needs the current page view to be attached.
        DigasEntry currentArticle = articles.get(articlePager.getCurrentItem());
        ((ArticlePageView) articlePager.findViewWithTag((currentArticle.getDigasId()))).resetScrollPosition();
    }


    private void shareArticle() {
        DigasEntry currentArticle = articles.get(articlePager.getCurrentItem());
        AppLog.debug("shareArticle currentArticle.getModelInfo(): " + currentArticle.getJson());
        // Sharing needs the model info JSON; ModelInfoLoader also hides the share item when that
        // JSON has no social data.
        if (currentArticle.getJson() != null) {
            Backend.shareArticle(getActivity(), currentArticle.getDigasId(), currentArticle.getJson());
        }
    }

    private void showView(final View view) {
        // Acts only on a view not yet visible. Showing the menu for an article without model info
        // starts a load so the share item can be decided; the end listener sets alpha to 1 once
        // the fade ends.
        if (view.getVisibility() != View.VISIBLE) {
            DigasEntry currentArticle = articles.get(articlePager.getCurrentItem());

            if ((view instanceof FloatingActionsMenu) && currentArticle != null && currentArticle.getJson() == null) {
                startArticleLoad(currentArticle);
            }
            view.setVisibility(View.VISIBLE);
            view.animate()
                    .alpha(1f)
                    .setDuration(getResources().getInteger(R.integer.global_fade_duration))
                    .setListener(new SimpleAnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            view.setAlpha(1f);
                        }
                    });
        }
    }

    private void hideView(final View view) {
        // The view stays VISIBLE while it fades and becomes INVISIBLE only when the animation
        // ends.
        if (view.getVisibility() != View.INVISIBLE) {
            view.animate().
                    alpha(0f).
                    setDuration(getResources().getInteger(R.integer.global_fade_duration))
                    .setListener(new SimpleAnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            view.setVisibility(View.INVISIBLE);
                        }
                    }
            );
        }
    }

    private void resetView(View view) {
        // Unlike hideView there is no fade: alpha 0 and INVISIBLE are set at once, the same start
        // state as in onCreateView.
        if (view.getAnimation() != null) {
            view.getAnimation().cancel();
        }

        view.setAlpha(0f);
        view.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onArticleDownloadsCanceled(String issueId, boolean cancelledByError) {
        // Only downloads not cancelled by an error are checked; if the current article is neither
        // marked downloaded nor has its content.html on disk, home is shown since there is nothing
        // to read.
        if(!resetPending) {
            AppLog.debug("onArticleDownloadsCancelled");
            if (articles != null && articlePager != null && !cancelledByError) {
                DigasEntry currentArticle = articles.get(articlePager.getCurrentItem());

                if (currentArticle != null && currentArticle.getDigasId() != null && getActivity() != null && !LocalDownloadManager.getInstance(getActivity().getApplicationContext()).isArticleDownloaded(currentArticle.getDigasId())) {
                    File f = new File(FileHelper.getIssueContentUrl(getActivity().getApplicationContext(), currentArticle.getIssueId(), currentArticle.getDigasId(), true, "content.html"));
                    AppLog.debug("onArticleDownloadsCancelled file.exists: " + f.exists() + " file: " + f);
                    if (!f.exists()) {
                        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("ACTION_SHOW_HOME"));
                    }
                }
            }
        }
    }



    /**
     * Delegates to the current page view, found by its digas id tag.
     */
    public void exitFullscreen() {
        AppLog.debug("ReaderFragment exitFullscreen");
        if (articles != null && articlePager != null) {
            DigasEntry currentArticle = articles.get(articlePager.getCurrentItem());
            ArticlePageView view = (ArticlePageView) articlePager.findViewWithTag((currentArticle.getDigasId()));
            view.exitFullscreen();
        }
    }


    /**
     * Opens the reader settings dialog.
     */
    private void openSettings() {
        // Builds the dialog's arguments and shows it through the activity.
        Bundle args = ReaderSettingsDialog.createArguments();
        ReaderSettingsDialog.show(getActivity(), args);
    }


    // ------------------------------------------------------------------------
    // SAVE STATE CALLBACKS
    // ------------------------------------------------------------------------

    /**
     * @param outState the Bundle received from Android.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Read back in onCreate, where it replaces the argument scroll value.
        outState.putFloat("progress", progressTracker.getProgress());
        super.onSaveInstanceState(outState);
    }

    private void handleArguments(Bundle args) {
    }

    private void handleSavedState(Bundle savedInstanceState) {
    }

    private void handleIntentExtras(Bundle extras) {
    }

    @Override
    public void onJsEnterFullscreen() {
        // Both buttons are hidden at once and other screens are asked to close action mode and
        // hide two reader buttons.
        resetView(fabMenu);
        resetView(fabTop);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ACTION_CLOSE_ACTION_MODE"));

        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("ACTION_READER_HIDE_SPIEGEL_BUTTON"));
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("ACTION_READER_HIDE_DOWNLOAD_PROGRESS_BUTTON"));
    }

    @Override
    public void onJsLeaveFullscreen() {
        // The menu returns only when the last tracked offset is past the same threshold used by
        // onReaderScrollProgress.
        if (progressTracker != null && progressTracker.getScrollOffset() > getResources().getDimensionPixelOffset(R.dimen.fab_scroll_offset)) {
            showView(fabMenu);
        }

        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("ACTION_READER_SHOW_SPIEGEL_BUTTON"));
    }

    @Override
    public void onJsPreventNativeEvents(String message) {
        AppLog.debug("ReaderFragment onJsPreventNativeEvents");
    }

    @Override
    public void onJsOpenMultimedia(String mediaResponse) {
        AppLog.debug("onJSOpenMultiMedia: " + mediaResponse);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ACTION_CLOSE_ACTION_MODE"));
        // The parsed type picks the handling: picture or slideshow opens an image fragment,
        // internal_webview an HTML fragment, external_webview an outside viewer, audio or video
        // the player; an unknown type, a null spec or a null article does nothing.
        ActionSpec spec = SpiegelResponseParser.parseMultimediaCall(mediaResponse);

        DigasEntry currentArticle = articles.get(articlePager.getCurrentItem());

        if (currentArticle != null && spec != null && spec.getType() != null) {
            if (spec.getType().equals("picture") || spec.getType().equals("slideshow")) {

                MediaImageFragment imgFragment = MediaImageFragment.newInstance();
                imgFragment.loadMedia(getActivity().getApplicationContext(), spec.getType(), currentArticle.getIssueId(), currentArticle.getDigasId(), spec.getTarget());

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.reader_media_show_fragment, R.anim.reader_media_hide_fragment);
                // The fragment is added over content_frame, not replaced, and put on the back
                // stack, so back removes it and returns to the reader; commitAllowingStateLoss
                // lets the commit run even after state was saved.
                fragmentTransaction.add(R.id.content_frame, imgFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commitAllowingStateLoss();

            } else if (spec.getType().equals("internal_webview")) {
                //show in html fragment
                if(NetworkUtils.getConnectionType(getActivity()) == 0 && spec.getUrl() != null && spec.getUrl().contains("http")) {
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ACTION_INTERNET_REQUIRED_ERROR"));
                } else {
                    HtmlSpecialFragment htmlFragment = HtmlSpecialFragment.newInstance();
                    htmlFragment.setContent(getActivity().getApplicationContext(), spec.getType(), currentArticle.getIssueId(), currentArticle.getDigasId(), spec.getTarget(), spec.getUrl());

                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.reader_media_show_fragment, R.anim.reader_media_hide_fragment);
                    fragmentTransaction.add(R.id.content_frame, htmlFragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commitAllowingStateLoss();
                }
            } else if (spec.getType().equals("external_webview") && spec.getUrl() != null) {
                // external web view
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(spec.getUrl()));
                // The flag is needed because the activity is started from the application context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().getApplicationContext().startActivity(intent);

                // Only the textlink and mzt triggers are tracked, each with its own multimedia
                // type.
                if("textlink".equals(spec.getTrigger())) {
                    LocalyticsManager.getInstance(getActivity()).trackMultimedia(LocalyticsManager.MULTIMEDIA_TYPE_TEXT_LINK, 0L, currentArticle.getDigasId(), spec.getUrl());
                } else if("mzt".equals(spec.getTrigger())) {
                    LocalyticsManager.getInstance(getActivity()).trackMultimedia(LocalyticsManager.MULTIMEDIA_TYPE_MZT, 0L, currentArticle.getDigasId(), spec.getUrl());
                }
                AppLog.debug("onJSOpenMultiMedia trigger: " + spec.getTrigger());

            } else if (spec.getType().equals("audio") || spec.getType().equals("video")) {

                if (NetworkUtils.getConnectionType(getActivity()) == 0) {
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ACTION_INTERNET_REQUIRED_ERROR"));
                } else {
                    // A local target wins over a URL: a target such as clip.mp4 gives the issue
                    // content path for digasId/clip.mp4 with an empty file name; if both are empty
                    // no player starts.
                    String path = "";
                    if (spec.getTarget() != null && !TextUtils.isEmpty(spec.getTarget().toString())) {
                        path = FileHelper.getIssueContentUrl(getActivity().getApplicationContext(), currentArticle.getIssueId(), (currentArticle.getDigasId() + "/" + spec.getTarget().toString()), true, "");
                    } else if (spec.getUrl() != null && !TextUtils.isEmpty(spec.getUrl())) {
                        path = spec.getUrl();
                    }
                    if(!TextUtils.isEmpty(path)) {
                        Intent mediaIntent = new Intent(getActivity(), VideoPlayerActivity.class);
                        mediaIntent.putExtra("EXTRA_READER_MEDIA_PLAYER_PATH", path);
                        mediaIntent.putExtra("EXTRA_READER_DIGAS_ID", currentArticle.getDigasId());
                        getActivity().startActivity(mediaIntent);
                    }
                }
            }
        }
    }

    /**
     * Writes the tracker's latest progress under the current pager entry's issue and digas id.
     */
    private void saveReadingProgress() {
        if (articles != null && articlePager != null) {
            DigasEntry currentArticle = articles.get(articlePager.getCurrentItem());
            if (currentArticle != null) {
                RocketDatabase.updateReadPosition(getActivity().getApplicationContext(), currentArticle.getIssueId(), currentArticle.getDigasId(), progressTracker.getProgress());
            }
        }
    }

    /**
     * Only pages already attached are tracked; the next page is left out.
     */
    private void releaseAdjacentViews() {
        if (articles != null && articlePager != null) {
            DigasEntry currentArticle = articles.get(articlePager.getCurrentItem());
            if (articlePager.getCurrentItem() - 1 >= 0) {
                DigasEntry previousArticle = articles.get(articlePager.getCurrentItem() - 1);
                if (previousArticle != null && articlePager.findViewWithTag((previousArticle.getDigasId())) != null) {
                    ArticlePageView view = (ArticlePageView) articlePager.findViewWithTag((previousArticle.getDigasId()));
                    view.trackArticleRead();
                }
            }
            if (currentArticle != null && articlePager.findViewWithTag((currentArticle.getDigasId())) != null) {
                ArticlePageView view = (ArticlePageView) articlePager.findViewWithTag((currentArticle.getDigasId()));
                view.trackArticleRead();
            }
        }

    }

	@Override
    public void onMenuCollapsed() {
    }

    @Override
    public void onBridgeReady() {
    }



    /**
     * Loads missing model info JSON on a background thread and then shows or hides the share item
     * on the main thread. References are weak, so a finished fragment or menu is simply skipped.
     */
    private static class ModelInfoLoader extends AsyncTask<DigasEntry,Void,DigasEntry> {

        private static final String TAG = "ModelInfoLoader";

        private WeakReference<Context> contextRef;
        private WeakReference<ReaderFragment> fragmentRef;
        private WeakReference<FloatingActionsMenu> menuRef;

        public ModelInfoLoader(Context context, ReaderFragment fragment, FloatingActionsMenu menu) {
            contextRef = new WeakReference<>(context);
            fragmentRef = new WeakReference<>(fragment);
            menuRef = new WeakReference<>(menu);
        }

        @Override
        protected DigasEntry doInBackground(DigasEntry... params) {
            return loadModelInfo(params);
        }

        protected DigasEntry loadModelInfo(DigasEntry[] params ) {
            DigasEntry article = null;
            // Without a parameter the result is null and onPostExecute does nothing.
            if(params.length > 0) {
                article = params[0];
                // JSON already present is kept, so repeated loads for one article skip parsing.
                if(article.getJson() == null) {
                    Context context = contextRef.get();
                    if(context != null) {
                        JSONObject info = SpiegelResponseParser.parseModelInfo(context, article.getIssueId(), article.getDigasId());
                        // The JSON is set on the shared entry from the articles list, so
                        // shareArticle and showView see it afterwards.
                        article.setJson(info);
                    }
                }
                AppLog.debugTagged(TAG, "article.getModelInfo(): " + article.getJson());
            }

            return article;
        }

        @Override
        protected void onPostExecute(DigasEntry article) {
            updateFabMenu(article);
        }

        protected void updateFabMenu(DigasEntry article) {
            super.onPostExecute(article);
            if(article != null) {

                ReaderFragment fragment = fragmentRef.get();
                FloatingActionsMenu menu = menuRef.get();
                // If the fragment or menu was collected, the result is dropped.
                if(fragment != null && menu != null) {

                    // the share button is only offered when the model info has social data
                    if(article.getJson() != null && article.getJson().has("social")) {
                        menu.showItem(R.id.fab_share);
                    } else {
                        menu.hideItem(R.id.fab_share);
                    }

                    // The fragment is registered again as the menu's update listener after every
                    // load.
                    menu.setOnFloatingActionsMenuUpdateListener(fragment);
                }
            }
        }

    }
}
