/*
 * Application subclass whose onCreate stores the application context in a static field, creates
 * the two music managers, makes sure an RSA key pair exists in the Android keystore and starts
 * Bluetooth scanning. Nearly every static helper reads applicationContext or keyStore, so they
 * work only after onCreate has run. setPreference and getPreference keep strings in the
 * "HomeCenterDB" preferences, optionally RSA-encrypted through encryptString and decryptString,
 * with long values split into numbered chunks. Dialog helpers post to the main looper and report
 * the user's choice through a CompletionHandler. registerEnhanceDevice loads the cloud device
 * list, then updates the matching entry through cloudSync or creates a new one, while
 * apiCallInProgress blocks overlapping writes and enhanceDevices is reset so the next call
 * reloads.
 */
package com.cylevel.enhance.api;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.security.KeyPairGeneratorSpec;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.cylevel.enhance.R;
import com.cylevel.enhance.holder.ZenergyDevice;
import com.cylevel.enhance.manager.IBluetoothManager;
import com.cylevel.enhance.manager.SpotifyManager;
import com.cylevel.enhance.manager.iHeartManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

/*
 * Top level application for providing static global variables and methods
 */

public class HomeCenter extends Application {

    /**
     * Filled by updateRemoteDevices with the active plug entities, and replaced by a new list on
     * each successful fetch.
     */
    public static ArrayList<JSON> devices;
    /**
     * The one local MediaPlayer made by playUri; null means no local playback, which pauseMusic
     * and resumeMusic check before the other sources.
     */
    private static MediaPlayer player;
    /**
     * Set before a create or update request and cleared in its callback whether it succeeds or
     * fails; while it is true, registerEnhanceDevice returns at once.
     */
    private static boolean apiCallInProgress;
    /**
     * Cached cloud device list; null means not loaded yet or stale after a successful create or
     * update, which makes registerEnhanceDevice reload it.
     */
    private static List<ZenergyDevice> enhanceDevices;
    /**
     * Keystore alias under which onCreate makes the RSA pair that encryptString and decryptString
     * read back.
     */
    private static final String alias = "iHomeControl";
    /**
     * Loaded in onCreate; if loading fails it stays null, and the catch blocks in encryptString
     * and decryptString turn that into an empty result.
     */
    private static KeyStore keyStore;

    /**
     * Now-playing details, all cleared by stopAllMusic.
     */
    public static String logoUrl, stationName, artistName, songName, email;

    public static SpotifyManager spotifyManager;
    public static iHeartManager iheartManager;

