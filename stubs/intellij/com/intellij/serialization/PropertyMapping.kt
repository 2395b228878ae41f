// Stand-in for the IntelliJ Platform: the constructor mapping of serialized data.
package com.intellij.serialization

@Target(AnnotationTarget.CONSTRUCTOR)
annotation class PropertyMapping(vararg val value: String)
