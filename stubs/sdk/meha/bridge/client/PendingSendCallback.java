// Stands in for the MEHA SDK (not in the tree): a send waiting for its MEHA app to register.
package meha.bridge.client;

public final class PendingSendCallback implements MehaCallback {
    private final MehaManager manager;
    private final MehaMessage message;
    private final MehaCallback callback;

    public PendingSendCallback(MehaManager manager, MehaMessage message, MehaCallback callback) {
        this.manager = manager;
        this.message = message;
        this.callback = callback;
    }

    /** OK once the app registered: the message is delivered now; other results are passed on. */
    @Override
    public void onResult(MehaResult result) {
        if (result == MehaResult.OK) {
            MehaApp app = manager.getApp(manager.registry.lookup(message.appName));
            result = app == null ? MehaResult.MEHA_NOT_BOUND
                    : MehaManager.deliver(app.binder, message) ? MehaResult.OK : MehaResult.CALL_ERROR;
        }
        callback.onResult(result);
    }
}
