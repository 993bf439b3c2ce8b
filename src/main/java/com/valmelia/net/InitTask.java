/*
 * Runs the start-up sequence off the main thread. When no tethering URL is stored, it fetches misc
 * config, which holds the services base URL and the tethering URL. It then refreshes the cached
 * app start-up commands, logs in, and fetches the terms text, a map token and the FAQ URL as
 * needed. Each step stores its results in preferences for later steps and for other code. The task
 * stops at the first non-2xx reply and returns it, a JSON error gives a code -1 response, and null
 * means every step succeeded. onPostExecute hands the result to the listener on the main thread.
 */
package com.valmelia.net;

import android.os.AsyncTask;

import com.valmelia.hap.A;
import com.valmelia.hap.C;
import com.valmelia.hap.P;
import com.valmelia.hap.UtilUi;
import com.fcagroup.connect.R;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public final class InitTask extends AsyncTask<Object, Void, NetResponse> {
    /**
     * Set in onPostExecute. A listener assigned after that point is not called, so such callers
     * must read done and result themselves.
     */
    public boolean done = false;
    public NetResponse result;
    public ResponseListener listener = null;

    @Override
    protected final NetResponse doInBackground(Object... params) {
        return loadInitConfig();
    }

    @Override
    protected final void onPostExecute(NetResponse netResponse) {
        done = true;
        this.result = netResponse;
        if (this.listener != null) {
            this.listener.onDone(this.result);
        }
    }

    private static NetResponse loadInitConfig() {
        NetResponse response = null;
        try {
            // Skipped once a tethering URL is stored, so the base URL from this response is not
            // fetched again on later runs.
            if (P.getTetheringUrl().length() <= 0) {
                String countryCode = P.getCountryId();
                // Uses the stored base URL or the default, because the new base URL is not known
                // yet.
                URL url = UrlBuilder.toUrl(UrlBuilder.getBaseUrl() + "account_services/api/1.0/static_content/misc/client_type/3/brand_id/10/country/" + countryCode);
                response = fetchResponse(url);
                // code / 100 groups the status: 204 gives 2 and continues, while 404 gives 4 and
                // is returned.
                if (response.code / 100 != 2) {
                    return response;
                }
                String jsonString = new String(response.content);
                JSONObject jo = new JSONObject(jsonString);
                String choreoUrl = jo.getString("choreoServicesUrl");
                // Later paths are appended with no leading slash, so a trailing slash is added:
                // "base" becomes "base/".
                P.setChoreoServicesUrl(!choreoUrl.endsWith("/") ? choreoUrl + "/" : choreoUrl);
                JSONObject joLinkAwayUrls = jo.optJSONObject("linkAwayUrls");
                if (joLinkAwayUrls != null) {
                    // The tethering url is read from the "linkAwayUrls" object.
                    P.setTetheringUrl(joLinkAwayUrls.optString("ChoreoMimicTetheringUrl"));
                }
            }

            String cmdStr = P.getS(P.KEY_APP_STARTUP, P.PREF_FILE_APP_STARTUP);
            // the cached startup commands are reused for up to one hour
            boolean isFresh = UtilUi.isFresh(C.MILS_HOUR, "A.KEY_LAST_UPDATE_TIME_APP_STARTUP_CMDS");
            // When the cache is fresh and non-empty, the parser does not run here, so A's map
            // keeps whatever it already holds.
            if (!isFresh || cmdStr.length() <= 0) {
                String countryCode = P.getCountryId();
                URL url = UrlBuilder.toUrl(UrlBuilder.getBaseUrl() + "account_services/api/1.0/static_content/app_startup_info/client_type/3/brand_id/10/country/" + countryCode);
                response = fetchResponse(url);
                if (response.code / 100 == 2) {
                    String startupInfo = new String(response.content);
                    // Parsed before anything is cached, so a JSONException leaves both the cache
                    // and the timestamp unwritten and the fetch is retried on the next run.
                    AppStartupParser.loadAppStartupInfo(startupInfo);
                    P.setS(P.KEY_APP_STARTUP, startupInfo, P.PREF_FILE_APP_STARTUP);
                    P.setL("A.KEY_LAST_UPDATE_TIME_APP_STARTUP_CMDS", System.currentTimeMillis());
                } else {
                    return response;
                }
            }

            String userId = P.getS(P.KEY_USER_ID);
            String bodyParameter = JsonRequests.buildUserInfo(userId);
            URL url = UrlBuilder.buildLoginUrl();
            ApiRequest request = new ApiRequest(url, bodyParameter, Header.CONTENT_TYPE_JSON);
            response = ApiClient.execute(request, null);
            // A failed login skips every later step, and its response falls through to the final
            // return.
            if (response.code / 100 == 2) {
                ApiClient.saveUserInfo(response);
                String termsUrl = P.getS(P.KEY_TERMS_URL, "");
                // An empty terms URL skips the download and keeps any terms text already stored.
                if (!termsUrl.isEmpty()) {
                    response = fetchResponse(UrlBuilder.toUrl(termsUrl));
                    if (response.code / 100 != 2) {
                        return response;
                    }
                    P.setS(P.KEY_TERMS_TXT, new String(response.content), P.PREF_FILE_TERMS);
                }

                String baiduUserToken = P.getS(P.KEY_BAIDU_USER_TOKEN);
                // The token is fetched only while none is stored. A reply without "userToken"
                // stores "", which causes another fetch on the next run.
                if (baiduUserToken.isEmpty()) {
                    URL baiduUrl = UrlBuilder.toUrl(UrlBuilder.getBaseUrl() + "/mip_services/content/api/1.0/baidu_map/token");
                    ApiRequest baiduRequest = new ApiRequest(baiduUrl, (String) null);
                    response = ApiClient.execute(baiduRequest, null);
                    if (response.code / 100 != 2) {
                        return response;
                    }
                    String baiduUserTokenContent = new String(response.content);
                    JSONObject json = new JSONObject(baiduUserTokenContent);
                    P.setS(P.KEY_BAIDU_USER_TOKEN, json.optString("userToken"));
                }

                String country = P.getCountryId();
                String languageCode = A.getContext().getString(R.string.backend_language_code);
                String urlstr = UrlBuilder.getBaseUrl() + "account_services/api/1.0/static_content/faqurl/country/" + country + "/language/" + languageCode + "/brand_id/10";
                URL faqUrl = UrlBuilder.toUrl(urlstr);
                response = fetchResponse(faqUrl);
                // A non-2xx FAQ reply is not returned early, but it still reaches the final return
                // as the result.
                if (response.code / 100 == 2) {
                    String faqJson = new String(response.content);
                    if (faqJson.length() > 0) {
                        JSONObject jo = new JSONObject(faqJson);
                        P.setFaqUrl(jo.optString("url"));
                    }
                    // Clearing the response is what marks the whole sequence as successful.
                    response = null;
                }
            }
        } catch (JSONException e) {
            // A JSON error in any step ends here with code -1 and an empty content type.
            response = new NetResponse(-1, "", "Invalid JSON".getBytes());
        }
        return response;
    }

    private static NetResponse fetchResponse(URL url) {
        // Used for the static-content and terms fetches. Unlike the map-token request, it passes
        // the JSON content type.
        ApiRequest request = new ApiRequest(url, null, Header.CONTENT_TYPE_JSON);
        return ApiClient.execute(request, null);
    }
}