    /**
     * Holds the Application context, which lives as long as the process, so keeping it static does
     * not pin an Activity.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context applicationContext;

    //**************************************************************************************
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, because the SpotifyManager constructor below and every static
        // helper use it.
        applicationContext = getApplicationContext();

        FontsOverride.setDefaultFont(this, "DEFAULT", "fonts/AvenirNextLTPro-Regular.otf");

        devices = new ArrayList<>();
        spotifyManager = new SpotifyManager(applicationContext);
        iheartManager = new iHeartManager();

        try {
            // The Android keystore is loaded with a null parameter because it needs no stream or
            // password.
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // Create a new alias for Key Pairs if its not there.
            if (!keyStore.containsAlias(alias)) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // The self-signed certificate the spec requires runs from now until twenty years
                // later.
                end.add(Calendar.YEAR, 20);
                KeyPairGeneratorSpec spec;
                spec = new KeyPairGeneratorSpec.Builder(this)
                        .setAlias(alias)
                        .setSubject(new X500Principal("CN=iHomeControl, O=SDI, C=US"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
                KeyPairGenerator kpGenerator;
                kpGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                kpGenerator.initialize(spec);
                // The returned pair is not kept; the keystore stores it under alias, and later
                // calls fetch it by that alias.
                kpGenerator.generateKeyPair();
            }
        } catch (Exception e) {
            // A keystore failure is only logged and startup continues; later encrypted reads and
            // writes then fall back to empty strings.
            e.printStackTrace();
        }

        // Here we begin scanning for BTLE devices
        IBluetoothManager.sharedInstance.resumeScanning();
    }

    //**************************************************************************************
    // WARNING: encrypting big strings could be problematic.
    private static String encryptString(String initialText) {
        try {
            // The pair is fetched by alias on every call, and only the public key from its
            // certificate is used to encrypt.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
            PublicKey publicKey = privateKeyEntry.getCertificate().getPublicKey();
            Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            input.init(Cipher.ENCRYPT_MODE, publicKey);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, input);
            // Text is encoded as UTF-8; setPreference splits values so that each call stays
            // within one 245-byte RSA block.
            cipherOutputStream.write(initialText.getBytes("UTF-8"));
            // Closing runs the cipher's final step, which writes the whole RSA block into
            // outputStream; before close the buffer is still empty.
            cipherOutputStream.close();

            // Base64.DEFAULT may add line breaks; decryptString decodes with the same flag, so
            // they do no harm.
            return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On any failure the caller gets an empty string, and setPreference stores it as is.
        return "";
    }

    private static String decryptString(String cipherText) {
        // A missing stored value decrypts to an empty string rather than throwing.
        if (cipherText == null) return "";

        try {
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
            PrivateKey privateKey = privateKeyEntry.getPrivateKey();
            Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            output.init(Cipher.DECRYPT_MODE, privateKey);
            // The Base64 text is decoded first, then decrypted while it is read; the RSA output
            // only appears once the stream reaches its end.
            CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(Base64.decode(cipherText, Base64.DEFAULT)), output);
            // Bytes are collected one at a time into a list, then copied into an array that holds
            // just the decrypted length.
            ArrayList<Byte> values = new ArrayList<Byte>();

            int nextByte;
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte) nextByte);
            }

            byte[] bytes = new byte[values.size()];

            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i);
            }

            cipherInputStream.close();

            // Decoded as UTF-8 to match the encoding used by encryptString.
            return new String(bytes, 0, bytes.length, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A failed decryption returns an empty string, which getPreference then reports as null.
        return "";
    }

    public static void setPreference(String inKey, String inValue, boolean encrypt) {
        // A null key stores nothing.
        if (inKey == null) return;

        // Same file name and mode as getPreference, which reads these entries back.
        SharedPreferences preferences = applicationContext.getSharedPreferences("HomeCenterDB", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Values over 245 UTF-8 bytes are split into chunks of at most 245 characters and 245 bytes
        // and each chunk is encrypted on its own, because one RSA PKCS1 block can only hold 245
        // bytes. For example, 600 ASCII characters become 0-245, 245-490 and 490-600. A chunk ends
        // early rather than pass 245 bytes or split a surrogate pair.
        if (inValue != null && inValue.getBytes(StandardCharsets.UTF_8).length > 245 && encrypt) {
            int part = 0;
            for (int start = 0, end; start < inValue.length(); start = end) {
                end = Math.min(start + 245, inValue.length());
                // The end moves back one character at a time until the chunk fits. For example,
                // 200 two-byte characters (400 bytes) first try 0-200, then shrink to 0-122 (244
                // bytes), leaving 122-200 (156 bytes) for the second chunk.
                while (inValue.substring(start, end).getBytes(StandardCharsets.UTF_8).length > 245
                        || (end < inValue.length() && Character.isSurrogatePair(inValue.charAt(end - 1), inValue.charAt(end))))
                    end--;
                // Chunk keys are the plain key plus "_1", "_2" and so on, and each holds its own
                // Base64 ciphertext.
                editor.putString(inKey + "_" + (++part), encryptString(inValue.substring(start, end)));
            }

            // The marker "_parts_" under the plain key tells getPreference to join the numbered
            // chunks up to the first missing one, so the key after the last chunk, left from an
            // earlier, longer value, is removed.
            editor.remove(inKey + "_" + (part + 1));
            // The plain key holds the marker instead of ciphertext, so getPreference knows to join
            // the chunks.
            editor.putString(inKey, "_parts_");
        } else {
            // Short values, and any value stored without encryption, go under the plain key in one
            // piece.
            if (inValue != null) {
                if (encrypt) {
                    inValue = encryptString(inValue);
                }
            } else {
                inValue = null;
            }

            // Passing null to putString removes the key, so a null value erases the preference;
            // numbered chunks left from an earlier long value stay but are ignored once the plain
            // key no longer holds the marker.
            editor.putString(inKey, inValue);
        }
        // apply writes to disk in the background, but a getPreference call made right after
        // already sees the new value.
        editor.apply();
    }

    public static String getPreference(String inKey, boolean encrypted) {
        if (inKey == null) return null;

        String result;
        SharedPreferences preferences = applicationContext.getSharedPreferences("HomeCenterDB", Context.MODE_PRIVATE);
        // A missing key gives null at once.
        result = preferences.getString(inKey, null);

        if (result == null) return null;

        // A stored value equal to "_parts_" in any case is read as the chunk marker even when
        // encrypted is false. The chunks "_1", "_2", ... are joined up to the first missing one.
        if (result.equalsIgnoreCase("_parts_")) {
            result = "";
            // Every chunk is decrypted whatever the encrypted flag says, and a chunk that fails to
            // decrypt adds an empty string.
            for (int part = 1; preferences.contains(inKey + "_" + part); part++)
                result += decryptString(preferences.getString(inKey + "_" + part, null));
        } else if (encrypted) {
            // The flag must match how the value was written: decrypting plain text fails and ends
            // as null, while skipping decryption returns the Base64 ciphertext.
            result = decryptString(result);
        }

        // An empty result, whether stored empty, from failed decryption or from no chunks, becomes
        // null, so callers never get an empty string.
        if (result.length() == 0) {
            result = null;
        }

        return result;
    }

    //**************************************************************************************
    public static void roundCornersWithColor(View view, int colorId) {
        // The background is swapped for the rounded_corners drawable and then filled with the
        // color; the cast needs that resource to inflate as a GradientDrawable.
        view.setBackgroundResource(R.drawable.rounded_corners);
        GradientDrawable drawable = (GradientDrawable) view.getBackground();
        drawable.setColor(getColorWithID(view.getContext(), colorId));
    }

    public static int getColorWithID(Context context, int colorId) {
        // Context.getColor exists from API 23 (M); older versions use the Resources method.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(colorId);
        } else {
            Resources res = context.getResources();
            return res.getColor(colorId);
        }
    }

    public static void alert(final Context context, final String message) {
        // Posting to the main looper lets this be called from any thread; the dialog is built when
        // the runnable runs.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            public void run() {
                String messageBody = message;
                String title = null;
                // A message in the form "Title///Body" is split into a title and a body, so
                // "Error///Bad name" shows title "Error" and body "Bad name"; without the marker
                // the dialog has no title.
                if (message.contains("///")) {
                    String[] parts = message.split(Pattern.quote("///"));
                    title = parts[0];
                    messageBody = parts[1];
                }

                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(title);
                    builder.setMessage(messageBody);

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } catch (Exception e) {
                    // If the dialog can't be built or shown with the given context, the text falls
                    // back to a long toast on the application context, as "title : body" when
                    // there is a title.
                    if (title != null) {
                        messageBody = title + " : " + messageBody;
                    }

                    Toast.makeText(applicationContext, messageBody, Toast.LENGTH_LONG).show();
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    public static void toastAlert(final String message) {
        // Uses the application context and the main looper, so no Activity or UI thread is needed
        // by the caller.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            public void run() {
                Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show();
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Each button whose title is not null is added, and pressing it passes that same title to the
     * handler, so callers tell the buttons apart by comparing against the titles they passed.
     */
    public static void alertWithCompletion(final Context context, final String title, final String message, final String negativeTitle, final String positiveTitle, final String neutralTitle, @NonNull final CompletionHandler completion) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    if (title != null)
                        builder.setTitle(title);
                    if (message != null)
                        builder.setMessage(message);

