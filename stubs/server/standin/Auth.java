package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Backend.Reply;
import standin.Backend.Request;

/**
 * Accounts: registration, phone verification, sign-in and password reset, plus the app config,
 * the user's settings and push tokens. Also seeds the stand-in's own players.
 */
final class Auth {

    static final String SIGNUP = "SIGNUP";
    static final String RESET_PASSWORD = "RESET_PASSWORD";

    private Auth() {
    }

    static void register() {
        State s = Backend.state();
        s.addUser("Wanjiru Kamau", "+254711000101", "wanjiru@players.example", State.randomHex(8), true, true);
        s.addUser("Otieno Ochieng", "+254722000202", "otieno@players.example", State.randomHex(8), true, true);
        s.addUser("Amina Hassan", "+254733000303", "amina@players.example", State.randomHex(8), true, true);
        s.addUser("Kiprop Cheruiyot", "+254744000404", "kiprop@players.example", State.randomHex(8), true, true);

        Backend.route("POST", "/auth/register", Auth::signUp);
        Backend.route("POST", "/auth/verify-phone", Auth::verifyPhone);
        Backend.route("POST", "/auth/resend-code", Auth::resendCode);
        Backend.route("POST", "/auth/login", Auth::login);
        Backend.route("POST", "/auth/logout", Auth::logout);
        Backend.route("POST", "/auth/forgot-password", Auth::forgotPassword);
        Backend.route("POST", "/auth/reset-password", Auth::resetPassword);
        Backend.route("GET", "/app/config", Auth::appConfig);
        Backend.route("GET", "/settings", Auth::settings);
        Backend.route("POST", "/v1/fcm-token", Auth::saveFcmToken);
        Backend.route("POST", "/v1/fcm-token/deactivate", Auth::deactivateFcmToken);
    }

    private static Reply signUp(Request r) {
        String phone = State.phone(r.str("phone"));
        String name = r.str("name");
        String password = r.body.optString("password", "");
        if (phone.isEmpty()) {
            return Reply.fail(422, "The phone field is required.");
        }
        if (name.isEmpty()) {
            return Reply.fail(422, "The name field is required.");
        }
        if (password.isEmpty()) {
            return Reply.fail(422, "The password field is required.");
        }
        if (!password.equals(r.body.optString("password_confirmation", ""))) {
            return Reply.fail(422, "The password confirmation does not match.");
        }
        if (r.state.userByPhone(phone) != null) {
            return Reply.fail(422, "This phone number is already registered. Sign in or verify your account.");
        }
        r.state.addUser(name, phone, r.str("email"), password, false, false);
        r.state.sendCode(phone, SIGNUP);
        return Reply.done("Account created. Enter the code we sent to " + phone + ".");
    }

    private static Reply verifyPhone(Request r) {
        String phone = State.phone(r.str("phone"));
        String type = r.str("type").isEmpty() ? SIGNUP : r.str("type");
        State.User user = r.state.userByPhone(phone);
        if (user == null) {
            return Reply.fail(404, "No account uses this phone number.");
        }
        if (!SIGNUP.equals(type) && !RESET_PASSWORD.equals(type)) {
            return Reply.fail(422, "Unknown verification type " + type + ".");
        }
        State.Sms pending = r.state.codes.get(phone);
        if (pending == null || !pending.type.equals(type) || !pending.code.equals(r.str("code"))) {
            return Reply.fail(422, "Invalid verification code.");
        }
        r.state.codes.remove(phone);
        if (SIGNUP.equals(type)) {
            user.verified = true;
            return Reply.done("Phone number verified. You can now sign in.");
        }
        r.state.resetAllowed.add(phone);
        return Reply.done("Code accepted. Choose a new password.");
    }

    private static Reply resendCode(Request r) {
        String phone = State.phone(r.str("phone"));
        State.User user = r.state.userByPhone(phone);
        if (user == null) {
            return Reply.fail(404, "No account uses this phone number.");
        }
        State.Sms pending = r.state.codes.get(phone);
        String type = !r.str("type").isEmpty() ? r.str("type") : pending != null ? pending.type : SIGNUP;
        if (!SIGNUP.equals(type) && !RESET_PASSWORD.equals(type)) {
            return Reply.fail(422, "Unknown verification type " + type + ".");
        }
        if (SIGNUP.equals(type) && user.verified) {
            return Reply.fail(422, "This phone number is already verified. Sign in.");
        }
        r.state.sendCode(phone, type);
        return Reply.done("A new code was sent to " + phone + ".");
    }

