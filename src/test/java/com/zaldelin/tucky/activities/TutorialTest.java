/*
 * Robolectric tests of TutorialActivity, opened either at startup or from settings, chosen by the
 * startup extra. open builds the activity with that extra. page jumps the pager without animation,
 * then drains the main looper so page-change callbacks run. The startup test walks the four pages,
 * back navigation and the close control that leads home. The settings test checks that close only
 * finishes the activity.
 */
package com.zaldelin.tucky.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.TuckyTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The tutorial, after sign-in and from the settings.
 */
public class TutorialTest extends TuckyTestBase {

    static TutorialActivity open(boolean startup) {
        // The startup flag decides where close leads: to HomeActivity when true, to just finishing
        // when false.
        Intent intent = new Intent(app(), TutorialActivity.class).putExtra(TutorialActivity.EXTRA_STARTUP_TUTORIAL, startup);
        return Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
    }

    static void page(TutorialActivity activity, int page) {
        ((ViewPager) activity.findViewById(R.id.ui_tutorial)).setCurrentItem(page, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startupTutorialStepsPagesAndLeadsHome() {
        TutorialActivity activity = open(true);
        ViewPager pager = activity.findViewById(R.id.ui_tutorial);
        View close = activity.findViewById(R.id.ui_tutorial_close);

        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, ((TabLayout) activity.findViewById(R.id.tabDots)).getTabCount());
        // Close stays hidden until the last page, index 3.
        assertEquals(View.GONE, close.getVisibility());

        // The ADH page has its video.
        page(activity, 1);
        View video = pager.findViewById(R.id.tutorial_page_adh_video_btn);
        video.performClick();
        // Tapping the video button hides it.
        assertEquals(View.INVISIBLE, video.getVisibility());

        page(activity, 3);
        assertEquals(View.VISIBLE, close.getVisibility());
        // Back on the last page steps back one page and hides close again; on page 0, back does
        // not finish the activity.
        activity.onBackPressed();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.GONE, close.getVisibility());
        page(activity, 0);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // Reached from the page before without a drag: the close control shows.
        page(activity, 2);
        page(activity, 3);
        // Alpha 1 means close is fully shown, not left partway through a fade.
        assertEquals(1f, close.getAlpha(), 0f);
        close.performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The home intent clears the task, so the tutorial is not kept beneath HomeActivity.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void tutorialFromSettingsCloses() {
        TutorialActivity activity = open(false);
        page(activity, 3);
        activity.findViewById(R.id.ui_tutorial_close).performClick();
        // Opened from settings, close finishes the activity and starts nothing.
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
