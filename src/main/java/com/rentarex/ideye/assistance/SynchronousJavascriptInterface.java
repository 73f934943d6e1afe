/*
 * Runs JavaScript in a WebView one snippet at a time: evaluateJS appends a call back to setReady
 * and ignores requests while busy. It starts busy, so reset must come first, and the callback only
 * arrives if the page exposes this object under getInterfaceName().
 */
package com.rentarex.ideye.assistance;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public final class SynchronousJavascriptInterface
{
    private final String interfaceName = "SynchJS";
    private boolean mIsBusy = true;

    public final synchronized boolean isBusy() { return mIsBusy; }
    public final void reset() { mIsBusy = false; }

    public final void evaluateJS(WebView webView, String javaScript)
    {
        if (!mIsBusy) {
            mIsBusy = true;

            String completion = getInterfaceName() + ".setReady()";
            // The empty catch block lets setReady run even when the snippet throws.
            String code = "javascript: { try { " + javaScript + "; } catch(js_eval_err) { } " + completion + "; }";

            webView.loadUrl(code);
        }
    }

    // Called from JavaScript once the evaluated code has finished
    @JavascriptInterface
    public final void setReady() { mIsBusy = false; }

    public final String getInterfaceName() { return interfaceName; }
}
