/*
 * Gives Room access to the Alert table, so alerts can be saved, updated by key and reloaded while
 * their Sent flag is 0; saving fails on a key conflict.
 */
package com.zaldelin.tucky.models.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import com.zaldelin.tucky.models.event.Alert;

import java.util.List;

@Dao
public interface AlertDao {

    @Query("SELECT * FROM Alert WHERE Sent = 0")
    public List<Alert> getNoSent();

    @Insert(onConflict = OnConflictStrategy.FAIL)
    public void save(Alert alert);

    @Update
    public void update(Alert alert);
}
