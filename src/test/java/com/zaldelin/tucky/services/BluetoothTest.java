/*
 * Tests BluetoothService's pairing, its GATT start-up sequence and how it decodes what a paired
 * Tucky sends, with Robolectric's Bluetooth shadows in place of the radio. Each test starts in
 * demo mode with Bluetooth and location ready. pairTucky ties a child to an address and fills that
 * connection's shadow with the services the app uses, keeping each characteristic in table. Stack
 * replaces the connection's callback, records completed reads and writes in steps and forwards
 * them on a later looper turn, while tuckySends calls the app's callback directly.
 */
package com.zaldelin.tucky.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldelin.tucky.R;
import com.zaldelin.tucky.TuckyTestBase;
import com.zaldelin.tucky.activities.ChildActivity;
import com.zaldelin.tucky.activities.HomeActivity;
import com.zaldelin.tucky.fragments.TuckyChildLinkerFragment;
import com.zaldelin.tucky.models.AppDatabase;
import com.zaldelin.tucky.models.TuckyChildTie;
import com.zaldelin.tucky.models.enums.AlertType;
import com.zaldelin.tucky.models.enums.ConnectionStatus;
import com.zaldelin.tucky.models.enums.Position;
import com.zaldelin.tucky.models.enums.TemperatureColor;
import com.zaldelin.tucky.models.event.Connection;
import com.zaldelin.tucky.models.event.Temperature;
import com.zaldelin.tucky.utils.Const;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The Tucky is played by Robolectric's Bluetooth shadows, driven from here.
 */
public class BluetoothTest extends TuckyTestBase {

    /**
     * Scan addresses: two advertise as Tucky with different signal strengths, the third under
     * another name.
     */
    private static final String WEAK = "C0:FF:EE:00:00:01";
    private static final String STRONG = "C0:FF:EE:00:00:02";
    private static final String OTHER = "C0:FF:EE:00:00:03";

    /**
     * Fragment tag under which ChildActivity shows the linker dialog; its absence means the dialog
     * has closed.
     */
    private static final String LINKER = "tuckyChildLinker.show()";

    private BluetoothAdapter adapter;
    private BluetoothService service;
    private AppDatabase db;
    private String childId;

    // The paired Tucky's GATT table and what its stack reports
    private final Map<UUID, BluetoothGattCharacteristic> table = new HashMap<>();
    /**
     * Characteristic UUIDs in the order Stack saw their reads and writes complete; a descriptor
     * write is logged under its characteristic.
     */
    private final List<UUID> steps = new ArrayList<>();
    /**
     * Connection made by the latest pairTucky; tuckySends always talks to this one.
     */
    private BluetoothGatt gatt;
    /**
     * The app's own callback, saved before Stack replaced it on the shadow; Stack forwards to it
     * and tuckySends calls it directly.
     */
    private BluetoothGattCallback appCallback;

