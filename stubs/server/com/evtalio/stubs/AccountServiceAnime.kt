// Stand-in (not the app's code) for the anime paths of the EvtaLio account service: the anime source directory,
// the free-classics catalog and its watchlist, AnimeHeaven and the four connectors (AnimeParadise, AniZone, Anistream,
// Kurono: search, title with episodes, stream resolution (AnimeHeaven with a backup), English WebVTT captions, Anistream
// hardsub), progress tokens, the anime library (watchlist, shelves, watched episodes, history) and connector health.
// Catalogs are small and fixed; everything per account is kept in Account.data. The media hosts the streams name
// (xx.animeheaven.me, the connectors' HLS hosts, Kurono's stream proxy, upload.wikimedia.org; stubs/hosts.txt) get a
// tiny generated video from this server when HostTunnel points at it.
package com.evtalio.stubs

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

private class AnimeTitle(val id: String, val title: String, val description: String, val episodes: List<Pair<String, String>>)

private class AnimeProvider(val id: String, val name: String, val titles: List<AnimeTitle>) {
    fun sourceUrl(titleId: String) = when (id) {
        "animeheaven" -> "https://animeheaven.me/anime.php?$titleId"
        "animeparadise" -> "https://www.animeparadise.moe/anime/$titleId"
        "anistream" -> "https://anistream.one/anime/$titleId"
        "kurono" -> "https://kurono.nl/series/$titleId"
        else -> "https://anizone.to/anime/$titleId"
    }
}

/** One account's anime rows. */
private class AnimeState {
    val library = LinkedHashMap<String, JSONObject>()
    val playbacks = HashMap<String, Playback>()
    /** provider:title → the token of the newest resolve; older tokens report as stale. */
    val currentToken = HashMap<String, String>()
    val classicsSaved = HashSet<String>()
    val checked = HashMap<String, Long>()
}

private class Playback(val provider: String, val titleId: String, val episodeId: String, val label: String, val expiresAt: Long) {
    var sequence = 0
}

private val random = SecureRandom()
private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/** An AnimeHeaven title: its episode ids are 32 hex characters. */
private fun heaven(id: String, title: String, description: String, labels: List<String>) =
    AnimeTitle(id, title, description, labels.map { md5("$id:$it") to it })

private val animeHeaven = AnimeProvider("animeheaven", "AnimeHeaven", listOf(
    heaven("kD3q8Z", "Starlight Courier", "A courier crosses a city of floating islands.",
        (1..3).map { "Season 1 Episode $it" } + (1..2).map { "Season 2 Episode $it" }),
    heaven("Pm52Xa", "Harbor Lights", "Lighthouse keepers guard a stormy coast.", (1..3).map { "Episode $it" }),
    heaven("Wn7Rt4", "Clockwork Garden", "A gardener repairs mechanical flowers.", listOf("Episode 1")),
))

private val aniZone = AnimeProvider("anizone", "AniZone", listOf(
    AnimeTitle("qk4m2zta", "Paper Lantern Festival", "Friends prepare the summer festival.", (1..4).map { "$it" to "Episode $it" }),
    AnimeTitle("r8vn3wle", "Northern Rail", "A night train crosses the snowfields.", (1..2).map { "$it" to "Episode $it" }),
))

// AnimeParadise episodes are UUIDs, Anistream's numbers, Kurono's the title id and the number.
private val animeParadise = AnimeProvider("animeparadise", "AnimeParadise", listOf(
    AnimeTitle("moonlit-archive", "Moonlit Archive", "A librarian catalogues books that rewrite themselves.",
        (1..3).map { "${UUID.nameUUIDFromBytes("moonlit-archive/$it".toByteArray())}" to "Episode $it" }),
    AnimeTitle("tidal-clockmaker", "Tidal Clockmaker", "A clockmaker times the tides of an island.",
        (1..2).map { "${UUID.nameUUIDFromBytes("tidal-clockmaker/$it".toByteArray())}" to "Episode $it" }),
))

private val aniStream = AnimeProvider("anistream", "Anistream", listOf(
    AnimeTitle("ember-knight", "Ember Knight", "A knight keeps the last forge burning.", (1..3).map { "$it" to "Episode $it" }),
    AnimeTitle("sky-orchard", "Sky Orchard", "Farmers tend an orchard above the clouds.", (1..2).map { "$it" to "Episode $it" }),
))

