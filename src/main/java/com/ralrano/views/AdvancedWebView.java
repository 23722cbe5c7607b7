/*
 * Lets web pages in this view open a file picker and receive the chosen files. init installs
 * ChromeClient as the real chrome client at construction. setWebChromeClient is overridden to only
 * store the caller's client, so the wrapper stays in place and forwards to it. A page's file input
 * reaches onShowFileChooser, which lets the caller's client take it or else calls showFilePicker;
 * that method keeps the page's callback in mFileUploadCallback and starts the picker. The hosting
 * Activity must later pass its result to onActivityResult, which answers the callback and clears
 * it, so at most one chooser is pending at a time.
 */
package com.ralrano.views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebView that lets pages upload files: an &lt;input type="file"&gt; opens the system picker from
 * the hosting Activity with request code 51426, and the Activity hands the result back through
 * {@link #onActivityResult(int, int, Intent)}. A WebChromeClient set by the caller still gets its
 * callbacks; file chooser requests it does not handle itself are served here.
 */
public class AdvancedWebView extends WebView {

    /** Request code of the file picker; the hosting Activity forwards results with this code. */
    private static final int REQUEST_CODE_FILE_PICKER = 51426;

    /** The caller's own chrome client, called from the wrapper installed on the WebView. */
    private WebChromeClient mCustomWebChromeClient;
    /** Waiting for the picked files of the page's current file chooser, if any. */
    private ValueCallback<Uri[]> mFileUploadCallback;

    public AdvancedWebView(Context context) {
        super(context);
        init();
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdvancedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // super is used on purpose: the overridden setWebChromeClient only records a client and
        // would leave the WebView without this wrapper.
        super.setWebChromeClient(new ChromeClient());
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        // Passing null makes the wrapper fall back to the default WebChromeClient behaviour for
        // every callback.
        mCustomWebChromeClient = client;
    }

    /**
     * To be called from the hosting Activity's onActivityResult; passes the picked file (or the
     * cancellation) to the page that asked for it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results with other request codes are ignored, so the Activity may forward every result
        // here; a null callback means no chooser is waiting.
        if (requestCode != REQUEST_CODE_FILE_PICKER || mFileUploadCallback == null) {
            return;
        }
        Uri[] result = null;
        if (resultCode == Activity.RESULT_OK && intent != null) {
            // ClipData carries the picks when several files were allowed and chosen; a single pick
            // arrives in getData. Example: three picked files give an array of three Uris.
            if (intent.getClipData() != null) {
                int count = intent.getClipData().getItemCount();
                result = new Uri[count];
                for (int i = 0; i < count; i++) {
                    result[i] = intent.getClipData().getItemAt(i).getUri();
                }
            } else if (intent.getData() != null) {
                result = new Uri[] { intent.getData() };
            }
        }
        // a null result tells the page the choice was cancelled
        mFileUploadCallback.onReceiveValue(result);
        // Cleared so each page callback is answered only once and a later result with the same
        // code is ignored.
        mFileUploadCallback = null;
    }

    /**
     * Opens the system picker for the page's file input; returns false when there is no Activity
     * to start it from or no app can pick files.
     */
    private boolean showFilePicker(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        // startActivityForResult needs an Activity; returning false from onShowFileChooser tells
        // WebView the request was not handled here.
        if (!(getContext() instanceof Activity)) {
            return false;
        }
        // a chooser left open without a result is cancelled first
        if (mFileUploadCallback != null) {
            mFileUploadCallback.onReceiveValue(null);
        }
        mFileUploadCallback = callback;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        String type = "*/*";
        if (params != null && params.getAcceptTypes() != null && params.getAcceptTypes().length == 1
                && params.getAcceptTypes()[0] != null && params.getAcceptTypes()[0].length() > 0) {
            type = params.getAcceptTypes()[0];
        }
        intent.setType(type);
        // With MODE_OPEN_MULTIPLE the picker may return several items, which onActivityResult then
        // reads from ClipData.
        if (params != null && params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        // The intent is wrapped in the system chooser so the user picks which app supplies the
        // file.
        try {
            ((Activity) getContext()).startActivityForResult(Intent.createChooser(intent, null),
                    REQUEST_CODE_FILE_PICKER);
        } catch (ActivityNotFoundException e) {
            // No app can take the intent: the stored callback is dropped without onReceiveValue
            // being called, and false is returned.
            mFileUploadCallback = null;
            return false;
        }
        return true;
    }

    /**
     * Forwards the page callbacks to the caller's chrome client and handles file choosers.
     */
    private class ChromeClient extends WebChromeClient {

        /**
         * Each forwarder below calls the caller's client when one is set, else the default
         * WebChromeClient behaviour; the boolean ones return the result of whichever handled it.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (mCustomWebChromeClient != null) {
                mCustomWebChromeClient.onProgressChanged(view, newProgress);
            } else {
                super.onProgressChanged(view, newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (mCustomWebChromeClient != null) {
                mCustomWebChromeClient.onReceivedTitle(view, title);
            } else {
                super.onReceivedTitle(view, title);
            }
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            if (mCustomWebChromeClient != null) {
                mCustomWebChromeClient.onReceivedIcon(view, icon);
            } else {
                super.onReceivedIcon(view, icon);
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            if (mCustomWebChromeClient != null) {
                return mCustomWebChromeClient.onJsAlert(view, url, message, result);
            }
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            if (mCustomWebChromeClient != null) {
                return mCustomWebChromeClient.onJsConfirm(view, url, message, result);
            }
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                                  JsPromptResult result) {
            if (mCustomWebChromeClient != null) {
                return mCustomWebChromeClient.onJsPrompt(view, url, message, defaultValue, result);
            }
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (mCustomWebChromeClient != null) {
                mCustomWebChromeClient.onGeolocationPermissionsShowPrompt(origin, callback);
            } else {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if (mCustomWebChromeClient != null) {
                return mCustomWebChromeClient.onConsoleMessage(consoleMessage);
            }
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // The caller's client gets the request first; when it returns true it owns
            // filePathCallback and the built-in picker is not opened.
            if (mCustomWebChromeClient != null
                    && mCustomWebChromeClient.onShowFileChooser(webView, filePathCallback, fileChooserParams)) {
                return true;
            }
            return showFilePicker(filePathCallback, fileChooserParams);
        }
    }
}
