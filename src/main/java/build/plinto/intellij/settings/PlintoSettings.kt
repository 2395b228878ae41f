/*
 * Persists the linked Plinto builds for a project in plinto.xml and announces changes to them on
 * PlintoSettingsListener.TOPIC. To save, the platform calls getState, which copies the base
 * class's current linked settings into a fresh MyState. To load, loadState passes a deserialized
 * MyState back to the base class. subscribe lets callers that hold only a generic
 * ExternalSystemSettingsListener listen on the Plinto topic by wrapping them in
 * DelegatingListener.
 */
package build.plinto.intellij.settings

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.settings.AbstractExternalSystemSettings
import com.intellij.openapi.externalSystem.settings.ExternalSystemSettingsListener
import com.intellij.openapi.project.Project
import com.intellij.util.xmlb.annotations.XCollection

import java.util.TreeSet

/** The plugin's project-level settings: the set of linked Plinto builds. */
@Service(Service.Level.PROJECT)
@State(name = "PlintoSettings", storages = [Storage("plinto.xml")])
class PlintoSettings(project: Project) :
    AbstractExternalSystemSettings<PlintoSettings, PlintoProjectSettings, PlintoSettingsListener>(
        PlintoSettingsListener.TOPIC,
        project,
    ),
    PersistentStateComponent<PlintoSettings.MyState> {

    /**
     * The serialized form of the settings, holding nothing but the set of linked builds.
     */
    class MyState : AbstractExternalSystemSettings.State<PlintoProjectSettings> {
        private var projects: Set<PlintoProjectSettings> = TreeSet()

        /**
         * Names the element type so the XML serializer reads each stored entry back as a
         * PlintoProjectSettings rather than as the generic base type.
         */
        @XCollection(elementTypes = [PlintoProjectSettings::class])
        override fun getLinkedExternalProjectsSettings(): Set<PlintoProjectSettings> = projects

        /**
         * A null set from the caller is replaced by an empty TreeSet, so the getter never returns
         * null.
         */
        override fun setLinkedExternalProjectsSettings(settings: Set<PlintoProjectSettings>?) {
            projects = settings ?: TreeSet()
        }
    }

    /**
     * Builds a new state object on each call rather than keeping one, so a saved snapshot does not
     * change when the live settings do later.
     */
    override fun getState(): MyState = MyState().also(::fillState)

    override fun loadState(state: MyState) = super.loadState(state)

    override fun copyExtraSettingsFrom(settings: PlintoSettings) {
        // No extra project-level settings to copy
    }

    override fun checkSettings(old: PlintoProjectSettings, current: PlintoProjectSettings) {
        // No validation needed
    }

    /**
     * Registers [listener] to receive the linked-project change notifications, with
     * deregistration tied to [parentDisposable].
     */
    fun subscribe(listener: ExternalSystemSettingsListener<PlintoProjectSettings>, parentDisposable: Disposable) {
        // The subscription ends when parentDisposable is disposed, so callers need no explicit
        // unsubscribe.
        doSubscribe(DelegatingListener(listener), parentDisposable)
    }

    /** Adapts a generic settings listener to [PlintoSettingsListener]. */
    private class DelegatingListener(
        private val delegate: ExternalSystemSettingsListener<PlintoProjectSettings>,
    ) : PlintoSettingsListener {
        /**
         * Each callback passes its arguments through unchanged, so the delegate sees the same
         * names, collections and bulk-change brackets that were published on the topic.
         */
        override fun onProjectRenamed(oldName: String, newName: String) = delegate.onProjectRenamed(oldName, newName)

        override fun onProjectsLoaded(settings: MutableCollection<PlintoProjectSettings>) =
            delegate.onProjectsLoaded(settings)

        override fun onProjectsLinked(settings: MutableCollection<PlintoProjectSettings>) =
            delegate.onProjectsLinked(settings)

        override fun onProjectsUnlinked(linkedProjectPaths: MutableSet<String>) =
            delegate.onProjectsUnlinked(linkedProjectPaths)

        override fun onBulkChangeStart() = delegate.onBulkChangeStart()

        override fun onBulkChangeEnd() = delegate.onBulkChangeEnd()
    }

    companion object {
        fun getInstance(project: Project): PlintoSettings = project.service()
    }
}
