// Stand-in for cloudinary-android's com.cloudinary.android.UploaderStrategy (the served cloudinary-android builds need
// AndroidX). cloudinary-core takes this strategy first when it is present. Like the Android library it posts the
// upload as multipart/form-data with HttpURLConnection: cloudinary-http44's Apache HttpClient 4.4 cannot run on
// Android, whose framework keeps older org.apache.http classes (AllowAllHostnameVerifier without INSTANCE).
package com.cloudinary.android;

import com.cloudinary.ProgressCallback;
import com.cloudinary.Util;
import com.cloudinary.strategies.AbstractUploaderStrategy;
import com.cloudinary.utils.ObjectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class UploaderStrategy extends AbstractUploaderStrategy {

    /** Uploads the file's bytes with the (signed) parameters; the answer is Cloudinary's JSON as a map. */
    @Override
    public Map callApi(String action, Map<String, Object> params, Map options, Object file,
            ProgressCallback progressCallback) throws IOException {
        if (options == null) {
            options = ObjectUtils.emptyMap();
        }
        boolean returnError = ObjectUtils.asBoolean(options.get("return_error"), false);
        if (requiresSigning(action, options)) {
            uploader.signRequestParams(params, options);
        } else {
            Util.clearEmpty(params);
        }
        String boundary = "cloudinary" + System.nanoTime();
        HttpURLConnection connection = (HttpURLConnection) new URL(buildUploadUrl(action, options)).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (param.getValue() != null) {
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
                            + "\"\r\n\r\n" + param.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
                }
            }
            out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"file\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n");
            // Only a byte array is taken; a File, path or stream fails this cast, while the
            // library uploads those too.
            out.write((byte[]) file);
            out.writeBytes("\r\n--" + boundary + "--\r\n");
        }
        int code = connection.getResponseCode();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        return processResponse(returnError, code, body.toString("UTF-8"));
    }
}
