// Stand-in for androidx.webkit's JavaScriptReplyProxy (the build does not depend on
// androidx.webkit): only used as a parameter type of WebMessageListener.onPostMessage, so it has
// no members here.
package androidx.webkit

abstract class JavaScriptReplyProxy
