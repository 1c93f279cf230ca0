/*
 * Models a Kubernetes apps/v1 Deployment as a serializable Gradle DSL element, whose metadata and
 * spec are configured through Kotlin lambdas or Gradle Actions and receive the transient project
 * and namespace.
 */
package com.github.dalvano.kubeboot.dsl

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.gradle.api.Action
import org.gradle.api.Project

@Serializable
class Deployment(@Transient override val project: Project = KubeElement.defaultProject, @Transient val namespace: String = ""): KubeElement() {
    var apiVersion = "apps/v1"
    var kind = "Deployment"
    var metadata = Metadata(project, namespace)
    var spec = DeploymentSpec(project, namespace)

    fun metadata(block: Action<Metadata>) = metadata { block.execute(this) }

    /**
     * Configures a new Metadata instead of the current one, so each call replaces earlier
     * settings, and the Action overload follows the same path.
     */
    fun metadata(block: Metadata.() -> Unit) = Metadata(project, namespace).also {
        block.invoke(it)
        this.metadata = it
    }

    fun spec(block: Action<DeploymentSpec>) = spec { block.execute(this) }

    /**
     * Like metadata, this replaces the whole spec on every call.
     */
    fun spec(block: DeploymentSpec.() -> Unit) = DeploymentSpec(project, namespace).also {
        block.invoke(it)
        this.spec = it
    }

}