    /**
     * Turns on BLE support, location permission, the adapter and GPS, then creates
     * BluetoothService and starts demo mode so demo children exist.
     */
    @Before
    public void bluetoothReadyInDemoMode() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(adapter).setEnabled(true);
        LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // setupService runs onCreate and keeps the service instance whose ties the tests read.
        service = Robolectric.setupService(BluetoothService.class);
        startDemoMode();
        db = AppDatabase.getInstance(app());
        childId = db.childDao().getAll().get(0).getId(); // Emma, fever limit 38.0
    }

    /**
     * Linking scans for Tuckies and ties the child to the one with the strongest signal; pressing
     * the same button again unlinks it.
     */
    @Test
    public void pairingTakesTheStrongerTuckyAndUnpairingReleasesIt() {
        ChildActivity screen = Robolectric.buildActivity(ChildActivity.class,
                new Intent(app(), ChildActivity.class).putExtra("child", childId)).setup().get();
        screen.findViewById(R.id.ui_btn_link_tucky).performClick();
        idle();
        TuckyChildLinkerFragment linker = (TuckyChildLinkerFragment) screen.getFragmentManager().findFragmentByTag(LINKER);
        assertNotNull(linker);

        linker.getDialog().findViewById(R.id.ui_btn_link).performClick();
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        // OTHER has the strongest signal (-30) but is not named Tucky; STRONG at -50 must win over
        // WEAK at -80, so only Tucky-named devices compete and the higher RSSI is chosen.
        scan.onLeScan(device(WEAK, "Tucky"), -80, new byte[0]);
        scan.onLeScan(device(STRONG, "Tucky"), -50, new byte[0]);
        scan.onLeScan(device(OTHER, "Headphones"), -30, new byte[0]);
        // Advances the main looper three seconds, past the point where the linker closes and the
        // choice is stored.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);

        assertNull(screen.getFragmentManager().findFragmentByTag(LINKER));
        assertEquals(STRONG, db.childInformationDao().get(childId).getAssociateTuckyAddress());
        assertEquals(ConnectionStatus.ASSOCIATED, db.connectionDao().getLast(childId).getStatus());
        assertEquals(STRONG, service.findTieWithChildId(childId).getTuckyAddress());

        // The same button, pressed while a Tucky is tied, unlinks it.
        screen.findViewById(R.id.ui_btn_link_tucky).performClick();
        idle();

        // Unlinking leaves an empty address rather than null, removes the tie and logs DISSOCIATED
        // within the last minute.
        assertEquals("", db.childInformationDao().get(childId).getAssociateTuckyAddress());
        assertNull(service.findTieWithChildId(childId));
        assertTrue(recentConnections().contains(ConnectionStatus.DISSOCIATED));
    }

    /**
     * Whole life of a bonded Tucky: the start-up reads and writes in order, then battery,
     * temperature, position and alert values reaching the database, the notifications and both
     * screens.
     */
    @Test
    public void aConnectedTuckyIsInitialisedThenItsReadingsAreSavedAlertedAndShown() throws Exception {
        pairTucky(childId, STRONG);
        connectAndBond(gatt);

        // Exact start-up order: serial read first, current time last. A CCCD write shows up as its
        // characteristic's UUID, since steps records by characteristic.
        assertEquals(Arrays.asList(Const.SERIAL_NUMBER_CHARACTERISTIC, Const.BATTERY_LEVEL_CHARACTERISTIC,
                Const.ALERT_CHARACTERISTIC, Const.RED_LIMIT_CHARACTERISTIC, Const.BODY_POSITION_CHARACTERISTIC,
                Const.HT_MEASUREMENT_CHARACTERISTIC_UUID, Const.CURRENT_TIME_CHARACTERISTIC), steps);
        // Battery uses notifications and temperature uses indications, matching the properties
        // pairTucky gave each.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd(Const.BATTERY_LEVEL_CHARACTERISTIC).getValue());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, cccd(Const.HT_MEASUREMENT_CHARACTERISTIC_UUID).getValue());
        // 38.0 °C in hundredths, little endian
        assertArrayEquals(new byte[]{(byte) 0xD8, 0x0E}, table.get(Const.RED_LIMIT_CHARACTERISTIC).getValue());
        // Read during start-up from the value pairTucky set on the serial number characteristic.
        assertEquals("TK-0042", db.childInformationDao().get(childId).getTuckySerialNumber());
        // A finished start-up does not yet count as connected.
        assertEquals(TuckyChildTie.Status.INITIALING, tie().getStatus());

        // A real Tucky comes up a while after pairing.
        waitForNextSecond();
        // The first battery notification moves the tie to CONNECTED and logs a CONNECTED event.
        tuckySends(Const.BATTERY_LEVEL_CHARACTERISTIC, (byte) 85);
        assertEquals(TuckyChildTie.Status.CONNECTED, tie().getStatus());
        assertEquals(ConnectionStatus.CONNECTED, db.connectionDao().getLast(childId).getStatus());
        assertEquals(85, db.childBatteryDao().get(childId).getValue());

        Calendar taken = utcNow();
        // Flags 0x00 selects Celsius; mantissa 3700 with exponent -2 gives 3700 × 10^-2 = 37.00
        // °C.
        tuckySends(Const.HT_MEASUREMENT_CHARACTERISTIC_UUID, measurement(0x00, 3700, -2, taken, 1));
        Temperature temperature = db.temperatureDao().getLast(childId);
        assertEquals(37.0f, temperature.getValue(), 0.001f);
        // Stored with the measurement's own time rather than the arrival time; utcNow zeroed the
        // milliseconds so the two compare equal.
        assertEquals(taken.getTime(), temperature.getDate());
        assertEquals(TemperatureColor.GREEN, temperature.getColor());

        tuckySends(Const.BODY_POSITION_CHARACTERISTIC, (byte) 0, (byte) 3);
        assertEquals(Position.BELLY, db.childPositionDao().get(childId).getValue());

        // Both indications fall in one second: the second one neither stores nor shows again.
        waitForNextSecond();
        tuckySends(Const.ALERT_CHARACTERISTIC, (byte) 0x83);
        tuckySends(Const.ALERT_CHARACTERISTIC, (byte) 0x83);
        // The query orders by the stored type number, and one row per type shows the repeated
        // indication stored nothing.
        assertEquals(Arrays.asList(AlertType.FEVER, AlertType.DETACH, AlertType.BATTERY, AlertType.POSITION), storedAlerts());
        List<String> shown = new ArrayList<>();
        for (Notification notification : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Only notifications on the alerts channel count; exactly four means the repeat was
            // not shown again, and comparing sets ignores posting order.
            if ("alerts_notification_channel".equals(notification.getChannelId())) {
                shown.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            }
        }
        assertEquals(4, shown.size());
        assertEquals(new HashSet<>(Arrays.asList(app().getString(R.string.alert_position), app().getString(R.string.alert_fever),
                app().getString(R.string.alert_detach), app().getString(R.string.alert_battery))), new HashSet<>(shown));

        ChildActivity header = Robolectric.buildActivity(ChildActivity.class,
                new Intent(app(), ChildActivity.class).putExtra("child", childId)).setup().get();
        // The child screen's header shows the last temperature with one decimal and shows the
        // battery level.
        assertEquals("37.0°C", ((TextView) header.findViewById(R.id.ui_last_event_value)).getText().toString());
        assertEquals(View.VISIBLE, header.findViewById(R.id.ui_battery_level).getVisibility());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Idling lets the children list fill before its first cell is read.
        idle();
        View cell = ((ListView) home.findViewById(R.id.ui_list_children)).getChildAt(0);
        assertEquals("37.0°C", ((TextView) cell.findViewById(R.id.ui_last_event_value)).getText().toString());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.ui_body_position).getVisibility());
    }

    /**
     * Two Tuckies starting up together must each get their own notification, indication and time
     * setup.
     */
    @Test
    public void twoTuckiesInitialisingTogetherEachSetUpTheirOwnCharacteristics() {
        pairTucky(db.childDao().getAll().get(1).getId(), WEAK);
        BluetoothGatt weakGatt = gatt;
        // table is keyed by UUID only, so the second pairTucky overwrites the first Tucky's
        // entries; this copy keeps them.
        Map<UUID, BluetoothGattCharacteristic> weakTable = new HashMap<>(table);
        pairTucky(childId, STRONG);

        // Both bonds are reported before either connection has discovered its services.
        connectAndBond(weakGatt, gatt);

        for (Map<UUID, BluetoothGattCharacteristic> tucky : Arrays.asList(weakTable, table)) {
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, tucky.get(Const.BATTERY_LEVEL_CHARACTERISTIC)
                    .getDescriptor(Const.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID).getValue());
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, tucky.get(Const.HT_MEASUREMENT_CHARACTERISTIC_UUID)
                    .getDescriptor(Const.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID).getValue());
            // A non-null value shows the current time was written to each Tucky.
            assertNotNull(tucky.get(Const.CURRENT_TIME_CHARACTERISTIC).getValue());
        }
        // table now holds STRONG's characteristics, the Tucky tied to childId, and is checked
        // against the same bytes as in the single-Tucky test.
        assertArrayEquals(new byte[]{(byte) 0xD8, 0x0E}, table.get(Const.RED_LIMIT_CHARACTERISTIC).getValue());
    }

    /**
     * Fahrenheit readings, and readings whose 24-bit mantissa exceeds 2^22, must both be stored as
     * the right Celsius value.
     */
    @Test
    public void fahrenheitAndLongMantissaMeasurementsDecodeToCelsius() {
        pairTucky(childId, STRONG);
        Calendar taken = utcNow();

        // 100.4 °F
        tuckySends(Const.HT_MEASUREMENT_CHARACTERISTIC_UUID, measurement(0x01, 1004, -1, taken, 2));
        assertEquals(38.0f, db.temperatureDao().getLast(childId).getValue(), 0.01f);
        assertEquals(TemperatureColor.ORANGE, db.temperatureDao().getLast(childId).getColor());

        // 42.00000 °C: the mantissa is above 2^22 but still positive
        taken.add(Calendar.SECOND, 1);
        // 4200000 lies above 2^22 = 4194304 but below 2^23, so the 24-bit sign bit is clear;
        // 4200000 × 10^-5 = 42.0 °C.
        tuckySends(Const.HT_MEASUREMENT_CHARACTERISTIC_UUID, measurement(0x00, 4200000, -5, taken, 3));
        assertEquals(42.0f, db.temperatureDao().getLast(childId).getValue(), 0.01f);
    }

    /**
     * The name set here is what the scan callback sees for this device.
     */
    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Pairs the child with a Tucky whose GATT table holds the services BluetoothService uses.
     */
    private void pairTucky(String child, String address) {
        // associate creates the tie and its GATT connection; that connection's shadow is then
        // filled before any discovery runs.
        service.associate(db.childDao().get(child), address);
        gatt = service.findTieWithChildId(child).getGatt();
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        int indicate = BluetoothGattCharacteristic.PROPERTY_INDICATE;
        addService(shadowGatt, Const.HT_SERVICE_UUID, Const.HT_MEASUREMENT_CHARACTERISTIC_UUID, indicate);
        addService(shadowGatt, Const.BATTERY_SERVICE, Const.BATTERY_LEVEL_CHARACTERISTIC, read | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        addService(shadowGatt, Const.DEVICE_INFO_SERVICE, Const.SERIAL_NUMBER_CHARACTERISTIC, read);
        addService(shadowGatt, Const.ALERT_SERVICE, Const.ALERT_CHARACTERISTIC, indicate);
        addService(shadowGatt, Const.BODY_POSITION_SERVICE, Const.BODY_POSITION_CHARACTERISTIC, indicate);
        addService(shadowGatt, Const.COLOR_SERVICE, Const.RED_LIMIT_CHARACTERISTIC, write);
        addService(shadowGatt, Const.CURRENT_TIME_SERVICE, Const.CURRENT_TIME_CHARACTERISTIC, write);
        // The serial number the app reads during start-up.
        table.get(Const.SERIAL_NUMBER_CHARACTERISTIC).setValue("TK-0042");

        // The app's callback must be saved before setGattCallback replaces it, since Stack
        // forwards every event to it.
        appCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Stack());
    }

    /**
     * Each link comes up unbonded; the app bonds, and the system then broadcasts the new bonds.
     */
    private void connectAndBond(BluetoothGatt... gatts) {
        // For each link, setCreatedBond lets the shadow device report a bond once the app asks for
        // one; the connection then comes up and idling runs the app's reaction.
        for (BluetoothGatt g : gatts) {
            shadowOf(g.getDevice()).setCreatedBond(true);
            shadowOf(g.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            idle();
            assertEquals(BluetoothDevice.BOND_BONDED, g.getDevice().getBondState());
        }
        // Bond broadcasts go out only after every link is up, so with two links both bonds arrive
        // before either has discovered its services.
        for (BluetoothGatt g : gatts) {
            app().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, g.getDevice())
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                    .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        }
        // This idle delivers the broadcasts and runs each callback Stack posts in turn, so the
        // whole start-up sequence finishes here.
        idle();
    }

    private void addService(ShadowBluetoothGatt shadowGatt, UUID serviceUuid, UUID characteristicUuid, int properties) {
        BluetoothGattService gattService = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid, properties, 0);
        // Every characteristic gets a client configuration descriptor, so the app can enable
        // notifications or indications on any of them.
        characteristic.addDescriptor(new BluetoothGattDescriptor(Const.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(characteristic);
        shadowGatt.addDiscoverableService(gattService);
        // Recorded by UUID so tests can read values and send notifications later.
        table.put(characteristicUuid, characteristic);
    }

    private BluetoothGattDescriptor cccd(UUID characteristic) {
        return table.get(characteristic).getDescriptor(Const.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
    }

    /**
     * A notification or indication from the Tucky.
     */
    private void tuckySends(UUID characteristicUuid, byte... value) {
        // The value is also set on the characteristic, so code reading getValue() sees the same
        // bytes as the callback argument.
        BluetoothGattCharacteristic characteristic = table.get(characteristicUuid);
        characteristic.setValue(value);
        // Called directly rather than through Stack, so notifications never appear in steps.
        appCallback.onCharacteristicChanged(gatt, characteristic, value);
        idle();
    }

    /**
     * A health thermometer measurement: flags, 24-bit mantissa, exponent, the time, then the
     * Tucky's colour code.
     */
    private static byte[] measurement(int flags, int mantissa, int exponent, Calendar utc, int colour) {
        int year = utc.get(Calendar.YEAR);
        // Byte layout: flags; mantissa as three bytes, low first; exponent; year as two bytes, low
        // first; month plus one because Calendar counts from zero; day, hour, minute, second;
        // colour code. For example, mantissa 3700 becomes 0x74, 0x0E, 0x00.
        return new byte[]{(byte) flags, (byte) mantissa, (byte) (mantissa >> 8), (byte) (mantissa >> 16), (byte) exponent,
                (byte) year, (byte) (year >> 8), (byte) (utc.get(Calendar.MONTH) + 1), (byte) utc.get(Calendar.DAY_OF_MONTH),
                (byte) utc.get(Calendar.HOUR_OF_DAY), (byte) utc.get(Calendar.MINUTE), (byte) utc.get(Calendar.SECOND), (byte) colour};
    }

    private static Calendar utcNow() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Milliseconds are zeroed because the measurement carries whole seconds only, so the
        // decoded date can equal getTime().
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Events are stored to the second.
     */
    private static void waitForNextSecond() throws InterruptedException {
        // Sleeps to 20 ms past the next whole second: at 12.345 s it sleeps 1000 - 345 + 20 = 675
        // ms and wakes at 13.020 s, leaving most of a second for the sends that follow.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000 + 20);
    }

    private TuckyChildTie tie() {
        return service.findTieWithChildId(childId);
    }

    private List<ConnectionStatus> recentConnections() {
        List<ConnectionStatus> statuses = new ArrayList<>();
        // Only connections logged in the last 60 seconds count, so older rows for the child are
        // ignored.
        for (Connection connection : db.connectionDao().getAllBetween(childId, new Date(System.currentTimeMillis() - 60000), new Date())) {
            statuses.add(connection.getStatus());
        }
        return statuses;
    }

    private List<AlertType> storedAlerts() {
        List<AlertType> types = new ArrayList<>();
        // A raw query lists every stored alert row, duplicates included; ORDER BY Type keeps the
        // list order stable.
        Cursor cursor = db.query("SELECT Type FROM Alert WHERE ChildId = ? ORDER BY Type", new Object[]{childId});
        while (cursor.moveToNext()) {
            types.add(AlertType.fromInt(cursor.getInt(0)));
        }
        cursor.close();
        return types;
    }

    private static void idle() {
        // Runs every main-looper task due now without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The Bluetooth stack: reports each GATT operation on a later main-looper turn, as the real
     * one does from its binder thread, and notes which characteristic it completed.
     */
    @SuppressWarnings("deprecation")
    private class Stack extends BluetoothGattCallback {
        /**
         * Posting through this handler delivers each result on a later looper turn, so the app
         * hears of it only after its request call has returned.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int state) {
            handler.post(() -> appCallback.onConnectionStateChange(g, status, state));
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            handler.post(() -> appCallback.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
            // Logged when the operation completes, before the app is told.
            steps.add(c.getUuid());
            handler.post(() -> appCallback.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
            steps.add(c.getUuid());
            handler.post(() -> appCallback.onCharacteristicWrite(g, c, status));
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
            // Descriptor writes are logged under their characteristic's UUID, which is how CCCD
            // writes appear in steps.
            steps.add(d.getCharacteristic().getUuid());
            handler.post(() -> appCallback.onDescriptorWrite(g, d, status));
        }
    }
}
