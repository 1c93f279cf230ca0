/*
 * Holds one Backend for a path in the DSL; each backend block builds a fresh Backend sharing this
 * project and replaces the previous one.
 */
package com.github.dalvano.kubeboot.dsl

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.gradle.api.Project

@Serializable
class Path(@Transient override val project: Project = defaultProject) : KubeElement() {
    var backend: Backend = Backend(project)

    fun backend(block: Backend.() -> Unit): Backend {
        val backend = Backend(project)
        block(backend)
        this.backend = backend
        return backend
    }
}
