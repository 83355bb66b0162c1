/*
 * Keeps each child's associated Tucky connected over Bluetooth LE and turns what the device
 * reports into database records and alerts. Associations are loaded from the database on creation
 * or added through associate. Each becomes a TuckyChildTie in tieList that holds its GATT, status,
 * initialisation step and two timeouts. Once a GATT connects and is bonded, services are
 * discovered and enableNewService walks a fixed chain of reads, writes and subscriptions, each
 * step started from the GATT callback that confirms the previous one. Battery, position, alert and
 * temperature updates are then decoded, saved and signalled to AppController for the child. A
 * 10-minute connection timeout and a 1-minute initialisation timeout run on a single-thread
 * scheduler; when one fires, the tie is disconnected and reconnected a few seconds later on the
 * main handler.
 */
package com.zaldelin.tucky.services;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.components.AppController;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.Child;
import com.zaldelin.tucky.models.ChildBattery;
import com.zaldelin.tucky.models.ChildInformation;
import com.zaldelin.tucky.models.ChildPosition;
import com.zaldelin.tucky.models.TuckyChildTie;
import com.zaldelin.tucky.models.enums.AlertType;
import com.zaldelin.tucky.models.enums.ConnectionStatus;
import com.zaldelin.tucky.models.enums.Position;
import com.zaldelin.tucky.models.enums.TemperatureColor;
import com.zaldelin.tucky.models.event.Alert;
import com.zaldelin.tucky.models.event.Connection;
import com.zaldelin.tucky.models.event.Temperature;
import com.zaldelin.tucky.utils.Const;
import com.zaldelin.tucky.utils.GaTracker;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Reached both through the static getInstance and by binding with LocalBinder; while tieList is
 * non-empty it runs in the foreground through updateNotification.
 */
public class BluetoothService extends Service {
    private static final String TAG = "BluetoothService";

    /**
     * Set in onCreate, so getInstance returns null until the service has been created.
     */
    private static BluetoothService uniqInstance;

    public static BluetoothService getInstance() {
        return uniqInstance;
    }

    /**
     * Handed out by onBind; getService is package-private, so only classes in this package can
     * reach the service through the binder.
     */
    public class LocalBinder extends Binder {
        BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDatabase = AppDatabase.getInstance(getApplicationContext());

        Log.v(TAG, "onCreate (sdk:" + Build.VERSION.SDK_INT + ")");

        uniqInstance = this;
        // Created on the thread running onCreate, which for a Service is the main thread, so the
        // delayed reconnects posted to it run there.
        mHandler = new Handler();

        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("+0000"));

