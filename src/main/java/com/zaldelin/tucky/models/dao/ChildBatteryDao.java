/*
 * Gives Room access to ChildBattery: save replaces any row with the same key, and get returns the
 * row for a child id, or null if none matches.
 */
package com.zaldelin.tucky.models.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.zaldelin.tucky.models.ChildBattery;

@Dao
public interface ChildBatteryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void save(ChildBattery childBattery);

    @Query("SELECT * FROM ChildBattery WHERE childId = :childId")
    public ChildBattery get(final String childId);
}
