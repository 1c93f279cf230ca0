/*
 * Models a serializable RBAC RoleBinding for a Gradle DSL, where builder calls replace the single
 * metadata and roleRef but append each subject to a list.
 */
package com.github.dalvano.kubeboot.dsl

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.gradle.api.Action
import org.gradle.api.Project

@Serializable
class RoleBinding(
    @Transient override val project: Project = KubeElement.defaultProject,
    @Transient val namespace: String = ""
) : KubeElement() {
    var apiVersion = "rbac.authorization.k8s.io/v1"
    var kind = "RoleBinding"
    var metadata: Metadata
    var subjects: ArrayList<RoleBindingSubject> = arrayListOf()
    var roleRef: RoleRef

    /**
     * Creates empty defaults so both non-null properties are set even if the build script never
     * calls these builders.
     */
    init {
        metadata = metadata { }
        roleRef = roleRef { }
    }

    /**
     * Gradle Action overloads delegate to the lambda builders, so both call styles behave the
     * same.
     */
    fun metadata(block: Action<Metadata>) = metadata { block.execute(this) }

    /**
     * Each call builds a fresh Metadata with this binding's namespace and replaces the previous
     * one.
     */
    fun metadata(block: Metadata.() -> Unit):Metadata {
        val element = Metadata(project, namespace)
        element.block()
        metadata = element
        return element
    }

    fun subject(block: Action<RoleBindingSubject>) = subject { block.execute(this) }

    /**
     * Repeated calls accumulate, so each subject block adds one more entry.
     */
    fun subject(block: RoleBindingSubject.() -> Unit):RoleBindingSubject {
        val element = RoleBindingSubject(project)
        element.block()
        subjects.add(element)
        return element
    }

    fun roleRef(block: Action<RoleRef>) = roleRef { block.execute(this) }

    /**
     * Unlike metadata, RoleRef receives only the project, not the namespace.
     */
    fun roleRef(block: RoleRef.() -> Unit):RoleRef {
        val element = RoleRef(project)
        element.block()
        roleRef = element
        return element
    }

}
