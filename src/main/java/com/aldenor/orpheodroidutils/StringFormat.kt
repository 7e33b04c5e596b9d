package com.aldenor.orpheodroidutils

import android.content.Context

object StringFormat {

    /**
     * The HTML page that shows [html] at [fontSize] with a padding of [padding] screen pixels.
     */
    fun embbedHTMLString(html: String, fontSize: Int, padding: Int, context: Context?): String {
        val cssPadding = (padding / (context?.resources?.displayMetrics?.density ?: 1f)).toInt()
        return "<html><head><meta name=\"viewport\" content=\"width=device-width\"/>" +
                "<style>body{font-size:${fontSize}px;padding:${cssPadding}px;}</style></head><body>$html</body></html>"
    }
}
