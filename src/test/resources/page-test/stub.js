// Test stand-in for the bridge (window.Android): records every call and answers as the bridge would
// for a device volume of 40 %, a saved lyric delay of 1 s, a second track whose community lyrics
// are hidden, and a romanization that marks the text it gets.
(function () {
  var calls = [];
  var answers = {
    getVolume: function () { return 0.4; },
    getLyricDelay: function () { return 1000; },
    getPreference: function (key, def) { return def; },
    isSyllDbHiddenForTrack: function (uri) { return uri === 'spotify:track:2'; },
    romanizeText: function (text) { return 'r:' + text; }
  };
  window.Android = new Proxy({}, {
    get: function (o, name) {
      if (name === 'calls') return calls;
      return function () {
        var args = Array.prototype.slice.call(arguments);
        calls.push([name].concat(args));
        return answers[name] ? answers[name].apply(null, args) : undefined;
      };
    }
  });
})();
