// Injected into every local page; registers the service worker the app answers at /sw.js.
if ('serviceWorker' in navigator) navigator.serviceWorker.register('/sw.js');
