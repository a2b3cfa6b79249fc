/*
 * Finds out whether the Play Store lists a newer build than the hard-coded current version and, if
 * so, opens the store listing. The first checkNewerVersion call only starts a background fetch;
 * its onPostExecute parses the found text into the static latestVersion. Only a later call, once
 * that is set, compares versions and launches the store. The fetch loads the store page with Jsoup
 * and takes the first sibling of an element whose own text contains "Current Version". The
 * duringOperation flag is checked so that a call made while doInBackground runs does not start a
 * second fetch.
 */
package com.dordarel.nata.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.common.base.Strings;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NataVersionChecker {
    private static final String TAG = NataVersionChecker.class.getSimpleName();

    private static NataVersion currentVersion = new NataVersion("1.0.21");
    /**
     * Null until a fetch succeeds and parses, so each checkNewerVersion call until then starts a
     * new fetch.
     */
    private static NataVersion latestVersion;

    public static NataVersionChecker getInstance() {
        return NataVersionCheckerInstanceHolder.instance;
    }

    /**
     * Class initialization creates the instance once, on the first getInstance call.
     */
    private static class NataVersionCheckerInstanceHolder {
        private static NataVersionChecker instance = new NataVersionChecker();
    }

    private NataVersionChecker() {
    }

    public void checkNewerVersion(final Activity context) {
        // Without a fetched version the call never prompts; the user is asked only on a later
        // call.
        if (latestVersion == null) {
            if (!NataVersionCheckerTask.duringOperation.get()) {
                NataVersionCheckerTask versionChecker = new NataVersionCheckerTask();
                versionChecker.execute();
            }

            return;
        }

        Log.i(TAG, "latestVersion(" + latestVersion + ") is greater then currentVersion(" + currentVersion + "): " + latestVersion.isGreaterThen(currentVersion));

        if (latestVersion.isGreaterThen(currentVersion)) {
            try {
                // Tries the Play Store app's market: link first, then the web listing if no app
                // handles it.
                context.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dordarel.nata")));
            } catch (ActivityNotFoundException anfe) {
                context.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dordarel.nata")));
            } catch (Exception e) {
                Log.e(TAG, ": ", e);
            }
        }
    }

    static class NataVersionCheckerTask extends AsyncTask<String, String, String>
    {
        private static final String PLAY_STORE_NATA_URL = "https://play.google.com/store/apps/details?id=com.dordarel.nata";
        /**
         * Cleared in finally, so it is false again whether the fetch succeeds or throws.
         */
        private static AtomicBoolean duringOperation = new AtomicBoolean(false);

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            duringOperation.set(true);

            try {
                Log.i(TAG, "URL: " + PLAY_STORE_NATA_URL);

                Document doc = Jsoup.connect(PLAY_STORE_NATA_URL)
                        .timeout(10000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get();

                if(doc == null) {
                    Log.e(TAG, "Document is NULL !!!");
                } else {
                    Log.d(TAG, "Version Document:\n" + doc.toString());

                    Elements elements = doc.getElementsContainingOwnText("Current Version");
                    if (elements != null) {
                        for (Element element : elements) {
                            Elements siblings = element.siblingElements();
                            if (siblings == null) {
                                continue;
                            }
                            Element elementCurrentVer = siblings.first();
                            if (elementCurrentVer == null) {
                                continue;
                            }
                            // E.g. a label "Current Version" beside a value element "1.0.22"
                            // yields "1.0.22".
                            result = elementCurrentVer.text();
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to get Current Version: ", e);
            } finally {
                duringOperation.set(false);
            }

            return result;
        }

        @Override
        protected void onPostExecute(String newVersion) {
            super.onPostExecute(newVersion);

            // Null or empty means nothing was found.
            if (Strings.isNullOrEmpty(newVersion)) {
                return;
            }

            try {
                latestVersion = new NataVersion(newVersion);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Unrecognised Current Version: " + newVersion, e);
            }
        }
    }
}
