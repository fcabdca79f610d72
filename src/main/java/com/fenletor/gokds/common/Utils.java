package com.fenletor.gokds.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.fenletor.gokds.network.WifiHelper;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Static helpers for the kiosk bars, files, network checks, HTTP requests and topic arrays.
 */
public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    public static final int CONNECTION_TIMEOUT = 5000;

    /**
     * Hides (false) or shows (true) the status and navigation bars through the root shell, by
     * stopping or starting the system UI. Without root nothing changes.
     */
    public static void setCombinedBarVisibility(boolean visible) {
        if (!RootTools.isRootAvailable())
            return;
        String cmd = visible ? "am startservice -n com.android.systemui/.SystemUIService"
                : "service call activity 42 s16 com.android.systemui";
        try {
            RootTools.runShellCommand(RootTools.getShell(true), new Command(0, cmd));
        } catch (Exception e) {
            Log.e(TAG, "setCombinedBarVisibility", e);
        }
    }

    /**
     * Files of dir whose whole name matches regex, oldest first, so the last one is the newest.
     */
    public static File[] listFilesMatching(File dir, final String regex) {
        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().matches(regex);
            }
        });
        if (files == null)
            return new File[0];
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Long.compare(lhs.lastModified(), rhs.lastModified());
            }
        });
        return files;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static String getLocalIpAddress() {
        return WifiHelper.getLocalIpAddress();
    }

    private static HttpURLConnection open(String urlName, String method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlName).openConnection();
        connection.setConnectTimeout(CONNECTION_TIMEOUT);
        connection.setReadTimeout(CONNECTION_TIMEOUT);
        connection.setRequestMethod(method);
        return connection;
    }

    /**
     * True when a HEAD request for the URL answers 200.
     */
    public static boolean checkUrlExistable(String urlName) {
        try {
            HttpURLConnection connection = open(urlName, "HEAD");
            try {
                return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.d(TAG, urlName + " : " + e);
            return false;
        }
    }

    /**
     * The body of a GET request as UTF-8 text, or null when the request fails.
     */
    public static String getUrlResponse(String urlName) {
        try {
            HttpURLConnection connection = open(urlName, "GET");
            try {
                InputStream input = connection.getInputStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] data = new byte[8192];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                input.close();
                return output.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.d(TAG, urlName + " : " + e);
            return null;
        }
    }

    /**
     * True when the server answers a HEAD request at all, whatever its status code.
     */
    public static boolean checkConnection(String urlName) {
        try {
            HttpURLConnection connection = open(urlName, "HEAD");
            try {
                return connection.getResponseCode() > 0;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.d(TAG, urlName + " : " + e);
            return false;
        }
    }

    /**
     * The Last-Modified time of the URL in milliseconds, 0 when it is missing or the request fails.
     */
    public static long getLastModified(String urlName) {
        try {
            HttpURLConnection connection = open(urlName, "HEAD");
            try {
                return connection.getResponseCode() == HttpURLConnection.HTTP_OK ? connection.getLastModified() : 0;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.d(TAG, urlName + " : " + e);
            return 0;
        }
    }

    public static String toReadableFileSize(long size) {
        if (size <= 0)
            return "0 B";
        String[] units = {"B", "KB", "MB", "GB"};
        int unit = Math.min((int) (Math.log10(size) / Math.log10(1024)), units.length - 1);
        return String.format("%.1f %s", size / Math.pow(1024, unit), units[unit]);
    }

    public static <T> T[] concat(T[] first, T[] second) {
        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * The array without repeats, in first-seen order.
     */
    public static <T> T[] unique(T[] array) {
        return new LinkedHashSet<T>(Arrays.asList(array)).toArray(Arrays.copyOf(array, 0));
    }

    /**
     * The array without every entry that equals one of remove.
     */
    public static <T> T[] removeAllMatch(T[] array, T[] remove) {
        List<T> result = new ArrayList<T>(Arrays.asList(array));
        result.removeAll(Arrays.asList(remove));
        return result.toArray(Arrays.copyOf(array, 0));
    }
}
