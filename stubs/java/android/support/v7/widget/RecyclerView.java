// Stand-in for recyclerview-v7's RecyclerView (not served): a scrolling linear list that shows one
// view per adapter item, made by the adapter's holders and bound again on notify.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends FrameLayout {

    public static final int SCROLL_STATE_IDLE = 0;

    private Adapter adapter;
    private LayoutManager layoutManager;
    private OnScrollListener scrollListener;
    private FrameLayout scroller;
    private LinearLayout itemsView;
    private final List<ViewHolder> holders = new ArrayList<ViewHolder>();
    private final Runnable idle = new Runnable() {
        @Override
        public void run() {
            if (scrollListener != null) {
                scrollListener.onScrollStateChanged(RecyclerView.this, SCROLL_STATE_IDLE);
            }
        }
    };

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        itemsView = new LinearLayout(context);
        applyOrientation();
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        layout.recyclerView = this;
        applyOrientation();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.host = null;
        }
        this.adapter = adapter;
        holders.clear();
        itemsView.removeAllViews();
        if (adapter != null) {
            adapter.host = this;
        }
        dataChanged();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    public void scrollToPosition(int position) {
        if (position >= 0 && position < itemsView.getChildCount()) {
            View child = itemsView.getChildAt(position);
            scroller.scrollTo(isHorizontal() ? child.getLeft() : 0, isHorizontal() ? 0 : child.getTop());
        }
    }

    boolean isHorizontal() {
        return layoutManager instanceof LinearLayoutManager
                && ((LinearLayoutManager) layoutManager).getOrientation() == LinearLayoutManager.HORIZONTAL;
    }

    void applyOrientation() {
        boolean horizontal = isHorizontal();
        if (scroller != null && (scroller instanceof HorizontalScrollView) == horizontal) {
            return;
        }
        removeAllViews();
        if (scroller != null) {
            scroller.removeAllViews();
        }
        scroller = horizontal ? new HorizontalScrollView(getContext()) : new ScrollView(getContext());
        itemsView.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        scroller.addView(itemsView, new FrameLayout.LayoutParams(
                horizontal ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT,
                horizontal ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT));
        scroller.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int x, int y, int oldX, int oldY) {
                if (scrollListener != null) {
                    scrollListener.onScrolled(RecyclerView.this, x - oldX, y - oldY);
                }
                removeCallbacks(idle);
                // Only the idle state is ever reported, 100 ms after the last scroll change; the
                // library also reports dragging and settling states.
                postDelayed(idle, 100);
            }
        });
        addView(scroller, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @SuppressWarnings("unchecked")
    void dataChanged() {
        int count = adapter == null ? 0 : adapter.getItemCount();
        while (holders.size() > count) {
            holders.remove(holders.size() - 1);
            itemsView.removeViewAt(itemsView.getChildCount() - 1);
        }
        for (int i = 0; i < count; i++) {
            if (i == holders.size()) {
                // Every item gets its own view and is bound again on each notify, always with view
                // type 0; the library makes and binds views only for visible items, recycles them
                // and asks getItemViewType.
                ViewHolder holder = adapter.onCreateViewHolder(itemsView, 0);
                holders.add(holder);
                itemsView.addView(holder.itemView);
            }
            adapter.onBindViewHolder(holders.get(i), i);
        }
    }

    @SuppressWarnings("unchecked")
    void itemChanged(int position) {
        if (position >= 0 && position < holders.size()) {
            // The rebind happens at once, while the library defers it to the next layout pass.
            adapter.onBindViewHolder(holders.get(position), position);
        }
    }

    int lastVisiblePosition() {
        int end = isHorizontal() ? scroller.getScrollX() + scroller.getWidth()
                : scroller.getScrollY() + scroller.getHeight();
        int last = -1;
        for (int i = 0; i < itemsView.getChildCount(); i++) {
            View child = itemsView.getChildAt(i);
            if ((isHorizontal() ? child.getLeft() : child.getTop()) < end) {
                last = i;
            }
        }
        return last;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView host;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (host != null) {
                host.dataChanged();
            }
        }

        public final void notifyItemChanged(int position) {
            if (host != null) {
                host.itemChanged(position);
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        public int getItemCount() {
            Adapter adapter = recyclerView == null ? null : recyclerView.getAdapter();
            return adapter == null ? 0 : adapter.getItemCount();
        }
    }

    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }
}
