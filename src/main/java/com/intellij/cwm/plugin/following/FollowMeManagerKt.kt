@file:JvmName("FollowMeManagerKt")

package com.intellij.cwm.plugin.following

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.IViewableMap

fun <TKey, TSrc, TDst>
  ISource<IViewableMap.Event<TKey, TSrc>>.flowInto(
    lifetime: Lifetime, target: IMutableViewableMap<TKey, TDst>, tf: (TSrc) -> TDst) {
  advise(lifetime) {
    // Ignores events while the target is being changed, so a change made inside a target handler
    // does not write back into the target.
    if (target.changing) return@advise
    when (it) {
      is IViewableMap.Event.Add -> target[it.key] = tf(it.newValue)
      is IViewableMap.Event.Update -> target[it.key] = tf(it.newValue)
      is IViewableMap.Event.Remove -> target.remove(it.key)
    }
  }
}
