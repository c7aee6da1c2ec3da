// Stand-in for recyclerview-v7's LinearLayoutManager (not served): the list's orientation and
// the last item it shows.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private int orientation = VERTICAL;

    public LinearLayoutManager(Context context) {
    }

    /**
     * Here the host rebuilds its scroller at once; the library only requests a new layout.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        if (recyclerView != null) {
            recyclerView.applyOrientation();
        }
    }

    public int getOrientation() {
        return orientation;
    }

    public int findLastVisibleItemPosition() {
        return recyclerView == null ? -1 : recyclerView.lastVisiblePosition();
    }
}
