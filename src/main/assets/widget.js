// Widget page: shows the widget's kind, its data (a queue shows its latest call) and its settings.
var Smartplay = (function () {
  var model = {};

  function show(id, text) {
    document.getElementById(id).textContent = text;
  }

  function render() {
    var data = model.data;
    var calls = data && data.calls;
    show('kind', model.kind || '');
    show('data', calls && calls.length ? calls[0].label : (data ? JSON.stringify(data) : ''));
    show('settings', JSON.stringify(model.settings || {}));
  }

  return {
    start: function (m) { model = m; render(); },
    update: function (payload) { model.data = payload.data; model.nowMs = payload.nowMs; render(); }
  };
})();
