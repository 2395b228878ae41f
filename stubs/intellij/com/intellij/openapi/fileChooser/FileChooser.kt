// Stand-in for the IntelliJ Platform: file chooser descriptors.
package com.intellij.openapi.fileChooser

class FileChooserDescriptor(val chooseFiles: Boolean, val chooseFolders: Boolean)

object FileChooserDescriptorFactory {
    @JvmStatic
    fun singleFileOrDir() = FileChooserDescriptor(chooseFiles = true, chooseFolders = true)
}
