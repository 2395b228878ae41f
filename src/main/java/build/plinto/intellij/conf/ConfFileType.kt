/*
 * Registers plinto config files under the name plinto, with the conf default extension and the
 * Plinto icon.
 */
package build.plinto.intellij.conf

import build.plinto.intellij.Plinto

import com.intellij.openapi.fileTypes.LanguageFileType

import javax.swing.Icon

internal object ConfFileType : LanguageFileType(ConfLanguage) {

    override fun getName() = "plinto"

    override fun getDescription() = "plinto config"

    override fun getDefaultExtension() = "conf"

    override fun getIcon(): Icon = Plinto.ICON
}
