/*
 * Runs a firmware update of a nearby Bluetooth LE device from a single button. A press passes
 * through BLE support, location permission, Bluetooth and location-service checks, and the result
 * callbacks re-enter updateButtonPress when the user grants a request. Once every check passes, it
 * scans for two seconds for devices advertising one service UUID and keeps the one with the
 * strongest signal in mSelectedDevice and mSelectedDeviceRSSI. After the scan stops, it starts a
 * DFU upload of a firmware zip bundled as a raw resource. The registered progress listener then
 * drives the status text and bar and ends in a result dialog that restores the button.
 */
package com.zaldelin.tucky.activities;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.services.BluetoothService;
import com.zaldelin.tucky.services.DfuService;
import com.zaldelin.tucky.utils.GaTracker;
import com.zaldelin.tucky.utils.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class UpdateTuckyActivity extends AppCompatActivity {
    private String TAG = UpdateTuckyActivity.class.getName();

    /**
     * onActivityResult only reacts to this request code, which is taken from BluetoothService so
     * that the Bluetooth-enable prompt started there is matched here.
     */
    private int REQUEST_ENABLE_BT = BluetoothService.REQUEST_ENABLE_BLUETOOTH;
    /**
     * Request code used when opening this app's system settings page from the permission-denied
     * popup.
     */
    private final static int REQUEST_PERMISSION_SETTING = 1;

    private Button mUpdateButton = null;
    RelativeLayout mProgressLayout = null;
    private TextView mStatusText = null;
    private TextView mProgressText = null;
    private ProgressBar mProgressBar = null;

    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Created during construction on the main thread, so the two-second scan timer runs stopScan
     * on the UI thread.
     */
    private Handler mHandler = new Handler();
    private BluetoothDevice mSelectedDevice = null;
    /**
     * The value -1000 sits below any real RSSI, so the first scan result always wins. For example,
     * results of -80 and then -60 select -80 and then replace it with -60, while a later -90 is
     * ignored. Equal values keep the earlier device.
     */
    private int mSelectedDeviceRSSI = -1000;

    // UI mangement - On Create/Resume/Destroy ************************************************************************************************
    // ****************************************************************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_tucky);

        // set UI elements
        mProgressLayout = (RelativeLayout) findViewById(R.id.ui_update_tucky_progress_layout);
        mStatusText = (TextView) findViewById(R.id.ui_update_tucky_status);
        mProgressText = (TextView) findViewById(R.id.ui_update_tucky_progress_text);
        mProgressBar = (ProgressBar) findViewById(R.id.ui_update_tucky_progress_bar);
        // Tints only the indeterminate drawable, which shows while the bar has no determinate
        // progress.
        mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorTuckyBlue), PorterDuff.Mode.MULTIPLY);
        mUpdateButton = (Button) findViewById(R.id.ui_update_tucky_update_button);
        TextView infoText = (TextView) findViewById(R.id.ui_update_tucky_content);
        // The flagged fromHtml overload exists from API 24 onward; older releases only offer the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            infoText.setText(Html.fromHtml(getString(R.string.tucky_update_content), Html.FROM_HTML_MODE_COMPACT));
        else
            infoText.setText(Html.fromHtml(getString(R.string.tucky_update_content)));

        // setup BLE
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager.getAdapter();

        // Registered for the activity's whole life so DFU events reach mDfuProgressListener. This
        // is paired with the unregister call in onDestroy.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
        // Starting state: the start button is shown and the progress area is hidden.
        clearUI();


        Tools utils = new Tools();
        utils.setupActrionBar(this, getResources().getString(R.string.tucky_update_title), true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GaTracker.getInstance().setScreen("update_tucky");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mController stays null until performUpload runs, so an update is only aborted if one was
        // started from this activity instance.
        if (mController != null)
            mController.abort();
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT) {
            // Bluetooth was turned on, so the remaining checks and the search continue straight
            // away. Any other result puts the start button back.
            if (resultCode == RESULT_OK) {
                updateButtonPress(null);
            } else {
                clearUI();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // Only the location-permission request is handled here. Every code still reaches super at
        // the end.
        if (requestCode == BluetoothService.PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION) {
            // An empty result array means the permission request was interrupted, so nothing is
            // shown and the search does not continue.
            if (grantResults.length == 0) {
                return;
            }

            if (BluetoothService.getInstance().shouldShowPermissionInformation(this)) {
                // The infos about why we need the permission will be shown before requesting the permission again
                showPermissionDeniedPopup(false);
            } else {
                if (BluetoothService.getInstance().isLocationPermissionEnabled()) {
                    // continue process
                    updateButtonPress(null);
                } else {
                    // do not show that permission is needed again (show settings)
                    showPermissionDeniedPopup(true);
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // UI methods *****************************************************************************************************************************
    // ****************************************************************************************************************************************
    private void clearUI() {
        mUpdateButton.setVisibility(View.VISIBLE);
        mProgressLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Wired as a view click handler. It is also called with a null view from the result callbacks
     * to resume the chain. The checks run in a fixed order, and the first unmet one prompts the
     * user and stops the chain. Bluetooth and permission prompts come back through
     * onActivityResult and onRequestPermissionsResult. After the location-settings prompt, the
     * user has to press again.
     */
    public void updateButtonPress(View v) {
        BluetoothService bluetoothService = BluetoothService.getInstance();

        if (bluetoothService.isBLESupported()) {
            // check BLE
            if (bluetoothService.isLocationPermissionEnabled()) {
                if (bluetoothService.isBluetoothEnabled()) {
                    if (bluetoothService.isLocationEnabled()) {
                        findTucky();
                    } else {
                        enableLocation();
                    }
                } else {
                    bluetoothService.enableBluetooth(this);
                }
            } else {
                bluetoothService.enableLocationPermission(this);
            }
        } else {
            showNoBleSupportPopup();
        }
    }

    /**
     * The OK listener does nothing beyond the default dismissal.
     */
    private void showNoBleSupportPopup() {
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
     * isAlwaysDenied chooses the positive button. With true it opens the app settings page,
     * because asking again would not show the system prompt. With false it repeats the permission
     * request. The negative button has no listener and only dismisses.
     */
    private void showPermissionDeniedPopup(boolean isAlwaysDenied) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tucky_connection_location_permission_denied_title);
        builder.setMessage(R.string.tucky_connection_location_permission_denied_msg);
        builder.setNegativeButton(R.string.tucky_connection_location_permission_denied_sure, null);
        if (isAlwaysDenied) {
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
                    BluetoothService.getInstance().enableLocationPermission(UpdateTuckyActivity.this);
                }
            });
        }
        builder.create().show();
    }

    private void showPermissionSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI makes the settings screen open on this app's own details page.
        intent.setData(Uri.fromParts("package", getApplicationContext().getPackageName(), null));
        startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
    }

    private void enableLocation() {
        // Built with the support-library dialog and made non-cancelable, so the user must pick one
        // of the two buttons.
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(R.string.tucky_connection_location_disabled_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.tucky_connection_location_disabled_yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Started without a request code, so returning from location settings does
                        // not restart the search on its own.
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.tucky_connection_location_disabled_no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });

        final android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    // Bluetooth mangement - find Tucky and start update **************************************************************************************
    // ****************************************************************************************************************************************
    private void findTucky() {
        // update UI
        mUpdateButton.setVisibility(View.INVISIBLE);
        mProgressLayout.setVisibility(View.VISIBLE);
        mStatusText.setText(getString(R.string.tucky_update_step_search));
        mProgressBar.setProgress(0);
        mProgressText.setText("");

        // find Tucky
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScan();
            }
        }, 2000);
        startScan();
    }

    private void startScan() {
        // Clears the previous search's pick so an old device is never reused when nothing is found
        // this time.
        mSelectedDevice = null;
        mSelectedDeviceRSSI = -1000;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ArrayList<ScanFilter> filters = new ArrayList<>();
            // Only devices advertising this service UUID are reported, so every candidate offers
            // the same service.
            filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("00001530-1212-EFDE-1523-785FEABCD123")).build());

            ScanSettings scanSettings = new ScanSettings.Builder().build();
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (result.getRssi() > mSelectedDeviceRSSI) {
                            mSelectedDeviceRSSI = result.getRssi();
                            mSelectedDevice = result.getDevice();
                        }
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            };
            // mScanCallback is a new instance for each search; stopScan passes that same instance
            // to end this scan.
            mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, scanSettings, mScanCallback);
        } else {
            // Older releases use the legacy scan API with the same UUID filter and the shared
            // mLeScanCallback.
            mBluetoothAdapter.startLeScan(new UUID[]{UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123")}, mLeScanCallback);
        }
    }

    private void stopScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Stopping must use the same callback object that started the scan for the scanner to
            // match it.
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        // A screen left during the search only stops the scan.
        if (isDestroyed()) {
            return;
        }

        // Whichever device had the strongest signal during the window is updated; with no result
        // the user gets the not-found dialog and the button again.
        if (mSelectedDevice != null) {
            performUpload();
        } else {
            clearUI();
            showDialog(getString(R.string.tucky_update_not_found));
        }
    }

    // LE Scan callback methods
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, byte[] scanRecord) {

            // Posted to the UI thread so the best-device fields are only written on the thread
            // where stopScan reads them.
            UpdateTuckyActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (rssi > mSelectedDeviceRSSI) {
                        mSelectedDevice = bluetoothDevice;
                        mSelectedDeviceRSSI = rssi;
                    }
                }
            });
        }
    };
    /**
     * Assigned in startScan on API 21 and later; it stays null on older releases, where
     * mLeScanCallback is used instead.
     */
    private ScanCallback mScanCallback = null;


    // DFU - FOTA methods *********************************************************************************************************************
    // ****************************************************************************************************************************************
    private DfuServiceController mController;

    private void performUpload() {
        // The target is chosen by the scanned device's address. The firmware zip is read through
        // an android.resource URI built from the package name and the raw resource id, with no
        // separate init file. Library notifications are turned off, and the existing bond is kept.
        final DfuServiceInitiator starter = new DfuServiceInitiator(mSelectedDevice.getAddress())
                .setZip(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.firmware), null)
                .setDeviceName(mSelectedDevice.getName())
                .setDisableNotification(true)
                .setKeepBond(true);

        // Starts DfuService in the background. Its progress comes back only through the listener
        // registered in onCreate, not through this controller.
        mController = starter.start(this, DfuService.class);
    }

    /**
     * Built on the adapter so only the events of interest are overridden. Each step replaces the
     * status text, and the terminal events reset the UI and show a result dialog.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            mStatusText.setText(getString(R.string.tucky_update_step_connecting));
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            mStatusText.setText(getString(R.string.tucky_update_step_starting));
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            mStatusText.setText(getString(R.string.tucky_update_step_enableDfuMod));
        }

        // percent runs from 0 to 100 and feeds the bar directly. With percent 45 on part 1 of 2,
        // the progress string is formatted with the arguments 45, 1 and 2.
        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            mStatusText.setText(getString(R.string.tucky_update_step_uploading));
            mProgressBar.setProgress(percent);
            mProgressText.setText(String.format(getString(R.string.tucky_update_progress), percent, currentPart, partsTotal));
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            mStatusText.setText(getString(R.string.tucky_update_step_validating));
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            mStatusText.setText(getString(R.string.tucky_update_step_disconnecting));
        }

        // Completion returns the screen to its starting state so another update can be started.
        @Override
        public void onDfuCompleted(final String deviceAddress) {
            clearUI();
            showDialog(getString(R.string.tucky_update_completed));
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            clearUI();
            showDialog(getString(R.string.tucky_update_aborted));
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            showDialog(getString(R.string.tucky_update_error));
            Log.e(TAG, "(error:" + error + "|type:" + errorType + ")" + message);
            clearUI();
        }
    };


    /**
     * Shared by every result outcome. It uses the AlertPopUp style, and its only button, OK, has
     * no listener, so it just dismisses.
     */
    private void showDialog(String message) {
        AlertDialog.Builder m_Dialog = new AlertDialog.Builder(this, R.style.AlertPopUp);
        m_Dialog.setPositiveButton(android.R.string.ok, null);
        m_Dialog.setTitle(getString(R.string.tucky_update_title));
        m_Dialog.setMessage(message);
        m_Dialog.create().show();
    }
}
