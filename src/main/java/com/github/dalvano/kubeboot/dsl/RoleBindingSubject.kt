/*
 * Serializable element holding a subject's kind, name and namespace, all null until set; the
 * transient Gradle project is left out of serialization.
 */
package com.github.dalvano.kubeboot.dsl

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.gradle.api.Project

@Serializable
class RoleBindingSubject(
    @Transient override val project: Project = KubeElement.defaultProject
) : KubeElement() {
    var kind: String? = null
    var name: String? = null
    var namespace: String? = null
}
