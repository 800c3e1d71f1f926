// Stand-in for the remote-development platform's project id helper (com.jetbrains.rd.platform).
package com.jetbrains.rd.platform

import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdProjectId

fun Project.getRdProjectId() = RdProjectId(name)
