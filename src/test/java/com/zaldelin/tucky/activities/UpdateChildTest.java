/*
 * Robolectric tests of UpdateChildActivity, the child edit form. fromChildDrawer reaches it the
 * way a user does: it opens the child screen with ChildScreenTest.open, clicks the drawer button
 * and builds the editor from the intent that click started. SettingsTest reuses it. One test
 * checks that a demo child's form is filled but its save is refused with the restriction popup.
 * The other fills a new child's form through its dialogs and an image pick, then checks the stored
 * record and the local data-update broadcast.
 */
package com.zaldelin.tucky.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.TuckyTestBase;
import com.zaldelin.tucky.components.AppController;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.ChildInformation;
import com.zaldelin.tucky.models.enums.Gender;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Editing a child, opened from the child drawer or from Home's add button.
 */
public class UpdateChildTest extends TuckyTestBase {

    /**
     * childId must name a stored child; the intent started by the drawer button carries it to the
     * editor.
     */
    static UpdateChildActivity fromChildDrawer(String childId) {
        ChildActivity child = ChildScreenTest.open(childId);
        child.findViewById(R.id.ui_btn_params_drawer).performClick();
        Intent intent = shadowOf(child).getNextStartedActivity();
        return Robolectric.buildActivity(UpdateChildActivity.class, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        // The id must name an EditText or the cast throws.
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void demoChildIsShownButNotSaved() {
        startDemoMode();
        String emma = ChildScreenTest.childNamed("Emma");
        UpdateChildActivity activity = fromChildDrawer(emma);

        assertEquals("Emma", text(activity, R.id.ui_edit_child_firstname));
        assertEquals("Martin", text(activity, R.id.ui_edit_child_lastname));
        // Gender shows as the localized girl label; weight and fever alert show one decimal, size
        // shows none.
        assertEquals(app().getString(R.string.create_child_girl), text(activity, R.id.ui_edit_child_civility));
        assertEquals("9.5", text(activity, R.id.ui_edit_child_weight));
        assertEquals("75", text(activity, R.id.ui_edit_child_size));
        assertEquals("38.0", text(activity, R.id.ui_edit_child_feveralert));

        ((EditText) activity.findViewById(R.id.ui_edit_child_firstname)).setText("Jade");
        activity.findViewById(R.id.ui_btn_edit_validate).performClick();
        // Saving a demo child shows the restriction popup, leaves the stored first name as Emma
        // and keeps the activity open.
        ShadowAlertDialog popup = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app().getString(R.string.demo_mode_restriction_title), popup.getTitle().toString());
        assertEquals("Emma", AppDatabase.getInstance(app()).childInformationDao().get(emma).getFirstName());
        assertFalse(activity.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newChildNeedsFirstNameThenIsSavedUnsentAndBroadcast() throws Exception {
        signInThroughHub();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.ui_btn_add_child).performClick();
        Intent edit = shadowOf(home).getNextStartedActivity();
        String childId = edit.getStringExtra("child");
        UpdateChildActivity activity = Robolectric.buildActivity(UpdateChildActivity.class, edit).setup().get();
        final List<String> updated = new ArrayList<>();
        // Records the child id of every data-update broadcast sent through the local broadcast
        // manager, so the test can check that the save announces this child.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updated.add(intent.getStringExtra(AppController.EXTRA_CHILD_ID));
            }
        }, new IntentFilter(AppController.BROADCAST_DATA_UPDATE));

        // No first name: the error popup, and the empty record stays as it was.
        activity.findViewById(R.id.ui_btn_edit_validate).performClick();
        assertEquals(app().getString(R.string.create_child_error_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The stored date is still epoch zero, so the failed validation wrote nothing.
        assertEquals(new Date(0), AppDatabase.getInstance(app()).childInformationDao().get(childId).getDate());

        ((EditText) activity.findViewById(R.id.ui_edit_child_firstname)).setText("Lea");
        // Focusing the civility field opens the gender list dialog; choosing item 1 and then OK
        // selects girl.
        activity.findViewById(R.id.ui_edit_child_civility).requestFocus();
        AlertDialog genders = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(genders).clickOnItem(1);
        genders.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app().getString(R.string.create_child_girl), text(activity, R.id.ui_edit_child_civility));

        // Focusing the birth date field opens a DatePickerDialog; its positive button commits the
        // date set on it.
        activity.findViewById(R.id.ui_edit_child_dateofbirth).requestFocus();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2023, Calendar.MAY, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.ui_img_new_child).performClick();
        // The picture tap starts an ACTION_PICK for a result, with an output Uri extra. The test
        // writes a 200 by 200 JPEG at that path itself, then returns RESULT_OK with null data, so
        // only that file holds the image.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        try (FileOutputStream out = new FileOutputStream(((Uri) pick.getParcelableExtra("output")).getPath())) {
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, null);

        activity.findViewById(R.id.ui_btn_edit_validate).performClick();
        // Runs the posted work so the save and the broadcast complete before anything is read.
        shadowOf(Looper.getMainLooper()).idle();
        ChildInformation saved = AppDatabase.getInstance(app()).childInformationDao().get(childId);
        assertEquals("Lea", saved.getFirstName());
        assertEquals(Gender.GIRL, saved.getGender());
        Calendar birth = Calendar.getInstance();
        birth.setTime(saved.getBirthDate());
        assertEquals(2023, birth.get(Calendar.YEAR));
        assertEquals(Calendar.MAY, birth.get(Calendar.MONTH));
        assertEquals(17, birth.get(Calendar.DATE));
        // A picture reference is now stored for the child.
        assertNotEquals("", saved.getPicture());
        assertFalse(saved.isSent());
        // The record's date is set at save time, so it must be within one minute of now.
        assertTrue(System.currentTimeMillis() - saved.getDate().getTime() < 60000);
        // The most recent broadcast must name this child.
        assertEquals(childId, updated.get(updated.size() - 1));
        assertTrue(activity.isFinishing());
    }
}
