/*
 * Runs MyWorker through a test WorkManager and inspects what it posts through Robolectric's shadow
 * NotificationManager. Each test builds input Data from the title, message and id keys, and waits
 * for the work to finish. It then checks the notification posted under that id: its text, channel
 * and channel importance, small icon, auto-cancel flag, and where its content intent leads. It
 * also checks that a repeated id replaces the earlier notification.
 */
package com.evlalor.table

import android.app.Notification
import android.app.NotificationManager
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyWorkerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!

    @Before
    fun startWorkManager() {
        // The synchronous executor runs each enqueued request on the calling thread, so push finds
        // the work finished. This initialisation must precede every WorkManager.getInstance call.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    private fun push(input: Data): WorkInfo.State {
        val request = OneTimeWorkRequest.Builder(MyWorker::class.java).setInputData(input).build()
        val workManager = WorkManager.getInstance(app)
        // This blocks on the enqueue operation's future. With the synchronous executor the worker
        // has run by then, so the state read next is final.
        workManager.enqueue(request).result.get()
        return workManager.getWorkInfoById(request.id).get()!!.state
    }

    private fun push(message: String, id: Int) =
        push(Data.Builder().putString("title", "Table").putString("message", message).putInt("id", id).build())

    private fun text(notification: Notification) =
        notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun pushIsPostedReplacedByItsIdAndOpensThePolicyPage() {
        assertEquals(WorkInfo.State.SUCCEEDED, push("first", 7))
        val posted = shadowOf(notifications).getNotification(7)
        assertEquals("Table", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("first", text(posted))
        assertEquals("pushes", posted.channelId)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("pushes").importance)
        assertEquals(R.drawable.push_icon, posted.smallIcon.resId)
        assertTrue(posted.flags and Notification.FLAG_AUTO_CANCEL != 0)

        // Reposting under id 7 is expected to replace the first notification rather than add one,
        // so the count stays at 1 and the text becomes "second".
        push("second", 7)
        assertEquals(1, shadowOf(notifications).size())
        assertEquals("second", text(shadowOf(notifications).getNotification(7)))

        // Sending the content intent records the started activity on the shadow application, which
        // is where its target class is read.
        posted.contentIntent.send()
        assertEquals(PolicyActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun pushWithoutIdIsPostedUnderZero() {
        // This input has no id key, and the test expects the notification under id 0.
        push(Data.Builder().putString("title", "Table").putString("message", "no id").build())
        assertEquals("no id", text(shadowOf(notifications).getNotification(0)))
    }
}
