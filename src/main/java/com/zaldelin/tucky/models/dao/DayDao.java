package com.zaldelin.tucky.models.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.zaldelin.tucky.models.Day;

@Dao
public interface DayDao {
    /**
     * REPLACE overwrites the row with the same Id, so a Day read with get and saved again keeps
     * one row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void save(Day day);

    /**
     * Month is zero-based, as Calendar.MONTH. Returns null when no row matches.
     */
    @Query("SELECT * FROM Day WHERE ChildId = :childId AND Year = :year AND Month = :month AND DayOfMonth = :dayOfMonth")
    public Day get(String childId, int year, int month, int dayOfMonth);
}
