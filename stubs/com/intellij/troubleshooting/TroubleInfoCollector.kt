// Stand-in for the IDE's troubleshooting-info contributors (com.intellij.troubleshooting).
package com.intellij.troubleshooting

import com.intellij.openapi.project.Project

interface TroubleInfoCollector {
  fun collectInfo(project: Project): String
}
