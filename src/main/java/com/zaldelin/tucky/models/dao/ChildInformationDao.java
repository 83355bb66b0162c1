package com.zaldelin.tucky.models.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.zaldelin.tucky.models.ChildInformation;

@Dao
public interface ChildInformationDao {
    /**
     * REPLACE overwrites the row with the same Id, or the child's row through the unique ChildId
     * index.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void save(ChildInformation childInformation);

    /**
     * Returns null when no row matches.
     */
    @Query("SELECT * FROM ChildInformation WHERE ChildId = :childId")
    public ChildInformation get(final String childId);
}
