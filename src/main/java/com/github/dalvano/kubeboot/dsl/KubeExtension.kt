/*
 * Holds four environments (dev, test, stage and prod), each created with the extension's project,
 * and lets build scripts configure them through Kotlin lambdas or Gradle Action overloads. Each
 * Action overload wraps its action in a lambda and delegates to the lambda overload. The top-level
 * kube function builds an extension on the thread-local default project, runs the block on it and
 * returns it.
 */
package com.github.dalvano.kubeboot.dsl

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.gradle.api.Action
import org.gradle.api.Project

@Serializable
open class KubeExtension(@Transient
                         override val project: Project = defaultProject) : KubeElement() {

    var dev = Environment(project, "dev")
    var test = Environment(project, "test")
    var stage = Environment(project, "stage")
    var prod = Environment(project, "prod")

    fun all(block: Action<Environment>) {
        all {
            block.execute(this)
        }
    }

    fun all(block: Environment.() -> Unit) {
        // Runs the block on whatever objects the four vars hold at call time, always in the order
        // dev, test, stage, prod.
        listOf(dev, test, stage, prod).forEach(block)
    }

    fun dev(block: Action<Environment>) = dev {
        block.execute(this)
    }

    fun dev(block: Environment.() -> Unit) = dev.let {
        block(it)
        it
    }

    fun test(block: Action<Environment>) = test {
        block.execute(this)
    }

    fun test(block: Environment.() -> Unit) = test.let {
        block(it)
        it
    }

    fun stage(block: Action<Environment>) = stage {
        block.execute(this)
    }

    fun stage(block: Environment.() -> Unit) = stage.let {
        block(it)
        it
    }

    fun prod(block: Action<Environment>) = prod {
        block.execute(this)
    }

    fun prod(block: Environment.() -> Unit) = prod.let {
        block(it)
        it
    }

    @Throws(UnsupportedOperationException::class)
    fun environmentForBranch(branch: String): Environment {

        // Matching is exact and case-sensitive, so "Dev" or "main" throws.
        return when (branch) {
            "dev" -> dev
            "test" -> test
            "stage" -> stage
            "prod" -> prod
            else ->
                throw UnsupportedOperationException("Unknown branch '$branch', must be one of ${Environment.envs}")
        }
    }
}

/**
 * Global kube block.
 */
fun kube(block: KubeExtension.() -> Unit): KubeExtension {
    // The no-argument constructor reads the project from KubeElement's thread-local, so one must
    // already be set on this thread.
    return KubeExtension().let {
        block(it)
        it
    }
}
