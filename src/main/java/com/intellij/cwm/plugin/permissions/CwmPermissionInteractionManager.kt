/*
 * Runs the permission interaction for one client's project session: it tells the guest when an
 * action was refused, offers an ask-for-access placeholder, and carries a guest's access request
 * through host approval. A guest request arrives through ProtocolListener and goes to
 * showPermissionChangeRequest. That method notifies the guest, then shows the host a notification
 * with approve and decline actions and a three-minute timeout, all bound to one request lifetime.
 * Approval applies the new model through CwmSharedPermissionManager while suppressNotifications is
 * set. The resulting change event reaches notifyPermissionsChanged through MyPermissionListener,
 * which records statistics and skips the generic guest notification while that flag is set.
 */
package com.intellij.cwm.plugin.permissions

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.permissions.AccessLevelImpl
import com.intellij.cwm.plugin.common.permissions.getAccessLevel
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.icons.AllIcons
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.ide.core.permissions.Permission
import com.intellij.platform.split.statistics.CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger
import com.intellij.platform.split.statistics.PermissionStatisticsData.PermissionsRequestResult
import com.intellij.util.concurrency.EdtExecutorService
import com.jetbrains.codeWithMe.model.NotPermittedNotification
import com.jetbrains.codeWithMe.model.PermissionsLevelModel
import com.jetbrains.codeWithMe.model.UserPermissionModel
import com.jetbrains.codeWithMe.model.getUserPermissionModel
import com.jetbrains.ide.model.uiautomation.BeEmptyText
import com.jetbrains.ide.model.uiautomation.BeUserAction
import com.jetbrains.rd.actions.AccessRequirements
import com.jetbrains.rd.ide.model.RichStringModel
import com.jetbrains.rd.ide.model.RichTextModel
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsRequestLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.toModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.ui.bedsl.extensions.UpdateFlag
import com.jetbrains.rd.ui.bedsl.extensions.execute
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.permissions.ClientPermissionListener
import com.jetbrains.rdserver.permissions.PermissionInteractionManager
import com.jetbrains.rdserver.permissions.PermissionModel
import com.jetbrains.rdserver.ui.notification.notifyClient
import java.util.concurrent.TimeUnit

