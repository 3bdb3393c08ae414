/*
 * Robolectric tests of small rules. They cover the extras that PictureActivity.start puts in its
 * intent, Utils' byte formatting and reward-time check, and a FavouriteRepository insert, find and
 * delete through Room with the binder called on the main looper.
 */
package com.kv.hdwallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.kv.hdwallpapers.activities.PictureActivity;
import com.kv.hdwallpapers.db.Favourite;
import com.kv.hdwallpapers.db.FavouriteRepository;
import com.kv.hdwallpapers.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PictureRulesTest {

    @Test
    public void thePictureScreenIsStartedWithTheFileNameOfTheTappedUrl() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Given a full URL, the ID extra keeps only the file name, w07.png, while the position is
        // passed through as 3.
        PictureActivity.start(from, "http://h/pages/ico_v/w07.png", "[]", 3);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals("w07.png", intent.getStringExtra(PictureActivity.ID));
        assertEquals(3, intent.getIntExtra(PictureActivity.CURRENT_POSITION, -1));
        // A bare name with no path passes through unchanged.
        PictureActivity.start(from, "w08.png", "[]", 0);
        assertEquals("w08.png", shadowOf(from).getNextStartedActivity()
                .getStringExtra(PictureActivity.ID));
    }

    @Test
    public void byteCountsReadInSiOrBinaryUnits() {
        assertEquals("999 B", Utils.humanReadableByteCount(999, true));
        // 1000 with si: exp = 1 and 1000 / 1000 = 1.0, giving "k".
        assertEquals("1.0 kB", Utils.humanReadableByteCount(1000, true));
        // The binary unit is 1024, so 1000 is still below it and stays in bytes.
        assertEquals("1000 B", Utils.humanReadableByteCount(1000, false));
        // 1536 / 1024 = 1.5, and the prefix is "K" plus "i".
        assertEquals("1.5 KiB", Utils.humanReadableByteCount(1536, false));
        assertEquals("2.5 MB", Utils.humanReadableByteCount(2500000, true));
        // A negative count is below the unit, so it is printed as plain bytes.
        assertEquals("-1 B", Utils.humanReadableByteCount(-1, true));
    }

    @Test
    public void aRewardTimeIsInForceOnlyWhileAhead() {
        // 0, meaning nothing is stored, counts as no reward.
        assertFalse(Utils.getTimeAgo(0));
        assertFalse(Utils.getTimeAgo(System.currentTimeMillis() - 1000));
        assertTrue(Utils.getTimeAgo(System.currentTimeMillis() + 60000));
    }

    @Test
    public void favouritesAreInsertedFoundAndDeletedOffTheMainThread() throws Exception {
        // Resets the database singleton so that this test gets a database of its own application.
        TestSupport.startDevice();
        FavouriteRepository repository = new FavouriteRepository(RuntimeEnvironment.getApplication());
        List<Favourite> bound = new ArrayList<>();
        // isExist queries on the test thread, which the database's main-thread setting allows.
        assertNull(repository.isExist(7));
        repository.insert(new Favourite(7, "sea", 1000L, "http://h/pages/pic_v/w07.png"), bound::add);
        // The insert runs on the writer thread and its binder is posted to the main looper, so
        // waitFor must pump the looper before bound gains an entry.
        TestSupport.waitFor("the insert", () -> bound.size() == 1);
        // The binder receives null, not the inserted favourite.
        assertNull(bound.get(0));
        Favourite found = repository.isExist(7);
        assertNotNull(found);
        assertEquals("http://h/pages/pic_v/w07.png", found.getUrl());
        assertEquals("sea", found.getTags());

        // The second binder call, which makes the size 2, marks the delete as done.
        repository.delete(7, bound::add);
        TestSupport.waitFor("the delete", () -> bound.size() == 2);
        assertNull(repository.isExist(7));
    }
}
