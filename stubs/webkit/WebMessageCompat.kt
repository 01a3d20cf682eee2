// Stand-in for androidx.webkit's WebMessageCompat (the build does not depend on androidx.webkit):
// a message posted from JavaScript; only its string data is used.
package androidx.webkit

class WebMessageCompat(val data: String?)
