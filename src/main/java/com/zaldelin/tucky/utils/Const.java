/*
 * Plain constants; each UUID object is built once, when the class loads, and every caller shares
 * it.
 */
package com.zaldelin.tucky.utils;

import java.util.UUID;

/**
 * Shared constants: the database file name and the GATT UUIDs BluetoothService matches.
 */
public class Const {

    // Database
    public static final String DB_NAME = "database.db";

    // Bluetooth SIG assigned services and characteristics
    public static final UUID HT_SERVICE_UUID = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
    /**
     * Like the line above and those below, this uses the Bluetooth base UUID with the 16-bit
     * assigned number in the first group, 2a1c here; a new standard entry must keep that form to
     * match what the device reports.
     */
    public static final UUID HT_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00002a1c-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL_CHARACTERISTIC = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID MODEL_NUMBER_CHARACTERISTIC = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_NUMBER_CHARACTERISTIC = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID CURRENT_TIME_SERVICE = UUID.fromString("00001805-0000-1000-8000-00805f9b34fb");
    public static final UUID CURRENT_TIME_CHARACTERISTIC = UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb");
    /**
     * This is a descriptor, not a characteristic: writing it on a characteristic is how a GATT
     * client turns that characteristic's notifications or indications on.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // The Tucky's own services and characteristics
    public static final UUID ALERT_SERVICE = UUID.fromString("6e3a1000-4b1d-4c2a-9f6e-2d8b5c7a9e10");
    /**
     * Each Tucky service and its characteristic share one base and differ only at the end of the
     * first group, e.g. 6e3a1000 for the service and 6e3a1001 for its characteristic; UUIDs
     * compare whole, so each value must match the device exactly.
     */
    public static final UUID ALERT_CHARACTERISTIC = UUID.fromString("6e3a1001-4b1d-4c2a-9f6e-2d8b5c7a9e10");
    public static final UUID BODY_POSITION_SERVICE = UUID.fromString("6e3a2000-4b1d-4c2a-9f6e-2d8b5c7a9e10");
    public static final UUID BODY_POSITION_CHARACTERISTIC = UUID.fromString("6e3a2001-4b1d-4c2a-9f6e-2d8b5c7a9e10");
    public static final UUID COLOR_SERVICE = UUID.fromString("6e3a3000-4b1d-4c2a-9f6e-2d8b5c7a9e10");
    public static final UUID RED_LIMIT_CHARACTERISTIC = UUID.fromString("6e3a3001-4b1d-4c2a-9f6e-2d8b5c7a9e10");
}
