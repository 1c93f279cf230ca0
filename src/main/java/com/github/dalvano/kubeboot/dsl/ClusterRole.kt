/*
 * Builds a serializable Kubernetes ClusterRole manifest through a Gradle DSL, where metadata
 * blocks replace the metadata object and rule blocks append RoleRule entries built with this
 * element's project.
 */
package com.github.dalvano.kubeboot.dsl

import java.util.ArrayList

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

import org.gradle.api.Action
import org.gradle.api.Project

@Serializable
@Suppress("UNUSED")
class ClusterRole(@Transient override val project: Project = defaultProject) : KubeElement() {
    var apiVersion: String = "rbac.authorization.k8s.io/v1"
    var kind: String = "ClusterRole"
    var metadata: ClusterMetadata = ClusterMetadata(project = project)
    var rules: ArrayList<RoleRule> = ArrayList()

    /**
     * The Action overload forwards to the lambda overload, so both follow one path.
     */
    fun metadata(block: Action<ClusterMetadata>): ClusterMetadata = metadata { block.execute(this) }
    fun metadata(block: ClusterMetadata.() -> Unit): ClusterMetadata {
        val newMetadata = ClusterMetadata(project = project)
        newMetadata.apply(block)
        // Replaces rather than merges, so settings from an earlier metadata block are lost.
        metadata = newMetadata
        return newMetadata
    }

    fun rule(block: Action<RoleRule>): RoleRule = rule { block.execute(this) }
    fun rule(block: RoleRule.() -> Unit): RoleRule {
        val newRule = RoleRule(project = project)
        newRule.apply(block)
        // Rules are kept in call order, and identical rules are not deduplicated.
        rules.add(newRule)
        return newRule
    }

}
