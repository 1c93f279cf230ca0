/*
 * Holds a deployment's replica count, selector and pod template; project and namespace are
 * transient, so they are left out of serialization and only seed each newly built Selector or
 * PodTemplate.
 */
package com.github.dalvano.kubeboot.dsl

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.gradle.api.Action
import org.gradle.api.Project

@Serializable
class DeploymentSpec(
    @Transient override val project: Project = KubeElement.defaultProject,
    @Transient val namespace: String = ""
) : KubeElement() {
    var replicas: Int = 1

    var selector: Selector = Selector(project)

    var template: PodTemplate = PodTemplate(project, namespace)

    fun selector(block: Action<Selector>) = selector { block.execute(this) }

    /**
     * Each call builds a fresh Selector and replaces the current one, so settings from an earlier
     * block are dropped rather than merged.
     */
    fun selector(block: Selector.() -> Unit) = Selector(project).apply(block).also { selector = it }

    fun template(block: Action<PodTemplate>) = template { block.execute(this) }

    fun template(block: PodTemplate.() -> Unit) =
        PodTemplate(project, namespace).apply(block).also { template = it }
}
