// The now-playing page. Every control calls the Java bridge (window.Android); the functions on
// window are the ones Java calls.
(function () {
  var bridge = window.Android;
  var $ = function (id) { return document.getElementById(id); };
  var state = { durationSec: 0, positionSec: 0, playing: false, repeat: 0, uri: '', artistUri: '', albumUri: '',
    lyrics: [], seeking: false };

  function call(name) {
    var args = Array.prototype.slice.call(arguments, 1);
    try { if (bridge && bridge[name]) return bridge[name].apply(bridge, args); } catch (e) { log(name + ': ' + e); }
  }
  function log(msg) { try { bridge && bridge.log && bridge.log(String(msg)); } catch (e) {} }
  function time(s) {
    s = Math.max(0, Math.floor(s || 0));
    return Math.floor(s / 60) + ':' + ('0' + (s % 60)).slice(-2);
  }
  function parse(s) { try { return typeof s === 'string' ? JSON.parse(s) : s; } catch (e) { return null; } }

  // ---- controls -> bridge ------------------------------------------------------------------
  document.querySelectorAll('[data-call]').forEach(function (b) {
    b.addEventListener('click', function () { call(b.getAttribute('data-call')); });
  });
  $('seek').addEventListener('input', function () { state.seeking = true; $('pos').textContent = time(this.value); });
  $('seek').addEventListener('change', function () { state.seeking = false; call('seekTo', parseFloat(this.value)); });
  $('volume').addEventListener('change', function () { call('setVolume', parseFloat(this.value)); });
  $('lyricsBtn').addEventListener('click', function () { $('lyrics').hidden = !$('lyrics').hidden; });
  // Artist and album open their pages in the app.
  ['artist', 'album'].forEach(function (id) {
    $(id).addEventListener('click', function () { if (state[id + 'Uri']) call('openUri', state[id + 'Uri']); });
  });
  // Romanized lyrics, kept in the page's own preferences.
  state.romanize = $('romanize').checked = call('getPreference', 'romanize', 'false') === 'true';
  $('romanize').addEventListener('change', function () {
    state.romanize = this.checked;
    call('setPreference', 'romanize', String(this.checked));
    showLyrics();
  });
  // Community lyrics for the current track only; the lyrics are fetched again.
  $('syllDbTrack').addEventListener('change', function () {
    call('setSyllDbHiddenForTrack', state.uri, !this.checked);
    call('refreshLyrics');
  });
  $('settingsBtn').addEventListener('click', function () { openSettings(); });
  document.querySelectorAll('.sheetClose').forEach(function (b) {
    b.addEventListener('click', function () { b.closest('.sheet').hidden = true; });
  });

  // A swipe on the artwork: left for next, right for previous (twice when past the start).
  var touchX = null;
  $('card').addEventListener('touchstart', function (e) { touchX = e.touches[0].clientX; });
  $('card').addEventListener('touchend', function (e) {
    if (touchX === null) return;
    var dx = e.changedTouches[0].clientX - touchX;
    touchX = null;
    if (dx < -60) call('next'); else if (dx > 60) call('swipePrev');
  });

  function openSettings() {
    $('setKeepAwake').checked = !!call('isKeepScreenAwake');
    $('setKeepControls').checked = !!call('isKeepControlsVisible');
    $('setHideStatusBar').checked = !!call('isHideStatusBarEnabled');
    $('setJam').checked = !!call('isJamModeEnabled');
    $('setFastV2').checked = !!call('isFastV2Enabled');
    $('setSyllDb').checked = !!call('isSyllDbEnabled');
    $('setDelay').value = call('getLyricDelay') || 0;
    $('setSpicyKey').value = call('getSpicyLyricsKey') || '';
    $('setMusixmatch').value = call('getMusixmatchToken') || '';
    $('settingsSheet').hidden = false;
  }
  var settings = { setKeepAwake: 'setKeepScreenAwake', setKeepControls: 'setKeepControlsVisible',
    setHideStatusBar: 'setHideStatusBarEnabled', setJam: 'setJamModeEnabled', setFastV2: 'setFastV2Enabled',
    setSyllDb: 'setSyllDbEnabled' };
  Object.keys(settings).forEach(function (id) {
    $(id).addEventListener('change', function () { call(settings[id], this.checked); });
  });
  $('setDelay').addEventListener('change', function () { call('setLyricDelay', parseInt(this.value, 10) || 0); });
  $('setSpicyKey').addEventListener('change', function () { call('setSpicyLyricsKey', this.value); });
  $('setMusixmatch').addEventListener('change', function () { call('setMusixmatchToken', this.value); });

  // ---- functions Java calls -----------------------------------------------------------------
  window.updateTrack = function (t) {
    t = parse(t) || {};
    if ((t.uri || '') !== state.uri) $('syllDbTrack').checked = !call('isSyllDbHiddenForTrack', t.uri || '');
    state.uri = t.uri || '';
    state.artistUri = t.artistUri || '';
    state.albumUri = t.albumUri || '';
    $('title').textContent = t.title || 'Nothing playing';
    $('artist').textContent = t.artist || '';
    $('album').textContent = t.album || '';
    if (t.artworkUrl) window.updateArtwork(t.artworkUrl);
    if (t.dominantHex) document.body.style.setProperty('--accent', t.dominantHex);
    else document.body.style.removeProperty('--accent');
    window.updateProgress(t.positionSec || 0, t.durationSec || 0);
    if ('isPlaying' in t) window.updatePlayState(t.isPlaying);
    if ('isShuffle' in t) window.updateShuffle(t.isShuffle);
    if ('repeatMode' in t) window.updateRepeat(t.repeatMode);
    if ('isSaved' in t) window.updateSaved(t.isSaved);
  };
  window.updateArtwork = function (url) { if ($('art').getAttribute('src') !== url) $('art').src = url; };
  $('art').addEventListener('error', function () { this.removeAttribute('src'); });
  window.updateProgress = function (pos, dur) {
    state.positionSec = pos; if (dur > 0) state.durationSec = dur;
    $('seek').max = state.durationSec || 1;
    if (!state.seeking) { $('seek').value = pos; $('pos').textContent = time(pos); }
    $('dur').textContent = time(state.durationSec);
    showLyricLine();
  };
  window.updatePlayState = function (playing) {
    state.playing = !!playing;
    $('play').textContent = playing ? 'Pause' : 'Play';
  };
  window.updateShuffle = function (on) { $('shuffle').classList.toggle('on', !!on); };
  window.updateRepeat = function (mode) {
    state.repeat = mode;
    $('repeat').textContent = ['Repeat', 'Repeat all', 'Repeat one'][mode] || 'Repeat';
    $('repeat').classList.toggle('on', mode > 0);
  };
  window.updateSaved = function (saved) {
    $('like').textContent = saved ? 'Liked' : 'Like';
    $('like').classList.toggle('on', !!saved);
  };
  window.updateDevice = function (name) { $('device').textContent = name || 'This phone'; };
  window.updateDominantColor = function (r, g, b) {
    document.body.style.setProperty('--accent', 'rgb(' + r + ',' + g + ',' + b + ')');
  };
  window.updateLyricDelay = function (ms) { state.lyricDelay = ms; };
  ['updateDotMatrix', 'updateNewLyricsAnimation', 'updateLiquidGlassInterface', 'updateFastV2'].forEach(function (n) {
    window[n] = function (on) {
      document.body.classList.toggle(n.slice(6).toLowerCase(), !!on);
      if (n === 'updateLiquidGlassInterface') reportGlass();
    };
  });
  // Liquid-glass interface: the glass elements' rects (CSS px) go to Java, none while it is off.
  function reportGlass() {
    var on = document.body.classList.contains('liquidglassinterface');
    bridge.reportInterfaceGlass(JSON.stringify(on ? [].map.call(document.querySelectorAll('.transport, .volume'), function (el) {
      var r = el.getBoundingClientRect();
      return { l: r.left, t: r.top, w: r.width, h: r.height };
    }) : []));
  }
  window.addEventListener('resize', reportGlass);
  document.querySelector('main').addEventListener('scroll', function () {
    if (document.body.classList.contains('liquidglassinterface')) reportGlass();
  });
  // The volume slider starts where the device's volume is, each time the panel shows.
  function showVolume() {
    var v = call('getVolume');
    if (typeof v === 'number') $('volume').value = v;
  }
  window.setOverlayVisible = function (visible) {
    document.body.classList.toggle('hidden', !visible);
    if (visible) showVolume();
  };
  window.setVideoCover = function (on) { document.body.classList.toggle('video', !!on); };
  window.getCoverRect = function () {
    var r = $('card').getBoundingClientRect();
    return { l: r.left, t: r.top, w: r.width, h: r.height };
  };

  // Lyrics: Line/Syllable/Word content with times, or Static lines.
  window.updateLyrics = function (json) {
    var data = parse(json) || {};
    if (data.Body) data = data.Body;
    var type = String(data.Type || '').toLowerCase(), lines = [];
    if (type === 'static') {
      (data.Lines || []).forEach(function (l) { lines.push({ text: l.Text, start: -1 }); });
    } else if (Array.isArray(data.Content)) {
      data.Content.forEach(function (c) {
        if (c.Lead && c.Lead.Syllables) {
          var s = c.Lead.Syllables;
          lines.push({ text: s.map(function (x) { return x.Text + (x.IsPartOfWord ? '' : ' '); }).join('').trim(),
            start: s.length ? s[0].StartTime : -1 });
        } else lines.push({ text: c.Text, start: c.StartTime });
      });
    }
    state.lyrics = lines;
    showLyrics();
  };
  function showLyrics() {
    var lines = state.lyrics;
    $('lyricsLines').innerHTML = '';
    lines.forEach(function (l) {
      var d = document.createElement('div');
      d.className = 'line';
      d.textContent = state.romanize && l.text ? call('romanizeText', l.text) || l.text : l.text || '';
      if (l.start >= 0) d.addEventListener('click', function () { call('seekTo', l.start); });
      $('lyricsLines').appendChild(d);
    });
    if (!lines.length) $('lyricsLines').textContent = 'No lyrics';
    showLyricLine();
  }
  function showLyricLine() {
    var t = state.positionSec - (state.lyricDelay || 0) / 1000, idx = -1;
    state.lyrics.forEach(function (l, i) { if (l.start >= 0 && l.start <= t) idx = i; });
    var nodes = $('lyricsLines').children;
    for (var i = 0; i < nodes.length; i++) nodes[i].classList.toggle('current', i === idx);
  }
  window.onLyricsSource = function (provider, tier) {
    $('lyricsSource').textContent = provider ? 'Lyrics: ' + provider + (tier ? ' (' + tier + ')' : '') : '';
  };

  // Queue sheet.
  window.toggleQueueSheet = function (open) {
    $('queueSheet').hidden = open === undefined ? !$('queueSheet').hidden : !open;
  };
  window.updateQueue = function (json) {
    var q = parse(json) || {}, list = $('queueList');
    list.innerHTML = '';
    var items = (q.queued || []).concat(q.nextUp || []);
    items.forEach(function (it, i) {
      var row = document.createElement('div');
      row.className = 'item';
      var label = document.createElement('span');
      label.textContent = (it.title || it.uri) + (it.artist ? ' — ' + it.artist : '');
      label.addEventListener('click', function () { call('playQueueTrack', it.uri, idx(it, i)); });
      row.appendChild(label);
      [['Add again', 'duplicateQueueTrack'], ['Remove', 'removeQueueTrack']].forEach(function (b) {
        var btn = document.createElement('button');
        btn.textContent = b[0];
        btn.addEventListener('click', function () { call(b[1], it.uri, idx(it, i)); });
        row.appendChild(btn);
      });
      if (i > 0) {
        var up = document.createElement('button');
        up.textContent = 'Up';
        up.addEventListener('click', function () { call('reorderQueue', idx(it, i), idx(it, i) - 1); });
        row.appendChild(up);
      }
      list.appendChild(row);
    });
    if (!items.length) list.textContent = 'Nothing queued';
  };
  function idx(it, i) { return typeof it.nativeIndex === 'number' ? it.nativeIndex : i; }

  // Device sheet.
  window.toggleDeviceSheet = function (open) {
    var sheet = $('deviceSheet');
    sheet.hidden = open === undefined ? !sheet.hidden : !open;
    if (!sheet.hidden) { window.onConnectDevicesReceived(call('getAvailableDevices') || '[]'); call('refreshConnectDevices'); }
  };
  window.onConnectDevicesReceived = function (json) {
    var devices = parse(json) || [], list = $('deviceList');
    list.innerHTML = '';
    devices.forEach(function (d) {
      var row = document.createElement('div');
      row.className = 'item' + (d.isActive ? ' active' : '');
      var label = document.createElement('span');
      label.innerHTML = '<b></b><small></small>';
      label.firstChild.textContent = d.name;
      label.lastChild.textContent = d.type + (d.isActive ? ' · playing' : '');
      label.addEventListener('click', function () {
        $('deviceStatus').textContent = 'Connecting to ' + d.name + '…';
        call('selectPlaybackDevice', d.routeId || '', d.connectId || '', d.name || '');
      });
      row.appendChild(label);
      if (d.supportsVolume) {
        var v = document.createElement('input');
        v.type = 'range'; v.min = 0; v.max = 100; v.value = d.volumePercent || 0;
        v.addEventListener('change', function () {
          call('setPlaybackVolume', d.routeId || '', d.connectId || '', parseInt(v.value, 10));
        });
        row.appendChild(v);
      }
      list.appendChild(row);
    });
    if (!devices.length) list.textContent = 'No other devices found';
  };
  window.onDeviceTransferResult = function (ok, name, message) {
    $('deviceStatus').textContent = ok ? 'Playing on ' + name : (message || 'Could not connect');
    if (ok) window.updateDevice(name);
  };

  // Back: close the top sheet or panel first, then the player.
  window.closePlayer = function () { call('minimize'); };
  window.handleBack = function () {
    var open = ['settingsSheet', 'deviceSheet', 'queueSheet'].filter(function (id) { return !$(id).hidden; });
    if (open.length) { $(open[0]).hidden = true; return; }
    if (!$('lyrics').hidden) { $('lyrics').hidden = true; return; }
    window.closePlayer();
  };

  // The saved lyric delay and the device's volume apply from the start.
  window.updateLyricDelay(call('getLyricDelay') || 0);
  showVolume();

  // Ready after the first painted frame, so Java can reveal the panel without a blank frame.
  requestAnimationFrame(function () { requestAnimationFrame(function () { call('isReady'); }); });
})();
