// Stand-in for baoyz SwipeMenuListView's SwipeMenuCreator: fills the menu of a row's view type.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
