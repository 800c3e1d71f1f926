package com.intellij.cwm.plugin.common.actions

/**
 * Marks the actions that belong to the collaboration feature.
 */
interface CWMBaseAction
