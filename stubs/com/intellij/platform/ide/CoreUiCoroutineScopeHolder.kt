// Stand-in for the IDE's application-wide UI coroutine scope holder (com.intellij.platform.ide).
package com.intellij.platform.ide

import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope

@Service(Service.Level.APP)
class CoreUiCoroutineScopeHolder(val coroutineScope: CoroutineScope)
