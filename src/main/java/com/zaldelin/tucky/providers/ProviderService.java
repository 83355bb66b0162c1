package com.zaldelin.tucky.providers;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.ResultReceiver;
import android.util.Log;

import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.Day;
import com.zaldelin.tucky.models.enums.DayStatus;

/**
 * Runs the hub syncs one request at a time on a worker thread.
 */
public class ProviderService extends IntentService {

    private static final String TAG = ProviderService.class.getSimpleName();

    /**
     * Merge the children list, send unsent data and alerts, then read each child's latest
     * information.
     */
    public static final String ACTION_REQUEST_ALL = "com.zaldelin.tucky.ProviderService.ACTION_REQUEST_ALL";
    /**
     * Read the recent data of the child named by EXTRA_CHILD_ID.
     */
    public static final String ACTION_REQUEST_RECENT_CHILD_DATA = "com.zaldelin.tucky.ProviderService.ACTION_REQUEST_RECENT_CHILD_DATA";
    /**
     * Read one day of a child (EXTRA_CHILD_ID, EXTRA_YEAR, EXTRA_MONTH zero-based as in Day,
     * EXTRA_DAY), mark the Day SYNC or SYNC_FAILED, then answer EXTRA_RECEIVER.
     */
    public static final String ACTION_RELOAD_DAY = "com.zaldelin.tucky.ProviderService.ACTION_RELOAD_DAY";

    public static final String EXTRA_CHILD_ID = "com.zaldelin.tucky.ProviderService.EXTRA_CHILD_ID";
    public static final String EXTRA_YEAR = "com.zaldelin.tucky.ProviderService.EXTRA_YEAR";
    public static final String EXTRA_MONTH = "com.zaldelin.tucky.ProviderService.EXTRA_MONTH";
    public static final String EXTRA_DAY = "com.zaldelin.tucky.ProviderService.EXTRA_DAY";
    public static final String EXTRA_RECEIVER = "com.zaldelin.tucky.ProviderService.EXTRA_RECEIVER";

    public ProviderService() {
        super("ProviderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        AppDatabase database = AppDatabase.getInstance(getApplicationContext());
        switch (intent.getAction()) {
            case ACTION_REQUEST_ALL:
                // The children list is merged first, so data is sent only for children the hub
                // already holds.
                ChildProvider.mergeChildList(getApplicationContext());
                DataProvider.sendData(getApplicationContext());
                DataProvider.sendAlerts(getApplicationContext());
                for (Child child : database.childDao().getAll()) {
                    DataProvider.getLastInformation(getApplicationContext(), child);
                }
                break;
            case ACTION_REQUEST_RECENT_CHILD_DATA: {
                Child child = database.childDao().get(intent.getStringExtra(EXTRA_CHILD_ID));
                if (child != null) {
                    DataProvider.getRecentData(getApplicationContext(), child);
                }
                break;
            }
            case ACTION_RELOAD_DAY: {
                String childId = intent.getStringExtra(EXTRA_CHILD_ID);
                int year = intent.getIntExtra(EXTRA_YEAR, 0);
                int month = intent.getIntExtra(EXTRA_MONTH, 0);
                int dayOfMonth = intent.getIntExtra(EXTRA_DAY, 0);
                Day day = database.dayDao().get(childId, year, month, dayOfMonth);
                if (day == null) {
                    day = new Day(childId, year, month, dayOfMonth, DayStatus.NO_SYNC);
                }
                boolean synced = DataProvider.getDay(getApplicationContext(), day);
                day.setStatus(synced ? DayStatus.SYNC : DayStatus.SYNC_FAILED);
                database.dayDao().save(day);

                ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
                if (receiver != null) {
                    receiver.send(synced ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                }
                break;
            }
            default:
                Log.w(TAG, "Unknown action " + intent.getAction());
        }
    }
}
