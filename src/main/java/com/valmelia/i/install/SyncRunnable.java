/*
 * Performs one sync pass against the server for the connected head unit. It sends a start event,
 * posts the local profile and head unit checksums, and reads back whether each side is already in
 * sync. An out-of-date profile is fetched, stored and applied through ProfileApplier, and an
 * out-of-date head unit goes through OtaExchange. Both parts run even if the first fails, and a
 * complete event with the resulting app list follows.
 */
package com.valmelia.i.install;

import com.valmelia.appstorage.AppRegistry;
import com.valmelia.hap.A;
import com.valmelia.hap.C;
import com.valmelia.hap.P;
import com.valmelia.model.profile.AppsProfileResponse;
import com.valmelia.net.ApiClient;
import com.valmelia.net.ApiRequest;
import com.valmelia.net.JsonRequests;
import com.valmelia.net.NetResponse;
import com.valmelia.net.UrlBuilder;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

final class SyncRunnable implements Runnable {

    final ProfileSyncManager owner;

    SyncRunnable(ProfileSyncManager profileSyncManager) {
        this.owner = profileSyncManager;
    }

    @Override
    public final void run() {

        // Sync only with a known, connected head unit
        if (owner.headUnitInfo == null) {
            return;
        }
        if (!A.getInstance().isLogHuConnected()) {
            return;
        }

        // The start event goes out before any network call, so a failed request is followed by an
        // error event rather than a complete one.
        ProfileEvents.sendStartEvent();
        try {
            final URL url = UrlBuilder.toUrl(UrlBuilder.getBaseUrl() + "mip_services/core/api/" + C.PROFILE_SYNC_API_VERSION + "/sync");

            final String requestContent = JsonRequests.buildProfileSyncRequest(owner.headUnitInfo, owner.fetchProfileChecksum(owner.headUnitInfo),
                    owner.fetchHeadUnitChecksum(owner.headUnitInfo));
            ApiRequest request = new ApiRequest(url, requestContent);

            NetResponse response = ApiClient.execute(request, null);

            if (response.code == 200) {

                final String responseContent = new String(response.content);

                final JSONObject jsonResponse = new JSONObject(responseContent);
                // optBoolean returns false when the key is missing, so an absent flag triggers
                // that part of the sync.
                boolean profileSyncSuccess = jsonResponse
                        .optBoolean("profileSync");
                boolean hupSyncSuccess = jsonResponse
                        .optBoolean("hupSync");
                if (!profileSyncSuccess) {
                    final ProfileApplier profileApplier = new ProfileApplier(owner.context, owner.headUnitInfo,
                            AppRegistry.create(owner.context).toCategoryJson());
                    final AppsProfileResponse resp;
                    URL profileUrl = UrlBuilder.toUrl(UrlBuilder.getBaseUrl() + "mip_services/core/api/" + C.PROFILE_EXCHANGE_API_VERSION + "/profile/enhanced");
                    final String reqContent = JsonRequests.buildAppListRequest(profileApplier.context, profileApplier.headUnitInfo, profileApplier.installedApps);
                    ApiRequest req = new ApiRequest(profileUrl, reqContent);
                    NetResponse profileResp = ApiClient.execute(req, null);

                    if (profileResp.code == 200) {
                        final String requiredAppsJson = new String(profileResp.content);
                        // The raw profile is saved before it is applied, so it is stored even if
                        // installs later fail.
                        P.setS(P.KEY_PROFILE, requiredAppsJson, P.PREF_FILE_PROFILE);
                        resp = A.getInstance().getGson().fromJson(requiredAppsJson, AppsProfileResponse.class);
                        profileApplier.notifyProgress(resp.getApps());
                        profileSyncSuccess = profileApplier.applyAppChanges(resp
                                .getApps());
                    } else {
                        profileSyncSuccess = false;
                        String profileResponse = new String(profileResp.content);
                        // Only a 400 body is parsed for a server error code; other statuses just
                        // end in the generic profile error.
                        if (profileResp.code == 400) {
                            ProfileEvents.handleErrorResponse(profileResponse);
                        }
                    }
                    if (!profileSyncSuccess) {
                        // This is also sent after a 400's own error event, so that case reports
                        // two errors.
                        ProfileEvents.sendErrorEvent(174001);
                    }
                }

                if (!hupSyncSuccess) {
                    hupSyncSuccess = OtaExchange.performOtaExchange(owner.context, owner.headUnitInfo);
                    if (!hupSyncSuccess) {
                        ProfileEvents
                                .sendErrorEvent(174003);
                    }
                }

                // Only this path sets the flag; a non-200 sync response or a JSON failure leaves
                // the previous value.
                owner.syncSucceeded = profileSyncSuccess && hupSyncSuccess;
                AppRegistry appRegistry = AppRegistry.create(owner.context);

                String apps = appRegistry.toJson().toString();
                ProfileEvents.sendCompleteEvent(apps);
            } else {
                ProfileEvents.sendErrorEvent(174000);
            }

        } catch (JSONException e) {
            // This also catches bad JSON in either response, which is reported with the same code
            // as a non-200 sync status.
            ProfileEvents.sendErrorEvent(174000);
        }
    }

}
