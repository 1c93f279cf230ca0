/*
 * Holds a pod's metadata and spec as serializable configuration. Each builder method makes a fresh
 * object, applies the caller's block to it, and then replaces the stored one. The project and
 * namespace are left out of serialization and are passed to the new children.
 */
package com.github.dalvano.kubeboot.dsl

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.gradle.api.Action
import org.gradle.api.Project

@Serializable
class PodTemplate constructor(

    @Transient
    override val project: Project = defaultProject,
    @Transient
    val namespace: String = ""
) : KubeElement() {
    var metadata: Metadata = Metadata(project, namespace)
    var spec: PodSpec = PodSpec(project)

    fun metadata(block: Action<Metadata>): Metadata = metadata(block::execute)
    /**
     * Calling this again discards earlier settings instead of merging them, because the block
     * always runs on a new Metadata.
     */
    fun metadata(block: Metadata.() -> Unit): Metadata {
        val defaultMetadata = Metadata(project, namespace)
        block.invoke(defaultMetadata)
        this.metadata = defaultMetadata
        return defaultMetadata
    }

    fun spec(block: Action<PodSpec>): PodSpec = spec(block::execute)
    fun spec(block: PodSpec.() -> Unit): PodSpec {
        val defaultSpec = PodSpec(project)
        block.invoke(defaultSpec)
        this.spec = defaultSpec
        return defaultSpec
    }
}
