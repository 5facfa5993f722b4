// Observes MangaFire's chapter reader: asks the site's own chapter API (same origin, the page's session) once,
// then on later calls returns that answer as JSON text with observation.reason "chapter_metadata_observed"
// (read by MangaFireMetadata.parseBrowserResult / parseChapter), or a pending or failure reason until then.
(function () {
  var report = function (reason, body) {
    var out = body || {};
    out.observation = { reason: reason };
    return JSON.stringify(out);
  };
  if (location.origin !== 'https://mangafire.to') return report('unsupported_origin');
  var route = location.pathname.match(/^\/title\/([A-Za-z0-9][A-Za-z0-9-]{0,219})\/(?:chapter\/)?([0-9]{1,19})\/?$/);
  if (!route) return report('not_a_chapter');
  if (!/^[1-9][0-9]{0,15}$/.test(route[2])) return report('invalid_chapter_id');
  var state = window.__evtalioMangaFireChapter;
  if (!state || state.id !== route[2]) {
    state = window.__evtalioMangaFireChapter = { id: route[2], done: false };
    fetch('/api/chapters/' + route[2], { credentials: 'include', headers: { Accept: 'application/json' } })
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
  var data = body && body.data;
  if (!data || String(data.id) !== route[2]) return report('reader_identity_mismatch');
  if (data.title && data.title.hid && data.title.hid !== route[1].split('-')[0]) return report('title_identity_mismatch');
  if (data.pages !== undefined && !Array.isArray(data.pages)) return report('chapter_pages_invalid');
  return report('chapter_metadata_observed', body);
})()
