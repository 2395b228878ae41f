/*
 * Supplies the IDE's external-system producer with the factory of the registered plinto task
 * configuration type, so the run configurations it produces are plinto ones.
 */
package build.plinto.intellij.tasks

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.openapi.externalSystem.service.execution.AbstractExternalSystemRunConfigurationProducer

/**
 * Produces run configurations of the [PlintoTaskConfigurationType], through its factory.
 */
class PlintoTaskConfigurationProducer : AbstractExternalSystemRunConfigurationProducer() {
    /**
     * Looks up the type instance the IDE already holds rather than creating a new one, so the type
     * must be registered for this lookup to work.
     */
    override fun getConfigurationFactory(): ConfigurationFactory =
        ConfigurationTypeUtil.findConfigurationType(PlintoTaskConfigurationType::class.java).getFactory()
}
