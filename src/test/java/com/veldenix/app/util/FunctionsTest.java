/*
 * Checks the defaults and rules of Functions' stored settings in a fresh application. A fresh
 * install has an empty auth code and invitation hash, a last sync at the epoch even after null is
 * stored, no premium and sort 0, and md5 gives lowercase hex. The second test shows that workspace
 * premium needs the "team" package plus seats unless the user is premium, and that the sort is
 * kept per project.
 */
package com.veldenix.app.util;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FunctionsTest {

    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void freshInstallIsLoggedOutFreeAndStartsWithAFullSync() {
        assertEquals("", Functions.getAuthCode(context));
        assertEquals("", Functions.getLastInvitationHash(context));
        assertEquals(0, Functions.getLastSynchronized(context).getTime());
        // Storing null keeps the epoch, so the next sync is still a full one.
        Functions.setLastSynchronized(context, null);
        assertEquals(0, Functions.getLastSynchronized(context).getTime());
        assertFalse(Functions.getPremiumUser(context));
        assertFalse(Functions.getPremiumUser(context, 0));
        assertEquals(0, Functions.getTasksSort(context, 3));
        // The standard MD5 of "abc", as 32 lowercase hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Functions.md5("abc"));
    }

    @Test
    public void workspacePremiumNeedsAPaidPackageWithSeatsAndSortIsKeptPerProject() {
        Functions.setPremiumPackage(context, 7, "team");
        assertFalse(Functions.getPremiumUser(context, 7));
        Functions.setSeats(context, 7, 3);
        assertTrue(Functions.getPremiumUser(context, 7));
        Functions.setPremiumPackage(context, 8, "basic");
        Functions.setSeats(context, 8, 3);
        assertFalse(Functions.getPremiumUser(context, 8));
        assertFalse(Functions.getPremiumUser(context));
        Functions.setPremiumUser(context, true);
        // User-wide premium makes even workspace 8 premium, though its package alone is not
        // enough.
        assertTrue(Functions.getPremiumUser(context, 8));

        Functions.setTasksSort(context, 1, 4);
        assertEquals(4, Functions.getTasksSort(context, 1));
        assertEquals(0, Functions.getTasksSort(context, 2));
    }
}
