/*
 * Builds a serializable Kubernetes RBAC Role through a Gradle DSL: metadata blocks replace the
 * metadata object, while rule blocks append new RoleRule entries.
 */
package com.github.dalvano.kubeboot.dsl

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.gradle.api.Action
import org.gradle.api.Project

@Serializable
class Role(
        @Transient
        override val project: Project = defaultProject,
        @Transient
        val namespace: String = ""
) : KubeElement() {
    var apiVersion: String = "rbac.authorization.k8s.io/v1"
    var kind: String = "Role"
    var metadata: Metadata = Metadata(project, namespace)
    var rules: ArrayList<RoleRule> = ArrayList()

    fun metadata(block: Action<Metadata>) = metadata { block.execute(this) }
    fun metadata(block: Metadata.() -> Unit) : Metadata {
        // Each call starts from a fresh Metadata, so values from an earlier metadata block are
        // discarded, not merged.
        return Metadata(project, namespace).apply {
            block()
        }.also { metadata = it }
    }

    fun rule(block: Action<RoleRule>) = rule { block.execute(this) }
    fun rule(block: RoleRule.() -> Unit) : RoleRule {
        val rule = RoleRule(project)
        rule.block()
        rules.add(rule)
        return rule
    }
}
