/*
 * Room row for a child, keyed by a non-null string id, with a deleted flag and a sent flag. The
 * battery, position, information and day tables point at this Id with cascading deletes, so
 * removing a Child row also removes their rows for that child.
 */
package com.zaldelin.tucky.models;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

@Entity(tableName = "Child")
public class Child {

    // MARK: Constantes
    public static final String BROADCAST_CREATE_CHILD = "com.zaldelin.tucky.models.Child.BROADCAST_CREATE_CHILD";
    /**
     * Broadcast action names, built from the full class path, for a child being created or
     * deleted.
     */
    public static final String BROADCAST_DELETE_CHILD = "com.zaldelin.tucky.models.Child.BROADCAST_DELETE_CHILD";

    // MARK: Fields
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "Id")
    private String mId;

    /**
     * The deleted flag is only a stored value, so setting it leaves this row and its dependent
     * rows in the database, unlike deleting the row.
     */
    @ColumnInfo(name = "Deleted")
    private boolean mDeleted;

    @ColumnInfo(name = "Sent")
    private boolean mSent;

    // Getter and Setter
    public boolean isSent() {
        return mSent;
    }

    public void setSent(boolean sent) {
        mSent = sent;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public void setDeleted(boolean deleted) {
        mDeleted = deleted;
    }

    @NonNull
    public String getId() {
        return mId;
    }

    public void setId(@NonNull String id) {
        mId = id;
    }

    // Print
    @Override
    public String toString() {
        return String.format("Child %s", mId);
    }

    // Constructor
    public Child(@NonNull String id, boolean deleted, boolean sent) {
        mId = id;
        mDeleted = deleted;
        mSent = sent;
    }
}
