/*
 * Posts one local notification per run from the title, message and id passed in the work's input
 * data, and always reports success. It creates the high-importance channel "pushes" every time
 * before notifying; an existing channel with that id is kept. Tapping the notification opens
 * PolicyActivity, and it then dismisses itself.
 */
package com.evlalor.table

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters

class MyWorker(
    val context: Context,
    private val workerParams: WorkerParameters,
) : Worker(context, workerParams) {
    override fun doWork(): Result {
        val notificationChannel =
            NotificationChannel("pushes", "name", NotificationManager.IMPORTANCE_HIGH)

        // Title and message are read straight from the input data, so a missing key leaves that
        // text unset.
        val builder = NotificationCompat.Builder(applicationContext, "pushes")
            .setContentText(workerParams.inputData.getString("message"))
            .setContentTitle(workerParams.inputData.getString("title"))
            .setSmallIcon(R.drawable.push_icon)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(false).setWhen(System.currentTimeMillis())
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, 0, Intent(context, PolicyActivity::class.java), PendingIntent.FLAG_MUTABLE))

        val manager =
            applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(notificationChannel)
        // A missing "id" falls back to 0, so notifications without an id replace one another
        // instead of stacking.
        manager.notify(
            workerParams.inputData.getInt("id", 0),
            builder.build()
        )
        return Result.success()
    }

}
