package org.fentetix.app.ui

/** The web pages the app shows in its WebView. */
enum class WebPage { Search, Explore, Claims, Requests, Reviews, Entity }
