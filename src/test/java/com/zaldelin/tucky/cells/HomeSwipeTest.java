/*
 * A Robolectric test opens Home in demo mode and drags its first list row sideways by dispatching
 * touch events straight to the row view. swipe() builds the gesture. After each drag the test
 * checks whether the delete text is shown and where the row's top and bottom layers sit.
 */
package com.zaldelin.tucky.cells;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.TuckyTestBase;
import com.zaldelin.tucky.activities.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Home: a row swipes left to show its delete text, and back to hide it.
 */
public class HomeSwipeTest extends TuckyTestBase {

    /** A finger dragged across the row at mid-height. */
    private static void swipe(View cell, float fromX, float toX) {
        // One down, five moves evenly spaced in x every 10 ms, then an up at 60 ms; from 10 to 510
        // the moves land at 110, 210, 310, 410 and 510.
        long t = SystemClock.uptimeMillis();
        float y = cell.getHeight() / 2f;
        cell.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 5; i++) {
            cell.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y, 0));
        }
        cell.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void swipingARowLeftRevealsItsDeleteText() {
        startDemoMode();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View cell = ((ListView) activity.findViewById(R.id.ui_list_children)).getChildAt(0);
        View delete = cell.findViewById(R.id.ui_txt_delete);
        View surface = cell.findViewById(R.id.top_wrapper);
        // Both swipes stop 10 px inside the row's edges.
        int right = cell.getWidth() - 10;
        assertFalse(delete.isShown());

        // The left edge is turned off: a swipe to the right moves nothing.
        swipe(cell, 10, right);
        assertEquals(0, surface.getLeft());
        assertFalse(delete.isShown());

        // An open row shifts its surface left by exactly the bottom layer's width, and the bottom
        // layer stays flush with the row's right edge.
        swipe(cell, right, 10);
        assertTrue(delete.isShown());
        assertEquals(-cell.findViewById(R.id.bottom_wrapper).getWidth(), surface.getLeft());
        assertEquals(cell.getWidth(), cell.findViewById(R.id.bottom_wrapper).getRight());

        // Swiping right from the open state closes the row again.
        swipe(cell, 10, right);
        assertEquals(0, surface.getLeft());
        assertFalse(delete.isShown());
    }
}
