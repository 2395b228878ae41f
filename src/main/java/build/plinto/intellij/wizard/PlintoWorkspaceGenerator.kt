/*
 * Registers the plinto workspace with the new project wizard. Its step chain runs the root step,
 * then the common base step, then PlintoWorkspaceStep, which reads the location and name from that
 * base step.
 */
package build.plinto.intellij.wizard

import build.plinto.intellij.Plinto
import com.intellij.ide.util.projectWizard.WizardContext
import com.intellij.ide.wizard.GeneratorNewProjectWizard
import com.intellij.ide.wizard.NewProjectWizardBaseStep
import com.intellij.ide.wizard.NewProjectWizardChainStep.Companion.nextStep
import com.intellij.ide.wizard.NewProjectWizardStep
import com.intellij.ide.wizard.RootNewProjectWizardStep
import javax.swing.Icon

class PlintoWorkspaceGenerator : GeneratorNewProjectWizard {
    override val id: String = "plinto"

    override val name: String = NAME

    override val icon: Icon = Plinto.ICON

    override val description: String = DESCRIPTION

    /**
     * PlintoWorkspaceStep takes the base step as its parent, so the base step must be chained
     * before it.
     */
    override fun createStep(context: WizardContext): NewProjectWizardStep =
        RootNewProjectWizardStep(context)
            .nextStep { NewProjectWizardBaseStep(it) }
            .nextStep { PlintoWorkspaceStep(it) }

    /**
     * NAME and DESCRIPTION are also used by PlintoDirectoryProjectGenerator, so both flows show
     * the same text.
     */
    companion object {
        const val NAME = "plinto workspace"
        const val DESCRIPTION =
            "A workspace of a version group, with the sources of the packages you pick cloned " +
                "into its src folder."
    }
}
