/*
 * Builds a Kubernetes ServiceAccount through a Gradle-friendly DSL, with each Action overload
 * delegating to its lambda overload. The metadata block replaces the whole Metadata, while each
 * secret block appends one AccountSecret.
 */
package com.github.dalvano.kubeboot.dsl

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.gradle.api.Action
import org.gradle.api.Project

@Serializable
class ServiceAccount(
    @Transient override val project: Project = KubeElement.defaultProject,
    @Transient val namespace: String = ""
) : KubeElement() {
    var apiVersion: String = "v1"
    var kind: String = "ServiceAccount"
    var metadata: Metadata = Metadata(project, namespace = namespace)
    var secrets: ArrayList<AccountSecret> = ArrayList()

    fun metadata(block: Action<Metadata>): Metadata {
        return metadata {
            block.execute(this)
        }
    }

    /**
     * Starts from a fresh Metadata carrying the account's namespace, so fields set earlier are
     * discarded rather than edited.
     */
    fun metadata(block: Metadata.() -> Unit): Metadata {
        val m = Metadata(project, namespace = namespace)
        block(m)
        metadata = m
        return m
    }

    fun secret(block: Action<AccountSecret>): AccountSecret {
        return secret {
            block.execute(this)
        }
    }

    /**
     * Calling this twice adds two entries; duplicates are kept.
     */
    fun secret(block: AccountSecret.() -> Unit): AccountSecret {
        val secret = AccountSecret(project)
        block(secret)
        secrets.add(secret)
        return secret
    }
}
