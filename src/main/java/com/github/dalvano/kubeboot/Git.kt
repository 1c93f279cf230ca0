/*
 * Runs git through the Gradle project's exec support, placing the caller's arguments after the git
 * command, and returns the captured standard output as text.
 */
package com.github.dalvano.kubeboot

import java.io.ByteArrayOutputStream
import org.gradle.api.Project

interface Git {

    fun exec(vararg params: String): String

    class Default(val project: Project) : Git {

        override fun exec(vararg params: String): String {
            val output = ByteArrayOutputStream()
            val err = ByteArrayOutputStream()
            try {
                project.exec {
                    it.commandLine = listOf("git", *params)
                    it.standardOutput = output
                    it.errorOutput = err

                }
            } catch (e: Exception) {
                println(e)
                throw e
            }
            // Trailing whitespace, such as git's final newline, is trimmed so that a branch name
            // can be used directly.
            return output.toString().trimEnd()
        }
    }

}
