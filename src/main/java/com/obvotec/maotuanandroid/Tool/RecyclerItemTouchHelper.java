/*
 * Adapts ItemTouchHelper's swipe callback to RecyclerItemTouchHelperListener, adding the row's
 * adapter position. Drag and swipe directions are whatever the caller passes to the constructor.
 */
package com.obvotec.maotuanandroid.Tool;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.obvotec.maotuanandroid.Interface.RecyclerItemTouchHelperListener;

/**
 * Hands a swiped row to its listener, with the row's adapter position. Rows are not dragged.
 */
public class RecyclerItemTouchHelper extends ItemTouchHelper.SimpleCallback {
    private RecyclerItemTouchHelperListener listener;

    public RecyclerItemTouchHelper(int dragDirs, int swipeDirs, RecyclerItemTouchHelperListener listener) {
        super(dragDirs, swipeDirs);
        this.listener = listener;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // Returning false means no move is ever applied, even when drag directions were given.
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // getAdapterPosition can be RecyclerView.NO_POSITION if the row's position cannot be
        // determined, and that value is passed on unchanged.
        listener.onSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
    }
}
