// Stand-in for androidx.webkit's ScriptHandler (absent from the served androidx.webkit 1.4.0): the
// handle addDocumentStartJavaScript returns; remove() unregisters the script.
package androidx.webkit

interface ScriptHandler {
    fun remove()
}
