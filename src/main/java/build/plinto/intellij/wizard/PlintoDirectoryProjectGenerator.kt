/*
 * Offers the workspace picker in the directory-based new project flow. The platform checks the
 * chosen folder with validate and shows the peer's panel. It then calls generateProject, which
 * hands the picker's choice and the module to NewWorkspaceCreation.whenOpened. The peer owns a
 * single picker. On each picker callback, the peer runs the platform's checkValid hook and tells
 * every registered listener whether validate found no problem.
 */
package build.plinto.intellij.wizard

import build.plinto.intellij.Plinto
import com.intellij.facet.ui.ValidationResult
import com.intellij.ide.util.projectWizard.SettingsStep
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.DirectoryProjectGeneratorBase
import com.intellij.platform.ProjectGeneratorPeer
import com.intellij.ui.dsl.builder.panel
import java.nio.file.Path
import javax.swing.Icon
import javax.swing.JComponent

/** Offers the plinto workspace in the directory-based new project flow. */
class PlintoDirectoryProjectGenerator : DirectoryProjectGeneratorBase<WorkspacePicker>() {

    override fun getName(): String = PlintoWorkspaceGenerator.NAME

    override fun getDescription(): String = PlintoWorkspaceGenerator.DESCRIPTION

    override fun getLogo(): Icon = Plinto.ICON

    override fun createPeer(): ProjectGeneratorPeer<WorkspacePicker> = Peer()

    /**
     * A non-null problem text from NewWorkspace.problem becomes an error result, and null means
     * the folder passes.
     */
    override fun validate(baseDirPath: String): ValidationResult {
        val problem = NewWorkspace.problem(Path.of(baseDirPath))
        return if (problem != null) ValidationResult(problem) else ValidationResult.OK
    }

    override fun generateProject(
        project: Project,
        baseDir: VirtualFile,
        settings: WorkspacePicker,
        module: Module,
    ) {
        val base = baseDir.toNioPath()
        // With no choice made, generation returns without starting workspace creation.
        val choice = settings.choice ?: return
        NewWorkspaceCreation.whenOpened(project, base, choice, module)
    }

    private class Peer : ProjectGeneratorPeer<WorkspacePicker> {
        private val listeners = mutableListOf<ProjectGeneratorPeer.SettingsListener>()
        private var checkValid: Runnable? = null

        /**
         * checkValid stays null until the two-argument getComponent sets it. Until then, callbacks
         * only reach the listeners.
         */
        private val picker = WorkspacePicker(null, null) {
            checkValid?.run()
            listeners.forEach { it.stateChanged(validate() == null) }
        }

        /**
         * The panel is built lazily once, so getComponent and buildUI all return the same panel.
         * The lambda passed to addTo yields null, where PlintoWorkspaceStep passes a path.
         */
        private val panelComponent by lazy { panel { picker.addTo(this) { null } } }

        override fun getComponent(
            myLocationField: TextFieldWithBrowseButton,
            checkValid: Runnable,
        ): JComponent {
            this.checkValid = checkValid
            return panelComponent
        }

        override fun getComponent(): JComponent = panelComponent

        override fun buildUI(settingsStep: SettingsStep) {
            settingsStep.addSettingsComponent(panelComponent)
        }

        override fun getSettings(): WorkspacePicker = picker

        override fun validate(): ValidationInfo? = picker.problem(null)?.let(::ValidationInfo)

        /**
         * Reports a running background job while the picker is reading.
         */
        override fun isBackgroundJobRunning(): Boolean = picker.reading

        override fun addSettingsListener(listener: ProjectGeneratorPeer.SettingsListener) {
            listeners += listener
        }
    }
}
