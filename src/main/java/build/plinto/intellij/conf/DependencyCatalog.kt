package build.plinto.intellij.conf

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Project-level service that returns the [Catalog] declared by a file,
 * or null if there is none.
 */
interface DependencyCatalog {
    fun catalog(file: VirtualFile): Catalog?

    companion object {
        // Looks up the project's registered implementation; each project has its own instance.
        fun getInstance(project: Project): DependencyCatalog = project.service()
    }
}
