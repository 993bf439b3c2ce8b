package com.valmelia.j.a.responses.body;

import com.valmelia.hap.A;
import com.valmelia.net.JsonReader;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class FileBodyBuilder extends BodyBuilder {
    @SuppressWarnings("unused")
    private static final String TAG = FileBodyBuilder.class.getSimpleName();

    private final String contentUrlKey = "url";

    @Override
    public final boolean prepare(JSONObject parameters) {
        boolean success = false;

        String url = JsonReader.getString(parameters, contentUrlKey, null);

        if (null != url && url.startsWith("file:///HMI_ROOT/")) {
            String relativePath = url.substring(17);
            if (!isWithinAppDir(relativePath)) {
                return false;
            }
            try {
                body = org.apache.commons.io.FileUtils.readFileToByteArray(new File(A.getAppDir(), relativePath));

                headers.put("Content-Length", body.length);

                success = true;
            } catch (IOException e) {
                // Fall-through to false.
            }
        }

        return success;
    }

    /**
     * Walks the path segment by segment, counting depth and skipping empty and "." segments. It
     * rejects the path as soon as ".." would climb above the start: "a/../b" passes (depth 1, 0,
     * 1), while "a/../../b" fails on reaching -1.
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
}
