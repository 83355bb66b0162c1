/*
 * Shows one child's monitoring screen for a chosen day. The header shows the latest temperature,
 * connection, battery and body position; the day view switches between a timeline fragment and a
 * graph fragment; a side drawer holds profile details and actions. reload() reads everything for
 * the child and the selected date from AppDatabase into fields, and draw() or drawContent()
 * renders those fields. Broadcasts, service results, new comments and day changes all go through
 * reload before redrawing. While the activity is started, ProviderService is asked for recent data
 * every minute, and the displayed day is reloaded on pull-to-refresh or, for a day not yet synced,
 * automatically. Linking a device runs through BLE, permission, Bluetooth and location checks, and
 * the permission and Bluetooth callbacks restart association.
 */
package com.zaldelin.tucky.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.components.AppController;
import com.zaldelin.tucky.fragments.CreateEventFragment;
import com.zaldelin.tucky.fragments.EventTypeSelectorFragment;
import com.zaldelin.tucky.fragments.GraphFragment;
import com.zaldelin.tucky.fragments.TimelineFragment;
import com.zaldelin.tucky.fragments.TuckyChildLinkerFragment;
import com.zaldelin.tucky.interfaces.TuckyChildLinkerCallBack;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.ChildBattery;
import com.zaldelin.tucky.models.ChildInformation;
import com.zaldelin.tucky.models.ChildPosition;
import com.zaldelin.tucky.models.Day;
import com.zaldelin.tucky.models.User;
import com.zaldelin.tucky.models.enums.AlertType;
import com.zaldelin.tucky.models.enums.CommentType;
import com.zaldelin.tucky.models.enums.ConnectionStatus;
import com.zaldelin.tucky.models.enums.DayStatus;
import com.zaldelin.tucky.models.enums.TemperatureColor;
import com.zaldelin.tucky.models.event.Alert;
import com.zaldelin.tucky.models.event.Comment;
import com.zaldelin.tucky.models.event.Connection;
import com.zaldelin.tucky.models.event.Temperature;
import com.zaldelin.tucky.providers.ProviderResultReceiver;
import com.zaldelin.tucky.providers.ProviderService;
import com.zaldelin.tucky.services.BluetoothService;
import com.zaldelin.tucky.utils.CustomImageView;
import com.zaldelin.tucky.utils.GaTracker;
import com.zaldelin.tucky.utils.IconHelper;
import com.zaldelin.tucky.utils.Tools;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Besides the activity lifecycle, it receives callbacks from the device linker dialog, the
 * swipe-refresh layout, ProviderService results, the event type selector and the event creation
 * form, and routes them into the shared reload/draw cycle.
 */
