package com.evtalio.reader.source

/** Suspending step of the single-shot download; it does no work. */
internal val downloadOnceBytes: suspend () -> Unit = {}
