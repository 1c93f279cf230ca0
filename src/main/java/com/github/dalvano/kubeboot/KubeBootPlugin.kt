/*
 * Sets up Kubernetes deployment for a Gradle build. It adds a shared "docker" extension on the
 * root project and a "kube" extension on every project, then registers root tasks for cluster
 * setup, image-name finalizing and deployment. For each project that applies the Spring Boot
 * plugin, it applies Jib and adds a deployDockerImage task. At execution time that task takes the
 * current git branch, picks that branch's environment, reads the registry password from the
 * cluster, and builds its Jib push settings from these values.
 */
package com.github.dalvano.kubeboot

import com.github.dalvano.kubeboot.dsl.DockerExtension
import com.github.dalvano.kubeboot.dsl.KubeExtension
import com.google.cloud.tools.jib.gradle.BuildImageTask
import com.google.cloud.tools.jib.gradle.JibExtension
import java.util.Base64
import org.gradle.api.Plugin
import org.gradle.api.Project

class KubeBootPlugin : Plugin<Project> {
    override fun apply(root: Project) {

        root.extensions.create("docker", DockerExtension::class.java)

        root.allprojects {
            it.extensions.create("kube", KubeExtension::class.java, it)
        }

        // Namespaces are applied by the first kubeApply so that the service accounts and docker
        // secrets written into them can be applied by the second.
        root.tasks.register("kubeSetup", KubeTask::class.java) { task ->
            task.group = KubeTask.GROUP
            task.doLast {
                with(it as KubeTask) {
                    deleteKubeDir()
                    writeNamespaces()
                    kubeApply()
                    writeServiceAccounts()
                    createDockerSecrets()
                    kubeApply()
                    printServiceAccountCert()
                }
            }
        }

        root.tasks.register("finalizeImageNames", KubeTask::class.java) { task ->
            task.doLast {
                with(it as KubeTask) {
                    finalizeImageNames()
                }
            }
        }

        root.tasks.register("kubeDeploy", KubeTask::class.java) { task ->
            task.group = KubeTask.GROUP
            // Both deployment and image building wait for finalizeImageNames.
            task.dependsOn(":finalizeImageNames")
            // Searches the root and all subprojects, so every image push finishes before the
            // manifests are applied.
            root.getTasksByName("deployDockerImage", true)
                    .forEach { task.dependsOn(it) }
            task.doLast {
                with(it as KubeTask) {
                    deleteKubeDir()
                    writeDeployments()
                    writeServices()
                    writeIngress()
                    kubeApply()
                }
            }
        }

        root.allprojects { project ->
            project.pluginManager.withPlugin("org.springframework.boot") {
                project.pluginManager.apply("com.google.cloud.tools.jib")
                project.tasks.register("deployDockerImage", BuildImageTask::class.java) { task ->
                    task.jibExtension = JibExtension(root)
                    task.dependsOn(":finalizeImageNames")
                    task.doFirst {
                        val git = Git.Default(root)
                        val branchName = git.exec("rev-parse", "--abbrev-ref", "HEAD")
                        val dockerExtension = root.extensions.getByName("docker") as DockerExtension
                        val kubeExtension = project.extensions.getByName("kube") as KubeExtension
                        val environmentConfig = kubeExtension.environmentForBranch(branchName)
                        val kubeCtl = KubeCtl.Default(project)
                        // The jsonpath is wrapped in single quotes, and those quotes come back in
                        // the output, so they are removed before decoding.
                        val passwordBase64 = kubeCtl.execForOutput("get", "secret", "regcred", "-n", environmentConfig.namespace,
                                "-o", "jsonpath='{.data.\\.dockerconfigjson}'")
                        // The registry secret is a base64-encoded docker config JSON; pull out its password field
                        val password = String(Base64.getDecoder().decode(passwordBase64.replace("'", "")))
                                .substringAfter("\"password\":\"")
                                .substringBefore("\"")
                        val stagingJibExtension = JibExtension(root)
                        stagingJibExtension.to {
                            // The image name is built from the docker user name and the root
                            // project's group, for example "user/com.example".
                            it.image = "${dockerExtension.userName}/${root.group}"
                            // Only the first container of the first deployment sets the tag, JVM
                            // flags and ports; an empty list here fails with an index error.
                            it.tags = setOf(environmentConfig.deployments[0].spec.template.spec.containers[0].dockerTag)
                            it.auth {
                                it.username = dockerExtension.userName
                                it.password = password
                            }
                        }
                        stagingJibExtension.from {
                            it.image = dockerExtension.baseImage
                        }
                        stagingJibExtension.container {
                            it.jvmFlags = environmentConfig.deployments[0].spec.template.spec.containers[0].jvmFlags
                            // Container ports become strings for Jib, for example 8080 becomes
                            // "8080".
                            it.ports = environmentConfig.deployments[0].spec.template.spec.containers[0].ports.map { it.containerPort.toString() }
                        }
                        // This is swapped in before the build action runs, so the push uses these
                        // settings.
                        task.jibExtension = stagingJibExtension
                    }
                }
            }
        }
    }
}
