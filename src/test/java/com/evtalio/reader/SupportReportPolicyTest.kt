/*
 * Checks SupportReportPolicy's endpoint and id rules and the redaction of report text and context
 * without any network.
 */
package com.evtalio.reader

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupportReportPolicyTest {
    @Test
    fun reportIdsEndpointAndRedactionFollowTheirRules() {
        val details = SupportReportContext(source = "MangaHub")
        // The endpoint loses its trailing slash, and the bearer token in the message is replaced
        // by "[redacted]".
        val report = SupportReportPolicy.create("user-1", "https://accounts.example/v1/", "help", "Bearer abc.def fails", details)
        assertEquals("https://accounts.example/v1", report.endpoint)
        assertEquals("Bearer [redacted] fails", report.message)
        // sanitized lowercases the source, and a source holding a control character becomes empty.
        assertEquals("mangahub", details.sanitized().source)
        assertEquals("", SupportReportContext(source = "a\u0000b").sanitized().source)

        // A supplied clientId of "report-1" is refused, so create fails.
        assertTrue(runCatching { SupportReportPolicy.create("user-1", "https://accounts.example/v1", "help", "Please help", details, clientId = "report-1") }.isFailure)
        // A /v2 base is not accepted as a support endpoint.
        assertTrue(runCatching { SupportReportPolicy.endpoint("https://accounts.example/v2") }.isFailure)
    }
}
