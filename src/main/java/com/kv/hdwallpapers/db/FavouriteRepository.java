package com.kv.hdwallpapers.db;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The favourites: writes run off the main thread, and their binder is called on it afterwards
 * with null once the write is done.
 */
public class FavouriteRepository {
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor();
    private final FavouriteDao dao;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface RequestBinder {
        void bind(Favourite result);
    }

    public FavouriteRepository(Context context) {
        dao = FavouriteDatabase.getInstance(context).favouriteDao();
    }

    public LiveData<List<Favourite>> get() {
        return dao.getAll();
    }

    public void insert(Favourite favourite, RequestBinder binder) {
        WRITER.execute(() -> {
            dao.insert(favourite);
            mainHandler.post(() -> binder.bind(null));
        });
    }

    public void delete(int id, RequestBinder binder) {
        WRITER.execute(() -> {
            dao.delete(id);
            mainHandler.post(() -> binder.bind(null));
        });
    }

    /**
     * The stored favourite with that id, or null.
     */
    public Favourite isExist(int id) {
        return dao.find(id);
    }
}
