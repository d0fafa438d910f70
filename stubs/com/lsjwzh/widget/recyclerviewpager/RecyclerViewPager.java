// Stand-in for lsjwzh's RecyclerViewPager (the published one is built on the pre-androidx
// support library): an androidx RecyclerView that snaps one page at a time, tracks the page
// now shown and tells listeners when it changes.
package com.lsjwzh.widget.recyclerviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerViewPager extends RecyclerView {

    public interface OnPageChangedListener {
        void OnPageChanged(int oldPosition, int newPosition);
    }

    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private final List<OnPageChangedListener> pageChangedListeners = new ArrayList<>();
    private int currentPosition = 0;
    /** True from a smooth scroll request until the scroll comes to rest. */
    private boolean smoothScrolling = false;

    public RecyclerViewPager(Context context) {
        this(context, null);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        snapHelper.attachToRecyclerView(this);
    }

    public void addOnPageChangedListener(OnPageChangedListener listener) {
        if (listener != null && !pageChangedListeners.contains(listener)) {
            pageChangedListeners.add(listener);
        }
    }

    /** The adapter position of the page now shown (or being scrolled to). */
    public int getCurrentPosition() {
        return currentPosition;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        currentPosition = 0;
        smoothScrolling = false;
    }

    @Override
    public void scrollToPosition(int position) {
        super.scrollToPosition(position);
        smoothScrolling = false;
        moveTo(clamp(position));
    }

    @Override
    public void smoothScrollToPosition(int position) {
        super.smoothScrollToPosition(position);
        smoothScrolling = true;
        moveTo(clamp(position));
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) {
            smoothScrolling = false;
            int shown = findShownPosition();
            if (shown != NO_POSITION) {
                moveTo(shown);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // After items were added or removed the shown page may have another index; listeners
        // hear about it once the layout pass is over.
        if (getScrollState() == SCROLL_STATE_IDLE && !smoothScrolling) {
            final int shown = findShownPosition();
            if (shown != NO_POSITION && shown != currentPosition) {
                final int old = currentPosition;
                currentPosition = shown;
                post(new Runnable() {
                    @Override
                    public void run() {
                        firePageChanged(old, shown);
                    }
                });
            }
        }
    }

    private void moveTo(int position) {
        if (position == currentPosition) {
            return;
        }
        int old = currentPosition;
        currentPosition = position;
        firePageChanged(old, position);
    }

    private void firePageChanged(int oldPosition, int newPosition) {
        for (OnPageChangedListener listener : new ArrayList<>(pageChangedListeners)) {
            listener.OnPageChanged(oldPosition, newPosition);
        }
    }

    private int clamp(int position) {
        Adapter<?> adapter = getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) {
            return position;
        }
        return Math.max(0, Math.min(position, adapter.getItemCount() - 1));
    }

    /** The page the layout shows now: the snapped child, else the first visible one. */
    private int findShownPosition() {
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager == null || layoutManager.getChildCount() == 0) {
            return NO_POSITION;
        }
        View snapView = snapHelper.findSnapView(layoutManager);
        if (snapView != null) {
            int position = layoutManager.getPosition(snapView);
            if (position != NO_POSITION) {
                return position;
            }
        }
        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        }
        return NO_POSITION;
    }
}
