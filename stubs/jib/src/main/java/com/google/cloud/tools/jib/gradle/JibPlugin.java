// Stand-in for the jib Gradle plugin's plugin class: applying it only makes the id known, since kubeboot
// registers the one task it needs, deployDockerImage, itself.
package com.google.cloud.tools.jib.gradle;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class JibPlugin implements Plugin<Project> {
    @Override
    public void apply(Project project) {
    }
}