        //bond change
        registerReceiver(mBondingBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

        // set up bluetooth
        tieList = new CopyOnWriteArrayList<>();
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // May be null on a device without Bluetooth, which is why isBluetoothEnabled checks it
        // before use.
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Must come after mDatabase, tieList and the adapter are set, since the loading thread
        // reads the database, adds ties and connects them.
        loadAssociate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy");
        unregisterReceiver(mBondingBroadcastReceiver);
        // disconnect closes each GATT and cancels both of its timeouts before the handler's
        // pending reconnects are dropped below.
        disconnectAll();
        // Pending reconnects and timeouts would otherwise open GATTs that nothing closes.
        mHandler.removeCallbacksAndMessages(null);
        // shutdownNow drops the pending connection and initialisation timeouts of every tie, so
        // none fires after destruction.
        scheduler.shutdownNow();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is removed, a DISCONNECTED event is stored for each tie that was
        // CONNECTED; ties in any other status get no record.
        Log.e(TAG, "END");
        for (TuckyChildTie tie : tieList) {
            if (tie.getStatus() == TuckyChildTie.Status.CONNECTED) {
                newConnection(new Date(), tie.getChildId(), ConnectionStatus.DISCONNECTED);
            }
        }
        // Once the service stops, onDestroy closes the GATTs and clears the pending work.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Rebuilds tieList from the database: every child whose ChildInformation holds a non-empty
     * Tucky address gets a DISCONNECTED tie that is connected at once. The DAO queries run on a
     * new thread so they stay off the caller's thread; children with no ChildInformation are
     * skipped.
     */
    public void loadAssociate() {
        final BluetoothService self = this;

        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Child child : self.mDatabase.childDao().getAll()) {
                    ChildInformation childInformation = self.mDatabase.childInformationDao().get(child.getId());
                    if (childInformation != null) {
                        String tuckyAddress = childInformation.getAssociateTuckyAddress();
                        // An empty address is how dissociate marks a child as having no Tucky, so
                        // such children get no tie.
                        if (!tuckyAddress.equals("")) {
                            TuckyChildTie tie = new TuckyChildTie();

                            tie.setChildId(child.getId());
                            tie.setTuckyAddress(tuckyAddress);
                            tie.setStatus(TuckyChildTie.Status.DISCONNECTED);

                            self.tieList.add(tie);
                            self.connect(tie);

                            // Called per tie, so the foreground notification's count follows the
                            // list as it grows, showing 1, then 2, and so on.
                            self.updateNotification();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Saves the address for the child, adds a new tie and starts its connection, then records an
     * ASSOCIATED event. The child must already have a ChildInformation record, because the result
     * of get is used directly.
     */
    public void associate(Child child, String tuckyAddress) {
        Log.i(TAG, "associate " + child + " to " + tuckyAddress);

        AppDatabase db = AppDatabase.getInstance(getApplicationContext());
        ChildInformation childInformation = mDatabase.childInformationDao().get(child.getId());

        childInformation.setAssociateTuckyAddress(tuckyAddress);
        db.childInformationDao().save(childInformation);

        TuckyChildTie tie = new TuckyChildTie();

        tie.setChildId(child.getId());
        tie.setTuckyAddress(tuckyAddress);
        tie.setStatus(TuckyChildTie.Status.DISCONNECTED);

        // Added before connect, because connect opens nothing for a tie that is not in tieList.
        this.tieList.add(tie);
        this.connect(tie);

        this.updateNotification();
        this.newConnection(new Date(), child.getId(), ConnectionStatus.ASSOCIATED);
    }

    /**
     * Undoes associate: the GATT is closed, a DISSOCIATED event is stored, the saved address is
     * cleared so loadAssociate skips this child, and the tie leaves tieList. Without a tie for the
     * child nothing is changed, yet the notification is still refreshed.
     */
    public void dissociate(Child child) {
        ChildInformation childInformation = this.mDatabase.childInformationDao().get(child.getId());

        Log.i(TAG, "dissociate " + child + " to " + childInformation.getAssociateTuckyAddress());

        TuckyChildTie tie = this.findTieWithChildId(child.getId());

        if (tie != null) {
            Log.v(TAG, tie + " untie");

            // disconnect cancels the tie's timeouts; a reconnect still queued on the handler later
            // finds the tie gone from tieList and opens nothing.
            this.disconnect(tie);
            this.newConnection(new Date(), child.getId(), ConnectionStatus.DISSOCIATED);

            childInformation.setAssociateTuckyAddress("");
            this.mDatabase.childInformationDao().save(childInformation);

            this.tieList.remove(tie);

            AppController.getInstance().signalDataUpdateFor(child.getId());
        }

        updateNotification();
    }

    /**
     * Shows or refreshes one foreground notification titled with the tie count. When tieList is
     * empty the service leaves the foreground state and the notification is removed.
     */
    private void updateNotification() {
        // Display a notification only if there is at least one associated Tucky
        if (this.tieList.size() > 0) {
            NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            if (manager != null) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "bluetooth_notification_channel");
                builder.setAutoCancel(true);
                builder.setPriority(NotificationCompat.PRIORITY_MIN);
                builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                builder.setWhen(System.currentTimeMillis());
                builder.setSmallIcon(R.drawable.icon_notification);
                builder.setColor(getApplicationContext().getResources().getColor(R.color.colorTuckyBlue));
                int nbTuckyAssociated = this.tieList.size();
                // The count is passed twice, once to pick the plural form and once as the format
                // argument, so 2 selects the plural text and fills it with 2.
                builder.setContentTitle(getResources().getQuantityString(R.plurals.tucky_connection_notification, nbTuckyAssociated, nbTuckyAssociated));
                builder.setGroup("bluetooth_group");

                // From Android O a notification needs an existing channel; creating a channel
                // whose id already exists does not add a second one, so this runs on every
                // refresh.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String name = "Bluetooth";
                    int importance = NotificationManager.IMPORTANCE_LOW;
                    NotificationChannel mChannel = new NotificationChannel("bluetooth_notification_channel", name, importance);
                    manager.createNotificationChannel(mChannel);
                }

                // Id 1 is reused, so each call replaces the previous notification instead of
                // adding another.
                startForeground(1, builder.build());
            }
        } else {
            stopForeground(true);
        }
    }

    /**
     * Linear scan that returns the first tie for the child, or null when there is none.
     */
    public TuckyChildTie findTieWithChildId(String childId) {
        for (TuckyChildTie tie : this.tieList) {
            if (tie.getChildId().equals(childId)) {
                return tie;
            }
        }
        return null;
    }

    /**
     * Used by the bond receiver to map a device address back to its tie; returns null for devices
     * that have no tie here.
     */
    public TuckyChildTie findTieWithTuckyAddress(String address) {
        for (TuckyChildTie tie : this.tieList) {
            if (tie.getTuckyAddress().equals(address)) {
                return tie;
            }
        }
        return null;
    }

    /**
     * Maps the GATT given to a callback back to its tie. Ties whose GATT was closed hold null and
     * are skipped, so a callback for a closed GATT gets null here.
     */
    public TuckyChildTie findTieWithGatt(BluetoothGatt gatt) {
        if (gatt == null) {
            return null;
        }
        for (TuckyChildTie tie : this.tieList) {
            if (tie.getGatt() != null) {
                if (tie.getGatt().equals(gatt)) {
                    return tie;
                }
            }
        }
        return null;
    }

    //connection functions
    public void connect(final TuckyChildTie tie) {
        Log.v(TAG, tie + " connect");

        // A reconnect still pending when its tie was dissociated opens nothing.
        if (!this.tieList.contains(tie)) {
            return;
        }

        // The connection timeout is armed before connectGatt, so a device that never shows up is
        // retried after 10 minutes.
        enableConnectionTimeout(tie);
        tie.setStatus(TuckyChildTie.Status.CONNECTING);

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is fetched again on each connect and replaces the one stored in onCreate.
        bluetoothAdapter = bluetoothManager.getAdapter();

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(tie.getTuckyAddress());
        // autoConnect is true, so the stack waits for the device to come in range instead of
        // failing quickly; results arrive in mGattCallback.
        BluetoothGatt gatt = device.connectGatt(this, true, mGattCallback);

        // Storing the GATT is what lets findTieWithGatt route this connection's callbacks to this
        // tie.
        tie.setGatt(gatt);
    }

    /**
     * Closes the tie's GATT and cancels both timeouts; a tie with no GATT is left untouched,
     * including its status and timeouts.
     */
    public void disconnect(final TuckyChildTie tie) {
        Log.v(TAG, tie + " disconnect");

        BluetoothGatt gatt = tie.getGatt();

        if (gatt != null) {
            disableInitialisationTimeout(tie);
            disableConnectionTimeout(tie);
            tie.setStatus(TuckyChildTie.Status.DISCONNECTING);

            // close releases the client, so the stack delivers no more callbacks for it, and
            // nulling the field stops findTieWithGatt from matching it.
            gatt.close();
            tie.setGatt(null);
        }
    }

    /**
     * Iterates a snapshot of the copy-on-write list, so a tie removed during the loop is still
     * visited.
     */
    public void disconnectAll() {
        Log.v(TAG, "disconnectAll");
        for (TuckyChildTie tie : this.tieList) {
            this.disconnect(tie);
        }
    }

    /**
     * Closes the GATT now and opens a fresh one 3 seconds later on the main handler; being a
     * posted Runnable, it is dropped if onDestroy clears the handler first.
     */
    public void reconnect(final TuckyChildTie tuckyChildTie) {
        disconnect(tuckyChildTie);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothService.this.connect(tuckyChildTie);
            }
        }, 3000);
    }

    /**
     * Used below Android M when initialisation fails. The bond is removed while the GATT still
     * exists, because removeBond reaches the device through it. After 3 seconds the GATT is
     * closed, and 3 seconds after that a new connection starts, 6 seconds in all. The bond
     * receiver ignores the resulting BOND_NONE because the status is already RECONNECTING.
     */
    public void removeBondAndReconnect(final TuckyChildTie tuckyChildTie) {
        BluetoothService.this.removeBond(tuckyChildTie);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                disconnect(tuckyChildTie);

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothService.this.connect(tuckyChildTie);
                    }
                }, 3000);
            }
        }, 3000);
    }

    /**
     * Starts pairing through a createBond method looked up by name on the device object and
     * returns its result. Any failure, including a tie with no GATT, is logged and gives false;
     * success is seen later as a BOND_BONDED broadcast.
     */
    public boolean createBond(TuckyChildTie tie) {
        Log.v(TAG, tie + " create bond");

        try {
            BluetoothGatt gatt = tie.getGatt();
            BluetoothDevice device = gatt.getDevice();
            Method method = device.getClass().getMethod("createBond");
            return (Boolean) method.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same reflection lookup for removeBond; its result is ignored and failures are only logged.
     * The bond change comes back through mBondingBroadcastReceiver.
     */
    public void removeBond(TuckyChildTie tie) {
        Log.v(TAG, tie + " remove bond");

        try {
            BluetoothGatt gatt = tie.getGatt();
            BluetoothDevice device = gatt.getDevice();
            Method method = device.getClass().getMethod("removeBond");
            method.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Issues the GATT operation for the tie's current initialisation step, then advances the step.
     * Discovery starts step 0, the serial read; its read callback starts 1, the battery
     * notification. That descriptor write starts 2, the alert indication, which starts 3, the
     * fever limit write. That write starts 4, the position indication, which starts 5, the
     * temperature indication, which starts 6, the current time write.
     */
    public void enableNewService(TuckyChildTie tie) {
        switch (tie.getInitialisationState()) {
            // If a characteristic is missing, the helpers only log, no callback follows, and the
            // chain stalls until the 1-minute initialisation timeout reconnects.
            case 0:
                Log.v(TAG, tie + " read serial number characteristic");
                this.readCharacteristic(findCharacteristic(tie.getGatt(), Const.DEVICE_INFO_SERVICE, Const.SERIAL_NUMBER_CHARACTERISTIC), tie.getGatt());
                break;
            case 1:
                Log.v(TAG, tie + " enable battery notification");
                this.enableNotification(findCharacteristic(tie.getGatt(), Const.BATTERY_SERVICE, Const.BATTERY_LEVEL_CHARACTERISTIC), tie.getGatt());
                break;
            case 2:
                Log.v(TAG, tie + " enable alert indication");
                this.enableIndication(findCharacteristic(tie.getGatt(), Const.ALERT_SERVICE, Const.ALERT_CHARACTERISTIC), tie.getGatt());
                break;
            case 3:
                Log.v(TAG, tie + " write fever alert limit");
                this.writeRedLimitCharacteristic(tie.getGatt());
                break;
            case 4:
                Log.v(TAG, tie + " enable position indication");
                this.enableIndication(findCharacteristic(tie.getGatt(), Const.BODY_POSITION_SERVICE, Const.BODY_POSITION_CHARACTERISTIC), tie.getGatt());
                break;
            case 5:
                Log.v(TAG, tie + " enable temperature indication");
                this.enableIndication(findCharacteristic(tie.getGatt(), Const.HT_SERVICE_UUID, Const.HT_MEASUREMENT_CHARACTERISTIC_UUID), tie.getGatt());
                break;
            // The chain ends here, because the current-time write callback only logs; a call with
            // step 7 or above matches no case and only increments the counter.
            case 6:
                Log.v(TAG, tie + " write current time limit");
                this.writeCurrentTimeCharacteristic(tie.getGatt());
                break;
        }

        // Incremented after the operation is issued, so the stored step is the one the next
        // callback runs; resetInitilisationState sets it back before each new run.
        tie.incInitilisationState();
    }

    /**
     * Handles the 10-minute connection timeout on the scheduler thread; fromTimeout only changes
     * the log text, and the new connection is posted to the main handler by reconnect.
     */
    private void cancelConnection(final TuckyChildTie tie, boolean fromTimeout) {
        Log.e(TAG, tie + " cancel connection (cause:" + (fromTimeout ? "timeout" : "error") + ") -> disconnect then reconnect");
        disableConnectionTimeout(tie);
        tie.setStatus(TuckyChildTie.Status.RECONNECTING);
        this.reconnect(tie);
    }

    /**
     * Replaces any pending connection timeout, so each tie has at most one. It is cancelled once
     * the GATT connects, otherwise cancelConnection reconnects after 10 minutes.
     */
    private void enableConnectionTimeout(final TuckyChildTie tie) {
        this.disableConnectionTimeout(tie);

        Log.v(TAG, tie + " enable connection timeout");

        final BluetoothService self = this;
        tie.setConnectionTimeout(this.scheduler.schedule(new Runnable() {
                                                             @Override
                                                             public void run() {
                                                                 self.cancelConnection(tie, true);
                                                             }
                                                         }
                , 10, TimeUnit.MINUTES));
    }

    private void disableConnectionTimeout(TuckyChildTie tie) {
        if (tie.getConnectionTimeout() != null) {
            Log.v(TAG, tie + " disable connection timeout");
            // cancel(true) stops a timeout that has not fired yet, and clearing the field makes a
            // second call a no-op.
            tie.getConnectionTimeout().cancel(true);
            tie.setConnectionTimeout(null);
        }
    }

    /**
     * Handles the 1-minute initialisation timeout. Below Android M the bond is removed as well
     * before reconnecting, 6 seconds in all; from M on a plain reconnect is done after 3 seconds.
     */
    private void cancelInitialisation(final TuckyChildTie tie, boolean fromTimeout) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.e(TAG, tie + " cancel initialisation (cause:" + (fromTimeout ? "timeout" : "error") + ") -> remove bond and reconnect");
            this.disableInitialisationTimeout(tie);
            tie.setStatus(TuckyChildTie.Status.RECONNECTING);
            this.removeBondAndReconnect(tie);
        } else {
            Log.e(TAG, tie + " cancel initialisation (cause:" + (fromTimeout ? "timeout" : "error") + ") -> reconnect");
            this.disableInitialisationTimeout(tie);
            tie.setStatus(TuckyChildTie.Status.RECONNECTING);
            this.reconnect(tie);
        }
    }

    /**
     * Replaces any pending initialisation timeout. It is armed when the GATT connects and is
     * cancelled by the first battery notification or by disconnect.
     */
    private void enableInitialisationTimeout(final TuckyChildTie tuckyChildTie) {
        this.disableInitialisationTimeout(tuckyChildTie);

        Log.v(TAG, tuckyChildTie + " enable initialisation timeout");

        final BluetoothService self = this;
        tuckyChildTie.setInitialisationTimeout(this.scheduler.schedule(new Runnable() {
                                                                           @Override
                                                                           public void run() {
                                                                               self.cancelInitialisation(tuckyChildTie, true);
                                                                           }
                                                                       }
                , 1, TimeUnit.MINUTES));
    }

    private void disableInitialisationTimeout(final TuckyChildTie tie) {
        if (tie.getInitialisationTimeout() != null) {
            Log.v(TAG, tie + " disable initialisation timeout");
            tie.getInitialisationTimeout().cancel(true);
            tie.setInitialisationTimeout(null);
        }
    }

    //read/write
    public void writeCurrentTimeCharacteristic(BluetoothGatt gatt) {
        // Builds a 10-byte time value from the calendar fields: year low byte first in bytes 0 and
        // 1, then month, day, hour, minute and second, followed by three fixed bytes.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("+0000"));

        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added and January is sent as 1.
        int month = calendar.get(Calendar.MONTH) + 1;

        byte[] value = new byte[10];

        value[0] = (byte) (year & 0xFF);
        value[1] = (byte) ((year >> 8) & 0xFF);
        value[2] = (byte) month;
        value[3] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        value[4] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        value[5] = (byte) calendar.get(Calendar.MINUTE);
        value[6] = (byte) calendar.get(Calendar.SECOND);
        value[7] = 1;
        value[8] = 0;
        value[9] = 0;

        // Looked up on this tie's GATT; the result of the write arrives in onCharacteristicWrite.
        BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, Const.CURRENT_TIME_SERVICE, Const.CURRENT_TIME_CHARACTERISTIC);
        characteristic.setValue(value);
        gatt.writeCharacteristic(characteristic);
    }

    /**
     * Sends the child's fever alert temperature, or 38.4 when the child has no ChildInformation,
     * as hundredths in two low-byte-first bytes. For 38.4, value_int is 3840 (0x0F00), so the
     * bytes are 0x00 then 0x0F.
     */
    public void writeRedLimitCharacteristic(BluetoothGatt gatt) {
        TuckyChildTie tie = this.findTieWithGatt(gatt);
        ChildInformation childInformation = this.mDatabase.childInformationDao().get(tie.getChildId());
        double value;

        if (childInformation != null) {
            value = childInformation.getFeverAlertTemperature();
        } else {
            value = 38.4;
        }

        byte[] value_byte = new byte[2];
        // The cast truncates toward zero, so digits beyond hundredths are dropped; 38.456 becomes
        // 3845.
        int value_int = (int) (value * 100);

        value_byte[0] = (byte) (value_int & 0xFF);
        value_byte[1] = (byte) ((value_int >> 8) & 0xFF);

        // The successful write of this value is what moves initialisation on to the position step.
        BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, Const.COLOR_SERVICE, Const.RED_LIMIT_CHARACTERISTIC);
        characteristic.setValue(value_byte);
        gatt.writeCharacteristic(characteristic);
    }

    /**
     * Each tie looks its characteristics up on its own GATT, so two Tuckies initialising at once
     * do not use each other's. This returns null when the service or characteristic is missing.
     */
    private BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattService service = gatt.getService(serviceUuid);
        return service != null ? service.getCharacteristic(characteristicUuid) : null;
    }

    /**
     * A missing characteristic is only logged, and no read callback follows.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic, BluetoothGatt gatt) {
        if (characteristic != null) {
            gatt.readCharacteristic(characteristic);
        } else {
            Log.e(TAG, "Characteristic is null");
        }
    }

    /**
     * Enables local delivery with setCharacteristicNotification, then writes the indication value
     * to the client configuration descriptor so the device starts sending. The descriptor write
     * completes in onDescriptorWrite, which advances initialisation. Unlike notifications,
     * indications are acknowledged by the client.
     */
    private void enableIndication(BluetoothGattCharacteristic featureCharacteristic, BluetoothGatt gatt) {
        if (featureCharacteristic != null) {
            gatt.setCharacteristicNotification(featureCharacteristic, true);
            BluetoothGattDescriptor descriptor = featureCharacteristic.getDescriptor(Const.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        } else {
            Log.w(TAG, "enableIndication FALSE : characteristic is null");
        }
    }

    /**
     * Same as enableIndication but subscribes to unacknowledged notifications; only the battery
     * level step uses it.
     */
    private void enableNotification(BluetoothGattCharacteristic featureCharacteristic, BluetoothGatt gatt) {
        if (featureCharacteristic != null) {
            gatt.setCharacteristicNotification(featureCharacteristic, true);
            BluetoothGattDescriptor descriptor = featureCharacteristic.getDescriptor(Const.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        } else {
            Log.w(TAG, "enableNotification FALSE : characteristic is null");
        }
    }

    /**
     * Decodes a temperature measurement. Byte 0 holds flags, bytes 1 to 3 a signed 24-bit mantissa
     * with the low byte first, and byte 4 a signed power-of-ten exponent. For bytes 0x72 0x0E 0x00
     * and exponent 0xFE, the mantissa is 3698 and the result is 36.98.
     */
    private float decodeTemperature(byte[] value) {
        byte flag = value[0];
        short byte0 = convertNegativeByteToPositiveShort(value[1]);
        short byte1 = convertNegativeByteToPositiveShort(value[2]);
        short byte2 = convertNegativeByteToPositiveShort(value[3]);

        // 24-bit mantissa, little endian
        int mantissaInt = ((byte2 << 16) | byte1 << 8) | byte0;
        mantissaInt = mantissaInt & 0xFFFFFF;
        mantissaInt = getTwosComplimentOfNegativeMantissa(mantissaInt);

        // value[4] is a signed byte, so 0xFE widens to -2 and gives a factor of 0.01.
        short exponentialInt = value[4];
        double exponential = Math.pow(10, exponentialInt);
        double value_float = mantissaInt * exponential;

        // With flag bit 0 set, the reading is converted from Fahrenheit to Celsius: 98.6 gives
        // (98.6 - 32) * 5 / 9 = 37.0.
        byte unitsTemp = (byte) (flag & 0x01);
        if (unitsTemp != 0) {
            value_float = (float) ((value_float - 32) * (5.0 / 9.0));
        }

        return (float) value_float;
    }

    /**
     * Reads the timestamp that follows the temperature: year low byte first in bytes 5 and 6, then
     * month, day, hour, minute and second in bytes 7 to 11. The month is made 0-based for
     * Calendar, and the milliseconds are set to 500 before the time is taken.
     */
    private Date decodeDate(byte[] value) {
        short year2 = convertNegativeByteToPositiveShort(value[5]);
        short year1 = convertNegativeByteToPositiveShort(value[6]);
        int year = (year1 << 8) | year2;
        int month = convertNegativeByteToPositiveShort(value[7]) - 1;
        short day = convertNegativeByteToPositiveShort(value[8]);
        short hour = convertNegativeByteToPositiveShort(value[9]);
        short min = convertNegativeByteToPositiveShort(value[10]);
        short sec = convertNegativeByteToPositiveShort(value[11]);

        Calendar calendar = new GregorianCalendar(year, month, day, hour, min, sec);
        calendar.set(Calendar.MILLISECOND, 500);
        calendar.setTimeZone(TimeZone.getTimeZone("+0000"));

        return calendar.getTime();
    }

    //utils
    public boolean isBLESupported() {
        // Checks for the BLE system feature, whether or not Bluetooth is switched on.
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isLocationPermissionEnabled() {
        return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isLocationEnabled() {
        // The GPS provider is checked only from Android O; older versions report true without
        // looking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return true;
    }

    public boolean shouldShowPermissionInformation(Activity activity) {
        // True when the user has denied the permission before and the system suggests explaining
        // it before asking again.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public void enableLocationPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
    }

    public void enableBluetooth(Activity activity) {
        Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The request code comes back in the activity's onActivityResult.
        activity.startActivityForResult(enableBT, REQUEST_ENABLE_BLUETOOTH);
    }

    /**
     * Overwrites the child's battery record with the new level and the current time. A child
     * without a battery record gets nothing saved, but AppController is signalled either way.
     */
    public void updateBattery(int batteryValue, TuckyChildTie tie) {
        AppDatabase db = mDatabase;
        ChildBattery battery = db.childBatteryDao().get(tie.getChildId());

        if (battery != null) {
            battery.setValue(batteryValue);
            battery.setDate(new Date());
            battery.setSent(false);
            db.childBatteryDao().save(battery);
        }

        AppController.getInstance().signalDataUpdateFor(tie.getChildId());
    }

    /**
     * Saves the new position and raises a POSITION alert only on a change into BELLY from another
     * value, and only if the child's position alert is enabled, so repeated BELLY readings do not
     * alert again. Nothing is saved unless both the position and information records exist.
     */
    public void updatePosition(int positionValue, TuckyChildTie tie) {
        AppDatabase db = mDatabase;
        ChildPosition position = db.childPositionDao().get(tie.getChildId());
        ChildInformation childInformation = db.childInformationDao().get(tie.getChildId());

        if (position != null && childInformation != null) {
            Position oldPosition = position.getValue();
            Position newPosition = Position.fromInt(positionValue);

            if (newPosition == Position.BELLY && oldPosition != Position.BELLY) {
                if (childInformation.isEnablePositionAlert()) {
                    Alert.createAndShow(getApplicationContext(), tie.getChildId(), new Date(), AlertType.POSITION, false);
                }
            }
            position.setValue(newPosition);
            position.setDate(new Date());
            position.setSent(false);
            db.childPositionDao().save(position);
        }

        AppController.getInstance().signalDataUpdateFor(tie.getChildId());
    }

    //db helpers
    private void newTemperature(Date date, String childId, float temp, TemperatureColor color) {
        Temperature temperature = new Temperature(date, childId, temp, color, false);
        mDatabase.temperatureDao().save(temperature);

        ChildInformation childInformation = this.mDatabase.childInformationDao().get(childId);
        GaTracker.getInstance().sendTuckyUsed(childInformation.getTuckySerialNumber());

        AppController.getInstance().signalDataUpdateFor(childId);

        Log.v(TAG, childId + " new " + temperature.toString());
    }

    private void newAlert(Date date, String childId, AlertType alertType) {
        Alert.createAndShow(getApplicationContext(), childId, date, alertType, false);
    }

    /**
     * Used for association, dissociation, connection and disconnection events alike, each followed
     * by a signal for the child.
     */
    private void newConnection(Date date, String childId, ConnectionStatus status) {
        Connection connection = new Connection(new Date(), childId, status, false);
        mDatabase.connectionDao().save(connection);
        AppController.getInstance().signalDataUpdateFor(childId);

        Log.v(TAG, childId + " new " + connection.toString());
    }

    //technical functions
    private short convertNegativeByteToPositiveShort(byte octet) {
        if (octet < 0) {
            return (short) (octet & 0xFF);
        } else {
            return octet;
        }
    }

    /**
     * Sign-extends a 24-bit two's complement value. When bit 23 is set, the result is minus the
     * complemented value plus one, so 0xFFFFFF gives -1 and 0x800000 gives -8388608.
     */
    private int getTwosComplimentOfNegativeMantissa(int mantissa) {
        if ((mantissa & 0x00800000) != 0) {
            return ((~mantissa & 0x00FFFFFF) + 1) * -1;
        } else {
            return mantissa;
        }
    }

    //callbacks
    //bond management
    private BroadcastReceiver mBondingBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onCreate for bond changes of every device; only devices that have a
            // tie are handled.
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            final int previousState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);

            TuckyChildTie tie = findTieWithTuckyAddress(device.getAddress());

            if (tie != null) {
                switch (bondState) {
                    case BluetoothDevice.BOND_NONE:
                        Log.v(TAG, tie + " bond state change to BOND_NONE");
                        // A bond lost while RECONNECTING (removeBondAndReconnect) or INITIALING is
                        // left to those flows and the initialisation timeout. In any other status,
                        // losing the bond closes the GATT and reconnects in 3 seconds.
                        if (tie.getStatus() == TuckyChildTie.Status.RECONNECTING || tie.getStatus() == TuckyChildTie.Status.INITIALING) {
                            return;
                        }
                        reconnect(tie);
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        Log.v(TAG, tie + " bond state change to BOND_BONDING");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Log.v(TAG, tie + " bond state change to BOND_BONDED");
                        // A connection that had to pair continues here after createBond: discovery
                        // restarts initialisation from its first step.
                        tie.resetInitilisationState();
                        tie.getGatt().discoverServices();
                        break;
                    default:
                        Log.e(TAG, tie + " bond state change to unknow state(" + bondState + ")");
                        break;
                }
            }
        }
    };

    /**
     * Each callback resolves its tie through findTieWithGatt and runs on a binder thread rather
     * than the main thread.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            TuckyChildTie tie = findTieWithGatt(gatt);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.v(TAG, tie + " connection state change to STATE_CONNECTED");
                    // Initialisation starts only for a tie that is connecting or initialising; a
                    // connected event in any other status is just logged.
                    if (tie.getStatus() == TuckyChildTie.Status.CONNECTING || tie.getStatus() == TuckyChildTie.Status.INITIALING) {
                        disableConnectionTimeout(tie);

                        tie.setStatus(TuckyChildTie.Status.INITIALING);
                        tie.resetInitilisationState();
                        // The 1-minute initialisation timeout replaces the cancelled connection
                        // timeout for the rest of setup.
                        enableInitialisationTimeout(tie);

                        int bondState = gatt.getDevice().getBondState();
                        // An unbonded device is paired first, except on API 18 where discovery
                        // starts directly. A device still bonding waits for the BOND_BONDED
                        // broadcast, which starts discovery.
                        switch (bondState) {
                            case BluetoothDevice.BOND_NONE:
                                Log.v(TAG, tie + " bond state is BOND_NONE");
                                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    gatt.discoverServices();
                                } else {
                                    createBond(tie);
                                }
                                break;
                            case BluetoothDevice.BOND_BONDING:
                                Log.v(TAG, tie + " bond state is BOND_BONDING");
                                break;
                            case BluetoothDevice.BOND_BONDED:
                                Log.v(TAG, tie + " bond state is BOND_BONDED");
                                gatt.discoverServices();
                                break;
                        }
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.v(TAG, tie + " connection state change to STATE_DISCONNECTED");

                    // Every disconnection is recorded, but only a tie that was CONNECTED goes back
                    // to CONNECTING with a fresh 10-minute timeout; its autoConnect GATT stays
                    // open and can reconnect by itself.
                    newConnection(new Date(), tie.getChildId(), ConnectionStatus.DISCONNECTED);

                    if (tie.getStatus() == TuckyChildTie.Status.CONNECTED) {
                        tie.setStatus(TuckyChildTie.Status.CONNECTING);
                        enableConnectionTimeout(tie);
                    }
                } else {
                    Log.w(TAG, tie + " connection state change to unknow state(" + newState + ")");
                }
            } else {
                Log.w(TAG, tie + " Gatt error " + status);
                // Status 8 is handled like a disconnection; other error statuses are only logged.
                if (status == 8) {
                    newConnection(new Date(), tie.getChildId(), ConnectionStatus.DISCONNECTED);

                    if (tie.getStatus() == TuckyChildTie.Status.CONNECTED) {
                        tie.setStatus(TuckyChildTie.Status.CONNECTING);
                        enableConnectionTimeout(tie);
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            TuckyChildTie tie = findTieWithGatt(gatt);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (BluetoothGattService service : gatt.getServices()) {
                    if (service.getUuid().equals(Const.HT_SERVICE_UUID)) {
                        Log.v(TAG, tie + " onServicesDiscovered HT service (" + Const.HT_SERVICE_UUID + ")");
                        BluetoothService.this.mHTCharacteristic = service.getCharacteristic(Const.HT_MEASUREMENT_CHARACTERISTIC_UUID);
                    } else if (service.getUuid().equals(Const.BATTERY_SERVICE)) {
                        Log.v(TAG, tie + " onServicesDiscovered Battery service (" + Const.HT_SERVICE_UUID + ")");
                        BluetoothService.this.mBatteryCharacteristic = service.getCharacteristic(Const.BATTERY_LEVEL_CHARACTERISTIC);
                    } else if (service.getUuid().equals(Const.DEVICE_INFO_SERVICE)) {
                        Log.v(TAG, tie + " onServicesDiscovered Device info service (" + Const.HT_SERVICE_UUID + ")");
                        BluetoothService.this.mModelNumberCharacteritsic = service.getCharacteristic(Const.MODEL_NUMBER_CHARACTERISTIC);
                        BluetoothService.this.mSerialNumberCharacteristic = service.getCharacteristic(Const.SERIAL_NUMBER_CHARACTERISTIC);
                    } else if (service.getUuid().equals(Const.ALERT_SERVICE)) {
                        Log.v(TAG, tie + " onServicesDiscovered Alert service (" + Const.HT_SERVICE_UUID + ")");
                        BluetoothService.this.mAlertCharacteritsic = service.getCharacteristic(Const.ALERT_CHARACTERISTIC);
                    } else if (service.getUuid().equals(Const.BODY_POSITION_SERVICE)) {
                        Log.v(TAG, tie + " onServicesDiscovered Position service (" + Const.HT_SERVICE_UUID + ")");
                        BluetoothService.this.mBodyPositionCharacteritsic = service.getCharacteristic(Const.BODY_POSITION_CHARACTERISTIC);
                    } else if (service.getUuid().equals(Const.COLOR_SERVICE)) {
                        Log.v(TAG, tie + " onServicesDiscovered Color service (" + Const.HT_SERVICE_UUID + ")");
                        BluetoothService.this.mRedLimitCharacteritsic = service.getCharacteristic(Const.RED_LIMIT_CHARACTERISTIC);
                    } else if (service.getUuid().equals(Const.CURRENT_TIME_SERVICE)) {
                        Log.v(TAG, tie + " onServicesDiscovered Current time service (" + Const.HT_SERVICE_UUID + ")");
                        BluetoothService.this.mCurrentTimeCharacteritsic = service.getCharacteristic(Const.CURRENT_TIME_CHARACTERISTIC);
                    } else {
                        Log.w(TAG, tie + " onServicesDiscovered unknow service (" + service.getUuid() + ")");
                    }
                }

                // Initialisation starts only when this GATT offers the battery level
                // characteristic. Otherwise nothing further happens and the initialisation timeout
                // reconnects after 1 minute.
                if (findCharacteristic(gatt, Const.BATTERY_SERVICE, Const.BATTERY_LEVEL_CHARACTERISTIC) != null) {
                    BluetoothService.this.enableNewService(tie);
                } else {
                    Log.w(TAG, "onServicesDiscovered battery characteristic missing");
                }

            } else {
                // A failed discovery is also left to the initialisation timeout.
                Log.w(TAG, "onServicesDiscovered unknow status (" + status + ")");
            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            TuckyChildTie tie = findTieWithGatt(gatt);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(Const.BATTERY_LEVEL_CHARACTERISTIC)) {
                    byte batteryLevel = characteristic.getValue()[0];
                    Log.v(TAG, tie + " battery characteristic read " + batteryLevel);

                    BluetoothService.this.enableNewService(tie);
                } else if (characteristic.getUuid().equals(Const.SERIAL_NUMBER_CHARACTERISTIC)) {
                    // The bytes are decoded as UTF-8 and replace the serial number saved for the
                    // child, which newTemperature later reports.
                    String serialNumber = new String(characteristic.getValue(), Charset.forName("UTF-8"));
                    Log.v(TAG, tie + " serial number read " + serialNumber);

                    // The next step is issued before the database work, so the GATT already has
                    // its next operation while the serial number is saved.
                    BluetoothService.this.enableNewService(tie);

                    Child child = mDatabase.childDao().get(tie.getChildId());
                    ChildInformation childInformation = mDatabase.childInformationDao().get(child.getId());
                    Log.i(TAG, "Saved serial number: " + childInformation.getTuckySerialNumber());

                    childInformation.setTuckySerialNumber(serialNumber);
                    mDatabase.childInformationDao().save(childInformation);
                }
            } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                // An authentication failure is only logged, and only when the device has some
                // bond; the stalled chain is left to the initialisation timeout.
                if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_NONE) {
                    Log.w(TAG, tie + " onCharacteristicRead status ERROR_AUTH_ERROR_WHILE_BONDED)");
                }
            } else {
                Log.w(TAG, tie + " onCharacteristicRead unknow status(" + status + ")");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            TuckyChildTie tie = findTieWithGatt(gatt);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The current-time write is the last step, so it only logs; the fever limit write
                // moves on to the position step.
                if (characteristic.getUuid().equals(Const.CURRENT_TIME_CHARACTERISTIC)) {
                    Log.i(TAG, tie + " current time wrote");
                } else if (characteristic.getUuid().equals(Const.RED_LIMIT_CHARACTERISTIC)) {
                    Log.i(TAG, tie + " fever alert limit wrote");

                    BluetoothService.this.enableNewService(tie);
                }
            } else {
                Log.w(TAG, tie + " onCharacteristicWrite unknow status(" + status + ")");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            TuckyChildTie tie = findTieWithGatt(gatt);
            byte[] value = characteristic.getValue();

            // Byte 0 is a set of bits checked independently: 0x80 raises FEVER, 0x02 DETACH and
            // 0x01 BATTERY, so 0x83 raises all three alerts.
            if (characteristic.getUuid().equals(Const.ALERT_CHARACTERISTIC)) {
                int value_int = value[0] & 0xFF;
                if ((value_int & 0x80) != 0) {
                    newAlert(new Date(), tie.getChildId(), AlertType.FEVER);
                }
                if ((value_int & 0x2) != 0) {
                    newAlert(new Date(), tie.getChildId(), AlertType.DETACH);
                }
                if ((value_int & 0x1) != 0) {
                    newAlert(new Date(), tie.getChildId(), AlertType.BATTERY);
                }
            } else if (characteristic.getUuid().equals(Const.BATTERY_LEVEL_CHARACTERISTIC)) {
                // This is the only place a tie becomes CONNECTED. Any battery notification ends
                // the initialisation timeout and also stores a CONNECTED event.
                disableInitialisationTimeout(tie);
                tie.setStatus(TuckyChildTie.Status.CONNECTED);
                newConnection(new Date(), tie.getChildId(), ConnectionStatus.CONNECTED);

                byte batteryLevel = characteristic.getValue()[0];
                Log.i(TAG, tie + " battery characteristic change to " + batteryLevel);

                updateBattery(batteryLevel, tie);
            } else if (characteristic.getUuid().equals(Const.BODY_POSITION_CHARACTERISTIC)) {
                // The position is taken from byte 1 as an unsigned value and mapped by
                // Position.fromInt.
                short bodyPositionValue = BluetoothService.this.convertNegativeByteToPositiveShort(characteristic.getValue()[1]);
                Log.i(TAG, tie + " position characteristic change to " + bodyPositionValue);

                updatePosition(bodyPositionValue, tie);
            } else if (characteristic.getUuid().equals(Const.HT_MEASUREMENT_CHARACTERISTIC_UUID)) {
                // The packet carries the temperature in bytes 0 to 4, its timestamp in bytes 5 to
                // 11 and a colour code in byte 12; the stored date is the device's, not the
                // phone's.
                float temperatureValue = BluetoothService.this.decodeTemperature(value);
                Date date = BluetoothService.this.decodeDate(value);

                TemperatureColor color = TemperatureColor.UNDEFINE;
                byte colorValue = value[12];

                // Codes 0 to 6 map to the colour states, and any other code keeps UNDEFINE.
                switch (colorValue) {
                    case 0x0:
                        color = TemperatureColor.UNDEFINE;
                        break;

                    case 0x1:
                        color = TemperatureColor.GREEN;
                        break;

                    case 0x2:
                        color = TemperatureColor.ORANGE;
                        break;

                    case 0x3:
                        color = TemperatureColor.RED;
                        break;

                    case 0x4:
                        color = TemperatureColor.UNSTABLE;
                        break;

                    case 0x5:
                        color = TemperatureColor.TOO_LOW;
                        break;

                    case 0x6:
                        color = TemperatureColor.TOO_HIGH;
                        break;
                }

                newTemperature(date, tie.getChildId(), temperatureValue, color);

            } else if (characteristic.getUuid().equals(Const.MODEL_NUMBER_CHARACTERISTIC)) {
                // This String constructor uses the platform default charset, unlike the UTF-8
                // serial number.
                String value_string = new String(value);
                Log.i(TAG, value_string);
            }

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            TuckyChildTie tie = findTieWithGatt(gatt);

            // Each confirmed subscription advances initialisation: battery leads to alert, alert
            // to the fever limit write, position to temperature, and temperature to the
            // current-time write.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (descriptor.getCharacteristic().getUuid().equals(Const.BODY_POSITION_CHARACTERISTIC)) {
                    Log.i(TAG, tie + " position indication enabled");
                    BluetoothService.this.enableNewService(tie);
                } else if (descriptor.getCharacteristic().getUuid().equals(Const.BATTERY_LEVEL_CHARACTERISTIC)) {
                    Log.i(TAG, tie + " battery notification enabled");
                    BluetoothService.this.enableNewService(tie);
                } else if (descriptor.getCharacteristic().getUuid().equals(Const.ALERT_CHARACTERISTIC)) {
                    Log.i(TAG, tie + " alert indication enabled");
                    BluetoothService.this.enableNewService(tie);
                } else if (descriptor.getCharacteristic().getUuid().equals(Const.HT_MEASUREMENT_CHARACTERISTIC_UUID)) {
                    Log.i(TAG, tie + " temperature indication enabled");
                    BluetoothService.this.enableNewService(tie);
                }
            } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                // Authentication failures are only logged, and the stalled chain is left to the
                // initialisation timeout.
                Log.w(TAG, tie + "onDescriptorWrite status GATT_INSUFFICIENT_AUTHENTICATION");
            } else {
                Log.w(TAG, tie + " onDescriptorWrite unknow status(" + status + ")");
            }
        }
    };

    /**
     * Request code passed by enableLocationPermission; it comes back in the activity's
     * onRequestPermissionsResult.
     */
    public static final int PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 0;

    /**
     * This request code is handed back to the activity's onActivityResult by enableBluetooth.
     */
    public static final int REQUEST_ENABLE_BLUETOOTH = 2;

    /**
     * Returned by onBind to every client and used to hand out this service instance.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * These are filled in by onServicesDiscovered and stay null until a service providing them is
     * found. They hold the latest discovery of any tie, so initialisation does not read them: it
     * looks each characteristic up on the tie's own GATT with findCharacteristic.
     */
    private BluetoothGattCharacteristic mHTCharacteristic;
    private BluetoothGattCharacteristic mBatteryCharacteristic;
    private BluetoothGattCharacteristic mAlertCharacteritsic;
    private BluetoothGattCharacteristic mBodyPositionCharacteritsic;
    private BluetoothGattCharacteristic mModelNumberCharacteritsic;
    private BluetoothGattCharacteristic mSerialNumberCharacteristic;
    private BluetoothGattCharacteristic mRedLimitCharacteritsic;
    private BluetoothGattCharacteristic mCurrentTimeCharacteritsic;

    /**
     * Main-thread handler for delayed reconnects; onDestroy clears it.
     */
    private Handler mHandler;
    private AppDatabase mDatabase;

    private BluetoothAdapter bluetoothAdapter;
    // The GATT callbacks, the main thread and loadAssociate's thread all use this list.
    private CopyOnWriteArrayList<TuckyChildTie> tieList;
    /**
     * One thread runs the connection and initialisation timeouts of every tie, so a firing timeout
     * runs off the main thread; onDestroy stops it with shutdownNow.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    private SimpleDateFormat dateFormat = null;

    private Notification notification;
}
