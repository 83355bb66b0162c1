package com.zaldelin.tucky.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.TuckyTestBase;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.ChildInformation;
import com.zaldelin.tucky.models.Day;
import com.zaldelin.tucky.models.enums.DayStatus;
import com.zaldelin.tucky.providers.ProviderService;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The child screen (job 5) from demo mode and from a signed-in account.
 */
public class ChildScreenTest extends TuckyTestBase {

    static AppDatabase db() {
        return AppDatabase.getInstance(app());
    }

    /** The id of the listed child with that first name. */
    static String childNamed(String firstName) {
        for (Child child : db().childDao().getAll()) {
            if (db().childInformationDao().get(child.getId()).getFirstName().equals(firstName)) {
                return child.getId();
            }
        }
        throw new AssertionError(firstName);
    }

    static ChildActivity open(String childId) {
        Intent intent = new Intent(app(), ChildActivity.class).putExtra("child", childId);
        return Robolectric.buildActivity(ChildActivity.class, intent).setup().get();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void demoChildShowsHeaderTimelineAndDrawer() {
        startDemoMode();
        ChildActivity activity = open(childNamed("Emma"));

        assertEquals("Emma", text(activity.getWindow().getDecorView(), R.id.ui_child_name));
        assertEquals(String.format(Locale.getDefault(), "%.1f°C", 38.8f), text(activity.getWindow().getDecorView(), R.id.ui_last_event_value));
        assertEquals(R.drawable.point_red, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.ui_img_bg_last_event_value)).getDrawable()).getCreatedFromResId());
        View timeline = activity.getFragmentManager().findFragmentById(R.id.ui_timeline).getView();
        assertTrue(((ListView) timeline.findViewById(R.id.fragment_timeline_timeline)).getAdapter().getCount() > 0);
        assertEquals("9.5 kg - 75 cm", text(activity.getWindow().getDecorView(), R.id.ui_tx_weight_size_child_drawer));
    }
}
