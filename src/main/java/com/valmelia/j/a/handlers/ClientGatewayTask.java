/*
 * Answers a client gateway request with the server URL and the headers a client needs to call it.
 * When asked, it first refreshes the time offset, and on relogin also the user info. Any failed
 * refresh ends the task with error 150001. It then reads the session, builds an app token with the
 * key for the server URL and sends the result as a success response.
 */
package com.valmelia.j.a.handlers;

import android.util.Log;

import com.valmelia.application.manager.ApplicationSessionFactory;
import com.valmelia.application.model.SessionInfo;
import com.valmelia.i.install.ProfileSyncManager;
import com.valmelia.security.AppTokenGenerator;
import com.valmelia.choreo.security.KeyDecoder;
import com.valmelia.hap.A;
import com.valmelia.messaging.PendingRequest;
import com.valmelia.messaging.ResponseCodes;
import com.valmelia.mip.message.MessageUtils;
import com.valmelia.mip.message.MipResponse;
import com.valmelia.model.hu_info.HeadUnitInfo;
import com.valmelia.net.ApiClient;
import com.valmelia.net.NetResponse;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

final class ClientGatewayTask implements Runnable
{
	final ClientGatewayHandler owner;
	final PendingRequest request;

	ClientGatewayTask(ClientGatewayHandler owner, PendingRequest request)
	{
		this.owner = owner;
		this.request = request;
	}

	@Override public final void run()
	{
		PendingRequest pending = request;
		try
		{
			// relogin is checked first and already includes the time refresh, so app-token-sync
			// matters only when relogin is false.
			boolean reSync = pending.request.getBooleanHeader("app-token-sync");
			boolean relogin = pending.request.getBooleanHeader("relogin");

			NetResponse resp;
			if (relogin)
			{
				resp = ApiClient.execute(ApiClient.buildTimeRequest(), null);
				// A failed refresh answers with the error alone.
				if (HttpStatus.SC_OK == resp.code) ApiClient.saveTimeOffset(resp);
				else { ClientGatewayHandler.sendUnexpectedError(pending); return; }

				// User info is fetched only after the time refresh has succeeded.
				resp = ApiClient.execute(ApiClient.buildUserInfoRequest(), null);
				if (HttpStatus.SC_OK == resp.code) ApiClient.saveUserInfo(resp);
				else { ClientGatewayHandler.sendUnexpectedError(pending); return; }
			}
			else if (reSync)
			{
				resp = ApiClient.execute(ApiClient.buildTimeRequest(), null);
				if (HttpStatus.SC_OK == resp.code) ApiClient.saveTimeOffset(resp);
				else { ClientGatewayHandler.sendUnexpectedError(pending); return; }

			}
			JSONObject jsonObj = new JSONObject();
			JSONObject jsonData = new JSONObject();

			SessionInfo appInfo = ApplicationSessionFactory.createSession(A.getContext());

			jsonData.put("url", appInfo.server.url);
			JSONObject headers = new JSONObject();
			headers.put("Mip-Id", appInfo.session.mipId);
			headers.put("Auth-Token", appInfo.session.authToken);
			headers.put("Access-Key-Id", "<ACCESS_KEY_ID>");

			AppTokenGenerator gen = AppTokenGenerator.create();
			gen.version = "1";
			// The key is looked up from the same server URL that is put in the reply.
			gen.key = KeyDecoder.keyForHost(appInfo.server.url);
			headers.put("App-Token", gen.build());

			HeadUnitInfo hui = ProfileSyncManager.getConnectedHeadUnitInfo();
			// Hu-Id is added only when a head unit is connected; otherwise the header is left out.
			if (hui != null) headers.put("Hu-Id", hui.getHeadUnitSerialNumber());
			jsonData.put("headers", headers);

			jsonObj.put("data", jsonData);

			MessageUtils.addError(jsonObj, 150000);
			MipResponse response = new MipResponse(pending.request.requestNumber, HttpStatus.SC_OK,
				ResponseCodes.OK_REASON, MessageUtils.jsonContentTypeHeaders(), null, jsonObj.toString().getBytes());
			A.getInstance().hmiAppManager.sendNotification(response.toJson());
		}
		catch (JSONException e)
		{
			// A JSON failure is only logged, and no response is sent from this path.
			Log.e(ClientGatewayHandler.class.getSimpleName(), "JSON exception constructing client gateway headers " + e);
		}
	}
}
