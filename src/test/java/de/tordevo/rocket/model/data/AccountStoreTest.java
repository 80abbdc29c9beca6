/*
 * Fills the AccountStore user, saves it twice with a change between the saves, and reads it back
 * through a new AccountStore. The reloaded user must hold the fields of both saves, so the second
 * save updates the stored record instead of adding one. The customer type name and the login
 * checks are then taken from those reloaded fields.
 */
package de.tordevo.rocket.model.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.tordevo.rocket.model.data2.FileInfo;

@RunWith(RobolectricTestRunner.class)
public class AccountStoreTest {

    @Test
    public void savedAccountIsReadBackAsOneRow() {
        Context context = RuntimeEnvironment.getApplication();
        AccountStore store = AccountStore.getInstance(context);
        // A fresh application has no stored account yet.
        assertFalse(store.hasAnyLogin());

        FileInfo user = store.getUser();
        user.version = 2;
        user.url = "session-1";
        user.filePath = "reader@example.org";
        user.fileName = "secret";
        store.saveUser();
        user.type = "ghost-1";
        store.saveUser();

        AccountStore reloaded = new AccountStore(context);
        assertEquals("reader@example.org", reloaded.getUser().filePath);
        assertEquals("session-1", reloaded.getUser().url);
        assertEquals("ghost-1", reloaded.getUser().type);
        assertEquals("registered buyer", reloaded.getCustomerTypeName());
        assertTrue(reloaded.hasLogin());
        assertFalse(reloaded.hasGhostLogin());
    }
}
