// Stand-in for com.daimajia.swipe.SwipeLayout (AndroidSwipeLayout; the library is not served here):
// a FrameLayout whose last child is the surface and whose earlier children are bottom views, each
// on the edge its android:layout_gravity names or that addDrag gives it. A horizontal drag of the
// surface away from an enabled edge reveals that edge's view and a drag back hides it; the surface
// is simply offset, and on release it snaps open or closed.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SwipeLayout extends FrameLayout {

    public enum DragEdge {
        Left,
        Right
    }

    public enum ShowMode {
        LayDown
    }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private Map<DragEdge, View> mDragEdges = new EnumMap<>(DragEdge.class);
    private List<SwipeListener> mSwipeListeners = new ArrayList<>();
    private boolean mLeftSwipeEnabled = true;
    private int mTouchSlop;
    private VelocityTracker mVelocityTracker;

    // The surface's horizontal offset: below 0 shows the right edge's view, above 0 the left one's.
    private int mOffset = 0;
    private int mStartOffset;
    private float mDownX;
    private float mDownY;
    private boolean mDragging = false;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Puts each bottom view on the edge its layout_gravity names. */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount() - 1; i++) {
            View child = getChildAt(i);
            int gravity = Gravity.getAbsoluteGravity(((LayoutParams) child.getLayoutParams()).gravity, getLayoutDirection());
            if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
                mDragEdges.put(DragEdge.Left, child);
            } else if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
                mDragEdges.put(DragEdge.Right, child);
            }
        }
    }

    /** LayDown is the only mode: the bottom views stay in place and the surface slides off them. */
    public void setShowMode(ShowMode mode) {
    }

    public void addDrag(DragEdge dragEdge, View child) {
        mDragEdges.put(dragEdge, child);
    }

    /** The right edge is always enabled. */
    public void setLeftSwipeEnabled(boolean leftSwipeEnabled) {
        mLeftSwipeEnabled = leftSwipeEnabled;
    }

    public void addSwipeListener(SwipeListener l) {
        mSwipeListeners.add(l);
    }

    public void removeAllSwipeListener() {
        mSwipeListeners.clear();
    }

    private View getSurfaceView() {
        return getChildAt(getChildCount() - 1);
    }

    /** How far the surface can go: the width of the view on each enabled edge. */
    private int clampOffset(int offset) {
        View right = mDragEdges.get(DragEdge.Right);
        View left = mDragEdges.get(DragEdge.Left);
        int min = right == null ? 0 : -right.getWidth();
        int max = left == null || !mLeftSwipeEnabled ? 0 : left.getWidth();
        return Math.max(min, Math.min(max, offset));
    }

    private void setOffset(int offset) {
        int dx = offset - mOffset;
        mOffset = offset;
        getSurfaceView().offsetLeftAndRight(dx);
        layoutBottomViews();
        for (SwipeListener l : mSwipeListeners) {
            l.onUpdate(this, dx, 0);
        }
    }

    /** Only the view of the edge being revealed is shown, flush against that edge. */
    private void layoutBottomViews() {
        DragEdge edge = mOffset < 0 ? DragEdge.Right : mOffset > 0 ? DragEdge.Left : null;
        View shown = edge == null ? null : mDragEdges.get(edge);
        for (int i = 0; i < getChildCount() - 1; i++) {
            View child = getChildAt(i);
            child.setVisibility(child == shown ? VISIBLE : INVISIBLE);
        }
        if (shown != null) {
            int left = edge == DragEdge.Right ? getWidth() - getPaddingRight() - shown.getWidth() : getPaddingLeft();
            shown.layout(left, shown.getTop(), left + shown.getWidth(), shown.getBottom());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() > 0) {
            getSurfaceView().offsetLeftAndRight(mOffset);
            layoutBottomViews();
        }
    }

    /** Takes the gesture over from the children once it becomes a horizontal drag. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handleTouch(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        handleTouch(ev);
        return true;
    }

    private boolean handleTouch(MotionEvent ev) {
        if (getChildCount() == 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mStartOffset = mOffset;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int offset = clampOffset(mStartOffset + (int) (ev.getX() - mDownX));
                if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop
                        && Math.abs(ev.getX() - mDownX) > Math.abs(ev.getY() - mDownY) && offset != mStartOffset) {
                    mDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    for (SwipeListener l : mSwipeListeners) {
                        if (mStartOffset == 0) {
                            l.onStartOpen(this);
                        } else {
                            l.onStartClose(this);
                        }
                    }
                }
                if (mDragging) {
                    setOffset(offset);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    release();
                }
                mDragging = false;
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
        }
        return mDragging;
    }

    /** Snaps fully open when dragged past half the bottom view, otherwise closed. */
    private void release() {
        mVelocityTracker.computeCurrentVelocity(1000);
        for (SwipeListener l : mSwipeListeners) {
            l.onHandRelease(this, mVelocityTracker.getXVelocity(), mVelocityTracker.getYVelocity());
        }
        int open = clampOffset(mOffset < 0 ? Integer.MIN_VALUE : Integer.MAX_VALUE);
        boolean opened = mOffset != 0 && Math.abs(mOffset) * 2 > Math.abs(open);
        setOffset(opened ? open : 0);
        for (SwipeListener l : mSwipeListeners) {
            if (opened) {
                l.onOpen(this);
            } else {
                l.onClose(this);
            }
        }
    }
}
