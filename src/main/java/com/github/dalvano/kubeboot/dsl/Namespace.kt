/*
 * Serializes a v1 Namespace resource whose metadata is built through either a Kotlin lambda or a
 * Gradle Action, both ending in one builder.
 */
package com.github.dalvano.kubeboot.dsl

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.gradle.api.Action
import org.gradle.api.Project

@Serializable
class Namespace(
    @Transient override val project: Project = KubeElement.defaultProject,
    @Transient val namespace: String = ""
) : KubeElement() {

    var apiVersion: String = "v1"
    var kind: String = "Namespace"
    var metadata: Metadata = Metadata(project, namespace)

    /**
     * Adapts the Gradle Action to the lambda form below.
     */
    fun metadata(block: Action<Metadata>): Metadata = metadata { block.execute(this) }

    /**
     * Each call builds a fresh Metadata and replaces the old one, so labels from an earlier call
     * are dropped, not merged.
     */
    fun metadata(block: Metadata.() -> Unit): Metadata {
        val metadata = Metadata(project, namespace)
        block(metadata)
        this.metadata = metadata
        return metadata
    }
}
