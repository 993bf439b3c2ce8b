/*
 * Static HTTP client that builds the user-info and server-time requests, runs requests over
 * HttpURLConnection and saves the results through P's setters. execute first checks the clock
 * corrected by the stored offset and resyncs it if needed. It then opens the connection with
 * per-host TLS setup and header substitution. After a 401 it refreshes the time or login data and
 * sends the request once more, then reads the body, optionally appending it to a file. execute
 * does not throw: failures come back as a NetResponse with code 0 and the exception text as
 * content.
 */
package com.valmelia.net;

import com.valmelia.choreo.security.KeyConstants;
import com.valmelia.choreo.security.KeyDecoder;
import com.valmelia.security.AppTokenGenerator;
import com.valmelia.security.TrustManagerProvider;
import com.valmelia.hap.ErrMsgConverter;
import com.valmelia.hap.P;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {

  public static ApiRequest buildUserInfoRequest()
  {
    // The stored user id is read when this is called; the request goes to the login URL with a
    // JSON content type.
    final String body = JsonRequests.buildUserInfo(P.getS(P.KEY_USER_ID));
    final URL url = UrlBuilder.buildLoginUrl();
    return new ApiRequest(url, body, Header.CONTENT_TYPE_JSON);
  }

  public static ApiRequest buildTimeRequest()
  {
    final URL url = UrlBuilder.toUrl(UrlBuilder.getBaseUrl() + "mip_services/core/api/1.0/miscellaneous/time");
    // The body is null, so openConnection opens no output stream for this request.
    return new ApiRequest(url, null, Header.CONTENT_TYPE_JSON);
  }

  public static  void saveUserInfo(final NetResponse response)
  throws JSONException
  {
    // Content decodes with the platform charset; missing fields fall back to empty strings or 0,
    // but content that is not JSON throws JSONException.
    final String raw = new String(response.content);
    final JSONObject json = new JSONObject(raw);
    String userId = json.optString("userId", "");
    String mipId = json.optString("mipId", "");
    String authToken = json.optString("authToken", "");
    String termsUrl = json.optString("latestTermsConditionsurl", "");
    int termsVer = json.optInt("latestTermsAndConditionsVersion", 0);
    JSONArray roles = json.optJSONArray("roles");

    // Terms URLs shorter than 6 characters, including an empty one, are stored as empty.
    if (termsUrl.length() < 6) {
      termsUrl = "";
    }

    P.setS(P.KEY_USER_ID, userId);
    P.setS(P.KEY_TERMS_URL, termsUrl);
    P.setI(P.KEY_TERMS_VER, termsVer);
    P.setLoginInfo(mipId, authToken);
    // When roles is absent, savePurchasePermission only records false.
    savePurchasePermission(roles);
  }

  public static  void saveTimeOffset(final NetResponse response)
  throws JSONException
  {
    final String raw = new String(response.content);
    final JSONObject json = new JSONObject(raw);
    // A missing time field gives an empty string, and Long.parseLong then throws
    // NumberFormatException, which is not a JSONException.
    long serverTs = Long.parseLong(json.optString("time"));
    // The offset is server time minus device time in milliseconds, e.g. server 1000500 and device
    // 1000000 store 500, and execute adds it to currentTimeMillis to estimate the server clock.
    final long diff = serverTs - System.currentTimeMillis();
    P.setL(P.KEY_TIME_DIFF, diff);
  }


  private static  void savePurchasePermission(final JSONArray roles)
  throws JSONException
  {
    boolean canBuy = false;
    // The flag is written false first, so a response without the permission clears an earlier true
    // value.
    P.setB("P.KEY_CAN_BUY_SUB", canBuy);
    if(roles == null)return; 

    for(int i = 0; i < roles.length(); i++)
    {
      JSONObject role = roles.getJSONObject(i);
      JSONArray perms = role.optJSONArray("permissions");

      for(int j = 0; j < perms.length(); j++)
      {
        JSONObject perm = perms.getJSONObject(j);
        String type = perm.getString("resourceType");
        // The search stops at the first permission, in any role, whose resourceType is
        // PAY_FOR_SUB.
        if("PAY_FOR_SUB".equals(type))
        {
          canBuy = true;
          P.setB("P.KEY_CAN_BUY_SUB", canBuy);
          return;
        }
      }
    }

  }

  public static NetResponse execute(final ApiRequest request, final File savePoint)
  {
    HttpURLConnection connection = null;
    InputStream is = null;
    BufferedOutputStream bufferedOs = null;
    try {
      long curTime = System.currentTimeMillis();

      // Reset the server time offset and resync if the corrected clock is outside 2010..2030; the
      // time request that resyncs skips the check, so a device clock outside it cannot recurse
      if( (curTime + P.getL(P.KEY_TIME_DIFF, 0) < 1262304000000L || (curTime + P.getL(P.KEY_TIME_DIFF, 0) > 1893456000000L)) && !request.url.toString().equals(buildTimeRequest().url.toString())){
        // Zeroing first means that if the time request fails, the corrected clock falls back to
        // the raw device clock.
        P.setL(P.KEY_TIME_DIFF, 0);
        syncTime();
      }

      connection = openConnection(request);
      int responseCode = connection.getResponseCode();
      // Re-Logging in
      if(HttpURLConnection.HTTP_UNAUTHORIZED == responseCode){
    	// The error body is read before anything else so the server's message code can choose the
    	// recovery path.
    	byte[] content = readStream(connection.getErrorStream());
    	String contentType = connection.getContentType();
    	NetResponse response = new NetResponse(responseCode, (contentType == null) ? "" : contentType, content);
        int msgCode = ErrMsgConverter.getMsgCode(response);

        // Message code 1008 refreshes only the time offset; any other 401 refreshes the time and
        // then fetches user info, which saves the new login data.
        if(msgCode == 1008){
        	syncTime();
        }
        	else{
	    		try
	    		{
					//re-login
					NetResponse timeResponse = execute(buildTimeRequest(), null);
					if(HttpURLConnection.HTTP_OK == timeResponse.code)
					{					
						saveTimeOffset(timeResponse);
					}
					NetResponse userInfoResponse = execute(buildUserInfoRequest(), null);
					if(HttpURLConnection.HTTP_OK == userInfoResponse.code)
					{
						saveUserInfo(userInfoResponse);
					}
	    		}
				catch (JSONException e)
				{
					//discard
				}
    		}
    	// The first connection is closed and the same request is sent once more; a second 401 is
    	// not retried and is returned like any other error status.
    	connection.disconnect();
    	connection = openConnection(request);
        responseCode = connection.getResponseCode();
      }
      
      byte[] content;

      // A 204 gives empty content without reading any stream.
      if (HttpURLConnection.HTTP_NO_CONTENT == responseCode) {
        content = new byte[0];
      }
      else if (HttpURLConnection.HTTP_OK == responseCode)
      {
        is = connection.getInputStream();
        // With a save file the body is kept in memory and also appended to the file, which opens
        // in append mode so earlier bytes stay; content holds only this response.
        if (null != savePoint) {

                if (is != null) {
                    final byte[] read = new byte[16 * 1024];
                    final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bufferedOs = 
                new BufferedOutputStream(new FileOutputStream(savePoint, true));
                    while (true) {
                  
                        int r = is.read(read, 0, read.length);
                        if (-1 == r) {
                        	
                            break;
                        }
                        bos.write(read, 0, r);
                        bufferedOs.write(read, 0, r);
                        
                    }
                    content = bos.toByteArray();
                    bos.close();
                    bufferedOs.close();
                } else {
                    content = new byte[0];
                }
            } else {
                
                content = readStream(is);
            }
        }
      else
      {
    	is = connection.getErrorStream();
        // Any other status reads the error stream, which may be null; readStream then returns an
        // empty array.
        content = readStream(is);
      }
      String contentType = connection.getContentType();
      return new NetResponse(responseCode,
          (contentType == null) ? "" : contentType, content);
    } catch (final Exception e) {
      // Any exception, whether from connecting, reading or the re-login path, becomes code 0 with
      // the exception text as body, so callers check the code instead of catching.
      return new NetResponse(0, "", e.toString().getBytes());
    } finally {
      // These cleanups also run after the return statements inside try, closing the stream and
      // file and disconnecting.
      if (null != is) {
        try {
          is.close();
        } catch (final IOException ignored) { }
      }

      if (null != bufferedOs) {
        try {
          bufferedOs.close();
        } catch (final IOException ignored) { }
      }

      if (null != connection) {
        connection.disconnect();
      }
    }
  }



  private static  void syncTime()
  {
    try
    {
      final NetResponse timeResponse = execute(buildTimeRequest(), null);
      // Only JSON errors are swallowed here; a non-200 reply leaves the stored offset unchanged.
      if(HttpURLConnection.HTTP_OK == timeResponse.code)
      {                 
        saveTimeOffset(timeResponse);
      }

    }
    catch (JSONException e)
    {
      //discard
    }
  }

  private static  HttpURLConnection openConnection(final ApiRequest request)
  throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, KeyManagementException
  {
    final URL url = request.url;
    HttpURLConnection connection = null;
    final String protocol = url.getProtocol();
    // Plain http gets no TLS setup and no Access-Key-Id or App-Token headers.
    if("http".equals(protocol))
    {
      connection = (HttpURLConnection)url.openConnection();
    }
    else if("https".equals(protocol))
    {
      final String urlString = url.toString();
      final String key = KeyDecoder.keyForHost(urlString);
      // The host's key and version are set on the shared token generator before token() is called
      // below, so these steps must stay in this order.
      AppTokenGenerator.instance().key = key;
      AppTokenGenerator.instance().version = "1";
      SSLContext sslContext = SSLContext.getInstance("TLS");
      // A null key manager and random source leave those to SSLContext defaults; only the trust
      // managers come from the provider.
      sslContext.init(null, TrustManagerProvider.instance().trustManagers, null);

      HttpsURLConnection httpsConnection = (HttpsURLConnection)url.openConnection();
      
      final String trustStoreName = KeyConstants.trustStoreNameFor(urlString);
      // The custom socket factory is installed only when the URL has a trust store name; other
      // hosts keep the connection's default factory.
      if( !trustStoreName.isEmpty()){
        httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
      }

      httpsConnection.setRequestProperty("Access-Key-Id", "YOUR_ACCESS_KEY_ID");
      httpsConnection.setRequestProperty("App-Token", AppTokenGenerator.instance().token());
      connection = httpsConnection;
    }
    else
    {
      throw new IOException("Unsupported protocol: " + protocol);
    }

    connection.setRequestMethod(request.method);
    for (Header header : request.headers) {
      // Auth-Token and Mip-Id are read from P when connecting rather than taken from the request,
      // so the reopened connection after a 401 sends whatever P holds then.
      if(header.name.equals("Auth-Token")){
        connection.setRequestProperty(header.name, P.getAuthToken());
      }else if(header.name.equals("Mip-Id")){
        connection.setRequestProperty(header.name, P.getMipId());
      }else
       connection.setRequestProperty(header.name, header.value);
    }
    // Both timeouts are in milliseconds: 20 s to connect and 30 s per read.
    connection.setConnectTimeout(20000);
    connection.setReadTimeout(30000);
    if (null != request.body) {
      connection.setDoOutput(true);
      connection.getOutputStream().write(request.body);
    }
      
    return connection;
  }

  private static final  byte[] readStream(final InputStream is)
  throws IOException
  {
    final byte[] rv;
    // A null stream, which getErrorStream can return, reads as empty content.
    if (null != is) {
      // The stream is read in 16 KiB chunks until end of stream, and the whole body is held in
      // memory.
      final byte[] read = new byte[16 * 1024];
      final ByteArrayOutputStream bos = new ByteArrayOutputStream();
      while (true) {
        final int r = is.read(read, 0, read.length);
        if (-1 == r) {
          break;
        }
        bos.write(read, 0, r);
      }
      rv = bos.toByteArray();
      bos.close();
    } else {
      rv = new byte[0];
    }
    return rv;
  }

}
