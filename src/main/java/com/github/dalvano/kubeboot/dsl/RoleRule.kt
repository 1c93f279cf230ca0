/*
 * Serializable holder of three string lists; the Gradle project is @Transient, so it is left out
 * when encoding and is set from KubeElement.defaultProject when decoding.
 */
package com.github.dalvano.kubeboot.dsl

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.gradle.api.Project

@Serializable
class RoleRule(
    @Transient
    override val project: Project = KubeElement.defaultProject
) : KubeElement() {
    /**
     * All three lists start empty, and each var property can be reassigned as a whole or appended
     * to.
     */
    var apiGroups = ArrayList<String>()
    var resources = ArrayList<String>()
    var verbs = ArrayList<String>()
}
