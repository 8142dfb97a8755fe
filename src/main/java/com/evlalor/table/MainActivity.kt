/*
 * Shows the app's Flutter screen, using only default FlutterActivity behavior.
 */
package com.evlalor.table

class MainActivity : io.flutter.embedding.android.FlutterActivity() {

}
