// Stand-in for the IntelliJ Platform: a generator's validation result (null message: valid).
package com.intellij.facet.ui

class ValidationResult(val errorMessage: String?) {
    companion object {
        @JvmField val OK = ValidationResult(null)
    }
}
