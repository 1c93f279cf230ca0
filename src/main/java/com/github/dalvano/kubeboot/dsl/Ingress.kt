/*
 * Models a serializable Kubernetes Ingress configured through Gradle DSL blocks; project and
 * namespace reach nested elements but are excluded from serialization.
 */
package com.github.dalvano.kubeboot.dsl

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.gradle.api.Action
import org.gradle.api.Project

@Serializable
class Ingress(@Transient override val project: Project = defaultProject, @Transient val namespace: String = "") : KubeElement() {
    var apiVersion = "networking.k8s.io/v1beta1"
    var kind = "Ingress"

    /**
     * Used only until metadata() is called.
     */
    var metadata: Metadata = Metadata(project, namespace).apply {
        name = "ingress"

        annotation("kubernetes.io/ingress.class", "nginx")
        annotation("cert-manager.io/cluster-issuer", "letsencrypt-prod")
    }

    fun metadata(block: Action<Metadata>) = metadata { block.execute(this) }
    /**
     * Starts from a fresh Metadata, so the default name and annotations are discarded.
     */
    fun metadata(block: Metadata.() -> Unit): Metadata {
        val m = Metadata(project, namespace)
        m.block()
        metadata = m
        return m
    }

    var spec: IngressSpec = IngressSpec(project)
    fun spec(block: Action<IngressSpec>) = spec { block.execute(this) }
    /**
     * Likewise replaces spec with a new IngressSpec; the Action overload delegates here.
     */
    fun spec(block: IngressSpec.() -> Unit): IngressSpec  {
        val i = IngressSpec(project)
        i.block()
        spec = i
        return i
    }
}
