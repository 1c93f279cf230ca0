/*
 * Runs kubeSetup on a fresh fixture build and checks what it leaves in the cluster. Each of the
 * four namespaces must hold a regcred docker-registry secret with the dockerPassword, and a cicd
 * cluster role with wildcard rules must be bound to a cicd service account. The token, certificate
 * and server must be printed as CI variables. The second test checks that the password is needed
 * only while a regcred secret is missing.
 */
package com.github.dalvano.kubeboot

import java.io.File
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class KubeSetupTest {
    private val root = rootProject(springBoot = listOf("orders"))

    @Test
    fun `kubeSetup creates the namespaces, the cicd account, its role and binding and regcred, then prints the CI variables`() {
        root.extensions.extraProperties["dockerPassword"] = "s3cret"
        // captureOutput swaps System.out while the task runs, so the printed variables end up in
        // output.
        val output = captureOutput { run(root, "kubeSetup") }

        listOf("dev", "test", "stage", "prod").forEach {
            assertTrue(kubectl(root, "get", "namespace", it).contains(it))
            val config = kubectl(root, "-n", it, "get", "secret", "regcred", "-o", "jsonpath={.data.\\.dockerconfigjson}")
            // The regcred data is base64-encoded .dockerconfigjson; decoded, it must hold the
            // password given as dockerPassword.
            assertTrue(String(Base64.getDecoder().decode(config)).contains("\"password\":\"s3cret\""))
        }
        assertTrue(kubectl(root, "get", "clusterRole", "cicd", "-o", "yaml").contains("- '*'"))
        assertTrue(kubectl(root, "get", "clusterRoleBinding", "cicd", "-o", "yaml").contains("roleRef:\n  kind: ClusterRole\n  name: cicd"))
        // Takes the token secret's name from the service account's secrets, then reads that
        // secret's token to compare it with what was printed.
        val tokenSecret = kubectl(root, "-n", "default", "get", "serviceaccounts", "cicd", "-o", "jsonpath={.secrets}")
            .substringAfter("'name': '").substringBefore("'")
        val token = kubectl(root, "-n", "default", "get", "secrets", tokenSecret, "-o", "jsonpath={.data.token}")
        assertTrue(output, output.contains("KUBERNETES_TOKEN\n$token\n"))
        assertTrue(output, output.contains("KUBERNETES_CLUSTER_CERTIFICATE\n"))
        // The printed server must match the cluster of the current kubectl context.
        val server = kubectl(root, "config", "view", "--minify", "-o", "jsonpath={.clusters[0].cluster.server}")
        assertTrue(output, output.contains("KUBERNETES_SERVER\n$server\n"))
    }

    @Test
    fun `kubeSetup asks for the docker password only while a regcred secret is missing`() {
        try {
            run(root, "kubeSetup")
            fail("kubeSetup without regcred and without dockerPassword must fail")
        } catch (e: IllegalArgumentException) {
            assertEquals("Please specify docker password using -PdockerPassword=<password>", e.message)
        }
        // The failed run leaves no regcred secret behind.
        assertFalse(kubectl(root, "-n", "dev", "get", "secret", "regcred").contains("regcred"))

        listOf("dev", "test", "stage", "prod").forEach {
            kubectl(root, "-n", it, "create", "secret", "docker-registry", "regcred", "--docker-password=s3cret")
        }
        // With regcred in every namespace, kubeSetup needs no password, and a second run must also
        // succeed.
        run(root, "kubeSetup")
        run(root, "kubeSetup")
        assertFalse("nothing is missing, so nothing is written", File(root.buildDir, "kube").exists())
    }
}