private val kurono = AnimeProvider("kurono", "Kurono", listOf(
    AnimeTitle("velvet-compass", "Velvet Compass", "A compass that points to lost things.", (1..2).map { "velvet-compass-$it" to "Episode $it" }),
    AnimeTitle("silent-comet", "Silent Comet", "Two astronomers chase a comet that makes no light.", (1..3).map { "silent-comet-$it" to "Episode $it" }),
))

private fun provider(id: String): AnimeProvider? =
    listOf(animeHeaven, animeParadise, aniZone, aniStream, kurono).firstOrNull { it.id == id }

private val AccountService.Account.anime: AnimeState get() = data.getOrPut("anime") { AnimeState() } as AnimeState

private fun envelope(account: AccountService.Account, scope: String) =
    JSONObject().put("ownerId", account.id).put("schemaVersion", 1).put("scope", scope)

private fun coded(status: Int, message: String, code: String) = json(status, JSONObject().put("error", message).put("code", code))

/** The library row of a title, made on first use (no history, plan to watch). */
private fun AnimeState.entry(provider: AnimeProvider, title: AnimeTitle, create: Boolean): JSONObject? =
    library["${provider.id}:${title.id}"] ?: if (!create) null else JSONObject()
        .put("providerId", provider.id).put("provider", provider.name).put("titleId", title.id).put("title", title.title)
        .put("sourceUrl", provider.sourceUrl(title.id)).put("bookmarked", false)
        .put("lastEpisodeId", JSONObject.NULL).put("lastEpisodeLabel", JSONObject.NULL).put("watchedAt", JSONObject.NULL)
        .put("positionMs", 0).put("durationMs", 0).put("updatedAt", System.currentTimeMillis()).put("revision", 1)
        .put("shelf", "plan_to_watch").put("watchedEpisodeIds", JSONArray())
        .also { library["${provider.id}:${title.id}"] = it }

private fun JSONObject.touch(): JSONObject = put("updatedAt", System.currentTimeMillis()).put("revision", getInt("revision") + 1)

fun AccountService.installAnimeRoutes() {
    installAnimeCatalogRoutes()
    installAnimeLibraryRoutes()
    installAnimeMedia()
}

