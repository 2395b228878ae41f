// Stand-in for the IntelliJ Platform: notifications, printed as `[TYPE] content` with numbered actions.
package com.intellij.notification

import com.intellij.idea.Ide
import com.intellij.openapi.project.Project

enum class NotificationType { INFORMATION, WARNING, ERROR }

class Notification(val groupId: String, val content: String, val type: NotificationType) {
    val actions = mutableListOf<NotificationAction>()
    var isExpired = false
        private set

    fun addAction(action: NotificationAction) = apply { actions += action }

    fun expire() {
        isExpired = true
    }

    /**
     * Prints the notice instead of showing a balloon and ignores project. Each action gets the
     * next number across all notices, so after a notice with one action, the next notice's first
     * action is 2.
     */
    fun notify(project: Project?) {
        val numbers = actions.map { action -> synchronized(shown) { clickable += this to action; clickable.size } }
        synchronized(shown) { shown += this }
        Ide.print("[$type] $content" + actions.zip(numbers).joinToString("") { (action, n) -> "  [$n: ${action.text}]" })
    }

    companion object {
        /** Every notification shown, and every action offered (the launcher's `click n` runs action n). */
        val shown = mutableListOf<Notification>()
        val clickable = mutableListOf<kotlin.Pair<Notification, NotificationAction>>()
    }
}

abstract class NotificationAction(val text: String) {
    abstract fun actionPerformed(notification: Notification)

    companion object {
        @JvmStatic
        fun createSimpleExpiring(text: String, action: () -> Unit): NotificationAction = object : NotificationAction(text) {
            override fun actionPerformed(notification: Notification) {
                notification.expire()
                action()
            }
        }
    }
}

class NotificationGroup(val id: String) {
    fun createNotification(content: String, type: NotificationType) = Notification(id, content, type)
}

class NotificationGroupManager {
    fun getNotificationGroup(id: String) = NotificationGroup(id)

    companion object {
        private val instance = NotificationGroupManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
