// Stand-in infrastructure (not the app's code): starts every stand-in server of stubs/ for the start command: the
// account service (with its anime media hosts and the hosted address), the replacement manga website with a few
// titles, and a Komga-type personal library server over a folder of sample pages.
package com.evtalio.stubs

import java.nio.file.Files

class StandIns(val account: AccountService, val website: Website, val library: PersonalLibraryServer) {
    val apiBase: String get() = account.base

    companion object {
        fun start(): StandIns {
            val account = AccountService().apply { start() }
            val website = Website().open()
            val titles = listOf(website.addTitle("solo-climber", 12), website.addTitle("moon-garden", 6, Website.Shape.PublicJson),
                website.addTitle("iron-tide", 8, Website.Shape.WordPress))
            HostTunnel.route(account.port, listOf("accounts.example", "aa.animeheaven.me", "ab.animeheaven.me",
                "seiryuu.vid-cdn.xyz", "upload.wikimedia.org"))
            val folder = PersonalLibraryServer.sampleFolder(Files.createTempDirectory("personal-library").toFile())
            val library = PersonalLibraryServer(folder, "Komga", "stand-in-key", "reader", "stand-in-password").apply { start() }
            println("website titles: ${titles.joinToString { it.url }}")
            println("personal library (Komga): ${library.base}  user reader / stand-in-password, API key stand-in-key")
            return StandIns(account, website, library)
        }
    }
}
