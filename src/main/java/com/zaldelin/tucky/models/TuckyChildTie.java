/*
 * Holds the runtime link between one child and one Tucky Bluetooth device: the device address, the
 * connection status, the GATT handle, the pending connection and initialisation tasks, and the
 * latest battery, position and temperature readings. It is not a Room entity, so none of this is
 * stored in the database.
 */
package com.zaldelin.tucky.models;

import android.bluetooth.BluetoothGatt;

import java.util.concurrent.ScheduledFuture;

public class TuckyChildTie {

    // Enum
    public enum Status { DISCONNECTED, CONNECTING, INITIALING, CONNECTED, DISCONNECTING, RECONNECTING }

    // Tie
    private String childId = "";
    private String tuckyAddress = "";
    private Status status = Status.DISCONNECTED;
    /**
     * Null means no battery reading has arrived yet, while position uses 0 for the same state.
     */
    private Integer battery = null;
    private Integer position = 0;
    private Events temperatureEvent = null;

    // Gatt
    private BluetoothGatt gatt = null;
    /**
     * Scheduled tasks are kept here so that callers holding the tie can reach them later.
     */
    private ScheduledFuture<?> connectionTimeout = null;
    private ScheduledFuture<?> initialisationTimeout = null;
    /**
     * Counts initialisation steps from 0, moved only by incInitilisationState and
     * resetInitilisationState.
     */
    private int initialisationState = 0;

    // Getter
    public String getChildId() {
        return childId;
    }

    public void setChildId(String childId) {
        this.childId = childId;
    }

    public String getTuckyAddress() {
        return tuckyAddress;
    }

    public void setTuckyAddress(String tuckyAddress) {
        this.tuckyAddress = tuckyAddress;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        // Every status change clears the battery, position and temperature readings, so values
        // from the previous connection state are not shown after a disconnect or reconnect.
        this.battery = null;
        this.position = 0;
        this.temperatureEvent = null;
        this.status = status;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public ScheduledFuture<?> getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(ScheduledFuture<?> connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public ScheduledFuture<?> getInitialisationTimeout() {
        return initialisationTimeout;
    }

    public void setInitialisationTimeout(ScheduledFuture<?> initialisationTimeout) {
        this.initialisationTimeout = initialisationTimeout;
    }

    public int getInitialisationState() {
        return initialisationState;
    }

    public void resetInitilisationState() {
        // Resets the step counter to 0; the counter stays separate from status, so changing status
        // does not reset it.
        initialisationState = 0;
    }

    public void incInitilisationState() {
        initialisationState += 1;
    }

    public Integer getBattery() {
        return battery;
    }

    public void setBattery(Integer battery) {
        this.battery = battery;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Events getTemperatureEvent() {
        return temperatureEvent;
    }

    public void setTemperatureEvent(Events temperatureEvent) {
        this.temperatureEvent = temperatureEvent;
    }

    // Debug
    @Override
    public String toString() {
        // Prints the pair as child id and device address inside angle brackets.
        return "<" + childId + "/" + tuckyAddress + ">";
    }
}
