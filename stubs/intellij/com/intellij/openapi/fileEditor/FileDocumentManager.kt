// Stand-in for the IntelliJ Platform: file documents, read from and saved to the real files.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files

class FileDocumentManager {
    private val documents = HashMap<VirtualFile, Document>()

    fun getDocument(file: VirtualFile): Document? = synchronized(documents) {
        if (file.isDirectory || !file.exists()) return null
        // Read once and kept; unlike the platform, later changes on disk never reach the document.
        documents.getOrPut(file) { DocumentImpl(Files.readString(file.toNioPath())) }
    }

    fun getFile(document: Document): VirtualFile? = synchronized(documents) { documents.entries.firstOrNull { it.value === document }?.key }

    fun saveDocument(document: Document) {
        getFile(document)?.let { Files.writeString(it.toNioPath(), document.text) }
    }

    companion object {
        private val instance = FileDocumentManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
