/*
 * Loads a MangaFire title page through PublicTitleBrowserLoader and hands it an in-page script
 * that reports the title only once the page looks settled. load first checks the address with
 * supports. It then reads the detector script from the app's assets on the IO dispatcher and
 * splices it into a larger script. That script cross-checks the page's syncData, the detector's
 * result and the visible chapter rows. It returns either a pending object carrying a diagnostic
 * reason or a title object, and sameTitle is passed along as the rule for when two addresses name
 * the same title.
 */
package com.evtalio.reader.source

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URI

class MangaFireTitleBrowserLoader(
    context: Context,
) {
    /**
     * Only the application context is kept, so the loader does not hold on to a shorter-lived
     * context such as an Activity.
     */
    private val app = context.applicationContext

    suspend fun load(titleUrl: String): JSONObject {
        require(supports(titleUrl)) { "Use an HTTPS MangaFire title address." }
        // The trailing semicolon is stripped because the detector text is inlined as an expression
        // inside JSON.parse(...). A leftover semicolon would be a syntax error there, not a caught
        // detector_failed.
        val detector = withContext(Dispatchers.IO) {
            app.assets.open("source-detector.js")
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
                .trim()
                .removeSuffix(";")
        }
        // The checks return pending in this order: wrong origin; syncData missing, over 10000
        // characters or unparsable; detector failure; not an overview page or no manga_url;
        // manga_url not matching this page's origin and path, ignoring a trailing slash; list
        // still fetching; rows not all "Ch. N" in non-increasing order; detector title or chapter
        // count (1 to 200) wrong; detector maximum differing from the top row. For example, rows
        // Ch. 105 and Ch. 104.5 give [105, 104.5], so the detector's chapters must peak at exactly
        // 105. Taking 201 rows lets a list of more than 200 be rejected.
        val script = """(function(){
          const clean=(value,max)=>String(value||'').replace(/\s+/g,' ').trim().slice(0,max);
          const trim=value=>String(value||'').replace(/\/$/,'');
          const path=value=>{try{const u=new URL(value,location.href);if(u.protocol!=='https:'||u.username||u.password)return '';return u.origin+u.pathname}catch(e){return ''}};
          const rawRows=Array.from(document.querySelectorAll('.title-detail__chapters .title-detail__row-link .title-detail__row-num')).slice(0,201);
          const diagnostic={reason:'starting',pageUrl:path(location.href),readyState:document.readyState,
            titleDetailRoots:document.querySelectorAll('.title-detail').length,
            titleDetailClasses:Array.from(document.querySelectorAll('.title-detail')).slice(0,3).map(n=>clean(n.className,150)),
            titleNodes:document.querySelectorAll('.title-detail__title').length,
            chapterRows:rawRows.length,fetching:!!document.querySelector('.title-detail__list.is-fetching'),
            numericLabels:rawRows.slice(0,5).map(n=>clean(n.textContent,80)),
            syncPage:'',syncNamePresent:false,syncName:'',syncMangaUrlPresent:false,syncMangaPathPresent:false,
            syncMangaUrl:'',syncMangaPath:'',detectorKind:'',detectorTitle:'',detectorChapterCount:0,detectorHighest:null};
          const pending=reason=>{diagnostic.reason=reason;return JSON.stringify({pending:true,diagnostic})};
          if(location.origin!=='https://mangafire.to')return pending('unsupported_origin');
          let sync;try{const raw=document.getElementById('syncData')?.textContent||'';if(raw.length>10000)return pending('sync_too_large');sync=JSON.parse(raw)}catch(e){return pending('sync_not_ready')}
          diagnostic.syncPage=clean(sync.page,30);diagnostic.syncNamePresent=typeof sync.name==='string';diagnostic.syncName=clean(sync.name,150);
          diagnostic.syncMangaUrlPresent=typeof sync.manga_url==='string';diagnostic.syncMangaPathPresent=typeof sync.mangaPath==='string';
          diagnostic.syncMangaUrl=diagnostic.syncMangaUrlPresent?path(sync.manga_url):'';diagnostic.syncMangaPath=diagnostic.syncMangaPathPresent?path(sync.mangaPath):'';
          let data;try{data=JSON.parse($detector)}catch(e){return pending('detector_failed')}
          diagnostic.detectorKind=clean(data.kind,30);diagnostic.detectorTitle=clean(data.title,150);
          diagnostic.detectorChapterCount=Array.isArray(data.chapters)?data.chapters.length:0;
          const observedNumbers=Array.isArray(data.chapters)?data.chapters.map(x=>x.number).filter(n=>typeof n==='number'&&Number.isFinite(n)&&n>=0):[];
          diagnostic.detectorHighest=observedNumbers.length?Math.max(...observedNumbers):null;
          // The source's sync serializer exports manga_url; mangaPath is an internal component input.
          if(sync.page!=='overview'||!diagnostic.syncMangaUrlPresent)return pending('overview_identity_missing');
          let identity;try{identity=new URL(sync.manga_url,location.href)}catch(e){return pending('overview_identity_invalid')}
          if(identity.origin!==location.origin||identity.username||identity.password||trim(identity.pathname)!==trim(location.pathname))return pending('overview_identity_mismatch');
          if(diagnostic.fetching)return pending('chapter_list_loading');
          const listed=rawRows.map(n=>{const m=String(n.textContent||'').match(/^\s*Ch\.\s*(\d+(?:\.\d+)?)\s*$/i);return m?Number(m[1]):NaN});
          if(!listed.length||listed.length>200||listed.some(n=>!Number.isFinite(n)||n<0)||listed.some((n,i)=>i>0&&n>listed[i-1]))return pending('latest_rows_not_ready');
          if(data.kind!=='title'||data.title!==clean(sync.name,500)||!Array.isArray(data.chapters)||data.chapters.length<1||data.chapters.length>200)return pending('detector_identity_incomplete');
          if(diagnostic.detectorHighest!==listed[0])return pending('latest_number_mismatch');
          const cover=document.querySelector('.title-detail__poster img[src]')?.getAttribute('src')||'';
          diagnostic.reason='latest_title_catalog_observed';
          return JSON.stringify({kind:'title',url:location.href,titleUrl:location.href,title:data.title,source:'mangafire.to',coverUrl:cover,
            chapters:data.chapters,catalogComplete:false,releaseOnly:true,releaseDiagnostic:diagnostic});
        })()""".trimIndent()
        return PublicTitleBrowserLoader(
            app,
            "MangaFire",
            ::sameTitle,
        ).load(titleUrl, script)
    }

    companion object {
        /**
         * The path must be /title/ followed by a slug of 1 to 220 letters, digits or hyphens that
         * does not start with a hyphen, plus at most one trailing slash.
         */
        private val route = Regex("^/title/[A-Za-z0-9][A-Za-z0-9-]{0,219}/?$")

        /**
         * A URI parse exception yields false. Port -1 means no explicit port, so both the bare
         * host and :443 pass. The query string is not examined.
         */
        internal fun supports(value: String): Boolean = runCatching {
            val parsed = URI(value)
            parsed.scheme == "https" &&
                parsed.host == "mangafire.to" &&
                parsed.port in setOf(-1, 443) &&
                parsed.userInfo == null &&
                parsed.fragment == null &&
                route.matches(parsed.path)
        }.getOrDefault(false)

        /**
         * Only paths are compared, so differing queries still match, but /title/abc and
         * /title/abc/ count as different. URI is built here only after supports has accepted both
         * strings, so it does not throw.
         */
        private fun sameTitle(first: String, second: String): Boolean =
            supports(first) && supports(second) &&
                (URI(first).path == URI(second).path)
    }
}
