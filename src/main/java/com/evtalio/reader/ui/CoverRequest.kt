package com.evtalio.reader.ui

import com.evtalio.reader.CoverImagePolicy

/**
 * Identifies a cover load by its source and target.
 */
data class CoverRequest(
    val source: CoverSource,
    val target: CoverImagePolicy.Target,
)
