/*
 * Builds notifications of the CwmCommon group through one shared object.
 */
package com.intellij.cwm.plugin.common

object CommonNotifications : BaseCwmNotifications("CwmCommon")
