// Stand-in for the jib Gradle plugin's extension: the to, from and container settings that kubeboot sets.
package com.google.cloud.tools.jib.gradle;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import org.gradle.api.Action;
import org.gradle.api.Project;

public class JibExtension {
    private final TargetImageParameters to = new TargetImageParameters();
    private final BaseImageParameters from = new BaseImageParameters();
    private final ContainerParameters container = new ContainerParameters();

    /**
     * This stub ignores the project, while jib's extension uses it to create its from, to and
     * container objects.
     */
    public JibExtension(Project project) {
    }

    public TargetImageParameters getTo() {
        return to;
    }

    public void to(Action<? super TargetImageParameters> action) {
        action.execute(to);
    }

    public BaseImageParameters getFrom() {
        return from;
    }

    public void from(Action<? super BaseImageParameters> action) {
        action.execute(from);
    }

    public ContainerParameters getContainer() {
        return container;
    }

    public void container(Action<? super ContainerParameters> action) {
        action.execute(container);
    }

    public static class TargetImageParameters {
        private String image;
        private Set<String> tags = Collections.emptySet();
        private final AuthParameters auth = new AuthParameters();

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public Set<String> getTags() {
            return tags;
        }

        public void setTags(Set<String> tags) {
            this.tags = tags;
        }

        public AuthParameters getAuth() {
            return auth;
        }

        public void auth(Action<? super AuthParameters> action) {
            action.execute(auth);
        }
    }

    public static class AuthParameters {
        private String username;
        private String password;

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }

    public static class BaseImageParameters {
        private String image;

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }
    }

    public static class ContainerParameters {
        private List<String> jvmFlags = Collections.emptyList();
        private List<String> ports = Collections.emptyList();

        public List<String> getJvmFlags() {
            return jvmFlags;
        }

        public void setJvmFlags(List<String> jvmFlags) {
            this.jvmFlags = jvmFlags;
        }

        public List<String> getPorts() {
            return ports;
        }

        public void setPorts(List<String> ports) {
            this.ports = ports;
        }
    }
}
