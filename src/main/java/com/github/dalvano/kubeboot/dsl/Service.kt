/*
 * Models a Kubernetes Service manifest for serialization, with builders that take either Kotlin
 * lambdas or Gradle Actions for its metadata and spec.
 */
package com.github.dalvano.kubeboot.dsl

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.gradle.api.Action
import org.gradle.api.Project

/**
 * The project and namespace are marked transient, so they are left out of the serialized output.
 */
@Serializable
class Service(
    @Transient override val project: Project = KubeElement.defaultProject,
    @Transient val namespace: String = ""
) : KubeElement() {
    var apiVersion = "v1"
    var kind = "Service"
    var metadata: Metadata = Metadata(project, namespace)
    var spec = ServiceSpec(project)

    /**
     * Builds a fresh Metadata rather than editing the current one, so settings from an earlier
     * call are discarded.
     */
    fun metadata(block: Metadata.() -> Unit): Metadata =
        Metadata(project, namespace).apply(block).also { metadata = it }

    fun metadata(block: Action<Metadata>): Metadata =
        metadata { block.execute(this) }

    fun spec(block: ServiceSpec.() -> Unit): ServiceSpec =
        ServiceSpec(project).apply(block).also { spec = it }

    fun spec(block: Action<ServiceSpec>): ServiceSpec =
        spec { block.execute(this) }

}
