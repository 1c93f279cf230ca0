/*
 * Models a Kubernetes Service as a serializable Gradle DSL element whose builders append to
 * mutable collections; the project is transient, so serialization skips it.
 */
package com.github.dalvano.kubeboot.dsl

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.gradle.api.Action
import org.gradle.api.Project

@Serializable
class ServiceSpec(
    @Transient override val project: Project = defaultProject
): KubeElement() {
    var type: String = "ClusterIP"
    var selector: LinkedHashMap<String, String> = LinkedHashMap()
    var ports: ArrayList<Port> = ArrayList()

    fun selector(key: String, value: String) {
        selector.put(key, value)
    }

    fun port(block: Action<Port>): Port = port { block.execute(this) }
    /**
     * Configures each new Port before adding it, so ports keep the order of the calls.
     */
    fun port(block: Port.() -> Unit): Port {
        val port = Port(project)
        port.block()
        this.ports.add(port)
        return port
    }
}
