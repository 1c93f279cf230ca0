/*
 * Generates Kubernetes manifests as YAML under the build's kube directory and applies them with
 * kubectl, as a Gradle task. KubeTask forwards every action to KubeTaskImpl, which holds the
 * project plus Git and KubeCtl wrappers. Cluster-wide setup (namespaces, the cicd account,
 * registry secrets) is created only when a kubectl lookup shows it is absent, while deployments,
 * services and ingress come from the Environment that each project's "kube" extension picks for
 * the current git branch. kubeApply applies whatever files are in the kube directory, so the write
 * steps must run before it; deleteKubeDir clears the directory.
 */
package com.github.dalvano.kubeboot

import com.charleskorn.kaml.Yaml
import com.charleskorn.kaml.YamlConfiguration
import com.github.dalvano.kubeboot.dsl.ClusterRole
import com.github.dalvano.kubeboot.dsl.ClusterRoleBinding
import com.github.dalvano.kubeboot.dsl.Container
import com.github.dalvano.kubeboot.dsl.Deployment
import com.github.dalvano.kubeboot.dsl.DockerExtension
import com.github.dalvano.kubeboot.dsl.Environment
import com.github.dalvano.kubeboot.dsl.Ingress
import com.github.dalvano.kubeboot.dsl.KubeElement
import com.github.dalvano.kubeboot.dsl.KubeExtension
import com.github.dalvano.kubeboot.dsl.Namespace
import com.github.dalvano.kubeboot.dsl.Secret
import com.github.dalvano.kubeboot.dsl.Service
import com.github.dalvano.kubeboot.dsl.ServiceAccount
import com.github.dalvano.kubeboot.dsl.Tls
import java.io.File
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import org.gradle.api.DefaultTask
import org.gradle.api.Project

@Suppress("UnstableApiUsage")
open class KubeTask : DefaultTask() {

    /**
     * Built once with the task's project; the Git and KubeCtl defaults of KubeTaskImpl are used
     * here.
     */
    private val delegate = KubeTaskImpl(project)

    companion object {
        val GROUP = "kubeboot"
    }

    fun deleteKubeDir() = delegate.deleteKubeDir()

    fun writeNamespaces() = delegate.writeNamespaces()

    fun writeServiceAccounts() = delegate.writeServiceAccounts()

    fun printServiceAccountCert() = delegate.printServiceAccountCert()

    fun kubeApply() = delegate.kubeApply()

    fun writeDeployments() = delegate.writeDeployments()

    fun writeServices() = delegate.writeServices()

    fun writeIngress() = delegate.writeIngress()

    /**
     * Forwards to fixupImageNames, the implementation's name for the same step.
     */
    fun finalizeImageNames() = delegate.fixupImageNames()

    fun createDockerSecrets() = delegate.createDockerSecrets()

