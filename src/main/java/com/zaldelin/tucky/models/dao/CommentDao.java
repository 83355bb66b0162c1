package com.zaldelin.tucky.models.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.zaldelin.tucky.models.event.Comment;

import java.util.Date;
import java.util.List;

@Dao
public interface CommentDao {
    /**
     * REPLACE lets onSent save a stored comment again, and a comment fetched twice overwrite the
     * same row through the unique Date/ChildId/Type/Content index.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void save(Comment comment);

    /**
     * Both bounds included, oldest first.
     */
    @Query("SELECT * FROM Comment WHERE ChildId = :childId AND Date BETWEEN :startDate AND :endDate ORDER BY Date")
    public List<Comment> getAllBetween(String childId, Date startDate, Date endDate);

    @Query("SELECT * FROM Comment WHERE Sent = 0")
    public List<Comment> getNoSent();
}
