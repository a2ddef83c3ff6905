// Uses the page as a user and as Java would, then writes what it did into <pre id="report">.
(function () {
  var $ = function (id) { return document.getElementById(id); };
  var r = {};
  function called(name) {
    return window.Android.calls.filter(function (c) { return c[0] === name; }).map(function (c) { return c.slice(1); });
  }
  function style(el, pseudo) { return getComputedStyle(el, pseudo || null); }
  function accent() { return style(document.body).getPropertyValue('--accent').trim(); }
  r.volumeAtStart = $('volume').value;

  updateTrack(JSON.stringify({ uri: 'spotify:track:1', title: 'One', artist: 'Artist', album: 'Album',
    artistUri: 'spotify:artist:9', albumUri: 'spotify:album:8', dominantHex: '#ff0000' }));
  r.accentWithCover = accent();
  $('artist').click();
  $('album').click();
  updateTrack(JSON.stringify({ uri: 'spotify:track:2', title: 'Two', artist: 'Someone', album: 'Else' }));
  r.accentWithoutCover = accent();
  $('artist').click();
  $('album').click();
  r.openUri = called('openUri');

  $('lyricsBtn').click();
  updateLyrics(JSON.stringify({ Type: 'Line', Content: [{ Text: 'один', StartTime: 0 }, { Text: 'два', StartTime: 2 }] }));
  updateProgress(2.5, 10);
  r.currentLine = [].map.call($('lyricsLines').children, function (n) { return n.classList.contains('current'); }).indexOf(true);
  r.lineAnimationOff = style(document.querySelector('.line.current')).animationName;
  $('romanize').click();
  r.romanized = [].map.call($('lyricsLines').children, function (n) { return n.textContent; });
  r.setPreference = called('setPreference');

  r.syllDbShown = $('syllDbTrack').checked;
  $('syllDbTrack').click();
  r.setSyllDbHiddenForTrack = called('setSyllDbHiddenForTrack');
  r.refreshLyrics = called('refreshLyrics').length;

  r.dotsOff = style($('card'), '::after').backgroundImage;
  updateDotMatrix(true);
  updateNewLyricsAnimation(true);
  r.dots = style($('card'), '::after').backgroundImage;
  r.lineAnimation = style(document.querySelector('.line.current')).animationName;

  updateLiquidGlassInterface(true);
  r.backgrounds = [style(document.documentElement).backgroundColor, style(document.body).backgroundColor];
  var glass = called('reportInterfaceGlass');
  r.glassBeforeScroll = JSON.parse(glass[glass.length - 1][0]);
  document.querySelector('main').scrollTop = 120;
  setTimeout(function () {
    var after = called('reportInterfaceGlass');
    r.glassAfterScroll = after.length > glass.length ? JSON.parse(after[after.length - 1][0]) : null;
    var pre = document.createElement('pre');
    pre.id = 'report';
    pre.textContent = JSON.stringify(r);
    document.body.appendChild(pre);
  }, 300);
})();
