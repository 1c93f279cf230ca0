/*
 * Mutable Docker settings: registry user name, registry server and base image, each with a
 * default.
 */
package com.github.dalvano.kubeboot.dsl

open class DockerExtension(
    var userName: String = "", var server: String = "https://index.docker.io/v1/",
    var baseImage: String = "openjdk:8-jre-alpine"
)
