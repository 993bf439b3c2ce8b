/*
 * Android service that runs the HU connector and the MEHA bridge. onCreate registers a
 * MehaEventListener that feeds MEHA replies, events and deaths into A's MIP pipeline, and listens
 * for HU and network changes to retry pending uploads and profile syncs. Start and stop actions,
 * built by the static intent helpers, reach onStartCommand, which builds and starts a connector or
 * tears it down, then shows or drops a foreground notification by the logical HU state. onBind
 * returns MehaManager's binder only for matching actions, and onDestroy and onTaskRemoved repeat
 * the stop teardown.
 */
package com.valmelia.hap;

import meha.bridge.client.MehaApp;
import meha.bridge.client.MehaEventListener;
import meha.bridge.client.MehaManager;
import meha.bridge.client.MehaMessage;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.valmelia.config.HupConnectionConfig;
import com.valmelia.connection.BluetoothConnectionBase;
import com.valmelia.connection.CertificateServer;
import com.valmelia.connection.ClientKeyManager;
import com.valmelia.connection.DualServer;
import com.valmelia.connection.LocalServer;
import com.valmelia.mcs_android.BtState;
import com.valmelia.mcs_android.StateListener;
import com.valmelia.messaging.PendingRequest;
import com.valmelia.messaging.RequestDispatcher;
import com.valmelia.notify.handler.NotificationMessageHandler;
import com.valmelia.mip.message.MessageUtils;
import com.valmelia.mip.message.MipRequest;
import com.valmelia.mip.message.MipResponse;
import com.valmelia.model.hu_info.HeadUnitInfo;
import com.valmelia.i.install.ProfileSyncManager;
import com.valmelia.ui.activities.AppsActivity;
import com.valmelia.upload.UploadManager;
import com.fcagroup.connect.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class HapService extends Service {
  /**
   * These are the actions onStartCommand dispatches on; the static intent factories below set
   * them.
   */
  public static final String ACTION_START_HUP_CONNECTION = "ACTION_START_HUP_CONNECTION";
  public static final String ACTION_STOP_HUP_CONNECTION = "ACTION_STOP_HUP_CONNECTION";

  static final String TAG = HapService.class.getSimpleName();

  /**
   * Null until startHupConnection builds one; each stop path checks for null before stopping it.
   */
  private BluetoothConnectionBase mHupConnector;

  /**
   * One shared listener, added on create and on each start, and removed on stop, on destroy and
   * when the task is removed.
   */
  private HuConStateListener conListener = new HuConStateListener() {

    @Override
    public void conStateChanged() {
      // Mirrors the BT HU flag into MehaManager, and retries queued uploads once the HU drops.
      MehaManager.getInstance().setHuConnected(A.getInstance().isBtHuConnected());
      if (!A.getInstance().isBtHuConnected()) { // Retry if pending when HU disconnected
        UploadManager.getInstance().retryPending();
      }
    }
  };

  /**
   * Holds the start id of the previous onStartCommand call, passed to stopSelf on the next one; it
   * is 0 before the first call.
   */
  private int currentStartId;

  @Override
  public void onCreate() {
    super.onCreate();
    initMehaManager();

    A.getInstance().addHuConStateListener(conListener);
    ClientKeyManager.getInstance().context = getApplicationContext();
    NetworkStateReceiver.setOnNetworkStateChangedListener(new NetworkStateReceiver.OnNetworkStateChangedListener() {

      @Override
      public void onConnectionResumed() {
        // When the network returns, a profile sync runs if needed and pending uploads are retried;
        // losing the network does nothing here.
        ProfileSyncManager.syncIfNeeded();
        UploadManager.getInstance().retryPending();
      }

      @Override
      public void onConnectionLost() {
      }
    });
  }

  private void initMehaManager() {
    // Every MEHA callback for this brand goes through the listener below, whose context is this
    // service.
    MehaManager.register(C.SERVICE_BRAND, new MehaEventListener() {

      @Override
      public void onAdded(String appName, String version) {
        MehaManager mehaManager = MehaManager.getInstance();
        boolean isOnline = A.getInstance().isBtHuConnected();
        MehaApp app = mehaManager.registry.getApp(appName);
        // An unknown app name is ignored; a known one is pushed alone, with the current BT HU
        // state as its online flag.
        if (null != app) {
          Collection<MehaApp> apps = new ArrayList<MehaApp>(1);
          apps.add(app);
          mehaManager.pushApps(apps, isOnline);
        }
      }

      @Override
      public boolean onMessage(MehaMessage message) {
        // A positive sequence number marks a reply to an earlier request, which goes to the
        // response dispatcher; 0 or a negative number marks an unsolicited event.
        if (message.sequenceNumber > 0) {
          MipResponse response = MipResponse.withContent(message.sequenceNumber, message.contentType,
                  message.content);
          A.getInstance().processMipResponse(RequestDispatcher.responseDispatchHandlerName, response, 0);
        }
        else {
          // The event becomes a POST to the MEHA event path, tagged with the sender's App-Name,
          // and its replies go to a NotificationMessageHandler.
          Map<String, Object> headersMap = MessageUtils.contentTypeHeaders(message.contentType);
          headersMap.put("App-Name", message.appName);
          MipRequest request = new MipRequest(0, "POST", "/hap/api/1.0/meha/event", null, headersMap,
              message.content);
          PendingRequest pendingRequest = new PendingRequest(request, null, new NotificationMessageHandler());
          A.getInstance().processMipTransaction(pendingRequest);
        }
        // Every message is reported as consumed, whether it was a reply or an event.
        return true;
      }

      @Override
      public void onDead(String appName) {
        // A dead MEHA is reported as a JSON event on the same path, with a body from
        // MessageUtils.errorBody in place of app content.
        Map<String, Object> headersMap = MessageUtils.contentTypeHeaders("application/json");
        headersMap.put("App-Name", appName);
        // a MEHA has died
        MipRequest request = new MipRequest(0, "POST", "/hap/api/1.0/meha/event", null, headersMap,
            MessageUtils.errorBody(173002));
        PendingRequest pendingRequest = new PendingRequest(request, null, new NotificationMessageHandler());
        A.getInstance().processMipTransaction(pendingRequest);
      }

      @Override
      public String getHuType() {
        HeadUnitInfo headUnitInfo = ProfileSyncManager.getHeadUnitInfo();
        // Returns null when no head unit info has been synced yet.
        return headUnitInfo == null ? null : headUnitInfo.getHeadUnitType();
      }

      @Override
      public String getPackageName(String appName) {
        // A linear, case-insensitive match on knownMEHAs keys returns the first match's value, or
        // null if none matches.
        for (Map.Entry<String, String> mehaAsEntry : A.getInstance().knownMEHAs.entrySet()) {
          if (mehaAsEntry.getKey().equalsIgnoreCase(appName)) {
            return mehaAsEntry.getValue();
          }
        }
        return null;
      }

      @Override
      public Context getContext() {
        return HapService.this;
      }

      @Override
      public boolean isMehaValid(int uid) {
        // Checks the packages of the binder caller's uid, from Binder.getCallingUid, against the
        // knownMEHAs values, ignoring case; one match is enough.
        String[] packageNames = getContext().getPackageManager().getPackagesForUid(Binder.getCallingUid());
        for (String packageName : packageNames) {
          for (Map.Entry<String, String> mehaAsEntry : A.getInstance().knownMEHAs.entrySet()) {
            if (mehaAsEntry.getValue().equalsIgnoreCase(packageName)) return true;
          }
        }
        return false;
      }

      @Override
      public String normalizeMehaName(String appName) {
        // Names pass through unchanged.
        return appName;
      }

    });
  }

  @Override
  public IBinder onBind(Intent intent) {
    String action = intent.getAction();
    // Binding works only for the proxy interface's class name or an action prefixed with
    // C.SERVICE_BRAND; any other action, including none, gets null and no binding.
    return IHandsetApplicationProxy.class.getName().equals(action) || action != null && action.startsWith(C.SERVICE_BRAND)
        ? MehaManager.getInstance().binder
        : null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    // A null action, or one that matches neither case, changes no connection but still updates the
    // foreground state below.
    if (action != null) {
      switch (action) {
        case ACTION_START_HUP_CONNECTION:
          startHupConnection();
          break;
        case ACTION_STOP_HUP_CONNECTION:
          stopHupConnection();
      }
    }

    // The notification follows the logical HU state after every command, whether start or stop.
    setForegroundMode(A.getInstance().isLogHuConnected());
    // stopSelf(int) stops the service only when its id equals the latest start id. The id passed
    // is the previous call's, and this call's id is kept for the next one.
    stopSelf(this.currentStartId);
    this.currentStartId = startId;
    // If the process is killed, the system restarts the service and redelivers the last intent.
    return START_REDELIVER_INTENT;
  }

  private void startHupConnection() {
    A.getInstance().addHuConStateListener(conListener);
    String termsUrl = P.getS(P.KEY_TERMS_URL, "");
    // Returns early when a connector already exists and reports itself available, when the stored
    // MIP id compares as the empty string, or when a terms URL is stored.
    if (!(mHupConnector == null || !mHupConnector.isAvailable())
        || P.getMipId() == "" || !termsUrl.isEmpty()) {
      return;
    }

    StateListener stateListener = new StateListener() {
      @Override
      public void onBtStateChanged(BtState btState) {
        // The physical HU flag follows the connector's Bluetooth state and is true only for
        // CONNECTED.
        A.getInstance().setPhysicalHuConState(btState.equals(BtState.CONNECTED));
      }
    };

    HupConnectionConfig config = new HupConnectionConfig();

    // The switch is on the constant UNIVERSAL, so a LocalServer is built, using one config as both
    // its route configurer and its connection config.
    switch (HupConnectorType.UNIVERSAL) {
      case SECURED:
        mHupConnector = new CertificateServer(this).withConfig(new HupConnectionConfig()).setStateListener(stateListener);
        break;
      case UNSECURED:
        DualServer unsecuredHupConnector = new DualServer(this);
        unsecuredHupConnector.routeConfigurer = config;
        mHupConnector = unsecuredHupConnector.withConfig(config).setStateListener(stateListener);
        break;
      case UNIVERSAL:
        LocalServer localHupConnector = new LocalServer(this);
        localHupConnector.routeConfigurer = config;
        mHupConnector = localHupConnector.withConfig(config).setStateListener(stateListener);
        break;
      default:
        throw new RuntimeException("Wrong connector type");
    }
    mHupConnector.start();
  }

  private void stopHupConnection() {
    // Once the listener is removed, MehaManager no longer follows HU changes, so it is given the
    // current BT HU state directly at the end.
    A.getInstance().removeHuConStateListener(conListener);
    if (mHupConnector != null) {
      mHupConnector.stop();
    }
    MehaManager.getInstance().setHuConnected(A.getInstance().isBtHuConnected());
  }

  private void setForegroundMode(boolean isLogHuCon) {
    if (isLogHuCon) {
      // The notification id is the con_yes string resource id, so repeated calls update the same
      // notification.
      CharSequence text = getText(R.string.con_yes);
      Intent notificationIntent = new Intent(this, AppsActivity.class);
      // Tapping brings an existing AppsActivity to the top and clears activities above it, rather
      // than creating a new one.
      notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
      PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
      Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_stat).setTicker(text)
          .setContentTitle(getText(R.string.app_name)).setContentText(text).setContentIntent(contentIntent).build();
      startForeground(R.string.con_yes, notification);
    }
    else {
      // Passing true also removes the notification.
      stopForeground(true);
    }
  }

  @Override
  public void onDestroy() {
    // Runs the same teardown as stopHupConnection when the system destroys the service.
    A.getInstance().removeHuConStateListener(conListener);
    if (mHupConnector != null) {
      mHupConnector.stop();
    }
    MehaManager.getInstance().setHuConnected(A.getInstance().isBtHuConnected());
    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Runs the same teardown when the app is swiped from recents; the service itself is not
    // stopped here.
    A.getInstance().removeHuConStateListener(conListener);
    if (mHupConnector != null) {
      mHupConnector.stop();
    }
    MehaManager.getInstance().setHuConnected(A.getInstance().isBtHuConnected());
  }

  public static Intent getStartHupConnectionIntent(Context context) {
    // These build explicit intents for this service, and onStartCommand dispatches on the action
    // set here.
    Intent intent = new Intent(context, HapService.class);
    intent.setAction(ACTION_START_HUP_CONNECTION);
    return intent;
  }

  public static Intent getStopHupConnectionIntent(Context context) {
    Intent intent = new Intent(context, HapService.class);
    intent.setAction(ACTION_STOP_HUP_CONNECTION);
    return intent;
  }

  /**
   * The connector kinds the start switch can build: CertificateServer, DualServer or LocalServer.
   */
  public enum HupConnectorType {
    SECURED, UNSECURED, UNIVERSAL
  }
}
