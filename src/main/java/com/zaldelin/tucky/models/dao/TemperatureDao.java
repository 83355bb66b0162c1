/*
 * Declares Room access to stored temperature readings: saving one reading, several or a list, each
 * replacing rows on conflict, and reading a child's readings within a date range, the readings not
 * yet sent, or a recent one.
 */
package com.zaldelin.tucky.models.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.zaldelin.tucky.models.event.Temperature;

import java.util.Date;
import java.util.List;

@Dao
public interface TemperatureDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void save(Temperature... temperatures);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void save(Temperature temperature);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void save(List<Temperature> temperatures);

    /**
     * The lowercase childId column name still matches ChildId, since SQLite compares column names
     * without regard to case.
     */
    @Query("SELECT * FROM Temperature WHERE childId = :childId AND Date BETWEEN :startDate AND :endDate ORDER BY Date")
    public List<Temperature> getAllBetween(String childId, Date startDate, Date endDate);

    @Query("SELECT * FROM Temperature WHERE Sent = 0")
    public List<Temperature> getNoSent();

    /**
     * The newest reading from the last 15 minutes (up to 5 minutes ahead), or null.
     */
    @Query("SELECT * FROM Temperature WHERE ChildId = :childId AND Date < CAST(strftime('%s', 'now', '+5 minutes') AS INT) AND Date > CAST(strftime('%s', 'now', '-15 minutes') AS INT) ORDER BY Date DESC")
    public Temperature getLast(String childId);
}
