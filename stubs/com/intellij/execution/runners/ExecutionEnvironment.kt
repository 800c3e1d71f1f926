// Stand-in for the IDE's execution environment (com.intellij.execution.runners): what is run, where and how.
package com.intellij.execution.runners

import com.intellij.openapi.project.Project

class ExecutionEnvironment(val project: Project, val executorId: String)
