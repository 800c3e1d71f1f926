// Stand-in for the IDE's HTML text builder (com.intellij.openapi.util.text).
package com.intellij.openapi.util.text

class HtmlBuilder {
  private val html = StringBuilder()

  fun append(text: String): HtmlBuilder {
    text.forEach { c ->
      when (c) {
        '<' -> html.append("&lt;")
        '>' -> html.append("&gt;")
        '&' -> html.append("&amp;")
        '"' -> html.append("&quot;")
        else -> html.append(c)
      }
    }
    return this
  }

  fun br(): HtmlBuilder {
    html.append("<br/>")
    return this
  }

  fun isEmpty(): Boolean = html.isEmpty()

  override fun toString(): String = html.toString()
}
