/*
 * Checks release endpoint normalisation: the host is lowercased and a trailing slash dropped, so
 * both spellings give one endpoint. Only a /v1 base yields an endpoint; a /v2 base gives null.
 */
package com.evtalio.reader

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppReleasePolicyTest {
    @Test
    fun releaseEndpointKeepsTheV1RuleAndDropsTrailingSlashes() {
        assertEquals("https://accounts.example/v1", AppReleasePolicy.endpoint("https://Accounts.example/v1/"))
        assertEquals(AppReleasePolicy.endpoint("https://accounts.example/v1"), AppReleasePolicy.endpoint("https://accounts.example/v1/"))
        assertNull(AppReleasePolicy.endpoint("https://accounts.example/v2"))
    }
}
