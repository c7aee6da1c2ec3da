/*
 * Holds one span of a timeline in whole seconds, its index and the paired
 * ChooseAnchorActivity.AnchorItem. The constructor sets every value and this class only reads them
 * afterwards, with no check that start precedes end.
 */
package app.model3;

import com.dravorio.dravorio.view.ChooseAnchorActivity;

public class AnchorSegment {
    private int startSecond;

    private int endSecond;
    private int index;
    ChooseAnchorActivity.AnchorItem anchor;

    public int getStartSecond() {
        return startSecond;
    }

    public AnchorSegment(int startSecond, int endSecond, int index, ChooseAnchorActivity.AnchorItem anchor) {
        this.startSecond = startSecond;
        this.endSecond = endSecond;
        this.index = index;
        this.anchor = anchor;
    }

    public int getEndSecond() {
        return endSecond;
    }

    public int getIndex() {
        return index;
    }

    public ChooseAnchorActivity.AnchorItem getAnchor() {
        return anchor;
    }
}
