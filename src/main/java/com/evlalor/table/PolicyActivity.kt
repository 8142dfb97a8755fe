/*
 * Hosts a WebView that loads a URL kept in the "prefs" shared preferences, with a "sub7" query
 * parameter added. Web file-upload requests leave through onShowFileChooser and
 * startActivityForResult, and come back through onActivityResult. The uploadMessage field carries
 * the pending callback between those two calls. Links with no http or https scheme are handed to
 * other apps, while web links stay in this WebView. The page is kept across activity recreation by
 * saving the WebView state into the instance bundle and restoring it in onCreate.
 */
package com.evlalor.table

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import databinding.PolicyBinding

class PolicyActivity : AppCompatActivity() {
    /**
     * Set in onCreate before any other member runs, which is why the other members dereference it
     * with !!.
     */
    private var webView: WebView? = null
    private lateinit var binding: PolicyBinding
    /**
     * The single pending file-chooser callback. It is cleared once it has received a value,
     * because the WebView expects each callback to be answered exactly once.
     */
    var uploadMessage: ValueCallback<Array<Uri?>>? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // parseResult gives the chosen Uris, or null when the chooser was cancelled, so the page
        // always gets an answer.
        if (requestCode == REQUEST_SELECT_FILE) {
            if (uploadMessage == null) return
            uploadMessage!!.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(
                    resultCode,
                    data
                )
            )
            uploadMessage = null
        }
    }

    /**
     * Back first walks the page history and only closes the activity once the WebView can go back
     * no further.
     */
    override fun onBackPressed() {
        if (webView!!.canGoBack()) {
            webView!!.goBack()
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        /**
         * Shared by onShowFileChooser and onActivityResult to match the chooser's result to its
         * request.
         */
        const val REQUEST_SELECT_FILE = 100
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PolicyBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        webView = binding.webView

        // Cookies are accepted here and flushed in onPageFinished, so sessions persist to storage.
        CookieManager.getInstance().setAcceptCookie(true)
        webView!!.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        // Pages are always fetched from the network, never from the cache.
        webView!!.settings.setCacheMode(WebSettings.LOAD_NO_CACHE)
        webView!!.settings.setGeolocationEnabled(true)
        webView!!.settings.setAllowContentAccess(true)
        webView!!.settings.setBlockNetworkLoads(false)
        webView!!.settings.setBlockNetworkImage(false)
        webView!!.settings.setSafeBrowsingEnabled(true)
        webView!!.settings.setLoadWithOverviewMode(true)
        webView!!.settings.setSupportMultipleWindows(false)
        webView!!.settings.setOffscreenPreRaster(true)
        webView!!.settings.setUseWideViewPort(true)
        webView!!.settings.loadWithOverviewMode = true
        webView!!.settings.builtInZoomControls = false
        webView!!.settings.displayZoomControls = false
        webView!!.settings.allowFileAccess = false
        webView!!.settings.domStorageEnabled = true
        webView!!.settings.databaseEnabled = true
        webView!!.settings.javaScriptCanOpenWindowsAutomatically = true
        webView!!.settings.javaScriptEnabled = true
        webView!!.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri?>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // An earlier request that was never answered is completed with null before the new
                // one takes its place.
                if (uploadMessage != null) {
                    uploadMessage!!.onReceiveValue(null)
                    uploadMessage = null
                }
                uploadMessage = filePathCallback
                // The intent is built from the page's accept types and its multiple-selection
                // setting.
                val intent = fileChooserParams.createIntent()
                try {
                    startActivityForResult(intent, REQUEST_SELECT_FILE)
                } catch (e: ActivityNotFoundException) {
                    // With no app to pick files, the callback is dropped and false tells the
                    // WebView no chooser was shown.
                    uploadMessage = null
                    Toast.makeText(
                        applicationContext,
                        "Cannot Open File Chooser",
                        Toast.LENGTH_LONG
                    ).show()
                    return false
                }
                // True promises the WebView that the callback will be answered later, in
                // onActivityResult.
                return true
            }
        }

        webView!!.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                CookieManager.getInstance().flush()
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                var result = false
                // Non-web schemes are handed to other apps, and never loaded here: the WebView
                // would show an error page for a scheme that no app handles.
                if (!request.url.toString().contains("http://") && !request.url.toString()
                        .contains("https://")
                ) {
                    // For example, "tel:123" or "mailto:a@b" take this path. Clearing component
                    // and selector and adding BROWSABLE keeps the intent to apps that accept
                    // browsable links.
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(request.url.toString()))
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        view.context.startActivity(intent)
                        result = true
                    } catch (e: Exception) {
                        Log.d("TAG", "shouldOverrideUrlLoading Exception:$e")
                        result = true
                    }
                } else {
                    // Returning true cancels the WebView's own navigation, so this explicit load
                    // is what actually opens the page.
                    view.loadUrl(request.url.toString())
                    result = true
                }
                return result
            }
        }

        if (savedInstanceState != null) {
            // On restore, the saved page comes back instead of the URL being loaded again. This
            // throws if the saved state lacks "webViewState".
            webView!!.restoreState(savedInstanceState.getBundle("webViewState")!!)
        } else {
            // The default is non-null, so !! cannot fail here.
            val url = getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("url", "")!!
            // Key defaults to 1 and is then saved as 0, so the first fresh launch sends 1 and
            // later ones send 0.
            var key = getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("key", 1)
            getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putInt("key", 0).apply()

            webView!!.loadUrl("$url&sub7=$key")
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        binding.webView.restoreState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val webViewBundle = Bundle()
        binding.webView.saveState(webViewBundle)
        // This is stored under "webViewState", the key that onCreate reads back on recreation.
        outState.putBundle("webViewState", webViewBundle)
    }

}
