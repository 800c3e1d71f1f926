// Stand-in for the remote-development server's completion lookups for clients (com.jetbrains.rdserver.completion).
package com.jetbrains.rdserver.completion

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.ui.HeadlessUi
import com.jetbrains.rd.ide.completion.LookupWrapper
import com.jetbrains.rd.ide.model.CustomLookupModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import java.util.concurrent.atomic.AtomicInteger

interface BackendClientLookupManagerListener {
  companion object {
    private val nextLookupId = AtomicInteger()

    fun createCustomLookupModel(ownerId: ClientId, suppressDefaultCharFilters: Boolean) =
      CustomLookupModel(nextLookupId.incrementAndGet(), ownerId.value, suppressDefaultCharFilters)

    fun createLookupModelWrapper(model: CustomLookupModel, customLookup: IProperty<CustomLookupModel?>, lifetime: Lifetime): LookupWrapper {
      val wrapper = LookupWrapper { if (customLookup.value === model) customLookup.set(null) }
      lifetime.onTermination { wrapper.hide() }
      return wrapper
    }
  }
}

fun Editor.sendLookupCreateStep(lookupId: Int, session: ClientAppSession) =
  HeadlessUi.record("lookup to ${session.name}", "show lookup $lookupId in ${FileDocumentManager.getInstance().getFile(document)?.name ?: "document"}")
