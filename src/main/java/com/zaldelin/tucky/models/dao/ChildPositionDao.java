/*
 * Room access to stored child positions: save writes a row, and get reads it back by ChildId.
 */
package com.zaldelin.tucky.models.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.zaldelin.tucky.models.ChildPosition;

@Dao
public interface ChildPositionDao {
    /**
     * REPLACE makes a save that collides with an existing row's key overwrite that row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void save(ChildPosition childPosition);

    /**
     * Returns null when no row has this ChildId.
     */
    @Query("SELECT * FROM ChildPosition WHERE ChildId = :childId")
    public ChildPosition get(final String childId);
}
