/*
 * Serializable element naming a referenced role by kind and name, both null until set; the Gradle
 * project is transient and not serialized.
 */
package com.github.dalvano.kubeboot.dsl

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.gradle.api.Project

@Serializable
class RoleRef(
    @Transient override val project: Project = KubeElement.defaultProject
) : KubeElement() {
    var kind: String? = null
    var name: String? = null
    /**
     * Unlike kind and name, non-null and starts with the RBAC API group.
     */
    var apiGroup: String = "rbac.authorization.k8s.io"
}
