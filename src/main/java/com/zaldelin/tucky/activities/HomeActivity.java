/*
 * Shows the children that are not marked deleted in a list and keeps that list current. onCreate
 * attaches an adapter to the list view. onStart registers a local receiver for the child-update
 * and data-update actions and refills the list, and onStop unregisters it, so updates refresh the
 * list only while the screen is visible. reload pulls the listed children from the database into
 * the adapter and redraws it. The add button writes a new child and its three companion rows, then
 * opens the edit screen with that child's id, and the menu opens the settings or shop screen with
 * the same transition animations.
 */
package com.zaldelin.tucky.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.adapters.ChildrenListAdapter;
import com.zaldelin.tucky.components.AppController;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.ChildBattery;
import com.zaldelin.tucky.models.ChildInformation;
import com.zaldelin.tucky.models.ChildPosition;
import com.zaldelin.tucky.utils.GaTracker;
import com.zaldelin.tucky.utils.Tools;

import java.util.UUID;

/**
 * Main screen: the children list, with entries to the settings and the shop and a button that
 * adds a child.
 */
public class HomeActivity extends AppCompatActivity {

    private ListView ui_list_children = null;
    private ChildrenListAdapter mAdapter = null;

    /**
     * Registered only between onStart and onStop. Any child or data update refills the whole list.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Runs on each creation of the screen, including when a configuration change recreates the
        // activity.
        GaTracker.getInstance().setUserId();

        Tools tools = new Tools();
        tools.setupActrionBar(this, getResources().getString(R.string.app_name), false);

        // The adapter is attached once here and first filled by the reload in onStart.
        ui_list_children = (ListView) findViewById(R.id.ui_list_children);
        mAdapter = new ChildrenListAdapter(this);
        ui_list_children.setAdapter(mAdapter);

        findViewById(R.id.ui_btn_add_child).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addChild();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter();
        filter.addAction(AppController.BROADCAST_CHILD_UPDATE);
        filter.addAction(AppController.BROADCAST_DATA_UPDATE);
        // Local broadcasts stay inside this app's process; this registration pairs with the
        // unregister in onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);

        // Shows changes made while the screen was stopped, since the receiver was unregistered.
        reload();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, so coming back from another screen reports this screen again.
        GaTracker.getInstance().setScreen("home");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops reloads while the screen is hidden; onStart registers again and catches up.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    public void reload() {
        // getAll returns only children not flagged deleted that have an information row, sorted by
        // upper-cased name; notifyDataSetChanged then redraws every row from the new list.
        mAdapter.setList(AppDatabase.getInstance(getApplicationContext()).childDao().getAll());
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The child is stored locally unsent, with empty information, battery and position rows;
     * ChildProvider creates it on the hub later. The edit screen then fills in its information.
     */
    public void addChild() {
        // A random UUID string becomes the child's key, and every companion row below stores it as
        // its ChildId.
        String id = UUID.randomUUID().toString();
        AppDatabase database = AppDatabase.getInstance(getApplicationContext());

        // Deleted false keeps the child in the list; Sent false makes getNotSent return it.
        database.childDao().save(new Child(id, false, false));
        // This row is required for the child to show up at all: getAll joins Child to
        // ChildInformation, so a child without it is left out of the list.
        database.childInformationDao().save(new ChildInformation(id));
        database.childBatteryDao().save(new ChildBattery(id));
        database.childPositionDao().save(new ChildPosition(id));
        // Signalled only after all four rows are saved, so anything reloading on the signal finds
        // the complete child.
        AppController.getInstance().signalChildUpdate();

        Intent intent = new Intent(this, UpdateChildActivity.class);
        // The id travels under the key "child", and the receiving screen must read that same key.
        intent.putExtra("child", id);
        startActivity(intent);
        // Called right after startActivity so these animations replace the default transition.
        overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingActivity.class));
                overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
                return true;
            case R.id.action_shop:
                startActivity(new Intent(this, ShopActivity.class));
                overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
                return true;
            default:
                // Any other item is left to the base class.
                return super.onOptionsItemSelected(item);
        }
    }
}
