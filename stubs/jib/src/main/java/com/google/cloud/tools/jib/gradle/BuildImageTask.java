// Stand-in for the jib Gradle plugin's image build task: hands the build and push to jib-core. The image holds the
// project's runtime dependency jars, resources and classes on from.image, runs java with container.jvmFlags and the
// main class that jib-core finds among the classes, exposes container.ports, and is pushed as to.image under each of
// to.tags with the to.auth credentials.
package com.google.cloud.tools.jib.gradle;

import com.google.cloud.tools.jib.api.Containerizer;
import com.google.cloud.tools.jib.api.JavaContainerBuilder;
import com.google.cloud.tools.jib.api.MainClassFinder;
import com.google.cloud.tools.jib.api.RegistryImage;
import com.google.cloud.tools.jib.api.buildplan.Port;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.SourceSetContainer;
import org.gradle.api.tasks.TaskAction;

public class BuildImageTask extends DefaultTask {
    private JibExtension jibExtension;

    public BuildImageTask() {
        dependsOn((java.util.concurrent.Callable<Object>) () -> mainSourceSet().getRuntimeClasspath());
    }

    @Internal
    public JibExtension getJibExtension() {
        return jibExtension;
    }

    public void setJibExtension(JibExtension jibExtension) {
        this.jibExtension = jibExtension;
    }

    private SourceSet mainSourceSet() {
        return getProject().getExtensions().getByType(SourceSetContainer.class).getByName(SourceSet.MAIN_SOURCE_SET_NAME);
    }

    @TaskAction
    public void buildImage() throws Exception {
        SourceSet main = mainSourceSet();
        Set<File> output = new HashSet<>(main.getOutput().getFiles());
        List<Path> dependencies = main.getRuntimeClasspath().getFiles().stream()
                .filter(file -> !output.contains(file) && file.isFile())
                .map(File::toPath)
                .collect(Collectors.toList());
        List<Path> classesDirs = main.getOutput().getClassesDirs().getFiles().stream()
                .filter(File::isDirectory).map(File::toPath).collect(Collectors.toList());

        List<Path> classFiles = new ArrayList<>();
        for (Path dir : classesDirs) {
            try (Stream<Path> files = Files.walk(dir)) {
                files.filter(file -> file.toString().endsWith(".class")).forEach(classFiles::add);
            }
        }
        MainClassFinder.Result mainClass = MainClassFinder.find(classFiles, event -> { });
        if (mainClass.getType() != MainClassFinder.Result.Type.MAIN_CLASS_FOUND) {
            throw new GradleException("No single main class in " + classesDirs + ": " + mainClass.getFoundMainClasses());
        }

        JavaContainerBuilder java = JavaContainerBuilder.from(jibExtension.getFrom().getImage())
                .addDependencies(dependencies)
                .addJvmFlags(jibExtension.getContainer().getJvmFlags())
                .setMainClass(mainClass.getFoundMainClass());
        File resources = main.getOutput().getResourcesDir();
        if (resources != null && resources.isDirectory()) {
            java.addResources(resources.toPath());
        }
        for (Path dir : classesDirs) {
            java.addClasses(dir);
        }
        Set<Port> ports = new HashSet<>();
        for (String port : jibExtension.getContainer().getPorts()) {
            ports.add(Port.tcp(Integer.parseInt(port)));
        }

        JibExtension.TargetImageParameters to = jibExtension.getTo();
        Iterator<String> tags = to.getTags().iterator();
        // The first tag becomes the pushed image's own tag, and the rest are added with
        // withAdditionalTag. For example, tags {orders-v1.0} push
        // localhost:5000/shop/com.example:orders-v1.0. Jib's plugin instead keeps the tag written
        // in to.image, latest by default, and adds every to.tags entry.
        String image = to.getImage() + (tags.hasNext() ? ":" + tags.next() : "");
        // Insecure registries are always allowed in this stub, whereas jib's plugin allows them
        // only when allowInsecureRegistries is set.
        Containerizer containerizer = Containerizer
                .to(RegistryImage.named(image).addCredential(to.getAuth().getUsername(), to.getAuth().getPassword()))
                .setAllowInsecureRegistries(true)
                .setToolName("kubeboot-jib-stub");
        tags.forEachRemaining(containerizer::withAdditionalTag);
        java.toContainerBuilder().setExposedPorts(ports).containerize(containerizer);
        getLogger().lifecycle("Pushed " + image + " " + to.getTags());
    }
}
