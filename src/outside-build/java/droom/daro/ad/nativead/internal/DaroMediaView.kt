/*
 * Hosts a single WebView that plays a native ad's VAST video. loadVastAd records the media and
 * launches VastLoadCoroutine on the IO dispatcher with the media's data. createVastPlayerHtml
 * builds the player page: it embeds the VAST text, picks a MediaFile URL in JavaScript, and
 * reports playback events through the "daroMedia" JavaScript interface. The httpClient, webView
 * and media members are internal, so other classes in the module can reach this view's client,
 * WebView and current media. The WebView is destroyed when the view detaches from the window.
 */
package droom.daro.ad.nativead.internal

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import android.widget.FrameLayout
import droom.daro.ad.core.DaroAdListener
import droom.daro.ad.nativead.DaroNativeMedia
import droom.daro.internal.bid.media.DaroMediaJsBridge
import droom.daro.internal.bid.media.DaroMediaWebViewClient
import droom.daro.internal.bid.media.VastLoadCoroutine
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * This suppresses the lint warning that the webView setup raises by turning on JavaScript, which
 * the player page needs to run.
 */
@SuppressLint("SetJavaScriptEnabled")
class DaroMediaView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Each view builds its own client with a 10-second connect timeout and a 30-second read
     * timeout.
     */
    internal val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10L, TimeUnit.SECONDS)
        .readTimeout(30L, TimeUnit.SECONDS)
        .build()

    /**
     * JavaScript and DOM storage serve the page script, file and content access stay off, and all
     * zoom is disabled so the page keeps its layout.
     */
    internal val webView: WebView = WebView(context).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Without this setting, the script's videoPlayer.play() call could be blocked unless it
        // came from a user tap.
        settings.mediaPlaybackRequiresUserGesture = false
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        settings.displayZoomControls = false

        webViewClient = DaroMediaWebViewClient(this@DaroMediaView)
        // The name "daroMedia" must match the global the page script calls, as in
        // daroMedia.onVideoStart(). Renaming either side silently breaks every callback.
        addJavascriptInterface(DaroMediaJsBridge(), "daroMedia")
    }

    private var adListener: DaroAdListener? = null
    /**
     * Code elsewhere in the module can read media, but only loadVastAd assigns it.
     */
    internal var media: DaroNativeMedia? = null
        private set

    init {
        // FrameLayout's default layout params make the WebView fill this view.
        addView(webView)
    }

    /**
     * A null video clears media and starts no load.
     */
    fun loadVastAd(video: DaroNativeMedia?) {
        media = video
        video?.let {
            val vastTag = it.data
            // VastLoadCoroutine is passed as the suspend block itself, with this view and the tag,
            // and a fresh scope is created on Dispatchers.IO for every non-null call.
            CoroutineScope(Dispatchers.IO).launch(block = VastLoadCoroutine(this@DaroMediaView, vastTag))
        }
    }

    fun setAdListener(listener: DaroAdListener?) {
        adListener = listener
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // After destroy the WebView cannot be used again, so the view should not be reused once
        // detached.
        webView.destroy()
    }

    /**
     * The result is a complete HTML page. The backslash is escaped first so that backslashes added
     * by the later replacements are not doubled again. For example, "a`b" becomes "a\`b", "${x}"
     * becomes "\${x}", and "</script>" becomes "<\/script>". This keeps the text from closing the
     * backtick literal, starting a JS interpolation or ending the script block.
     */
    internal fun createVastPlayerHtml(vastData: String): String {
        // Escape characters that would end the JS template literal or the script block
        val escapedVastData = vastData
            .replace("\\", "\\\\")
            .replace("`", "\\`")
            .replace("\$", "\\\$")
            .replace("</", "<\\/")
        // Kotlin fills ${escapedVastData} before the page exists, and trimIndent strips the common
        // indentation. The script calls parseVast on load to set the video src. parseVast prefers
        // the first progressive MediaFile whose type contains "video", otherwise falls back to the
        // first MediaFile, and takes its url attribute or else its text. The play button parses
        // again, starts playback and reports onVideoStart or onVideoError. On each timeupdate the
        // script sends onVideoImpression until isImpressionReported returns true, and sends
        // percent progress, so 7.5 s of 30 s reports 25. A video error fires both onVideoError and
        // onVastEvent('error'), and 'ended' is reported as 'complete'.
        return """
        <!DOCTYPE html>
        <html>
        <head>
          <meta name="viewport" content="width=device-width, initial-scale=1.0">
          <style>
            body { margin: 0; padding: 0; background: #000; }
            #videoContainer { width: 100%; height: 100%; position: relative; }
            #videoPlayer { width: 100%; height: 100%; }
            #playButton { 
              position: absolute; top: 50%; left: 50%; transform: translate(-50%, -50%);
              background: rgba(0,0,0,0.7); color: white; padding: 10px 20px;
              border: none; border-radius: 5px; cursor: pointer; z-index: 10;
            }
            #closeButton {
              position: absolute; top: 10px; right: 10px;
              background: rgba(0,0,0,0.7); color: white; padding: 5px 10px;
              border: none; border-radius: 3px; cursor: pointer; z-index: 10;
            }
          </style>
        </head>
        <body>
          <div id="videoContainer">
            <video id="videoPlayer" preload="metadata" controls>
              <source src="" type="video/mp4">
            </video>
            <button id="playButton" onclick="playVideo()">재생</button>
            <button id="closeButton" onclick="closeAd()">닫기</button>
          </div>
          
          <script>
            var vastData = `${escapedVastData}`;
            var videoPlayer = document.getElementById('videoPlayer');
            var playButton = document.getElementById('playButton');
            var closeButton = document.getElementById('closeButton');
            
            // VAST 파싱 및 비디오 URL 추출
            function parseVast() {
              try {
                var parser = new DOMParser();
                var xmlDoc = parser.parseFromString(vastData, "text/xml");
                
                // VAST 1.0, 2.0, 3.0 모두 지원
                var mediaFiles = xmlDoc.querySelectorAll('MediaFile');
                for (var i = 0; i < mediaFiles.length; i++) {
                  var mediaFile = mediaFiles[i];
                  var delivery = mediaFile.getAttribute('delivery');
                  var type = mediaFile.getAttribute('type');
                  var url = mediaFile.getAttribute('url');
                  var content = mediaFile.textContent || mediaFile.innerText;
                  
                  // progressive delivery이고 video 타입인 경우
                  if (delivery === 'progressive' && type && type.includes('video')) {
                    var videoUrl = url || content;
                    if (videoUrl && videoUrl.trim()) {
                      videoPlayer.src = videoUrl.trim();
                      return true;
                    }
                  }
                }
                
                // fallback: 첫 번째 MediaFile 사용
                if (mediaFiles.length > 0) {
                  var firstMediaFile = mediaFiles[0];
                  var url = firstMediaFile.getAttribute('url');
                  var content = firstMediaFile.textContent || firstMediaFile.innerText;
                  var videoUrl = url || content;
                  if (videoUrl && videoUrl.trim()) {
                    videoPlayer.src = videoUrl.trim();
                    return true;
                  }
                }
                
                return false;
              } catch (e) {
                console.error('VAST parsing error:', e);
                return false;
              }
            }
            
            function playVideo() {
              if (parseVast()) {
                videoPlayer.play();
                playButton.style.display = 'none';
                daroMedia.onVideoStart();
              } else {
                daroMedia.onVideoError('Failed to parse VAST');
              }
            }
            
            function closeAd() {
              daroMedia.onAdClose();
            }
            
            // 비디오 이벤트 리스너
            videoPlayer.addEventListener('error', function() {
              daroMedia.onVideoError('Video playback error');
            });
            
            videoPlayer.addEventListener('timeupdate', function() {
              var currentTime = videoPlayer.currentTime;
              var duration = videoPlayer.duration;
              
              if (currentTime > 0 && !daroMedia.isImpressionReported()) {
                daroMedia.onVideoImpression();
              }
              
              // 25%, 50%, 75% 진행률 트래킹
              if (duration > 0) {
                var progress = (currentTime / duration) * 100;
                daroMedia.onVideoProgress(progress);
              }
            });
            
            // VAST 이벤트 트래킹
            videoPlayer.addEventListener('loadstart', function() {
              daroMedia.onVastEvent('loadstart');
            });
            
            videoPlayer.addEventListener('canplay', function() {
              daroMedia.onVastEvent('canplay');
            });
            
            videoPlayer.addEventListener('play', function() {
              daroMedia.onVastEvent('play');
            });
            
            videoPlayer.addEventListener('pause', function() {
              daroMedia.onVastEvent('pause');
            });
            
            videoPlayer.addEventListener('ended', function() {
              daroMedia.onVastEvent('complete');
            });
            
            videoPlayer.addEventListener('error', function() {
              daroMedia.onVastEvent('error');
            });
            
            videoPlayer.addEventListener('click', function() {
              daroMedia.onVideoClick();
            });
            
            // 초기화
            parseVast();
          </script>
        </body>
        </html>
      """.trimIndent()
    }
}
