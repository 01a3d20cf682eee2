/*
 * Maps a Retrofit response onto the DaroAdHttpResponse cases. A 200 response decodes its body into
 * DaroAdResponse, and a 204 response becomes NoFill. Any other status becomes Invalid, with a
 * trimmed body snippet when one can be read.
 */
package droom.daro.ad.repository

import droom.daro.ad.network.model.DaroAdResponse
import java.io.IOException
import kotlinx.serialization.json.Json
import okhttp3.ResponseBody
import retrofit2.Response

internal object DaroAdHttpResponseClassifier {
    fun classify(
        response: Response<ResponseBody>,
        json: Json,
    ): DaroAdHttpResponse = when (response.code()) {
        200 -> parseBody(response.body(), json)
        204 -> {
            // Both bodies are closed even though nothing is read, so that the connection is
            // released.
            response.body()?.close()
            response.errorBody()?.close()
            DaroAdHttpResponse.NoFill
        }
        else -> DaroAdHttpResponse.Invalid(response.describeFailure())
    }

    fun parseBody(body: ResponseBody?, json: Json): DaroAdHttpResponse {
        // A 200 response whose body is null counts as Invalid, not NoFill.
        if (body == null) return DaroAdHttpResponse.Invalid("empty 200 body")

        return try {
            DaroAdHttpResponse.Success(
                json.decodeFromString(
                    DaroAdResponse.serializer(),
                    body.string(),
                ),
            )
        } catch (e: IOException) {
            // This catch must come before the Exception catch, or read errors would be reported as
            // Invalid.
            DaroAdHttpResponse.NetworkFailure("body read failure: ${e::class.java.simpleName}")
        } catch (e: Exception) {
            DaroAdHttpResponse.Invalid("decode failure: ${e::class.java.simpleName}")
        }
    }

    private fun Response<ResponseBody>.describeFailure(): String {
        // The error body is tried first, then the regular body.
        val snippet = errorBody()?.readErrorSnippet()
            ?: body()?.readErrorSnippet()

        return if (snippet.isNullOrBlank()) {
            "unexpected status ${code()}"
        } else {
            "unexpected status ${code()}, body=$snippet"
        }
    }

    private fun ResponseBody.readErrorSnippet(): String = try {
        // Example: a 5,000-character error page is cut to its first 1,000 characters.
        string().take(1_000)
    } catch (e: IOException) {
        "unreadable body: ${e::class.java.simpleName}"
    } finally {
        // The finally block closes the body whether the read succeeds or fails.
        close()
    }
}
