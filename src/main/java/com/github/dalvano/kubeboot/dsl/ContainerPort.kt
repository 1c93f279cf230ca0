/*
 * Serializable port entry for a container, where containerPort is 8080 unless a builder sets it.
 */
package com.github.dalvano.kubeboot.dsl

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.gradle.api.Project

@Serializable
class ContainerPort(@Transient override val project: Project = defaultProject): KubeElement() {
  var containerPort: Int = 8080
}
