/*
 * Hosts an in-app WebView that opens the page named by the launching Intent, either by GET or by
 * POSTing form fields, for the box chosen by the "boxid" extra. MyWebViewClient steers navigation.
 * It settles TLS certificate errors against a stored or built-in fingerprint, answers HTTP auth
 * for the start host with saved remote credentials, and turns custom URL schemes into Intents,
 * settings deep links or printing. A WebChromeClient sends file-upload requests to a system picker
 * and keeps the pending callback in uploadMessage until a result arrives. A download listener
 * passes files to DownloadManager, and further Intent extras control swipe-to-refresh, zoom
 * controls, help link visibility and the close menu item.
 */
package de.galdeto.boxtogo.views;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.settings.Constants;
import de.galdeto.boxtogo.settings.PreferenceDeeplink;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Locale;

public class WebViewBrowser extends BoxToGoActivity {

    /**
     * Request code that onActivityResult accepts as a file-chooser result; any other request code
     * is ignored there.
     */
    public static final int REQUEST_SELECT_FILE = 100;

    /**
     * Inner class so its callbacks can read and write the activity's context, boxId, url,
     * ignoreSslError and swipeRefreshLayout fields; it is created once, in onCreate.
     */
    private class MyWebViewClient extends WebViewClient {
        /**
         * Decides for each certificate error whether loading continues. After the user has chosen
         * Ignore, every later error proceeds. With checkcert not equal to 1, every error proceeds.
         * Otherwise the server certificate's fingerprint must match the value stored for this box
         * or the built-in constant, and failing that the user decides in a dialog.
         */
        @Override
        public void onReceivedSslError(
                final WebView view,
                final SslErrorHandler handler,
                final SslError error) {
            Log.d("MyWebViewClient.onReceivedSslError: ignoreSslError = " + ignoreSslError + ", error = " + error + ", primaryError = " + error.getPrimaryError());
            if (ignoreSslError == true) {
                handler.proceed();
                return;
            }
            // The migration call runs for this box on every error callback, before its checkcert
            // value is read.
            Settings.migrateCheckCert(context, boxId);
            if (Settings.getIntPreference(context, boxId, "checkcert") == 1) {
                // fingerprintSoll is null when nothing is stored for the box; then only the
                // built-in constant can match, because equals(null) is false.
                final String fingerprintSoll = SettingsDatabase.getInstance().get(context.getContentResolver(), boxId, "certfingerprint", null);
                Log.d("MyWebViewClient.onReceivedSslError: fingerprintSoll = " + fingerprintSoll);
                Log.d("MyWebViewClient.onReceivedSslError: fingerprintAVM = " + Constants.CERT_AVM_FINGERPRINT);
                error.getCertificate();
                SslCertificate certificate = error.getCertificate();
                X509Certificate cert = null;
                // Rebuild an X509Certificate from the saved state of the SslCertificate
                Bundle bundle = SslCertificate.saveState(certificate);
                // The encoded certificate sits under the "x509-certificate" key of the saved
                // bundle; if it is absent or fails to parse, cert stays null and the code goes
                // straight to the dialog.
                byte[] bytes = bundle.getByteArray("x509-certificate");
                if (bytes != null) {
                    try {
                        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                        cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(bytes));
                    } catch (CertificateException ex) {
                    }
                }
                if (cert != null) {
                    String fingerprintIst = Tools.certificateFingerprint(cert);
                    Log.d("MyWebViewClient.onReceivedSslError: fingerprintIst = " + fingerprintIst);
                    // Either match proceeds silently without a dialog; the test is exact string
                    // equality, so stored values must use the same format that
                    // Tools.certificateFingerprint produces.
                    if (fingerprintIst.equals(fingerprintSoll) == true ||
                            fingerprintIst.equals(Constants.CERT_AVM_FINGERPRINT)) {
                        handler.proceed();
                        return;
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.sslError);
                builder.setMessage(error.toString());
                // OK cancels only this load; ignoreSslError stays false, so the next certificate
                // error shows the dialog again.
                builder.setPositiveButton(R.string.ok, (DialogInterface dialog, int which) -> {
                    handler.cancel();
                });
                // Ignore sets ignoreSslError for this activity instance, so every later
                // certificate error proceeds with no fingerprint check or dialog.
                builder.setNeutralButton(R.string.ignore, (DialogInterface dialog, int which) -> {
                    ignoreSslError = true;
                    handler.proceed();
                });
                builder.show();
            }
            else {
                handler.proceed();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("MyWebViewClient.onPageStarted: url = " + url);
            // The refresh spinner turns on at every page start and off in onPageFinished, so it
            // also shows for loads that no swipe started.
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("MyWebViewClient.onPageFinished: url = " + url);
            swipeRefreshLayout.setRefreshing(false);
            // A finished load whose URL contains /sorry.lua opens the activity's start URL (the
            // url field, not this callback's url parameter) in an external viewer and closes this
            // activity.
            if (Tools.isNotEmpty(url) && url.contains("/sorry.lua") == true) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WebViewBrowser.this.url)));
                finish();
            }
        }

        /**
         * Both error overloads only log; the load is neither retried nor redirected.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d("MyWebViewClient.onReceivedError: errorCode = " + errorCode + ", description = " + description + ", failingUrl = " + failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Log.d("MyWebViewClient.onReceivedError: error = " + error);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            Log.d("MyWebViewClient.onReceivedHttpAuthRequest: host = " + host + ", realm = " + realm);
            // Saved remote credentials are supplied only when the challenge host equals the start
            // URL's host, ignoring case, so host names that differ only in letter case still
            // match. Any other host, or a missing start URL, goes to the default handler.
            if (host != null && WebViewBrowser.this.url != null && host.equalsIgnoreCase(Uri.parse(WebViewBrowser.this.url).getHost())) {
                handler.proceed(Settings.getPreference(context, boxId, "remoteusername", ""), Settings.getPasswordPreference(context, boxId, "remotepassword", ""));
            }
            else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            Log.d("MyWebViewClient.onLoadResource: url = " + url);
            super.onLoadResource(view, url);
        }

        /**
         * Returns true for each custom scheme it handles, so WebView does not try to load it.
         * Schemes are tested after lowercasing with Locale.ENGLISH, so MAILTO: and mailto: behave
         * alike whatever the device locale. Empty URLs and all other schemes go to the default
         * behaviour.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("MyWebViewClient.shouldOverrideUrlLoading: url = " + url);
            if (Tools.isNotEmpty(url) == true) {
                if (url.toLowerCase(Locale.ENGLISH).startsWith("market://") ||
                    url.toLowerCase(Locale.ENGLISH).startsWith("hiapplink://")){
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        startActivity(intent);
                    }
                    catch (Exception ex) {
                        Log.w("MyWebViewClient.shouldOverrideUrlLoading.market", ex);
                        Tools.dialogInfo(context, getTitle().toString(), ex.getMessage());
                    }
                    return true;
                }
                else if (url.toLowerCase(Locale.ENGLISH).startsWith("mailto:") == true) {
                    // MailTo supplies recipient, body, subject and CC; the single To value is
                    // wrapped in a one-element array because EXTRA_EMAIL takes a String[].
                    MailTo mt = MailTo.parse(url);
                    Intent i = new Intent(Intent.ACTION_SEND);
                    String[] addresses = new String[1];
                    addresses[0] = mt.getTo();
                    i.putExtra(Intent.EXTRA_EMAIL, addresses);
                    i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                    i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                    if (mt.getCc() != null) {
                        // CC is split on commas, so a value listing two comma-separated recipients
                        // yields a two-element array.
                        i.putExtra(Intent.EXTRA_CC, mt.getCc().split(","));
                    }
                    i.setType("message/rfc822");
                    context.startActivity(Intent.createChooser(i, context.getString(R.string.sendEmail)));
                    // The mailto, tel and pref branches reload the current page after the
                    // hand-off; the market, intentaction, print and whatsapp branches leave it
                    // untouched.
                    view.reload();
                    return true;
                }
                else if (url.toLowerCase(Locale.ENGLISH).startsWith("tel:") == true) {
                    try {
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                    }
                    catch (Exception ex) {
                        // A missing dialer gets its own message placed before the exception text;
                        // any other failure shows only the exception message. Both include the
                        // stack trace.
                        if (ex instanceof ActivityNotFoundException) {
                            Tools.dialogError(context, "WebViewBrowser.MyWebViewClient.shouldOverrideUrlLoading.tel", "", context.getString(R.string.noCallActivityFound) + "\n\n" + ex.getMessage(), Tools.stackTraceToString(ex));
                        }
                        else {
                            Tools.dialogError(context, "WebViewBrowser.MyWebViewClient.shouldOverrideUrlLoading.tel", "", ex.getMessage(), Tools.stackTraceToString(ex));
                        }
                    }
                    view.reload();
                    return true;
                }
                else if (url.toLowerCase(Locale.ENGLISH).startsWith("pref:") == true) {
                    // substring(5) drops the five characters of "pref:". The rest is parsed into a
                    // header name and a preference key, which the Settings screen receives as
                    // extras. REORDER_TO_FRONT brings a running Settings instance forward instead
                    // of stacking a new one.
                    PreferenceDeeplink deeplink = new PreferenceDeeplink(url.substring(5));
                    Log.d("MyWebViewClient.shouldOverrideUrlLoading: deeplink = " + deeplink);
                    Intent intent = new Intent(context, Settings.class);
                    intent.putExtra("header", deeplink.getHeaderName());
                    intent.putExtra("preference", deeplink.getPreferenceKey());
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    context.startActivity(intent);
                    view.reload();
                    return true;
                }
                else if (url.toLowerCase(Locale.ENGLISH).startsWith("intentaction:") == true) {
                    try {
                        // substring(13) strips the 13 characters of "intentaction:", so
                        // intentaction:android.settings.WIFI_SETTINGS starts an Intent with action
                        // android.settings.WIFI_SETTINGS; failures are only logged.
                        context.startActivity(new Intent(url.substring(13)));
                    }
                    catch (Exception ex) {
                        Log.w("MyWebViewClient.shouldOverrideUrlLoading.intentaction", ex);
                    }
                    return true;
                }
                else if (url.toLowerCase(Locale.ENGLISH).startsWith("print:") == true) {
                    // Prints the activity's webView field rather than the view argument; they are
                    // the same object, because this client is attached only to that WebView in
                    // onCreate.
                    print(webView);
                    return true;
                }
                else if (url.toLowerCase(Locale.ENGLISH).startsWith("whatsapp://") == true) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        startActivity(intent);
                    }
                    catch (Exception ex) {
                        Log.w("MyWebViewClient.shouldOverrideUrlLoading.whatsapp", ex);
                        Tools.dialogInfo(context, getTitle().toString(), ex.getMessage());
                    }
                    return true;
                }
                else if (url.toLowerCase(Locale.ENGLISH).startsWith("intent://") == true) {
                    return true;
                }
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload forwards its URL string, so both overloads follow one set
            // of scheme rules.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }
    }

    private SwipeRefreshLayoutExt swipeRefreshLayout;

    /**
     * Set to this activity in onCreate; the inner client uses it for dialogs, settings lookups and
     * starting activities.
     */
    private Context context;

    /**
     * Selects which box's preferences, credentials and stored fingerprint are read; it stays 0
     * when the extra is missing.
     */
    private int boxId;

    private WebView webView;

    /**
     * Start URL from the launching Intent; besides the first load, it is reused for the HTTP-auth
     * host check and the /sorry.lua hand-off.
     */
    private String url;

    /**
     * Set only by the SSL dialog's Ignore button and never reset, so it lasts for the rest of this
     * activity's lifetime.
     */
    private boolean ignoreSslError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and language are applied before super.onCreate and setContentView, so the inflated
        // layout uses them.
        Settings.refreshThemeAndLanguage(this);
        super.onCreate(savedInstanceState);
        Log.d("WebViewBrowser.onCreate");
        context = this;

        setContentView(R.layout.web_view_browser);

        webView = findViewById(R.id.webView);
        setSupportActionBar(findViewById(R.id.toolbar));

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        // Swipe-to-refresh stays on unless the Intent passes false under the enableSwipeRefersh
        // key; a swipe reloads the current page.
        swipeRefreshLayout.setEnabled(getIntent().getBooleanExtra("enableSwipeRefersh", true));
        swipeRefreshLayout.setOnRefreshListener(() -> {
            Log.d("WebViewBrowser.onCreate: url = " + webView.getUrl());
            Log.d("WebViewBrowser.onCreate: originalUrl = " + webView.getOriginalUrl());
            webView.reload();
        });

        setTitle(R.string.userinterfaceTitle);

        findViewById(R.id.layoutHelp).setOnClickListener(view -> {
            Settings.dialogHelp(context);
        });

        // A zero colour is fully transparent, so the layout behind the WebView shows until the
        // page paints.
        webView.setBackgroundColor(0);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(getIntent().getBooleanExtra("showZoomControls", false));
        // LOAD_NO_CACHE sends every load, swipe reloads included, to the network instead of the
        // cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Log.d("WebViewBrowser.onCreate.onJsAlert: url = " + url + ", message = " + message + ", result = " + result);
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Only one upload callback is kept; a still-pending one is answered with null
                // first, so the earlier request ends as cancelled.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                }
                uploadMessage = filePathCallback;

                try {
                    activityResultHelper.launch(fileChooserParams.createIntent(), result -> {
                        // A null uploadMessage means the callback was already answered, so nothing
                        // is delivered twice.
                        if (uploadMessage == null) {
                            return;
                        }
                        // parseResult turns the result code and data into URIs, or null for a
                        // cancelled pick; the callback is then cleared so the next chooser starts
                        // fresh.
                        Uri[] dataUris = WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData());
                        uploadMessage.onReceiveValue(dataUris);
                        uploadMessage = null;
                    });
                }
                catch (ActivityNotFoundException e) {
                    // With no picker app available, the callback is dropped and false tells
                    // WebView the request was not handled.
                    uploadMessage = null;
                    Toast.makeText(context, "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }

                return true;
            }

        });
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            Log.d("WebViewBrowser.onCreate.onDownloadStart: url = " + url + ", userAgent = " + userAgent + ", contentDisposition = " + contentDisposition + ", mimeType = " + mimeType + ", contentLength = " + contentLength);
            // Empty URLs are ignored. guessFileName falls back to a .bin name when it cannot tell
            // the type; such a name is replaced by what Tools.match extracts from the quoted
            // filename in contentDisposition, and a null result then becomes downloadfile.bin.
            if (Tools.isNotEmpty(url)) {
                String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
                Log.d("WebViewBrowser.onCreate.onDownloadStart: filename.1 = " + filename);
                if (Tools.isNotEmpty(filename) && filename.endsWith(".bin")) {
                    filename = Tools.match(contentDisposition, "(?i)filename\\s*=\\s*\"(.*?)\"");
                }
                Log.d("WebViewBrowser.onCreate.onDownloadStart: filename.2 = " + filename);
                if (filename == null) {
                    filename = "downloadfile.bin";
                }
                Log.d("WebViewBrowser.onCreate.onDownloadStart: filename.3 = " + filename);

                try {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimeType);
                    // The WebView's cookies for the URL and the page's user agent are copied onto
                    // the request, so DownloadManager fetches the file with the same session.
                    request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription(getString(R.string.downloadingFile));
                    request.setTitle(filename);
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // Files go to the app-specific Downloads folder on external storage, and the
                    // system notification remains after completion.
                    request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, filename);
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    Toast.makeText(getApplicationContext(), R.string.downloadingFile, Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    Log.w("WebViewBrowser.onCreate.onDownloadStart", ex);
                    Tools.dialogInfo(context, getTitle().toString(), ex.getMessage());
                }
            }
        });
        // Extras are read after both clients are installed, so the first load below already passes
        // through MyWebViewClient and the chrome client.
        Intent intent = getIntent();
        if (intent != null) {
            boxId = intent.getIntExtra("boxid", 0);
            String title = intent.getStringExtra("title");
            String subtitle = intent.getStringExtra("subTitle");
            url = intent.getStringExtra("url");
            // Optional map of form fields; when it is present and non-empty, Tools.urlEncodeMap
            // encodes it with UTF-8 and the result is sent as a POST body instead of a plain GET.
            HashMap<String, String> postData = (HashMap<String, String>) intent.getSerializableExtra("postData");
            boolean showMoreHelp = intent.getBooleanExtra("showMoreHelp", false);
            findViewById(R.id.layoutHelp).setVisibility(showMoreHelp == false ? View.GONE : View.VISIBLE);
            Log.d("WebViewBrowser.onCreate: boxId = " + boxId + ", title = " + title + ", url = " + url);
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setSubtitle(subtitle);
            if (postData == null || postData.isEmpty() == true) {
                webView.loadUrl(url);
            }
            else {
                String postOut = Tools.urlEncodeMap(postData, "UTF-8");
                Log.d("WebViewBrowser.onCreate.postData: body = " + postOut);
                webView.postUrl(url, postOut.getBytes());
            }
        }
    }

    /**
     * Names the job from the app name, a space and the title extra, then hands the WebView's print
     * adapter to PrintManager with default attributes. Without a PrintManager nothing happens, and
     * print errors are only logged.
     */
    private void print(final WebView webView) {
        Log.d("WebViewBrowser.print");
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        if (printManager != null) {
            String jobName = Tools.appName(context) + " " + Tools.unNull(this.getIntent().getStringExtra("title"));
            PrintDocumentAdapter printDocumentAdapter = webView.createPrintDocumentAdapter(jobName);
            try {
                printManager.print(jobName, printDocumentAdapter, new PrintAttributes.Builder().build());
            }
            catch (Exception ex) {
                Log.w("WebViewBrowser.print", ex);
            }
        }
    }

    /**
     * Only results carrying REQUEST_SELECT_FILE reach the pending upload callback, which is then
     * cleared; with no pending callback the result is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != REQUEST_SELECT_FILE) {
            return;
        }
        if (uploadMessage == null) {
            return;
        }

        Uri[] dataUris = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
        uploadMessage.onReceiveValue(dataUris);
        uploadMessage = null;
    }

    /**
     * Back first walks the WebView's own history and closes the activity only when no earlier page
     * remains.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Holds the page's pending file-chooser callback from onShowFileChooser until a picker result
     * arrives; both result paths answer and clear it.
     */
    public ValueCallback<Uri[]> uploadMessage;

    @Override
    protected void onDestroy() {
        // The WebView is destroyed after the base activity's own teardown, releasing its resources
        // along with the activity.
        super.onDestroy();
        webView.destroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_interface, menu);
        // showButtons defaults to true; false hides only the close item, and print stays
        // available.
        boolean showButtons = getIntent().getBooleanExtra("showButtons", true);
        if (showButtons == false) {
            Tools.setMenuItemVisibility(menu, R.id.menuClose, false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.menuClose) {
            finish();
        }
        else if (item.getItemId() == R.id.menuPrint) {
            print(webView);
        }
        // The selection is always passed on to super after finishing or printing, and super's
        // result is returned.
        return super.onOptionsItemSelected(item);
    }
}
