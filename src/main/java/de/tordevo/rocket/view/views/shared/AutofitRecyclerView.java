/*
 * Installs a GridLayoutManager and recomputes its span count on every measure from the available
 * width and the column dimension. An AdapterDataObserver keeps an optional empty view's visibility
 * in step with the adapter's item count. setAdapter moves that observer from the old adapter to
 * the new one.
 */
package de.tordevo.rocket.view.views.shared;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import de.tordevo.rocket.R;

/**
 * Vertical grid that fits as many columns of issue_archive_grid_column_content_width as its width
 * allows (at least one). An optional empty view is shown while the adapter has no items.
 */
public class AutofitRecyclerView extends RecyclerView {

    private GridLayoutManager manager;
    private int columnWidth;
    private View emptyView;

    /**
     * Only events that can change the item count are observed; item changes and moves leave the
     * count as it is.
     */
    private final AdapterDataObserver emptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public AutofitRecyclerView(Context context) {
        super(context);
        init(context);
    }

    public AutofitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AutofitRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Must resolve to more than 0 px, as onMeasure divides by it.
        columnWidth = getResources().getDimensionPixelSize(R.dimen.issue_archive_grid_column_content_width);
        manager = new GridLayoutManager(context, 1);
        setLayoutManager(manager);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        // A 1000 px inner width with 300 px columns gives 3 columns. Any width under one column,
        // including 0, still gives 1.
        manager.setSpanCount(Math.max(1, width / columnWidth));
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            // Unregistering first stops a replaced adapter from still driving the empty view.
            oldAdapter.unregisterAdapterDataObserver(emptyObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
        // Also covers a null adapter, which counts as empty.
        updateEmptyView();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    /**
     * @return the current vertical scroll offset of the grid in px
     */
    public int getVerticalScrollPosition() {
        return computeVerticalScrollOffset();
    }

    private void updateEmptyView() {
        if (emptyView != null) {
            boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }
}
