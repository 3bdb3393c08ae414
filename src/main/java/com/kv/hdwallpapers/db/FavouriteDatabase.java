package com.kv.hdwallpapers.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = {Favourite.class}, version = 1, exportSchema = false)
public abstract class FavouriteDatabase extends RoomDatabase {
    private static FavouriteDatabase instance;

    public abstract FavouriteDao favouriteDao();

    /**
     * Main-thread queries are allowed because the picture screen asks isExist while it draws its
     * favourite button.
     */
    public static synchronized FavouriteDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), FavouriteDatabase.class, "favourites.db")
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }
}
