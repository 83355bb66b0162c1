/*
 * Robolectric tests of the home screen's child list, run on demo data. Before every test, the
 * setup method starts the Bluetooth service, enters demo mode through the shared test base, builds
 * HomeActivity and drains the main looper so the list has rows. Tests read rows with assertCell
 * and open a row's delete control with swipeLeft. They check started intents through the activity
 * shadow and check stored state through AppDatabase. Any action whose effect is posted to the main
 * looper, such as a confirmed delete or the add button, is followed by idle before results are
 * read.
 */
package com.zaldelin.tucky.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.TuckyTestBase;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.services.BluetoothService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeTest extends TuckyTestBase {

    /**
     * Rebuilt for every test by the setup method; list is that activity's child ListView, looked
     * up once and reused by assertCell.
     */
    private HomeActivity home;
    private ListView list;

    @Before
    public void openHomeInDemoMode() {
        // SplashScreen starts the Bluetooth service before anything else; the delete uses it.
        Robolectric.setupService(BluetoothService.class);
        startDemoMode();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        list = home.findViewById(R.id.ui_list_children);
        // Runs the queued main-looper tasks so the list adapter has rows before any test counts or
        // reads them.
        idle();
    }

    @Test
    public void demoChildrenAreListedWithTheirLatestTemperatures() {
        // Exactly the two demo children, each row showing its latest temperature with one decimal
        // and the unit.
        assertEquals(2, list.getChildCount());
        assertCell(0, "Emma", "38.8°C");
        assertCell(1, "Lucas", "36.8°C");
    }

    @Test
    public void aTapOpensTheChildAndASwipeDeletesItAfterConfirmation() {
        Child emma = (Child) list.getItemAtPosition(0);
        Child lucas = (Child) list.getItemAtPosition(1);

        // The tap is made on the row's top_wrapper view rather than through the ListView, and must
        // start ChildActivity with the child's id in the "child" extra.
        list.getChildAt(0).findViewById(R.id.top_wrapper).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(ChildActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(emma.getId(), opened.getStringExtra("child"));

        View cell = list.getChildAt(1);
        View delete = cell.findViewById(R.id.ui_txt_delete);
        // The delete control's container is hidden before the swipe and shown after it, so the
        // swipe is what reveals it.
        assertEquals(View.INVISIBLE, ((View) delete.getParent()).getVisibility());
        swipeLeft(cell.findViewById(R.id.ui_swipelayout));
        assertEquals(View.VISIBLE, ((View) delete.getParent()).getVisibility());

        delete.performClick();
        // The delete asks for confirmation first; pressing the positive button and then idling
        // runs the posted delete before the database and list are checked.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Demo children were never sent to the hub, so the row goes away entirely.
        assertNull(AppDatabase.getInstance(app()).childDao().get(lucas.getId()));
        // Only Emma remains, now the single row at position 0.
        assertEquals(1, list.getChildCount());
        assertCell(0, "Emma", "38.8°C");
    }

    @Test
    public void settingsAndShopOpenFromTheMenu() {
        // Each getNextStartedActivity call consumes the recorded intent, so the second assertion
        // sees only the intent started by the shop item.
        shadowOf(home).clickMenuItem(R.id.action_settings);
        assertEquals(SettingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        shadowOf(home).clickMenuItem(R.id.action_shop);
        assertEquals(ShopActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAddedChildIsListedUnsentAndItsEditScreenOpens() {
        // The add button creates the child's records and starts the editor; idle lets the posted
        // work finish before the intent and database are read.
        home.findViewById(R.id.ui_btn_add_child).performClick();
        idle();

        Intent edit = shadowOf(home).getNextStartedActivity();
        assertEquals(UpdateChildActivity.class.getName(), edit.getComponent().getClassName());
        String id = edit.getStringExtra("child");
        AppDatabase db = AppDatabase.getInstance(app());
        Child child = db.childDao().get(id);
        // A new child starts unsent and not deleted, with information, battery and position rows
        // all created under the same id.
        assertFalse(child.isSent());
        assertFalse(child.isDeleted());
        assertNotNull(db.childInformationDao().get(id));
        assertNotNull(db.childBatteryDao().get(id));
        assertNotNull(db.childPositionDao().get(id));

        // Still nameless, it sorts first.
        assertEquals(3, list.getChildCount());
        // The new child's id must be the item at adapter position 0.
        assertEquals(id, ((Child) list.getItemAtPosition(0)).getId());

        // Opening the editor with the same intent must show an empty first name for the new child.
        UpdateChildActivity editor = Robolectric.buildActivity(UpdateChildActivity.class, edit).setup().get();
        assertEquals("", ((TextView) editor.findViewById(R.id.ui_edit_child_firstname)).getText().toString());
    }

    /**
     * Checks one row: its name text, that the temperature block is visible, and the last event
     * text. The position indexes the ListView's child views, not adapter items.
     */
    private void assertCell(int position, String name, String temperature) {
        View cell = list.getChildAt(position);
        assertEquals(name, ((TextView) cell.findViewById(R.id.ui_txt_name_child)).getText().toString());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.ui_rl_temperature_value).getVisibility());
        assertEquals(temperature, ((TextView) cell.findViewById(R.id.ui_last_event_value)).getText().toString());
    }

    /**
     * A finger dragged from the right of the row two thirds of its width to the left.
     */
    private static void swipeLeft(View row) {
        // All events share the down time t, and event times step by 10 ms, so the up event at t+60
        // comes after the last move at t+50.
        long t = SystemClock.uptimeMillis();
        float y = row.getHeight() / 2f;
        // Starts 10 px in from the right edge and ends at one third of the width; for a 900 px
        // row, start is 890 and end is 300.
        float start = row.getWidth() - 10;
        float end = row.getWidth() / 3f;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, start, y, 0));
        for (int i = 1; i <= 5; i++) {
            // Five moves interpolate linearly from start to end; with start 890 and end 300, i=1
            // gives 772 and i=5 lands exactly on 300.
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, start + (end - start) * i / 5, y, 0));
        }
        // The release is at the same x as the last move, so the gesture ends where the drag
        // stopped.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, end, y, 0));
    }

    private static void idle() {
        // Runs every task queued on the main looper that is due now, without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
