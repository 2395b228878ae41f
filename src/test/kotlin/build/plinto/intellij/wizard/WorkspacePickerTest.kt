/*
 * Drives the settings panel of the new-workspace project generator on the Swing event thread. The
 * test builds the peer of the single registered directoryProjectGenerator and gets its panel. It
 * finds the autocompletion field, check box list and status label by walking the component tree.
 * Typing into the field starts a background read of the version groups, which the test polls until
 * it ends before checking status text, validation and the ticked choice. Every UI call goes
 * through edt, which runs it with invokeAndWait and rethrows on the test thread whatever it threw.
 */
package build.plinto.intellij.wizard

import com.intellij.idea.PluginXml
import com.intellij.platform.DirectoryProjectGeneratorBase
import com.intellij.ui.CheckBoxList
import com.intellij.ui.TextFieldWithAutoCompletion
import com.intellij.ui.components.JBLabel
import java.awt.Component
import java.awt.Container
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.fail

class WorkspacePickerTest {
    // The settings are the sample's (PLINTO_HOME and PLINTO_REPOSITORY, set for the tests): group core@14 of three packages.
    @Test
    fun `the picker reads the groups, lists a typed group's packages and gives the ticked ones in its choice`() {
        // single() fails the test unless exactly one generator is registered.
        val peer = PluginXml.instances<DirectoryProjectGeneratorBase<WorkspacePicker>>("com.intellij.directoryProjectGenerator").single().createPeer()
        val panel = edt { peer.getComponent() }
        val field = find<TextFieldWithAutoCompletion<*>>(panel).single()
        val list = find<CheckBoxList<*>>(panel).single()
        // The first label in depth-first order is taken to be the status line.
        val status = find<JBLabel>(panel).first()
        fun type(text: String) {
            edt { field.text = text }
            // Polls up to 500 times 20 ms, about ten seconds, and returns as soon as no background
            // job is running.
            repeat(500) { if (!edt { peer.isBackgroundJobRunning() }) return; Thread.sleep(20) }
            fail("still reading")
        }

        // co is only a prefix of core, so the label suggests the group but no choice exists and
        // validation fails.
        type("co")
        assertEquals("Pick core", edt { status.text })
        assertEquals("Pick a version group", edt { peer.validate()?.message })
        assertNull(edt { peer.getSettings().choice })

        // The group is still found despite the surrounding blanks and the other case.
        type(" CORE ")
        assertEquals("Revision 14, 3 packages", edt { status.text })
        assertEquals(listOf("json-lite", "test-kit", "text-util"), edt { (0 until list.model.size).map { list.getItemAt(it) } })
        // Ticking index 2 before index 0 still gives json-lite before text-util, so the choice
        // follows list order, not tick order.
        edt { list.toggle(2); list.toggle(0) }
        val choice = edt { peer.getSettings().choice }!!
        assertEquals(Triple("core", 14L, listOf("json-lite", "text-util")), Triple(choice.group.name, choice.group.revision, choice.packages))
        assertNull(edt { peer.validate() })

        type("nothing")
        // No group matches this prefix, so the status line says so.
        assertEquals("No version group starts with nothing", edt { status.text })
    }

    private inline fun <reified T> find(root: Container): List<T> = components(root).filterIsInstance<T>()

    /**
     * Pre-order walk: each child comes before its own descendants, and those come before its next
     * sibling.
     */
    private fun components(root: Container): List<Component> = root.components.flatMap { listOf(it) + ((it as? Container)?.let(::components) ?: emptyList()) }

    private fun <T> edt(action: () -> T): T {
        var result: Result<T>? = null
        // Catching inside the runnable hands the original exception to the test thread, where
        // invokeAndWait would otherwise wrap it in an InvocationTargetException.
        SwingUtilities.invokeAndWait { result = runCatching(action) }
        return result!!.getOrThrow()
    }
}
