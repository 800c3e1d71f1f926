// Stand-in for the IDE's log upload service (com.intellij.ide.logsUploader): the upload service can't be
// reached, so an upload stores the file under <system>/log-uploads/<id>/ and returns that id.
package com.intellij.ide.logsUploader

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID

object LogUploader {
  private fun uploadsDir(): Path = PathManager.getSystemDir().resolve("log-uploads")

  @JvmStatic
  fun uploadFile(file: Path): String {
    val id = UUID.randomUUID().toString()
    val target = Files.createDirectories(uploadsDir().resolve(id)).resolve(file.fileName.toString())
    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING)
    return id
  }

  @JvmStatic
  fun getBrowseUrl(id: String): String {
    val dir = uploadsDir().resolve(id)
    val stored = Files.list(dir).use { it.findFirst().orElse(dir) }
    return stored.toUri().toString()
  }
}
