// Stand-in for the IntelliJ Platform: the parameters of a JVM process.
package com.intellij.execution.configurations

/**
 * Empty here; IntelliJ's holds classpath, main class and VM options.
 */
class SimpleJavaParameters
