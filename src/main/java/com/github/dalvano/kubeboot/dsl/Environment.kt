/*
 * Collects the Kubernetes objects for one environment: any number of deployments and services plus
 * at most one ingress. Each builder creates a child with this environment's project and namespace,
 * runs the caller's block on it, then stores it. The Action overloads delegate to the lambda ones,
 * so Gradle scripts get the same behaviour. The default helpers build a set keyed on the project
 * name: the service targets the deployment's pods and the ingress routes to the service.
 */
package com.github.dalvano.kubeboot.dsl

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.gradle.api.Action
import org.gradle.api.Project

/**
 * Project and namespace are marked transient, so they stay out of serialized output while still
 * being handed to every child builder.
 */
@Serializable
class Environment(
        @Transient
        override val project: Project = defaultProject,
        @Transient
        val namespace : String = ""
) : KubeElement() {

    companion object {
        val envs = listOf("dev","test","stage","prod")
    }

    val deployments : ArrayList<Deployment> = ArrayList()
    val services : ArrayList<Service> = ArrayList()
    var ingress : Ingress? = null

    fun deployment(block: Action<Deployment>) : Deployment {
        return deployment {
            block.execute(this)
        }
    }

    fun deployment(block: Deployment.() -> Unit) : Deployment {
        val deployment = Deployment(project, namespace)
        deployment.block()
        // The block runs before the add, so if it throws, the list is unchanged; repeated calls
        // accumulate entries without any duplicate check.
        deployments.add(deployment)
        return deployment
    }
    fun service(block: Action<Service>) : Service {
        return service {
            block.execute(this)
        }
    }
    fun service(block: Service.() -> Unit) : Service {
        val service = Service(project, namespace)
        service.block()
        services.add(service)
        return service
    }
    fun ingress(block: Action<Ingress>) : Ingress {
        return ingress {
           block.execute(this)
        }
    }
    fun ingress(block: Ingress.() -> Unit) : Ingress {
        val newIngress = Ingress(project, namespace)
        newIngress.block()
        // Only one ingress is kept, so a second call replaces the first.
        this.ingress = newIngress
        return newIngress
    }

    fun defaultDeployment() {
        deployment {
            metadata  {
                name = project.name
                label("app",project.name)
            }
            spec {
                replicas = 1
                selector  {
                    // This selector must match the template label below, or the deployment would
                    // select none of its own pods.
                    matchLabels("app", project.name)
                }
                template {
                    spec  {
                        // The qualified receiver sets metadata on the template rather than on the
                        // inner spec receiver.
                        this@template.metadata {
                            name = project.name
                            label("app", project.name)
                        }
                        container  {
                            ports {
                                containerPort = 8080
                            }
                        }
                        imagePullSecrets {
                            name = "regcred"
                        }
                    }
                }
            }
        }
    }
    fun defaultService() {
        service {
            metadata {
                name = project.name
                label("app", project.name)
            }
            spec {
                selector("app", project.name)
                port {
                    port = 80
                    // 8080 matches the containerPort that defaultDeployment sets.
                    targetPort = 8080
                }
            }
        }
    }
    fun defaultIngress(hostname: String) {
        ingress{
            spec {
               tls {
                   host(hostname)
               }
                rule  {
                    host = hostname
                    http {
                        path {
                            backend {
                                // Name and port 80 point at the service that defaultService
                                // creates.
                                serviceName = project.name
                                servicePort = 80
                            }
                        }
                    }
                }
            }
        }
    }
}
