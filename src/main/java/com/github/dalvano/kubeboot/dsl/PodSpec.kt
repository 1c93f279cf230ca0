/*
 * Builds a pod spec through DSL blocks: each container or imagePullSecrets call creates a new
 * element sharing this project, configures it and appends it, so repeated calls accumulate in call
 * order; Action overloads forward to the lambda versions.
 */
package com.github.dalvano.kubeboot.dsl

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.gradle.api.Action
import org.gradle.api.Project

@Serializable
class PodSpec(@Transient override val project: Project = defaultProject) : KubeElement() {
    var containers: ArrayList<Container> = arrayListOf()


    var imagePullSecrets: ArrayList<ImagePullSecrets> = arrayListOf()

    fun container(block: Action<Container>) = container { block.execute(this) }

    fun container(block: Container.() -> Unit): Container {
        val container = Container(project)
        block(container)
        // Added only after the block returns, so a block that throws leaves the list unchanged.
        containers.add(container)
        return container
    }



    fun imagePullSecrets(block: Action<ImagePullSecrets>) = imagePullSecrets { block.execute(this) }

    fun imagePullSecrets(block: ImagePullSecrets.() -> Unit): ImagePullSecrets {
        val imagePullSecrets = ImagePullSecrets(project)
        block(imagePullSecrets)
        this.imagePullSecrets.add(imagePullSecrets)
        return imagePullSecrets
    }

}
