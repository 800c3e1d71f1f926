// Stand-in for the IDE's permission API (com.intellij.platform.ide.core.permissions).
package com.intellij.platform.ide.core.permissions

interface Permission
