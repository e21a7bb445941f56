/*
 * Checks that Robolectric starts FenixApp and that its modules are built: no stored accounts or
 * mentions, no current account, and notifications, api and syncStatus all present.
 */
package it.tallarel.android.fenix2

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FenixAppTest {

    @Test
    fun startBuildsTheModules() {
        assertTrue(RuntimeEnvironment.getApplication() is FenixApp)
        // The database opens on first use and every store reads from it.
        assertEquals(0, FenixApp.database.accountStore.getImmediate().size)
        // There is no StandIn.reset here, so the counts rely on the database being empty at start.
        assertEquals(0, FenixApp.database.mentions.totalCount())
        assertNull(FenixApp.settings.maybeCurrentAccount())
        assertTrue(FenixApp.notifications != null && FenixApp.api != null && FenixApp.syncStatus != null)
    }
}
