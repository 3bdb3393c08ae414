/*
 * Room queries on the favourites table: all rows newest first as LiveData, lookup and delete by
 * id, and an insert that replaces any row with the same id.
 */
package com.kv.hdwallpapers.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface FavouriteDao {
    @Query("SELECT * FROM favourites ORDER BY time DESC")
    LiveData<List<Favourite>> getAll();

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM favourites WHERE id = :id")
    Favourite find(int id);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Favourite favourite);

    @Query("DELETE FROM favourites WHERE id = :id")
    void delete(int id);
}
