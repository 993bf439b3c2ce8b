/*
 * Answers a location request away from the handler's thread. handleMessage hands the
 * PendingRequest to a LocationTask running on a new thread, and that task calls sendLocation.
 * sendLocation reads A.getLocation and replies with latitude, longitude and, when one can be
 * named, a provider label under data with 150000. No location gives a 170000 error and a JSON
 * failure gives 150001; the reply goes through hmiAppManager from the worker thread.
 */
package com.valmelia.j.a.handlers;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.valmelia.hap.A;
import com.valmelia.messaging.PendingRequest;
import com.valmelia.messaging.ResponseCodes;
import com.valmelia.mip.message.MessageUtils;
import com.valmelia.mip.message.MipResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link Handler} for processing location requests.
 * 
 */
public class LocationHandler extends Handler {

	/** Tag used for logging. */
	private static final String TAG = LocationHandler.class.getSimpleName();

	@Override
	public void handleMessage(Message msg) {

		final PendingRequest message = (PendingRequest) msg.obj;
		
		// One new thread is started per request, so a slow location read does not block this
		// handler's looper.
		LocationTask task = new LocationTask(this, message);
		new Thread(task).start();
		
	}

	public static void sendLocation(PendingRequest message) {
		MipResponse mipMessage;
		try {
			Location loc = A.getLocation();
			JSONObject data = null;
			if (loc != null) {
				data = new JSONObject();
				data.put("latitude", loc.getLatitude());
				data.put("longitude", loc.getLongitude());
				final String provider = getLocationProvider(loc);
				if (provider != null) {
					data.put("provider", provider);
				}
			}
			if (data != null) {
				JSONObject json = new JSONObject();
				json.put("data", data);
				MessageUtils.addError(json, 150000);

				mipMessage = new MipResponse(message.request.requestNumber, 200,
						ResponseCodes.OK_REASON,
						MessageUtils.jsonContentTypeHeaders(), null, json
								.toString().getBytes());
			} else {
				// A null location leaves data null and gives a 170000 error.
				mipMessage = MipResponse.error(message.request.requestNumber,
						170000);
			}
		} catch (JSONException e) {
			mipMessage = MipResponse.error(message.request.requestNumber,
					150001);
		}

		A.getInstance().hmiAppManager.sendNotification(mipMessage.toJson());
	}

	/**
	 * Maps a Location to a label. The GPS provider gives handsetGps; otherwise the
	 * networkLocationType extra picks handsetCellTower for network, handsetWifi for wifi or
	 * handsetGps for gps. A null extras bundle or a missing extra throws inside the try and is
	 * caught, so it returns null, as does any other value, and then no provider field is sent.
	 */
	private static String getLocationProvider(Location location) {
		String result = null;
		if (location != null) {
			if (location.getProvider().equalsIgnoreCase(
					LocationManager.GPS_PROVIDER)) {
				result = "handsetGps";
			} else {
				Bundle extras = null;
				try {
					extras = location.getExtras();
					String source = extras.getString("networkLocationType");
					if (source.equalsIgnoreCase("network")) {
						result = "handsetCellTower";
					} else if (source.equalsIgnoreCase("wifi")) {
						result = "handsetWifi";
					} else if (source.equalsIgnoreCase("gps")) {
						result = "handsetGps";
					}
				} catch (Exception ex) {
				}
			}
		}
		return result;
	}
}
