/*
 * Wraps a remote REST API for listing devices, switching them on or off and caching a product
 * list. Every request goes through apiCommand, which runs the HTTP call on a new background thread
 * and passes a JSON result, or null, to a CompletionHandler on that same thread. Device listing is
 * paginated: apiCommand wraps a body that comes with a next-page token as {"json": ...,
 * "nextPageToken": ...}. devices() then appends each page to the static thngs array and recurses
 * until a page arrives without a token. Product lookups read a cached "products" preference and
 * start a background refresh when an id is not found.
 */
package com.cylevel.enhance.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

import org.json.JSONArray;

public class EvrythngAPI {

    /**
     * Default result, kept when a request throws while the network is reported available; any
     * readable response body replaces it.
     */
    private static String EVRYTHNG_API_ERROR = "Unable to communicate with your device. Please try again." +
            "///Please ensure:\n\n1. The device is connected to a WiFi network\n2. Your phone/tablet has an active WiFi or cellular connection\n\nIf the problem persists, please contact support.";
    /**
     * Sent as perPage on every device-list request.
     */
    private static int EVRYTHNG_API_MAX_RESULTS_PER_PAGE = 100;
    /**
     * thngs accumulates device pages across the recursive devices calls and is reset only when the
     * first page is requested.
     */
    private static JSONArray thngs, values;

    /**
     * A null key makes apiCommand report null without sending a request.
     */
    private static String evrythngAPIKey() {
        return HomeCenter.getPreference("evrythngAPIKey", true);
    }

    static void devices(@NonNull final CompletionHandler completionHandler) {
        devices(null, completionHandler);
    }

    /**
     * A null token marks the first page, so the accumulator is cleared only then and later pages
     * append to it.
     */
    private static void devices(@Nullable final String nextPageToken, @NonNull final CompletionHandler completionHandler) {
        String url = String.format("thngs?perPage=%d&sortOrder=DESCENDING", EVRYTHNG_API_MAX_RESULTS_PER_PAGE);
        if (nextPageToken != null) url += String.format("&nextPageToken=%s", nextPageToken);
        else thngs = new JSONArray();


        apiCommand(url, null, "GET", new CompletionHandler() {
            @Override
            public void handle(Object result) {
                JSON json = new JSON(result);

                // A plain array means the response had no next-page token, so this is the last
                // page. For example, 100 items with a token followed by 30 without one deliver all
                // 130.
                if (json.array != null) {
                    for (int i = 0; i < json.length(); i++) thngs.put(json.get(i));
                    completionHandler.handle(new JSON(thngs));
                } else {
                    // Otherwise the result is either the wrapped page object or an error object;
                    // when its "json" member does not yield an array, the object is handed back
                    // unchanged.
                    JSON j = new JSON(json.getString("json"));

                    if (j.array == null) {
                        completionHandler.handle(json);
                    } else {
                        for (int i = 0; i < j.length(); i++) thngs.put(j.get(i));
                        // The next page is fetched with the token taken from the wrapper, and the
                        // handler is called only when the last page arrives.
                        devices(json.getString("nextPageToken"), completionHandler);
                    }
                }
            }
        });
    }

    public static void enableDevice(JSON device, boolean enable, @NonNull final CompletionHandler completionHandler) {
        // An uncached product gives an empty model here, so that device takes the action path
        // below.
        String model = modelByProductID(device.getString("product"));
        String deviceId = device.getString("id");
        if (model.equalsIgnoreCase("iSP5"))
            updateDeviceProperty(deviceId, "targetpowerstate1", enable ? "1" : "0", completionHandler);
        else
            updateDeviceSendAction(deviceId, enable ? "_turnOn" : "_turnOff", completionHandler);
    }

    /**
     * The POST body is {"type": action}, for example {"type": "_turnOn"}.
     */
    private static void updateDeviceSendAction(String deviceId, String action, @NonNull final CompletionHandler completionHandler) {
        apiCommand(String.format("thngs/%s/actions/%s", deviceId, action), new JSON(String.format("{\"type\": \"%s\"}", action)), "POST", completionHandler);
    }

    private static void updateDeviceProperty(String deviceId, String property, String value, @NonNull final CompletionHandler completionHandler) {
        String url = String.format("thngs/%s/properties/%s", deviceId, property);
        // The PUT body is a one-element array such as [{"value": "1"}].
        JSON newValue = new JSON("[]");
        JSON newV = new JSON("{}");
        newV.put("value", value);
        newValue.put(newV.object);

        apiCommand(url, newValue, "PUT", completionHandler);
    }