private fun AccountService.installAnimeCatalogRoutes() {
    authed("GET", "/anime/sources") { _, account ->
        val reviewed = listOf(
            listOf("animeheaven", "AnimeHeaven", "https://animeheaven.me/", "native_player", "detected"),
            listOf("animeparadise", "AnimeParadise", "https://www.animeparadise.moe/", "native_player", "reported"),
            listOf("anizone", "AniZone", "https://anizone.to/", "native_player", "unverified"),
            listOf("anistream", "Anistream", "https://anistream.one/", "native_player", "detected"),
            listOf("kurono", "Kurono", "https://kurono.nl/", "native_player", "unverified"),
            listOf("animepahe", "AnimePahe", "https://animepahe.pw/", "website_only", "detected"),
            listOf("senshi", "Senshi", "https://senshi.to/", "needs_browser_check", "unverified"),
        )
        json(body = envelope(account, "anime_source_directory").put("streamingOnly", true).put("sources", JSONArray(reviewed.mapIndexed { rank, (id, name, url, mode, ads) ->
            JSONObject().put("id", id).put("name", name).put("url", url).put("host", java.net.URI(url).host)
                .put("kind", "unofficial").put("freeStatus", "provider_claim").put("adStatus", ads).put("mode", mode)
                .put("checkedAt", 1_760_000_000_000L).put("evidenceUrls", JSONArray().put(url.removeSuffix("/") + "/").put("https://everythingmoe.com/s/anime"))
                .put("rank", rank + 1).put("rankProvider", "EverythingMoe").put("language", "English")
                .put("message", if (mode == "native_player") "Plays in the EvtaLio player." else "Website only.")
        })))
    }
    authed("GET", "/anime/classics") { _, account ->
        json(body = envelope(account, "free_anime_classics").put("streamingOnly", true)
            .put("catalogNote", "Reviewed historic Japanese animation on Wikimedia Commons.")
            .put("items", JSONArray(classics.map { JSONObject(it.toString()).put("bookmarked", it.getString("id") in account.anime.classicsSaved) })))
    }
    authed("PUT", "/anime/classics/{id}/bookmark") { request, account ->
        val id = request.params.getValue("id")
        if (classics.none { it.getString("id") == id }) return@authed error(404, "That classic is not in the catalog.")
        val saved = request.json.opt("bookmarked") as? Boolean ?: return@authed error(400, "Say whether to save the classic.")
        if (saved) account.anime.classicsSaved += id else account.anime.classicsSaved -= id
        json(body = JSONObject().put("ownerId", account.id).put("id", id).put("bookmarked", saved))
    }

    // AnimeHeaven, then the connectors (the relay path must come before {provider}).
    authed("GET", "/anime/animeheaven/search") { request, account -> search(account, animeHeaven, request.query["q"].orEmpty()) }
    authed("GET", "/anime/animeheaven/titles/{id}") { request, account -> title(account, animeHeaven, request.params.getValue("id")) }
    authed("POST", "/anime/animeheaven/titles/{id}/episodes/{episode}/resolve") { request, account ->
        resolve(account, animeHeaven, request.params.getValue("id"), request.params.getValue("episode"))
    }
    authed("GET", "/anime/connectors/playback.m3u8") { _, _ -> coded(404, "No relay ticket is open.", "anime_connector_relay") }
    authed("GET", "/anime/connectors/{provider}") { request, account ->
        val provider = provider(request.params.getValue("provider"))?.takeIf { it.id != "animeheaven" }
            ?: return@authed coded(404, "Unknown anime source.", "additional_anime_provider")
        search(account, provider, request.query["q"].orEmpty())
    }
    authed("GET", "/anime/connectors/{provider}/titles/{id}") { request, account ->
        val provider = provider(request.params.getValue("provider"))?.takeIf { it.id != "animeheaven" }
            ?: return@authed coded(404, "Unknown anime source.", "additional_anime_provider")
        title(account, provider, request.params.getValue("id"))
    }
    authed("POST", "/anime/connectors/{provider}/titles/{id}/episodes/{episode}/resolve") { request, account ->
        val provider = provider(request.params.getValue("provider"))?.takeIf { it.id != "animeheaven" }
            ?: return@authed coded(404, "Unknown anime source.", "additional_anime_provider")
        resolve(account, provider, request.params.getValue("id"), request.params.getValue("episode"))
    }
}

private fun providerEnvelope(account: AccountService.Account, provider: AnimeProvider, scope: String): JSONObject =
    if (provider.id == "animeheaven") envelope(account, "animeheaven_$scope").put("provider", "AnimeHeaven").put("streamingOnly", true)
    else envelope(account, "additional_anime_$scope").put("providerId", provider.id).put("provider", provider.name).put("streamingOnly", true)

private fun item(provider: AnimeProvider, title: AnimeTitle) =
    JSONObject().put("id", title.id).put("title", title.title).put("sourceUrl", provider.sourceUrl(title.id))

private fun search(account: AccountService.Account, provider: AnimeProvider, query: String): StubResponse {
    val words = query.lowercase().split(' ').filter(String::isNotBlank)
    val found = provider.titles.filter { title -> words.all { it in title.title.lowercase() } }
    return json(body = providerEnvelope(account, provider, "catalog").put("query", query.take(100))
        .put("items", JSONArray(found.map { item(provider, it) })))
}

private fun title(account: AccountService.Account, provider: AnimeProvider, id: String): StubResponse {
    val title = provider.titles.firstOrNull { it.id == id } ?: return coded(404, "That title is unavailable.", "${codePrefix(provider)}_title")
    return json(body = providerEnvelope(account, provider, "title")
        .put("item", item(provider, title).put("description", title.description))
        .put("episodes", JSONArray(title.episodes.mapIndexed { index, (episodeId, label) ->
            JSONObject().put("id", episodeId).put("label", label).put("number", index + 1)
        }))
        .put("library", account.anime.entry(provider, title, create = false) ?: JSONObject.NULL))
}

private fun codePrefix(provider: AnimeProvider) = if (provider.id == "animeheaven") "animeheaven" else "additional_anime"

