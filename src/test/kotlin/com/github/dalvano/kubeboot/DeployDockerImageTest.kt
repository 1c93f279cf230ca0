/*
 * Checks that, when deployDockerImage runs in a Spring Boot subproject, kubeboot fills its jib
 * extension with the image name, tag, registry credentials, base image, JVM flags and ports. The
 * test runs kubeSetup and finalizeImageNames first, so the git-derived tag is already set.
 */
package com.github.dalvano.kubeboot

import com.github.dalvano.kubeboot.dsl.KubeExtension
import com.google.cloud.tools.jib.gradle.BuildImageTask
import org.junit.Assert.assertEquals
import org.junit.Test

class DeployDockerImageTest {

    @Test
    fun `deployDockerImage takes image, tag, registry password, jvm flags and ports when it runs`() {
        val root = rootProject(springBoot = listOf("orders"))
        val orders = root.project(":orders")
        (orders.extensions.getByName("kube") as KubeExtension).dev.deployments[0].spec.template.spec.containers[0].apply {
            jvmFlags = listOf("-Xmx256m")
            ports { containerPort = 9090 }
        }
        root.extensions.extraProperties["dockerPassword"] = "s3cret"
        run(root, "kubeSetup")
        run(root, "finalizeImageNames")

        val task = orders.tasks.getByName("deployDockerImage") as BuildImageTask
        task.actions.first().execute(task)

        val jib = task.jibExtension
        // docker.userName localhost:5000/shop plus the group com.example make the name; the tag
        // joins the project name and the git tag, giving orders-v1.0.
        assertEquals("localhost:5000/shop/com.example", jib.to.image)
        assertEquals(setOf("orders-v1.0"), jib.to.tags)
        assertEquals("localhost:5000/shop", jib.to.auth.username)
        assertEquals("s3cret", jib.to.auth.password)
        assertEquals("openjdk:8-jre-alpine", jib.from.image)
        assertEquals(listOf("-Xmx256m"), jib.container.jvmFlags)
        // 8080 comes from the fixture's default deployment and 9090 from the ports block added
        // above, in that order.
        assertEquals(listOf("8080", "9090"), jib.container.ports)
    }
}
