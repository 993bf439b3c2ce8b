/*
 * Asks the server which head unit components are out of date and downloads each missing one as an
 * OTA package. Components whose checksum matches a file already stored locally are skipped, and
 * the first failed download stops the loop. Only when every needed download succeeds is the whole
 * server response reported as a head unit event.
 */
package com.valmelia.i.install;

import android.content.Context;

import com.valmelia.appstorage.FileStorage;
import com.valmelia.hap.A;
import com.valmelia.hap.C;
import com.valmelia.messaging.PendingRequest;
import com.valmelia.notify.handler.NotificationMessageHandler;
import com.valmelia.mip.message.MessageUtils;
import com.valmelia.mip.message.MipRequest;
import com.valmelia.model.hu_info.HeadUnitInfo;
import com.valmelia.model.ota.HeadUnitComponent;
import com.valmelia.model.ota.OtaUpdateHolder;
import com.valmelia.model.ota.OtaUpdatedNotification;
import com.valmelia.net.ApiClient;
import com.valmelia.net.ApiRequest;
import com.valmelia.net.JsonRequests;
import com.valmelia.net.NetResponse;
import com.valmelia.net.UrlBuilder;

import java.net.URL;

public class OtaExchange {

	private static final String TAG = OtaExchange.class.getSimpleName();

	public static boolean performOtaExchange(Context context,
			HeadUnitInfo headUnitInfo) {
		boolean retVal = true;
		URL urlForOTAExchange = UrlBuilder.toUrl(UrlBuilder.getBaseUrl()
				+ "mip_services/core/api/" + C.HUP_OTA_API_VERSION + "/hup/ota");
		String contentForOTA = JsonRequests.buildChecksumRequest(context,
				headUnitInfo);
		ApiRequest otaExchangeRequest = new ApiRequest(urlForOTAExchange,
				contentForOTA);
		NetResponse resp = ApiClient.execute(otaExchangeRequest, null);
		// Any non-200 status fails the exchange without parsing the body.
		if (resp.code != 200)
			return false;
		else {
			OtaUpdateHolder otaResp = A.getInstance().getGson()
					.fromJson(new String(resp.content), OtaUpdateHolder.class);
			// A null body or a missing component list leaves retVal true, and no event is sent.
			if (otaResp != null
					&& otaResp.getHeadUnitComponent() != null) {
				// Download only components not already stored locally
				for (HeadUnitComponent hucomponent : otaResp
						.getHeadUnitComponent()) {
					if (FileStorage.findByDigest(hucomponent.getChecksum())==null){
						if (!AppPackageInstaller.downloadWithChecksum(context,
								hucomponent.getType(),
								hucomponent.getVersion(),
								hucomponent.getHupDownloadURI(),
								hucomponent.getChecksum())) {
							// The break skips the remaining components and the event, so a partial
							// update is never reported.
							retVal = false;
							break;
						}
					}
				}
				if (retVal) {
					OtaUpdatedNotification otaNotification = new OtaUpdatedNotification();
					otaNotification.setData(otaResp);
					byte[] content = A.getInstance().getGson().toJson(otaNotification)
							.getBytes();
					MipRequest mipRequest = new MipRequest(-1, 
							"POST",
							"/hap/api/1.0/headunit/event", null,
							MessageUtils.jsonContentTypeHeaders(),
							content);
					// The event is paired with a NotificationMessageHandler and handed on as a
					// pending request; this method neither waits for nor checks its outcome.
					PendingRequest pendingRequest = new PendingRequest(
							mipRequest,
							null,
							new NotificationMessageHandler());
					// Report the updated components as a head unit event.
					A.getInstance().processMipTransaction(pendingRequest);
				}
			}
		}
		return retVal;
	}

}