    private static Reply login(Request r) {
        State.User user = r.state.userByPhone(r.str("phone"));
        if (user == null || !user.password.equals(r.body.optString("password", ""))) {
            return Reply.fail(401, "Invalid phone number or password.");
        }
        if (!user.verified) {
            return Reply.fail(403, "Your account is not verified yet. Tap Verify Account to verify your phone number.");
        }
        return Reply.ok(Backend.obj("success", true, "message", "Signed in.",
                "token", r.state.issueToken(user), "user", user.toJson()));
    }

    private static Reply logout(Request r) {
        r.user();
        r.state.tokens.remove(r.bearer);
        return Reply.done("Signed out.");
    }

    private static Reply forgotPassword(Request r) {
        String phone = State.phone(r.str("phone"));
        if (phone.isEmpty()) {
            return Reply.fail(422, "The phone field is required.");
        }
        if (r.state.userByPhone(phone) == null) {
            return Reply.fail(404, "No account uses this phone number.");
        }
        r.state.sendCode(phone, RESET_PASSWORD);
        return Reply.done("We sent a reset code to " + phone + ".");
    }

    private static Reply resetPassword(Request r) {
        String phone = State.phone(r.str("phone"));
        String password = r.body.optString("password", "");
        State.User user = r.state.userByPhone(phone);
        if (user == null || !r.state.resetAllowed.contains(phone)) {
            return Reply.fail(403, "Verify your phone number before choosing a new password.");
        }
        if (password.isEmpty()) {
            return Reply.fail(422, "The password field is required.");
        }
        if (!password.equals(r.body.optString("password_confirmation", ""))) {
            return Reply.fail(422, "The password confirmation does not match.");
        }
        r.state.resetAllowed.remove(phone);
        user.password = password;
        user.verified = true; // the code proved the phone is theirs
        return Reply.done("Password changed. Sign in with your new password.");
    }

    private static Reply appConfig(Request r) {
        State.Config c = r.state.config;
        return Reply.ok(Backend.obj("success", true, "app_name", "Dorlara",
                "maintenance", c.maintenance, "maintenance_title", c.maintenanceTitle,
                "maintenance_message", c.maintenanceMessage,
                "force_update", c.forceUpdate, "update_available", c.forceUpdate,
                "minimum_version_code", 1, "latest_version_code", c.forceUpdate ? 2 : 1,
                "update_title", c.updateTitle, "update_message", c.updateMessage,
                "play_store_url", "https://play.google.com/store/apps/details?id=com.dorlara.app",
                "allow_guest_mode", false, "support_email", "support@dorlara.example",
                "wallet_developer_mode", false, "daraja_environment", "sandbox",
                "wallet_payments_enabled", true, "wallet_withdrawals_enabled", true,
                "config_version", c.version, "message_type", c.maintenance || c.forceUpdate ? "warning" : "info"));
    }

    private static Reply settings(Request r) {
        Map<String, String> mine = r.state.settingsOf(r.user());
        JSONArray data = new JSONArray();
        for (Map.Entry<String, String> e : mine.entrySet()) {
            data.put(Backend.obj("key", e.getKey(), "value", e.getValue()));
        }
        return Reply.ok(Backend.obj("success", true, "data", data, "settings", new JSONObject(mine)));
    }

    private static Reply saveFcmToken(Request r) {
        State.User user = r.user();
        if (r.str("token").isEmpty()) {
            return Reply.fail(422, "The token field is required.");
        }
        String device = r.str("device_id").isEmpty() ? "default" : r.str("device_id");
        JSONObject record = Backend.obj("token", r.str("token"), "device_id", device,
                "device_name", r.str("device_name"), "app_version", r.str("app_version"), "active", true);
        r.state.devices.computeIfAbsent(user.id, k -> new LinkedHashMap<>()).put(device, record);
        return Reply.done("Push token saved.");
    }

    private static Reply deactivateFcmToken(Request r) throws Exception {
        State.User user = r.user();
        String device = r.str("device_id").isEmpty() ? "default" : r.str("device_id");
        JSONObject record = r.state.devices.getOrDefault(user.id, new LinkedHashMap<>()).get(device);
        if (record == null) {
            return Reply.fail(404, "No push token is registered for this device.");
        }
        record.put("active", false);
        return Reply.done("Push token deactivated.");
    }
}
