package com.quavilor.music;

import com.quavilor.music.database.PlaylistDao;
import com.quavilor.music.database.SongDao;
import com.quavilor.music.database.SongDatabaseHelper;
import com.quavilor.music.util.Toaster;

import java.lang.reflect.Field;

/** Test helper: the app's stores and Toaster are singletons; dropping them makes the next use open this test's. */
public class Stores {
    public static void reset() throws Exception {
        for (Class<?> c : new Class<?>[]{SongDao.class, PlaylistDao.class, SongDatabaseHelper.class, Toaster.class}) {
            // Each class needs a static field named exactly "instance"; renaming it makes reset
            // throw NoSuchFieldException.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }
}
