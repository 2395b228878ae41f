/*
 * Holds shared constants: an external-system id, a notification group id and an SVG icon loaded
 * from resources.
 */
package build.plinto.intellij

import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.util.IconLoader

import javax.swing.Icon

object Plinto {

    val SYSTEM_ID = ProjectSystemId("PLINTO", "plinto")
    const val NOTIFICATION_GROUP = "plinto"
    val ICON = IconLoader.getIcon("/icons/plinto.svg", Plinto::class.java)

}
