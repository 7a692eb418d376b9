(function () {
    var event = document.createEvent('CustomEvent');
    event.initCustomEvent('{type}', false, false, "{detail}");
    window.dispatchEvent(event);
})();
