/*
 * The page's way in: stores where BankOut sends (api, token, the tills) in the "sc_bank"
 * preferences, resends the outbox on load and after each change, and opens Android's
 * notification-access screen.
 */
package com.dalvetix.app

import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.getcapacitor.JSArray
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "BankListener")
class BankListenerPlugin : Plugin() {
  override fun load() {
    BankOut.flush(context)
  }

  @PluginMethod
  fun configure(call: PluginCall) {
    context.getSharedPreferences("sc_bank", Context.MODE_PRIVATE).edit()
      .putString("api", call.getString("api", ""))
      .putString("token", call.getString("token", ""))
      .putString("tills", call.getArray("tills", JSArray()).toString())
      .apply()
    BankOut.flush(context)
    call.resolve()
  }

  @PluginMethod
  fun openSettings(call: PluginCall) {
    context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    call.resolve()
  }
}
