package com.qualevik.identityx.api.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.qualevik.identityx.sdk.Settings;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The device as the core sees it: context, identity, storage, network, device facts, text and
 * time helpers, and the system log. setContext must run before anything that needs a context.
 * <p>
 * Named values (read/write) live in the sdk's Settings: the app's default SharedPreferences,
 * each value encrypted with a key derived from getDLUID. So the core and the sdk read and clear
 * the same keys, and no value there holds a host name in plain text. The completed-URL table is
 * kept in a preference file of its own.
 */
public class Device {

    /**
     * Put before the stored part of the unique id. "UID" until setUniqueIDPrefix changes it.
     */
    public static String prefix = "UID";

    private static final String UNIQUE_ID = "identityx.uniqueid";
    private static final String URL_TABLE = "identityx.urls";
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String LOG_TAG = "IdentityX";

    private static Context context;

    public static void setContext(Object context) {
        Device.context = (Context) context;
    }

    // Identity

    public static void setUniqueIDPrefix(String prefix) {
        Device.prefix = prefix;
    }

    /**
     * The prefix followed by a random part that is made once and kept, one for the device and one
     * for each delegate user.
     */
    public static synchronized String getUniqueID(String user) {
        Settings settings = new Settings(context);
        String key = uniqueIdKey(user);
        String id = settings.getString(key);
        if (id.length() == 0) {
            id = createUUID();
            settings.setString(key, id);
        }
        return prefix + id;
    }

    /**
     * Forgets the stored part, so the next getUniqueID(user) makes a new one.
     */
    public static synchronized void removeUniqueID(String user) {
        new Settings(context).setString(uniqueIdKey(user), null);
    }

    private static String uniqueIdKey(String user) {
        return user != null ? UNIQUE_ID + "." + user : UNIQUE_ID;
    }

    /**
     * The device-locked unique id: "E111" and a UUID made from the device's build facts. It needs
     * no context, does not follow the prefix and stays the same across runs and installs.
     */
    public static char[] getDLUID() {
        String facts = Build.BOARD + "/" + Build.BRAND + "/" + Build.DEVICE + "/" + Build.HARDWARE + "/"
                + Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.PRODUCT + "/" + Build.SERIAL;
        return ("E111" + UUID.nameUUIDFromBytes(facts.getBytes())).toCharArray();
    }

    // Storage

    /**
     * The named value, or null when none is stored.
     */
    public static Object read(String name) {
        Settings settings = new Settings(context);
        return settings.hasKey(name) ? settings.getString(name) : null;
    }

    /**
     * Stores the value under name; null removes it.
     */
    public static void write(String name, String value) {
        new Settings(context).setString(name, value);
    }

    /**
     * The completed-URL table (transaction id to URL); empty when none is stored.
     */
    public static Hashtable read() {
        Hashtable table = new Hashtable();
        Map all = context.getSharedPreferences(URL_TABLE, Context.MODE_PRIVATE).getAll();
        for (Iterator i = all.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            table.put(entry.getKey(), entry.getValue());
        }
        return table;
    }

    /**
     * Replaces the stored completed-URL table with this one.
     */
    public static void write(Hashtable table) {
        SharedPreferences.Editor editor = context.getSharedPreferences(URL_TABLE, Context.MODE_PRIVATE).edit();
        editor.clear();
        for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            editor.putString(key, (String) table.get(key));
        }
        editor.commit();
    }

    // Network

    public static boolean isNetworkAvailable() {
        NetworkInfo info = getNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiAvailable() {
        NetworkInfo info = getNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    /**
     * The first IPv4 address that is not a loopback address, or null.
     */
    public static String getIPAddress() {
        try {
            for (Enumeration interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
                NetworkInterface networkInterface = (NetworkInterface) interfaces.nextElement();
                for (Enumeration addresses = networkInterface.getInetAddresses(); addresses.hasMoreElements();) {
                    InetAddress address = (InetAddress) addresses.nextElement();
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, String.valueOf(e.getMessage()));
        }
        return null;
    }

    public static String createUUID() {
        return UUID.randomUUID().toString();
    }

    // Device facts

    /**
     * The application's label.
     */
    public static String getAppName() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The Android release, e.g. "15".
     */
    public static String getOS() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The application's version name.
     */
    public static String getVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * True when the device has a front-facing camera.
     */
    public static boolean isVideoSupported() {
        return getFrontCamera() != null;
    }

    /**
     * The front camera's orientation in degrees, 0 without one.
     */
    public static int getVideoOrientation() {
        Camera.CameraInfo info = getFrontCamera();
        return info != null ? info.orientation : 0;
    }

    private static Camera.CameraInfo getFrontCamera() {
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return info;
            }
        }
        return null;
    }

    /**
     * Face images are sent as JPEG (IXBiometrics converts them).
     */
    public static String getImageFormat() {
        return "JPG";
    }

    /**
     * Voice samples are sent as WAV data.
     */
    public static String getAudioFormat() {
        return "WAV";
    }

    // Text and time

    /**
     * Parses an ISO-8601 UTC time as the device gateway writes it, e.g. "2024-01-01T12:00:00Z".
     * Null or other text throws.
     */
    public static Date parseDateString(String date) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(date);
    }

    /**
     * URL-encodes value as UTF-8.
     */
    public static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * URL-decodes value as UTF-8.
     */
    public static String decode(String value) throws UnsupportedEncodingException {
        return URLDecoder.decode(value, "UTF-8");
    }

    /**
     * The app's text for an error code: its string resource named error_CODE (error_minus_CODE
     * for a negative code), or null when the app has none.
     */
    public static String getResourceString(int code) {
        String name = code < 0 ? "error_minus_" + -code : "error_" + code;
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    // System log

    public static String getTimeAsString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    /**
     * android.util.Log needs no setup.
     */
    public static void initSystemLog() {
    }

    public static void writeToSystemLog(String entry) {
        Log.i(LOG_TAG, entry);
    }
}
