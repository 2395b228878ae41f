// Stand-in for the IntelliJ Platform: the Java data of imported projects and modules.
package com.intellij.externalSystem

import com.intellij.openapi.externalSystem.model.Key
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.project.AbstractExternalEntityData
import com.intellij.pom.java.LanguageLevel

class JavaProjectData(
    owner: ProjectSystemId, val compileOutputPath: String, val languageLevel: LanguageLevel?,
    val targetBytecodeVersion: String?, val compilerArguments: List<String>,
) : AbstractExternalEntityData(owner) {
    companion object {
        @JvmField val KEY = Key.create(JavaProjectData::class.java, 51)
    }
}

class JavaModuleData(
    owner: ProjectSystemId, val languageLevel: LanguageLevel?, val targetBytecodeVersion: String?, val compilerArguments: List<String>,
) : AbstractExternalEntityData(owner) {
    companion object {
        @JvmField val KEY = Key.create(JavaModuleData::class.java, 71)
    }
}
