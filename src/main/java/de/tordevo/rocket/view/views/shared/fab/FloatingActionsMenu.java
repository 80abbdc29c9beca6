/*
 * Lays out a single centred column of floating buttons and switches their visibility. The toggle
 * created in init comes first, and updateItems shows or hides every other child from the expanded
 * flag and the hiddenItems set. expand and collapse change the flag, refresh the children, switch
 * the optional softer view and notify the optional listener, in that order. onMeasure and onLayout
 * skip GONE children, so when collapsed the column shrinks to the toggle alone.
 */
package de.tordevo.rocket.view.views.shared.fab;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

import de.tordevo.rocket.R;

/**
 * Expandable FAB menu. It adds its own toggle button at the top; the action buttons declared as
 * its children in the layout are stacked below it and shown only while the menu is expanded.
 * Clicks on the action buttons are handled by whoever the layout names (android:onClick), the
 * menu does not collapse by itself. While expanded, the "softer" view (a dimming layer behind
 * the menu) is shown, and a tap on it collapses the menu.
 */
public class FloatingActionsMenu extends ViewGroup {

    private CustomFloatingActionButton toggleButton;
    private View softer;
    private boolean expanded = false;
    /**
     * Ids of children that stay GONE even while expanded. Repeated hideItem or showItem calls with
     * the same id have the same effect as a single call.
     */
    private Set<Integer> hiddenItems = new HashSet<>();
    private FabMenuListener listener;
    private int spacing;

    public FloatingActionsMenu(Context context) {
        super(context);
        init(context);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

        // mutate() gives this menu its own drawable state, so the white colour filter does not
        // spread to other uses of the platform icon.
        Drawable icon = ContextCompat.getDrawable(context, android.R.drawable.ic_input_add).mutate();
        icon.setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN);

        toggleButton = new CustomFloatingActionButton(context);
        toggleButton.setImageDrawable(icon);
        toggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expanded) {
                    collapse();
                } else {
                    expand();
                }
            }
        });
        // Added before the layout's children are inflated, so it is always child 0.
        addView(toggleButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The menu starts collapsed.
        updateItems();
    }

    public void setSofter(View softer) {
        this.softer = softer;
        // The softer view takes on the current state at once, so it can be attached either before
        // or after the menu expands.
        softer.setVisibility(expanded ? View.VISIBLE : View.GONE);
        softer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                collapse();
            }
        });
    }

    public void setOnFloatingActionsMenuUpdateListener(FabMenuListener listener) {
        this.listener = listener;
    }

    public boolean isExpanded() {
        return expanded;
    }

    private void expand() {
        expanded = true;
        updateItems();
        if (softer != null) {
            softer.setVisibility(View.VISIBLE);
        }
        if (listener != null) {
            listener.onMenuExpanded();
        }
    }

    public void collapse() {
        // Returns early when already collapsed, so repeated taps on the softer view or outside
        // calls never fire onMenuCollapsed twice.
        if (!expanded) {
            return;
        }
        expanded = false;
        updateItems();
        if (softer != null) {
            softer.setVisibility(View.GONE);
        }
        if (listener != null) {
            listener.onMenuCollapsed();
        }
    }

    /**
     * Offers the item with this id again; it shows whenever the menu is expanded.
     */
    public void showItem(int id) {
        hiddenItems.remove(id);
        updateItems();
    }

    /**
     * Keeps the item with this id out of the menu, expanded or not.
     */
    public void hideItem(int id) {
        hiddenItems.add(id);
        updateItems();
    }

    private void updateItems() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != toggleButton) {
                // The toggle is skipped because updateItem would hide it while the menu is
                // collapsed.
                updateItem(child);
            }
        }
    }

    private void updateItem(View child) {
        // An item is shown only when the menu is expanded and its id is not in hiddenItems.
        // Children without an id all share View.NO_ID, so they hide together if that id is hidden.
        boolean visible = expanded && !hiddenItems.contains(child.getId());
        child.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measureChildren measures only children that are not GONE, which matches the skip in the
        // loop below.
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        // One column: the toggle on top, the visible items below it.
        int width = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            width = Math.max(width, child.getMeasuredWidth());
            // Spacing goes only between buttons. Example: a 56dp toggle and two 40dp items with
            // 8dp spacing give 56+8+40+8+40 = 152dp before padding.
            if (height > 0) {
                height += spacing;
            }
            height += child.getMeasuredHeight();
        }
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Every button is centred on the column's middle.
        int centerX = getPaddingLeft() + (r - l - getPaddingLeft() - getPaddingRight()) / 2;
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            int childLeft = centerX - child.getMeasuredWidth() / 2;
            child.layout(childLeft, y, childLeft + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            // y advances by the same spacing that onMeasure added, so the column fills exactly the
            // measured height.
            y += child.getMeasuredHeight() + spacing;
        }
    }

    /**
     * Receives the menu's state changes.
     */
    public interface FabMenuListener {

        /**
         * The menu was expanded.
         */
        void onMenuExpanded();

        /**
         * The menu was collapsed.
         */
        void onMenuCollapsed();

        /**
         * Declared for ReaderFragment; the menu itself has no event that calls it.
         */
        void onBridgeReady();
    }
}
