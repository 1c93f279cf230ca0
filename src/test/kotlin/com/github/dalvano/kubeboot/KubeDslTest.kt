/*
 * Exercises the kube DSL on the orders subproject of a fixture build. It covers mapping branches
 * to the dev, test, stage and prod environments, how nested builders add or replace elements, the
 * YAML the default helpers produce, and the global kube function that reads its project from a
 * thread-local. JUnit creates a new instance for each test method, so the fields give every test a
 * fresh build.
 */
package com.github.dalvano.kubeboot

import com.charleskorn.kaml.Yaml
import com.github.dalvano.kubeboot.dsl.Deployment
import com.github.dalvano.kubeboot.dsl.Ingress
import com.github.dalvano.kubeboot.dsl.KubeElement
import com.github.dalvano.kubeboot.dsl.KubeExtension
import com.github.dalvano.kubeboot.dsl.Service
import com.github.dalvano.kubeboot.dsl.kube
import org.gradle.api.Action
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class KubeDslTest {
    private val root = rootProject(springBoot = listOf("orders"))
    private val orders = root.project(":orders")
    private val kube = orders.extensions.getByName("kube") as KubeExtension

    @Test
    fun `the branch picks its environment and any other branch fails`() {
        // Each branch name maps to the environment of the same name, and that environment's
        // namespace is also the name.
        mapOf("dev" to kube.dev, "test" to kube.test, "stage" to kube.stage, "prod" to kube.prod).forEach { (branch, env) ->
            assertSame(env, kube.environmentForBranch(branch))
            assertEquals(branch, env.namespace)
        }
        try {
            // Any other branch throws UnsupportedOperationException, with a message that lists the
            // four allowed branches in this order.
            kube.environmentForBranch("feature")
            fail("an unknown branch must fail")
        } catch (e: UnsupportedOperationException) {
            assertEquals("Unknown branch 'feature', must be one of [dev, test, stage, prod]", e.message)
        }
    }

    @Test
    fun `list builders append while single builders replace, through lambdas and Actions alike`() {
        // all applies the block to every environment, so each of the four gets this service
        // appended after the ones it already had; dev's last service is therefore extra, not the
        // fixture's default.
        kube.all { service(Action<Service> { it.metadata { name = "extra" } }) }
        kube.prod {
            // deployment appends, so prod ends up with two. Repeating metadata within one
            // deployment replaces it, so only the label second survives.
            deployment { metadata { label("first", "1") }; metadata { label("second", "2") } }
            deployment {
                spec {
                    // ports appends both through an Action and through a lambda; the assert
                    // expects 9090 then 8080, so the empty block yields a port whose containerPort
                    // is 8080.
                    template { spec { container { ports(Action { it.containerPort = 9090 }); ports { } } } }
                }
            }
            // ingress is a single builder, so the next call replaces this ingress whole: both tls
            // entries vanish and only rule c remains.
            ingress { spec { tls { host("a") }; tls { host("b") } } }
            ingress { spec { rule { host = "c" } } }
        }
        listOf(kube.dev, kube.test, kube.stage, kube.prod).forEach { assertEquals("extra", it.services.last().metadata.name) }
        val deployments = kube.prod.deployments
        assertEquals(2, deployments.size)
        assertEquals(mapOf("second" to "2"), deployments[0].metadata.labels)
        assertEquals(listOf(9090, 8080), deployments[1].spec.template.spec.containers[0].ports.map { it.containerPort })
        assertEquals(0, kube.prod.ingress!!.spec.tls.size)
        assertEquals(listOf("c"), kube.prod.ingress!!.spec.rules.map { it.host })
    }

    @Test
    fun `the default helpers write a deployment, a service and an ingress that fit together`() {
        // kaml quotes strings and indents nested maps, which is why the expected fragments carry
        // quotes and exact spacing.
        val deployment = Yaml.default.stringify(Deployment.serializer(), kube.dev.deployments.single())
        val service = Yaml.default.stringify(Service.serializer(), kube.dev.services.single())
        val ingress = Yaml.default.stringify(Ingress.serializer(), kube.dev.ingress!!)
        // The image still ends in the {git.tag} placeholder because finalizeImageNames has not
        // run. The label app: orders is what the service selects, and imagePullSecrets names
        // regcred, the secret kubeSetup creates.
        listOf(
            "name: \"orders\"", "namespace: \"dev\"", "replicas: 1", "matchLabels:\n      \"app\": \"orders\"",
            "image: \"localhost:5000/shop/com.example:orders-{git.tag}\"", "containerPort: 8080",
            "imagePullSecrets:\n      - name: \"regcred\""
        ).forEach { assertTrue("$it in\n$deployment", deployment.contains(it)) }
        // The service takes port 80 and targets 8080, the container port above; the ingress in
        // turn routes the host to this service on port 80.
        listOf("selector:\n    \"app\": \"orders\"", "port: 80", "targetPort: 8080")
            .forEach { assertTrue("$it in\n$service", service.contains(it)) }
        listOf("hosts:\n    - \"orders.example.com\"", "secretName: \"kubernetes-tls\"", "host: \"orders.example.com\"",
            "serviceName: \"orders\"", "servicePort: 80", "\"kubernetes.io/ingress.class\": \"nginx\"")
            .forEach { assertTrue("$it in\n$ingress", ingress.contains(it)) }
    }

    @Test
    fun `the global kube block builds on the project of the current thread`() {
        // kube() takes its project from the thread-local KubeElement.project, so the test sets it
        // before the call and removes it in finally, keeping it from leaking to later tests on
        // this thread.
        KubeElement.project.set(orders)
        try {
            val extension = kube { stage { defaultService() } }
            assertSame(orders, extension.project)
            // defaultService names the service after the project, here orders.
            assertEquals("orders", extension.stage.services.single().metadata.name)
        } finally {
            KubeElement.project.remove()
        }
    }
}
