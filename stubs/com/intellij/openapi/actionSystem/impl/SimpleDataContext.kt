// Stand-in for the IDE's simple data context (com.intellij.openapi.actionSystem.impl).
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.project.Project

class SimpleDataContext private constructor(private val data: Map<String, Any>, private val parent: DataContext?) : DataContext {
  override fun getData(dataId: String): Any? = data[dataId] ?: parent?.getData(dataId)

  class Builder internal constructor() {
    private val data = LinkedHashMap<String, Any>()
    private var parent: DataContext? = null

    fun <T : Any> add(key: DataKey<T>, value: T?): Builder {
      if (value != null) data[key.name] = value
      return this
    }

    fun setParent(parent: DataContext?): Builder {
      this.parent = parent
      return this
    }

    fun build(): DataContext = SimpleDataContext(LinkedHashMap(data), parent)
  }

  companion object {
    @JvmStatic
    fun getProjectContext(project: Project): DataContext = builder().add(CommonDataKeys.PROJECT, project).build()

    @JvmStatic
    fun builder(): Builder = Builder()
  }
}
