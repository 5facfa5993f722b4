// Stand-in (not the app's code) for a user's own personal library server, Komga-type or Kavita-type, answering the
// paths EvtaLio's PersonalLibraryClient calls (HTTPS on loopback through StubServer). It serves a folder:
// <folder>/<series name>/<chapter name>/<page images>, series and chapters in name order, pages in file-name order.
// Komga-type: /api/v1/series (pages of 'content'), /api/v1/series/{id}, /api/v1/series/{id}/books; Kavita-type:
// /api/v1/series, /api/Series/{id}, /api/Series/volumes?seriesId=; both: /api/v1/books/{id}/pages and
// /api/v1/books/{id}/pages/{number} (the image). Requests need the X-API-Key, or for Komga Basic username:password.
package com.evtalio.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class PersonalLibraryServer(
    private val folder: File,
    val kind: String,
    private val apiKey: String,
    private val username: String = "",
    private val password: String = "",
) : StubServer() {
    private class Chapter(val id: String, val name: String, val number: Int, val pages: List<File>)
    private class Series(val id: String, val name: String, val chapters: List<Chapter>)

    private val kavita = kind == "Kavita"
    private fun dirs(parent: File) = parent.listFiles { it: File -> it.isDirectory }.orEmpty().sortedBy { it.name }

    // Ids: Komga uses opaque letters and digits, Kavita counts from 1.
    private val series: List<Series> = run {
        var chapterCount = 0
        dirs(folder).mapIndexed { s, seriesDir ->
            Series(if (kavita) "${s + 1}" else "S%04d".format(s + 1), seriesDir.name, dirs(seriesDir).mapIndexed { c, chapterDir ->
                chapterCount += 1
                Chapter(if (kavita) "$chapterCount" else "B%04d".format(chapterCount), chapterDir.name, c + 1,
                    chapterDir.listFiles { it: File -> it.isFile }.orEmpty().sortedBy { it.name })
            })
        }
    }

    val base: String get() = "https://localhost:$port"

    init {
        get("/api/v1/series") { request ->
            val size = (request.query["size"]?.toIntOrNull() ?: 20).coerceIn(1, 500)
            val page = (request.query["page"]?.toIntOrNull() ?: 0).coerceAtLeast(0)
            val rows = series.drop(page * size).take(size).map {
                // Every series reports the status ONGOING; a real Komga gives each series the
                // status its metadata holds.
                JSONObject().put("id", if (kavita) it.id.toInt() else it.id).put("name", it.name)
                    .put("metadata", JSONObject().put("title", it.name).put("status", "ONGOING"))
            }
            json(body = JSONObject().put("content", JSONArray(rows)).put("number", page)
                .put("totalPages", (series.size + size - 1) / size).put("totalElements", series.size))
        }
        if (kavita) {
            get("/api/Series/volumes") { request ->
                val found = series.firstOrNull { it.id == request.query["seriesId"] } ?: return@get error(404, "No such series.")
                val chapters = found.chapters.map {
                    JSONObject().put("id", it.id.toInt()).put("minNumber", it.number).put("number", "${it.number}")
                        .put("sortOrder", it.number).put("titleName", it.name).put("range", "${it.number}").put("pages", it.pages.size)
                }
                // All chapters sit in one volume with id 1 and number 1 for every series, where a
                // real Kavita groups chapters into the series' own volumes.
                json(body = JSONArray().put(JSONObject().put("id", 1).put("number", 1).put("chapters", JSONArray(chapters))))
            }
            // After volumes, which the {id} pattern would also match.
            get("/api/Series/{id}") { request ->
                val found = series.firstOrNull { it.id == request.params["id"] } ?: return@get error(404, "No such series.")
                json(body = JSONObject().put("id", found.id.toInt()).put("name", found.name))
            }
        } else {
            get("/api/v1/series/{id}") { request ->
                val found = series.firstOrNull { it.id == request.params["id"] } ?: return@get error(404, "No such series.")
                json(body = JSONObject().put("id", found.id).put("name", found.name)
                    .put("metadata", JSONObject().put("title", found.name).put("summary", "")))
            }
            get("/api/v1/series/{id}/books") { request ->
                val found = series.firstOrNull { it.id == request.params["id"] } ?: return@get error(404, "No such series.")
                val size = (request.query["size"]?.toIntOrNull() ?: 20).coerceIn(1, 500)
                val page = (request.query["page"]?.toIntOrNull() ?: 0).coerceAtLeast(0)
                val books = found.chapters.drop(page * size).take(size).map {
                    JSONObject().put("id", it.id).put("name", it.name).put("number", it.number)
                        .put("media", JSONObject().put("status", "READY").put("mediaType", "application/zip").put("pagesCount", it.pages.size))
                        .put("metadata", JSONObject().put("title", it.name).put("number", "${it.number}").put("numberSort", it.number))
                }
                json(body = JSONObject().put("content", JSONArray(books)).put("number", page)
                    .put("totalPages", (found.chapters.size + size - 1) / size))
            }
        }
        get("/api/v1/books/{id}/pages") { request ->
            val chapter = chapter(request.params["id"]) ?: return@get error(404, "No such book.")
            json(body = JSONArray(chapter.pages.mapIndexed { index, file ->
                val image = ImageIO.read(file)
                JSONObject().put("number", index + 1).put("id", file.name).put("fileName", file.name)
                    .put("mediaType", "image/png").put("width", image.width).put("height", image.height)
            }))
        }
        get("/api/v1/books/{id}/pages/{number}") { request ->
            val chapter = chapter(request.params["id"]) ?: return@get error(404, "No such book.")
            val file = request.params["number"]?.toIntOrNull()?.let { chapter.pages.getOrNull(it - 1) } ?: return@get error(404, "No such page.")
            bytes(file.readBytes(), "image/png")
        }
    }

    private fun chapter(id: String?) = series.flatMap { it.chapters }.firstOrNull { it.id == id }

    private fun get(path: String, handler: (StubRequest) -> StubResponse) = route("GET", path) { request ->
        if (authorized(request)) handler(request) else error(401, "Unauthorized")
    }

    private fun authorized(request: StubRequest): Boolean {
        if (request.header("X-API-Key") == apiKey && apiKey.isNotEmpty()) return true
        val basic = request.header("Authorization")?.removePrefix("Basic ") ?: return false
        return !kavita && username.isNotEmpty() &&
            runCatching { String(Base64.getDecoder().decode(basic)) }.getOrNull() == "$username:$password"
    }

    companion object {
        /** Writes a small library of generated PNG pages: series "Series N" / "Chapter M" / "00K.png". */
        fun sampleFolder(root: File, series: Int = 2, chapters: Int = 3, pages: Int = 2): File {
            for (s in 1..series) for (c in 1..chapters) {
                val dir = File(root, "Series $s/Chapter $c").apply { mkdirs() }
                for (p in 1..pages) {
                    val image = BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB)
                    image.createGraphics().apply { color = Color(40 * s % 256, 60 * c % 256, 80 * p % 256); fillRect(0, 0, 40, 60); dispose() }
                    File(dir, "%03d.png".format(p)).writeBytes(ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray())
                }
            }
            return root
        }
    }
}