private fun resolve(account: AccountService.Account, provider: AnimeProvider, id: String, episodeId: String): StubResponse {
    val title = provider.titles.firstOrNull { it.id == id }
    val episode = title?.episodes?.firstOrNull { it.first == episodeId }
        ?: return coded(404, "That episode is unavailable.", "${codePrefix(provider)}_episode")
    val state = account.anime
    val entry = state.entry(provider, title, create = true)!!
    val now = System.currentTimeMillis()
    val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(72).also(random::nextBytes))
    state.playbacks[token] = Playback(provider.id, id, episodeId, episode.second, now + 2 * 3_600_000L)
    state.currentToken["${provider.id}:$id"] = token
    state.checked["${provider.id}:$id"] = now
    val resume = if (entry.optString("lastEpisodeId") == episodeId && entry.getLong("positionMs") < entry.getLong("durationMs")) entry.getLong("positionMs") else 0L
    val body = providerEnvelope(account, provider, "stream").put("titleId", id).put("episodeId", episodeId)
        .put("sourceUrl", provider.sourceUrl(id)).put("resolvedAt", now).put("title", title.title).put("episodeLabel", episode.second)
        .put("library", entry).put("progressToken", token).put("progressExpiresAt", now + 2 * 3_600_000L).put("resumePositionMs", resume)
    if (provider.id == "animeheaven") {
        val primary = JSONObject().put("url", "https://aa.animeheaven.me/video.mp4?$episodeId&${hex(16)}").put("mime", "video/mp4")
        val backup = JSONObject().put("url", "https://ab.animeheaven.me/video.mp4?$episodeId&${hex(16)}").put("mime", "video/mp4")
        body.put("stream", primary).put("streams", JSONArray().put(primary).put(backup))
    } else {
        body.put("stream", JSONObject().put("url", connectorStream(provider.id, id, episodeId)).put("mime", "application/vnd.apple.mpegurl"))
        // Anistream's video carries its English subtitles in the picture (hardsub); the others send a WebVTT track.
        if (provider.id == "anistream") body.put("subtitleMode", "hardsub").put("subtitles", JSONArray())
        else body.put("subtitleMode", "softsub")
            .put("subtitles", JSONArray().put(JSONObject().put("id", "en-$episodeId").put("label", "English").put("language", "en")
                .put("mime", "text/vtt").put("vtt", captions(title.title, episode.second))))
    }
    return json(body = body)
}

/** A connector's HLS stream on its media host; Kurono's goes through its stream proxy to AniZone's or MegaPlay's host. */
private fun connectorStream(provider: String, titleId: String, episodeId: String): String {
    val media = UUID.nameUUIDFromBytes("$titleId/$episodeId".toByteArray())
    return when (provider) {
        "animeparadise" -> "https://stream.animeparadise.moe/master.m3u8?id=$media"
        "anistream" -> "https://st2.dpopdrop89.store/$media/master.m3u8"
        "kurono" -> {
            val (upstream, ref) = if (titleId == "silent-comet") "https://megap.shiora.top/${md5(titleId)}/${md5(episodeId)}/master.m3u8" to "https://megaplay.buzz/"
                else "https://seiryuu.vid-cdn.xyz/$media/master.m3u8" to "https://anizone.to/"
            "https://kurono.nl/api/anime-stream?" + listOf("proxy" to upstream, "ref" to ref, "titleId" to titleId, "episodeId" to episodeId)
                .joinToString("&") { (key, value) -> "$key=${java.net.URLEncoder.encode(value, "UTF-8")}" }
        }
        else -> "https://seiryuu.vid-cdn.xyz/$media/master.m3u8"
    }
}

/** English captions for an episode, as a provider's WebVTT track. */
private fun captions(title: String, episode: String) = """WEBVTT

1
00:00:01.000 --> 00:00:03.500
Previously on $title…

2
00:00:04.000 --> 00:00:06.000
$episode begins.

"""