    /**** PRODUCTS METHODS ****/
    static void getProducts(@NonNull final CompletionHandler completionHandler) {
        apiCommand("products", null, "GET", new CompletionHandler() {
            @Override
            public void handle(Object result) {
                JSON json = new JSON(result);
                // Only a non-empty response overwrites the cache, and the handler receives
                // json.error(), not the product list.
                if (json.length() > 0) HomeCenter.setPreference("products", json.jsonString(), false);
                completionHandler.handle(json.error());
            }
        });
    }

    /**
     * Linear search of the cached list by "id", returning that entry's "fn". On a miss it starts a
     * refresh with a no-op handler and returns "" at once, so only later calls can see the
     * refreshed cache.
     */
    static String modelByProductID(String productID) {
        JSON products = new JSON(HomeCenter.getPreference("products", false));
        for (int i = 0; i < products.length(); i++) {
            JSON prod = new JSON(products.get(i));
            if (prod.getString("id").equals(productID)) return prod.getString("fn");
        }
        getProducts(new CompletionHandler() {
            @Override
            public void handle(Object result) {
            }
        });
        return "";
    }


    /**** API COMMAND *****/

    private static void apiCommand(final String command, final JSON body, final String method, @NonNull final CompletionHandler completionHandler) {

        (new Thread(new Runnable() {

            @Override
            public void run() {
                String apiKey = evrythngAPIKey();
                if (apiKey == null) {
                    completionHandler.handle(null);
                    return;
                }
                // Preset error result, used if an exception is thrown before a response is read.
                JSON json = new JSON("{\"error\": \"" + EVRYTHNG_API_ERROR + "\"}");

                try {
                    // The base URL comes from the "evrythng.url" system property, with a built-in
                    // default, and the command is appended after a slash.
                    String urlString = String.format(System.getProperty("evrythng.url", "https://api.evrythng.com") + "/%s", command);
                    URL url = new URL(urlString);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Authorization", apiKey);
                    conn.setRequestMethod(method);
                    // Output is enabled only when there is a body, so GET requests send nothing.
                    conn.setDoOutput(body != null);
                    if (body != null) conn.getOutputStream().write(body.jsonString().getBytes("UTF-8"));

                    int responseCode = conn.getResponseCode();
                    InputStream is = null;

                    // Codes 200 to 206 read the normal stream; other codes read the error stream,
                    // so HTTP errors still return the server's body.
                    if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= HttpURLConnection.HTTP_PARTIAL) {
                        is = conn.getInputStream(); // Get the response message
                    } else {
                        is = conn.getErrorStream(); // Get the error message
                    }

                    if (is != null) {

                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        br.close();

                        json = new JSON(sb.toString());

                        // Each comma-separated Link entry marked rel="next" is URL-decoded and
                        // split on ?, & and >. For example, <…?perPage=100&nextPageToken=abc>;
                        // rel="next" yields the pair nextPageToken=abc. Pairs with other than one
                        // '=' are skipped.
                        String linkHeader = conn.getHeaderField("Link");
                        String nextPageToken = null;

                        if (linkHeader != null) {
                            String[] linkHeaderArray = linkHeader.split(",");
                            for (String link : linkHeaderArray) {
                                if (link.contains("rel=\"next\"")) {
                                    link = URLDecoder.decode(link, "UTF-8");
                                    String[] params = link.split("[?&>]");
                                    for (String param : params) {
                                        String[] pArray = param.split("=");
                                        if (pArray.length == 2) {
                                            String key = pArray[0];
                                            String value = pArray[1];

                                            if (key.equals("nextPageToken")) nextPageToken = value;
                                        }
                                    }
                                }
                            }
                        }
                        // The raw body is wrapped with the token so devices() can tell that
                        // another page follows.
                        if (nextPageToken != null)
                            json = new JSON("{\"json\": " + sb.toString() + ", \"nextPageToken\" : \"" + nextPageToken + "\"}");
                    } else json = null;

                } catch (Exception e) {
                    e.printStackTrace();
                    // The message changes only when no network is available; otherwise the preset
                    // error stays.
                    if (!HomeCenter.isNetworkAvailable())
                        json = new JSON("{\"error\": \"No internet connection.\"}");
                }

                // Every path that gets past the key check ends here, so the handler runs once per
                // request.
                completionHandler.handle(json);
            }
        })).start();
    }
    
}
