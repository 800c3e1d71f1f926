// Stand-in for the remote-development server's log collection (com.jetbrains.rdserver.diagnostics): zips the log folder.
package com.jetbrains.rdserver.diagnostics

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.sessions
import com.intellij.openapi.project.Project
import com.intellij.util.application
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.isRegularFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun collectLogsBackend(project: Project?, collectClientLogs: Boolean): File = withContext(Dispatchers.IO) {
  val logDir = PathManager.getLogDir()
  val zip = Files.createTempFile("logs-", ".zip")
  ZipOutputStream(Files.newOutputStream(zip)).use { out ->
    Files.walk(logDir).use { paths ->
      paths.filter { it.isRegularFile() && it != zip }.sorted().forEach { file ->
        out.putNextEntry(ZipEntry(logDir.relativize(file).toString().replace(File.separatorChar, '/')))
        Files.copy(file, out)
        out.closeEntry()
      }
    }
    if (collectClientLogs) {
      val clients = project?.sessions(ClientKind.REMOTE) ?: application.sessions(ClientKind.REMOTE)
      out.putNextEntry(ZipEntry("clients.txt"))
      out.write(clients.joinToString("\n", postfix = "\n") { it.name }.toByteArray())
      out.closeEntry()
    }
  }
  zip.toFile()
}
