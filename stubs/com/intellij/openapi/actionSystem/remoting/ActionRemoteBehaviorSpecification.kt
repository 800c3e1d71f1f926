// Stand-in for the IDE's marker of where an action runs in a split (frontend/backend) setup
// (com.intellij.openapi.actionSystem.remoting).
package com.intellij.openapi.actionSystem.remoting

interface ActionRemoteBehaviorSpecification {
  interface Frontend : ActionRemoteBehaviorSpecification
}
