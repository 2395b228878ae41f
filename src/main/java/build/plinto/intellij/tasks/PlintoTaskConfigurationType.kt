package build.plinto.intellij.tasks

import build.plinto.intellij.Plinto
import com.intellij.openapi.externalSystem.service.execution.AbstractExternalSystemTaskConfigurationType

/**
 * The `plinto` run-configuration type: it runs plinto tasks (`build`, `release`, `run`, `clean`) for a
 * whole workspace or one project, with optional extra arguments.
 */
class PlintoTaskConfigurationType : AbstractExternalSystemTaskConfigurationType(Plinto.SYSTEM_ID) {
    /**
     * The factory id names stored run configurations, so changing it leaves saved ones without a
     * factory.
     */
    override fun getConfigurationFactoryId(): String = "plinto"
}
