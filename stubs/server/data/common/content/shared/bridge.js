// Page side of the app's JavaScript bridge: the app calls Bridge.dispatch(name, data), the page
// calls a method of the app's "Android" object with a JSON string.
var Bridge = {
    handlers: {},
    on: function (name, handler) {
        Bridge.handlers[name] = handler;
    },
    dispatch: function (name, data) {
        var handler = Bridge.handlers[name];
        if (handler) {
            handler(data);
        }
    },
    call: function (method, data) {
        if (window.Android && window.Android[method]) {
            window.Android[method](JSON.stringify(data === undefined ? {} : data));
        }
    }
};

Bridge.on('fontsize', function (size) {
    document.body.setAttribute('data-fontsize', size);
});

window.addEventListener('load', function () {
    Bridge.call('bridge');
});