private fun AccountService.installAnimeLibraryRoutes() {
    for (prefix in listOf("/anime/animeheaven", "/anime/connectors/{provider}")) {
        authed("POST", "$prefix/titles/{id}/episodes/{episode}/progress") { request, account ->
            val provider = provider(request.params["provider"] ?: "animeheaven") ?: return@authed coded(404, "Unknown anime source.", "additional_anime_provider")
            val state = account.anime
            val body = request.json
            val playback = state.playbacks[body.optString("progressToken")]
            val title = provider.titles.firstOrNull { it.id == request.params["id"] }
            if (playback == null || title == null || playback.provider != provider.id || playback.titleId != title.id ||
                playback.episodeId != request.params["episode"]) return@authed coded(403, "This progress token is not for that episode.", "${codePrefix(provider)}_progress")
            if (playback.expiresAt <= System.currentTimeMillis()) return@authed coded(410, "The progress token expired.", "${codePrefix(provider)}_progress_expired")
            val entry = state.entry(provider, title, create = true)!!
            val sequence = body.optInt("sequence")
            val duration = body.optLong("durationMs").coerceIn(0L, 43_200_000L)
            val position = body.optLong("positionMs").coerceIn(0L, if (duration > 0) duration else 43_200_000L)
            // A newer resolve of the title, or an older report of this playback, is stale: nothing is written.
            val stale = state.currentToken["${provider.id}:${title.id}"] != body.optString("progressToken") || sequence <= playback.sequence
            if (!stale) {
                playback.sequence = sequence
                entry.put("lastEpisodeId", playback.episodeId).put("lastEpisodeLabel", playback.label)
                    .put("watchedAt", System.currentTimeMillis()).put("positionMs", position).put("durationMs", duration).touch()
                if (duration > 0 && position >= duration - 5_000) watched(entry, playback.episodeId, true)
            }
            json(body = envelope(account, "anime_progress").put("accepted", !stale).put("stale", stale).put("item", entry))
        }
    }
    authed("POST", "/anime/animeheaven/titles/{id}/bookmark") { request, account -> bookmark(account, animeHeaven, request.params.getValue("id"), true) }
    authed("DELETE", "/anime/animeheaven/titles/{id}/bookmark") { request, account -> bookmark(account, animeHeaven, request.params.getValue("id"), false) }
    authed("PUT", "/anime/connectors/{provider}/titles/{id}/bookmark") { request, account ->
        val provider = provider(request.params.getValue("provider")) ?: return@authed coded(404, "Unknown anime source.", "additional_anime_provider")
        val saved = request.json.opt("bookmarked") as? Boolean ?: return@authed error(400, "Say whether to save the title.")
        bookmark(account, provider, request.params.getValue("id"), saved)
    }
    authed("GET", "/anime/library") { _, account ->
        val rows = account.anime.library.values
        json(body = envelope(account, "anime_library")
            .put("items", JSONArray(rows.filter { it.getBoolean("bookmarked") }.sortedByDescending { it.getLong("updatedAt") }.take(500)))
            .put("history", JSONArray(rows.filter { !it.isNull("watchedAt") }.sortedByDescending { it.getLong("watchedAt") }.take(100))))
    }
    authed("GET", "/anime/library/{provider}/{id}/state") { request, account ->
        json(body = envelope(account, "anime_library_entry")
            .put("item", account.anime.library["${request.params["provider"]}:${request.params["id"]}"] ?: JSONObject.NULL))
    }
    authed("PUT", "/anime/library/{provider}/{id}/preferences") { request, account ->
        val entry = account.anime.library["${request.params["provider"]}:${request.params["id"]}"]
            ?: return@authed error(404, "That title is not in your anime library.")
        val body = request.json
        if (body.optInt("revision", -1) != entry.getInt("revision")) return@authed json(409, JSONObject()
            .put("error", "The title changed on another device. Refresh and try again.").put("code", "anime_library_revision"))
        val shelf = body.optString("shelf", "")
        if (shelf.isNotEmpty()) {
            if (shelf !in setOf("watching", "plan_to_watch", "on_hold", "completed")) return@authed error(400, "Unknown shelf.")
            entry.put("shelf", shelf)
        }
        if (body.has("episodeId")) {
            val provider = provider(entry.getString("providerId"))!!
            val episodes = provider.titles.first { it.id == entry.getString("titleId") }.episodes.map { it.first }
            if (body.getString("episodeId") !in episodes) return@authed error(400, "That episode is not part of the title.")
            watched(entry, body.getString("episodeId"), body.getBoolean("watched"))
        }
        json(body = envelope(account, "anime_library_entry").put("item", entry.touch()))
    }
    authed("GET", "/anime/connector-status") { _, account ->
        val state = account.anime
        json(body = envelope(account, "anime_connector_status").put("libraryOnly", true).put("items", JSONArray(
            state.library.values.filter { it.getBoolean("bookmarked") }.map { entry ->
                val checked = state.checked["${entry.getString("providerId")}:${entry.getString("titleId")}"]
                fun phase(done: String, message: String) = if (checked == null) JSONObject().put("status", "not_checked")
                    .put("message", "Not checked yet. Saved titles are checked every 6 hours.").put("checkedAt", JSONObject.NULL)
                    else JSONObject().put("status", done).put("message", message).put("checkedAt", checked)
                JSONObject().put("providerId", entry.getString("providerId")).put("provider", entry.getString("provider"))
                    .put("titleId", entry.getString("titleId")).put("title", entry.getString("title"))
                    .put("details", phase("working", "Episode details load."))
                    .put("subtitles", if (entry.getString("providerId") == "animeheaven") JSONObject().put("status", "not_checked")
                        .put("message", "This source has no separate subtitle track.").put("checkedAt", JSONObject.NULL)
                        else phase("ready", "English subtitles are available."))
                    .put("playback", phase("working", "A stream was resolved."))
            })))
    }
}

