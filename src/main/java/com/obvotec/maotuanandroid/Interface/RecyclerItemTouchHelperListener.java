package com.obvotec.maotuanandroid.Interface;

import android.support.v7.widget.RecyclerView;

/**
 * Told by RecyclerItemTouchHelper when a row has been swiped away.
 */
public interface RecyclerItemTouchHelperListener {
    void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
}
