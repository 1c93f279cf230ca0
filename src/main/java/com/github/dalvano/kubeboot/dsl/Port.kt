/*
 * Holds one port mapping as serializable configuration, by default port 80 forwarded to target
 * port 8080, with the project left out.
 */
package com.github.dalvano.kubeboot.dsl

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.gradle.api.Project

@Serializable
class Port @JvmOverloads constructor(
    @Transient
    override val project: Project = defaultProject
) : KubeElement() {
    var port = 80
    var targetPort = 8080
}
