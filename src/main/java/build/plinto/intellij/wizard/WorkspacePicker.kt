package build.plinto.intellij.wizard

import build.plinto.intellij.settings.engineSettings
import build.plinto.plugin.BuildFailure
import build.plinto.repository.api.ReleaseVersions
import build.plinto.repository.api.VersionGroup
import com.intellij.codeInsight.completion.PlainPrefixMatcher
import com.intellij.codeInsight.completion.PrefixMatcher
import com.intellij.codeInsight.lookup.CharFilter
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.CheckBoxList
import com.intellij.ui.ColorUtil
import com.intellij.ui.SearchTextField
import com.intellij.ui.TextFieldWithAutoCompletion
import com.intellij.ui.TextFieldWithAutoCompletionListProvider
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Panel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.NamedColorUtil
import com.intellij.util.ui.UIUtil
import java.nio.file.Path
import javax.swing.DefaultComboBoxModel

/**
 * Picks the version group a new workspace is built from, and the packages of it that become the projects the
 * workspace opens with. The matching version group names are offered as completions while the name is typed.
 *
 * It owns the panel rows and reports through [changed]; [choice] is what the caller opens.
 */
class WorkspacePicker(project: Project?, parent: Disposable?, private val changed: () -> Unit = {}) {

    private val settings = engineSettings(null)
    private val organizations = settings.organizations.orEmpty().sorted()
    // When the settings cannot name an organization, the first one listed is used, and a fixed
    // name when none are listed.
    private var organization = runCatching { settings.organization(null) }.getOrElse { organizations.firstOrNull() ?: "vicio" }
    private val organizationField = ComboBox<String>(DefaultComboBoxModel(organizations.toTypedArray()))
    private val groupNames = GroupNames()
    private val groupField = TextFieldWithAutoCompletion(project ?: ProjectManager.getInstance().defaultProject, groupNames, false, "")
    private val groupStatus = JBLabel()
    private val filter = SearchTextField(false)
    private val packageList = CheckBoxList<String>()
    private val picked = JBLabel()

    private var groups = listOf<String>()
    private var group: VersionGroup? = null
    private val selected = linkedSetOf<String>()
    private var reads = 0
    private var disposed = false
    private var readingGroups = false
    private var readingGroup = false

    /** True while a repository read is still running. */
    val reading: Boolean get() = readingGroups || readingGroup

    init {
        organizationField.selectedItem = organization
        // Results of background reads come back after the dialog may be gone; this flag makes
        // background drop them.
        parent?.let { Disposer.register(it) { disposed = true } }
        organizationField.addActionListener {
            (organizationField.selectedItem as? String)?.takeIf { it != organization }?.let(::organizationPicked)
        }

        groupField.setPlaceholder("Type the name of a version group")
        groupField.addDocumentListener(GroupFieldListener(this))

        filter.textEditor.emptyText.text = "Type to narrow the packages"
        filter.addDocumentListener(PackageFilterListener(this))

        // Picks are kept in selected, not in the list, because the list is rebuilt on every filter
        // change and only shows a part of the packages.
        packageList.setCheckBoxListListener { index, value -> packageList.getItemAt(index)?.let { if (value) selected.add(it) else selected.remove(it) }
            showPicked()
            changed() }
        showPicked()
        readGroups()
    }

    /** The version group and the chosen packages, or null when [problem] reports what is missing. */
    val choice: WorkspaceChoice? get() {
        val read = group ?: return null
        // Filtering the group's own keys keeps the packages in a stable case-insensitive order and
        // leaves out any pick the group does not have.
        val packages = read.packages.keys.sortedWith(String.CASE_INSENSITIVE_ORDER).filter { it in selected }
        return WorkspaceChoice(read, packages, organization)
    }

    /** Why a workspace cannot be opened yet in [dir], or null. */
    fun problem(dir: Path?): String? = when {
        group == null -> "Pick a version group"
        else -> dir?.let { NewWorkspace.problem(it) }
    }

    /** Adds the pickers to [builder]. [dir] is asked for the directory when the version group field is validated. */
    fun addTo(builder: Panel, dir: () -> Path?) {
        with(builder) {
            // The organization row is shown only when there is a choice to make.
            if (organizations.size > 1) {
                row("Organization:") { cell(organizationField) }
            }
            row("Version group:") {
                cell(groupField).align(AlignX.FILL).validationOnApply { problem(dir())?.let { error(it) } }
            }
            row("") { cell(groupStatus) }
            row("Packages:") { cell(filter).align(AlignX.FILL) }
            row("") {
                cell(JBScrollPane(packageList).also { it.preferredSize = JBUI.size(400, 260) }).align(Align.FILL)
            }.resizableRow()
            row("") { cell(picked) }
        }
    }

    private fun organizationPicked(picked: String) {
        organization = picked
        groups = emptyList()
        groupNames.setItems(emptyList())
        // Bumping reads here makes any group read still running for the old organization discard
        // its result.
        ++reads
        showGroup(null)
        readGroups()
    }

    private fun readGroups() {
        status("Reading the version groups…")
        readingGroups = true
        val asked = organization
        // The organization is captured before the read starts; a result that arrives after another
        // organization was picked is dropped, and readingGroups stays true for the newer read to
        // clear.
        background({ NewWorkspace.repository(settings, asked).versionGroups().sortedWith(String.CASE_INSENSITIVE_ORDER) }) { result ->
            if (asked != organization) return@background
            readingGroups = false
            result.onSuccess {
                groups = it
                groupNames.setItems(it)
                status(if (it.isEmpty()) "The repository has no version groups" else "")
                // The field may already hold a name typed before the list arrived; matching it now
                // starts its read.
                groupTyped()
            }
            result.onFailure { status(it.message ?: "The version groups could not be read", error = true) }
        }
    }

