package zalnono.salescrmpro.adapters;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * List of masters whose rows the user reorders: a long press lifts a row, moving the finger
 * carries it over the other rows, and lifting the finger drops it there. The list given through
 * setMasterList (the one its adapter shows) is reordered in place, and the drop is handed to the
 * screen hosting the list when that screen is a DropListener.
 */
public class DynamicListView extends ListView implements AdapterView.OnItemLongClickListener {
    private ArrayList<MasterModel> mMasterList;
    private int mDragPosition = INVALID_POSITION;
    private boolean mMoved;

    /**
     * Told the reordered list when a dragged row is dropped at a new place.
     */
    public interface DropListener {
        void onItemDropped(ArrayList<MasterModel> masters);
    }

    public DynamicListView(Context context) {
        super(context);
        setOnItemLongClickListener(this);
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(this);
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnItemLongClickListener(this);
    }

    /**
     * The list the adapter shows; a drag reorders this same list.
     */
    public void setMasterList(ArrayList<MasterModel> masterList) {
        mMasterList = masterList;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (mMasterList == null || position < 0 || position >= mMasterList.size())
            return false;
        // the lifted row shows as the checked one while it is carried
        mDragPosition = position;
        mMoved = false;
        setItemChecked(position, true);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDragPosition == INVALID_POSITION)
            return super.onTouchEvent(event);

        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            int position = pointToPosition((int) event.getX(), (int) event.getY());
            if (position != INVALID_POSITION && position != mDragPosition && position < mMasterList.size()) {
                mMasterList.add(position, mMasterList.remove(mDragPosition));
                mDragPosition = position;
                mMoved = true;
                setItemChecked(position, true);
                ((BaseAdapter) getAdapter()).notifyDataSetChanged();
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mDragPosition = INVALID_POSITION;
            clearChoices();
            // ends the press the list itself still tracks
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            ((BaseAdapter) getAdapter()).notifyDataSetChanged();

            DropListener dropListener = findDropListener();
            if (mMoved && dropListener != null)
                dropListener.onItemDropped(mMasterList);
        }
        return true;
    }

    /**
     * The screen the list sits in, when it listens for drops.
     */
    private DropListener findDropListener() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof DropListener)
                return (DropListener) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
