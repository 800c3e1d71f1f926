// Stand-in for the IDE's simple data context (com.intellij.openapi.actionSystem.impl).
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.project.Project

class SimpleDataContext private constructor(private val data: Map<String, Any>, private val parent: DataContext?) : DataContext {
  override fun getData(dataId: String): Any? = data[dataId] ?: parent?.getData(dataId)

  class Builder internal constructor() {
    private val data = HashMap<String, Any>()
    private var parent: DataContext? = null

    fun <T : Any> add(key: DataKey<T>, value: T?): Builder = apply { if (value != null) data[key.name] = value }

    fun setParent(parent: DataContext?): Builder = apply { this.parent = parent }

    fun build(): DataContext = SimpleDataContext(HashMap(data), parent)
  }

  companion object {
    fun getProjectContext(project: Project): DataContext = builder().add(CommonDataKeys.PROJECT, project).build()

    fun builder(): Builder = Builder()
  }
}