                    if (negativeTitle != null) {
                        builder.setNegativeButton(negativeTitle, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                completion.handle(negativeTitle);
                            }
                        });
                    }

                    if (positiveTitle != null) {
                        builder.setPositiveButton(positiveTitle, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                completion.handle(positiveTitle);
                            }
                        });
                    }

                    if (neutralTitle != null) {
                        builder.setNeutralButton(neutralTitle, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                completion.handle(neutralTitle);
                            }
                        });
                    }

                    AlertDialog alert = builder.create();
                    // A touch outside the dialog does not close it, so the user has to choose a
                    // button.
                    alert.setCanceledOnTouchOutside(false);
                    alert.show();
                } catch (Exception e) {
                    // If the dialog can't be built or shown, the handler gets null right away.
                    completion.handle(null);
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * A type above zero sets the input type of the text field; zero or less keeps the EditText
     * default.
     */
    public static void textAlertWithCompletion(final Context context, final String title, final String message, final int type, final String positiveTitle, @NonNull final CompletionHandler completion) {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    final EditText input = new EditText(context);

                    if (type > 0)
                        input.setInputType(type);
                    if (title != null)
                        builder.setTitle(title);
                    if (message != null)
                        builder.setMessage(message);

                    builder.setView(input);

                    // The keyboard request is posted to the field so that it runs after the field
                    // is attached to the shown dialog.
                    input.post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            mgr.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });

                    input.setSingleLine();
                    // The buttons dismiss rather than cancel, so only the back key reaches the
                    // cancel listener.
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            completion.handle(null);
                        }
                    });
                    builder.setPositiveButton(positiveTitle, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // The handler gets the trimmed text, which can be an empty string,
                            // while Cancel, the back key or a failure give null.
                            String text = input.getText().toString().trim();
                            completion.handle(text);
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            completion.handle(null);
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.setCanceledOnTouchOutside(false);
                    alert.show();
                } catch (Exception e) {
                    // If the dialog can't be built or shown, the handler gets null right away.
                    completion.handle(null);
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    public static Boolean isNetworkAvailable() {
        // Returns false when the service is unavailable or there is no active network; the boxed
        // result is never null.
        ConnectivityManager connectivityManager = (ConnectivityManager)applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;

        if (connectivityManager != null)
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static boolean validateAlphanumericString(@NonNull String string, Context context) {
        // Accepts ASCII letters, digits, spaces and hyphens, and also the empty string, because of
        // the star. "Living-Room 2" passes, "Kitchen!" fails.
        Pattern alphanumeric = Pattern.compile("[A-Z0-9a-z -]*");

        if (alphanumeric.matcher(string).matches()) {
            return true;
        } else {
            // The warning is shown only when a context is given; the boolean is returned either
            // way.
            if (context != null)
                alert(context, "Please use only alphanumeric characters and spaces. The name does not support special characters.");

            return false;
        }
    }

    public static void loadEnhanceDevices(@NonNull final CompletionHandler completion) {
        // When logged out, no request is made and the handler is called with null.
        if(!iHomeAPI.isLoggedIn()) {
            completion.handle(null);
            return;
        }

        iHomeAPI.listEnhanceDevices(new CompletionHandler() {
            @Override
            public void handle(Object input) {
                JSON response = new JSON(input);
                // On an error response, enhanceDevices keeps its earlier value, which may still be
                // null.
                if(response.error() == null) {
                    Gson gson = new Gson();
                    enhanceDevices = new ArrayList<>();
                    for(int i = 0; i < response.length(); i++) {
                        // Each element is turned back into JSON text and parsed by Gson into a
                        // ZenergyDevice.
                        ZenergyDevice device = gson.fromJson(new JSON(response.get(i)).jsonString(), ZenergyDevice.class);
                        enhanceDevices.add(device);
                    }
                }
                // The handler always gets null; callers read the result from enhanceDevices.
                completion.handle(null);
            }
        });
    }

    public static void registerEnhanceDevice() {
        // Does nothing when logged out or while an earlier create or update is still pending.
        if(!iHomeAPI.isLoggedIn() || apiCallInProgress)
            return;
        // With no list yet, the list is loaded and this method runs again only if the load filled
        // it, so a failed load ends the attempt.
        if(enhanceDevices == null) {
            loadEnhanceDevices(new CompletionHandler() {
                @Override
                public void handle(Object input) {
                    if(enhanceDevices != null)
                        registerEnhanceDevice();
                }
            });
            return;
        }

        final ZenergyDevice localDevice = IBluetoothManager.sharedInstance.getZenergyDevice();

        for(ZenergyDevice device : enhanceDevices) {
            // A cloud entry with the same device_id, ignoring case, is treated as this device and
            // synced rather than created again.
            if(device.device_id.equalsIgnoreCase(localDevice.device_id)) {
                //... check if it needs to be updated.
                cloudSync(device, localDevice);

                return;
            }
        }
        apiCallInProgress = true;

        iHomeAPI.createEnhanceDevice(localDevice, new CompletionHandler() {
            @Override
            public void handle(Object input) {
                if(JSON.error(input) == null) {
                    // Clearing the cache after a successful create makes the next call reload the
                    // list and find the new entry by its id.
                    enhanceDevices = null;
                }
                // The flag is cleared on success and on failure, so a failed create can be tried
                // again on the next call.
                apiCallInProgress = false;
            }
        });
    }

    private static void cloudSync(ZenergyDevice remoteDevice, ZenergyDevice localDevice) {
        // The remote id is copied so the update targets the existing cloud entry.
        localDevice.id = remoteDevice.id;

        // Null local rules become empty strings before the comparison below, and they are sent
        // that way.
        if(localDevice.rule_ih_short == null)
            localDevice.rule_ih_short = "";
        if(localDevice.rule_ih_long == null)
            localDevice.rule_ih_long = "";

        // An update is sent only when the short rule, long rule or name differs from the cloud
        // copy.
        if(!Objects.equals(remoteDevice.rule_ih_short, localDevice.rule_ih_short) ||
                !Objects.equals(remoteDevice.rule_ih_long, localDevice.rule_ih_long) ||
                !Objects.equals(remoteDevice.name, localDevice.name)) {
            // A local name that still starts with the default prefix gives way to a remote name
            // that doesn't, so a name set in the cloud is kept.
            if(localDevice.name.startsWith("iHome ") && !remoteDevice.name.startsWith("iHome ")) {
                localDevice.name = remoteDevice.name;
            }

            apiCallInProgress = true;

            iHomeAPI.updateEnhanceDevice(localDevice, new CompletionHandler() {
                @Override
                public void handle(Object response) {
                    if(JSON.error(response) == null) {
                        enhanceDevices = null;
                    }
                    apiCallInProgress = false;
                }
            });
        }
    }

    public static String deviceAddressToId(String address) {
        // Splits on colons and joins the parts in reverse order with no separator, so "01:02:03"
        // becomes "030201".
        String[] bytes = address.split(":");
        int length = bytes.length;

        StringBuilder reverseBytes = new StringBuilder();
        for(int i = 0; i < length; i++) {
            reverseBytes.append(bytes[length - i - 1]);
        }

        return reverseBytes.toString();
    }

    //**************************************************************************************
    public static void updateRemoteDevices() {
        if (!iHomeAPI.isLoggedIn()) return;

        // The device list is requested only after getProducts calls back; its result is not read
        // here, and isPlug looks up models through EvrythngAPI.modelByProductID.
        EvrythngAPI.getProducts(new CompletionHandler() {
            @Override
            public void handle(Object input) {
                EvrythngAPI.devices(new CompletionHandler() {
                    @Override
                    public void handle(Object response) {
                        JSON entities = new JSON(response);
                        if (entities.error() == null) {
                            JSON deviceInfo;
                            // The list is replaced only on a response without an error; otherwise
                            // the previous list stays.
                            HomeCenter.devices = new ArrayList<>();

                            for (int i = 0; i < entities.length(); i++) {
                                deviceInfo = new JSON(entities.get(i));
                                // The tag test is a text search of the serialized tags array for
                                // the quoted word, so a tag exactly equal to "Active" matches.
                                if (deviceInfo.getJSON("tags").jsonString().contains("\"Active\"") && isPlug(deviceInfo)) {
                                    // This adds the device to the array if the entity is tagged as being "Active"
                                    HomeCenter.devices.add(deviceInfo);
                                }
                            }
                        }
                    }
                }); // after this we got all the EVRYTHNG devices and filter out by plugs
            }
        });
    }

    private static boolean isPlug(JSON deviceInfo) {
        String[] plugKeys = new String[]{"iSP5", "iSP6", "iSP6x", "iSP8", "iSP100"};
        // The entity's "product" value is mapped to a model name and compared, ignoring case, with
        // the listed plug models.
        String model = EvrythngAPI.modelByProductID(deviceInfo.getString("product"));

        for (String plugKey : plugKeys) {
            if (plugKey.equalsIgnoreCase(model)) {
                return true;
            }
        }
        return false;
    }

    public static void updateAccountDetails(final CompletionHandler completion) {
        if (!iHomeAPI.isLoggedIn()) {
            completion.handle(null);
            return;
        }

        iHomeAPI.accountUser(new CompletionHandler() {
            @Override
            public void handle(Object input) {
                JSON user = new JSON(input);
                // A response without an email is taken as a lost session, and the user is logged
                // out.
                if(user.has("email")) {
                    HomeCenter.email = user.getString("email");
                } else {
                    iHomeAPI.logout();
                }
                // The handler always gets null; the result is in HomeCenter.email.
                completion.handle(null);
            }
        });
    }

    public static void playLocalMusicId(String id) {
        // The id must be numeric text; otherwise parseLong throws NumberFormatException, which is
        // not caught here.
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(id));
        playUri(uri);
    }

    public static void playUri(Uri uri) {
        // A player left from an earlier call is stopped and released before the new one replaces it.
        stopPlaying();
        player = new MediaPlayer();
        try {
            player.setDataSource(applicationContext, uri);
            // prepare is synchronous, so the caller's thread waits until the media is ready.
            player.prepare();
            player.start();
        } catch (Exception e) {
            toastAlert("Error: Local music was not found.");
            e.printStackTrace();
        }
    }

    public static void stopPlaying() {
        if(player != null) {
            player.stop();
            player.release();
            // Setting it to null tells pauseMusic and resumeMusic that no local playback is
            // active.
            player = null;
        }
    }

    public static void stopAllMusic() {
        // The now-playing details are cleared before the sources are stopped.
        logoUrl = null;
        stationName = null;
        songName = null;
        artistName = null;

        HomeCenter.stopPlaying();
        HomeCenter.spotifyManager.stopPlaying();
        HomeCenter.iheartManager.stopPlaying();

        // This broadcast asks any music app listening for the command to stop too.
        Intent commandIntent = new Intent("com.android.music.musicservicecommand");
        commandIntent.putExtra("command", "stop");
        HomeCenter.applicationContext.sendBroadcast(commandIntent);
    }

    public static int dipToPixels(int dipValue) {
        // Scales by the display density and truncates; for example 16 dp at density 2.0 gives 32
        // px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, applicationContext.getResources().getDisplayMetrics());
    }

    public static void pauseMusic() {
        // The pause broadcast is always sent, then only one source in the app is paused: the local
        // player first, else iheartManager when it is playing, else spotifyManager.
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        HomeCenter.applicationContext.sendBroadcast(i);

        if(player != null) {
            player.pause();
        } else if(HomeCenter.iheartManager.isPlaying()) {
            HomeCenter.iheartManager.pause();
        } else {
            HomeCenter.spotifyManager.pause();
        }
    }

    public static void resumeMusic() {
        // Resumes the first paused source in this order: local player, spotifyManager,
        // iheartManager; when none applies, a play broadcast goes to outside music apps.
        if(player != null) {
            player.start();
        } else if(HomeCenter.spotifyManager.isPaused()) {
            HomeCenter.spotifyManager.resumePlay();
        } else if(HomeCenter.iheartManager.isPaused()) {
            HomeCenter.iheartManager.resumePlay();
        } else {
            Intent i = new Intent("com.android.music.musicservicecommand");
            i.putExtra("command", "play");
            HomeCenter.applicationContext.sendBroadcast(i);
        }
    }
}
