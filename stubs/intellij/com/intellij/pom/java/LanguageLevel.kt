// Stand-in for the IntelliJ Platform: Java language levels.
package com.intellij.pom.java

data class LanguageLevel private constructor(private val feature: Int) : Comparable<LanguageLevel> {
    fun feature() = feature

    override fun compareTo(other: LanguageLevel) = feature.compareTo(other.feature)

    override fun toString() = "JDK_$feature"

    /**
     * Any number parses: "99" gives JDK_99, a level the platform's enum lacks.
     */
    companion object {
        /** "17", "1.8", "JDK_21" */
        @JvmStatic
        fun parse(text: String): LanguageLevel? =
            text.trim().removePrefix("JDK_").replace('_', '.').removePrefix("1.").substringBefore('.').toIntOrNull()?.let(::LanguageLevel)
    }
}
