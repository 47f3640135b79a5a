/*
 * Checks how IdentityRepository loads from the evlarix shared preferences. Older flat keys move
 * into one active identity and are removed. A stored blob that is not valid JSON loads as no
 * active identity.
 */
package com.evlarix.android

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdentityRepositoryTest {
    private val prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences("evlarix", Context.MODE_PRIVATE)

    @Test
    fun legacyFlatKeysMigrateOnceIntoTheActiveIdentity() {
        prefs.edit().putString("userid", "alice").putString("handle", "Alice")
            .putString("publicKey", "PUB").putString("privateKey", "PRIV")
            .putString("contactUserids", "bob,,carol").apply()
        val repo = IdentityRepository(prefs)

        val migrated = repo.loadOrMigrate().active()!!
        assertEquals("alice", migrated.userid)
        assertEquals(setOf("bob", "carol"), migrated.contactUserids)
        // Because the flat key is removed, the second load reads the migrated identity instead of
        // migrating again.
        assertNull(prefs.getString("userid", null))
        assertEquals(migrated, repo.loadOrMigrate().active())
    }

    @Test
    fun corruptBlobLoadsAsNoIdentity() {
        prefs.edit().putString(IdentityRepository.KEY_IDENTITIES_V1, "{not json").apply()
        assertNull(IdentityRepository(prefs).loadOrMigrate().active())
    }
}
