package droom.daro.ad.adchoice

import android.graphics.Bitmap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream

// 캠페인 origin 밖으로의 탐색과 메인 프레임 요청을 막는 WebViewClient.
internal class DaroAdChoiceWebViewClient(
    private val origin: DaroAdChoiceOrigin,
    private val onRenderProcessGone: () -> Unit,
    private val onTrustedPage: (WebView) -> Unit = {}
) : WebViewClient() {
    // 캠페인 origin이 아닌 URL로의 탐색은 막는다.
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        !origin.allows(request.url)

    // 구형 오버로드에도 같은 정책을 적용한다.
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
        !origin.allows(url)

    // 캠페인 origin 밖의 메인 프레임 요청은 빈 403 응답으로 막는다.
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        if (request.isForMainFrame && !origin.allows(request.url)) {
            // An empty-body 403 stands in for the blocked main-frame page.
            WebResourceResponse(
                "text/plain",
                "utf-8",
                403,
                "Forbidden",
                emptyMap(),
                ByteArrayInputStream(ByteArray(0))
            )
        } else null

    // 신뢰된 페이지가 시작되면 콜백을 호출하고, 아니면 로드를 멈춘다.
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        // Pages outside the origin are stopped as soon as they start loading.
        if (origin.allows(url)) {
            onTrustedPage(view)
        } else view.stopLoading()
    }

    // 신뢰된 페이지의 로드가 끝나면 콜백을 다시 호출한다.
    override fun onPageFinished(view: WebView, url: String?) {
        if (origin.allows(url)) {
            // Called a second time for the same page, so the callback must tolerate repeats.
            onTrustedPage(view)
        }
    }

    // Keep the main app alive even if the WebView renderer dies.
    override fun onRenderProcessGone(
        view: WebView,
        detail: RenderProcessGoneDetail
    ): Boolean {
        // Returning true tells the system the crash was handled, so the app process is not killed.
        // This WebView must not be used again.
        onRenderProcessGone.invoke()
        return true
    }
}
