// Stand-in for the IDE's notifications (com.intellij.notification): a notification keeps its actions until it
// expires; notify() sends it through the project's (or the application's) Notifications topic and prints it as
// "[notification] title: content [actions: A, B]".
package com.intellij.notification

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.HeadlessUi
import com.intellij.util.messages.Topic
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

enum class NotificationType { IDE_UPDATE, INFORMATION, WARNING, ERROR }

open class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
  constructor(groupId: String, content: String, type: NotificationType) : this(groupId, "", content, type)

  private var myIcon: Icon? = null
  private var myDisplayId: String? = null
  private val myActions = CopyOnWriteArrayList<AnAction>()
  private val whenExpired = CopyOnWriteArrayList<Runnable>()

  val icon: Icon? get() = myIcon
  val displayId: String? get() = myDisplayId
  val actions: List<AnAction> get() = myActions.toList()

  var project: Project? = null
    private set
  var clientId: ClientId? = null
    private set

  @Volatile
  var isExpired: Boolean = false
    private set

  fun setIcon(icon: Icon?): Notification {
    myIcon = icon
    return this
  }

  fun setDisplayId(displayId: String): Notification {
    myDisplayId = displayId
    return this
  }

  fun addAction(action: AnAction): Notification {
    myActions.add(action)
    return this
  }

  fun addActions(actions: Collection<AnAction>): Notification {
    myActions.addAll(actions)
    return this
  }

  fun whenExpired(runnable: Runnable): Notification {
    whenExpired.add(runnable)
    return this
  }

  fun expire() {
    if (isExpired) return
    isExpired = true
    HeadlessUi.record("notification expired", title.ifEmpty { content }, this)
    whenExpired.forEach { it.run() }
  }

  fun notify(project: Project?) = Notifications.Bus.notify(this, project)

  internal fun shownTo(project: Project?, clientId: ClientId) {
    this.project = project
    this.clientId = clientId
  }

  override fun toString(): String = "Notification($groupId: $title)"

  companion object {
    @JvmField
    val KEY: DataKey<Notification> = DataKey.create("Notification")
  }
}

abstract class NotificationAction : AnAction {
  constructor(text: String?) : super(text)
  constructor(dynamicText: () -> String) : super(dynamicText)

  final override fun actionPerformed(e: AnActionEvent) {
    actionPerformed(e, checkNotNull(e.getData(Notification.KEY)) { "No notification in the event of $this" })
  }

  abstract fun actionPerformed(e: AnActionEvent, notification: Notification)
}

interface Notifications {
  fun notify(notification: Notification)

  companion object {
    val TOPIC: Topic<Notifications> = Topic(Notifications::class.java, Topic.BroadcastDirection.NONE, true)
  }

  object Bus {
    @JvmStatic
    @JvmOverloads
    fun notify(notification: Notification, project: Project? = null) {
      val application = ApplicationManager.getApplication()
      if (application.isDispatchThread) show(notification, project) else application.invokeLater { show(notification, project) }
    }

    private fun show(notification: Notification, project: Project?) {
      if (project != null && project.isDisposed) return
      val clientId = ClientId.current
      notification.shownTo(project, clientId)
      val to = if (clientId == ClientId.localId) "" else " (to ${clientId.value})"
      val actions = notification.actions.map { it.templatePresentation.text ?: it.toString() }
      val text = listOf(notification.title, notification.content).filter { it.isNotEmpty() }.joinToString(": ") +
                 (if (actions.isEmpty()) "" else actions.joinToString(prefix = " [actions: ", postfix = "]"))
      HeadlessUi.record("notification$to", text, notification)
      (project?.messageBus ?: ApplicationManager.getApplication().messageBus).syncPublisher(TOPIC).notify(notification)
    }
  }
}