    class KubeTaskImpl(

        val project: Project,
        val git: Git = Git.Default(project),
        val kubeCtl: KubeCtl = KubeCtl.Default(project)
    ) {

        // Shared by both write overloads, kubeApply and deleteKubeDir, so every generated manifest
        // lands in one directory.
        private val kubeBuildDir = File(project.buildDir, "kube")

        // Runs `kubectl -n <env> get <type> <name>` once per entry in Environment.envs, after
        // replacing the "{env}" placeholder; with an env named prod, "{env}" becomes "prod". The
        // callback runs only for envs where the lookup fails and gets an Environment built for
        // that env.
        fun ifNotExistsInEnv(type: String, name: String, callback: (Environment) -> Unit) {
            for (env in Environment.envs) {
                val finalName = name.replace("{env}", env)
                // A missing resource makes kubectl fail, so output and failure are suppressed and
                // a false result is read as absence.
                val exists = kubeCtl.exec("-n", env, "get", type, finalName) {
                    suppressOutput = true
                    suppressFailure = true
                }
                if (!exists) {
                    callback(Environment(project, env))
                }
            }
        }

        // Same check as ifNotExistsInEnv, but for one fixed namespace and with no placeholder
        // substitution.
        fun ifNotExists(type: String, name: String, namespace: String, callback: () -> Unit) {
            val exists = kubeCtl.exec("-n", namespace, "get", type, name) {
                suppressOutput = true
                suppressFailure = true
            }
            if (!exists) {
                callback()
            }
        }

        fun writeNamespaces() {
            // The name "{env}" makes each env's namespace be looked up by its own name; one file
            // per missing namespace is written.
            ifNotExistsInEnv("namespace", "{env}") {
                write(
                    "${it.namespace}-namespace.yaml",
                    Namespace.serializer(),
                    Namespace(it.project, it.namespace).apply {
                        metadata {
                            // the metadata's own namespace becomes its name
                            name = namespace
                        }
                    }
                )
            }
        }

        // Reads the cicd service account from the default namespace, then the secret named by its
        // first secrets entry, so the account must list at least one secret. It then prints the CA
        // certificate, the token and the current cluster's server address.
        fun printServiceAccountCert() {
            val serviceAccount = read(
                ServiceAccount.serializer(), "default", "serviceaccounts", "cicd"
            )
            val secret = read(
                Secret.serializer(),
                "default",
                "secrets",
                serviceAccount.secrets[0].name
            )
            println("In Circle CI set the following environment variables:")
            println("KUBERNETES_CLUSTER_CERTIFICATE")
            println(secret.data.ca_crt)
            println("\nKUBERNETES_TOKEN")
            println(secret.data.token)
            println("\nKUBERNETES_SERVER")
            // --minify keeps only the current context, so clusters[0] is the cluster that context
            // points to.
            println(kubeCtl.execForOutput("config", "view", "--minify", "-o", "jsonpath={.clusters[0].cluster.server}"))
        }

        // Each of the three resources is checked and written on its own, so a partly set up
        // cluster only gets the missing files.
        fun writeServiceAccounts() {
            ifNotExists("serviceAccount", "cicd", "default") {
                write(
                    "service-account.yaml",
                    ServiceAccount.serializer(),
                    ServiceAccount(project, "default").apply {
                        metadata {
                            name = "cicd"
                        }
                    }
                )
            }

            ifNotExists("clusterRole", "cicd", "default") {
                write(
                    "service-account-role.yaml",
                    ClusterRole.serializer(),
                    ClusterRole(project).apply {
                        metadata {
                            name = "cicd"
                        }
                        rule {
                            // The empty string is the Kubernetes core API group, which holds pods
                            // and services; "*" allows every verb on the listed resources.
                            apiGroups = arrayListOf("", "apps", "batch", "extensions")
                            resources = arrayListOf(
                                "deployments",
                                "services",
                                "replicasets",
                                "pods",
                                "jobs",
                                "cronjobs"
                            )
                            verbs = arrayListOf("*")
                        }
                    }
                )
            }

            ifNotExists("clusterRoleBinding", "cicd", "default") {
                write(
                    "service-account-role-binding.yaml",
                    ClusterRoleBinding.serializer(),
                    ClusterRoleBinding(project).apply {
                        metadata {
                            name = "cicd"
                        }
                        // Binds the role to the cicd service account in default, which is the
                        // account whose token printCert prints.
                        subject {
                            kind = "ServiceAccount"
                            namespace = "default"
                            name = "cicd"
                        }
                        roleRef {
                            kind = "ClusterRole"
                            name = "cicd"
                        }
                    }
                )
            }
        }

        // Writes one file per project, named after the project, with all its deployments as one
        // multi-document YAML.
        fun writeDeployments() {
            allEnvironmentsForBranch().forEach {
                write("${it.project.name}-deployments.yaml", Deployment.serializer(), it.deployments)
            }
        }

        fun fixupImageNames() {
            val allContainers = allEnvironmentsForBranch()
                .flatMap { it.deployments }
                .flatMap { it.spec.template.spec.containers }

            // describe --tags fails when no tag is reachable from HEAD; the catch then falls back
            // to the short commit hash.
            fun getGitTag(): String {
                return try {
                    git.exec("describe", "--tags")
                } catch (e: Exception) {
                    git.exec("rev-parse", "--short", "HEAD")
                }
            }

            // only look up the git tag if an image uses it
            if (allContainers.any { it.image.contains(Container.GIT_TAG) }) {
                // Every container gets the same tag, including ones whose image does not contain
                // the placeholder.
                val tag = getGitTag()
                allContainers.forEach { it.tag = tag }
            }
        }

        fun writeServices() {
            allEnvironmentsForBranch().forEach {
                write(
                    "${it.project.name}-services.yaml",
                    Service.serializer(),
                    it.services
                )
            }
        }

        fun writeIngress() {
            // Projects whose environment has no ingress are dropped before merging.
            val ingresses = allEnvironmentsForBranch().mapNotNull {
                it.ingress
            }
            if (ingresses.isNotEmpty()) {
                // Merges pairwise from left to right into a fresh Ingress in the left one's
                // namespace; a single ingress is returned unchanged by reduce.
                val mergedIngress = ingresses.reduce { l, r ->
                    val i = Ingress(project, l.namespace).apply {
                        spec {
                        }
                    }
                    // TLS entries are grouped by secret name: left (secret a, host x) plus right
                    // (secret a, host y) gives one entry a with hosts [x, y]. Rules are
                    // concatenated without removing duplicates.
                    i.spec.tls.addAll((l.spec.tls + r.spec.tls).groupBy { it.secretName }.map {
                        Tls(l.project).apply {
                            secretName = it.key
                            hosts.addAll(it.value.flatMap { it.hosts })
                        }
                    })
                    i.spec.rules.addAll(l.spec.rules)
                    i.spec.rules.addAll(r.spec.rules)
                    i
                }
                // All projects share one ingress.yaml, unlike the per-project deployment and
                // service files.
                write("ingress.yaml", Ingress.serializer(), mergedIngress)
            }
        }

        fun allEnvironmentsForBranch(): List<Environment> {
            // Yields the branch name, or "HEAD" when detached, and passes it to each project's
            // environmentForBranch.
            val branch = git.exec("rev-parse", "--abbrev-ref", "HEAD")
            // Covers the root project and all subprojects; getByName throws if any of them lacks a
            // "kube" extension.
            return project.allprojects.map {
                (it.extensions.getByName("kube") as KubeExtension).environmentForBranch(branch)
            }
        }

        // Fetches the live resource as YAML and parses it with strict mode off, so fields the
        // serializer does not model are ignored.
        fun <T : Any> read(serializer: DeserializationStrategy<T>, namespace: String, type: String, name: String): T {
            val yaml = kubeCtl.execForOutput("-n", namespace, "get", type, name, "-o", "yaml")
            return try {
                // The project is set on KubeElement.project only while parsing and removed in
                // finally, even when parsing throws.
                KubeElement.project.set(project)
                Yaml(configuration = YamlConfiguration(strictMode = false)).parse(serializer, yaml)
            } finally {
                KubeElement.project.remove()
            }
        }

        fun <T> write(filename: String, serializer: SerializationStrategy<T>, o: T) {
            // Creates the directory on demand and overwrites any existing file of that name.
            val kubeBuildDir = createKubeDir()
            val yaml = Yaml.default.stringify(serializer, o)
            File(kubeBuildDir, filename).writeText(yaml)
        }

        fun <T : Any> write(filename: String, serializer: SerializationStrategy<T>, o: Collection<T>) {
            val kubeBuildDir = createKubeDir()
            // Documents are separated by "---"; an empty collection writes an empty file.
            val yaml = o.joinToString("\n---\n") { Yaml.default.stringify(serializer, it) }
            File(kubeBuildDir, filename).writeText(yaml)
        }

        fun createKubeDir(): File {
            kubeBuildDir.mkdirs()
            return kubeBuildDir
        }

        fun deleteKubeDir() {
            kubeBuildDir.deleteRecursively()
        }

        fun kubeApply() {
            // `apply -f` on the directory applies every file in it; nothing runs if no file was
            // ever written.
            if (kubeBuildDir.exists()) {
                kubeCtl.exec("apply", "-f", "$kubeBuildDir")
            }
        }

        fun createDockerSecrets() {
            // The registry secret is created only in envs where "regcred" is missing, so the
            // password is needed only then.
            ifNotExistsInEnv("secret", "regcred") {
                if (!it.project.hasProperty("dockerPassword")) {
                    throw IllegalArgumentException("Please specify docker password using -PdockerPassword=<password>")
                }
                // The password is passed to kubectl on the command line, together with the server
                // and user from the "docker" extension.
                val dockerPassword = it.project.property("dockerPassword")
                val docker = it.project.extensions.getByName("docker") as DockerExtension
                kubeCtl.exec(
                    "-n",
                    it.namespace,
                    "create",
                    "secret",
                    "docker-registry",
                    "regcred",
                    "--docker-server=${docker.server}",
                    "--docker-username=${docker.userName}",
                    "--docker-password=${dockerPassword}"
                )
            }
        }
    }
}
