/*
 * Runs kubectl through Gradle's project.exec, returning either success as a Boolean or captured
 * standard output as a String. Both methods first build a Config from the caller's lambda, then
 * take the command line from kubectlCmd, which puts flags read from environment variables before
 * the caller's arguments.
 */
package com.github.dalvano.kubeboot

import java.io.ByteArrayOutputStream
import org.gradle.api.Project

interface KubeCtl {
    fun exec(vararg params: String, config: Config.() -> Unit = {}): Boolean
    fun execForOutput(vararg params: String, config: Config.() -> Unit = {}): String

    data class Config(
        var suppressOutput: Boolean = false,
        var suppressFailure: Boolean = false
    )

    class Default(val project: Project) : KubeCtl {
        override fun exec(vararg params: String, config: Config.() -> Unit) =
            Config().apply(config).let { configured ->
                val result = project.exec {
                    it.commandLine = kubectlCmd(*params)

                    if (configured.suppressOutput) {
                        // Console output goes to throwaway buffers instead.
                        it.standardOutput = ByteArrayOutputStream()
                        it.errorOutput = ByteArrayOutputStream()
                    }

                    it.isIgnoreExitValue = configured.suppressFailure
                }
                // With suppressFailure false, Gradle fails on a nonzero exit, so false is only
                // returned when failures are suppressed.
                result.exitValue == 0
            }

        override fun execForOutput(vararg params: String, config: Config.() -> Unit): String =
            Config().apply(config).let { configured ->
                val output = ByteArrayOutputStream()
                project.exec {
                    it.commandLine = kubectlCmd(*params)
                    // Standard output is always captured here, so suppressOutput only affects the
                    // error stream.
                    it.standardOutput = output

                    if (configured.suppressOutput) {
                        it.errorOutput = ByteArrayOutputStream()
                    }
                    it.isIgnoreExitValue = configured.suppressFailure
                }
                // Bytes are decoded with the platform default charset.
                output.toString()
            }

        fun kubectlCmd(vararg params: String): List<String> =
            arrayListOf("kubectl").apply {
                appendEnvVariable(this, "dry-run", "dry-run")
                appendEnvVariable(this, "server", "KUBERNETES_SERVER")
                // When the variable is set, the flag always names the file cert.crt rather than
                // the variable's value.
                appendEnvVariable(this, "certificate-authority", "KUBERNETES_CLUSTER_CERTIFICATE", "cert.crt")
                appendEnvVariable(this, "token", "KUBERNETES_TOKEN")
                // Caller arguments follow the environment flags; with only KUBERNETES_SERVER=s
                // set, params "get", "pods" give kubectl --server=s get pods.
                addAll(params)
            }

        // Adds "--cmdParam=value" only when the environment variable is set; valueOverride replaces its value.
        fun appendEnvVariable(
            cmd: ArrayList<String>,
            cmdParam: String,
            name: String,
            valueOverride: String? = null
        ) {
            System.getenv(name)?.let { cmd.add("--$cmdParam=${valueOverride ?: it}") }
        }
    }
}
