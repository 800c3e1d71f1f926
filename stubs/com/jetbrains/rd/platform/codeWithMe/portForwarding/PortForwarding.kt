// Stand-in for the remote-development platform's port forwarding (com.jetbrains.rd.platform.codeWithMe.portForwarding):
// keeps the forwarded ports and tells GlobalPortListener subscribers of every open project.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.ProjectManager
import com.intellij.util.messages.Topic
import java.util.concurrent.CopyOnWriteArrayList

enum class PortType { TCP, UDP }

data class ForwardedPort(val targetPortNumber: Int, val portType: PortType, val labels: Set<String>)

interface GlobalPortListener {
  fun portAdded(port: ForwardedPort) {}
  fun portRemoved(port: ForwardedPort) {}

  companion object {
    @Topic.ProjectLevel
    val TOPIC = Topic(GlobalPortListener::class.java, Topic.BroadcastDirection.NONE, true)
  }
}

@Service(Service.Level.APP)
class GlobalPortForwardingManager {
  private val forwarded = CopyOnWriteArrayList<ForwardedPort>()

  val ports get() = forwarded.toList()

  /**
   * Only records the port and prints it, unlike the platform, which forwards it to guests.
   */
  fun forwardPort(port: Int, portType: PortType, labels: Set<String>): ForwardedPort {
    forwarded.firstOrNull { it.targetPortNumber == port && it.portType == portType }?.let { return it }
    val forwardedPort = ForwardedPort(port, portType, labels)
    forwarded.add(forwardedPort)
    println("[ports] forwarded $portType $port ${labels.joinToString(prefix = "[", postfix = "]")}")
    publish { it.portAdded(forwardedPort) }
    return forwardedPort
  }

  fun removePort(port: ForwardedPort) {
    if (!forwarded.remove(port)) return
    println("[ports] removed ${port.portType} ${port.targetPortNumber}")
    publish { it.portRemoved(port) }
  }

  private fun publish(event: (GlobalPortListener) -> Unit) =
    ProjectManager.getInstance().openProjects.forEach { event(it.messageBus.syncPublisher(GlobalPortListener.TOPIC)) }

  companion object {
    fun getInstance(): GlobalPortForwardingManager = service()
  }
}
