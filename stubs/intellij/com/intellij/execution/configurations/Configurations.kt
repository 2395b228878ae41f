// Stand-in for the IntelliJ Platform: command lines that start real processes, and run-configuration factories.
package com.intellij.execution.configurations

import com.intellij.execution.ExecutionException
import com.intellij.idea.PluginXml
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemRunConfiguration
import com.intellij.openapi.project.Project
import java.io.IOException
import java.nio.charset.Charset
import java.nio.file.Path

class GeneralCommandLine(private val command: List<String>) {
    enum class ParentEnvironmentType { NONE, CONSOLE }

    private var directory: Path? = null
    private var parentEnvironment = ParentEnvironmentType.CONSOLE
    private val environment = LinkedHashMap<String, String>()
    var charset: Charset = Charset.defaultCharset()
        private set

    fun withWorkingDirectory(dir: Path?) = apply { directory = dir }
    fun withParentEnvironmentType(type: ParentEnvironmentType) = apply { parentEnvironment = type }
    fun withCharset(charset: Charset) = apply { this.charset = charset }
    fun withEnvironment(variables: Map<String, String>?) = apply { variables?.let(environment::putAll) }
    fun withEnvironment(key: String, value: String) = apply { environment[key] = value }

    fun createProcess(): Process = try {
        ProcessBuilder(command).directory(directory?.toFile()).apply {
            if (parentEnvironment == ParentEnvironmentType.NONE) environment().clear()
            environment().putAll(environment)
        }.start()
    } catch (e: IOException) {
        throw ExecutionException(e.message, e)
    }
}

abstract class ConfigurationFactory {
    /**
     * Here the template is always an ExternalSystemRunConfiguration, whereas the platform's
     * factories return any RunConfiguration and are built with the configuration type they belong
     * to.
     */
    abstract fun createTemplateConfiguration(project: Project): ExternalSystemRunConfiguration
}

object ConfigurationTypeUtil {
    /** The registered configurationType instance of [type]. */
    fun <T> findConfigurationType(type: Class<T>): T =
        PluginXml.instances<Any>("com.intellij.configurationType").filterIsInstance(type).single()
}
