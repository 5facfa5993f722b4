// Stand-in infrastructure (not the app's code): starts every stand-in server of stubs/ for the start command: the
// account service (with its anime media hosts and the hosted address), the replacement manga website with a few
// titles, and a Komga-type personal library server over a folder of sample pages.
package com.evtalio.stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.nio.file.Files
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

class StandIns(val account: AccountService, val website: Website, val library: PersonalLibraryServer) {
    val apiBase: String get() = account.base

    companion object {
        /** The phone's network as a phone with internet reports it: validated (Robolectric's default network is not). */
        fun online(context: Context) {
            val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
            val capabilities = ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        }

        fun start(): StandIns {
            val account = AccountService().apply { start() }
            val website = Website().open()
            val titles = listOf(website.addTitle("solo-climber", 12), website.addTitle("moon-garden", 6, Website.Shape.PublicJson),
                website.addTitle("iron-tide", 8, Website.Shape.WordPress))
            HostTunnel.route(account.port, listOf("accounts.example", "aa.animeheaven.me", "ab.animeheaven.me",
                "seiryuu.vid-cdn.xyz", "stream.animeparadise.moe", "st2.dpopdrop89.store", "kurono.nl", "megap.shiora.top", "upload.wikimedia.org"))
            val folder = PersonalLibraryServer.sampleFolder(Files.createTempDirectory("personal-library").toFile())
            val library = PersonalLibraryServer(folder, "Komga", "stand-in-key", "reader", "stand-in-password").apply { start() }
            println("website titles: ${titles.joinToString { it.url }}")
            println("personal library (Komga): ${library.base}  user reader / stand-in-password, API key stand-in-key")
            return StandIns(account, website, library)
        }
    }
}
