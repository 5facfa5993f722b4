/*
 * Enumerates three source modes: native, experimental and official reader.
 */
package com.evtalio.reader

enum class SourceMode { NATIVE, EXPERIMENTAL, OFFICIAL_READER }
