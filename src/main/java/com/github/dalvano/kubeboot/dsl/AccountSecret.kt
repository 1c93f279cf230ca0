/*
 * Serializable account secret element holding a name, whose Gradle project is never serialized.
 */
package com.github.dalvano.kubeboot.dsl

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.gradle.api.Project

@Serializable
class AccountSecret(@Transient override val project: Project = KubeElement.defaultProject) : KubeElement() {
    var name = ""
}
