/*
 * Serializable container spec whose image and Docker tag come from the root project's docker
 * extension, group and name, with the placeholder replaced by tag on each read. ports builders
 * configure a new ContainerPort and append it.
 */
package com.github.dalvano.kubeboot.dsl

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.gradle.api.Action
import org.gradle.api.Project

@Serializable
class Container(@Transient override val project: Project = defaultProject): KubeElement() {

  companion object {
    const val GIT_TAG = "{git.tag}"
  }

  fun ports(block: Action<ContainerPort>): ContainerPort {
    return ports {
      block.execute(this)
    }
  }

  fun ports(block: ContainerPort.() -> Unit): ContainerPort {
    val port = ContainerPort(project)
    port.block()
    ports.add(port)
    return port
  }

  /**
   * Read at construction, so the root project must already have a docker extension, or getByName
   * throws.
   */
  @Transient
  val docker: DockerExtension = project.rootProject.extensions.getByName("docker") as DockerExtension

  var image = "${docker.userName}/${project.group}:${project.name}-$GIT_TAG"
    get() {
      return field.replace(GIT_TAG, tag)
    }

  @Transient
  var dockerTag = "${project.name}-$GIT_TAG"
    get() {
      return field.replace(GIT_TAG, tag)
    }

  var name = project.name

  var ports: ArrayList<ContainerPort> = ArrayList()

  @Transient
  var tag: String = GIT_TAG

  @Transient
  var jvmFlags: List<String> = listOf("-Xms128m", "-Xdebug")

}
