/*
 * Shows localized help in a WebView. Each resume first shows a waiting message. A worker thread
 * then picks a document address by the current language and posts a load of a page that frames it.
 * Every WebView load goes through runOnUiThread, and failures of the page or framed document are
 * replaced with a localized error message. Helpers for a cached copy under the app data directory
 * share the Help-Files folder and the static download timestamp.
 */
package com.dordarel.nata.about;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dordarel.nata.R;
import com.dordarel.nata.common.NataActivity;
import com.dordarel.nata.common.NataGeneralParams;
import com.dordarel.nata.common.NataLanguage;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class HelpActivity extends NataActivity {

    private static final String TAG = HelpActivity.class.getSimpleName();
    private static final String ENCODING = "UTF-8";
    private static final String MIME_TYPE = "text/html";

    /**
     * Supplies the language that picks the document and the RTL flag used when wrapping HTML.
     */
    private NataGeneralParams generalParams = NataGeneralParams.getInstance(this);
    private WebView helpContentWebView;
    private Resources resources;
    /**
     * Set on the UI thread just before the framed page loads, so the error handler can tell
     * failures of this document from other sub-resources, which it ignores.
     */
    private String framedDocUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        helpContentWebView = (WebView) findViewById(R.id.help_content);
        // Long-click is disabled and the listener returns true to consume the event, so the
        // WebView's own long-press handling does not start.
        helpContentWebView.setLongClickable(false);
        helpContentWebView.setOnLongClickListener(v -> true);
        helpContentWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Replaces the page with a localized error page when the page itself or the framed
                // document fails to load. This fires only
                // after a load starts, which happens in onResume, so resources is already set by
                // then even though it is assigned below.
                if (!request.isForMainFrame()
                        && !request.getUrl().toString().equals(framedDocUrl)) {
                    return;
                }
                setHelpHtml("<p><b>"
                        + resources.getString(R.string.help_screen_failed_to_display_help)
                        + " !!!</b></p><p>"
                        + resources.getString(R.string.help_screen_problems_in_internet_connection)
                        + ".</p>");
            }
        });
        resources = getResources();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to the screen shows this message again and reloads
        // the document.
        setHelpHtml("    " + resources.getString(R.string.help_screen_please_wait) + " ...");
        refreshData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The empty load is posted through runOnUiThread, so it happens after this method returns.
        setHelpHtml("");
    }

    /**
     * Static so it outlives the activity; written by downloadFile and getFileSize and read by
     * loadLocalFile's one-day check.
     */
    private static long downloadFileTime = 0;

    private void refreshData() {
        // The logged time covers only choosing the address and posting the load, not the page load
        // itself, which downloadDoc hands to the UI thread.
        Runnable r = () -> {
            final long start = System.currentTimeMillis();
            NataLanguage language = generalParams.getLanguage();

            String fileUrl = null;
            // Languages without their own case get the default document.
            switch (language) {
                default:
                    fileUrl = "https://docs.google.com/document/d/1VC6JO8dXvQDMI1LtbUUC-ehDA-P04hUMvt0L3vkD9QI/edit?usp=sharing";
                    break;
                case SPANISH:
                    fileUrl = "https://docs.google.com/document/d/1sf0Fghk6vK5hQgbpMQLWOIA6CLEzrmJHvEveZloqClA/edit?usp=sharing";
                    break;
                case RUSSIAN:
                    fileUrl = "https://docs.google.com/document/d/1C2FCDotelqVS45f82nLOrpyAi14MeRbxSt9fWrZ6TlI/edit?usp=sharing";
                    break;
                case UKRAINIAN:
                    fileUrl = "https://docs.google.com/document/d/1UKzEpyh8oF1np9hk5tlEjEZHL2X9AO4XEo6TQelCW8I/edit?usp=sharing";
                    break;
                case HEBREW:
                    fileUrl = "https://docs.google.com/document/d/1Ff0quFt28b2Fqq9lphUofb8wgsBME8Ps4l4C4BbU8Qo/edit?usp=sharing";
                    break;
            }

            downloadDoc(fileUrl);

            final long finish = System.currentTimeMillis();
            Log.d(TAG, "Download Time " + (finish - start) + " millis");
        };

        new Thread(r).start();
    }

    /**
     * Example: if getValue() returns "xx", the prefix is nata-help-xx and cached files are named
     * nata-help-xx-<length>.html.
     */
    private String getHelpFilePrefix(NataLanguage language) {
        return "nata-help-" + language.getValue();
    }

    /**
     * mkdirs returns false when the folder already exists, so the exists check decides; null means
     * the folder could not be created.
     */
    private File getHelpDir() {
        String appFilesFolder = getApplicationInfo().dataDir;
        String fileName = "Help-Files";
        File target = new File(appFilesFolder + File.separator + fileName);
        if (target.mkdirs()) {
            Log.i(TAG, "Dir: " + appFilesFolder + File.separator + fileName + " is Created.");
        }

        if (!target.exists()) {
            Log.i(TAG, "Dir: " + target.getName() + " NOT Exists, Skip ...");
            return null;
        }

        return target;
    }

    /**
     * Returns the first listed file whose name starts with the language prefix, or null when there
     * is no folder or no match.
     */
    private File getHelpFile(NataLanguage language) {
        String prefixName = getHelpFilePrefix(language);

        File target = getHelpDir();
        if (target == null) {
            return null;
        }
        for (File file : target.listFiles()) {
            String name = file.getName();
            if (name.startsWith(prefixName)) {
                return file;
            }
        }

        return null;
    }

    /**
     * A cached copy is shown as is within ONE_DAY_IN_MILLIS of the last download or size check.
     * Otherwise it is shown only if the length in its name equals the server's current content
     * length. False tells a caller to download instead.
     */
    private boolean loadLocalFile(NataLanguage language, String fileUrl) {
        String prefixName = getHelpFilePrefix(language);

        File target = getHelpDir();
        if (target == null) {
            return false;
        }

        // Searching the HTML File Name
        for (File file : target.listFiles()) {
            String name = file.getName();
            if (name.startsWith(prefixName)) {

                long now = System.currentTimeMillis();
                long diffTimeMilis = now - downloadFileTime;
                if (diffTimeMilis < ONE_DAY_IN_MILLIS) {
                    return loadLocalFile(file);
                } else {
                    // Skips the dash after the prefix and stops at the extension:
                    // nata-help-xx-5120.html with prefix nata-help-xx gives 5120.
                    String tempFileSizeFromFileName = name.substring(prefixName.length() + 1, name.lastIndexOf('.'));
                    int fileSizeFromFileName = Integer.parseInt(tempFileSizeFromFileName);
                    // A network call that also resets downloadFileTime; a failed check returns 0,
                    // which matches only a copy saved with length 0.
                    int currentFileSize = getFileSize(fileUrl);
                    if (currentFileSize == fileSizeFromFileName) {
                        return loadLocalFile(file);
                    }
                }
            }
        }

        return false;
    }

    /**
     * Re-adds the newline that readLine strips, then shows the text through setHelpHtml; a read
     * error shows the local-disk message instead.
     */
    private boolean loadLocalFile(File file) {
        StringBuilder result = new StringBuilder();

        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                result.append(line).append('\n');
            }
            setHelpHtml(result.toString());
            return true;
        } catch (IOException ioe) {
            Log.e(TAG, "Failed to Display Help: " + ioe.getMessage(), ioe);
            setHelpHtml("<p><b>"
                    + resources.getString(R.string.help_screen_failed_to_display_help)
                    + " !!!</b></p><p>"
                    + resources.getString(R.string.help_screen_problems_in_local_disk)
                    + ".</p>");
            return false;
        }
    }

    /**
     * Reads the whole body into memory, records the time and shows it, then saves it as
     * prefix-length.html so loadLocalFile can later compare that length.
     */
    private boolean downloadFile(NataLanguage language, String fileUrl) {
        try {
            URL url = new URL(fileUrl);

            byte[] buffer = new byte[1024];
            StringBuilder strBuf = new StringBuilder();

            long startDownload = System.currentTimeMillis();
            InputStream inputStream = url.openStream();
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            int length;
            while ((length = dataInputStream.read(buffer)) > 0) {
                strBuf.append(new String(buffer, 0, length));
            }

            downloadFileTime = System.currentTimeMillis();
            Log.i(TAG, "Download Time Total " + (downloadFileTime - startDownload) + " millis, size: " + strBuf.length());
            Log.d(TAG, "file is:\n" + strBuf.toString());
            setHelpText(strBuf.toString());

            // The length comes from a second request's headers, not from the bytes read, so it is
            // the same figure getFileSize later fetches.
            URLConnection connection = url.openConnection();
            connection.connect();
            // getting file length
            int fileLength = connection.getContentLength();

            String helpFilePrefix = getHelpFilePrefix(language);
            String fileName = "-" + fileLength + ".html";
            String appFilesFolder = getApplicationInfo().dataDir;
            String targetDirName = "Help-Files";
            File targetDir = new File(appFilesFolder + File.separator + targetDirName);
            if (targetDir.mkdirs()) {
                Log.i(TAG, "Dir: " + appFilesFolder + File.separator + targetDirName + " is Created.");
            }
            // Example: prefix nata-help-xx and length 5120 give nata-help-xx-5120.html; the same
            // length later overwrites it.
            File targetFile = new File(targetDir.getAbsolutePath() + File.separator + helpFilePrefix + fileName);

            try (FileOutputStream out = new FileOutputStream(targetFile)) {
                out.write(strBuf.toString().getBytes());
            }

            return true;
        } catch (IOException ioe) {
            Log.e(TAG, "Failed to Display Help: " + ioe.getMessage(), ioe);
            setHelpHtml("<p><b>"
                    + resources.getString(R.string.help_screen_failed_to_display_help)
                    + " !!!</b></p><p>"
                    + resources.getString(R.string.help_screen_problems_in_internet_connection)
                    + ".</p>");
            return false;
        }
    }

    /**
     * Returns the Content-Length header without reading the body: -1 when the server gives none, 0
     * when the request fails. Success also restarts the one-day window.
     */
    private int getFileSize(String fileUrl) {
        try {
            URL url = new URL(fileUrl);

            long startDownload = System.currentTimeMillis();
            URLConnection connection = url.openConnection();
            connection.connect();
            // getting file length
            int fileLength = connection.getContentLength();
            downloadFileTime = System.currentTimeMillis();
            Log.i(TAG, "Download Time " + (downloadFileTime - startDownload) + " millis (Header Only) size: " + fileLength);

            return fileLength;
        } catch (IOException ioe) {
            Log.e(TAG, "Failed to get file size: " + ioe.getMessage(), ioe);
            return 0;
        }
    }

    /**
     * Posts a load of a page whose only content is a full-size borderless iframe on the document;
     * framedDocUrl is set first so onReceivedError recognises that frame.
     */
    private void downloadDoc(final String docUrl){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    helpContentWebView.setVisibility(WebView.VISIBLE);
                    helpContentWebView.getSettings().setAllowFileAccess(true);
                    framedDocUrl = docUrl;
                    // The address goes into a single-quoted src attribute unescaped, so it must
                    // not contain a single quote.
                    helpContentWebView.loadData(BuildDoc(), MIME_TYPE, ENCODING);

                }catch (Exception e) {
                    Log.e(TAG, "Failed to Display Help: " + e.getMessage(), e);
                    setHelpHtml("<p><b>"
                            + resources.getString(R.string.help_screen_failed_to_display_help)
                            + " !!!</b></p><p>"
                            + resources.getString(R.string.help_screen_problems_in_internet_connection)
                            + ".</p>");
                }
            }
            private String BuildDoc(){
                return  "<iframe src='" +docUrl+ "' "
                        +"width='100%' height='100%' style='border: none;'>"
                        +"</iframe>";
            }
        });

    }
    /**
     * Posts a load of an iframe page built the same way as in downloadDoc.
     */
    private void setHelpText(final String helpText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                helpContentWebView.setVisibility(WebView.VISIBLE);
                helpContentWebView.getSettings().setAllowFileAccess(true);
                helpContentWebView.loadData(BuildDoc(helpText), MIME_TYPE, ENCODING);

            }
            private String BuildDoc(String doc){
                String docUrl="https://docs.google.com/document/d/1C2FCDotelqVS45f82nLOrpyAi14MeRbxSt9fWrZ6TlI/edit?usp=sharing";

                return  "<iframe src='" +docUrl+ "' "
                +"width='100%' height='100%'  style='border: none;'>"
                +"</iframe>";
            }


        });
    }

    /**
     * Any thread may call this, since the load is posted to the UI thread; callers pass messages
     * or file content as a body fragment.
     */
    private void setHelpHtml(final String helpText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                helpContentWebView.setVisibility(WebView.VISIBLE);
                helpContentWebView.getSettings().setAllowFileAccess(true);
                helpContentWebView.loadData(BuildHtml(helpText), MIME_TYPE, ENCODING);
            }

            private String BuildHtml(String html) {

                // Example RTL output: <html dir="rtl" lang=""><body>text</body></html>; otherwise
                // no direction attribute is written.
                boolean isRTL = generalParams.isRTL();
                StringBuilder sb = new StringBuilder();
                sb.append("<html ")
                        .append(isRTL ? "dir=\"rtl\"" : "")
                        .append(" lang=\"\"><body>");

                sb.append(html);

                sb.append("</body></html>");
                return sb.toString();
            }
        });
    }
}
