/*
 * Checks PersonalServerConfig validation and PersonalServerPolicy's base, reference and URL rules
 * with plain values and no server.
 */
package com.evtalio.reader

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PersonalServerPolicyTest {
    @Test
    fun serverIdsBasePathsAndReferencesFollowTheirPatterns() {
        val komga = PersonalServerConfig(name = "Home", type = "Komga", baseUrl = "https://books.example/komga/", username = "u", password = "p")
        // The default random UUID and the 32-hex id ConnectPersonalServerAction derives are both accepted.
        val saved = komga.validated().copy(id = stableId("Komga:https://books.example/komga").take(32)).validated()
        // validated removes the trailing slash from the base URL.
        assertEquals("https://books.example/komga", saved.baseUrl)
        // A JSON round trip gives back an equal config.
        assertEquals(saved, PersonalServerConfig.fromJson(saved.toJson()))
        // An id shaped like a relative path is rejected.
        assertTrue(runCatching { komga.copy(id = "../other").validated() }.isFailure)
        // An encoded slash followed by ".." in the base is rejected.
        assertTrue(runCatching { PersonalServerPolicy.normalizeBase("https://books.example/a%2F..") }.isFailure)

        // A reference splits into the server id and the item id after the given kind segment.
        assertEquals(saved.id to "book-1", PersonalServerPolicy.reference("evtalio-personal://${saved.id}/series/book-1", "series"))
        // The literal host "server" is neither accepted id form, so the reference is refused.
        assertTrue(runCatching { PersonalServerPolicy.reference("evtalio-personal://server/series/book-1", "series") }.isFailure)

        assertTrue(PersonalServerPolicy.authorizeUrl(saved.baseUrl, "https://books.example/komga/api/v1/series?page=1&size=20"))
        // The same path under the base is refused once its query carries an apikey parameter.
        assertFalse(PersonalServerPolicy.authorizeUrl(saved.baseUrl, "https://books.example/komga/api/v1/series?page=1&apikey=x"))
    }
}
