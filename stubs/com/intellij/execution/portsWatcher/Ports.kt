// Stand-in for the IDE's watching of ports that processes listen on (com.intellij.execution.portsWatcher).
package com.intellij.execution.portsWatcher

data class ListeningPort(val port: Int, val pid: Long? = null)

interface ListeningPortHandler {
  fun onPortListeningStarted(port: ListeningPort)

  fun onPortListeningStopped(port: ListeningPort) {}
}
