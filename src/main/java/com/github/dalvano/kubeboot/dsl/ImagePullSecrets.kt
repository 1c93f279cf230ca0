/*
 * Holds one name, empty until set; project is excluded from serialization and falls back to
 * defaultProject.
 */
package com.github.dalvano.kubeboot.dsl

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.gradle.api.Project

@Serializable
class ImagePullSecrets(@Transient override val project: Project = defaultProject): KubeElement() {
    var name = ""
}
