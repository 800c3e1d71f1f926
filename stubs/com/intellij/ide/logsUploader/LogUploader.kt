// Stand-in for the IDE's log upload service (com.intellij.ide.logsUploader): the upload service can't be
// reached, so an upload stores the file under <system>/log-uploads/<id>/ and returns that id.
package com.intellij.ide.logsUploader

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

object LogUploader {
  private val uploadsDir: Path get() = PathManager.getSystemDir().resolve("log-uploads")

  fun uploadFile(file: Path): String {
    val id = UUID.randomUUID().toString()
    Files.copy(file, Files.createDirectories(uploadsDir.resolve(id)).resolve(file.fileName.toString()))
    return id
  }

  /**
   * A file URI of the stored copy, not a web address.
   */
  fun getBrowseUrl(id: String): String = Files.list(uploadsDir.resolve(id)).use { it.findFirst().get() }.toUri().toString()
}
