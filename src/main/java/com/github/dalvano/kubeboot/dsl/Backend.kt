/*
 * Serializable element naming a target service and port; its Gradle project is excluded from
 * serialization.
 */
package com.github.dalvano.kubeboot.dsl

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.gradle.api.Project

@Serializable
class Backend(
        @Transient
        override val project: Project = KubeElement.defaultProject) : KubeElement() {
    var serviceName: String = ""
    var servicePort: Int = 80
}