public class ChildActivity extends AppCompatActivity implements
                                                     TuckyChildLinkerCallBack,
                                                     SwipeRefreshLayout.OnChildScrollUpCallback,
                                                     SwipeRefreshLayout.OnRefreshListener,
                                                     ProviderResultReceiver.Receiver,
                                                     EventTypeSelectorFragment.OnEventTypeSelectorFragmentListener,
                                                     CreateEventFragment.OnCreateEventFragmentListener {

    private static final String TAG = ChildActivity.class.getName();

    /**
     * Request code passed when opening the app's system settings page; onActivityResult receives
     * it but takes no action for it.
     */
    private static final int REQUEST_PERMISSION_SETTING = 1;

    private TextView ui_tx_name_child_drawer = null, ui_tx_age_child_drawer = null, ui_tx_weight_size_child_drawer = null,
                     ui_child_name = null, ui_last_event_value = null, ui_last_event_date = null, ui_txt_date = null;
    private Button ui_btn_link_tucky = null, ui_btn_params_drawer = null, ui_btn_home_drawer = null,
                   ui_btn_test_alert = null, ui_btn_agenda_drawer = null, ui_btn_graph_drawer = null;
    private ImageView ui_body_position = null, ui_battery_level = null, ui_network_level = null,
                      ui_img_bg_last_event_value = null, ui_btn_drawer = null,
                      ui_img_arrow_left = null, ui_img_arrow_right = null;
    private CustomImageView ui_img_header_child = null;
    private RelativeLayout rl_ui_content_value_temp = null;
    private View ui_rl_content_tools = null;
    private RelativeLayout ui_rl_content_child = null;
    private SwitchCompat ui_switch_alert_position = null;
    private LinearLayout ui_ln_container_calendarView = null;
    private DrawerLayout drawer = null;
    private CalendarView calendarView = null;

    private TimelineFragment timelineFragment;
    private GraphFragment graphFragment;
    private EventTypeSelectorFragment eventTypeSelector;
    private CreateEventFragment createEventFragment;
    private SwipeRefreshLayout swipeRefreshLayout;

    private IconHelper iconHelper = null;
    /**
     * Carries the periodic data request and the delayed auto refresh. Both are removed from it in
     * onStop. It is separate from the public handler below, which only re-enables the test alert
     * button.
     */
    private Handler mHandler;
    /**
     * Handed to ProviderService in reload-day requests. It forwards results to onReceiveResult
     * only between onStart and onStop, because its receiver is cleared in onStop.
     */
    private ProviderResultReceiver mReceive;
    private AppDatabase mDatabase;
    private String mChildId;
    private Child mChild;
    private ChildInformation mChildInformation;
    private ChildBattery mChildBattery;
    private ChildPosition mChildPosition;
    private Temperature mLastTemperature;
    private Connection mLastConnection;
    private Day mDay;
    private List<Temperature> mTemperatureList;
    private List<Connection> mConnectionList;
    private List<Comment> mCommentList;
    /**
     * The selected day. reload() uses its year, zero-based month and day of month to find the Day
     * row, and the arrows, the calendar and setToday all change it before calling setDay.
     */
    private Calendar mCalendar;
    /**
     * True while the graph fragment is shown instead of the timeline; drawContent and
     * canChildScrollUp branch on it.
     */
    private Boolean isGraph = false;

    /**
     * Background gradient picked by drawHeaderTemperature and applied to the content area by
     * drawContent in timeline mode. It starts grey, matching the case with no recent temperature.
     */
    private int mBackgroundDrawableId = R.drawable.gradient_grey;
    /**
     * Holds the open scanning dialog so the linker callbacks can dismiss it; it is null when no
     * dialog is open.
     */
    private TuckyChildLinkerFragment tuckyChildLinker = null;

    /**
     * Short, locale-dependent time format for the header's last-reading hour; the date format
     * below gives the full day name and date shown above the day view.
     */
    private DateFormat hourFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);

    public final Handler handler = new Handler();

    /**
     * Mirrors whether the calendar container is visible so switchCalandar can toggle it.
     */
    private Boolean isCalandar = false;

    /**
     * Periodic request for the child's recent data. onStart schedules the first run after 10
     * seconds, and each run schedules the next 60 seconds later, so it repeats until onStop
     * removes it. The service is not given mReceive here, so updates arrive through the local
     * broadcasts instead.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            Intent refreshIntent = new Intent(ChildActivity.this, ProviderService.class);
            refreshIntent.setAction(ProviderService.ACTION_REQUEST_RECENT_CHILD_DATA);
            refreshIntent.putExtra(ProviderService.EXTRA_CHILD_ID, mChildId);
            startService(refreshIntent);
            mHandler.postDelayed(mRunnable, 60000);
        }
    };

    /**
     * Delayed auto refresh, scheduled by setDay for days whose status is not SYNC. Guests are
     * skipped because their swipe refresh is disabled in initView.
     */
    private Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (!User.getInstance().isGuest()) {
                autoRefresh();
            }
        }
    };

    /**
     * Reacts only to child or data updates for the child on screen; an intent whose child id
     * differs, or is missing, leaves the screen untouched. A match reloads from the database and
     * redraws everything.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case AppController.BROADCAST_CHILD_UPDATE:
                case AppController.BROADCAST_DATA_UPDATE:
                    String childId = intent.getStringExtra(AppController.EXTRA_CHILD_ID);
                    if (mChildId.equals(childId)) {
                        reload();
                        draw();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_child_drawer);

        // Every lookup, service request and broadcast filter in this class keys on this id from
        // the launching intent.
        mChildId = getIntent().getStringExtra("child");
        mDatabase = AppDatabase.getInstance(getApplicationContext());
        mReceive = new ProviderResultReceiver(new Handler());
        mHandler = new Handler();

        Tools.setupUIkeyboard(findViewById(R.id.ui_parent_layout), this);

        // Order matters: initView and initDrawer bind the views and fragments that setToday needs,
        // because it reloads the day and draws it immediately.
        initView();
        initDrawer();
        setToday();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Attaches this activity to the result receiver before any request made while started can
        // answer; onStop detaches it again.
        mReceive.setReceiver(this);

        mHandler.postDelayed(mRunnable, 10000);

        IntentFilter filter = new IntentFilter();
        filter.addAction(AppController.BROADCAST_CHILD_UPDATE);
        filter.addAction(AppController.BROADCAST_DATA_UPDATE);
        // Broadcasts are only received while the activity is started; onStop unregisters the same
        // receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);

        // Reloading here means changes made on other screens, such as profile edits, show up when
        // this screen comes back to the front.
        reload();
        draw();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GaTracker.getInstance().setScreen("child");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Teardown mirrors onStart. It stops broadcasts and result delivery, cancels both
        // scheduled runnables so nothing fires after the screen is hidden, and hides the refresh
        // spinner.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        mReceive.setReceiver(null);
        mHandler.removeCallbacks(mRunnable);
        mHandler.removeCallbacks(mRefreshRunnable);
        stopRefresh();
    }

    @Override
    public void onBackPressed() {
        // Back closes the innermost open layer first: the expanded event type selector, then the
        // event creation form, and only then the activity. Closing either layer also hides the
        // tools overlay opened with it.
        if (eventTypeSelector.isExpanded()) {
            eventTypeSelector.collapse();
            ui_rl_content_tools.setVisibility(View.GONE);
        } else if (createEventFragment.isShow()) {
            createEventFragment.hide();
            ui_rl_content_tools.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Binds the day-view fragments and header views and installs their listeners. It runs before
     * any data is loaded, so mChild is still null when first handed to the fragments; reload()
     * passes the loaded child to them later.
     */
    public void initView() {
        // Timeline
        timelineFragment = (TimelineFragment) getFragmentManager().findFragmentById(R.id.ui_timeline);
        timelineFragment.setChild(mChild);
        timelineFragment.getView().setVisibility(View.VISIBLE);

        // Graph
        graphFragment = (GraphFragment) getFragmentManager().findFragmentById(R.id.ui_graph);
        graphFragment.setChild(mChild);
        // The graph starts INVISIBLE rather than GONE, so it keeps its layout space and can be
        // swapped with the timeline by changing visibility alone.
        graphFragment.getView().setVisibility(View.INVISIBLE);

        // These two fragments come from the support fragment manager, while the timeline and graph
        // come from the framework fragment manager.
        eventTypeSelector = (EventTypeSelectorFragment) getSupportFragmentManager().findFragmentById(R.id.event_type_selector);
        createEventFragment = (CreateEventFragment) getSupportFragmentManager().findFragmentById(R.id.create_event_fragment);
        createEventFragment.getView().setVisibility(View.INVISIBLE);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.ui_swipe_layout);
        swipeRefreshLayout.setOnChildScrollUpCallback(this);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorTuckyBlue),
                getResources().getColor(R.color.colorTuckyOrange));

        // Guests cannot pull to refresh; mRefreshRunnable also skips them.
        if (User.getInstance().isGuest()) {
            swipeRefreshLayout.setEnabled(false);
        }

        ui_child_name = (TextView) findViewById(R.id.ui_child_name);
        ui_last_event_value = (TextView) findViewById(R.id.ui_last_event_value);
        ui_last_event_date = (TextView) findViewById(R.id.ui_last_event_date);
        ui_txt_date = (TextView) findViewById(R.id.ui_txt_date);
        ui_img_header_child = (CustomImageView) findViewById(R.id.ui_img_header_child);
        ui_body_position = (ImageView) findViewById(R.id.ui_body_position);
        ui_network_level = (ImageView) findViewById(R.id.ui_network_level);
        ui_battery_level = (ImageView) findViewById(R.id.ui_battery_level);
        ui_img_arrow_left = (ImageView) findViewById(R.id.ui_img_arrow_left);
        ui_img_arrow_right = (ImageView) findViewById(R.id.ui_img_arrow_right);
        ui_img_bg_last_event_value = (ImageView) findViewById(R.id.ui_img_bg_last_event_value);
        ui_btn_link_tucky = (Button) findViewById(R.id.ui_btn_link_tucky);
        ui_switch_alert_position = (SwitchCompat) findViewById(R.id.ui_switch_position_alert);
        ui_switch_alert_position.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Each toggle is saved to the database at once. drawDrawer's setChecked also
                // reaches this listener when the stored state differs from the switch.
                mChildInformation.setEnablePositionAlert(b);
                mDatabase.childInformationDao().save(mChildInformation);
            }
        });
        rl_ui_content_value_temp = (RelativeLayout) findViewById(R.id.rl_ui_content_value_temp);
        ui_rl_content_child = (RelativeLayout) findViewById(R.id.ui_rl_content_child);
        calendarView = (CalendarView) findViewById(R.id.calendarView);
        ui_ln_container_calendarView = (LinearLayout) findViewById(R.id.ui_ln_container_calendarView);
        Tools.setupHeightCalandar(ui_ln_container_calendarView);
        iconHelper = new IconHelper();

        ui_img_header_child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ui_btn_link_tucky.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty stored device address means no device is linked, so the same button
                // either starts association or unlinks the device; drawAssociateButton sets the
                // matching label.
                if (mChildInformation.getAssociateTuckyAddress().equals("")) {
                    associate();
                } else {
                    dissociate();
                }
            }
        });

        ui_img_arrow_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousDay();
            }
        });

        ui_img_arrow_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextDay();
            }
        });

        ui_txt_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePicker();
            }
        });
    }

    /**
     * Binds the side drawer and its actions: opening and closing it, going home, editing the
     * child, switching between timeline and graph, and sending a test alert.
     */
    public void initDrawer() {
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, null, R.string.menu_open, R.string.menu_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        ui_tx_name_child_drawer = (TextView) findViewById(R.id.ui_tx_name_child_drawer);
        ui_tx_age_child_drawer = (TextView) findViewById(R.id.ui_tx_age_child_drawer);
        ui_tx_weight_size_child_drawer = (TextView) findViewById(R.id.ui_tx_weight_size_child_drawer);
        ui_btn_agenda_drawer = (Button) findViewById(R.id.ui_btn_agenda_drawer);
        ui_btn_graph_drawer = (Button) findViewById(R.id.ui_btn_graph_drawer);
        ui_btn_params_drawer = (Button) findViewById(R.id.ui_btn_params_drawer);
        ui_btn_home_drawer = (Button) findViewById(R.id.ui_btn_home_drawer);
        ui_btn_test_alert = (Button) findViewById(R.id.ui_btn_test_alert);
        ui_btn_drawer = (ImageView) findViewById(R.id.ui_btn_drawer);
        ui_rl_content_tools = findViewById(R.id.ui_rl_content_tools);

        ui_btn_drawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (drawer.isDrawerOpen(Gravity.START)) {
                    drawer.closeDrawer(Gravity.START);
                } else {
                    drawer.openDrawer(Gravity.START);
                }
            }
        });

        ui_btn_home_drawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ui_btn_params_drawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChildActivity.this, UpdateChildActivity.class);
                intent.putExtra("child", mChildId);
                startActivity(intent);
                overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
            }
        });

        ui_btn_graph_drawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to graph mode before drawContent so the graph fragment receives the
                // day's temperatures. The pressed button turns grey and the other is recoloured,
                // and the agenda listener below does the reverse.
                ChildActivity.this.isGraph = true;
                graphFragment.getView().setVisibility(View.VISIBLE);
                timelineFragment.getView().setVisibility(View.INVISIBLE);
                drawContent();

                ui_btn_graph_drawer.setTextColor(getResources().getColor(R.color.colorGrey));
                ui_btn_graph_drawer.setBackgroundResource(R.drawable.btn_graph_grey);

                ui_btn_agenda_drawer.setTextColor(getResources().getColor(R.color.colorGreen));
                ui_btn_agenda_drawer.setBackgroundResource(R.drawable.btn_agenda_green);

                if ((ChildActivity.this.drawer != null)) {
                    ChildActivity.this.drawer.closeDrawer(Gravity.START);
                }
            }
        });

        ui_btn_agenda_drawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChildActivity.this.isGraph = false;
                timelineFragment.getView().setVisibility(View.VISIBLE);
                graphFragment.getView().setVisibility(View.INVISIBLE);
                drawContent();

                ui_btn_graph_drawer.setTextColor(getResources().getColor(R.color.colorOrange));
                ui_btn_graph_drawer.setBackgroundResource(R.drawable.btn_graph);

                ui_btn_agenda_drawer.setTextColor(getResources().getColor(R.color.colorGrey));
                ui_btn_agenda_drawer.setBackgroundResource(R.drawable.btn_agenda);

                if ((ChildActivity.this.drawer != null)) {
                    ChildActivity.this.drawer.closeDrawer(Gravity.START);
                }
            }
        });

        ui_btn_test_alert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays disabled for 2000 ms after a test alert so repeated taps cannot
                // send several alerts at once.
                ui_btn_test_alert.setEnabled(false);
                Alert.createAndShow(getApplicationContext(), mChildId, new Date(), AlertType.TEST, false);

                ChildActivity.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ui_btn_test_alert.setEnabled(true);
                    }
                }, 2000);
            }
        });
    }

    /**
     * Centres the calendar on the selected day and then shows it. When the user picks a date, that
     * date is copied into mCalendar, the day is loaded and drawn through setDay, and the calendar
     * is hidden again by the second toggle.
     */
    public void datePicker() {
        calendarView.setDate(mCalendar.getTime().getTime());
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                mCalendar.set(Calendar.YEAR, year);
                mCalendar.set(Calendar.MONTH, month);
                mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                setDay();
                switchCalandar();
            }
        });
        switchCalandar();
    }

    /**
     * Flips the calendar container between visible and gone and keeps isCalandar in step, so two
     * calls leave it as it was.
     */
    public void switchCalandar() {
        if (!isCalandar) {
            ui_ln_container_calendarView.setVisibility(LinearLayout.VISIBLE);
            isCalandar = true;
        } else if (isCalandar) {
            ui_ln_container_calendarView.setVisibility(LinearLayout.GONE);
            isCalandar = false;
        }
    }

    /**
     * Opens the device linker dialog. It answers through onTuckySelected or onLinkerCancel, and
     * both dismiss it and clear the field.
     */
    private void showDeviceScanningDialog() {
        tuckyChildLinker = TuckyChildLinkerFragment.newInstance();
        tuckyChildLinker.show(getFragmentManager(), "tuckyChildLinker.show()");
    }

    /**
     * Starts Bluetooth association of the loaded child with the chosen device address, then closes
     * the drawer and the linker dialog. The button label is updated by a later reload/draw, not
     * here.
     */
    @Override
    public void onTuckySelected(String tuckyAddress) {
        Log.d(TAG, "onLinkerTuckyFound(" + tuckyAddress + ")");
        BluetoothService.getInstance().associate(mChild, tuckyAddress);

        drawer.closeDrawer(GravityCompat.START);
        tuckyChildLinker.dismiss();
        tuckyChildLinker = null;
    }

    @Override
    public void onLinkerCancel() {
        Log.d(TAG, "onLinkerCancel");
        tuckyChildLinker.dismiss();
        tuckyChildLinker = null;
    }

    /**
     * Resets the selection to the current date and time; the time of day is ignored, because
     * reload only uses year, month and day.
     */
    public void setToday() {
        mCalendar = Calendar.getInstance();
        setDay();
    }

    /**
     * Shared path for every day change. It stops any spinner left from the previous day, reloads
     * the data for mCalendar, moves the calendar without animation and updates the date label. For
     * a day not yet synced it replaces any pending auto refresh with one due in 10 seconds, so
     * only one stays queued. Finally it redraws the day view only, not the header or drawer.
     */
    public void setDay() {
        stopRefresh();
        reload();
        calendarView.setDate(mCalendar.getTimeInMillis(), false, true);
        ui_txt_date.setText(dateFormat.format(mCalendar.getTime()));

        if (mDay.getStatus() != DayStatus.SYNC) {
            mHandler.removeCallbacks(mRefreshRunnable);
            mHandler.postDelayed(mRefreshRunnable, 10000);
        }
        drawContent();
    }

    /**
     * Calendar.add on DAY_OF_WEEK moves by whole days and carries over month and year ends, for
     * example from 31 December to 1 January of the next year.
     */
    public void nextDay() {
        mCalendar.add(Calendar.DAY_OF_WEEK, 1);
        setDay();
    }

    public void previousDay() {
        mCalendar.add(Calendar.DAY_OF_WEEK, -1);
        setDay();
    }

    /**
     * drawHeader must run before drawContent, because it picks mBackgroundDrawableId, which
     * drawContent applies in timeline mode.
     */
    private void draw() {
        drawHeader();
        drawContent();
        drawAssociateButton();
        drawDrawer();
    }

    /**
     * Renders the header from the last loaded connection, temperature, battery and position. The
     * three status icons are hidden first, so only those the current data supports are shown
     * again.
     */
    private void drawHeader() {
        ui_network_level.setVisibility(View.INVISIBLE);
        ui_battery_level.setVisibility(View.INVISIBLE);
        ui_body_position.setVisibility(View.INVISIBLE);

        ui_child_name.setText(mChildInformation.getFirstName());

        // The picture is stored as Base64 text and decoded into a bitmap; an empty string shows
        // the default drawable.
        if (!mChildInformation.getPicture().equals("")) {
            byte[] decodedString = Base64.decode(mChildInformation.getPicture(), Base64.NO_WRAP);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            ui_img_header_child.setImageBitmap(decodedByte);
        } else {
            ui_img_header_child.setImageDrawable(getResources().getDrawable(R.drawable.test));
        }

        // Without a connection record, or with a dissociated device, no network icon and no
        // temperature are shown.
        if (mLastConnection != null && mLastConnection.getStatus() != ConnectionStatus.DISSOCIATED) {
            ui_network_level.setVisibility(View.VISIBLE);

            // When connected with a known temperature, a cloud icon means no device address is
            // stored, and the three-bar icon means a linked device.
            if (mLastConnection.getStatus() == ConnectionStatus.CONNECTED && mLastTemperature != null) {
                if (mChildInformation.getAssociateTuckyAddress().equals("")) {
                    ui_network_level.setImageResource(R.drawable.icon_cloud);
                } else {
                    ui_network_level.setImageResource(R.drawable.icon_network_three);
                }

                // A reading is shown only if it is not older than the last connection. For
                // example, with a connection at 10:00, a temperature at 10:05 is shown, while one
                // at 09:58 hides the value and turns the header grey. Battery and position follow
                // the same rule.
                if (!mLastTemperature.getDate().before(mLastConnection.getDate())) {
                    drawHeaderTemperature(mLastTemperature);
                } else {
                    drawHeaderTemperature(null);
                }

                if (!mChildBattery.getDate().before(mLastConnection.getDate())) {
                    ui_battery_level.setVisibility(View.VISIBLE);
                    ui_battery_level.setImageLevel(mChildBattery.getValue());
                }

                if (!mChildPosition.getDate().before(mLastConnection.getDate())) {
                    ui_body_position.setVisibility(View.VISIBLE);
                    ui_body_position.setImageResource(iconHelper.getPositionIcon(mChildPosition.getValue()));
                }
            } else {
                // A state other than connected, or no temperature, shows no value and a one-bar
                // icon for a linked device.
                drawHeaderTemperature(null);

                if (mChildInformation.getAssociateTuckyAddress().equals("")) {
                    ui_network_level.setImageResource(R.drawable.icon_cloud);
                } else {
                    ui_network_level.setImageResource(R.drawable.icon_network_one);
                }
            }
        } else {
            drawHeaderTemperature(null);
        }
    }

    /**
     * Passing null hides the value and sets the grey theme. Otherwise the reading's colour sets
     * the link button text, the background gradient, the value dot, the drawer button and the
     * event selector colour together, and any other colour falls back to grey with the unstable
     * selector colour.
     */
    public void drawHeaderTemperature(Temperature temperature) {
        if (temperature == null) {
            this.rl_ui_content_value_temp.setVisibility(View.INVISIBLE);
            this.mBackgroundDrawableId = R.drawable.gradient_grey;
            this.ui_btn_drawer.setImageResource(R.drawable.btn_drawer_gris);
            eventTypeSelector.setColor(TemperatureColor.UNSTABLE);
            ui_btn_link_tucky.setTextColor(getResources().getColor(R.color.colorGrey));
        } else {
            this.rl_ui_content_value_temp.setVisibility(View.VISIBLE);

            String hour = hourFormat.format(temperature.getDate());
            // One decimal place in the default locale, so 37.25 shows as 37.3°C in English and as
            // 37,3°C where a comma is the decimal separator.
            String value = String.format(Locale.getDefault(), "%.1f°C", temperature.getValue());

            this.ui_last_event_date.setText(hour);
            this.ui_last_event_value.setText(value);

            switch (temperature.getColor()) {
                case GREEN:
                    ui_btn_link_tucky.setTextColor(getResources().getColor(R.color.colorGreen));
                    this.mBackgroundDrawableId = R.drawable.gradient_green;
                    this.ui_img_bg_last_event_value.setImageResource(R.drawable.point_green);
                    this.ui_btn_drawer.setImageResource(R.drawable.btn_drawer_green);
                    eventTypeSelector.setColor(TemperatureColor.GREEN);
                    break;

                case RED:
                    ui_btn_link_tucky.setTextColor(getResources().getColor(R.color.colorRed));
                    this.mBackgroundDrawableId = R.drawable.gradient_red;
                    this.ui_img_bg_last_event_value.setImageResource(R.drawable.point_red);
                    this.ui_btn_drawer.setImageResource(R.drawable.btn_drawer);
                    eventTypeSelector.setColor(TemperatureColor.RED);
                    break;

                case ORANGE:
                    ui_btn_link_tucky.setTextColor(getResources().getColor(R.color.colorOrange));
                    this.mBackgroundDrawableId = R.drawable.gradient_orange;
                    this.ui_img_bg_last_event_value.setImageResource(R.drawable.point_orange);
                    this.ui_btn_drawer.setImageResource(R.drawable.btn_drawer_orange);
                    eventTypeSelector.setColor(TemperatureColor.ORANGE);
                    break;

                default:
                    ui_btn_link_tucky.setTextColor(getResources().getColor(R.color.colorGrey));
                    this.mBackgroundDrawableId = R.drawable.gradient_grey;
                    this.ui_img_bg_last_event_value.setImageResource(R.drawable.point_gris);
                    this.ui_btn_drawer.setImageResource(R.drawable.btn_drawer_gris);
                    eventTypeSelector.setColor(TemperatureColor.UNSTABLE);
                    break;
            }
        }
    }

    /**
     * Pushes the selected day into whichever fragment is visible. The graph only needs
     * temperatures and sits on a transparent background, while the timeline also gets comments and
     * connections over the temperature-coloured gradient.
     */
    private void drawContent() {
        // The day of a removed child is not drawn while the screen closes.
        if (mChild == null) {
            return;
        }
        if (mDay != null) {
            if (this.isGraph) {
                this.graphFragment.update(mDay, mTemperatureList);
                ui_rl_content_child.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            } else {
                this.timelineFragment.update(mDay, mTemperatureList, mCommentList, mConnectionList);
                ui_rl_content_child.setBackground(getResources().getDrawable(mBackgroundDrawableId));
            }
        } else {
            Log.w(TAG, "mDay not set !!!");
        }
    }

    /**
     * Labels the link button according to whether a device address is stored, matching the branch
     * taken in its click listener.
     */
    private void drawAssociateButton() {
        if (mChildInformation.getAssociateTuckyAddress().equals("")) {
            ui_btn_link_tucky.setText(getResources().getString(R.string.child_activity_btn_tucky_associate));
        } else {
            ui_btn_link_tucky.setText(getResources().getString(R.string.child_activity_btn_dissociate));
        }
    }

    /**
     * Fills the drawer profile. Tools.calculateAge is treated as a count of months: 27 becomes "2
     * years 3 months" and 12 becomes "1 year" plus a space. A negative value leaves the previous
     * age text. Weight and size are shown only when both are non-zero.
     */
    private void drawDrawer() {
        ui_tx_name_child_drawer.setText(mChildInformation.getFirstName());

        int ageMonths = Tools.calculateAge(mChildInformation.getBirthDate());
        if (ageMonths >= 0) {
            int age_years = ageMonths / 12;
            int age_months = ageMonths % 12;
            String textYears = age_years == 0 ? "" : getResources().getQuantityString(R.plurals.menu_years, age_years, age_years);
            String textMonths = age_months == 0 ? "" : getResources().getQuantityString(R.plurals.menu_months, age_months, age_months);
            ui_tx_age_child_drawer.setText(textYears + " " + textMonths);
        }

        if (mChildInformation.getWeight() != 0 && mChildInformation.getSize() != 0) {
            ui_tx_weight_size_child_drawer.setText(mChildInformation.getWeight() + " kg - " + mChildInformation.getSize() + " cm");
        }

        // setChecked also triggers the switch listener from initView when the state changes, which
        // saves the same value back.
        ui_switch_alert_position.setChecked(mChildInformation.isEnablePositionAlert());
    }

    /**
     * In graph mode the swipe gesture is always allowed; in timeline mode it is allowed only when
     * the timeline is scrolled to its top.
     */
    @Override
    public boolean canChildScrollUp(SwipeRefreshLayout swipeRefreshLayout, @Nullable View child) {
        if (this.isGraph) {
            return false;
        }

        return timelineFragment.canScrollUp();
    }

    /**
     * Asks ProviderService to reload the displayed day by year, month and day of month, with
     * mReceive for the reply. onReceiveResult stops the spinner when the reply arrives. Removing
     * mRefreshRunnable first keeps a manual refresh from being followed by a duplicate automatic
     * one.
     */
    @Override
    public void onRefresh() {
        mHandler.removeCallbacks(mRefreshRunnable);

        Intent intent = new Intent(ChildActivity.this, ProviderService.class);
        intent.setAction(ProviderService.ACTION_RELOAD_DAY);
        intent.putExtra(ProviderService.EXTRA_CHILD_ID, mChildId);
        intent.putExtra(ProviderService.EXTRA_YEAR, mDay.getYear());
        intent.putExtra(ProviderService.EXTRA_MONTH, mDay.getMonth());
        intent.putExtra(ProviderService.EXTRA_DAY, mDay.getDayOfMonth());
        intent.putExtra(ProviderService.EXTRA_RECEIVER, mReceive);
        startService(intent);
    }

    public void autoRefresh() {
        // Posted to the layout so the spinner is set on the UI thread after the view can show it,
        // then the same request as a manual pull is sent.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                onRefresh();
            }
        });
    }

    public void stopRefresh() {
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Checks the preconditions for scanning in order: BLE support, location permission, Bluetooth
     * on, location on. The first one missing starts its own prompt. The permission and Bluetooth
     * prompts call this method again from their callbacks, while the location prompt only opens
     * settings.
     */
    public void associate() {
        final BluetoothService tuckyService = BluetoothService.getInstance();
        if (!tuckyService.isBLESupported()) {
            showNoBleSupportPopup();
        } else if (!tuckyService.isLocationPermissionEnabled()) {
            tuckyService.enableLocationPermission(this);
        } else if (!tuckyService.isBluetoothEnabled()) {
            tuckyService.enableBluetooth(this);
        } else if (!tuckyService.isLocationEnabled()) {
            enableLocation();
        } else {
            showDeviceScanningDialog();
        }
    }

    /**
     * Unlinking goes through the Bluetooth service; the label changes back after the next
     * reload/draw.
     */
    public void dissociate() {
        BluetoothService.getInstance().dissociate(mChild);
    }

    /**
     * Handles only the coarse location request. The rationale case offers a retry, a granted
     * permission restarts association, and a denial without rationale offers the settings page. An
     * empty result returns early without calling super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case BluetoothService.PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION:
                if (grantResults.length == 0) {
                    // If user interaction was interrupted, the permission request is cancelled and you receive empty arrays.
                    return;
                }
                if (BluetoothService.getInstance().shouldShowPermissionInformation(ChildActivity.this)) {
                    showPermissionDeniedPopup(false);
                } else if (BluetoothService.getInstance().isLocationPermissionEnabled()) {
                    associate();
                } else {
                    showPermissionDeniedPopup(true);
                }
                break;
            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_ENABLE_BLUETOOTH with RESULT_OK resumes the association after the user agrees to the
        // Bluetooth prompt. Other results, including REQUEST_PERMISSION_SETTING, do nothing.
        if (requestCode == BluetoothService.REQUEST_ENABLE_BLUETOOTH
                && resultCode == RESULT_OK) {
            associate();
        }
    }

    /**
     * Show no BLE support popup.
     */
    private void showNoBleSupportPopup() {
        // Information only: the OK button does nothing beyond closing the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setMessage(R.string.tucky_connection_no_ble_msg);
        builder.setTitle(R.string.tucky_connection_no_ble_title);
        builder.create().show();
    }

    /**
     * A true argument gives the positive button the app settings page; otherwise it asks for the
     * permission again. The negative button has no listener and just closes the dialog.
     */
    private void showPermissionDeniedPopup(boolean canOpenSettings) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tucky_connection_location_permission_denied_title);
        builder.setMessage(R.string.tucky_connection_location_permission_denied_msg);
        builder.setNegativeButton(R.string.tucky_connection_location_permission_denied_sure, null);
        if (canOpenSettings) {
            builder.setPositiveButton(R.string.tucky_connection_location_permission_denied_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showPermissionSettings();
                }
            });
        } else {
            builder.setPositiveButton(R.string.tucky_connection_location_permission_denied_retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BluetoothService.getInstance().enableLocationPermission(ChildActivity.this);
                }
            });
        }
        builder.create().show();
    }

    private void showPermissionSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI for this app opens its own details page, where permissions can be granted.
        Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
        intent.setData(uri);

        startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
    }

    /**
     * A modal prompt that cannot be dismissed by tapping outside it. "Yes" opens the system
     * location settings without waiting for a result, so the user must tap the link button again
     * afterwards.
     */
    private void enableLocation() {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(R.string.tucky_connection_location_disabled_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.tucky_connection_location_disabled_yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.tucky_connection_location_disabled_no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });

        builder.create().show();
    }

    /**
     * The result code and data are ignored. Whatever the service stored is read back from the
     * database, the whole screen is redrawn and the spinner is stopped.
     */
    @Override
    public void onReceiveResult(int i, Bundle bundle) {
        reload();
        draw();
        stopRefresh();
    }

    /**
     * The tools overlay is shown while the event type selector is open and hidden by its cancel,
     * by the form's cancel or validation, and by the back key.
     */
    @Override
    public void onEventTypeSelectorExpand() {
        ui_rl_content_tools.setVisibility(View.VISIBLE);
    }

    @Override
    public void onEventTypeSelectorCancel() {
        ui_rl_content_tools.setVisibility(View.GONE);
    }

    /**
     * Selecting a type opens the creation form for it; the overlay stays visible until the form is
     * cancelled or validated.
     */
    @Override
    public void onEventTypeSelected(CommentType commentType) {
        createEventFragment.show(commentType);
    }

    @Override
    public void onCreateEventCancel() {
        ui_rl_content_tools.setVisibility(View.GONE);
    }

    @Override
    public void onCreateEventValidate(CommentType commentType, String text, Date date) {
        // The new comment is saved, then the data is reloaded and redrawn, so it shows in the
        // timeline when its date falls inside the selected day.
        Comment comment = new Comment(date, mChildId, commentType, text, false);
        mDatabase.commentDao().save(comment);
        reload();
        draw();
        ui_rl_content_tools.setVisibility(View.GONE);
    }

    /**
     * Loads the child, its profile, battery, position, last temperature and connection, the Day
     * row for mCalendar and that day's temperatures, connections and comments. Calendar.MONTH is
     * zero-based, so the Day rows keep that numbering too.
     */
    public void reload() {
        mChild = mDatabase.childDao().get(mChildId);

        // A removed child closes the screen; the other fields keep what was last loaded.
        if (mChild == null) {
            finish();
            return;
        }

        // Rechargement du child
        timelineFragment.setChild(mChild);
        graphFragment.setChild(mChild);

        // Recharge toutes les datas
        mChildInformation = mDatabase.childInformationDao().get(mChildId);
        mChildBattery = mDatabase.childBatteryDao().get(mChildId);
        mChildPosition = mDatabase.childPositionDao().get(mChildId);
        mLastTemperature = mDatabase.temperatureDao().getLast(mChildId);
        mLastConnection = mDatabase.connectionDao().getLast(mChildId);
        mDay = mDatabase.dayDao().get(mChildId, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DATE));

        // Si aucun Day ne correspond aux paramètres de date, alors il faut le créer
        if (mDay == null) {
            mDay = new Day(mChildId, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DATE), DayStatus.NO_SYNC);
            // The new row is stored as NO_SYNC, so later reloads find it and setDay schedules an
            // auto refresh for it.
            mDatabase.dayDao().save(mDay);
        }

        // The three lists cover the Day's own start and end dates, so the fragments only get that
        // day's events.
        mTemperatureList = mDatabase.temperatureDao().getAllBetween(mChildId, mDay.getStartDate(), mDay.getEndDate());
        mConnectionList = mDatabase.connectionDao().getAllBetween(mChildId, mDay.getStartDate(), mDay.getEndDate());
        mCommentList = mDatabase.commentDao().getAllBetween(mChildId, mDay.getStartDate(), mDay.getEndDate());
    }
}
