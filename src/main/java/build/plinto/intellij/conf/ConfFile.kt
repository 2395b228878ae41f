/*
 * PSI root of a plinto config file, tied to ConfLanguage and reporting ConfFileType.
 */
package build.plinto.intellij.conf

import com.intellij.extapi.psi.PsiFileBase
import com.intellij.openapi.fileTypes.FileType
import com.intellij.psi.FileViewProvider

internal class ConfFile(viewProvider: FileViewProvider) : PsiFileBase(viewProvider, ConfLanguage) {

    override fun getFileType(): FileType = ConfFileType
}
