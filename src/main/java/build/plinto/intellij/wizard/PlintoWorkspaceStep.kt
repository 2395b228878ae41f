/*
 * Puts the workspace picker into the wizard panel and gives it a path joined from the base step's
 * location and name; for example, location /home/a/projects and name demo give
 * /home/a/projects/demo. After setup, it passes the choice to NewWorkspaceCreation.whenOpened.
 */
package build.plinto.intellij.wizard

import com.intellij.ide.wizard.AbstractNewProjectWizardStep
import com.intellij.ide.wizard.NewProjectWizardBaseStep
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Panel
import java.nio.file.Path

/** Wizard step that picks the workspace and creates it once the project is set up. */
class PlintoWorkspaceStep(
    private val base: NewProjectWizardBaseStep,
) : AbstractNewProjectWizardStep(base) {
    private val picker = WorkspacePicker(context.project, context.disposable)

    override fun setupUI(builder: Panel) {
        picker.addTo(builder) {
            Path.of(base.path, base.name)
        }
    }

    override fun setupProject(project: Project) {
        val choice = picker.choice ?: return
        // Returns without creating anything when either the choice or the project's base path is
        // missing.
        val base = project.basePath?.let(Path::of) ?: return
        NewWorkspaceCreation.whenOpened(project, base, choice)
    }
}
