/*
 * Checks what applying kubeboot sets up. The root gets the docker extension, every project gets a
 * kube extension, and the root gets kubeSetup, finalizeImageNames and kubeDeploy as KubeTasks.
 * Only subprojects that apply Spring Boot get the jib plugin and a deployDockerImage
 * BuildImageTask, and openjdk:8-jre-alpine is the default base image.
 */
package com.github.dalvano.kubeboot

import com.github.dalvano.kubeboot.dsl.DockerExtension
import com.github.dalvano.kubeboot.dsl.KubeExtension
import com.google.cloud.tools.jib.gradle.BuildImageTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class KubeBootPluginTest {

    @Test
    fun `applying the plugin adds the extensions, the root tasks and deployDockerImage to Spring Boot projects`() {
        val root = rootProject(springBoot = listOf("orders"), others = listOf("common"))
        val orders = root.project(":orders")
        val common = root.project(":common")

        assertTrue(root.extensions.getByName("docker") is DockerExtension)
        root.allprojects { assertTrue(it.extensions.getByName("kube") is KubeExtension) }
        listOf("kubeSetup", "finalizeImageNames", "kubeDeploy").forEach {
            assertTrue(it, root.tasks.getByName(it) is KubeTask)
        }
        assertTrue(orders.pluginManager.hasPlugin("com.google.cloud.tools.jib"))
        assertTrue(orders.tasks.getByName("deployDockerImage") is BuildImageTask)
        // In the fixture, common applies only java, so it gets neither the jib plugin nor the
        // task.
        assertFalse(common.pluginManager.hasPlugin("com.google.cloud.tools.jib"))
        assertNull(common.tasks.findByName("deployDockerImage"))
        assertEquals("openjdk:8-jre-alpine", (root.extensions.getByName("docker") as DockerExtension).baseImage)
    }
}
