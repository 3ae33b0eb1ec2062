/*
 * Hosts the Capacitor web app, registering the bank listener plugin, then fitting the content
 * between the system bars and sending the back button to the page first.
 */
package com.dalvetix.app

import android.os.Bundle
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // Registered before super.onCreate, where the bridge is created.
    registerPlugin(BankListenerPlugin::class.java)
    super.onCreate(savedInstanceState)
    keepClearOfSystemBars()
    backGoesOneStep()
  }

  /**
   * Back asks the page's window.scBack() first; only when it does not report that it handled the
   * step (or there is no WebView yet) is the app moved to the background.
   */
  private fun backGoesOneStep() {
    onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        val view = try { bridge?.webView } catch (_: Exception) { null }
        if (view == null) { moveTaskToBack(true); return }
        // The callback gets the result JSON-encoded, so only the literal true counts as handled; a
        // throwing or missing scBack returns false.
        view.evaluateJavascript("(function(){try{return !!(window.scBack&&window.scBack())}catch(e){return false}})()") { r ->
          if (r != "true") moveTaskToBack(true)
        }
      }
    })
  }

  /**
   * Paints the window in the app's paper colour and pads the content clear of the system bars,
   * the display cutout and the keyboard.
   */
  private fun keepClearOfSystemBars() {
    try {
      val paper = android.graphics.Color.parseColor("#F4EFE4")
      window.decorView.setBackgroundColor(paper)
      val content = findViewById<android.view.View>(android.R.id.content)
      content.setBackgroundColor(paper)
      androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(content) { v, insets ->
        val b = insets.getInsets(
          androidx.core.view.WindowInsetsCompat.Type.systemBars() or
          androidx.core.view.WindowInsetsCompat.Type.displayCutout())
        val ime = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.ime())
        // The bottom padding is the larger of the navigation bar and the keyboard, so content
        // stays above the keyboard when it is shown.
        v.setPadding(b.left, b.top, b.right, maxOf(b.bottom, ime.bottom))
        // Consuming the insets stops child views from applying them again.
        androidx.core.view.WindowInsetsCompat.CONSUMED
      }
      androidx.core.view.ViewCompat.requestApplyInsets(content)
      // Dark glyphs on the light bars.
      val c = androidx.core.view.WindowCompat.getInsetsController(window, window.decorView)
      c.isAppearanceLightStatusBars = true
      c.isAppearanceLightNavigationBars = true
    } catch (_: Exception) {}
  }
}
