// Stand-in for the IntelliJ Platform: SDKs and the JDK table, in memory.
package com.intellij.openapi.projectRoots

import com.intellij.openapi.project.Project

class Sdk(val name: String, val homePath: String?) {
    override fun toString() = "$name ($homePath)"
}

class ProjectJdkTable {
    val allJdks = mutableListOf<Sdk>()

    fun findJdk(name: String) = allJdks.firstOrNull { it.name == name }
    fun addJdk(sdk: Sdk) {
        allJdks += sdk
    }
    fun removeJdk(sdk: Sdk) {
        allJdks -= sdk
    }

    companion object {
        private val instance = ProjectJdkTable()

        @JvmStatic
        fun getInstance(project: Project?) = instance
    }
}

class JavaSdk {
    /**
     * Ignores isJre and reads nothing from home, unlike the platform, which also sets up the JDK's
     * roots.
     */
    fun createJdk(name: String, home: String, isJre: Boolean) = Sdk(name, home)

    companion object {
        private val instance = JavaSdk()

        @JvmStatic
        fun getInstance() = instance
    }
}
