// Stand-in for the IntelliJ Platform: the new-project wizard's generators and steps.
package com.intellij.ide.wizard

import com.intellij.ide.util.projectWizard.WizardContext
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Panel
import javax.swing.Icon
import javax.swing.JTextField

interface GeneratorNewProjectWizard {
    val id: String
    val name: String
    val icon: Icon
    val description: String
    fun createStep(context: WizardContext): NewProjectWizardStep
}

interface NewProjectWizardStep {
    val context: WizardContext
    fun setupUI(builder: Panel) {}
    fun setupProject(project: Project) {}
}

abstract class AbstractNewProjectWizardStep(parent: NewProjectWizardStep) : NewProjectWizardStep {
    override val context = parent.context
}

class RootNewProjectWizardStep(override val context: WizardContext) : NewProjectWizardStep

/** The project's name and the folder it goes in, as typed in its fields. */
class NewProjectWizardBaseStep(parent: NewProjectWizardStep) : AbstractNewProjectWizardStep(parent) {
    private val nameField = JTextField(context.projectDirectory.fileName.toString())
    private val pathField = JTextField(context.projectDirectory.parent.toString())
    val name: String get() = nameField.text.trim()
    val path: String get() = pathField.text.trim()

    /**
     * No input checks here, unlike IntelliJ's, which validates name and location.
     */
    override fun setupUI(builder: Panel) {
        builder.row("Name:") { cell(nameField).align(AlignX.FILL) }
        builder.row("Location:") { cell(pathField).align(AlignX.FILL) }
    }
}

/** Steps in order; each new step gets the last one as its parent. */
class NewProjectWizardChainStep<S : NewProjectWizardStep>(private val step: S, val steps: List<NewProjectWizardStep>) : NewProjectWizardStep {
    override val context get() = step.context

    fun <N : NewProjectWizardStep> nextStep(create: (S) -> N): NewProjectWizardChainStep<N> =
        create(step).let { NewProjectWizardChainStep(it, steps + it) }

    override fun setupUI(builder: Panel) = steps.forEach { it.setupUI(builder) }
    override fun setupProject(project: Project) = steps.forEach { it.setupProject(project) }

    companion object {
        fun <P : NewProjectWizardStep, N : NewProjectWizardStep> P.nextStep(create: (P) -> N): NewProjectWizardChainStep<N> =
            NewProjectWizardChainStep(this, listOf(this)).nextStep(create)
    }
}
