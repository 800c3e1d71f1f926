package com.intellij.cwm.plugin.common.connection

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.jetbrains.codeWithMe.model.CWMSessionStatus
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property

/**
 * The licence state of the current session: the session manager sets the values, the monitors read them.
 */
@Service(Service.Level.APP)
class CwmConnectionStatusService {
  companion object {
    fun getInstance(): CwmConnectionStatusService = service()

    /**
     * With 5, a free session warns once 5 minutes (300000 ms) or fewer are left.
     */
    private const val DEFAULT_MINUTES_BEFORE_WARNING = 5L
  }

  /** Null while no session is running. */
  val sessionStatus: IProperty<CWMSessionStatus?> = Property(null)

  /** Time left of a free session; null when the session is not limited in time. */
  val freeSessionRemainingTimeMs: IProperty<Long?> = Property(null)

  /** A free session warns once this many minutes or fewer are left. */
  var freeSessionMinutesBeforeWarning: Long = DEFAULT_MINUTES_BEFORE_WARNING
}
