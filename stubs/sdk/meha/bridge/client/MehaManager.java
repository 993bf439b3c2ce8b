/*
 * Stands in for the MEHA SDK (not in the tree): the host side of the bridge to MEHA apps (other apps
 * on the phone), over Android's binder. MEHA apps bind to the host's service, which hands them
 * {@link #binder}; they register their own binder there and send messages; the host delivers
 * messages to them on their binder.
 *
 * Wire format: plain Parcels, every reply starting with writeNoException.
 *  On {@link #binder}:
 *   REGISTER  String name, String key (the app's package), String version, the app's binder
 *             (writeStrongBinder); reply int 1 registered, 0 refused (host.isMehaValid).
 *   SEND      a MehaMessage (MehaMessage.writeTo); reply int 1 if host.onMessage took it.
 *  On an app's binder:
 *   DELIVER   a MehaMessage; reply int 1 if the app took it.
 *   HU_STATE  int 1 head unit connected / 0 not, String head unit type; reply int (ignored).
 * A DeadObjectException or the binder's death (linkToDeath) drops the app and calls host.onDead.
 */
package meha.bridge.client;

import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MehaManager {
    public static final int REGISTER = IBinder.FIRST_CALL_TRANSACTION;
    public static final int SEND = IBinder.FIRST_CALL_TRANSACTION + 1;
    public static final int DELIVER = IBinder.FIRST_CALL_TRANSACTION;
    public static final int HU_STATE = IBinder.FIRST_CALL_TRANSACTION + 1;

    private static volatile MehaManager instance;

    /** The host's brand action; MEHA apps' services are bound with it too. */
    final String tag;
    public final MehaEventListener host;
    public final Registry registry = new Registry();
    /** Sends waiting for an app to register, by app name. */
    public final Map<String, LinkedList<MehaCallback>> pendingCallbacks =
            new ConcurrentHashMap<String, LinkedList<MehaCallback>>();
    public final Handler handler = new Handler(Looper.getMainLooper());

    /** The binder MEHA apps get when they bind to the host. */
    public final Binder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean done;
            if (code == REGISTER) {
                String name = data.readString(), key = data.readString(), version = data.readString();
                IBinder app = data.readStrongBinder();
                done = app != null && host.isMehaValid(Binder.getCallingUid())
                        && add(new MehaApp(MehaManager.this, name, key, version, app));
            } else if (code == SEND) {
                done = host.onMessage(new MehaMessage(data));
            } else {
                return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            reply.writeInt(done ? 1 : 0);
            return true;
        }
    };

    private MehaManager(String tag, MehaEventListener host) {
        this.tag = tag;
        this.host = host;
    }

    /** Starts the bridge for a host; apps registered with an earlier host are forgotten. */
    public static void register(String tag, MehaEventListener listener) {
        instance = new MehaManager(tag, listener);
    }

    public static MehaManager getInstance() {
        return instance;
    }

    /** The app registered under a key (see {@link Registry#lookup}), or null. */
    public MehaApp getApp(String key) {
        return key == null ? null : registry.apps.get(key);
    }

    /** Sends a message to an app's binder; false when the app refused it or the call failed. */
    public static boolean deliver(IBinder binder, MehaMessage message) {
        Parcel data = Parcel.obtain();
        message.writeTo(data);
        try {
            return call(binder, DELIVER, data) != 0;
        } catch (DeadObjectException e) {
            MehaManager manager = instance;
            if (manager != null) {
                for (MehaApp app : manager.registry.apps.values()) {
                    if (app.binder == binder) manager.dead(app);
                }
            }
        } catch (RemoteException | RuntimeException e) {
            // the app's call failed
        }
        return false;
    }

    /** Tells the apps whether the head unit is connected. */
    public void setHuConnected(boolean connected) {
        pushApps(registry.apps.values(), connected);
    }

    public void pushApps(Collection<MehaApp> apps, boolean isOnline) {
        String huType = host.getHuType();
        for (MehaApp app : apps) {
            Parcel data = Parcel.obtain();
            data.writeInt(isOnline ? 1 : 0);
            data.writeString(huType);
            try {
                call(app.binder, HU_STATE, data);
            } catch (DeadObjectException e) {
                dead(app);
            } catch (RemoteException | RuntimeException e) {
                // the app keeps its earlier state
            }
        }
    }

    private static int call(IBinder binder, int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(code, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /** Registers an app (replacing one of the same name or key) and sends what waited for it. */
    boolean add(MehaApp app) {
        try {
            app.binder.linkToDeath(app, 0);
        } catch (RemoteException e) {
            return false;
        }
        registry.remove(registry.lookup(app.name));
        registry.remove(app.key);
        registry.apps.put(app.key, app);
        registry.keys.put(host.normalizeMehaName(app.name), app.key);
        host.onAdded(app.name, app.version);
        answerPending(app.name, MehaResult.OK);
        return true;
    }

    void dead(MehaApp app) {
        if (registry.apps.remove(app.key, app)) {
            registry.keys.remove(host.normalizeMehaName(app.name), app.key);
            host.onDead(app.name);
        }
    }

    void answerPending(String appName, MehaResult result) {
        LinkedList<MehaCallback> waiting = pendingCallbacks.remove(appName);
        if (waiting != null) {
            for (MehaCallback callback : waiting) callback.onResult(result);
        }
    }

    /** The registered apps: app name -> key -> app. */
    public final class Registry {
        final Map<String, String> keys = new ConcurrentHashMap<String, String>();
        final Map<String, MehaApp> apps = new ConcurrentHashMap<String, MehaApp>();

        /** The key of the app registered under that name, or null. */
        public String lookup(String appName) {
            return appName == null ? null : keys.get(host.normalizeMehaName(appName));
        }

        public MehaApp getApp(String appName) {
            return MehaManager.this.getApp(lookup(appName));
        }

        /** Drops the app registered under a key; returns it, or null. */
        public MehaApp remove(String key) {
            MehaApp app = key == null ? null : apps.remove(key);
            if (app != null) {
                keys.remove(host.normalizeMehaName(app.name), key);
                app.binder.unlinkToDeath(app, 0);
            }
            return app;
        }
    }
}
