/*
 * Fetches release JSON from the personal client for personal URLs, otherwise from the engine.
 */
package com.evtalio.reader

import org.json.JSONObject

internal suspend fun MangaAppController.loadReleaseMetadata(url:String,owner:String):JSONObject=if(url.startsWith("evtalio-personal:"))personalClient.loadTitle(owner,url).toJson() else engine.loadReleaseCatalog(url)
