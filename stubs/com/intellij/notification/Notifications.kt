// Stand-in for the IDE's notifications (com.intellij.notification): a notification keeps its actions until it
// expires; notify() shows it in the project (or the application) and prints it as
// "[notification] title: content [actions: A, B]".
package com.intellij.notification

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.HeadlessUi
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

enum class NotificationType { INFORMATION, WARNING, ERROR }

open class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
  private val myActions = CopyOnWriteArrayList<AnAction>()
  private val whenExpired = CopyOnWriteArrayList<Runnable>()

  val actions: List<AnAction> get() = myActions.toList()

  var project: Project? = null
    internal set
  var clientId: ClientId? = null
    internal set

  @Volatile
  var isExpired: Boolean = false
    private set

  /**
   * The icon and the display id are dropped here, while the platform's notification keeps both for
   * getIcon and getDisplayId.
   */
  fun setIcon(icon: Icon?): Notification = this

  fun setDisplayId(displayId: String): Notification = this

  fun addAction(action: AnAction): Notification = apply { myActions.add(action) }

  fun whenExpired(runnable: Runnable): Notification = apply { whenExpired.add(runnable) }

  fun expire() {
    if (isExpired) return
    isExpired = true
    HeadlessUi.record("notification expired", title.ifEmpty { content }, this)
    whenExpired.forEach { it.run() }
  }

  fun notify(project: Project?) = Notifications.Bus.notify(this, project)

  companion object {
    @JvmField
    val KEY: DataKey<Notification> = DataKey.create("Notification")
  }
}

abstract class NotificationAction : AnAction {
  constructor(text: String?) : super(text)
  constructor(dynamicText: () -> String) : super(dynamicText)

  final override fun actionPerformed(e: AnActionEvent) = actionPerformed(e, e.getData(Notification.KEY)!!)

  abstract fun actionPerformed(e: AnActionEvent, notification: Notification)
}

interface Notifications {
  object Bus {
    @JvmStatic
    @JvmOverloads
    fun notify(notification: Notification, project: Project? = null) {
      val application = ApplicationManager.getApplication()
      if (application.isDispatchThread) show(notification, project) else application.invokeLater { show(notification, project) }
    }

    /**
     * Nothing is sent to notification listeners on the message bus here; the notification is only
     * recorded, unlike the platform, which publishes it to its listeners.
     */
    private fun show(notification: Notification, project: Project?) {
      if (project != null && project.isDisposed) return
      val clientId = ClientId.current
      notification.project = project
      notification.clientId = clientId
      val to = if (clientId == ClientId.localId) "" else " (to ${clientId.value})"
      val actions = notification.actions.map { it.templatePresentation.text ?: it.toString() }
      val text = listOf(notification.title, notification.content).filter { it.isNotEmpty() }.joinToString(": ") +
                 (if (actions.isEmpty()) "" else actions.joinToString(prefix = " [actions: ", postfix = "]"))
      HeadlessUi.record("notification$to", text, notification)
    }
  }
}
