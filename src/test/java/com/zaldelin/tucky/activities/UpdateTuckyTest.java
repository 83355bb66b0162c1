/*
 * Robolectric tests walk the Tucky firmware update screen, opened from the settings screen,
 * through its checks (location permission, Bluetooth, location), a Bluetooth LE scan, the start of
 * DfuService, and the progress and error broadcasts it reacts to. Setup leaves only Bluetooth off,
 * so each test turns on or removes what its branch needs. Scan callbacks are fed results by hand,
 * and the main looper is advanced two seconds to end a search. Every broadcast goes through
 * broadcast(), which stamps the address of the update target. The helpers then read back the
 * status text and the latest alert dialog.
 */
package com.zaldelin.tucky.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.TuckyTestBase;
import com.zaldelin.tucky.services.BluetoothService;
import com.zaldelin.tucky.services.DfuService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.dfu.DfuBaseService;

public class UpdateTuckyTest extends TuckyTestBase {

    /**
     * The service UUID the screen's scan filter is expected to ask for; the first test compares it
     * with the first filter of the first active scan.
     */
    private static final ParcelUuid DFU_SERVICE = ParcelUuid.fromString("00001530-1212-EFDE-1523-785FEABCD123");

    private BluetoothAdapter adapter;
    private ActivityController<UpdateTuckyActivity> controller;
    private UpdateTuckyActivity update;

    @Before
    public void openFromSettings() {
        // The adapter is left disabled here: tests that need it on call setEnabled on its shadow,
        // and the others reach the enable request.
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Declares Bluetooth LE, grants coarse location and turns location and the GPS provider
        // on, so that on a click the only check left to fail is Bluetooth; the permission test
        // undoes the permission and the provider.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // BluetoothService is created before either screen starts.
        Robolectric.setupService(BluetoothService.class);

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.ui_settings_btn_udpate_tucky).performClick();
        // The update screen is built from the intent the settings button actually started, so it
        // opens with whatever extras settings puts there.
        controller = Robolectric.buildActivity(UpdateTuckyActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        update = controller.get();
    }

