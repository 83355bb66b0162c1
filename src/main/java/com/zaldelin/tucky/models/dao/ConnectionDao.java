package com.zaldelin.tucky.models.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.zaldelin.tucky.models.event.Connection;

import java.util.Date;
import java.util.List;

@Dao
public interface ConnectionDao {
    /**
     * REPLACE lets onSent save a stored connection again, and the same change fetched twice
     * overwrite one row through the unique Date/ChildId/Status index.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void save(Connection connection);

    /**
     * Both bounds included, oldest first.
     */
    @Query("SELECT * FROM Connection WHERE ChildId = :childId AND Date BETWEEN :startDate AND :endDate ORDER BY Date")
    public List<Connection> getAllBetween(String childId, Date startDate, Date endDate);

    /**
     * The child's newest connection change, or null when there is none.
     */
    @Query("SELECT * FROM Connection WHERE ChildId = :childId ORDER BY Date DESC LIMIT 1")
    public Connection getLast(String childId);

    @Query("SELECT * FROM Connection WHERE Sent = 0")
    public List<Connection> getNoSent();
}
