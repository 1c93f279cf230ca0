/*
 * Base for serializable DSL elements, whose shared thread-local Project lets subclasses default
 * their project without passing one.
 */
package com.github.dalvano.kubeboot.dsl

import kotlinx.serialization.Serializable
import org.gradle.api.Project

@Serializable
abstract class KubeElement {
    companion object {
        val project = ThreadLocal<Project>()
        val defaultProject: Project
            get() {
                return project.get()
            }
    }

    abstract val project: Project
}
