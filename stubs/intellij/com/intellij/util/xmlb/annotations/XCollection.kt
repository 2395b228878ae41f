// Stand-in for the IntelliJ Platform: the settings serializer's collection annotation.
package com.intellij.util.xmlb.annotations

import kotlin.reflect.KClass

annotation class XCollection(val elementTypes: Array<KClass<*>> = [])
