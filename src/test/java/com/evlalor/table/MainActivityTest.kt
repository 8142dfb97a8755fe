/*
 * Checks under Robolectric that the app's launch intent resolves to MainActivity and that the
 * activity is resumed once setup completes.
 */
package com.evlalor.table

import android.app.Activity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherIntentStartsMainActivity() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class comes from the manifest's launch intent rather than being named directly, so
        // declaring any other launcher activity fails the type check, and declaring none fails at
        // the !! operator.
        val launcher = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        assertTrue(activity is MainActivity)
        assertTrue(activity.isResumed)
    }
}