private fun watched(entry: JSONObject, episodeId: String, watched: Boolean) {
    val ids = (0 until entry.getJSONArray("watchedEpisodeIds").length()).map { entry.getJSONArray("watchedEpisodeIds").getString(it) }.toMutableSet()
    if (watched) ids += episodeId else ids -= episodeId
    entry.put("watchedEpisodeIds", JSONArray(ids.toList()))
}

private fun bookmark(account: AccountService.Account, provider: AnimeProvider, id: String, saved: Boolean): StubResponse {
    val title = provider.titles.firstOrNull { it.id == id } ?: return coded(404, "That title is unavailable.", "${codePrefix(provider)}_title")
    val entry = account.anime.entry(provider, title, create = true)!!.put("bookmarked", saved).touch()
    return json(body = envelope(account, "anime_library_entry").put("item", entry))
}

private val classics = listOf(
    JSONObject().put("id", "katsudo-shashin-1907").put("title", "Katsudō Shashin").put("originalTitle", "活動写真").put("year", 1907)
        .put("kind", "historical_fragment").put("creator", "Unknown artist")
        .put("description", "A boy in a sailor suit writes 活動写真 and salutes: an early fragment of Japanese animation.")
        .put("sourceUrl", "https://commons.wikimedia.org/wiki/File:Katsudou_Shashin.webm").put("thumbnailUrl", JSONObject.NULL)
        .put("durationSeconds", 3.0)
        .put("rights", JSONObject().put("label", "Public domain").put("licenseUrl", "https://creativecommons.org/publicdomain/mark/1.0/")
            .put("attribution", "Unknown artist, public domain (Wikimedia Commons)."))
        .put("stream", JSONObject().put("url", "https://upload.wikimedia.org/wikipedia/commons/a/a1/Katsudou_Shashin.webm").put("mime", "video/webm")),
    JSONObject().put("id", "namakura-gatana-1917").put("title", "Namakura Gatana").put("originalTitle", "なまくら刀").put("year", 1917)
        .put("kind", "short_film").put("creator", "Jun'ichi Kōuchi")
        .put("description", "A samurai buys a blunt sword and fails to use it.")
        .put("sourceUrl", "https://commons.wikimedia.org/wiki/File:Namakura_Gatana_(1917).webm")
        .put("thumbnailUrl", "https://upload.wikimedia.org/wikipedia/commons/b/b2/Namakura_Gatana_(1917).jpg")
        .put("durationSeconds", 120.0)
        .put("rights", JSONObject().put("label", "Public domain; music CC BY 3.0").put("licenseUrl", "https://creativecommons.org/licenses/by/3.0/")
            .put("attribution", "Film by Jun'ichi Kōuchi (public domain); later music track under CC BY 3.0."))
        .put("stream", JSONObject().put("url", "https://upload.wikimedia.org/wikipedia/commons/b/b2/Namakura_Gatana_(1917).webm").put("mime", "video/webm")),
)

/** The video the players fetch from the media hosts: tiny generated files in each container, whose headers (MP4, WebM)
 *  or playlists (HLS) give a duration and picture size, with no decodable pictures. */
