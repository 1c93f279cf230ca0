/*
 * Serializable builder for an ingress spec that collects Tls entries and IngressRule entries. The
 * Action overloads forward to the lambda overloads, and each new child gets this spec's project.
 */
package com.github.dalvano.kubeboot.dsl

import java.util.ArrayList
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.gradle.api.Action
import org.gradle.api.Project

@Serializable
class IngressSpec(
    @Transient
    override val project: Project = defaultProject
) : KubeElement() {

    var tls: ArrayList<Tls> = arrayListOf()
    var rules: ArrayList<IngressRule> = arrayListOf()
    fun tls(block: Action<Tls>): Tls {
        return tls {
            block.execute(this)
        }
    }

    fun tls(block: Tls.() -> Unit): Tls {
        val tls = Tls(project).apply(block)
        // Appends rather than replaces, so calling tls twice yields two entries.
        this.tls.add(tls)
        return tls
    }

    fun rule(block: Action<IngressRule>): IngressRule {
        return rule {
            block.execute(this)
        }
    }

    fun rule(block: IngressRule.() -> Unit): IngressRule {
        // Like tls, each call appends a new rule, so duplicates are kept.
        val rule = IngressRule(project = project).apply(block)
        this.rules.add(rule)
        return rule
    }


}