class CwmPermissionInteractionManager(val session: ClientProjectSession) : LifetimedService(),
                                                                           PermissionInteractionManager {
  companion object {
    private val LOG = logger<CwmPermissionInteractionManager>()
  }

  /**
   * Each next() call ends the previous request's lifetime, which expires its notifications and
   * cancels its timeout, so at most one request per session stays open.
   */
  private val requestLifetime = SequentialLifetimes(serviceLifetime)
  /**
   * Set only while a host approval is being applied, so that notifyPermissionsChanged does not
   * send a generic change notice on top of the approval notice.
   */
  private val suppressNotifications = UpdateFlag()

  /**
   * Only permission lists that resolve to an AccessLevelImpl are forwarded to the client as a
   * NotPermittedNotification; any other level is only logged.
   */
  override fun notifyNotPermitted(text: String?, permissions: List<Permission>) {
    LOG.warn("$text requires $permissions so it won't be executed")

    when (val level = permissions.getAccessLevel()) {
      is AccessLevelImpl -> {
        val permissionsModel = session.appSession.getProtocol().getUserPermissionModel()
        permissionsModel.notifyNotPermitted.fire(NotPermittedNotification(session.project.getRdProjectId(),
                                                                          text,
                                                                          level.level.toModel()))
      }
      else -> {
      }
    }
  }

  /**
   * Owner requirements are logged but never forwarded, since no requestable level could satisfy
   * them.
   */
  override fun notifyNotPermitted(text: String?, requiredAccessLevel: AccessRequirements) {
    LOG.warn("$text requires $requiredAccessLevel so it won't be executed")

    if (requiredAccessLevel == AccessRequirements.Owner) {
      return
    }

    // A requirement equal to file-level FullAccess is reported as needing EDIT_FILES, and every
    // other non-owner requirement is reported as FULL_ACCESS.
    val level = if (requiredAccessLevel == AccessRequirements.of(FileAccessLevel.FullAccess))
      PermissionsLevelModel.EDIT_FILES
    else
      PermissionsLevelModel.FULL_ACCESS
    val permissionsModel = session.appSession.getProtocol().getUserPermissionModel()
    permissionsModel.notifyNotPermitted.fire(NotPermittedNotification(session.project.getRdProjectId(), text, level))
  }

  /**
   * The click subscription lives for the whole service lifetime, so each call adds another action
   * that, when clicked, starts a FULL_ACCESS request.
   */
  override fun getDisabledToolwindowAccessPlaceholder(): BeEmptyText {
    val action = BeUserAction()
    action.click.advise(serviceLifetime) {
      showPermissionChangeRequest(PermissionModel.FULL_ACCESS)
    }
    return BeEmptyText(RichTextModel(listOf(RichStringModel(CodeWithMeBackendBundle.message("toolwindow.message.access.denied.label")))),
                       RichTextModel(listOf(RichStringModel(CodeWithMeBackendBundle.message("action.ask.full.access.title")))),
                       null,
                       listOf(action))
  }

  /**
   * Statistics need the join link's session id, so without one the result is only logged as a
   * warning and dropped.
   */
  fun reportPermissionsRequestFinished(requestedLevel: PermissionsRequestLevel, result: PermissionsRequestResult) {
    val sessionId = BackendJoinLinkManager.getInstance(session.project).joinLinkData?.sessionId
    if (sessionId == null) {
      LOG.warn("sessionId is null on reportPermissionsRequestFinished")
      return
    }

    CodeWithMeLifecycleLogger.onPermissionsRequestFinished(
      sessionId,
      session.clientId,
      requestedLevel.toFusValue(),
      result,
    )
  }

  /**
   * Advancing requestLifetime first cancels any earlier pending request for this session before
   * the new one is built.
   */
  override fun showPermissionChangeRequest(requestedPermissions: PermissionModel) {
    val lifetime = requestLifetime.next()

    // Only EDIT_FILES and FULL_ACCESS can be requested; each case supplies the statistics level
    // plus the guest title, host title, host content and approve-button label.
    val (level, clientNotificationTitle, hostNotificationTitle, hostNotificationContent, hostApproveActionTitle) = when (requestedPermissions) {
      PermissionModel.EDIT_FILES -> {
        Quintuple(PermissionsRequestLevel.EDIT_FILES,
                  CodeWithMeBackendBundle.message("ask.edit.files.notification.title"),
                  CodeWithMeBackendBundle.message("grant.edit.files.notification.title", session.name),
                  CodeWithMeBackendBundle.message("grant.edit.files.notification.content"),
                  CodeWithMeBackendBundle.message("action.edit.files.allow.title"))
      }
      PermissionModel.FULL_ACCESS -> {
        Quintuple(PermissionsRequestLevel.FULL_ACCESS,
                  CodeWithMeBackendBundle.message("ask.full.access.notification.title"),
                  CodeWithMeBackendBundle.message("grant.full.access.notification.title", session.name),
                  CodeWithMeBackendBundle.message("grant.full.access.notification.content"),
                  CodeWithMeBackendBundle.message("action.full.access.allow.title"))
      }
      else -> {
        // The earlier request was already ended by next() above, so an unsupported model still
        // cancels a pending request.
        LOG.warn("Can't request $requestedPermissions permissions")
        return
      }
    }

    // Tells the requesting guest that the request was sent; it is expired when the request
    // lifetime ends.
    val clientNotification = Notification("RDCT PermissionManager",
                                          clientNotificationTitle,
                                          CodeWithMeBackendBundle.message("ask.notification.content"),
                                          NotificationType.INFORMATION)
    clientNotification.setIcon(AllIcons.CodeWithMe.CwmPermissions)
    notifyClient(clientNotification, session)

    // the host-side request is shown under the local client
    ClientId.withExplicitClientId(ClientId.localId) {
      val notification = Notification("RDCT PermissionManager",
                                      hostNotificationTitle,
                                      hostNotificationContent,
                                      NotificationType.INFORMATION)
      notification.setIcon(AllIcons.CodeWithMe.CwmAccess)

      notification.addAction(object : AnAction(hostApproveActionTitle) {
        override fun actionPerformed(e: AnActionEvent) {
          // Applied with notifications suppressed so the guest gets the approval notice below
          // instead of the generic permission-changed one.
          withSuppressedNotifications {
            CwmSharedPermissionManager.getInstance(session.project).applyClientPermissionModel(session, requestedPermissions)
          }

          val approvedNotification = Notification("RDCT PermissionManager",
                                                  clientNotificationTitle,
                                                  CodeWithMeBackendBundle.message("ask.notification.approved.content"),
                                                  NotificationType.INFORMATION)
          approvedNotification.setIcon(AllIcons.CodeWithMe.CwmPermissionsGranted)
          notifyClient(approvedNotification, session)

          // Terminating expires the host and guest notifications and cancels the timeout, so the
          // timer cannot also report Ignored.
          lifetime.terminate()
          reportPermissionsRequestFinished(level, PermissionsRequestResult.Approved)
        }
      })
      // Shared by the decline button and the timeout; the caller reports the outcome, so each path
      // records its own result (Declined or Ignored).
      val declineAction = {
        val declinedNotification = Notification("RDCT PermissionManager",
                                                clientNotificationTitle,
                                                CodeWithMeBackendBundle.message("ask.notification.declined.content"),
                                                NotificationType.INFORMATION)
        declinedNotification.setIcon(AllIcons.CodeWithMe.CwmPermissionsDenied)
        notifyClient(declinedNotification, session)

        lifetime.terminate()
      }
      notification.addAction(object : AnAction(CodeWithMeBackendBundle.message("action.decline.title")) {
        override fun actionPerformed(e: AnActionEvent) {
          declineAction()
          reportPermissionsRequestFinished(level, PermissionsRequestResult.Declined)
        }
      })

      // After three minutes, a host notification that has not expired counts as declined and is
      // reported as Ignored.
      val expireOnTimeout = EdtExecutorService.getScheduledExecutorInstance().schedule(Runnable {
        // An approve or decline ends the lifetime, which expires this notification, so the check
        // stops a second outcome after the host acted.
        if (!notification.isExpired) {
          declineAction()
          reportPermissionsRequestFinished(level, PermissionsRequestResult.Ignored)
        }
      }, 3L, TimeUnit.MINUTES)

      // Cleanup for every way the request ends: approve, decline, timeout, or a newer request
      // replacing this one.
      lifetime.onTermination {
        notification.expire()
        clientNotification.expire()
        expireOnTimeout.cancel(false)
      }

      // Runs inside the local-client scope, so the approve and decline actions appear on the host
      // side.
      notification.notify(session.project)
    }
  }

  /**
   * The flag is set only for the duration of block, and notifyPermissionsChanged reads it through
   * happening.
   */
  internal fun withSuppressedNotifications(block: () -> Unit) = suppressNotifications.execute { block() }

  /**
   * Private holder used only to destructure the five per-level values in
   * showPermissionChangeRequest.
   */
  private data class Quintuple<out A, out B, out C, out D, out E>(
    val first: A,
    val second: B,
    val third: C,
    val fourth: D,
    val fifth: E
  )

  /**
   * Records a statistics event for a real change and, unless a host approval is being applied,
   * sends the guest a notice of the new level.
   */
  fun notifyPermissionsChanged(old: PermissionModel, model: PermissionModel) {
    /**
     * Compared with the model's own equal, so an event that does not change permissions produces
     * no statistics and no notice.
     */
    if (old.equal(model)) return

    val sessionId = BackendJoinLinkManager.getInstance(session.project).joinLinkData?.sessionId
    if (sessionId == null) {
      // Only statistics are skipped here; the guest notification below is still sent.
      LOG.warn("sesessionId is null during notifyPermissionsChanged")
    }
    else {
      CodeWithMeLifecycleLogger.onPermissionsChanged(
        sessionId,
        session.clientId,
        old.toStatisticsData(),
        model.toStatisticsData()
      )
    }

    /**
     * The bundle messages pick their text by index, for example EDIT_FILES gives 1 and any model
     * matching none of the three presets gives 3.
     */
    if (!suppressNotifications.happening) {
      // choice index of the new permission level for the bundle messages
      val mode = if (model.equal(PermissionModel.READONLY)) 0
      else if (model.equal(PermissionModel.EDIT_FILES)) 1
      else if (model.equal(PermissionModel.FULL_ACCESS)) 2
      else 3

      val notification = Notification("RDCT PermissionManager",
                                      CodeWithMeBackendBundle.message("notification.permission.changed.title", mode),
                                      CodeWithMeBackendBundle.message("notification.permission.changed.content", mode),
                                      NotificationType.INFORMATION)
      notification.setIcon(AllIcons.CodeWithMe.CwmPermissions)
      notifyClient(notification, session)
    }
  }


  /**
   * Fans an application-level permission change out to every project session of that client;
   * sessions whose manager is not this class are skipped by the safe cast.
   */
  class MyPermissionListener : ClientPermissionListener {
    override fun permissionsChanged(session: ClientAppSession, old: PermissionModel, model: PermissionModel) {
      for (projectSession in session.projectSessions) {
        PermissionInteractionManager.getInstance(projectSession)
          .let { it as? CwmPermissionInteractionManager }
          ?.notifyPermissionsChanged(old, model)
      }
    }
  }

  class ProtocolListener : RootExtListener<UserPermissionModel> {
    /**
     * Installs the handler for guest requests on the protocol model, which turns the protocol
     * level into a PermissionModel before starting the request flow.
     */
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: UserPermissionModel) {
      model.requestPermissionsChange.set { level ->
        val requestedPermissions = when (level) {
          PermissionsLevelModel.FULL_ACCESS -> PermissionModel.FULL_ACCESS
          PermissionsLevelModel.EDIT_FILES -> PermissionModel.EDIT_FILES
        }
        PermissionInteractionManager.showPermissionChangeRequest(session, requestedPermissions)
      }
    }
  }
}
