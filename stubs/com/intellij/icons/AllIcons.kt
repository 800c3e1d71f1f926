// Stand-in for the IDE's icon set (com.intellij.icons): named, empty 16x16 icons.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class NamedIcon(private val name: String) : Icon {
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
  override fun getIconWidth(): Int = 16
  override fun getIconHeight(): Int = 16
  override fun toString(): String = name
}

object AllIcons {
  object CodeWithMe {
    @JvmField val CwmAccess: Icon = NamedIcon("CodeWithMe.CwmAccess")
    @JvmField val CwmDisableCall: Icon = NamedIcon("CodeWithMe.CwmDisableCall")
    @JvmField val CwmEnableCall: Icon = NamedIcon("CodeWithMe.CwmEnableCall")
    @JvmField val CwmKick: Icon = NamedIcon("CodeWithMe.CwmKick")
    @JvmField val CwmPermissions: Icon = NamedIcon("CodeWithMe.CwmPermissions")
    @JvmField val CwmPermissionsDenied: Icon = NamedIcon("CodeWithMe.CwmPermissionsDenied")
    @JvmField val CwmPermissionsGranted: Icon = NamedIcon("CodeWithMe.CwmPermissionsGranted")
  }

  object General {
    @JvmField val Warning: Icon = NamedIcon("General.Warning")
  }
}
