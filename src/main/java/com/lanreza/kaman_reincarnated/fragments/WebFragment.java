package com.lanreza.kaman_reincarnated.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;
import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.activity.toolbox.ConditionCheck;
import com.lanreza.kaman_reincarnated.activity.toolbox.ToolboxCallback;
import com.lanreza.kaman_reincarnated.core.ApiClient;
import com.lanreza.kaman_reincarnated.core.KamanResources;
import com.lanreza.kaman_reincarnated.core.SavedStateHolder;
import com.lanreza.kaman_reincarnated.core.network.ArabicShaper;
import com.lanreza.kaman_reincarnated.core.request.StringRequest;
import com.lanreza.kaman_reincarnated.core.util.DialogFactory;
import com.lanreza.kaman_reincarnated.education.AccountManager;
import com.lanreza.kaman_reincarnated.fragments.toolbox.ModeFragment;
import com.lanreza.kaman_reincarnated.models.ModelError;
import com.lanreza.kaman_reincarnated.rows.toolbox.toolbox.KamanStyles;

import java.net.HttpCookie;
import java.util.HashMap;
import java.util.Map;

/**
 * WebView fragment hosted by the parent activity
 */
public class WebFragment extends ModeFragment implements ConditionCheck {

    /**
     * Address loaded on each resume; check also compares it with the WebView's current address to
     * decide whether there is history to go back through.
     */
    public String                       url;
    /**
     * Extra request headers passed to loadUrl for direct loads; they are not used when needsFetch
     * is set.
     */
    public Map<String, String>          headers;
    protected ProgressBar               progressBar;
    protected TextView                  titleView;
    protected ToolboxCallback           host;
    protected WebView                   webView;

    public boolean showTitle;
    /**
     * When true, onResume fetches the body through ApiClient instead of letting the WebView load
     * the address, and onPause may cancel the latest account increase.
     */
    public boolean needsFetch = false;
    protected boolean closeRequested = false;

    /**
     * Address read right after the previous goBack in check, used to detect a goBack that left the
     * page unchanged.
     */
    String lastUrl = null;

    /**
     * Casts the hosting activity on first use and caches it, so the activity must implement
     * ToolboxCallback or this throws ClassCastException.
     */
    public ToolboxCallback getHostActivity() {
        if (host == null) {
            host = (ToolboxCallback) getActivity();
        }

        return host;
    }

    /**
     * Must run before onCreateView, since showTitle decides there whether the title strip is
     * built; returns this so the call can be chained after construction.
     */
    public WebFragment configure(String url, boolean needsFetch, boolean showTitle) {
        this.url            = url;
        this.needsFetch     = needsFetch;
        this.showTitle      = showTitle;
        return this;
    }

