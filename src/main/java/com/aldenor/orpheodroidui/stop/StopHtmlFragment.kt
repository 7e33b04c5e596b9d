/*
 * Shows a stop as a title and a web page, both taken from the fragment's arguments.
 */
package com.aldenor.orpheodroidui.stop

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView

import com.aldenor.orpheodroidui.R

/**
 * The "Poi HTML" stop: shows ARG_TITLE and the page of ARG_HTML.
 */
class StopHtmlFragment : StopFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.stop_html, container, false)
        // Falls back to the stop's own title when no ARG_TITLE is given.
        view.findViewById<TextView>(R.id.stop_html_title).text = arguments?.getString("ARG_TITLE") ?: mStop?.title
        view.findViewById<WebView>(R.id.stop_html_content)
                .loadDataWithBaseURL(null, arguments?.getString("ARG_HTML") ?: "", "text/html", "UTF-8", null)
        return view
    }
}
