package droom.daro.ad.adchoice

import android.os.Handler
import android.os.Looper
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Each impression's AdChoice URL, taken from its bid's `ext` (`{"adchoice_url": "https://..."}`),
 * and the observers told when one changes.
 */
internal object DaroAdChoiceConfig {
    const val EXT_URL_KEY = "adchoice_url"

    /**
     * Keyed by impression id. This map and the observers are guarded by this object's monitor.
     */
    private val urls = mutableMapOf<String, String>()
    private val observers = mutableListOf<() -> Unit>()

    @Synchronized
    fun urlFor(impressionId: String): String? = urls[impressionId]

    /** Keeps the URL a bid's ext carries for its impression; an ext without one keeps nothing. */
    fun updateFromBidExt(impressionId: String, ext: String?) {
        val url = try {
            // Bad JSON, an ext that is not an object or a value that is not a primitive is caught
            // below and counts as no URL.
            ext?.let { Json.parseToJsonElement(it).jsonObject[EXT_URL_KEY]?.jsonPrimitive?.content }
        } catch (e: Exception) {
            null
        }
        val changed = synchronized(this) {
            // Only a real change notifies observers. Removing an absent URL or putting the same
            // URL again notifies no one.
            if (url.isNullOrBlank()) urls.remove(impressionId) != null else urls.put(impressionId, url) != url
        }
        if (!changed) return
        // Observers touch views and bids are mapped on a network thread, so they are told on the main thread.
        val notify = Runnable { synchronized(this) { observers.toList() }.forEach { it() } }
        val main = Looper.getMainLooper()
        if (Looper.myLooper() == main) notify.run() else Handler(main).post(notify)
    }

    /** Registers [onUpdate]; the returned function unregisters it. */
    @Synchronized
    fun observe(onUpdate: () -> Unit): () -> Unit {
        observers += onUpdate
        // Removes one matching entry, so a function registered twice needs both of its unregister
        // calls.
        return { synchronized(this) { observers -= onUpdate } }
    }
}