    /**
     * Creates the view by inflating the fragments view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // Restores the view mode first, so getItemState gives the saved mode when the page client
        // and onResume consult it.
        super.restoreViewMode(savedState);

        // inflate the layout
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_web, container, false);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        FrameLayout frameLayout = new FrameLayout(getActivity());
        frameLayout.setLayoutParams(layoutParams);

        // progress bar
        progressBar             = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
        FrameLayout.LayoutParams lpProgress = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        lpProgress.gravity = Gravity.CENTER;
        progressBar.setIndeterminate(true);
        progressBar.setLayoutParams(lpProgress);
        progressBar.setVisibility(View.VISIBLE);

        // webview
        webView                 = new WebView(getActivity());
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        webView.setLayoutParams(lp);
        frameLayout.addView(webView);
        // Added after the WebView, so the progress bar is drawn on top of the page, centered in
        // the frame.
        frameLayout.addView(progressBar);

        // The title strip is added to the root before the frame, which places it above the page;
        // titleView stays null when showTitle is false, which is why onPageStarted checks
        // showTitle before touching it.
        if (showTitle) {
            titleView                       = new TextView(getActivity());
            LinearLayout.LayoutParams llp   = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, KamanResources.dpToPx(60));
            titleView.setLayoutParams(llp);
            titleView.setGravity(Gravity.CENTER);
            titleView.setTypeface(null, Typeface.BOLD);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, KamanStyles.MainMenuTextSizePX);
            rootView.addView(titleView);
        }

        rootView.addView(frameLayout);

        webView.setWebChromeClient(new ConsoleLogChromeClient());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);

                if (url.startsWith("close://")) {
                    closeRequested = true;

                    if (getItemState() == ViewMode.Fullscreen) {
                        getHostActivity().finishWithResult(url.endsWith("success") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                    } else {
                        if (getHostActivity().canPop())  {
                            getHostActivity().dismiss();
                        } else {
                            getHostActivity().dismiss();
                        }
                    }

                } else if (url.startsWith("sms:")) {
                    // sms: addresses are handed to an outside app through ACTION_VIEW; if no app
                    // can take them, the failure is logged and the page stays as it is.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        getActivity().startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        FirebaseCrash.logcat(Log.ERROR, "WebView", "no app for sms link");
                    }
                } else if (showTitle) {
                    // The raw address is shown first and the branches below only restyle it,
                    // except that addresses under the configured web base get a fixed label and
                    // unknown schemes clear the text.
                    titleView.setText(url);
                        // The base comes from the kaman.web.url system property, with a built-in
                        // default; the cookie copy and onPause use the same lookup. It is tested
                        // before the https check, so pages under the base get the label even on
                        // https.
                        if (url.startsWith(System.getProperty("kaman.web.url", "http://api.learning.example"))) {
                            titleView.setBackgroundColor(Color.rgb(13,155,0));
                            titleView.setTextColor(Color.WHITE);
                            titleView.setText(ArabicShaper.shape("مدرسه نمونه - پرداخت اینترنتی"));
                        } else if (url.startsWith("https://")) {
                            // green bg
                            titleView.setBackgroundColor(Color.rgb(13,155,0));
                            titleView.setTextColor(Color.WHITE);
                        } else if (url.startsWith("http://")) {
                            // white bg
                            titleView.setTextColor(Color.BLACK);
                            titleView.setBackgroundColor(Color.WHITE);
                        } else {
                            titleView.setText("");
                            titleView.setTextColor(Color.BLACK);
                            titleView.setBackgroundColor(Color.WHITE);
                        }
                }
            }


            @Override
            public void onPageFinished(WebView view, String url)
            {
                 progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                // The error is logged and then handed to the default WebViewClient handling.
                FirebaseCrash.logcat(Log.ERROR, "WebView", "ssl error: " + error.toString());
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
            {
                // On API 23 and later the request address and the error description are logged;
                // any exception while building that message is reported rather than thrown, so a
                // failed log never breaks page loading.
                if (Build.VERSION.SDK_INT >= 23) {
                    try {
                        FirebaseCrash.logcat(Log.ERROR, "WebView: " + request.getUrl().toString(), error.getDescription().toString());
                    } catch (Exception ex) {
                        FirebaseCrash.report(ex);
                    }
                } else {
                    FirebaseCrash.logcat(Log.ERROR, "WebView", "failed to open request: " + request.toString());
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
            {
                // Same pattern as onReceivedError, adding the HTTP status code to the message on
                // API 23 and later.
                if (Build.VERSION.SDK_INT >= 23) {
                    try {
                        FirebaseCrash.logcat(Log.ERROR, "WebView: " + request.getUrl().toString(), "--status code: " + errorResponse.getStatusCode() + " --error: " + errorResponse.toString());
                    } catch (Exception ex) {
                        FirebaseCrash.report(ex);
                    }
                } else {
                    FirebaseCrash.logcat(Log.ERROR, "HttpWebView", "failed to open request: " + request.toString());
                }
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale)
            {
                // Forces a redraw after a zoom change so the page is painted at the new scale.
                if (view != null) {
                    view.invalidate();
                }
            }
        });

        //try to restore previous state
        if (SavedStateHolder.getInstance().restoreTag("WebFragment")) {
            // Objects come back in the order onSaveInstanceState adds them: url, headers,
            // needsFetch. Changing one side without the other breaks these casts. This runs after
            // the views are built and before onResume, which loads the restored url.
            Object[] data   = SavedStateHolder.getInstance().restoreObjects("WebFragment");
            url             = (String)data[0];
            headers         = (HashMap<String, String>)data[1];
            needsFetch      = (Boolean)data[2];
        }

        return rootView;
    }

    /**
     * Saves state of the view before it's destroyed
     */
    @Override
    public void onSaveInstanceState(Bundle stateBag) {
        // Stores url, headers and needsFetch under the WebFragment tag in the shared
        // SavedStateHolder, in the order onCreateView reads them back.
        super.onSaveInstanceState(stateBag);

        //save state
        SavedStateHolder.getInstance().saveTag("WebFragment")
                            .addObject(url)
                            .addObject(headers)
                            .addObject(needsFetch);
    }