    /**
     * Three devices answer the scan at -75, -45 and -60 dBm, and -45 is the strongest. So the DFU
     * service must be started for C0:FF:EE:00:00:02, under the name DfuTarg that result() gives
     * every device. Idling two seconds lets the search end before the service intent is read.
     */
    @Test
    public void theStrongestDfuTuckyIsUpdatedWithProgressAndEachOutcomeShown() {
        shadowOf(adapter).setEnabled(true);
        update.findViewById(R.id.ui_update_tucky_update_button).performClick();

        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        assertEquals(DFU_SERVICE, scanner.getActiveScans().get(0).scanFilters().get(0).getServiceUuid());
        ScanCallback scan = scanner.getScanCallbacks().iterator().next();
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result("C0:FF:EE:00:00:01", -75));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result("C0:FF:EE:00:00:02", -45));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result("C0:FF:EE:00:00:03", -60));
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);

        Intent dfu = shadowOf(app()).getNextStartedService();
        assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
        assertEquals("C0:FF:EE:00:00:02", dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals("DfuTarg", dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
        // The firmware is passed as an android.resource URI whose last segment is a numeric
        // resource id; resolving that id must give raw/firmware.
        Uri firmware = dfu.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI);
        assertEquals("android.resource", firmware.getScheme());
        int firmwareId = Integer.parseInt(firmware.getLastPathSegment());
        assertEquals("raw/firmware", app().getResources().getResourceTypeName(firmwareId) + "/" + app().getResources().getResourceEntryName(firmwareId));

        // Connecting shows its own step text. A plain percentage of 40 switches to the upload
        // step, sets the bar to 40 and formats the text with 40, part 1 and 2 parts, as progress()
        // always sends.
        progress(DfuBaseService.PROGRESS_CONNECTING);
        assertEquals(app().getString(R.string.tucky_update_step_connecting), text(R.id.ui_update_tucky_status));
        progress(40);
        assertEquals(app().getString(R.string.tucky_update_step_uploading), text(R.id.ui_update_tucky_status));
        assertEquals(40, ((ProgressBar) update.findViewById(R.id.ui_update_tucky_progress_bar)).getProgress());
        assertEquals(String.format(app().getString(R.string.tucky_update_progress), 40, 1, 2), text(R.id.ui_update_tucky_progress_text));

        // Completed, aborted and an error broadcast each end in their own alert and bring the
        // update button back.
        progress(DfuBaseService.PROGRESS_COMPLETED);
        assertOutcome(R.string.tucky_update_completed);
        progress(DfuBaseService.PROGRESS_ABORTED);
        assertOutcome(R.string.tucky_update_aborted);
        broadcast(new Intent(DfuBaseService.BROADCAST_ERROR).putExtra(DfuBaseService.EXTRA_DATA, 4096)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, 0));
        assertOutcome(R.string.tucky_update_error);
    }

    /**
     * With Bluetooth off, the click asks the system to enable it. A RESULT_OK with the adapter now
     * on starts exactly one scan and shows the search step. Two seconds with no result give the
     * not-found alert.
     */
    @Test
    public void withBluetoothOffItAsksToTurnItOnThenSearches() {
        update.findViewById(R.id.ui_update_tucky_update_button).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(update).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());

        shadowOf(adapter).setEnabled(true);
        shadowOf(update).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals(app().getString(R.string.tucky_update_step_search), text(R.id.ui_update_tucky_status));
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());

        // No Tucky in DFU mode around
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertOutcome(R.string.tucky_update_not_found);
    }

    /**
     * With the permission denied and GPS off, the click requests the permission, and granting it
     * leads to the Bluetooth request. Enabling Bluetooth then leads to the location dialog with no
     * scan started. So the checks run in that order, each resumed from the answer to the one
     * before.
     */
    @Test
    public void aGrantedPermissionOrBluetoothLeadsToTheChecksLeftBeforeTheSearch() {
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        update.findViewById(R.id.ui_update_tucky_update_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(update).getLastRequestedPermission();

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        update.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult asked = shadowOf(update).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());

        shadowOf(adapter).setEnabled(true);
        shadowOf(update).receiveResult(asked.intent, Activity.RESULT_OK, null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app().getString(R.string.tucky_connection_location_disabled_msg), message.getText().toString());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    /**
     * Destroying the screen mid-search must stop the scan and keep the two-second end from showing
     * any alert. It must also leave the status text unchanged by a later progress broadcast.
     */
    @Test
    public void leavingDuringTheSearchEndsItWithNothingMoreShown() {
        shadowOf(adapter).setEnabled(true);
        update.findViewById(R.id.ui_update_tucky_update_button).performClick();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // An update started elsewhere no longer reaches the closed screen.
        String status = text(R.id.ui_update_tucky_status);
        progress(DfuBaseService.PROGRESS_CONNECTING);
        assertEquals(status, text(R.id.ui_update_tucky_status));
    }

    /**
     * Each fake device is named DfuTarg, and the result has no scan record and a zero timestamp,
     * so only the address and rssi differ between calls.
     */
    private ScanResult result(String address, int rssi) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("DfuTarg");
        return new ScanResult(device, null, rssi, 0);
    }

    private void progress(int value) {
        broadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, value)
                .putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1).putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 2));
    }

    /**
     * What DfuService reports, as the library broadcasts it.
     */
    private void broadcast(Intent intent) {
        // Every broadcast names the device the first test expects the update to target.
        intent.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, "C0:FF:EE:00:00:02");
        LocalBroadcastManager.getInstance(app()).sendBroadcast(intent);
        // Idling runs the receivers on the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An outcome is the latest alert dialog's message together with the update button visible
     * again.
     */
    private void assertOutcome(int message) {
        assertEquals(app().getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.VISIBLE, update.findViewById(R.id.ui_update_tucky_update_button).getVisibility());
    }

    private String text(int id) {
        return ((TextView) update.findViewById(id)).getText().toString();
    }
}
