/*
 * Inflates the policy layout, whose top view must be a WebView or the cast throws, and returns
 * that single view as both root and webView.
 */
package databinding

import android.view.LayoutInflater
import android.webkit.WebView
import com.evlalor.table.R

/**
 * View binding for res/layout/policy.xml, written by hand: no binding generator runs in this build.
 */
class PolicyBinding private constructor(val root: WebView, val webView: WebView) {
    companion object {
        fun inflate(inflater: LayoutInflater): PolicyBinding {
            val root = inflater.inflate(R.layout.policy, null, false) as WebView
            return PolicyBinding(root, root)
        }
    }
}
