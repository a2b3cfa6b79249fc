/*
 * Static helpers for support tasks: checking whether a package is installed, clearing and reading
 * the device log through the logcat command, composing feedback and log-report mails, and
 * restarting the app. sendLogByMail is the main path. It prepares a private log folder, reads the
 * current log into memory through getNataLogs, and adds device details from getDeviceInfoString
 * and the Android ID. It then trims the log to its newest part and hands everything to a chooser
 * as plain text. restart relaunches the app's launch activity in a fresh task and reloads
 * NataGeneralParams.
 */
package com.dordarel.nata.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.dordarel.nata.R;
import com.dordarel.nata.about.AboutActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class NataGeneralUtil {

    private static final String TAG = "NataGeneralUtil";

    public static boolean isWhatsAppInstalled(Context context) {
        return isAppInstalled(context, "com.whatsapp");
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, which is turned into
     * false.
     */
    private static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * "logcat -c" empties the log buffer; a failure is logged and otherwise ignored.
     */
    public static void clearNataLogs() {
        try {
            Runtime.getRuntime().exec(new String[]{"logcat", "-c"});
        } catch (Exception e) {
            Log.e(TAG, "Failed clear logs.", e);
        }
    }

    /**
     * With a dumpPath, logcat writes the dump into that file instead of its output stream, so the
     * returned text can be empty; sendLogByMail always passes null.
     */
    private static StringBuilder getNataLogs(String dumpPath) {
        StringBuilder sb = new StringBuilder();
        Process logcatProcess = null;
        try {
            // The -d flag makes logcat dump the buffer and exit, so the read loop below reaches
            // end of stream instead of blocking.
            String[] args = dumpPath != null ? new String[]{"logcat", "-d", "-f", dumpPath} : new String[]{"logcat", "-d"};

            logcatProcess = Runtime.getRuntime().exec(args);
            // Lines lose their terminators in readLine, so the platform separator is appended back
            // after each one.
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()))) {

                String line;
                String separator = System.getProperty("line.separator");
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                    sb.append(separator);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get logs.", e);
        } finally {
            // Destroying the process in finally also covers a read that failed partway; on failure
            // the text gathered so far is still returned.
            if (logcatProcess != null) {
                logcatProcess.destroy();
            }
        }

        return sb;
    }

    /**
     * The subject and chooser title are both formatted with the app name, and the body prefix is
     * followed by three newlines.
     */
    public static void sendFeedbackByMail(Activity activity) {

        String appName = activity.getString(R.string.app_name);

        String title = activity.getString(R.string.about_screen_feedback_email_title, appName);

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        String[] email = new String[]{"support@app-feedback.example"};
        String body = activity.getString(R.string.about_screen_feedback_email_body_prefix);
        body += "\n\n\n";

        String dialogTitle = activity.getString(R.string.about_screen_feedback_email_dialog_title, appName);

        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, email);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(Intent.createChooser(emailIntent, dialogTitle));
    }

    public static void sendLogByMail(Activity activity) {

        // Now start Log Collection
        String logPath = activity.getFilesDir() + File.separator + "Logcat-Temp";

        File logDir = new File(logPath);
        // mkdirs returns false when the folder already exists, so existence is checked separately;
        // the method stops only when the folder is still missing.
        if (logDir.mkdirs()) {
            Log.i(TAG, "Dir: " + logPath + " is Created.");
        }

        if (!logDir.exists()) {
            Log.i(TAG, "Dir: " + logDir.getName() + " NOT Exists, Skip ...");
            return;
        }

        File logFile = new File(logDir, "logcat.txt");
        String logFileAbsolutePath = logFile.getAbsolutePath();
        // A stale logcat.txt is deleted first; if that fails, only a warning is logged.
        if (logFile.exists() && !logFile.delete()) {
            Log.w(TAG, "sendLogByMail: Failed to DELETE File: " + logFileAbsolutePath);
        }

        StringBuilder logcatStringBuilder = NataGeneralUtil.getNataLogs(null);
        Log.d(TAG, "logcatStringBuilder len: " + logcatStringBuilder.length());

        // Generate Email
        String appName = activity.getString(R.string.app_name);

        String versionName = AboutActivity.getNataVersionString(activity);

        String mobileModel = Build.MODEL;
        // Model followed by the upper-cased Android ID in brackets, e.g. model "X1" and ID "9f3a"
        // give "X1 [9F3A]".
        String deviceAndId = mobileModel + " [" + NataGeneralUtil.getAndroidId(activity).toUpperCase() + "]";
        // Minute precision in the device's default locale, used for the subject's timestamp.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

        String dialogTitle = activity.getString(R.string.send_email_dialog_title, appName);
        String title = activity.getString(R.string.send_email_title,
                appName + " " + versionName, deviceAndId, dateFormat.format(System.currentTimeMillis()));

        String bodyPrefix = activity.getString(R.string.send_email_body_prefix);

        String bodySuffix = activity.getString(R.string.send_email_body_suffix);

        // The body order is the suffix text, the device block and then the log, and the final mail
        // text puts the prefix and three newlines before all of it.
        String body = bodySuffix +
                "\n\n" + getDeviceInfoString() + "\n";
        body += "\n\n";

        // Keeps only the newest characters, so the mail text stays well below the binder's 1 MB
        // transaction limit. For example, a 120,000-character log is cut from index 20,000,
        // dropping the oldest 20,000.
        final int logContentMaxLength = 100000;

        int length = logcatStringBuilder.length();
        if (length > logContentMaxLength) {
            body += logcatStringBuilder.substring(length - logContentMaxLength);
        } else {
            body += logcatStringBuilder.toString();
        }

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        String[] email = new String[]{"support@app-feedback.example"};

        emailIntent.setType("text/plain");
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, email);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        emailIntent.putExtra(Intent.EXTRA_TEXT, bodyPrefix + "\n\n\n" + body);
        activity.startActivity(Intent.createChooser(emailIntent, dialogTitle));
    }

    /**
     * Builds a plain-text block of Build fields, one "NAME: value" line each. BASE_OS,
     * PREVIEW_SDK_INT and SECURITY_PATCH are added only when SDK_INT is above 23, i.e. from API 24
     * on.
     */
    private static String getDeviceInfoString() {
        String builderString;

        String builderStringNullable;
        builderString = "Device Information:\n\n";
        builderStringNullable = Build.MANUFACTURER;
        builderString += "MANUFACTURER:            " + builderStringNullable + "\n";
        builderStringNullable = Build.BRAND;
        builderString += "BRAND:                   " + builderStringNullable + "\n";
        builderStringNullable = Build.MODEL;
        builderString += "MODEL:                   " + builderStringNullable + "\n";
        builderStringNullable = Build.PRODUCT;
        builderString += "PRODUCT:                 " + builderStringNullable + "\n";
        builderStringNullable = Build.BOARD;
        builderString += "BOARD:                   " + builderStringNullable + "\n";
        builderStringNullable = Build.DEVICE;
        builderString += "DEVICE:                  " + builderStringNullable + "\n";
        builderStringNullable = Build.DISPLAY;
        builderString += "DISPLAY:                 " + builderStringNullable + "\n";
        builderStringNullable = Build.HARDWARE;
        builderString += "HARDWARE:                " + builderStringNullable + "\n";
        builderStringNullable = Build.ID;
        builderString += "ID:                      " + builderStringNullable + "\n";
        builderStringNullable = Build.VERSION.CODENAME;
        builderString += "VERSION.CODENAME: " + builderStringNullable + "\n";
        builderStringNullable = Build.VERSION.RELEASE;
        builderString += "VERSION.RELEASE: " + builderStringNullable + "\n";

        if (Build.VERSION.SDK_INT > 23) {
            builderStringNullable = Build.VERSION.BASE_OS;
            builderString += "VERSION.BASE_OS:         " + builderStringNullable + "\n";

            Integer builderInt = Build.VERSION.PREVIEW_SDK_INT;
            builderString += "VERSION.PREVIEW_SDK_INT: " + builderInt + "\n";

            builderStringNullable = Build.VERSION.SECURITY_PATCH;
            builderString += "VERSION.SECURITY_PATCH:  " + builderStringNullable + "\n";
        }

        int builderInt = Build.VERSION.SDK_INT;
        builderString += "SDK                      " + builderInt + "\n";

        return builderString;
    }

    public static void restart(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Returns null when the package has no launcher activity; in that case nothing is started
        // or reloaded.
        Intent i = packageManager.getLaunchIntentForPackage(context.getPackageName());
        if (i != null) {
            // CLEAR_TASK with NEW_TASK removes the existing task's activities, so the app starts
            // again from its launch screen; the params reload runs right after the start request.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(i);
            NataGeneralParams.getInstance(context).load();
        }
    }

    /**
     * Returns the ANDROID_ID string from Settings.Secure; sendLogByMail upper-cases it for the
     * subject.
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
