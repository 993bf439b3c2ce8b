package com.valmelia.j.a.responses.body;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.valmelia.hap.A;
import com.valmelia.hap.P;
import com.valmelia.net.ApiClient;
import com.valmelia.net.ApiRequest;
import com.valmelia.net.Header;
import com.valmelia.net.JsonReader;
import com.valmelia.net.NetResponse;
import com.valmelia.net.UrlBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ImageBodyBuilder extends BodyBuilder {
    private static final String TAG = ImageBodyBuilder.class.getSimpleName();

    @Override
    public final boolean prepare(JSONObject parameters) {
        boolean success = false;

        body = buildImage(parameters);

        if (null != body) {
            headers.put("Content-Type", "image/png");
            headers.put("Content-Length", this.body.length);
            // A missing appId or imageId is labelled "UNKNOWN" instead of failing prepare.
            headers.put("appId", JsonReader.getString(parameters, "appId", "UNKNOWN"));
            headers.put("imageId", JsonReader.getString(parameters, "imageId", "UNKNOWN"));

            success = true;
        }

        return success;
    }

    private static byte[] buildImage(JSONObject parameters) {
        byte[] imageDataBytes = null;

        try {
            byte[] retVal = null;
            Bitmap.CompressFormat imageFormat = Bitmap.CompressFormat.PNG;

            int requestedHeight = JsonReader.getInt(parameters, "height");
            int requestedWidth = JsonReader.getInt(parameters, "width");
            boolean ignoreRatio = JsonReader.getBoolean(parameters, "ignoreRatio");

            String imageUrl = JsonReader.getString(parameters, "url", "");
            if ((imageUrl.startsWith("http")) || (imageUrl.startsWith("https"))) {
                URL url = new URL(imageUrl);
                List<Header> headers = new ArrayList<Header>();
                headers.add(Header.CONTENT_TYPE_OCTET_STREAM);
                // The login goes only to the backend's own services url.
                if (imageUrl.startsWith(UrlBuilder.getBaseUrl())) {
                    headers.add(new Header("Mip-Id", P.getMipId()));
                    headers.add(new Header("Auth-Token", P.getAuthToken()));
                }

                ApiRequest apiRequest = new ApiRequest(url, headers);

                NetResponse response = ApiClient.execute(apiRequest, null);
                // Any status other than 200 leaves retVal null, so the whole build fails.
                if (200 == response.code) {
                    retVal = response.content;
                }
            } else if (imageUrl.startsWith("file:///HMI_ROOT/")) {
                // Strips the same 17-character prefix and applies the same ".." check as
                // FileBodyBuilder, so a path that climbs out of the app directory gives null.
                String relativePath = imageUrl.substring(17);
                if (!isWithinAppDir(relativePath)) {
                    return null;
                }
                FileInputStream fileInputStream = new FileInputStream(new File(A.getAppDir(), relativePath));
                // A file that doesn't decode as an image gives null; one that does is re-encoded
                // as PNG at quality 100.
                Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream);
                fileInputStream.close();
                if (null != bitmap) {
                    retVal = compressBitmap(bitmap, imageFormat);
                }
            } else if (!imageUrl.startsWith("hap://")) {
                // Any other url, including an empty or missing one, is treated as Base64 data.
                // Input that Base64 can't parse throws IllegalArgumentException, which the catch
                // below turns into null.
                retVal = Base64.decode(imageUrl, Base64.DEFAULT);
            }

            // Without a positive width and height, the bytes are returned as they were downloaded
            // or decoded, with no re-encoding.
            if ((null != retVal) && (requestedWidth > 0) && (requestedHeight > 0)) {
                // Fall back to the unscaled image if resizing fails
                imageDataBytes = retVal;
                Bitmap bitmap = BitmapFactory.decodeByteArray(retVal, 0, retVal.length);

                if (null != bitmap) {
                    int originalWidth = bitmap.getWidth();
                    int originalHeight = bitmap.getHeight();

                    if ((originalWidth > requestedWidth) || (originalHeight > requestedHeight)) {
                        // Example: 800x400 into a 200x200 box gives ratios 4.0 and 2.0. The width
                        // ratio is larger, so the width stays 200 and the height becomes 400 / 4 =
                        // 100. With ignoreRatio the result is exactly 200x200, which stretches the
                        // image.
                        float widthRatio = ((float) originalWidth / requestedWidth);
                        float heightRatio = ((float) originalHeight / requestedHeight);
                        int trueWidth = requestedWidth;
                        int trueHeight = requestedHeight;
                        if (!ignoreRatio) {
                            if (widthRatio > heightRatio) {
                                trueHeight = (int) (originalHeight / widthRatio);
                            } else {
                                trueWidth = (int) (originalWidth / heightRatio);
                            }
                        }
                        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, trueWidth, trueHeight, true);

                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(retVal.length);
                        // For PNG the quality argument of 90 is ignored, because the format is
                        // lossless.
                        resizedBitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                        retVal = outputStream.toByteArray();
                        outputStream.close();
                    } else {
                        // An image that already fits keeps its size but is still re-encoded, so
                        // both branches give PNG bytes.
                        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, originalWidth, originalHeight, true);
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(retVal.length);
                        resizedBitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                        retVal = outputStream.toByteArray();
                        outputStream.close();
                    }
                } else {
                    // When a size was requested, bytes that don't decode as an image fail the
                    // build, even though imageDataBytes briefly held them.
                    retVal = null;
                }
            }

            // Reached only when nothing threw. If resizing throws, the earlier assignment remains
            // in place.
            imageDataBytes = retVal;
        } catch (Exception e) {
            // ignored
        }

        return imageDataBytes;
    }

    /**
     * Same depth rule as FileBodyBuilder.isWithinAppDir: "./x/../y" passes and "../y" fails.
     */
    private static boolean isWithinAppDir(String relativePath) {
        int depth = 0;
        for (String segment : relativePath.split("/")) {
            if (segment.equals("..")) {
                if (--depth < 0) {
                    return false;
                }
            } else if (!segment.isEmpty() && !segment.equals(".")) {
                depth++;
            }
        }
        return true;
    }

    /**
     * Encodes at quality 100 into memory. A null bitmap or an encoding error returns whatever was
     * written, which may be an empty array. Closing a ByteArrayOutputStream has no effect, so
     * toByteArray still works after the finally block.
     */
    private static byte[] compressBitmap(Bitmap originalBitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        try {
            if (null != originalBitmap) {
                originalBitmap.compress(format, 100, outputStream);
                outputStream.flush();
                outputStream.close();
            }
        } catch (IOException e) {
            // ignored
        } finally {
            try {
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                // ignored
            }
        }

        return outputStream.toByteArray();
    }
}
