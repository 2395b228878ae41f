// Stand-in for the IntelliJ Platform: listens to changes of the linked external projects.
package com.intellij.openapi.externalSystem.settings;

import java.util.Collection;
import java.util.Set;

public interface ExternalSystemSettingsListener<S extends ExternalProjectSettings> {
    default void onProjectRenamed(String oldName, String newName) {}
    default void onProjectsLoaded(Collection<S> settings) {}
    default void onProjectsLinked(Collection<S> settings) {}
    default void onProjectsUnlinked(Set<String> linkedProjectPaths) {}
    default void onBulkChangeStart() {}
    default void onBulkChangeEnd() {}
}
