package build.plinto.intellij.settings

import build.plinto.engine.AccessKeyRenewal
import build.plinto.engine.EngineSettings
import build.plinto.intellij.Plinto
import build.plinto.repository.api.AccessKey

import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.components.Service
import com.intellij.openapi.ide.CopyPasteManager

import java.awt.datatransfer.StringSelection
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicReference

/**
 * Tells the developer when their plinto access key must be renewed.
 *
 * When the key is missing from a rejected request, expired, or about to expire, it shows
 * a notice telling the developer to run `plinto login` themselves in a terminal.
 */
@Service(Service.Level.APP)
class AccessKeyNotifier : AccessKeyRenewal {

    /**
     * Holds the last key-and-message pair shown; getAndSet makes concurrent renewals with the same
     * state show the notice only once.
     */
    private val announced = AtomicReference<String?>(null)

    override fun renew(refused: Boolean): String? {
        val key = EngineSettings.fromEnvironment().accessKey
        val message = message(key, refused, Instant.now()) ?: return null
        // Report each distinct state once, so a failing import does not stack up notices.
        if (announced.getAndSet("$key $message") != "$key $message") {
            NotificationGroupManager.getInstance()
                .getNotificationGroup(Plinto.NOTIFICATION_GROUP)
                .createNotification(message, NotificationType.WARNING)
                .addAction(NotificationAction.createSimpleExpiring("Copy plinto login") {
                    CopyPasteManager.getInstance().setContents(StringSelection("plinto login"))
                })
                .notify(null)
        }
        // Always returns null: no new key is ever supplied here, and renewal is left to the
        // developer running plinto login.
        return null
    }

    companion object {
        /** How far ahead of expiry the developer is asked to act. */
        val WARN_BEFORE: Duration = Duration.ofHours(1)

        private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

        /**
         * Null means nothing to report. A refused request always yields a message; otherwise only
         * an expired key or one expiring within WARN_BEFORE does.
         */
        fun message(key: String?, refused: Boolean, now: Instant, zone: ZoneId = ZoneId.systemDefault()): String? {
            val expires = key?.let { AccessKey.parse(it) }?.expires
            return when {
                refused && key == null -> "plinto needs an access key to reach the repository: run plinto login in a terminal"
                // A key expiring exactly at now counts as expired, because isAfter is false for
                // equal instants.
                refused && expires != null && !expires.isAfter(now) -> "Your plinto access key has expired: run plinto login in a terminal"
                refused -> "The repository did not accept your plinto access key: run plinto login in a terminal"
                // A missing key, or one with no expiry, is only reported after a refusal.
                expires == null -> null
                !expires.isAfter(now) -> "Your plinto access key has expired: run plinto login in a terminal"
                // For example, at 14:10 a key expiring at 14:40 is within the hour, so the notice
                // shows 14:40 in zone.
                expires.isBefore(now.plus(WARN_BEFORE)) -> "Your plinto access key expires at ${TIME.format(expires.atZone(zone))}: run plinto login in a terminal"
                else -> null
            }
        }
    }
}
