/*
 * One anime source; its properties turn mode, id and adStatus into labels.
 */
package com.evtalio.reader

data class AnimeSource(
    val id: String,
    val name: String,
    val url: String,
    val host: String,
    val language: String,
    val adStatus: String,
    val mode: String,
    val message: String,
    val checkedAt: Long,
    val evidenceUrls: List<String>,
    val rank: Int?
) {
    /**
     * Requires native_player mode and either id animeheaven or an id in
     * AdditionalAnimePolicy.providers.
     */
    val nativePlayer get() = mode == "native_player" && (id == "animeheaven" || id in AdditionalAnimePolicy.providers)
    val accessLabel get() = if (nativePlayer) "EvtaLio player" else "Not enabled"
    /**
     * Any adStatus other than detected or reported shows as unverified.
     */
    val adsLabel get() = when (adStatus) {
        "detected" -> "Ads present"
        "reported" -> "Ads reported"
        else -> "Ads unverified"
    }
}
