// Stand-in for the IntelliJ Platform: dependency scopes, compiler outputs and the project SDK, in memory.
package com.intellij.openapi.roots

import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk

enum class DependencyScope { COMPILE, TEST, RUNTIME, PROVIDED }

class CompilerModuleExtension {
    var compilerOutputUrl: String? = null
    var compilerOutputUrlForTests: String? = null

    companion object {
        /**
         * Never null here, whereas the platform gives null for a module without that extension.
         */
        @JvmStatic
        fun getInstance(module: Module): CompilerModuleExtension? = module.compiler
    }
}

class ProjectRootManager {
    var projectSdk: Sdk? = null

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ProjectRootManager = project.service()
    }
}
