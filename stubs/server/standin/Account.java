package standin;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.json.JSONObject;

import standin.Backend.Reply;
import standin.Backend.Request;

/**
 * The signed-in user's own account: profile name, profile image (kept and served back), one
 * setting at a time (kept per user for GET /settings), and the legal pages.
 */
final class Account {

    static final int NAME_LIMIT = 25;
    private static final String MEDIA = "/media/profile/";

    /** File name under /media/profile/ to the uploaded image. */
    private static final Map<String, Image> IMAGES = new HashMap<>();

    private static final class Image {
        final String type;
        final byte[] bytes;

        Image(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    private Account() {
    }

    static void register() {
        Backend.route("POST", "/profile/update", Account::updateProfile);
        Backend.route("POST", "/profile/image", Account::uploadImage);
        Backend.route("GET", MEDIA + "{file}", Account::image);
        Backend.route("POST", "/settings", Account::updateSetting);
        Backend.route("GET", "/legal/terms", r -> legal("Terms and Conditions", TERMS));
        Backend.route("GET", "/legal/privacy", r -> legal("Privacy Policy", PRIVACY));
        Backend.route("GET", "/_standin/settings", Account::settingsOfPhone);
    }

    /** Control plane: what the server keeps for the user with this phone. */
    private static Reply settingsOfPhone(Request r) {
        State.User user = r.state.userByPhone(r.query("phone"));
        if (user == null) {
            return Reply.fail(404, "No account uses this phone number.");
        }
        return Reply.ok(Backend.obj("success", true, "settings", new JSONObject(r.state.settingsOf(user))));
    }

    private static Reply updateProfile(Request r) {
        State.User user = r.user();
        if (r.body.has("name")) {
            String name = r.str("name");
            if (name.isEmpty()) {
                return Reply.fail(422, "The name field is required.");
            }
            if (name.length() > NAME_LIMIT) {
                return Reply.fail(422, "The name may not be greater than " + NAME_LIMIT + " characters.");
            }
            user.name = name;
        }
        if (r.body.has("email") && !r.body.isNull("email")) {
            user.email = r.str("email");
        }
        return Reply.ok(Backend.obj("success", true, "message", "Profile updated.", "user", user.toJson()));
    }

    /** multipart/form-data with one file part named "image". */
    private static Reply uploadImage(Request r) {
        State.User user = r.user();
        String contentType = r.raw.getHeader("Content-Type");
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return Reply.fail(422, "Send the image as multipart/form-data.");
        }
        String boundary = "--" + contentType.substring(b + 9).replace("\"", "").trim();
        byte[] body = r.bytes;
        // ISO-8859-1 maps every byte to one char, so string offsets are byte offsets.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (int start = text.indexOf(boundary); start >= 0; ) {
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + boundary, headersEnd + 4);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = text.substring(start, headersEnd);
            if (headers.contains("name=\"image\"")) {
                byte[] image = new byte[next - headersEnd - 4];
                System.arraycopy(body, headersEnd + 4, image, 0, image.length);
                if (image.length == 0) {
                    break;
                }
                String type = partType(headers);
                String file = user.id + "-" + State.randomHex(4) + "." + type.substring(type.indexOf('/') + 1);
                IMAGES.put(file, new Image(type, image));
                user.profileImage = "https://backend.example" + MEDIA + file;
                return Reply.ok(Backend.obj("success", true, "message", "Profile image updated.",
                        "user", user.toJson()));
            }
            start = next + 2;
        }
        return Reply.fail(422, "The image field is required.");
    }

    private static String partType(String headers) {
        for (String line : headers.split("\r\n")) {
            if (line.toLowerCase().startsWith("content-type:")) {
                return line.substring(13).trim();
            }
        }
        return "application/octet-stream";
    }

    private static Reply image(Request r) {
        Image image = IMAGES.get(r.params.get("file"));
        if (image == null) {
            return Reply.fail(404, "No such image.");
        }
        return Reply.raw(new MockResponse().setHeader("Content-Type", image.type)
                .setBody(new Buffer().write(image.bytes)));
    }

    private static Reply updateSetting(Request r) {
        State.User user = r.user();
        String key = r.str("key");
        if (!key.matches("[a-z_]+:[a-z0-9_]+")) {
            return Reply.fail(422, "The key must look like page:name.");
        }
        String value = r.body.isNull("value") ? "" : r.body.optString("value", "");
        r.state.settingsOf(user).put(key, value);
        return Reply.ok(Backend.obj("success", true, "message", "Setting saved.", "key", key, "value", value));
    }

    private static Reply legal(String title, String body) {
        return Reply.ok(Backend.obj("success", true, "data",
                Backend.obj("title", title, "content", "<h2>" + title + "</h2>" + body)));
    }

    private static final String TERMS = "<p>These terms apply to every game played on Dorlara.</p>"
            + "<h3>1. Accounts</h3><p>One account per phone number. Keep your password to yourself.</p>"
            + "<h3>2. Stakes</h3><p>Kash stakes are held from both players when a game starts and paid to the"
            + " winner, less the house share, when it ends.</p>"
            + "<h3>3. Fair play</h3><p>Accounts that collude or use tools to play are closed.</p>";

    private static final String PRIVACY = "<p>This policy says what Dorlara keeps about you.</p>"
            + "<h3>What we keep</h3><p>Your phone number, name, profile image, settings and game history.</p>"
            + "<h3>Contacts</h3><p>Phone numbers from your contacts are used only to find friends who play.</p>"
            + "<h3>Deleting</h3><p>Write to support@dorlara.example to have your account removed.</p>";
}
