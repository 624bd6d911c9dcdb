/*
 * Posts library notices to the system notification tray. Each public method formats a string or
 * plural resource and passes it to notify, which creates the channel and posts the notification.
 * Hidden and revoked notices use two fixed ids, so a new notice of one kind replaces the previous
 * one of that kind, single or plural.
 */
package app.core.base.presentation.common.application.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.clean.eating.R

/**
 * Tells the user, in the system's notifications, that issues left their library.
 */
class PushNotificationManager(private val context: Context) {
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun notify(id: Int, text: String) {
        // Channels exist from Android O; creating a channel whose id already exists does not add a
        // second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, context.getString(R.string.library_notification_channel), NotificationManager.IMPORTANCE_DEFAULT))
        }
        // With auto-cancel set, the notification is removed once the user taps it.
        manager.notify(id, NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_empty_entitlements)
            .setContentTitle(context.getString(R.string.application_name))
            .setContentText(text)
            .setAutoCancel(true)
            .build())
    }

    fun showHiddenIssueNotification(issueName: String) = notify(HIDDEN, context.getString(R.string.library_issue_hidden, issueName))

    fun showRevokedIssueNotification(issueName: String) = notify(REVOKED, context.getString(R.string.library_issue_revoked, issueName))

    /**
     * publicationCount both selects the plural form and fills its placeholder, so 3 picks the form
     * for 3 and shows 3.
     */
    fun showHiddenIssuesNotification(publicationCount: Int) =
        notify(HIDDEN, context.resources.getQuantityString(R.plurals.library_issues_hidden, publicationCount, publicationCount))

    fun showRevokedIssuesNotification(publicationCount: Int) =
        notify(REVOKED, context.resources.getQuantityString(R.plurals.library_issues_revoked, publicationCount, publicationCount))

    private companion object {
        const val CHANNEL = "library"
        const val HIDDEN = 1
        const val REVOKED = 2
    }
}
