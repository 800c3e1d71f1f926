// Stand-in for the protocol models a guest's IDE and the host share (com.jetbrains.rd.ide.model).
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IMutableViewableList
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rd.util.reactive.ViewableMap
import java.util.WeakHashMap

object ProtocolExtensions {
  private val byParent = WeakHashMap<Any, MutableMap<Class<*>, Any>>()

  fun <T : Any> getOrCreate(parent: Any, clazz: Class<T>, create: () -> T): T = synchronized(byParent) {
    val extensions = byParent.getOrPut(parent) { HashMap() }
    clazz.cast(extensions.getOrPut(clazz) { create() })
  }

  fun <T : Any> getOrCreate(parent: Any, clazz: Class<T>): T =
    getOrCreate(parent, clazz) { clazz.getDeclaredConstructor().newInstance() }
}

class SolutionModel {
  val readonlyMode: IProperty<ReadonlyModeReasons?> = Property(null)
  val leadsPopupModel: IProperty<BeAbstractPopup?> = Property(null)
}

enum class ReadonlyModeReasons { TooManyUser }

data class RdProjectId(val value: String)

class RdCall<TReq, TRes> {
  private var handler: ((Lifetime, TReq) -> RdTask<TRes>)? = null

  fun set(handler: (Lifetime, TReq) -> RdTask<TRes>) {
    this.handler = handler
  }

  fun set(handler: (TReq) -> TRes) {
    this.handler = { _, request -> RdTask<TRes>().also { it.set(handler(request)) } }
  }

  fun start(lifetime: Lifetime, request: TReq): RdTask<TRes> =
    (handler ?: error("No handler is set for this call"))(lifetime, request)
}

data class HostModality(val message: String)

class HostModalityStateModel {
  val hostUnderModality: IProperty<HostModality?> = Property(null)
}

val SolutionModel.hostModalityStateModel: HostModalityStateModel
  get() = ProtocolExtensions.getOrCreate(this, HostModalityStateModel::class.java)

data class RichStringModel(val text: String, val attributes: Map<String, String>? = null)

data class RichTextModel(val parts: List<RichStringModel>)

data class RichAttributedStringModel(val attributes: Map<String, String>?, val text: String)

data class RichAttributedTextModel(val parts: List<RichAttributedStringModel>)

data class RdDocumentId(val value: String)

data class TextControlId(val documentId: RdDocumentId, val editorId: String)

class TextControlModel

class DocumentModel {
  val textControls: IMutableViewableMap<TextControlId, TextControlModel> = ViewableMap()
}

class CwmActiveClientsModel {
  val activeClients: IMutableViewableMap<String, RdDocumentId> = ViewableMap()
}

val SolutionModel.cwmActiveClientsModel: CwmActiveClientsModel
  get() = ProtocolExtensions.getOrCreate(this, CwmActiveClientsModel::class.java)

data class CompletionItem(val shortText: String?)

class CompletionSessionModel {
  val currentSelectedItem: IOptProperty<CompletionItem> = OptProperty()
}

data class CompletionSessionInfo(val session: CompletionSessionModel?)

class CompletionModel {
  val completionSession: IProperty<CompletionSessionInfo?> = Property(null)
}

val TextControlModel.completionModel: CompletionModel
  get() = ProtocolExtensions.getOrCreate(this, CompletionModel::class.java)

class CustomLookupModel(val id: Int, val ownerClientId: String, val suppressDefaultCharFilters: Boolean) {
  val items: IMutableViewableList<CompletionItem> = ViewableList()
  val selectedIndex: IProperty<Int?> = Property(null)
}

class LookupModel {
  val customLookup: IProperty<CustomLookupModel?> = Property(null)
}

val TextControlModel.lookupModel: LookupModel?
  get() = ProtocolExtensions.getOrCreate(this, LookupModel::class.java)

data class QuickDocElementInfo(
  val text: RichAttributedTextModel,
  val definition: RichAttributedTextModel?,
  val location: String?,
  val externalUrl: String?,
  val elementName: String?,
  val links: List<String>?,
)

data class QuickDocNavigationArgs(val url: String?)

class QuickDocSession(val info: QuickDocElementInfo, val textControlId: TextControlId) {
  val fetchQuickDocAgain: RdCall<Unit, QuickDocElementInfo> = RdCall()
  val fetchInfoByLink: RdCall<String, QuickDocElementInfo> = RdCall()
  val navigate: ISignal<QuickDocNavigationArgs> = Signal()
}

class QuickDocHostModel {
  val quickDocSessions: IMutableViewableMap<Int, QuickDocSession> = ViewableMap()
}

val SolutionModel.quickDocHostModel: QuickDocHostModel
  get() = ProtocolExtensions.getOrCreate(this, QuickDocHostModel::class.java)

open class BeAbstractPopup(title: String? = null) {
  val title: IProperty<String?> = Property(title)
  val items: IMutableViewableList<String> = ViewableList()
  val selectedIndex: IProperty<Int?> = Property(null)

  open fun deepClone(): BeAbstractPopup {
    val copy = BeAbstractPopup(title.value)
    copy.items.addAll(items)
    copy.selectedIndex.set(selectedIndex.value)
    return copy
  }

  fun synchronizeWith(lifetime: Lifetime, other: BeAbstractPopup) {
    var copying = false
    fun copy(from: BeAbstractPopup, to: BeAbstractPopup) {
      if (copying) return
      copying = true
      try {
        if (to.title.value != from.title.value) to.title.set(from.title.value)
        if (to.items.toList() != from.items.toList()) {
          to.items.clear()
          to.items.addAll(from.items)
        }
        if (to.selectedIndex.value != from.selectedIndex.value) to.selectedIndex.set(from.selectedIndex.value)
      }
      finally {
        copying = false
      }
    }
    copy(this, other)
    title.advise(lifetime) { copy(this, other) }
    items.change.advise(lifetime) { copy(this, other) }
    selectedIndex.advise(lifetime) { copy(this, other) }
    other.title.advise(lifetime) { copy(other, this) }
    other.items.change.advise(lifetime) { copy(other, this) }
    other.selectedIndex.advise(lifetime) { copy(other, this) }
  }
}

class SettingsModel {
  val language: IOptProperty<String> = OptProperty()
  val region: IOptProperty<String> = OptProperty()
}

val IProtocol.settingsModel: SettingsModel
  get() = ProtocolExtensions.getOrCreate(this, SettingsModel::class.java)
