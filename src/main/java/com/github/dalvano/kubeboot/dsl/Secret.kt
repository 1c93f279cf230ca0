/*
 * Models a Kubernetes Secret manifest for serialization, with project and namespace excluded from
 * output but passed into the nested Metadata and Data builders.
 */
package com.github.dalvano.kubeboot.dsl

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.gradle.api.Action
import org.gradle.api.Project

@Serializable
class Secret(
    @Transient
    override val project: Project = defaultProject,
    @Transient
    val namespace: String = ""
): KubeElement() {
    var apiVersion = "v1"
    var kind = "Secret"
    var type = ""
    var metadata = Metadata(project, namespace)
    var data = Data(project)

    fun data(block: Action<Data>) = data {
        block.execute(this)
    }

    /**
     * Builds a fresh Data and then replaces the field, so settings from an earlier data call are
     * discarded rather than merged.
     */
    fun data(block: Data.() -> Unit) = Data(project).also {
        it.block()
        data = it
    }

    fun metadata(block: Action<Metadata>) = metadata {
        block.execute(this)
    }

    fun metadata(block: Metadata.() -> Unit) = Metadata(project, namespace).also {
        it.block()
        metadata = it
    }
}
