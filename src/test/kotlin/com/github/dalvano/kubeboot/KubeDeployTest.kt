/*
 * Follows a build from finalizeImageNames, which gives each container a tag taken from git, to
 * kubeDeploy, which writes YAML per project under build/kube and applies it, then reads the
 * cluster back through kubectl. A third test checks how KubeCtl builds the kubectl command line
 * from environment variables. It changes this JVM's environment by reflection and clears the
 * variables again afterwards. Each test builds its own root project through rootProject.
 */
package com.github.dalvano.kubeboot

import com.github.dalvano.kubeboot.dsl.Container
import com.github.dalvano.kubeboot.dsl.KubeExtension
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class KubeDeployTest {

    /**
     * Collects the dev containers of all subprojects in root.subprojects order, which here puts
     * billing before orders, as the first assert shows; the index [1] below relies on that order.
     */
    private fun containers(root: org.gradle.api.Project): List<Container> = root.subprojects.flatMap {
        (it.extensions.getByName("kube") as KubeExtension).dev.deployments.flatMap { it.spec.template.spec.containers }
    }

    @Test
    fun `finalizeImageNames tags every container with git describe, or the short commit hash without a tag`() {
        val tagged = rootProject(springBoot = listOf("orders", "billing"))
        run(tagged, "finalizeImageNames")
        // Each tag joins the project name and the fixture's git tag v1.0, for example orders-v1.0.
        assertEquals(listOf("billing-v1.0", "orders-v1.0"), containers(tagged).map { it.dockerTag })
        // The image is docker.userName, then the group, then the container's tag.
        assertEquals("localhost:5000/shop/com.example:orders-v1.0", containers(tagged)[1].image)

        val untagged = rootProject(springBoot = listOf("orders"), tag = null)
        run(untagged, "finalizeImageNames")
        // Without any tag, the suffix is the short hash of HEAD, which the test reads with the
        // same git helper.
        assertEquals("orders-" + git(untagged.projectDir, "rev-parse", "--short", "HEAD"), containers(untagged)[0].dockerTag)
    }

    @Test
    fun `kubeDeploy writes and applies each project's deployments and services and one merged ingress`() {
        val root = rootProject(springBoot = listOf("orders", "billing"))
        val kubeDeploy = root.tasks.getByName("kubeDeploy")
        // Asks Gradle what kubeDeploy depends on: finalizeImageNames on the root and the
        // deployDockerImage of each Spring Boot subproject, so images are tagged and pushed before
        // they are applied.
        val dependencies = kubeDeploy.taskDependencies.getDependencies(kubeDeploy).map { it.path }.toSet()
        assertEquals(setOf(":finalizeImageNames", ":orders:deployDockerImage", ":billing:deployDockerImage"), dependencies)
        root.extensions.extraProperties["dockerPassword"] = "s3cret"
        // kubeSetup creates the namespaces and the regcred secret the deployments refer to. It
        // fails without dockerPassword while regcred is missing, hence the property set above.
        run(root, "kubeSetup")

        run(root, "finalizeImageNames")
        // run executes only the named task's own actions, so the deployDockerImage dependencies
        // are not run here.
        run(root, "kubeDeploy")

        // Output is named <project>-deployments.yaml and <project>-services.yaml for each project,
        // plus a single ingress.yaml for the whole build.
        val kubeDir = File(root.buildDir, "kube")
        val deployments = File(kubeDir, "orders-deployments.yaml").readText()
        listOf("namespace: \"dev\"", "image: \"localhost:5000/shop/com.example:orders-v1.0\"", "\"app\": \"orders\"")
            .forEach { assertTrue(deployments, deployments.contains(it)) }
        assertTrue(File(kubeDir, "billing-services.yaml").readText().contains("selector:\n    \"app\": \"billing\""))
        val ingress = File(kubeDir, "ingress.yaml").readText()
        // The projects' ingresses are merged into one, with a single tls entry (one secretName)
        // listing both hosts and one rule per host.
        assertEquals(1, Regex("secretName").findAll(ingress).count())
        listOf("hosts:\n    - \"billing.example.com\"\n    - \"orders.example.com\"",
            "host: \"orders.example.com\"", "host: \"billing.example.com\"", "serviceName: \"billing\"")
            .forEach { assertTrue(ingress, ingress.contains(it)) }
        // Reads the billing deployment's containers back and cuts the text between 'image': and
        // the next comma, which must be billing's tagged image.
        assertEquals("'localhost:5000/shop/com.example:billing-v1.0'",
            kubectl(root, "-n", "dev", "get", "deployment", "billing", "-o", "jsonpath='{.spec.template.spec.containers}'")
                .substringAfter("'image': ").substringBefore(","))
        assertTrue(kubectl(root, "-n", "dev", "get", "service", "orders").contains("orders"))
        assertTrue(kubectl(root, "-n", "dev", "get", "ingress", "ingress").contains("ingress"))
    }

    @Test
    fun `kubectl takes the cluster flags from the environment when they are set`() {
        val kubeCtl = KubeCtl.Default(rootProject(springBoot = emptyList()))
        val names = listOf("dry-run", "KUBERNETES_SERVER", "KUBERNETES_CLUSTER_CERTIFICATE", "KUBERNETES_TOKEN")
        // Clears all four variables first, so the bare command is checked without leftovers from
        // the process environment.
        names.forEach { setEnv(it, null) }
        assertEquals(listOf("kubectl", "get", "pods"), kubeCtl.kubectlCmd("get", "pods"))
        try {
            // With all four set, each becomes a flag ahead of the subcommand; the certificate
            // variable shows up as --certificate-authority=cert.crt rather than as its own value.
            names.zip(listOf("client", "https://cluster:6443", "LS0tLS1CRUdJTi", "t0ken")).forEach { setEnv(it.first, it.second) }
            assertEquals(
                listOf("kubectl", "--dry-run=client", "--server=https://cluster:6443", "--certificate-authority=cert.crt",
                    "--token=t0ken", "get", "pods"),
                kubeCtl.kubectlCmd("get", "pods")
            )
        } finally {
            // Runs even when an assert fails, because the change lives in the JVM-wide environment
            // map and would otherwise carry over into later tests.
            names.forEach { setEnv(it, null) }
        }
    }

    /** Sets or removes a variable in this JVM's environment, which KubeCtl reads through System.getenv. */
    private fun setEnv(name: String, value: String?) {
        val env = System.getenv()
        @Suppress("UNCHECKED_CAST")
        val map = env.javaClass.getDeclaredField("m").apply { isAccessible = true }.get(env) as MutableMap<String, String>
        if (value == null) map.remove(name) else map[name] = value
    }
}
