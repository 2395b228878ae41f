/*
 * Language identity with the ID plinto, shared by the config file type and the PSI file.
 */
package build.plinto.intellij.conf

import com.intellij.lang.Language

internal object ConfLanguage : Language("plinto")
