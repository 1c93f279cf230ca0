/*
 * Serializable cluster metadata with a name taken from the Gradle project and label and annotation
 * maps filled by two helpers; the project itself is not serialized.
 */
package com.github.dalvano.kubeboot.dsl

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.gradle.api.Project

@Serializable
class ClusterMetadata(
        @Transient
        override val project: Project = KubeElement.defaultProject): KubeElement() {
    var name: String = project.name
    var labels: LinkedHashMap<String, String> = linkedMapOf()
    var annotations: LinkedHashMap<String, String> = linkedMapOf()

    fun label(key: String, value: String) {
        // A repeated key overwrites its value but keeps its original insertion position.
        labels[key] = value
    }

    fun annotation(key: String, value: String) {
        annotations[key] = value
    }
}
