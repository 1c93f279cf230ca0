/*
 * Holds TLS host names and a secret name for serialization; host appends, so duplicates and call
 * order are kept.
 */
package com.github.dalvano.kubeboot.dsl

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.gradle.api.Project

@Serializable
class Tls(
    @Transient override val project: Project = defaultProject
): KubeElement() {
    var hosts: ArrayList<String> = ArrayList()
    var secretName: String = "kubernetes-tls"

    fun host(host: String) {
        hosts.add(host)
    }
}
