/*
 * Drives PolicyActivity under Robolectric after storing an address in the prefs file, then checks
 * its WebView. The first launch appends sub7=1 and later launches append sub7=0. Web links load in
 * place, while other schemes leave through an implicit browsable VIEW intent. The file chooser
 * answers each pending callback once, back walks the history before finishing, and recreation
 * restores the page without loading it again. A custom shadow replaces
 * FileChooserParams.parseResult, and hand-built request and params objects are fed to the clients
 * directly.
 */
package com.evlalor.table

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PolicyActivityTest.ShadowFileChooserParams::class])
class PolicyActivityTest {
    /** Does the WebView provider's work, which Robolectric lacks: an OK result gives its data's Uri. */
    @Implements(WebChromeClient.FileChooserParams::class)
    class ShadowFileChooserParams {
        /**
         * parseResult is static on FileChooserParams, so the shadow method sits in a JvmStatic
         * companion. A result code other than OK, or an intent with no data, gives null.
         */
        companion object {
            @JvmStatic
            @Implementation
            fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
                data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The address already carries a query, so the expected URLs join sub7 with & rather than ?.
     */
    private val address = "https://example.com/policy?lang=en"

    @Before
    fun storeAddress() {
        // apply updates the in-memory prefs at once, so an activity opened afterwards reads this
        // url.
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("url", address).apply()
    }

    /**
     * setup drives the activity through create, start, postCreate, resume and visible, so the
     * WebView is configured and loaded when get returns.
     */
    private fun open() = Robolectric.buildActivity(PolicyActivity::class.java).setup()

    private fun webView(activity: Activity) = activity.findViewById<WebView>(R.id.webView)!!

    /**
     * A minimal main-frame GET request that lets the tests call shouldOverrideUrlLoading without a
     * real navigation.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val chooserParams = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    @Test
    fun firstOpenLoadsSub7OneAndLaterOpensSub7Zero() {
        // Both launches read the same prefs file, and the expected flag flips from 1 to 0 between
        // the first launch and the second.
        assertEquals("$address&sub7=1", shadowOf(webView(open().get())).lastLoadedUrl)
        assertEquals("$address&sub7=0", shadowOf(webView(open().get())).lastLoadedUrl)
    }

    @Test
    fun webLinksStayAndOtherSchemesGoToAnotherApp() {
        val view = webView(open().get())
        val client = view.webViewClient
        // A true result together with the link loading into the same view means web links are
        // handled inside the app.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.com/next")))
        assertEquals("https://example.com/next", shadowOf(view).lastLoadedUrl)

        assertTrue(client.shouldOverrideUrlLoading(view, request("tel:123")))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("tel:123"), started.data)
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))
        // A null component means the VIEW intent is implicit and is left for the system to
        // resolve.
        assertNull(started.component)

        // checkActivities(true) makes starting an unresolvable intent throw
        // ActivityNotFoundException, so the client must catch it and still return true.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(view, request("nowhere:123")))
    }

    @Test
    fun fileChooserAnswersEachCallbackOnce() {
        val activity = open().get()
        val view = webView(activity)
        val chrome = view.webChromeClient!!
        val answers = mutableListOf<Pair<String, Array<Uri?>?>>()
        assertTrue(chrome.onShowFileChooser(view, { answers.add("first" to it) }, chooserParams))
        // The second call arrives before any result, and the test expects it to displace the first
        // callback, which is then answered with null.
        chrome.onShowFileChooser(view, { answers.add("second" to it) }, chooserParams)
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PolicyActivity.REQUEST_SELECT_FILE, chooser.requestCode)

        val picked = Uri.parse("content://files/1")
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))
        // The same result is delivered twice. The second delivery must find no pending callback
        // and add no answer, leaving exactly two entries.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf("first", "second"), answers.map { it.first })
        assertNull(answers[0].second)
        assertArrayEquals(arrayOf(picked), answers[1].second)
        assertNull(activity.uploadMessage)

        shadowOf(app).checkActivities(true)
        // With unresolvable activities the chooser cannot start, so onShowFileChooser returns
        // false and shows a toast.
        assertFalse(chrome.onShowFileChooser(view, { answers.add("third" to it) }, chooserParams))
        assertEquals("Cannot Open File Chooser", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backWalksTheHistoryThenLeaves() {
        val activity = open().get()
        val view = webView(activity)
        // Two history entries allow the first back press to go back. After that the single
        // remaining entry leaves nothing to return to, so the second press finishes the activity.
        shadowOf(view).pushEntryToHistory("https://example.com/a")
        shadowOf(view).pushEntryToHistory("https://example.com/b")
        activity.onBackPressed()
        assertEquals(1, shadowOf(view).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreationKeepsThePageWithItsSettingsAndClients() {
        // recreate rebuilds the activity from saved state. A null lastLoadedUrl on the new view
        // shows the page was restored rather than loaded from the address.
        val controller = open().recreate()
        val view = webView(controller.get())
        assertNull(shadowOf(view).lastLoadedUrl)
        assertTrue(view.settings.javaScriptEnabled)
        // The client's enclosing class being PolicyActivity shows it is one of that activity's own
        // nested or anonymous clients.
        assertEquals(PolicyActivity::class.java, view.webViewClient.javaClass.enclosingClass)
    }
}
