/*
 * Exercises the app against the stub server in two ways. A first run through the UI checks that
 * the app's local tables match the server's store. Direct ApiClient calls use a Reply listener
 * that records whichever callback arrives, and device.settle(0) runs queued work so the reply has
 * landed before it is read. The direct checks cover error bodies, the session carried after
 * sign-in and dropped when cleared, and replies that are fresh on every request along with the
 * recorded server time.
 */
package com.lanreza.kaman_reincarnated.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanreza.kaman_reincarnated.core.request.ResponseListener;
import com.lanreza.kaman_reincarnated.core.util.Hashing;
import com.lanreza.kaman_reincarnated.fragments.MainMenuFragment;
import com.lanreza.kaman_reincarnated.models.ModelAppVersion;
import com.lanreza.kaman_reincarnated.models.ModelBalance;
import com.lanreza.kaman_reincarnated.models.ModelError;
import com.lanreza.kaman_reincarnated.models.ModelUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

import stub.console.Device;
import stub.server.DataStore;

/** The backend stand-in as the app meets it: the first run's syncs, and the transport rules through ApiClient. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.PHONE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BackendTest {

    /** What a request through ApiClient delivered: the object or the error. */
    static class Reply<T> implements ResponseListener<T> {
        /**
         * Both stay null until a callback runs; a test reads error to tell which path the reply
         * took.
         */
        T value;
        ModelError error;
        public void onResponseSuccess(T response) { value = response; }
        public void onResponseError(ModelError e) { error = e; }
    }

    /**
     * Takes the app's private database handle by reflection and counts a table's rows; the name is
     * joined into the SQL, and the callers pass fixed table names.
     */
    static int count(String table) {
        SQLiteDatabase db = ReflectionHelpers.getField(DatabaseManager.getInstance(), "database");
        try (Cursor c = db.rawQuery("SELECT count(*) FROM " + table, null)) {
            // count(*) returns one row, so moveToFirst lands on it.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void firstRunWithoutAccountReachesTheMenuWithServerCellsAndSyncedContent() {
        Device device = Device.start();
        device.scroll(true);
        device.tap("ادامه بدون ثبت نام");
        device.tap("ادامه");
        assertTrue(device.fragments().get(device.fragments().size() - 1) instanceof MainMenuFragment);
        device.scroll(true);
        assertTrue(device.screen().contains("درس های رایگان"));
        DataStore store = Device.server().store();
        // Every book, hierarchy node and news item in the store must have reached the local
        // tables; the local teachers table is expected to hold 2 rows.
        assertEquals(store.books.size(), count("books"));
        assertEquals(store.hierarchies.size(), count("hierarchy"));
        assertEquals(store.news.size(), count("news"));
        assertEquals(2, count("teachers"));
        device.close();
    }

    @Test
    public void errorBodiesReachTheErrorPathAndTheSessionTravelsInXAuth() throws Exception {
        Device device = Device.start();
        ApiClient api = ApiClient.getInstance();
        Reply<ModelBalance> balance = new Reply<>();
        // Before any sign-in the balance request is refused, and the server's error body arrives
        // on the error path with code 1012 and a message.
        api.fetch("/student/1/balance", ModelBalance.class, balance);
        device.settle(0);
        assertEquals(1012, balance.error.Wrapper.Code);
        assertFalse(balance.error.Wrapper.Message.isEmpty());

        HashMap<String, String> form = new HashMap<>();
        form.put("username", "09120000001");
        // Sends the SHA-1 of the password, the form in which the server stores it.
        form.put("password", Hashing.sha1("1234"));
        form.put("remember-me", "true");
        Reply<ModelUser> user = new Reply<>();
        api.get("/signin", form, ModelUser.class, user);
        device.settle(0);
        // A successful sign-in gives the client a session for later requests, so the same balance
        // call now succeeds with 220000.
        assertEquals(1, user.value.ID);
        balance = new Reply<>();
        api.fetch("/student/1/balance", ModelBalance.class, balance);
        device.settle(0);
        assertEquals(null, balance.error);
        assertEquals(220000, balance.value.Balance);

        // Clearing the session id makes the next request unauthenticated again, with the same 1012
        // error.
        api.sessionId = "";
        balance = new Reply<>();
        api.fetch("/student/1/balance", ModelBalance.class, balance);
        device.settle(0);
        assertEquals(1012, balance.error.Wrapper.Code);
        device.close();
    }

    @Test
    public void repliesAreNotCachedAndCarryTheServerDate() {
        Device device = Device.start();
        DataStore.AppVersion version = Device.server().store().appVersions.get(0);
        // Kept so finally can restore the shared store for later tests.
        int build = version.build;
        try {
            Reply<ModelAppVersion> first = new Reply<>(), second = new Reply<>();
            ApiClient.getInstance().fetch("/app/2/latest", ModelAppVersion.class, first);
            device.settle(0);
            // The build changes between two identical requests, so the second reply shows build +
            // 7 only if it was not served from a cache.
            synchronized (Device.server().store()) { version.build = build + 7; }
            ApiClient.getInstance().fetch("/app/2/latest", ModelAppVersion.class, second);
            device.settle(0);
            assertEquals(build, first.value.BuildCode);
            assertEquals(build + 7, second.value.BuildCode);
            // lastSyncTime must read like yyyy-MM-dd HH:mm:ss and not start with zeros, so it was
            // filled from the reply's date.
            assertTrue(ApiClient.getInstance().lastSyncTime.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")
                    && !ApiClient.getInstance().lastSyncTime.startsWith("0000"));
        } finally {
            version.build = build;
        }
        device.close();
    }
}
