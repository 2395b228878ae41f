package build.plinto.intellij.project

import build.plinto.engine.model.WorkspaceModel

import com.intellij.openapi.components.service

/**
 * The application service that supplies the workspace model for an import request.
 */
interface WorkspaceModelProvider {
    /**
     * The workspace model described by [request].
     */
    fun model(request: ModelRequest): WorkspaceModel

    /**
     * Resolved from the application service container on every access, so no provider reference is
     * held here.
     */
    companion object {
        /**
         * The registered provider.
         */
        val instance: WorkspaceModelProvider
            get() = service()
    }
}
