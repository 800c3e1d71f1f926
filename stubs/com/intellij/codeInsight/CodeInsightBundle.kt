// Stand-in for the IDE's code insight message bundle (com.intellij.codeInsight).
package com.intellij.codeInsight

import java.text.MessageFormat

object CodeInsightBundle {
  /**
   * Only two keys have texts, unlike the real bundle's many.
   */
  private val texts = mapOf(
    "no.documentation.found" to "No documentation found.",
    "javadoc.info.title" to "Documentation for {0}",
  )

  @JvmStatic
  fun message(key: String, vararg params: Any?): String {
    val text = texts[key] ?: return "!$key!"
    return if (params.isEmpty()) text else MessageFormat.format(text, *params)
  }
}
