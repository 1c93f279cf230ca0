package com.github.dalvano.kubeboot

import com.github.dalvano.kubeboot.dsl.DockerExtension
import com.github.dalvano.kubeboot.dsl.KubeExtension
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

fun git(dir: File, vararg args: String): String {
    val process = ProcessBuilder("git", "-c", "user.name=test", "-c", "user.email=test@localhost", *args)
        .directory(dir).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { output }
    return output.trim()
}

/**
 * A build as the plugin meets it, on an empty kubectl stand-in: a root project (group com.example) in a git
 * repository on branch dev, tagged with [tag], with kubeboot applied and docker.userName set, then its subprojects
 * evaluated: those in [springBoot] apply Spring Boot and describe dev with the default deployment, service and
 * ingress.
 */
fun rootProject(springBoot: List<String>, others: List<String> = emptyList(), tag: String? = "v1.0"): Project {
    File(System.getenv("KUBECTL_STUB_STATE")).deleteRecursively()
    val dir = Files.createTempDirectory("kubeboot").toFile()
    git(dir, "init", "-q", "-b", "dev")
    git(dir, "commit", "-q", "--allow-empty", "-m", "first")
    tag?.let { git(dir, "tag", it) }
    val root = ProjectBuilder.builder().withProjectDir(dir).withName("shop").build()
    val subprojects = (springBoot + others).map {
        ProjectBuilder.builder().withParent(root).withName(it).withProjectDir(File(dir, it).apply { mkdir() }).build()
    }
    root.pluginManager.apply("com.github.dalvano.kubeboot")
    root.group = "com.example"
    (root.extensions.getByName("docker") as DockerExtension).userName = "localhost:5000/shop"
    subprojects.forEach { project ->
        project.group = root.group
        project.pluginManager.apply("java")
        if (project.name in springBoot) {
            project.pluginManager.apply("org.springframework.boot")
            (project.extensions.getByName("kube") as KubeExtension).dev {
                defaultDeployment()
                defaultService()
                defaultIngress("${project.name}.example.com")
            }
        }
    }
    // Every build script has run, as when Gradle realizes the tasks of the graph.
    root.allprojects { (it as ProjectInternal).state.run { toBeforeEvaluate(); toEvaluate(); toAfterEvaluate(); configured() } }
    return root
}

/** Runs a task's actions in order, as Gradle does when it executes the task. */
fun run(project: Project, taskName: String) {
    val task = project.tasks.getByName(taskName)
    task.actions.forEach { it.execute(task) }
}

fun captureOutput(block: () -> Unit): String {
    val out = System.out
    val buffer = ByteArrayOutputStream()
    System.setOut(PrintStream(buffer, true))
    try {
        block()
    } finally {
        System.setOut(out)
    }
    return buffer.toString()
}

fun kubectl(project: Project, vararg args: String): String = KubeCtl.Default(project).execForOutput(*args) {
    suppressOutput = true
    suppressFailure = true
}