private fun AccountService.installAnimeMedia() {
    route("GET", "/video.mp4") { request ->
        if (!request.host.endsWith(".animeheaven.me")) error(404, "Not found")
        // A 24-minute 1280×720 movie header (mvhd: timescale 1000; tkhd: 16.16 width and height), no samples.
        else bytes(box("ftyp", "isom".toByteArray() + ByteArray(4) + "isommp41".toByteArray()) +
            box("moov", box("mvhd", ByteArray(12) + int(1000) + int(1_440_000) + ByteArray(80)) +
                box("trak", box("tkhd", ByteArray(76) + int(1280 shl 16) + int(720 shl 16)))), "video/mp4")
    }
    fun master(index: String) =
        text("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=1280x720\n$index\n", "application/vnd.apple.mpegurl")
    route("GET", "/{id}/master.m3u8") { _ -> master("index.m3u8") }
    route("GET", "/{id}/{part}/master.m3u8") { _ -> master("index.m3u8") }
    route("GET", "/master.m3u8") { request -> master("${request.query["id"] ?: return@route error(404, "Not found")}/index.m3u8") }
    for (path in listOf("/{id}/index.m3u8", "/{id}/{part}/index.m3u8")) route("GET", path) { _ ->
        text("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n" + (0 until 12).joinToString("") { "#EXTINF:10.0,\nseg$it.ts\n" } +
            "#EXT-X-ENDLIST\n", "application/vnd.apple.mpegurl")
    }
    for (path in listOf("/{id}/{segment}.ts", "/{id}/{part}/{segment}.ts")) route("GET", path) { _ ->
        // MPEG-TS null packets (sync byte 0x47, PID 0x1FFF).
        bytes(ByteArray(188 * 4) { i -> when (i % 188) { 0 -> 0x47; 1 -> 0x1F; 2 -> 0xFF.toByte(); 3 -> 0x10; else -> 0xFF.toByte() } }, "video/mp2t")
    }
    // Kurono's stream proxy: fetches the upstream playlist with the referrer its host expects, segments made absolute.
    route("GET", "/api/anime-stream") { request ->
        val upstream = java.net.URI(request.query["proxy"] ?: return@route error(400, "Name the stream to proxy."))
        val referrers = mapOf("seiryuu.vid-cdn.xyz" to "https://anizone.to/", "megap.shiora.top" to "https://megaplay.buzz/")
        if (referrers[upstream.host] != request.query["ref"]) return@route error(403, "That stream is not proxied.")
        val lines = upstream.toURL().openConnection().apply { setRequestProperty("Referer", request.query["ref"]) }
            .getInputStream().bufferedReader().use { it.readLines() }
        text(lines.joinToString("\n", postfix = "\n") { if (it.isBlank() || it.startsWith("#")) it else upstream.resolve(it).toString() },
            "application/vnd.apple.mpegurl")
    }
    // Unlike upload.wikimedia.org, which serves the whole film at these paths, this route answers
    // with a generated header and no playable pictures, and only when the path matches the end of
    // a catalog stream URL.
    route("GET", "/wikipedia/commons/**") { request ->
        val classic = classics.firstOrNull { it.getJSONObject("stream").getString("url").endsWith(request.path) } ?: return@route error(404, "Not found")
        // An EBML header naming the webm doc type, then a Segment whose Info gives the catalog's duration (TimecodeScale
        // 1 ms, Duration a float) and whose one video track is 640×480; no clusters.
        bytes(ebml(0x1A45DFA3, ebml(0x4282, "webm".toByteArray())) + ebml(0x18538067,
            ebml(0x1549A966, ebml(0x2AD7B1, int(1_000_000)) + ebml(0x4489, int((classic.getDouble("durationSeconds") * 1000).toFloat().toRawBits()))) +
                ebml(0x1654AE6B, ebml(0xAE, ebml(0xE0, ebml(0xB0, int(640)) + ebml(0xBA, int(480)))))), "video/webm")
    }
}

private fun int(value: Int) = byteArrayOf((value ushr 24).toByte(), (value ushr 16).toByte(), (value ushr 8).toByte(), value.toByte())

// An EBML element: its ID, its size as an 8-byte variable-length integer (marker 0x01), its payload.
private fun ebml(id: Int, payload: ByteArray) = int(id).dropWhile { it == 0.toByte() }.toByteArray() + byteArrayOf(1, 0, 0, 0) + int(payload.size) + payload

private fun box(type: String, payload: ByteArray): ByteArray {
    return int(8 + payload.size) + type.toByteArray() + payload
}
