/*
 * The app's top-level sections, each with a string resource for its label.
 */
package com.ralrero.telcoaio.android

import androidx.annotation.StringRes

enum class Section(@StringRes val label: Int) { TOOLS(R.string.tools), HISTORY(R.string.history), WEB(R.string.web_tools), ABOUT(R.string.about) }
