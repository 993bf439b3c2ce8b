// Stands in for a MEHA app: another app on the phone (package com.valmelia.hap.test, the MEHA
// com.valmelia.hap.test.Marco that the app start-up info always names). Its service binds to the
// host's MEHA binder and registers its own binder there (wire format: see meha.bridge.client.MehaManager),
// answers each message delivered to it with the same content, and can send an event of its own.
// Bound through Robolectric: the test maps the bind intents to this service's and HapService's onBind.
package meha.app;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import meha.bridge.client.MehaManager;
import meha.bridge.client.MehaMessage;

public class MehaAppService extends Service {
    public static final String PACKAGE = "com.valmelia.hap.test";
    public static final String NAME = PACKAGE + ".Marco";
    /** The action MEHA apps bind the host with, and their own services are bound with. */
    public static final String ACTION = "com.valmelia.hap.HapBrandFcac";

    public boolean registered;
    /** The head unit state the host last pushed. */
    public boolean huOnline;
    public String huType;
    private IBinder host;

    private final Binder own = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == MehaManager.DELIVER) {
                MehaMessage message = new MehaMessage(data);
                send(new MehaMessage(NAME, message.sequenceNumber, message.content, message.contentType));
            } else if (code == MehaManager.HU_STATE) {
                huOnline = data.readInt() != 0;
                huType = data.readString();
            } else {
                return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            reply.writeInt(1);
            return true;
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            host = service;
            Parcel data = Parcel.obtain();
            data.writeString(NAME);
            data.writeString(PACKAGE);
            data.writeString("1.0");
            data.writeStrongBinder(own);
            try {
                registered = call(MehaManager.REGISTER, data);
            } catch (RemoteException e) {
                registered = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            host = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(ACTION).setPackage("com.fcagroup.connect"), connection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return own;
    }

    @Override
    public void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }

    /** Sends an event of its own (sequence number 0) to the host. */
    public boolean sendEvent(String contentType, byte[] content) throws RemoteException {
        return send(new MehaMessage(NAME, 0, content, contentType));
    }

    private boolean send(MehaMessage message) throws RemoteException {
        Parcel data = Parcel.obtain();
        message.writeTo(data);
        return call(MehaManager.SEND, data);
    }

    private boolean call(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            host.transact(code, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
