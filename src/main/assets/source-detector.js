// Reads the open page as a manga title or chapter (the browser's counterpart of SourceParser.parse) and returns
// its JSON text: kind (title|chapter|unknown), url, titleUrl, title, source, coverUrl, seriesStatus,
// chapters[{url,title,number,locked,releasedOn}], chapterUrl, chapterTitle, chapterNumber, locked, imageUrls[],
// catalogComplete. Kept as one expression: MangaFireTitleBrowserLoader embeds it in another script.
(function () {
  var clean = function (value, max) { return String(value || '').replace(/\s+/g, ' ').trim().slice(0, max || 500); };
  var safe = function (value) {
    try {
      var url = new URL(String(value || '').trim(), location.href);
      if (url.protocol !== 'https:' || url.username || url.password || !url.hostname) return '';
      url.hash = '';
      return url.href;
    } catch (e) { return ''; }
  };
  var host = location.hostname.replace(/^www\./, '');
  // On these sites the path holds an id, not the chapter number: the number comes from the visible text.
  var idPaths = ['genztoons.org', 'flamecomics.com', 'flamecomics.xyz', 'atsu.moe', 'mangafire.to'].indexOf(host) >= 0;
  var visibleNumber = function (text) {
    var match = String(text || '').match(/\b(?:chapter|ch\.?)\s*(\d+(?:\.\d+)?)/i);
    return match ? Number(match[1]) : null;
  };
  var pathNumber = function (path) {
    var match = path.match(/(?:\/chapter[-\/]|-chapter-)(\d+(?:\.\d+)?)(?:\/|$)/i);
    return match && !idPaths ? Number(match[1]) : null;
  };
  var path = location.pathname;
  var chapterPage = /\/chapter[-\/]\d|-chapter-\d|\/(?:read|reader)\//i.test(path) ||
    (host === 'mangafire.to' && /^\/title\/[^\/]+\/(?:chapter\/)?[^\/]+\/?$/.test(path)) ||
    (/^flamecomics\.(?:com|xyz)$/.test(host) && /^\/series\/[^\/]+\/[A-Za-z0-9_-]+\/?$/.test(path)) ||
    (host === 'genztoons.org' && /^\/chapter\/[^\/]+\/?$/.test(path));
  var titleUrl = location.origin + path;
  if (chapterPage) {
    var link = Array.prototype.map.call(document.querySelectorAll('h1 a[href], .breadcrumb a[href], .breadcrumbs a[href], .c-breadcrumb a[href], a[rel=up]'), function (a) { return safe(a.getAttribute('href')); })
      .filter(function (url) { return url && new URL(url).hostname === location.hostname && /^\/(?:series|manga|comics|title)\/[^\/]+\/?$/.test(new URL(url).pathname); })[0];
    var prefix = path.replace(/\/(?:chapter[-\/]|read\/|reader\/).*$|-chapter-[\d.]+\/?$/i, '');
    if (host === 'mangafire.to' || /^flamecomics\./.test(host)) prefix = path.split('/').slice(0, 3).join('/');
    if (host === 'atsu.moe') prefix = '/manga/' + (path.split('/')[2] || '');
    if (path.indexOf('/chapter/') === 0) {
      var series = path.split('/')[2] || '';
      prefix = host === 'mangahub.io' ? '/manga/' + series : '/manga/' + series.replace(/-chapter-[\d.]+$/i, '') + '/';
    }
    titleUrl = link || (prefix && prefix !== path ? location.origin + prefix : titleUrl);
  }
  var titlePath = new URL(titleUrl).pathname.replace(/\/+$/, '');
  var titleSlug = titlePath.split('/').pop();
  var belongs = function (url) {
    var target = new URL(url);
    if (target.hostname !== location.hostname || !titlePath || target.search) return false;
    var p = target.pathname;
    if (p.replace(/\/+$/, '') === titlePath) return false;
    if (p.indexOf(titlePath + '/') === 0) return /chapter|\/read\/|\/[0-9]+\/?$|^\/title\/|^\/series\//i.test(p);
    if (titleSlug && p.indexOf('/' + titleSlug + '-chapter-') >= 0) return true;
    if (titleSlug && p.indexOf('/chapter/' + titleSlug + '-chapter-') === 0) return true;
    if (titleSlug && p.indexOf('/chapter/' + titleSlug + '/chapter-') === 0) return true;
    if (host === 'atsu.moe' && p.indexOf('/read/' + titleSlug + '/') === 0) return true;
    return host === 'genztoons.org' && /^\/chapter\/[^\/]+\/?$/.test(p);
  };
  var rows = {};
  var order = [];
  Array.prototype.forEach.call(document.querySelectorAll('a[href], option[value]'), function (node) {
    var url = safe(node.tagName === 'OPTION' ? node.value : node.getAttribute('href'));
    if (!url || !belongs(url) || order.length >= 15000) return;
    var text = clean(node.textContent, 200);
    var number = pathNumber(new URL(url).pathname);
    if (number === null) number = visibleNumber(text);
    var previous = rows[url];
    if (previous && (/\d/.test(previous.title) || !/\d/.test(text))) return;
    if (!previous) order.push(url);
    var row = node.closest('li, tr, .chapter-row');
    var date = row && row.querySelector('time, [data-release-date], [itemprop=datePublished], .chapter-release-date, .chapterdate');
    rows[url] = {
      url: url,
      title: text || (number === null ? 'Chapter' : 'Chapter ' + number),
      number: number,
      locked: node.getAttribute('data-locked') === 'true' || !!node.querySelector('[data-locked="true"]'),
      releasedOn: date ? clean(date.getAttribute('datetime') || date.getAttribute('data-release-date') || date.getAttribute('content') || date.textContent, 80) : ''
    };
  });
  var chapters = order.map(function (url) { return rows[url]; }).sort(function (a, b) {
    if (a.number === null || b.number === null) return (a.number === null) - (b.number === null);
    return a.number - b.number;
  });
  var heading = clean((document.querySelector('h1') || {}).textContent ||
    (document.querySelector('meta[property="og:title"]') || {}).content || document.title);
  var locked = chapterPage && Array.prototype.some.call(document.querySelectorAll('[data-locked="true"]'), function (node) { return !node.closest('a, option'); });
  var images = [];
  if (chapterPage && !locked) {
    Array.prototype.forEach.call(document.querySelectorAll('.reading-content img, .read-container img, #readerarea img, .reader-area img, .chapter-content img, #chapter-reader img, .container-chapter-reader img, [data-reader] img'), function (image) {
      var source = ['data-src', 'data-lazy-src', 'data-original', 'src'].map(function (name) { return String(image.getAttribute(name) || '').trim(); })
        .filter(function (value) { return value && value.indexOf('data:') !== 0; })[0];
      var url = safe(source);
      if (url && images.indexOf(url) < 0 && images.length < 500) images.push(url);
    });
  }
  var current = chapters.filter(function (row) { return row.url.replace(/\/+$/, '') === safe(location.href).replace(/\/+$/, ''); })[0];
  var number = chapterPage ? (pathNumber(path) !== null ? pathNumber(path) : (current && current.number !== null ? current.number : visibleNumber(heading))) : null;
  var titleLink = chapterPage && Array.prototype.filter.call(document.querySelectorAll('a[href]'), function (a) {
    return safe(a.getAttribute('href')).replace(/\/+$/, '') === titleUrl.replace(/\/+$/, '') && clean(a.textContent);
  })[0];
  var statusNode = document.querySelector('[data-series-status], [itemprop=creativeWorkStatus]');
  var kind = chapterPage ? 'chapter' : (chapters.length ? 'title' : 'unknown');
  var out = {
    kind: kind,
    url: location.href,
    titleUrl: titleUrl,
    title: chapterPage ? (titleLink ? clean(titleLink.textContent) : clean(heading.replace(/\s*[-–—|:]?\s*\b(?:chapter|ch\.)\s*\d.*$/i, ''))) : heading,
    source: host,
    coverUrl: chapterPage ? '' : safe((document.querySelector('meta[property="og:image"]') || {}).content || ''),
    seriesStatus: statusNode ? clean(statusNode.getAttribute('data-series-status') || statusNode.getAttribute('content') || statusNode.textContent, 40) : '',
    chapters: chapters,
    chapterUrl: chapterPage ? safe(location.href) : '',
    chapterTitle: chapterPage ? (current ? current.title : (number !== null ? 'Chapter ' + number : heading)) : '',
    chapterNumber: number,
    locked: locked,
    imageUrls: images,
    catalogComplete: kind === 'title',
    detectorVersion: 2
  };
  if (locked) out.error = 'This chapter is locked by the source. Open an accessible chapter.';
  else if (chapterPage && !images.length) out.error = 'No chapter pages were detected. Open this chapter in Browse, wait for it to load, then tap Detect.';
  return JSON.stringify(out);
})()
