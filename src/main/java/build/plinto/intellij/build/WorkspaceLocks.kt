package build.plinto.intellij.build

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/**
 * One exclusive lock per workspace, keyed by the normalized absolute workspace
 * path; different workspaces do not contend.
 */
object WorkspaceLocks {
    private val locks = ConcurrentHashMap<Path, ReentrantLock>()

    fun <T> withLock(
        workspace: Path,
        cancelled: () -> Boolean,
        waiting: () -> Unit = {},
        block: () -> T,
    ): T? {
        val key = workspace.toAbsolutePath().normalize()
        // Locks are never removed from the map, so each workspace path keeps one lock for the life
        // of the process.
        val lock = locks.computeIfAbsent(key) { ReentrantLock() }
        if (!lock.tryLock()) {
            // Called once, only when the lock is already held, before polling starts.
            waiting()
            // Poll so that a cancelled run stops waiting instead of blocking
            // behind a build the user no longer wants.
            while (!lock.tryLock(100, TimeUnit.MILLISECONDS)) {
                // Returns null without running block, so null cannot be told apart from a block
                // that itself returned null.
                if (cancelled()) return null
            }
        }
        try {
            return block()
        } finally {
            lock.unlock()
        }
    }
}
