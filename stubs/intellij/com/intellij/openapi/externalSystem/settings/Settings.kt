// Stand-in for the IntelliJ Platform: settings bases that keep the linked projects and tell subscribers.
package com.intellij.openapi.externalSystem.settings

import com.intellij.openapi.Disposable
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.Topic
import java.util.concurrent.CopyOnWriteArrayList

abstract class ExternalProjectSettings : Comparable<ExternalProjectSettings>, Cloneable {
    lateinit var externalProjectPath: String

    public abstract override fun clone(): ExternalProjectSettings

    open fun copyTo(receiver: ExternalProjectSettings) {
        receiver.externalProjectPath = externalProjectPath
    }

    override fun compareTo(other: ExternalProjectSettings) = externalProjectPath.compareTo(other.externalProjectPath)
}

abstract class AbstractExternalSystemSettings<SS : AbstractExternalSystemSettings<SS, PS, L>, PS : ExternalProjectSettings, L : ExternalSystemSettingsListener<PS>>(
    val changesTopic: Topic<L>,
    val project: Project,
) {
    interface State<S> {
        fun getLinkedExternalProjectsSettings(): Set<S>?
        fun setLinkedExternalProjectsSettings(settings: Set<S>?)
    }

    private val linked = LinkedHashMap<String, PS>()
    private val listeners = CopyOnWriteArrayList<L>()

    val linkedProjectsSettings: Collection<PS> get() = synchronized(linked) { linked.values.toList() }

    fun getLinkedProjectSettings(linkedProjectPath: String): PS? = synchronized(linked) { linked[linkedProjectPath] }

    fun linkProject(settings: PS) {
        // Linking a path that is already linked replaces its settings; IntelliJ's
        // AbstractExternalSystemSettings throws instead.
        synchronized(linked) { linked[settings.externalProjectPath] = settings }
        // Only listeners added by doSubscribe hear of this; nothing is sent on changesTopic, which
        // IntelliJ publishes on the message bus.
        listeners.forEach { it.onProjectsLinked(listOf(settings)) }
    }

    @Suppress("UNCHECKED_CAST")
    fun linkAny(settings: ExternalProjectSettings) = linkProject(settings as PS)

    fun unlinkExternalProject(linkedProjectPath: String) {
        synchronized(linked) { linked.remove(linkedProjectPath) } ?: return
        ProjectDataManager.getInstance().forget(project, linkedProjectPath)
        listeners.forEach { it.onProjectsUnlinked(setOf(linkedProjectPath)) }
    }

    protected fun doSubscribe(listener: L, parentDisposable: Disposable) {
        listeners += listener
        Disposer.register(parentDisposable) { listeners -= listener }
    }

    protected fun fillState(state: State<PS>) = state.setLinkedExternalProjectsSettings(linkedProjectsSettings.toSortedSet())

    open fun loadState(state: State<PS>) {
        state.getLinkedExternalProjectsSettings()?.forEach { linkProject(it) }
    }

    abstract fun copyExtraSettingsFrom(settings: SS)

    abstract fun checkSettings(old: PS, current: PS)
}

abstract class AbstractExternalSystemLocalSettings<S : AbstractExternalSystemLocalSettings.State>(
    val systemId: ProjectSystemId,
    val project: Project,
) {
    open class State {
        val projects = mutableSetOf<String>()
    }

    @Suppress("UNCHECKED_CAST")
    private var state: S = State() as S

    open fun getState(): S? = state

    open fun loadState(state: S) {
        this.state = state
    }

    fun forgetExternalProjects(linkedProjectPathsToForget: Set<String>) {
        state.projects -= linkedProjectPathsToForget
    }
}
