// Stand-in for the Flutter engine's FlutterActivity, which no registry here serves: a plain
// Activity, so that MainActivity, the launcher, starts. It runs no Flutter code.
package io.flutter.embedding.android

/**
 * Unlike Flutter's FlutterActivity, it creates no engine or view: a bare Activity.
 */
open class FlutterActivity : android.app.Activity()
