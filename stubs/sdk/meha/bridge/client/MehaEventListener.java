// Stands in for the MEHA SDK (not in the tree): the host app's side, given to MehaManager.register.
package meha.bridge.client;

import android.content.Context;

public interface MehaEventListener {
    /** A MEHA app has registered. */
    void onAdded(String appName, String version);

    /** A message from a MEHA app: an answer (sequenceNumber > 0) or an event of its own. */
    boolean onMessage(MehaMessage message);

    /** A registered MEHA app has died. */
    void onDead(String appName);

    /** Head unit type pushed to the apps with the connection state; may be null. */
    String getHuType();

    /** Package of the app with that name, or null for an unknown app. */
    String getPackageName(String appName);

    Context getContext();

    /** Whether the app calling in (its uid) may register. */
    boolean isMehaValid(int uid);

    /** The name the registry keeps an app under. */
    String normalizeMehaName(String appName);
}
