// Stand-in for the IntelliJ Platform: message bus topics.
package com.intellij.util.messages

class Topic<L>(val listenerClass: Class<L>, val broadcastDirection: BroadcastDirection) {
    enum class BroadcastDirection { TO_CHILDREN, NONE, TO_PARENT }

    annotation class ProjectLevel
}
