package com.valmelia.hap;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.format.Time;

import com.valmelia.ui.dialogs.UpgradeDialog;

/**
 * UI helper routines.
 */
public class UtilUi {

	/**
	 * Set app state - if user wants to turn an app on, where appropriate, will enforce some startup steps
	 * Can show the UpgradeDialog install prompt, or start the ActConfirmGoToLogin or ActPostAppState Activity
	 * Needs: context (to start activity)<br/>
	 * If isOn==true then just below we check for nomadic/login<br/>
	 * If isOn==false then post the state directly
	 */
	public static void setAppState(Context context, long appId, boolean isOn) {
		// Assumes the app id is known to dbApps; the fields read below are used without a null
		// check.
		MetaApp ma = A.getInstance().dbApps.getApp( appId );
		// Turning on a nomadic app whose package is missing shows the install prompt first and
		// posts nothing.
		if ( isOn && ma.hasNomadic && !A.isAppInstalled(ma.packageName) )
		{	// nomadic app not installed yet
			UpgradeDialog dlg = new UpgradeDialog(context, "", "", "", ma.packageName);
			dlg.show();
		} else
		if ( isOn && ma.needLogin )
		{
			Intent intent = new Intent(context, ActConfirmGoToLogin.class);
			// The extra key is the literal string, so receiving activities must read the same
			// literal.
			intent.putExtra("DbApps.KEY_APP_ID", appId);
			context.startActivity(intent);
		} else
		{
			Intent intent = new Intent(context, ActPostAppState.class);
			intent.putExtra("DbApps.KEY_APP_ID", appId);
			intent.putExtra("DbApps.KEY_IS_ON", isOn);
			context.startActivity(intent);
		}
	}


	/**
	 * Check to see if cache is fresh: Given maxTime (in millis), and time prefName where info was
	 * last updated: Compare curTime, return whether cache info is fresh.
	 */
  public static boolean isFresh(
        long maxTime,
        String prefName) {

    // An unset preference reads as 0, so the cache counts as stale unless maxTime exceeds the
    // current epoch time.
    long    lastCache   = P.getL(prefName, 0);
    long    curTime     = System.currentTimeMillis();
    // Fresh strictly before expiry: written at 1000 with maxTime 500, it is fresh at 1499 and
    // stale at 1500.
    return ( curTime < (lastCache + maxTime) );
  }

	public static String locToString(Location loc) {
		String s;
		if ( loc == null )
			s = "NULL" + "\n";
		else
		{
			Time fixTime = new Time();
			fixTime.set(loc.getTime());
			// Only minute and second of the fix time are shown, without zero padding, e.g. 5:7.
			String strLocTime = " " + fixTime.minute + ":" + fixTime.second;

			String strCoord = String.format(" %.6f,%.6f", loc.getLatitude(), loc.getLongitude() );
			// When there is no accuracy a single space keeps the fields separated.
			String strAcc   = loc.hasAccuracy() ? String.format(" acc=%.0f", loc.getAccuracy()) : " ";
			s = loc.getProvider() + strAcc + strCoord + strLocTime + "\n";
		}
		return s;
	}
}
