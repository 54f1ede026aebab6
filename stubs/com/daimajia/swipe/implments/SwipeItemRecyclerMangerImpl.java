/*
 * Replacement for daimajia's com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl (not the
 * real library): keeps which position is open (at most one at a time) across recycled rows.
 */
package com.daimajia.swipe.implments;

import android.view.View;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks one open position across recycled rows: bind gives each SwipeLayout a listener holding
 * its position, and opening a row closes the rest. The library also has a Multiple mode; this stub
 * allows only one open row.
 */
public class SwipeItemRecyclerMangerImpl
{
    private static final int NONE = -1;

    private final RecyclerSwipeAdapter<?> mAdapter;
    private final Map<SwipeLayout, PositionListener> mShownLayouts = new HashMap<>();
    private int mOpenPosition = NONE;

    public SwipeItemRecyclerMangerImpl(RecyclerSwipeAdapter<?> adapter)
    {
        mAdapter = adapter;
    }

    /**
     * Ties the row's SwipeLayout to the position and gives it that position's open state.
     */
    public void bind(View itemView, int position)
    {
        int resId = mAdapter.getSwipeLayoutResourceId(position);
        SwipeLayout swipeLayout = (SwipeLayout) itemView.findViewById(resId);
        if (swipeLayout == null)
            throw new IllegalStateException("can not find SwipeLayout in target view");
        PositionListener listener = mShownLayouts.get(swipeLayout);
        if (listener == null)
        {
            listener = new PositionListener();
            swipeLayout.addSwipeListener(listener);
            mShownLayouts.put(swipeLayout, listener);
        }
        listener.mPosition = position;
        if (position == mOpenPosition)
            swipeLayout.open(false);
        else
            swipeLayout.close(false);
    }

    public void closeAllItems()
    {
        mOpenPosition = NONE;
        for (SwipeLayout layout : mShownLayouts.keySet())
            layout.close(true);
    }

    private class PositionListener implements SwipeLayout.SwipeListener
    {
        private int mPosition;

        @Override
        public void onOpen(SwipeLayout layout)
        {
            // Opening one row closes the others.
            for (SwipeLayout other : mShownLayouts.keySet())
            {
                if (other != layout)
                    other.close(true);
            }
            mOpenPosition = mPosition;
        }

        @Override
        public void onClose(SwipeLayout layout)
        {
            if (mOpenPosition == mPosition)
                mOpenPosition = NONE;
        }
    }
}
