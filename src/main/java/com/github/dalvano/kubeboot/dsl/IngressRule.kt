/*
 * Serializable builder for one ingress rule, holding a host and an Http block; the project is
 * marked transient, so it stays out of the serialized form.
 */
package com.github.dalvano.kubeboot.dsl

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.gradle.api.Action
import org.gradle.api.Project

@Serializable
class IngressRule(
    @Transient
    override val project: Project = defaultProject
) : KubeElement() {
    var host: String = ""

    var http: Http = Http(project)

    fun http(block: Action<Http>): Http {
        return http {
            block.execute(this)
        }
    }

    fun http(block: Http.() -> Unit): Http {
        // Each call builds a fresh Http and replaces the old one, so settings from an earlier
        // block are dropped, not merged.
        http = Http(project).apply(block)
        return http
    }


}
