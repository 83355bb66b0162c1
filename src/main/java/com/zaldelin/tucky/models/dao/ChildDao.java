/*
 * Gives Room access to Child rows: inserts replace an existing key, and rows are updated, deleted,
 * fetched by id, or listed as live, deleted or not yet sent.
 */
package com.zaldelin.tucky.models.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import com.zaldelin.tucky.models.Child;

import java.util.List;

@Dao
public interface ChildDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void save(Child child);

    @Update
    public void update(Child child);

    @Delete
    public void delete(Child child);

    @Query("SELECT * FROM Child WHERE id = :id")
    public Child get(final String id);

    /**
     * Returns only children that have a matching ChildInformation row, filters on Deleted = 0, and
     * sorts by upper-cased first and last name joined by a space, so the order ignores case.
     */
    @Query("SELECT Child.* FROM Child JOIN ChildInformation ON Child.id == ChildInformation.ChildId " +
           "WHERE Deleted = 0 " +
           "ORDER BY (upper(FirstName) || ' ' || upper(LastName))")
    public List<Child> getAll();

    @Query("SELECT * FROM Child WHERE Deleted = 1")
    public List<Child> getDeleted();

    @Query("SELECT * FROM Child WHERE Sent = 0")
    public List<Child> getNotSent();

    @Query("DELETE FROM Child")
    public void deleteAll();
}
