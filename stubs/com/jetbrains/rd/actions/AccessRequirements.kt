// Stand-in for the remote-development action access requirements (com.jetbrains.rd.actions).
package com.jetbrains.rd.actions

sealed class AccessRequirements {
  data object Owner : AccessRequirements()

  data class Levels(val levels: Set<Enum<*>>) : AccessRequirements()

  companion object {
    fun of(vararg levels: Enum<*>): AccessRequirements = Levels(levels.toSet())
  }
}
