/*
 * Wraps a cloud REST API: the request methods build a JSON body and a command path and hand them
 * to apiCommand, which runs the HTTP call on a new background thread and passes the parsed
 * response, or an error JSON, to a CompletionHandler on that thread. Credentials live in
 * HomeCenter preferences. Login and register store the returned tokens, the token exchange
 * refreshes jwtToken, logout clears the session keys, and apiCommand reads these values back for
 * the Authorization header. The firmware check posts device details and then either prompts the
 * user and launches FirmwareUpdateActivity or reports the outcome. Button-press events go to a
 * second base URL with JWT auth, and after an error they are retried once following a token
 * exchange.
 */
package com.cylevel.enhance.api;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Patterns;

import com.cylevel.enhance.activity.FirmwareUpdateActivity;
import com.cylevel.enhance.fragment.ActionButtonFragment;
import com.cylevel.enhance.holder.ZenergyDevice;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class iHomeAPI {
    // <editor-fold defaultstate="collapsed" desc="Constant">

    private static final String IHOME_BASE_URL = System.getProperty("ihome.url", "https://www.vendor-cloud.example");


    /**
     * Set as the "error" value of every result before the request runs, so any failure that
     * doesn't replace it reaches the caller with this text.
     */
    private static final String IHOME_API_ERROR = "iHome Cloud is unreachable at this moment. Please try again. If the problem persists please contact customer support.";

    /**
     * Command suffixes appended to the base URL. apiCommand compares the command string against
     * these to choose the URL layout and the token handling, so the exact text, including the
     * trailing slash, matters.
     */
    private static final String iHomeAPICommandLogin = "login/";
    private static final String iHomeAPICommandRegister = "register/";
    private static final String iHomeAPICommandPasswordReset = "password/reset/";
    private static final String iHomeAPICommandUser = "user/";
    private static final String iHomeAPICommandDevice = "device/";
    private static final String iHomeAPICommandFirmwareCheck = "firmware/check/";
    private static final String iHomeAPICommandExchangeToken = "jwt/token/exchange/";


    /**
     * The only command routed to the second base URL and authorised with the stored JWT rather
     * than the access token.
     */
    private static final String IFTTTAPICommandEnhanceButtonEvents = "enhance_button/events";
    private static final String IFTTT_BASE_URL = System.getProperty("ifttt.url", "https://ifttt.vendor-cloud.example");

    // </editor-fold>

    public static boolean isValidEmail(CharSequence target) {
        // Null or empty input returns false before any pattern match runs.
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Counts as logged in whenever an access token is stored; logout sets it back to null.
     */
    public static boolean isLoggedIn() {
        return HomeCenter.getPreference("accessToken", true) != null;
    }

    /**
     * Only presence is tested, so any stored value counts; login, register and logout all reset it
     * to null.
     */
    public static boolean isSkipLogin(){
        return HomeCenter.getPreference("skipLoginEnhance", false) != null;
    }

    public static void login(String email, String password, @NonNull CompletionHandler completion) {
        // Each value passes through JSON.escapedString before being spliced into the hand-built
        // JSON text; on success apiCommand stores the returned tokens before completion runs.
        iHomeAPI.apiCommand(iHomeAPI.iHomeAPICommandLogin, new JSON(String.format("{\"email\": \"%s\", \"password\": \"%s\"}", JSON.escapedString(email), JSON.escapedString(password))), "POST", completion);
    }

    public static void register(String first_name, String last_name, String email, String password, @NonNull CompletionHandler completion) {
        iHomeAPI.apiCommand(iHomeAPI.iHomeAPICommandRegister, new JSON(String.format("{\"first_name\": \"%s\", \"last_name\": \"%s\", \"email\": \"%s\", \"password\": \"%s\"}", JSON.escapedString(first_name), JSON.escapedString(last_name), JSON.escapedString(email), JSON.escapedString(password))), "POST", completion);
    }

    public static void resetPassword(String email, @NonNull CompletionHandler completion) {
        iHomeAPI.apiCommand(iHomeAPI.iHomeAPICommandPasswordReset, new JSON(String.format("{\"email\": \"%s\"}", JSON.escapedString(email))), "POST", completion);
    }

    /**
     * GET with no body; the stored access token in the header identifies the account.
     */
    static void accountUser(CompletionHandler completion) {
        iHomeAPI.apiCommand(iHomeAPICommandUser, null, "GET", completion);
    }

    static void listEnhanceDevices(@NonNull CompletionHandler completion) {
        iHomeAPI.apiCommand(iHomeAPICommandDevice, null, "GET", completion);
    }

    /**
     * Built with put calls rather than string formatting; a new device is always sent with status
     * 1.
     */
    static void createEnhanceDevice(ZenergyDevice device, @NonNull CompletionHandler completion) {
        JSON params = new JSON("{}");
        params.put("device_id", device.device_id);
        params.put("name", device.name);
        params.put("product_name", device.product_name);
        params.put("fw_version", device.fw_version);
        params.put("status", 1);
        iHomeAPI.apiCommand(iHomeAPICommandDevice, params, "POST", completion);
    }

    /**
     * Null rules are sent as empty strings, and the server-side numeric id goes into the path,
     * e.g. id 42 gives "device/42/".
     */
    static void updateEnhanceDevice(ZenergyDevice device, @NonNull CompletionHandler completion) {
        JSON params = new JSON("{}");
        String rule = device.rule_ih_short;
        params.put("rule_ih_short", rule == null?"":rule);
        rule = device.rule_ih_long;
        params.put("rule_ih_long", rule == null?"":rule);
        params.put("name", device.name);
        iHomeAPI.apiCommand(String.format("%s%d/", iHomeAPICommandDevice, device.id), params, "PATCH", completion);
    }

    public static void swapSpotifyToken(String auth_code, CompletionHandler completion) {
        JSON params = new JSON("{}");
        params.put("code", auth_code);
        iHomeAPI.apiCommand("spotify/token/swap/", params, "POST", completion);
    }

    public static void refreshSpotifyToken(String refresh_token, CompletionHandler completion) {
        JSON params = new JSON("{}");
        params.put("refresh_token", refresh_token);
        iHomeAPI.apiCommand("spotify/token/refresh/", params, "POST", completion);
    }

    /**
     * Returns at once. The request runs on a new thread, and completion.handle is called once at
     * the end of that thread, not on the UI thread.
     */
    private static void apiCommand(final String command, final JSON params, final String method, @NonNull final CompletionHandler completion) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Default result, kept when an exception strikes before the response is parsed.
                JSON resultJSON = new JSON("{\"error\": \"" + IHOME_API_ERROR + "\"}");

                try {
                    // Most commands resolve under /api/v3/, e.g. "device/" becomes base +
                    // "/api/v3/device/"; button events and the token exchange use /api/ with no
                    // version segment.
                    String url = String.format("%s/api/v3/%s", IHOME_BASE_URL, command);

                    boolean iftttCommand = command.equals(IFTTTAPICommandEnhanceButtonEvents);
                    if(iftttCommand) {
                        url = String.format("%s/api/%s", IFTTT_BASE_URL, command);
                    }else{
                        if(command.equals(iHomeAPICommandExchangeToken))
                            url = String.format("%s/api/%s", IHOME_BASE_URL, command);
                    }

                    URL url1 = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) url1.openConnection();
                    conn.setRequestProperty("Content-Type", "application/json");
                    // set custom user agent in request header
                    conn.setRequestProperty("User-Agent", String.format("iHomeEnhance/%d", 86) + " " + System.getProperty("http.agent"));
                    // Button events send the JWT as a Bearer token. Other commands send "token
                    // <accessToken>" only when one is stored, so login and register go out without
                    // auth when no session exists.
                    if(iftttCommand){
                        conn.setRequestProperty("Authorization", String.format("Bearer %s", HomeCenter.getPreference("jwtToken", true)));
                    }else {
                        String accessToken = HomeCenter.getPreference("accessToken", true);
                        if (accessToken != null)
                            conn.setRequestProperty("Authorization", String.format("token %s", accessToken));
                    }
                    conn.setRequestMethod(method);

                    // GET calls pass null params, so no body is written; setDoOutput must come
                    // before getOutputStream.
                    if (params != null) {
                        byte[] postDataBytes;
                        postDataBytes = params.jsonString().getBytes("UTF-8");

                        conn.setDoOutput(true);
                        OutputStream os = conn.getOutputStream();
                        os.write(postDataBytes);
                    }

                    int result_code = conn.getResponseCode();
                    InputStream in;
                    // Statuses 200–206 read the normal stream, and others read the error stream so
                    // the server's error JSON still reaches the caller; if there is no error body,
                    // the null stream makes the reader constructor throw and the catch keeps the
                    // default error.
                    if (result_code >= HttpURLConnection.HTTP_OK && result_code <= HttpURLConnection.HTTP_PARTIAL) {
                        in = conn.getInputStream();
                    } else {
                        in = conn.getErrorStream();
                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        // Lines are re-joined with newlines, and the whole text is parsed below.
                        sb.append(line + "\n");
                    }
                    reader.close();

                    resultJSON = new JSON(sb.toString());

                    // A login or register response containing "token" replaces the stored session
                    // values and clears the skip-login flag; responses without it change nothing.
                    if (command.equals(iHomeAPICommandLogin) || command.equals(iHomeAPICommandRegister)) {
                        if (resultJSON.object != null && resultJSON.object.has("token")) {

                            HomeCenter.setPreference("jwtToken", resultJSON.object.getString("jwt_token"), true);

                            HomeCenter.setPreference("accessToken", resultJSON.object.getString("token"), true);
                            HomeCenter.setPreference("evrythngAPIKey", resultJSON.object.getString("everythng_api_key"), true);
                            HomeCenter.setPreference("evrythngUserID", resultJSON.object.getString("evrythng_user_id"), true);
                            HomeCenter.setPreference("skipLoginEnhance", null, false);
                        }
                    }else{
                        // An exchange response's "token" updates only jwtToken, leaving the access
                        // token as it was.
                        if(command.equals(iHomeAPICommandExchangeToken)){
                            if (resultJSON.object != null && resultJSON.object.has("token")) {

                                HomeCenter.setPreference("jwtToken", resultJSON.object.getString("token"), true);

                            }
                        }
                    }
                } catch (Exception e) {
                    // With no network the message becomes a connectivity error. Otherwise
                    // resultJSON keeps what it held when the exception struck: the default error,
                    // or the parsed response if the failure came after parsing.
                    e.printStackTrace();
                    if (!HomeCenter.isNetworkAvailable()) {
                        resultJSON = new JSON("{\"error\": \"No internet connection.\"}");
                    }
                }

                completion.handle(resultJSON);
            }
        });
        thread.start();
    }

    /**
     * Clearing the access token makes isLoggedIn return false.
     */
    public static void logout(){
        HomeCenter.setPreference("accessToken", null, true);
        HomeCenter.setPreference("evrythngAPIKey", null, true);
        HomeCenter.setPreference("evrythngUserID", null, true);
        HomeCenter.setPreference("skipLoginEnhance", null, false);
    }

    // <editor-fold defaultstate="collapsed" desc="Firmware Update Check">

    // <editor-fold defaultstate="collapsed" desc="Check Method">

    public static void checkFirmwareUpdateForDevice(final Context ctx, final ZenergyDevice device, final CompletionHandler completion) {
        String productId = device.product_name;
        // Dots are stripped before sending, e.g. "1.2.3" becomes "123".
        String fwVersion = device.fw_version.replace(".", "");

        // The product name, the compacted version and the device id, sent as the serial number,
        // are formatted straight into the body text.
        String params = String.format("{\"product\": \"%s\", \"version\": \"%s\", \"serial_number\": \"%s\"}", productId, fwVersion, device.device_id);
        iHomeAPI.apiCommand(iHomeAPICommandFirmwareCheck, new JSON(params), "POST", new CompletionHandler() {
            @Override
            public void handle(Object object) {
                JSON json = new JSON(object);
                // Fails only when the response didn't parse to an object and no local forced
                // update applies; a forced update proceeds even when the cloud call failed.
                if (json.object == null && !fwUpdateRequired(device)) {
                    HomeCenter.alert(ctx, "The firmware update could not be completed at this time. Please try again later.");
                    completion.handle("Fail");
                }else{
                    firmwareUpdateDevice(ctx, device, json, completion);
                }
            }
        });
    }

    /**
     * True only when the version parses below 0.7699 and the product name contains "297". For
     * example, "0.76" on such a product gives true, while "1.2" gives false. An unparsable version
     * logs the error and gives false.
     */
    private static boolean fwUpdateRequired(ZenergyDevice device){
        try {
            double FWVersion = Float.parseFloat(device.fw_version);

            if(FWVersion < 0.7699 && device.product_name.contains("297")){
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    private static void firmwareUpdateDevice(final Context ctx, final ZenergyDevice device, final JSON firmwareJson, final CompletionHandler completion) {
        // The prompt appears when an update is forced locally or when the server's "NEW" flag is
        // true.
        if (fwUpdateRequired(device) || firmwareJson.getBoolean("NEW") ) {
            String productName = device.product_name;
            // Adjusts the casing of this one product name for display.
            if(productName.equals("iBTw39")){
                productName = "iBTW39";
            }
            HomeCenter.alertWithCompletion(ctx, "Firmware Update Available", "We’re constantly improving the functionality of your " + productName + ". In order to ensure the best possible experience with the iHome Enhance app please complete the firmware update by clicking ‘Update Now’ below.\n\n"
                    + "For best results:\n\n * Keep your app open and place your phone/tablet near your " + productName + ".\n * Keep your " + productName + " connected to wall power.\n\n"
                    + "The update can take up to 10 minutes to complete. Please put the speaker into Bluetooth mode and establish a Bluetooth connection. "
                    + "Please contact customer support with any questions on pairing/connecting your device to Bluetooth.", "Later", "Update Now", null, new CompletionHandler() {
                @Override
                public void handle(Object object) {
                    // Only the "Update Now" choice launches the updater, but the chosen label is
                    // passed to completion either way.
                    if (object != null && object.equals("Update Now")) {
                        Intent firmwareUpdateActivityIntent = new Intent(ctx, FirmwareUpdateActivity.class);
                        // NEW_TASK lets a non-activity context start the activity; CLEAR_TASK
                        // drops the existing task so the updater stands alone.
                        firmwareUpdateActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // The download URL is added only when the server response parsed, so a
                        // forced update without a response starts the activity without it.
                        if(firmwareJson.object != null){
                            firmwareUpdateActivityIntent.putExtra("downloadUrl", firmwareJson.getString("firmware_url"));
                        }
                        ctx.startActivity(firmwareUpdateActivityIntent);
                    }
                    completion.handle(object);
                }
            });
        } else {
            HomeCenter.alert(ctx, "Firmware is up to date");
            // completion receives "Up to date" here; the other outcomes pass "Fail" or the
            // dialog's button label.
            completion.handle("Up to date");
        }
    }

    // </editor-fold>

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="IFTTT event">

    public static void createIFTTTEvent(final ZenergyDevice device, final ActionButtonFragment.PressType type) {
        // Devices without a positive id are skipped, and no request is sent.
        if (device.id > 0) {
            final JSON params = new JSON("{}");
            params.put("device_id", Integer.toString(device.id));
            params.put("device_name", device.name);
            params.put("press", type);
            params.put("product_name", device.product_name);

            iHomeAPI.apiCommand(IFTTTAPICommandEnhanceButtonEvents, params, "POST", new CompletionHandler() {
                @Override
                public void handle(Object object) {
                    // Any error result triggers one token exchange and then a single retry;
                    // neither the exchange result nor the retry result is examined.
                    String error = JSON.error(object);
                    if (error != null) {
                        // refresh the JWT token and retry once
                        exchangeJwtToken(new CompletionHandler() {
                            @Override
                            public void handle(Object object) {
                                iHomeAPI.apiCommand(IFTTTAPICommandEnhanceButtonEvents, params, "POST", new CompletionHandler() {
                                    @Override
                                    public void handle(Object object) {

                                    }
                                });
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * apiCommand stores the returned token as jwtToken before calling completion, so the retry in
     * createIFTTTEvent sends the new JWT.
     */
    private static void exchangeJwtToken(CompletionHandler completion)
    {
        iHomeAPI.apiCommand(iHomeAPICommandExchangeToken, null, "GET", completion);
    }


    // </editor-fold>
}
