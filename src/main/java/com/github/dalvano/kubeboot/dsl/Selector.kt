/*
 * Serializable label selector whose LinkedHashMap keeps matchLabels in insertion order.
 */
package com.github.dalvano.kubeboot.dsl

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.gradle.api.Project

@Serializable
class Selector(
    @Transient
    override val project: Project = defaultProject
): KubeElement() {
    var matchLabels = LinkedHashMap<String, String>()

    /**
     * A repeated key overwrites its earlier value.
     */
    fun matchLabels(key: String, value: String) {
        matchLabels[key] = value
    }
}
