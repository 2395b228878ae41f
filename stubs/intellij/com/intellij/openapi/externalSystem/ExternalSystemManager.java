// Stand-in for the IntelliJ Platform: what an external system registers with the IDE.
package com.intellij.openapi.externalSystem;

import com.intellij.execution.configurations.SimpleJavaParameters;
import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.model.settings.ExternalSystemExecutionSettings;
import com.intellij.openapi.externalSystem.service.project.ExternalSystemProjectResolver;
import com.intellij.openapi.externalSystem.settings.AbstractExternalSystemLocalSettings;
import com.intellij.openapi.externalSystem.settings.AbstractExternalSystemSettings;
import com.intellij.openapi.externalSystem.settings.ExternalProjectSettings;
import com.intellij.openapi.externalSystem.settings.ExternalSystemSettingsListener;
import com.intellij.openapi.externalSystem.task.ExternalSystemTaskManager;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.util.Function;

public interface ExternalSystemManager<
    ProjectSettings extends ExternalProjectSettings,
    SettingsListener extends ExternalSystemSettingsListener<ProjectSettings>,
    Settings extends AbstractExternalSystemSettings<Settings, ProjectSettings, SettingsListener>,
    LocalSettings extends AbstractExternalSystemLocalSettings<?>,
    ExecutionSettings extends ExternalSystemExecutionSettings> {
    ProjectSystemId getSystemId();
    Function<Project, Settings> getSettingsProvider();
    Function<Project, LocalSettings> getLocalSettingsProvider();
    Function<Pair<Project, String>, ExecutionSettings> getExecutionSettingsProvider();
    Class<? extends ExternalSystemProjectResolver<ExecutionSettings>> getProjectResolverClass();
    Class<? extends ExternalSystemTaskManager<ExecutionSettings>> getTaskManagerClass();
    FileChooserDescriptor getExternalProjectDescriptor();
    void enhanceRemoteProcessing(SimpleJavaParameters parameters);
}