    class ConsoleLogChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            String msg = cm.message() + " -- line " + cm.lineNumber();

            // Only ERROR goes to Log.e. The default label sits with LOG, WARNING and DEBUG, so any
            // other level, such as TIP, falls into the info branch.
            switch (cm.messageLevel()) {
                case ERROR: {
                    logError(msg);
                    break;
                }

                default:
                case LOG:
                case WARNING:
                case DEBUG: {
                    logInfo(msg);
                    break;
                }
            }

            // Returning true marks the message as handled by this client.
            return true;
        }

        private void logInfo(String message) {
            Log.i("JSTag", message);
        }

        private void logError(String message) {
            Log.e("JSTag", message);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // The toolbox is hidden on every resume, whatever the view mode.
        getHostActivity().setToolboxVisible(false);

        // This fragment is registered as the host's condition check only in fullscreen mode, so
        // check is consulted only then.
        if (getItemState() == ViewMode.Fullscreen) {
            getHostActivity().setConditionCheck(this);
        }

        // Nothing loads while url is null; otherwise the page is loaded again on each resume, with
        // JavaScript and DOM storage enabled first.
        if (url != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);

            progressBar.setVisibility(View.VISIBLE);

            if (needsFetch) {
                // fetch through the API client
                ApiClient.getInstance().sendRawRequest(1, url, null, new StringRequest.StringResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        WebSettings webSettings = webView.getSettings();

                        // Copies every cookie the API client holds into the WebView cookie store
                        // for the configured web base, so requests the loaded page makes to that
                        // base carry the same cookies.
                        for (HttpCookie cookie : ApiClient.getInstance().getCookies()) {
                            CookieManager.getInstance().setCookie(System.getProperty("kaman.web.url", "http://api.learning.example"), cookie.getName() + "=" + cookie.getValue());
                        }

                        webSettings.setDefaultTextEncodingName("utf-8");
                        // The fetched body is loaded as a string; the charset is given twice so
                        // that non-ASCII text is not misdecoded. The page's address is about:blank,
                        // which onPause reads.
                        webView.loadDataWithBaseURL(null, response, "text/html; charset=utf-8", "utf-8", "about:blank");

                        // stop indicator
                        progressBar.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onError(ModelError error) {
                        // Hides the indicator and shows the error in a dialog; the WebView keeps
                        // whatever it showed before.
                        progressBar.setVisibility(View.INVISIBLE);
                        DialogFactory.showErrorDialog(getActivity(), error);
                    }
                });

                // Set as soon as the request is sent, not when it completes, so check stops
                // navigating back for fetched pages.
                closeRequested = true;
            } else {
                //direct URL load
                webView.loadUrl(url, headers);
            }
        }
    }

    @Override
    public boolean check() {

        // goBack is tried only when the WebView shows an address other than url and no close is
        // pending; true tells the host the back press was handled. The address is read right after
        // goBack and compared with lastUrl: with lastUrl null, the first press returns true and
        // stores the address, and a later press that reads that same address returns false, so the
        // host takes the back press.
        if (webView.getUrl() != null && !webView.getUrl().equals(url)) {
            if (!closeRequested) {
                webView.goBack();

                if (lastUrl == null || !lastUrl.equals(webView.getUrl())) {
                    // this way we know if webView.goBack() went through or not
                    lastUrl = webView.getUrl();
                    // we're handling it
                    return true;
                }
            }
        }

        // we're not handling anything
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only fetched pages are affected: unless the WebView's address starts with the configured
        // web base plus /redirect, the latest account increase is cancelled when the fragment
        // pauses. A null address skips the cancel.
        if (needsFetch && (webView.getUrl() != null && !webView.getUrl().startsWith(System.getProperty("kaman.web.url", "http://api.learning.example") + "/redirect"))) {
            AccountManager.getInstance().cancelLatestIncrease();
        }
    }
}
