/*
 * Declares the project-level message-bus topic for linked-project changes; subscribers get the
 * generic ExternalSystemSettingsListener callbacks.
 */
package build.plinto.intellij.settings

import com.intellij.openapi.externalSystem.settings.ExternalSystemSettingsListener
import com.intellij.util.messages.Topic

/** Notified when the set of linked Plinto projects changes. */
interface PlintoSettingsListener : ExternalSystemSettingsListener<PlintoProjectSettings> {
    companion object {
        /**
         * BroadcastDirection.NONE delivers messages only on the publishing project's bus, never to
         * parent or child buses.
         */
        @Topic.ProjectLevel
        val TOPIC: Topic<PlintoSettingsListener> =
            Topic(PlintoSettingsListener::class.java, Topic.BroadcastDirection.NONE)
    }
}
