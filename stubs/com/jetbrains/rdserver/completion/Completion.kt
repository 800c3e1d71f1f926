// Stand-in for the remote-development server's completion lookups for clients (com.jetbrains.rdserver.completion).
package com.jetbrains.rdserver.completion

import com.intellij.codeWithMe.*
import com.intellij.openapi.client.*
import com.intellij.openapi.editor.*
import com.intellij.openapi.fileEditor.*
import com.intellij.openapi.ui.*
import com.jetbrains.rd.ide.completion.*
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.util.lifetime.*
import com.jetbrains.rd.util.reactive.*
import java.util.concurrent.atomic.*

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
