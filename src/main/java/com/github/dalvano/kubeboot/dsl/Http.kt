/*
 * Builds Path children from configuration blocks and stores them in paths; project is skipped by
 * serialization and defaults to defaultProject.
 */
package com.github.dalvano.kubeboot.dsl

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.gradle.api.Action
import org.gradle.api.Project

@Serializable
class Http(@Transient override val project: Project = defaultProject): KubeElement() {
    var paths = arrayListOf<Path>()

    fun path(block: Path.() -> Unit): Path {
        return Path(project).apply {
            block()
            // Appended only after block runs, so a block that throws adds nothing.
            paths.add(this)
        }
    }

    fun path(block: Action<Path>): Path {
        return this.path { block.execute(this) }
    }
}
