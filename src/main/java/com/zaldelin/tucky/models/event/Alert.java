/*
 * Models one stored alert for a child and drives its life cycle. createAndShow builds the alert
 * with its date cut to whole seconds and saves it through the alert DAO. It then calls show, which
 * looks up the child and, when the child exists, picks a localized message for the alert type and
 * posts a notification on the main thread. When the alert is not yet sent, a background thread
 * calls DataProvider.sendAlerts. onSent, the OnProviderListener callback, marks the alert sent and
 * updates its row, and toJson builds the upload payload.
 */
package com.zaldelin.tucky.models.event;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.ForeignKey;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.activities.ChildActivity;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.ChildInformation;
import com.zaldelin.tucky.models.User;
import com.zaldelin.tucky.models.enums.AlertType;
import com.zaldelin.tucky.providers.DataProvider;
import com.zaldelin.tucky.providers.OnProviderListener;
import com.zaldelin.tucky.utils.DateUtil;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store alert with type and date
 */
@Entity(tableName = "Alert",
        foreignKeys = @ForeignKey(entity = Child.class,
                parentColumns = "Id",
                childColumns = "ChildId",
                onDelete = ForeignKey.CASCADE),
        indices = {@Index(value = {"ChildId"}), @Index(value = {"Date", "ChildId", "Type"}, unique = true)})
public class Alert extends Event implements OnProviderListener {

    // Room generates this key on insert because autoGenerate is set. The constructors never set
    // it, so a freshly built alert holds null.
    @ColumnInfo(name = "Id")
    @PrimaryKey(autoGenerate = true)
    private Long mId;
    // Together with Date and ChildId this column forms the unique index, so a child can have only
    // one alert of a given type per second.
    @ColumnInfo(name = "Type")
    @NonNull
    private AlertType mType;

    // @Ignore hides this no-argument constructor from Room, so Room builds rows through the
    // four-argument one.
    @Ignore
    public Alert() {
    }

    public Alert(Date date, String childId, AlertType type, boolean sent) {
        super(date, childId, sent);
        mType = type;
    }

    public AlertType getType() {
        return mType;
    }

    // Puts a single entry, {code: alert, value: the type's integer}, into an array. That array is
    // stored as JSON text, not as a nested array, under value, next to boxNumber child, the child
    // id as serialNumber and the ISO event date.
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("code", "alert");
        json.put("value", mType.toInt());

        JSONArray values = new JSONArray();
        values.put(json);

        JSONObject alertJson = new JSONObject();
        alertJson.put("boxNumber", "child");
        alertJson.put("serialNumber", mChildId);
        alertJson.put("eventDate", DateUtil.dateToIsoString(mDate));
        alertJson.put("value", values.toString());
        return alertJson;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "Alert %s : %s", getDate(), mType);
    }

    // Both lookups use the same child id, and nothing is shown when no child row exists. The title
    // joins the first name with the alert time as HH:mm, for example 14:05.
    private void show(final Context context) {
        Child child = AppDatabase.getInstance(context).childDao().get(mChildId);
        ChildInformation childInformation = AppDatabase.getInstance(context).childInformationDao().get(mChildId);

        if (child != null) {
            String time = DateUtil.dateToString(mDate, "HH:mm", Locale.getDefault());
            String title = context.getResources().getString(R.string.alert_title, childInformation.getFirstName(), time);

            String message;
            switch (mType) {
                case FEVER:
                    message = context.getResources().getString(R.string.alert_fever);
                    break;
                case DETACH:
                    message = context.getResources().getString(R.string.alert_detach);
                    break;
                case BATTERY:
                    message = context.getResources().getString(R.string.alert_battery);
                    break;
                case TEST:
                    message = context.getResources().getString(R.string.alert_test);
                    break;
                case POSITION:
                    message = context.getResources().getString(R.string.alert_position);
                    break;
                // Any type not listed above falls back to the unknown alert text.
                default:
                    message = context.getResources().getString(R.string.alert_unknown);
            }
            showNotificationAndDialog(context, title, message);
        }
    }

    /**
     * Show a notification on the main thread
     *
     * @param context Application context
     * @param title   notification title
     * @param message notification message
     */
    private void showNotificationAndDialog(final Context context, final String title, final String message) {
        // The runnable reads mChildId only when it runs, so the tap intent still opens
        // ChildActivity for this alert's child.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                // A random id per alert, so a new alert adds a notification instead of replacing
                // the previous one, and its tap intent keeps its own child.
                int id = UUID.randomUUID().hashCode();
                String channelName = context.getString(R.string.alerts);
                Intent intent;

                intent = new Intent(context, ChildActivity.class);
                intent.putExtra("child", mChildId);

                // addNextIntentWithParentStack also adds ChildActivity's declared parent
                // activities, so Back from the opened screen goes up through them.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addNextIntentWithParentStack(intent);
                PendingIntent pendingIntent = stackBuilder.getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                if (notificationManager != null) {
                    // The channel id here must equal the one created below, or Android O and later
                    // do not post the notification.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "alerts_notification_channel");

                    builder.setAutoCancel(true);
                    builder.setPriority(NotificationCompat.PRIORITY_MAX);
                    builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                    builder.setWhen(System.currentTimeMillis());
                    builder.setSmallIcon(R.drawable.icon_notification);
                    builder.setColor(context.getResources().getColor(R.color.colorTuckyBlue));
                    builder.setTicker(title);
                    builder.setContentTitle(title);
                    builder.setContentText(message);
                    builder.setContentIntent(pendingIntent);
                    builder.setGroup("alerts_group");

                    // From Android O on, sound and importance come from the channel, and creating
                    // a channel whose id already exists leaves its settings as they were. Older
                    // versions instead take the user's ringtone for each notification.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel mChannel = new NotificationChannel("alerts_notification_channel", channelName, NotificationManager.IMPORTANCE_HIGH);
                        notificationManager.createNotificationChannel(mChannel);
                    } else {
                        builder.setSound(User.getInstance().getRingtoneUri());
                    }

                    // The random id is used here and as the PendingIntent request code, so each
                    // alert keeps its own notification entry.
                    notificationManager.notify(id, builder.build());
                }
            }
        });
    }

    /**
     * Create and save the alert, show the notification, then send alerts to the API if not sent yet
     *
     * @param context current context
     * @param childId current child id
     * @param date    date of notification
     * @param type    type of notification
     * @param sent    if the data is sent to API or not
     */
    public static void createAndShow(final Context context, final String childId, final Date date, final AlertType type, boolean sent) {
        // Drops the milliseconds, for example 1500 ms becomes 1000 ms, so two alerts of one type
        // for one child within the same second collide on the unique index.
        Date newDate = new Date(date.getTime() / 1000 * 1000);
        try {
            Alert alert = new Alert(newDate, childId, type, sent);
            // If save throws SQLiteConstraintException, for example for a row that breaks the
            // unique index, the catch below skips both the notification and the upload.
            AppDatabase.getInstance(context).alertDao().save(alert);
            // Show notification
            alert.show(context);

            // The upload runs on a new thread so the caller does not wait on network work. Alerts
            // created with sent already true skip it.
            if (!sent) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DataProvider.sendAlerts(context);
                    }
                });
                thread.start();
            }
        } catch (SQLiteConstraintException ignored) {
        }
    }

    // Called once the API has accepted the alert. It updates this alert's row so the Sent flag is
    // persisted.
    @Override
    public void onSent(Context context) {
        setSent(true);
        AppDatabase.getInstance(context).alertDao().update(this);
    }

    public Long getId() {
        return mId;
    }

    public void setId(Long mId) {
        this.mId = mId;
    }
}
