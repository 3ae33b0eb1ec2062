/*
 * Hears every notification that Android posts, once the user has given the app notification
 * access, and hands each one with text to BankOut. The fingerprint is the same when Android posts
 * a notification again, so the outbox keeps it once.
 */
package com.dalvetix.app

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import java.security.MessageDigest
import org.json.JSONObject

class BankListenerService : NotificationListenerService() {
  override fun onNotificationPosted(sbn: StatusBarNotification) {
    val n = sbn.notification ?: return
    val title = n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: ""
    val text = (n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
      ?: n.extras.getCharSequence(Notification.EXTRA_TEXT))?.toString()
    if (text.isNullOrEmpty()) return
    val fingerprint = MessageDigest.getInstance("SHA-256")
      .digest("${sbn.packageName}|${n.`when`}|$title|$text".toByteArray())
      .joinToString("") { "%02x".format(it) }
    BankOut.deliver(this, JSONObject()
      .put("package", sbn.packageName)
      .put("title", title)
      .put("text", text)
      .put("postedAt", sbn.postTime)
      .put("fingerprint", fingerprint))
  }
}
