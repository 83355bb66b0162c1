/*
 * A dialog that, when the link button is tapped, runs a three-second Bluetooth LE scan for devices
 * named "Tucky" or "Tucky dev". It then reports the one with the strongest signal to the host
 * activity. startScan resets foundTucky and starts scanning, the scan callback records each
 * match's address and RSSI, and the delayed runnable stops the scan and calls analyseFoundTucky.
 * The host activity must implement TuckyChildLinkerCallBack, because both the selection and cancel
 * paths cast getActivity() to it. onDetach stops the scan, drops any pending stop, and nulls the
 * adapter, handler and map.
 */
package com.zaldelin.tucky.fragments;

import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.interfaces.TuckyChildLinkerCallBack;

import java.util.HashMap;

public class TuckyChildLinkerFragment extends DialogFragment
{
    static private final String TAG = "TuckyChildLinker";


    /*
     * Ui elements
     */
    private Button ui_btn_link;
    private Button ui_btn_cancel;


    /*
     * Android pointers
     */
    private BluetoothAdapter   mBluetoothAdapter = null;

    private Handler mHandler = null;
    private Runnable mStopScanRunnable = null;

    /**
     * Maps device address to the RSSI of its latest advertisement. Repeated sightings of the same
     * device overwrite its entry.
     */
    private HashMap<String, Integer> foundTucky = null;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
        final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mHandler = new Handler();
        // Runs once per scan, three seconds after the link tap. It stops scanning before choosing
        // a device, so the map no longer changes while it is read.
        mStopScanRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                TuckyChildLinkerFragment.this.stopScan();
                TuckyChildLinkerFragment.this.analyseFoundTucky();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.v(TAG, "onCreateView");

        // Hides the dialog title. The feature must be requested before the dialog's content is
        // set, which is why this happens before the view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_tucky_child_linker, container, false);

        ui_btn_link = (Button) view.findViewById(R.id.ui_btn_link);
        ui_btn_cancel = (Button) view.findViewById(R.id.ui_btn_cancel);

        ui_btn_link.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TuckyChildLinkerFragment.this.startScan();
                // Stops scanning after a pre-defined scan period.
                TuckyChildLinkerFragment.this.mHandler.postDelayed(TuckyChildLinkerFragment.this.mStopScanRunnable, 3000);
            }
        });

        ui_btn_cancel.setOnClickListener(new Button.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Removes the pending stop so analyseFoundTucky cannot report a device after the
                // user cancels.
                TuckyChildLinkerFragment.this.mHandler.removeCallbacks(TuckyChildLinkerFragment.this.mStopScanRunnable);
                ((TuckyChildLinkerCallBack)getActivity()).onLinkerCancel();
            }
        });

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.v(TAG, "onResume");
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.v(TAG,"onAttach");
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        Log.v(TAG,"onDetach");
        // Stops an active scan so the callback no longer runs after the fragment has left its
        // activity.
        stopScan();
        if (mHandler != null)
        {
            mHandler.removeCallbacks(mStopScanRunnable);
        }
        mHandler = null;
        mBluetoothAdapter = null;
        foundTucky = null;
    }

    private void startScan()
    {
        ui_btn_link.setText(getResources().getString(R.string.tucky_connection_scan));
        ui_btn_link.setEnabled(false);
        // A new map for each scan, so devices from an earlier scan cannot be chosen.
        foundTucky = new HashMap<String, Integer>();
        mBluetoothAdapter.startLeScan(mLEScanCallback);
    }

    private void stopScan()
    {
        mBluetoothAdapter.stopLeScan(mLEScanCallback);
        ui_btn_link.setText(getResources().getString(R.string.tucky_connection_associate));
        ui_btn_link.setEnabled(true);
    }

    /**
     * Ignores devices with no name. The name must match one of the two strings exactly, case
     * included.
     */
    private BluetoothAdapter.LeScanCallback mLEScanCallback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,  byte[] scanRecord)
        {
            if( device != null )
            {
                if (device.getName() != null)
                {
                    if( device.getName().equals("Tucky") || device.getName().equals("Tucky dev") )
                    {
                        TuckyChildLinkerFragment.this.foundTucky.put( device.getAddress(), Integer.valueOf(rssi));
                    }
                }
            }
        }
    };

    public static TuckyChildLinkerFragment newInstance()
    {
        TuckyChildLinkerFragment linkerFragment = new TuckyChildLinkerFragment();
        Log.v(TAG, "newInstance");
        return linkerFragment;
    }

    private void analyseFoundTucky()
    {
        Log.v(TAG, "analyseFoundTucky");
        // Pick the device with the strongest signal
        int maxRSSI = -1000;
        String maxRSSI_deviceAddress = "";
        for(HashMap.Entry<String, Integer> entry : foundTucky.entrySet())
        {
            if( entry.getValue() > maxRSSI )
            {
                maxRSSI = entry.getValue();
                maxRSSI_deviceAddress = entry.getKey();
            }
        }
        if( !maxRSSI_deviceAddress.equals("") )
        {
            ((TuckyChildLinkerCallBack)getActivity()).onTuckySelected(maxRSSI_deviceAddress);
        }
    }
}
