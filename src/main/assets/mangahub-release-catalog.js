// Reads the chapter list of the open MangaHub title page for release checks (PublicTitleBrowserLoader): JSON text
// of a title {kind, url, titleUrl, title, source, coverUrl, chapters[{url,number,title,locked}], releaseOnly} once
// chapters are listed, otherwise {pending, diagnostic: {reason}}.
(function () {
  var clean = function (value, max) { return String(value || '').replace(/\s+/g, ' ').trim().slice(0, max); };
  var diagnostic = { reason: 'starting', pageUrl: location.origin + location.pathname, readyState: document.readyState, chapterRows: 0 };
  var pending = function (reason) { diagnostic.reason = reason; return JSON.stringify({ pending: true, diagnostic: diagnostic }); };
  if (location.origin !== 'https://mangahub.io') return pending('unsupported_origin');
  var route = location.pathname.match(/^\/manga\/([a-z0-9][a-z0-9-]{0,199})\/?$/);
  if (!route) return pending('not_a_title');
  var chapterPath = new RegExp('^/chapter/' + route[1] + '/chapter-(\\d{1,12}(?:\\.\\d{1,6})?)/?$');
  var seen = {};
  var chapters = [];
  Array.prototype.forEach.call(document.querySelectorAll('a[href]'), function (link) {
    var url;
    try { url = new URL(link.getAttribute('href'), location.href); } catch (e) { return; }
    var match = url.origin === location.origin && url.pathname.match(chapterPath);
    if (!match || seen[match[1]] || chapters.length >= 15000) return;
    seen[match[1]] = true;
    chapters.push({ url: url.origin + url.pathname.replace(/\/$/, ''), number: Number(match[1]), title: clean(link.textContent, 200) || '#' + match[1], locked: false });
  });
  diagnostic.chapterRows = chapters.length;
  if (!chapters.length) return pending('chapter_list_loading');
  var title = clean((document.querySelector('h1') || {}).textContent, 500);
  if (!title) return pending('title_missing');
  chapters.sort(function (a, b) { return a.number - b.number; });
  var cover = document.querySelector('meta[property="og:image"]');
  diagnostic.reason = 'title_catalog_observed';
  return JSON.stringify({
    kind: 'title', url: location.origin + location.pathname, titleUrl: location.origin + '/manga/' + route[1], title: title,
    source: 'mangahub.io', coverUrl: cover ? cover.content : '', chapters: chapters, catalogComplete: false, releaseOnly: true,
    releaseDiagnostic: diagnostic
  });
})()
