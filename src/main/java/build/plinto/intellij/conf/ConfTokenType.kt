/*
 * Token type tagged with ConfLanguage, so each instance belongs to conf files.
 */
package build.plinto.intellij.conf

import com.intellij.psi.tree.IElementType

class ConfTokenType(debugName: String) : IElementType(debugName, ConfLanguage)
