// Stand-in for the IntelliJ Platform: the raw progress reporter of the current step; text and details are printed.
package com.intellij.platform.util.progress

import com.intellij.idea.Ide

class RawProgressReporter {
    fun text(text: String?) = text?.let { Ide.print("[progress] $it") }
    fun details(details: String?) = details?.let { Ide.print("  $it") }
    /**
     * Ignored here, unlike the platform, which shows the fraction.
     */
    fun fraction(fraction: Double?) {}
}

class RawProgressReporterHandle : AutoCloseable {
    val reporter = RawProgressReporter()
    override fun close() {}
}

fun internalCurrentStepAsRaw() = RawProgressReporterHandle()
