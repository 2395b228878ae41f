package build.plinto.intellij.settings

import build.plinto.intellij.Plinto

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.settings.AbstractExternalSystemLocalSettings
import com.intellij.openapi.project.Project

/** Local, machine-specific Plinto cache state for a project. */
@Service(Service.Level.PROJECT)
@State(name = "PlintoLocalSettings", storages = [Storage("\$CACHE_FILE\$")])
class PlintoLocalSettings(project: Project) :
    AbstractExternalSystemLocalSettings<AbstractExternalSystemLocalSettings.State>(Plinto.SYSTEM_ID, project),
    PersistentStateComponent<AbstractExternalSystemLocalSettings.State> {

    override fun getState(): AbstractExternalSystemLocalSettings.State? = super.getState()

    override fun loadState(state: AbstractExternalSystemLocalSettings.State) = super.loadState(state)

    companion object {
        // One instance per project, taken from the project service container.
        fun getInstance(project: Project): PlintoLocalSettings = project.service()
    }
}
