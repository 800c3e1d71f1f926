// Stand-in for the IDE's marker of where an action runs in a split (frontend/backend) setup
// (com.intellij.openapi.actionSystem.remoting).
package com.intellij.openapi.actionSystem.remoting

interface ActionRemoteBehaviorSpecification {
  /** The action is updated and performed on the frontend (the client's side). */
  interface Frontend : ActionRemoteBehaviorSpecification
}
