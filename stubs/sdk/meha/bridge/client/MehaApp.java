// Stands in for the MEHA SDK (not in the tree): a registered MEHA app, reached through its own binder.
package meha.bridge.client;

import android.os.IBinder;

public final class MehaApp implements IBinder.DeathRecipient {
    public final String name;
    /** The app's package; the registry keeps the app under it. */
    public final String key;
    public final String version;
    /** The app's callback binder, which messages are delivered to. */
    public final IBinder binder;
    private final MehaManager manager;

    MehaApp(MehaManager manager, String name, String key, String version, IBinder binder) {
        this.manager = manager;
        this.name = name;
        this.key = key;
        this.version = version;
        this.binder = binder;
    }

    @Override
    public void binderDied() {
        manager.dead(this);
    }
}
