/*
 * Models a Kubernetes ClusterRoleBinding for a Gradle DSL, serialized with kotlinx.serialization.
 * Each Action overload forwards to its lambda overload, which builds a fresh child from the
 * project, applies the block and stores it.
 */
package com.github.dalvano.kubeboot.dsl

import java.util.ArrayList

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

import org.gradle.api.Action
import org.gradle.api.Project

@Serializable
class ClusterRoleBinding(@Transient override val project: Project = defaultProject, @Transient val namespace: String = "") : KubeElement() {

    var apiVersion: String = "rbac.authorization.k8s.io/v1"
    var kind: String = "ClusterRoleBinding"

    var metadata: Metadata = Metadata(project, namespace)
        fun metadata(block: Action<Metadata>): Metadata = metadata {
            block.execute(this)
        }

        /**
         * Replaces rather than edits the current metadata, so a second call discards values set by
         * the first.
         */
        fun metadata(block: Metadata.() -> Unit): Metadata {
            val metadata = Metadata(project, namespace)
            metadata.block()
            this.metadata = metadata
            return metadata
        }

    var subjects: ArrayList<RoleBindingSubject> = arrayListOf()
        fun subject(block: Action<RoleBindingSubject>): RoleBindingSubject = subject {
            block.execute(this)
        }

        /**
         * Unlike metadata and roleRef, each call appends, so two calls yield two subjects.
         */
        fun subject(block: RoleBindingSubject.() -> Unit): RoleBindingSubject {
            val roleBindingSubject = RoleBindingSubject(project)
            roleBindingSubject.block()
            subjects.add(roleBindingSubject)
            return roleBindingSubject
        }

    var roleRef: RoleRef = RoleRef(project)
        fun roleRef(block: Action<RoleRef>): RoleRef = roleRef {
            block.execute(this)
        }

        /**
         * Also replaces the previous roleRef wholesale.
         */
        fun roleRef(block: RoleRef.() -> Unit): RoleRef {
            val newRoleRef = RoleRef(project)
            newRoleRef.block()
            roleRef = newRoleRef
            return roleRef
        }

}
