/*
 * Keeps the guest informed whenever a modal window blocks the host IDE. Modality changes push or
 * pop one message on a stack. The message for the topmost modal, or null when no modal is open, is
 * written to the session's protocol model. Each message is built from the modal entity's type, its
 * title or text, and the local client's name. At startup, a modal that is already open is recorded
 * as unknown before the listener is registered.
 */
package com.intellij.cwm.plugin.ui

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.openapi.application.ModalityStateListener
import com.intellij.openapi.application.impl.LaterInvocator
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.util.ProgressWindow
import com.intellij.openapi.rd.util.launchOnUiAnyModality
import com.intellij.ui.BalloonImpl
import com.jetbrains.rd.ide.model.HostModality
import com.jetbrains.rd.ide.model.hostModalityStateModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.core.getProtocolModel
import java.awt.Dialog
import kotlin.collections.ArrayDeque

internal class BackendModalityHost(private val session: ClientProjectSession) : LifetimedService(), ModalityStateListener {
  /**
   * This sentinel matches no case in getMessageFor, so it always produces the unknown-modality
   * message.
   */
  private val UNKNOWN_MODALITY = Any()
  /**
   * Recomputed on every read. It uses the first local app session's name, or the bundle's default
   * name when there is no local session or it has no name.
   */
  private val hostName: String
    get() {
      val local = ClientSessionsManager.getAppSessions(ClientKind.LOCAL)
      val localName = local.firstOrNull()?.name
      if (localName != null) return localName
      return CodeWithMeBackendBundle.message("host.defaultName")
    }

  /**
   * Holds one message per modality entered. The last element is the message the guest was most
   * recently sent.
   */
  private val modalitiesMessagesStack: ArrayDeque<String> = ArrayDeque<String>()

  init {
    // turns out on a startup there will be already a modal dialog open
    // we just pretend it was opened in the proper state so that guest can react
    serviceLifetime.launchOnUiAnyModality {
      val modalEntities = LaterInvocator.getCurrentModalEntities()
      if (modalEntities.isNotEmpty()) {
        beforeModalityEnter(UNKNOWN_MODALITY)
      }
      // The listener is registered only after the startup check. This service is passed as the
      // listener's parent disposable.
      LaterInvocator.addModalityStateListener(this@BackendModalityHost, this@BackendModalityHost)
    }
  }

  override fun beforeModalityStateChanged(entering: Boolean, modalEntity: Any) {
    if (entering) {
      beforeModalityEnter(modalEntity)
    } else {
      beforeModalityExit()
    }
  }

  private fun beforeModalityEnter(modalEntity: Any) {
    val state = getMessageFor(modalEntity)
    modalitiesMessagesStack.addLast(state)
    fireToGuest(HostModality(state))
  }

  private fun beforeModalityExit() {
    // Using removeLastOrNull means an exit with no recorded entry leaves the stack empty instead
    // of throwing.
    modalitiesMessagesStack.removeLastOrNull()

    // only relevant if more modality windows exist
    if (LaterInvocator.getCurrentModalEntities().size > 1) {
      // If the stack is already empty, the unknown-modality message is used instead.
      val state = HostModality(modalitiesMessagesStack.lastOrNull() ?: getMessageFor(UNKNOWN_MODALITY))
      fireToGuest(state)
    }
    else {
      fireToGuest(null)
    }
  }

  private fun fireToGuest(state: HostModality?) {
    session.getProtocolModel().hostModalityStateModel.hostUnderModality.set(state)
  }

  private fun getMessageFor(modalEntity: Any): String {
    // Each known type supplies its title, or its text for a progress indicator. A null title or an
    // unmatched type falls through to the unknown message. ProgressWindow is tested before
    // ProgressIndicator so that it uses its title.
    val modalDetails: String =
      when (modalEntity) {
        is Dialog -> modalEntity.title?.let { modalTitle ->
          CodeWithMeBackendBundle.message("host.modality.type.dialog", hostName, modalTitle)
        }
        is ProgressWindow -> modalEntity.title?.let { modalTitle ->
          CodeWithMeBackendBundle.message("host.modality.type.progress", hostName, modalTitle)
        }
        is ProgressIndicator -> modalEntity.text?.let { modalText ->
          CodeWithMeBackendBundle.message("host.modality.type.progress", hostName, modalText)
        }
        is BalloonImpl -> modalEntity.title?.let { modalTitle ->
          CodeWithMeBackendBundle.message("host.modality.type.balloon", hostName, modalTitle)
        }
        else -> null
      } ?: CodeWithMeBackendBundle.message("host.modality.type.unknown", hostName)

    // The type-specific detail is wrapped once more in the shared host modality template.
    return CodeWithMeBackendBundle.message("host.modality.message", modalDetails)
  }
}
