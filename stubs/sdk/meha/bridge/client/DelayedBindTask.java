// Stands in for the MEHA SDK (not in the tree): run a while after a MEHA app was started for a send;
// when the app has not registered by then, binds its service and registers the binder it returns.
package meha.bridge.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public final class DelayedBindTask implements Runnable, ServiceConnection {
    private final MehaManager manager;
    private final MehaMessage message;
    private final String packageName;
    private final Context context;

    public DelayedBindTask(MehaManager manager, MehaMessage message, String packageName, Context context) {
        this.manager = manager;
        this.message = message;
        this.packageName = packageName;
        this.context = context;
    }

    @Override
    public void run() {
        if (!manager.pendingCallbacks.containsKey(message.appName)) return; // registered meanwhile
        Intent intent = new Intent(manager.tag).setPackage(packageName);
        if (!context.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
            manager.answerPending(message.appName, MehaResult.BIND_ERROR);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (service == null) {
            context.unbindService(this);
            manager.answerPending(message.appName, MehaResult.MEHA_NOT_BOUND);
        } else if (manager.registry.lookup(message.appName) != null) {
            manager.answerPending(message.appName, MehaResult.OK); // it registered by itself meanwhile
        } else if (!manager.add(new MehaApp(manager, message.appName, packageName, null, service))) {
            manager.answerPending(message.appName, MehaResult.BIND_ERROR); // died before it was linked
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
