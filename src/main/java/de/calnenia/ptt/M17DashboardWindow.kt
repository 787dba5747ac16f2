/*
 * Builds and shows a dialog with a title, a live address line, a WebView and Back/Reload/Close
 * buttons, then loads one dashboard URL that must pass M17Dashboards.validUrl. Every touch or key
 * press inside the dialog is reported through onInteraction. A WebViewClient checks each
 * navigation with the same validator and writes page starts and main-frame errors into the address
 * line. Dismissing the dialog tears the WebView down.
 */
package de.calnenia.ptt

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** Shows a reflector dashboard in a dialog whose WebView only follows valid http(s) URLs. */
object M17DashboardWindow {
    fun show(activity: Activity, reflector: String, url: String, onInteraction: () -> Unit): Dialog {
        // Throws IllegalArgumentException for a rejected URL before any view is created.
        require(M17Dashboards.validUrl(url))
        val dialog = object : Dialog(activity) {
            override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
                // Fires only on ACTION_DOWN, so a tap or swipe counts once rather than for every
                // move or up event; the event is then passed on unchanged.
                if (ev.actionMasked == MotionEvent.ACTION_DOWN) onInteraction()
                return super.dispatchTouchEvent(ev)
            }
            override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                // Key releases are ignored here, so a press-and-release reports only at its start.
                if (event.action == KeyEvent.ACTION_DOWN) onInteraction()
                return super.dispatchKeyEvent(event)
            }
        }
        dialog.setTitle("$reflector · Dashboard")
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
        }
        root.addView(TextView(activity).apply {
            text = "$reflector · Dashboard"
            textSize = 18f
            setTextColor(Color.BLACK)
            setPadding(16, 12, 16, 6)
        })
        // Kept in a variable because the WebViewClient below rewrites it on every page start and
        // main-frame error.
        val address = TextView(activity).apply {
            text = url
            textSize = 12f
            setTextColor(Color.DKGRAY)
            setPadding(16, 0, 16, 10)
        }
        root.addView(address)
        val web = WebView(activity).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // File and content access are off, plain-http content on https pages is blocked, and
            // pop-up windows are not supported, so everything stays in this one view.
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.setSupportMultipleWindows(false)
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            settings.safeBrowsingEnabled = true
            // Third-party cookies are refused for this view only.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
            webViewClient = object : WebViewClient() {
                // Returning true cancels the navigation, so a link the validator rejects, such as
                // mailto: or a URL with user info, simply does nothing.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                    !M17Dashboards.validUrl(request.url.toString())
                @Deprecated("Legacy callback")
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                    !M17Dashboards.validUrl(url)
                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    // Shows the URL actually being loaded, including redirects and followed links.
                    address.text = url
                }
                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError,
                ) {
                    // Only main-frame failures are shown, so a broken image or script does not
                    // overwrite the address.
                    if (request.isForMainFrame) {
                        address.text = Language.dashboardUnreachablePrefix() + error.description
                    }
                }
                override fun onReceivedHttpError(
                    view: WebView,
                    request: WebResourceRequest,
                    errorResponse: WebResourceResponse,
                ) {
                    if (request.isForMainFrame) address.text = "Dashboard: HTTP ${errorResponse.statusCode}"
                }
            }
        }
        // Zero height with weight 1 lets the WebView take whatever vertical space the title,
        // address and buttons leave.
        root.addView(web, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1f,
        ))
        val controls = LinearLayout(activity)
        fun button(label: String, action: () -> Unit) {
            // Zero width with weight 1 makes the three buttons share the row equally.
            controls.addView(Button(activity).apply {
                text = label
                setOnClickListener { action() }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        // Does nothing when there is no earlier page in the history.
        button(Language.backLabel()) { if (web.canGoBack()) web.goBack() }
        button(Language.reloadLabel()) { web.reload() }
        button(Language.closeLabel()) { dialog.dismiss() }
        root.addView(controls)
        dialog.setContentView(root)
        // Runs on every dismissal, including the Close button; the view is detached from its
        // parent before destroy() frees it.
        dialog.setOnDismissListener {
            web.stopLoading()
            (web.parent as? ViewGroup)?.removeView(web)
            web.destroy()
        }
        dialog.show()
        // Width fills the screen and height is 92% of the display, e.g. a 2400 px tall display
        // gives 2208 px; if the dialog has no window, the size is left as is.
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            (activity.resources.displayMetrics.heightPixels * 0.92).toInt(),
        )
        // Loading starts last, once the client, layout and dismiss handling are in place.
        web.loadUrl(url)
        return dialog
    }
}