    /** Reads the version group the field now names, or resets the packages to wait for it. */
    internal fun groupTyped() {
        val name = groups.firstOrNull { it.equals(groupField.text.trim(), ignoreCase = true) }
        // Typing that still names the shown group, in any case or with extra spaces, keeps the
        // packages and the picks instead of reading the group again.
        if (name != null && name == group?.name) return
        ++reads
        val read = reads
        // Only an exact name match starts a read; a partial name leaves reading false so the
        // caller is not kept waiting.
        readingGroup = name != null
        showGroup(null)
        if (name == null) {
            val typed = groupField.text.trim()
            val starting = groups.filter { it.startsWith(typed, ignoreCase = true) }
            // While the group list is empty, the status from readGroups, either the reading
            // message or the error, is left in place.
            if (groups.isNotEmpty()) status(when {
                typed.isEmpty() -> ""
                starting.isEmpty() -> "No version group starts with $typed"
                starting.size == 1 -> "Pick ${starting.single()}"
                else -> "Pick one of the ${starting.size} version groups that start with $typed"
            })
            return
        }
        status("Reading $name…")
        val asked = organization
        background({ NewWorkspace.repository(settings, asked).latestVersionGroup(name) }) { result ->
            if (read != reads) return@background
            readingGroup = false
            result.onSuccess { showGroup(it) }
            result.onFailure { status(it.message ?: "Version group $name could not be read", error = true) }
        }
    }

    private fun showGroup(read: VersionGroup?) {
        group = read
        // A different record, or one with different packages, is a different set of projects: the picks from
        // the last one no longer apply.
        if (read != null) selected.retainAll(read.packages.keys)
        // For example "Revision 14, 238 packages".
        read?.let { status((it.revision?.let { r -> "Revision $r, " } ?: "") + "${it.packages.size} packages") }
        showPackages()
        changed()
    }

    /** Fills the package list with the picked group's packages matching the filter; a pick survives a filter. */
    internal fun showPackages() {
        val shown = group ?: run {
            packageList.clear()
            showPicked()
            return
        }
        val typed = filter.text.trim()
        packageList.clear()
        for (name in shown.packages.keys.sortedWith(String.CASE_INSENSITIVE_ORDER).filter { it.startsWith(typed, ignoreCase = true) }) {
            // Each version is shown by its release line when ReleaseVersions knows one, so
            // versions on the same line collapse into one entry.
            val lines = shown.packages[name].orEmpty().map { ReleaseVersions.line(it) ?: it }.distinct().joinToString(", ")
            val muted = ColorUtil.toHtmlColor(UIUtil.getContextHelpForeground())
            // Names and versions are escaped because the label is HTML; a name holding a less-than
            // sign would otherwise break the markup.
            val label = "<html>${StringUtil.escapeXmlEntities(name)}&nbsp;&nbsp;" +
                "<font color='$muted'>${StringUtil.escapeXmlEntities(lines)}</font></html>"
            packageList.addItem(name, label, name in selected)
        }
        showPicked()
    }

    private fun showPicked() {
        picked.text = when {
            group == null -> ""
            selected.isEmpty() -> "None picked: the workspace starts with no projects"
            else -> "${selected.size} picked: ${selected.sortedWith(String.CASE_INSENSITIVE_ORDER).joinToString(", ")}"
        }
    }

    private fun status(text: String, error: Boolean = false) {
        groupStatus.text = text
        groupStatus.foreground = if (error) NamedColorUtil.getErrorForeground() else UIUtil.getContextHelpForeground()
    }

    // Runs work on a pooled thread and hands its result back on the UI thread, unless the picker was disposed.
    private fun <T> background(work: () -> T, done: (Result<T>) -> Unit) {
        ApplicationManager.getApplication().executeOnPooledThread {
            // Only a BuildFailure becomes a failed result; any other exception escapes the pooled
            // thread and done is never called, leaving the reading flag set.
            val read = try {
                Result.success(work())
            } catch (e: BuildFailure) {
                Result.failure<T>(e)
            }
            // ModalityState.any() lets the result reach the UI while the wizard dialog is modal.
            ApplicationManager.getApplication().invokeLater({ if (!disposed) done(read) }, ModalityState.any())
        }
    }

    // Offers the version group names; a whitespace closes the popup instead of being added to the prefix.
    private class GroupNames : TextFieldWithAutoCompletionListProvider<String>(emptyList()), DumbAware {
        override fun getLookupString(item: String): String = item

        // The completed piece is the whole text up to the caret, not only its last word.
        override fun getPrefix(text: String, offset: Int): String = text.substring(0, offset).trimStart()

        /**
         * Matching ignores case, in line with how groupTyped compares the typed name.
         */
        override fun createPrefixMatcher(prefix: String): PrefixMatcher = PlainPrefixMatcher(prefix, true)

        override fun acceptChar(c: Char): CharFilter.Result =
            if (c.isWhitespace()) CharFilter.Result.HIDE_LOOKUP else CharFilter.Result.ADD_TO_PREFIX

        override fun compare(item1: String, item2: String): Int = String.CASE_INSENSITIVE_ORDER.compare(item1, item2)
    }
}
