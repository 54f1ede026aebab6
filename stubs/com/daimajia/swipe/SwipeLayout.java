/*
 * Replacement for daimajia's com.daimajia.swipe.SwipeLayout (not the real library): a
 * swipe-to-reveal row. The last child is the surface, the child under it the bottom view. A
 * horizontal drag slides the surface aside to reveal the bottom view (open) and back (close).
 * The surface slides left unless the bottom view's layout_gravity is left/start.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout
{
    /**
     * Told when the row becomes open or closed.
     */
    public interface SwipeListener
    {
        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private static final int ANIMATION_DURATION = 200;

    private final int mTouchSlop;
    private final List<SwipeListener> mSwipeListeners = new ArrayList<>();
    private boolean mOpen;
    private boolean mDragging;
    private float mDownX, mDownY, mDownOffset;

    public SwipeLayout(Context context)
    {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addSwipeListener(SwipeListener listener)
    {
        mSwipeListeners.add(listener);
    }

    /**
     * Slides the surface aside, showing the bottom view.
     */
    public void open(boolean smooth)
    {
        boolean changed = !mOpen;
        mOpen = true;
        slideTo(openOffset(), smooth);
        if (changed)
        {
            for (SwipeListener listener : new ArrayList<>(mSwipeListeners))
                listener.onOpen(this);
        }
    }

    /**
     * Slides the surface back over the bottom view.
     */
    public void close(boolean smooth)
    {
        boolean changed = mOpen;
        mOpen = false;
        slideTo(0, smooth);
        if (changed)
        {
            for (SwipeListener listener : new ArrayList<>(mSwipeListeners))
                listener.onClose(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // An open state set before the bottom view had a width takes effect now.
        View surface = getSurfaceView();
        if (surface != null && mOpen && !mDragging && surface.getTranslationX() == 0)
            surface.setTranslationX(openOffset());
        updateBottomView();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                startGesture(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                return checkDragStart(event);
            default:
                return mDragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                startGesture(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (checkDragStart(event))
                    moveSurface(mDownOffset + event.getX() - mDownX);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging)
                {
                    mDragging = false;
                    float openOffset = openOffset();
                    // Released past half the way, the row opens; otherwise it closes.
                    if (openOffset != 0 && Math.abs(getSurfaceView().getTranslationX()) > Math.abs(openOffset) / 2)
                        open(true);
                    else
                        close(true);
                }
                break;
        }
        return true;
    }

    private void startGesture(MotionEvent event)
    {
        mDownX = event.getX();
        mDownY = event.getY();
        View surface = getSurfaceView();
        mDownOffset = surface == null ? 0 : surface.getTranslationX();
        mDragging = false;
    }

    /**
     * A drag starts once the finger has moved further sideways than the touch slop and than it
     * moved up or down.
     */
    private boolean checkDragStart(MotionEvent event)
    {
        if (!mDragging)
        {
            float dx = Math.abs(event.getX() - mDownX);
            float dy = Math.abs(event.getY() - mDownY);
            if (dx > mTouchSlop && dx > dy && openOffset() != 0)
            {
                mDragging = true;
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return mDragging;
    }

    private View getSurfaceView()
    {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private View getBottomView()
    {
        return getChildCount() > 1 ? getChildAt(getChildCount() - 2) : null;
    }

    /**
     * The surface's translation when open: the bottom view's width, to the right when the bottom
     * view sits on the left, otherwise to the left. 0 while the bottom view has no width.
     */
    private float openOffset()
    {
        View bottom = getBottomView();
        if (bottom == null)
            return 0;
        int gravity = ((LayoutParams) bottom.getLayoutParams()).gravity;
        boolean onLeft = gravity != LayoutParams.UNSPECIFIED_GRAVITY
                && (Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT;
        return onLeft ? bottom.getWidth() : -bottom.getWidth();
    }

    private void moveSurface(float offset)
    {
        float openOffset = openOffset();
        float clamped = Math.max(Math.min(0, openOffset), Math.min(Math.max(0, openOffset), offset));
        getSurfaceView().setTranslationX(clamped);
        updateBottomView();
    }

    private void slideTo(float offset, boolean smooth)
    {
        View surface = getSurfaceView();
        if (surface == null)
            return;
        surface.animate().cancel();
        // A detached view runs no animation, so it is moved at once.
        if (smooth && isAttachedToWindow())
        {
            updateBottomView();
            surface.animate().translationX(offset).setDuration(ANIMATION_DURATION).withEndAction(this::updateBottomView);
        }
        else
        {
            surface.setTranslationX(offset);
            updateBottomView();
        }
    }

    /**
     * The bottom view shows only while the row is open or the surface is off its place, so its
     * buttons take no taps while covered.
     */
    private void updateBottomView()
    {
        View surface = getSurfaceView();
        View bottom = getBottomView();
        if (surface != null && bottom != null)
            bottom.setVisibility(mOpen || surface.getTranslationX() != 0 ? VISIBLE : INVISIBLE);
    }
}
