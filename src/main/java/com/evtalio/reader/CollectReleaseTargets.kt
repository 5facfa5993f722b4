/*
 * Builds release-check targets as id, URL and host key from library entries.
 */
package com.evtalio.reader

import com.evtalio.reader.source.SourceParser
import java.net.URI
import java.util.Locale

internal fun collectReleaseTargets(entries:List<LibraryEntry>):List<Triple<String,String,String>>{

            // Personal entries key on their URI host with a personal: prefix; others are dropped
            // when safeUrl gives null and otherwise key on its lowercased host.
            return entries.filter{it.manga.source!="Bundled sample"&&SourceCatalog.nativeAllowed(it.manga.url)}.mapNotNull{entry->

                if(entry.manga.url.startsWith("evtalio-personal:")) Triple(entry.manga.id,entry.manga.url,"personal:${URI(entry.manga.url).host}") else SourceParser.safeUrl(entry.manga.url,entry.manga.url)?.let { validatedUrl -> Triple(entry.manga.id,validatedUrl,URI(validatedUrl).host.lowercase(Locale.ROOT)) }

            }

        }
