// Stand-in for the IDE's URL utilities (com.intellij.util.io).
package com.intellij.util.io

import java.net.URLEncoder

object URLUtil {
  fun encodeURIComponent(s: String): String =
    URLEncoder.encode(s, Charsets.UTF_8)
      .replace("+", "%20")
      .replace("%21", "!")
      .replace("%27", "'")
      .replace("%28", "(")
      .replace("%29", ")")
      .replace("%7E", "~")
}
