// Observes MangaHub's chapter reader: asks MangaHub's API for this chapter once, as the site's reader does (its
// mhub_access cookie as x-mhub-access), then on later calls returns {observation: {reason}, data: <the API's
// data>} as JSON text, read by MangaHubMetadata.parseBrowserChapter; a pending or failure reason until then.
(function () {
  var report = function (reason, data) {
    var out = { observation: { reason: reason } };
    if (data) out.data = data;
    return JSON.stringify(out);
  };
  if (location.origin !== 'https://mangahub.io') return report('unsupported_origin');
  var route = location.pathname.match(/^\/chapter\/([a-z0-9][a-z0-9-]{0,199})\/chapter-(\d{1,12}(?:\.\d{1,6})?)\/?$/);
  if (!route) return report('not_a_chapter');
  var key = route[1] + '/' + route[2];
  var state = window.__evtalioMangaHubChapter;
  if (!state || state.key !== key) {
    state = window.__evtalioMangaHubChapter = { key: key, done: false };
    var access = (document.cookie.match(/(?:^|;\s*)mhub_access=([^;]*)/) || [])[1] || '';
    var headers = { 'Content-Type': 'application/json', Accept: 'application/json' };
    if (access) headers['x-mhub-access'] = decodeURIComponent(access);
    var query = '{chapter(x:m01,slug:"' + route[1] + '",number:' + route[2] + '){id,title,mangaID,number,slug,date,pages,manga{id,title,slug,image,status}}}';
    fetch('https://api.mghcdn.com/graphql', { method: 'POST', headers: headers, body: JSON.stringify({ query: query }) })
      .then(function (response) { state.status = response.status; return response.text(); })
      .then(function (text) { state.text = text; state.done = true; }, function () { state.failed = true; state.done = true; });
    return report('chapter_metadata_requested');
  }
  if (!state.done) return report('chapter_metadata_requested');
  if (state.failed) return report('observation_failed');
  if (state.status === 401 || state.status === 403) return report('source_access_restricted');
  if (state.status !== 200) return report('observation_failed');
  if (state.text.length > 2000000) return report('metadata_too_large');
  var body;
  try { body = JSON.parse(state.text); } catch (e) { return report('observation_failed'); }
  if (body.errors && body.errors.length) return report('source_access_restricted');
  var chapter = body.data && body.data.chapter;
  if (!chapter || Number(chapter.number) !== Number(route[2])) return report('reader_identity_mismatch');
  if (!chapter.manga || chapter.manga.slug !== route[1]) return report('title_identity_mismatch');
  if (!chapter.pages) return report('chapter_pages_invalid');
  return report('chapter_metadata_observed', body.data);
})()
