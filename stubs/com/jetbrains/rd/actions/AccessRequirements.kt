// Stand-in for the remote-development action access requirements (com.jetbrains.rd.actions).
package com.jetbrains.rd.actions

sealed class AccessRequirements {
  object Owner : AccessRequirements() {
    override fun toString() = "Owner"
  }

  data class Levels(val levels: Set<Enum<*>>) : AccessRequirements()

  companion object {
    fun of(vararg levels: Enum<*>): AccessRequirements = Levels(levels.toSet())
  }
}
