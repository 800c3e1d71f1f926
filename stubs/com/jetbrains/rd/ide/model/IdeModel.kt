// Stand-in for the protocol models a guest's IDE and the host share (com.jetbrains.rd.ide.model).
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rd.util.reactive.ViewableMap
import java.util.WeakHashMap

// One model of each class per parent (protocol, solution model, text control), made on first use.
object ProtocolExtensions {
  private val byParent = WeakHashMap<Any, MutableMap<Class<*>, Any>>()

  fun <T : Any> getOrCreate(parent: Any, clazz: Class<T>, create: () -> T = { clazz.getDeclaredConstructor().newInstance() }): T =
    synchronized(byParent) { clazz.cast(byParent.getOrPut(parent) { HashMap() }.getOrPut(clazz, create)) }

  inline fun <reified T : Any> getOrCreate(parent: Any): T = getOrCreate(parent, T::class.java)

  fun of(parent: Any): List<Any> = synchronized(byParent) { byParent[parent]?.values?.toList().orEmpty() }
}

class SolutionModel {
  val readonlyMode = Property<ReadonlyModeReasons?>(null)
  val leadsPopupModel = Property<BeAbstractPopup?>(null)
}

enum class ReadonlyModeReasons { TooManyUser }

data class RdProjectId(val value: String)

class RdCall<TReq, TRes> {
  private var handler: ((Lifetime, TReq) -> RdTask<TRes>)? = null

  fun set(handler: (Lifetime, TReq) -> RdTask<TRes>) {
    this.handler = handler
  }

  fun set(handler: (TReq) -> TRes) = set { _, request -> RdTask<TRes>().also { it.set(handler(request)) } }

  fun start(lifetime: Lifetime, request: TReq) = handler!!(lifetime, request)
}

data class HostModality(val message: String)

class HostModalityStateModel {
  val hostUnderModality = Property<HostModality?>(null)
}

val SolutionModel.hostModalityStateModel: HostModalityStateModel get() = ProtocolExtensions.getOrCreate(this)

data class RichStringModel(val text: String, val attributes: Map<String, String>? = null)

data class RichTextModel(val parts: List<RichStringModel>)

data class RichAttributedStringModel(val attributes: Map<String, String>?, val text: String)

data class RichAttributedTextModel(val parts: List<RichAttributedStringModel>)

data class RdDocumentId(val value: String)

data class TextControlId(val documentId: RdDocumentId, val editorId: String)

class TextControlModel

class DocumentModel {
  val textControls = ViewableMap<TextControlId, TextControlModel>()
}

class CwmActiveClientsModel {
  val activeClients = ViewableMap<String, RdDocumentId>()
}

val SolutionModel.cwmActiveClientsModel: CwmActiveClientsModel get() = ProtocolExtensions.getOrCreate(this)

data class CompletionItem(val shortText: String?)

class CompletionSessionModel {
  val currentSelectedItem = OptProperty<CompletionItem>()
}

data class CompletionSessionInfo(val session: CompletionSessionModel?)

class CompletionModel {
  val completionSession = Property<CompletionSessionInfo?>(null)
}

val TextControlModel.completionModel: CompletionModel get() = ProtocolExtensions.getOrCreate(this)

class CustomLookupModel(val id: Int, val ownerClientId: String, val suppressDefaultCharFilters: Boolean) {
  val items = ViewableList<CompletionItem>()
  val selectedIndex = Property<Int?>(null)
}

class LookupModel {
  val customLookup = Property<CustomLookupModel?>(null)
}

val TextControlModel.lookupModel: LookupModel? get() = ProtocolExtensions.getOrCreate<LookupModel>(this)

data class QuickDocElementInfo(
  val text: RichAttributedTextModel, val definition: RichAttributedTextModel?, val location: String?, val externalUrl: String?,
  val elementName: String?, val links: List<String>?,
)

data class QuickDocNavigationArgs(val url: String?)

class QuickDocSession(val info: QuickDocElementInfo, val textControlId: TextControlId) {
  val fetchQuickDocAgain = RdCall<Unit, QuickDocElementInfo>()
  val fetchInfoByLink = RdCall<String, QuickDocElementInfo>()
  val navigate = Signal<QuickDocNavigationArgs>()
}

class QuickDocHostModel {
  val quickDocSessions = ViewableMap<Int, QuickDocSession>()
}

val SolutionModel.quickDocHostModel: QuickDocHostModel get() = ProtocolExtensions.getOrCreate(this)

class BeAbstractPopup(title: String? = null) {
  val title = Property<String?>(title)
  val items = ViewableList<String>()
  val selectedIndex = Property<Int?>(null)

  fun deepClone() = BeAbstractPopup(title.value).also {
    it.items.addAll(items)
    it.selectedIndex.set(selectedIndex.value)
  }

  fun synchronizeWith(lifetime: Lifetime, other: BeAbstractPopup) {
    var copying = false
    fun copy(from: BeAbstractPopup, to: BeAbstractPopup) {
      if (copying) return
      copying = true
      to.title.set(from.title.value)
      if (to.items != from.items) {
        to.items.clear()
        to.items.addAll(from.items)
      }
      to.selectedIndex.set(from.selectedIndex.value)
      copying = false
    }
    copy(this, other)
    for ((from, to) in listOf(this to other, other to this)) {
      for (source in listOf(from.title.change, from.items.change, from.selectedIndex.change)) source.advise(lifetime) { copy(from, to) }
    }
  }
}

class SettingsModel {
  val language = OptProperty<String>()
  val region = OptProperty<String>()
}

val IProtocol.settingsModel: SettingsModel get() = ProtocolExtensions.getOrCreate(this)
