/*
 * Uploads a picked image as the user's profile picture and hands back the updated user.
 * uploadImage checks the token, then on a new thread reads the whole image with read, chooses a
 * content type and file name, writes one multipart part by hand and parses the answer with
 * ProfileApi.readJson. The outcome goes to the callback through a main-thread Handler. No state is
 * kept between calls, so overlapping uploads run independently.
 */
package com.dorlara.app.network;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.dorlara.app.MyApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Uploads a picked profile image: reads it through the ContentResolver and sends it as
 * multipart/form-data (field "image") to POST /profile/image, all on a background thread. The
 * callback runs on the main thread; onSuccess always gets the updated user, never null.
 */
public class ProfileImageApi {

    public interface Callback {
        void onSuccess(JSONObject updatedUser);

        void onError(String message);
    }

    private static final String BASE_URL = "https://backend.example";

    private ProfileImageApi() {
    }

    public static void uploadImage(Context context, Uri imageUri, Callback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        String token = MyApplication.getInstance().getToken();
        if (token == null || token.isEmpty()) {
            main.post(() -> callback.onError("Please sign in again."));
            return;
        }
        // The thread captures only the application context, so an activity passed in is not held
        // while the upload runs.
        Context app = context.getApplicationContext();

        new Thread(() -> {
            JSONObject user = null;
            String error;
            try {
                byte[] image = read(app, imageUri);
                String type = app.getContentResolver().getType(imageUri);
                // When the resolver knows no type, the leading bytes are sniffed, and JPEG is the
                // last fallback.
                if (type == null) type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(image));
                if (type == null) type = "image/jpeg";
                // The name takes the subtype, e.g. image/png gives profile.png; a type without a
                // slash gives indexOf -1, so substring(0) puts the whole type after the dot.
                String fileName = "profile." + type.substring(type.indexOf('/') + 1);

                // The same boundary string goes into the Content-Type header and the body
                // delimiters, which must match exactly.
                String boundary = "----DorlaraBoundary" + System.currentTimeMillis();
                HttpURLConnection conn = (HttpURLConnection) new URL(BASE_URL + "/profile/image").openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(("--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"image\"; filename=\"" + fileName + "\"\r\n"
                            + "Content-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    os.write(image);
                    // The closing delimiter begins with CRLF so the image bytes end before it, and
                    // the trailing dashes mark the end of the multipart body.
                    os.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                }

                JSONObject response = ProfileApi.readJson(conn);
                // A success without a user object also leaves user null, so the callback then gets
                // the server's message or the default text.
                user = response.optBoolean("success", false) ? response.optJSONObject("user") : null;
                error = response.optString("message", "Could not upload the image");
            } catch (Exception e) {
                // Any failure to read the Uri, connect, write or parse ends here with one generic
                // message, and any server message is lost.
                error = "Could not read or upload the image";
            }

            JSONObject finalUser = user;
            String finalError = error;
            main.post(() -> {
                if (finalUser != null) {
                    callback.onSuccess(finalUser);
                } else {
                    callback.onError(finalError);
                }
            });
        }).start();
    }

    private static byte[] read(Context context, Uri uri) throws Exception {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IllegalStateException("No image at " + uri);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns no bytes; the whole image is held in memory
            // before sending.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
