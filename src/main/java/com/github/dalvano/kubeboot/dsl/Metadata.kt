/*
 * Holds the serializable name, namespace, labels and annotations of a resource; serialization
 * skips the transient Gradle project, and both maps keep entries in insertion order.
 */
package com.github.dalvano.kubeboot.dsl

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.gradle.api.Project

@Serializable
class Metadata(
    @Transient override val project: Project = KubeElement.defaultProject,
    val namespace: String = ""
) : KubeElement() {
    var name: String = ""
    var labels: LinkedHashMap<String, String> = linkedMapOf()
    var annotations: LinkedHashMap<String, String> = linkedMapOf()

    /**
     * A repeated key overwrites its earlier value and keeps that key's original position.
     */
    fun label(key: String, value: String) {
        this.labels[key] = value
    }

    fun annotation(key: String, value: String) {
        this.annotations[key] = value
    }
}
