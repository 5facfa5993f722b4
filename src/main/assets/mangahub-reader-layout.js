// MangaHub's chapter page in the website reader: called as (this)(hide). With hide true it hides the site's header,
// navigation and footer; with false it shows them again. Returns how far the page content moved up (the height of
// the hidden header and navigation above the reader, in CSS pixels), which SourceReaderWebView keeps with the
// saved scroll position. No trailing semicolon: the app appends the argument list.
(function (hide) {
  var shift = 0;
  Array.prototype.forEach.call(document.querySelectorAll('header, nav, footer, #header, #footer, .navbar'), function (node) {
    if (node.parentElement && node.parentElement.closest('header, nav, footer, #header, #footer, .navbar')) return;
    if (hide) {
      if (node.getAttribute('data-evtalio-hidden') !== 'true') {
        var box = node.getBoundingClientRect();
        node.setAttribute('data-evtalio-height', String(box.top + window.scrollY < window.innerHeight && node.tagName !== 'FOOTER' && node.id !== 'footer' ? box.height : 0));
        node.setAttribute('data-evtalio-display', node.style.display || '');
        node.setAttribute('data-evtalio-hidden', 'true');
        node.style.display = 'none';
      }
      shift += Number(node.getAttribute('data-evtalio-height')) || 0;
    } else if (node.getAttribute('data-evtalio-hidden') === 'true') {
      node.style.display = node.getAttribute('data-evtalio-display') || '';
      node.removeAttribute('data-evtalio-hidden');
    }
  });
  return Math.round(shift);
})
