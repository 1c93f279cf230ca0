/*
 * Serializable key-value entries written under the keys ".dockerconfigjson", "ca.crt" and "token".
 * The Gradle project is left out of serialization and defaults to KubeElement.defaultProject.
 */
package com.github.dalvano.kubeboot.dsl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.gradle.api.Project

@Serializable
class Data(
    @Transient override val project: Project = KubeElement.defaultProject
) : KubeElement() {
    /**
     * SerialName supplies keys that aren't valid Kotlin identifiers.
     */
    @SerialName(".dockerconfigjson")
    var _dockerconfigjson: String? = null

    @SerialName("ca.crt")
    var ca_crt: String? = null

    var token: String? = null
}
