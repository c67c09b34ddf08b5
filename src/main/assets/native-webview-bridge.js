// The page's half of the native bridge: one function per message the app accepts. Each posts its
// JSON to the object the app registers (RuangRamadanNative) and does nothing where it is absent.
(function () {
  function post(message) {
    var bridge = window.RuangRamadanNative;
    if (bridge && typeof bridge.postMessage === 'function') bridge.postMessage(JSON.stringify(message));
  }
  window.RuangRamadanBridge = {
    prayerCity: function (event, cityId, cityName) {
      post({type: 'PRAYER_CITY', event: event, cityId: cityId, cityName: cityName});
    },
    qibla: function (active) { post({type: 'QIBLA', active: !!active}); },
    openAdzanSettings: function (detectCity) { post({type: 'OPEN_ADZAN_SETTINGS', detectCity: !!detectCity}); }
  };
})();
