// Stand-in for the IntelliJ Platform: the results a finished build reports.
package com.intellij.build.events.impl

import com.intellij.build.events.EventResult

class SuccessResultImpl : EventResult
/**
 * It carries no failures, whereas IntelliJ's failure result lists them.
 */
class FailureResultImpl : EventResult
class SkippedResultImpl : EventResult
