// Stand-in for the device's browser engine behind android.webkit.WebView (not the app's code): a Robolectric shadow
// (registered for every test and the start command in src/test/resources/robolectric.properties) that loads pages
// with HtmlUnit, JavaScript on, and runs evaluateJavascript in the page. As on a phone, loadUrl returns at once and
// the WebViewClient (onPageStarted, doUpdateVisitedHistory, onPageFinished) and the WebChromeClient (progress) hear
// of the load on the main looper, and a script's result reaches its callback there as JSON ("null" for
// undefined/null or a script that throws). Requests go through HttpURLConnection, so HTTPS goes where the JVM's
// default ProxySelector says (HostTunnel) and trusts the javax.net.ssl trust store. No drawing, no cookies.
package com.evtalio.stubs

import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import java.net.HttpURLConnection
import org.htmlunit.BrowserVersion
import org.htmlunit.Page
import org.htmlunit.WebClient
import org.htmlunit.WebConnection
import org.htmlunit.WebRequest
import org.htmlunit.WebResponse
import org.htmlunit.WebResponseData
import org.htmlunit.html.HtmlPage
import org.htmlunit.util.NameValuePair
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class WebViewStandIn : ShadowWebView() {
    @field:RealObject lateinit var view: WebView
    private val main = Handler(Looper.getMainLooper())
    private val history = mutableListOf<String>()
    private var index = -1
    private var loads = 0
    private var current: String? = null
    private var browser: WebClient? = null

    private fun engine(): WebClient = browser ?: WebClient(BrowserVersion.CHROME).also { client ->
        client.options.isCssEnabled = false
        client.options.isThrowExceptionOnScriptError = false
        client.options.isThrowExceptionOnFailingStatusCode = false
        client.options.isPrintContentOnFailingStatusCode = false
        client.options.isFetchPolyfillEnabled = true
        // HtmlUnit's own HTTP stack (Apache HttpClient) clashes with the older org.apache.http classes of Robolectric's
        // android-all: pages come through HttpURLConnection, which honours the default ProxySelector and trust store.
        client.webConnection = object : WebConnection {
            override fun getResponse(request: WebRequest): WebResponse {
                val started = System.currentTimeMillis()
                val connection = request.url.openConnection() as HttpURLConnection
                connection.requestMethod = request.httpMethod.name
                connection.instanceFollowRedirects = false
                request.additionalHeaders.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                request.requestBody?.let { body ->
                    connection.doOutput = true
                    connection.outputStream.use { it.write(body.toByteArray(request.charset)) }
                }
                val status = connection.responseCode
                val body = (if (status >= 400) connection.errorStream else connection.inputStream)?.use { it.readBytes() } ?: ByteArray(0)
                val headers = connection.headerFields.filterKeys { it != null }.flatMap { (name, values) -> values.map { NameValuePair(name, it) } }
                return WebResponse(WebResponseData(body, status, connection.responseMessage.orEmpty(), headers), request, System.currentTimeMillis() - started)
            }
            override fun close() = Unit
        }
        browser = client
    }

    @Implementation override fun loadUrl(url: String) = open(url, push = true)
    @Implementation override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>?) = loadUrl(url)
    @Implementation override fun reload() { history.getOrNull(index)?.let { open(it, push = false) } }
    @Implementation override fun canGoBack(): Boolean = index > 0
    @Implementation override fun canGoForward(): Boolean = index < history.size - 1
    @Implementation override fun goBack() { if (canGoBack()) open(history[--index], push = false) }
    @Implementation override fun goForward() { if (canGoForward()) open(history[++index], push = false) }
    @Implementation override fun getUrl(): String? = current
    @Implementation override fun getTitle(): String? = (page() as? HtmlPage)?.titleText
    @Implementation protected fun stopLoading() { loads++ }

    @Implementation override fun destroy() {
        loads++
        browser?.close()
        browser = null
        super.destroy()
    }

    @Implementation override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        main.post {
            val result = (page() as? HtmlPage)?.executeJavaScript(
                "(function () { try { var v = (0, eval)(${JSONObject.quote(script)}); var j = JSON.stringify(v); " +
                    "return j === undefined ? 'null' : j; } catch (e) { return '\\u0000' + e; } })()"
            )?.javaScriptResult?.toString() ?: "null"
            if (result.startsWith("\u0000")) System.err.println("WebView stand-in: script failed on $current: ${result.drop(1)}")
            resultCallback?.onReceiveValue(if (result.startsWith("\u0000")) "null" else result)
        }
    }

    private fun page() = browser?.currentWindow?.enclosedPage

    /** Starts a load as WebView does: the page starts, loads (HtmlUnit runs its scripts) and finishes, in turns of the main looper. */
    private fun open(url: String, push: Boolean) {
        val load = ++loads
        if (push) {
            while (history.size > index + 1) history.removeAt(history.size - 1)
            history += url
            index++
        }
        main.post {
            if (load != loads) return@post
            current = url
            getWebViewClient()?.onPageStarted(view, url, null)
            getWebViewClient()?.doUpdateVisitedHistory(view, url, !push)
            getWebChromeClient()?.onProgressChanged(view, 10)
            main.post {
                if (load != loads) return@post
                val engine = engine()
                engine.options.isJavaScriptEnabled = view.settings.javaScriptEnabled
                view.settings.userAgentString?.let { engine.addRequestHeader("User-Agent", it) }
                val landed = runCatching { engine.getPage<Page>(url).url.toString() }
                    .onFailure { System.err.println("WebView stand-in: $url did not load: $it") }.getOrNull() ?: url
                if (load != loads) return@post
                current = landed
                history[index] = landed
                getWebChromeClient()?.onProgressChanged(view, 100)
                getWebViewClient()?.onPageFinished(view, landed)
            }
        }
    }
}
