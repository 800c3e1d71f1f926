// Stand-in for the remote-development server's completion lookups for clients (com.jetbrains.rdserver.completion).
package com.jetbrains.rdserver.completion

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.jetbrains.rd.ide.completion.LookupWrapper
import com.jetbrains.rd.ide.model.CustomLookupModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import java.util.concurrent.atomic.AtomicInteger

interface BackendClientLookupManagerListener {
  companion object {
    private val nextLookupId = AtomicInteger()

    fun createCustomLookupModel(ownerId: ClientId, suppressDefaultCharFilters: Boolean): CustomLookupModel =
      CustomLookupModel(nextLookupId.incrementAndGet(), ownerId.value, suppressDefaultCharFilters)

    fun createLookupModelWrapper(model: CustomLookupModel, customLookup: IProperty<CustomLookupModel?>, lifetime: Lifetime): LookupWrapper {
      val wrapper = object : LookupWrapper {
        override fun hide() {
          if (customLookup.value === model) customLookup.set(null)
        }
      }
      lifetime.onTermination { wrapper.hide() }
      return wrapper
    }
  }
}

fun Editor.sendLookupCreateStep(lookupId: Int, session: ClientAppSession) {
  val file = FileDocumentManager.getInstance().getFile(document)?.name ?: "document"
  println("[lookup to ${session.name}] show lookup $lookupId in $file")
}
