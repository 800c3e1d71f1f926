// Stand-in for the IDE's icon set (com.intellij.icons): named, empty 16x16 icons.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class NamedIcon(private val name: String) : Icon {
  /**
   * Paints nothing, so every icon here is blank, while the platform's icons draw their images.
   */
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
  override fun getIconWidth(): Int = 16
  override fun getIconHeight(): Int = 16
  override fun toString(): String = name
}

object AllIcons {
  object CodeWithMe {
    val CwmAccess = NamedIcon("CodeWithMe.CwmAccess")
    val CwmDisableCall = NamedIcon("CodeWithMe.CwmDisableCall")
    val CwmEnableCall = NamedIcon("CodeWithMe.CwmEnableCall")
    val CwmKick = NamedIcon("CodeWithMe.CwmKick")
    val CwmPermissions = NamedIcon("CodeWithMe.CwmPermissions")
    val CwmPermissionsDenied = NamedIcon("CodeWithMe.CwmPermissionsDenied")
    val CwmPermissionsGranted = NamedIcon("CodeWithMe.CwmPermissionsGranted")
  }

  object General {
    val Warning = NamedIcon("General.Warning")
  }
}
