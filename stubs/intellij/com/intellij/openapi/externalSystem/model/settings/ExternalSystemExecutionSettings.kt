// Stand-in for the IntelliJ Platform: the settings an external-system task runs with.
package com.intellij.openapi.externalSystem.model.settings

open class ExternalSystemExecutionSettings {
    var tasks: List<String> = emptyList()
    var arguments: List<String> = emptyList()
    var env: Map<String, String> = emptyMap()
    var isPassParentEnvs = true
}
