// Stand-in for the IDE's feedback action (com.intellij.ide.actions): the environment description put into
// feedback and issue reports.
package com.intellij.ide.actions

import com.intellij.openapi.project.Project

object SendFeedbackAction {
  fun getDescription(project: Project?): String = buildString {
    val runtime = Runtime.getRuntime()
    appendLine("Runtime version: ${System.getProperty("java.runtime.version")} ${System.getProperty("os.arch")}")
    appendLine("VM: ${System.getProperty("java.vm.name")} by ${System.getProperty("java.vm.vendor")}")
    appendLine("OS: ${System.getProperty("os.name")} ${System.getProperty("os.version")}")
    appendLine("Memory: ${runtime.maxMemory() / (1024 * 1024)}M")
    appendLine("Cores: ${runtime.availableProcessors()}")
    if (project != null) appendLine("Project: ${project.name}")
  }
}
