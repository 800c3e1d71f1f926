// Stand-in for the IDE's container utilities (com.intellij.util.containers).
package com.intellij.util.containers

import java.util.Optional

fun <T : Any> Optional<T>.orNull(): T? = orElse(null)
