/*
 * Parses a VAST XML string into one VastData snapshot using the JDK DOM parser. parseVast builds
 * the DOM, turning off external entity features where the parser supports that, and reads the root
 * version attribute. It then hands the document to buildVastData, which takes the first Ad, uses
 * its InLine (or its Wrapper if there is none), and pulls each field out with descendant tag
 * searches. Fields tied to a VAST version are read only when the version string compares high
 * enough. Any exception yields null, which the single-field helpers turn into an empty list or
 * null; the object keeps no state, so each helper parses the XML again on its own.
 */
package droom.daro.ad.util

import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * VAST XML 파서
 */
object VastParser {

  // ==================== 데이터 클래스 ====================

  data class VastData(
    val version: String,
    val mediaFiles: List<MediaFile>,
    val clickThrough: String?,
    val clickTrackings: List<String>,
    val impressions: List<String>,
    val trackingEvents: Map<String, List<String>>,
    val errorUrls: List<String>,
    val skipOffset: String?,
    val duration: String?,
    val adTitle: String?,
    val adId: String?,
    val sequence: Int?,
    val conditionalAd: Boolean,
    val viewableImpression: ViewableImpression?,
    val icons: List<Icon>,
    val interactiveCreativeFile: String?,
    val universalAdId: String?,
    val adVerifications: List<AdVerification>,
    val extensions: List<Extension>
  )

  /**
   * One Extension entry; content is the trimmed text of every descendant joined together, so any
   * nested markup is flattened to plain text.
   */
  data class Extension(
    val type: String?,
    val content: String?
  )

  /**
   * String attributes come straight from getAttribute, so an absent attribute shows up as an empty
   * string here rather than null; width and height are null when missing or not numeric.
   */
  data class Icon(
    val program: String?,
    val width: Int?,
    val height: Int?,
    val xPosition: String?,
    val yPosition: String?,
    val duration: String?,
    val offset: String?,
    val apiFramework: String?,
    val pxratio: String?,
    val staticResource: String?,
    val iFrameResource: String?,
    val htmlResource: String?,
    val iconClicks: IconClicks?
  )

  /**
   * Built only from the first IconClicks under an icon; fallback images are filled only for
   * documents whose root version attribute is "4.1" or higher.
   */
  data class IconClicks(
    val iconClickThrough: String?,
    val iconClickTrackings: List<String>,
    val iconClickFallbackImages: List<String>
  )

  /**
   * width and height fall back to 0 and delivery to "progressive", so consumers get non-null
   * values even when the XML leaves them out.
   */
  data class MediaFile(
    val url: String,
    val type: String,
    val width: Int,
    val height: Int,
    val bitrate: Int?,
    val delivery: String,
    val scalable: Boolean?,
    val maintainAspectRatio: Boolean?,
    val codec: String?,
    val apiFramework: String?,
    val fileSize: Int?
  )

  /**
   * Each list keeps the trimmed URL texts of the matching tags in document order; it is empty when
   * no tag of that kind exists.
   */
  data class ViewableImpression(
    val viewable: List<String>,
    val notViewable: List<String>,
    val viewUndetermined: List<String>
  )

  /**
   * trackingEvents keeps one URL per event name; a later Tracking with the same event replaces the
   * earlier one.
   */
  data class AdVerification(
    val vendor: String?,
    val javascriptResource: String?,
    val flashResource: String?,
    val viewableImpression: ViewableImpression?,
    val trackingEvents: Map<String, String>,
    val verificationParameters: String?
  )

  // ==================== 메인 파싱 ====================

  /**
   * VAST XML 파싱
   *
   * @param vastXml VAST XML 문자열
   * @return 파싱된 VAST 데이터, 실패 시 null
   */
  fun parseVast(vastXml: String): VastData? {
    // Every failure becomes null, not a thrown error: malformed XML, a missing Ad or
    // InLine/Wrapper in buildVastData, or a node that is not an Element.
    return try {
      // A new factory is made on every call, so concurrent calls share no parser state.
      val factory = DocumentBuilderFactory.newInstance()
      // 외부 엔티티 로딩 차단 (지원하지 않는 파서에서는 무시)
      for (feature in listOf(
        "http://xml.org/sax/features/external-general-entities",
        "http://xml.org/sax/features/external-parameter-entities"
      )) {
        // Parsers that do not know a feature name throw here; the exception is swallowed so
        // parsing still goes ahead with that parser's default.
        try {
          factory.setFeature(feature, false)
        } catch (_: Exception) {
        }
      }
      // toByteArray encodes as UTF-8, and the parser then decodes those bytes under the document's
      // own encoding declaration.
      val doc = factory
        .newDocumentBuilder()
        .parse(ByteArrayInputStream(vastXml.toByteArray()))

      val vastRoot = doc.documentElement
      // A missing version attribute reads as empty and becomes "3.0". The value stays a string,
      // and buildVastData compares it as text, for example "4.2" >= "4.0" is true and "2.0" >=
      // "3.0" is false.
      val version = vastRoot.getAttribute("version").ifEmpty { "3.0" }

      // Wrapper 체크
      val adElement = doc.getElementsByTagName("Ad").let {
        // Only the first Ad in document order is looked at, even in a pod with several ads.
        if (it.length > 0) it.item(0) as Element else null
      }

      if (adElement != null) {
        adElement.getElementsByTagName("Wrapper").item(0)?.let { wrapper ->
          wrapper as Element
          getChildText(wrapper, "VASTAdTagURI")
        }
      }

      // 최종 파싱
      buildVastData(doc, version)
    } catch (_: Exception) {
      // Callers cannot tell a parse error from a document without an Ad; both give null.
      null
    }
  }

  // ==================== 개별 요소 파싱 함수 ====================

  /**
   * TrackingEvents 파싱
   */
  fun parseTrackingUrls(vastXml: String, event: String): List<String> {
    // Returns the URLs for one event name in document order, for example two start Tracking tags
    // give a two-item list. A bad document or an unknown event gives an empty list.
    return parseVast(vastXml)?.trackingEvents?.get(event) ?: emptyList()
  }

  /**
   * ClickTracking URL 파싱
   */
  fun parseClickTrackingUrls(vastXml: String): List<String> {
    // Like the other helpers below, this parses the whole document again, so callers that need
    // several fields should call parseVast once instead.
    return parseVast(vastXml)?.clickTrackings ?: emptyList()
  }

  /**
   * ClickThrough URL 파싱 (랜딩 URL)
   */
  fun parseClickThroughUrl(vastXml: String): String? {
    return parseVast(vastXml)?.clickThrough
  }

  /**
   * Impression URL 파싱
   */
  fun parseImpressionUrls(vastXml: String): List<String> {
    return parseVast(vastXml)?.impressions ?: emptyList()
  }

  /**
   * Error URL 파싱
   */
  fun parseErrorUrls(vastXml: String): List<String> {
    return parseVast(vastXml)?.errorUrls ?: emptyList()
  }

  // ==================== 내부 파싱 로직 ====================

  private fun buildVastData(doc: Document, version: String): VastData {
    // Repeats the first-Ad lookup from parseVast; the exception thrown here is caught there and
    // turned into null.
    val adElement = doc.getElementsByTagName("Ad").let {
      if (it.length > 0) it.item(0) as Element else null
    } ?: throw Exception("No Ad element found")

    // InLine wins when both exist. The Linear used below for media, clicks, tracking, skip,
    // duration and icons is the first Linear found under any Creative, in document order.
    val inLine = (adElement.getElementsByTagName("InLine").item(0) as? Element)
      ?: (adElement.getElementsByTagName("Wrapper").item(0) as? Element)
      ?: throw Exception("No InLine or Wrapper element found")

    // Creative > Linear 가져오기
    val linear = inLine.getElementsByTagName("Creative").let { creatives ->
      (0 until creatives.length).mapNotNull { i ->
        (creatives.item(i) as Element).getElementsByTagName("Linear").item(0) as Element?
      }.firstOrNull()
    }

    // MediaFiles 파싱
    val mediaFiles = (linear?.getElementsByTagName("MediaFiles")?.item(0) as? Element)?.let { mfElement ->
      mfElement.getElementsByTagName("MediaFile").let { mfNodes ->
        (0 until mfNodes.length).map { i ->
          val mf = mfNodes.item(i) as Element
          // Only MediaFile tags inside the first MediaFiles of that Linear are read. The url is
          // the trimmed text, and an absent or non-numeric width such as "auto" becomes 0.
          MediaFile(
            url = mf.textContent.trim(),
            type = mf.getAttribute("type") ?: "",
            width = mf.getAttribute("width")?.toIntOrNull() ?: 0,
            height = mf.getAttribute("height")?.toIntOrNull() ?: 0,
            bitrate = mf.getAttribute("bitrate")?.toIntOrNull(),
            delivery = mf.getAttribute("delivery").ifEmpty { "progressive" },
            scalable = mf.getAttribute("scalable")?.toBoolean(),
            maintainAspectRatio = mf.getAttribute("maintainAspectRatio")?.toBoolean(),
            codec = mf.getAttribute("codec"),
            apiFramework = mf.getAttribute("apiFramework"),
            fileSize = mf.getAttribute("fileSize")?.toIntOrNull()
          )
        }
      }
    } ?: emptyList()

    // VideoClicks
    val videoClicks = linear?.getElementsByTagName("VideoClicks")?.item(0) as? Element

    // ClickThrough
    val clickThrough = videoClicks?.getElementsByTagName("ClickThrough")?.item(0)?.textContent?.trim()

    // ClickTracking (복수)
    val clickTrackings = videoClicks?.let { vc ->
      getChildTexts(vc, "ClickTracking")
    } ?: emptyList()

    // Impressions (복수)
    val impressions = getChildTexts(inLine, "Impression")

    // TrackingEvents
    val trackingEvents = (linear?.getElementsByTagName("TrackingEvents")?.item(0) as? Element)?.let { te ->
      val map = mutableMapOf<String, MutableList<String>>()
      // getElementsByTagName matches at any depth, so Tracking tags nested deeper inside
      // TrackingEvents are gathered too.
      te.getElementsByTagName("Tracking").let { trackings ->
        for (i in 0 until trackings.length) {
          val tracking = trackings.item(i) as Element
          val event = tracking.getAttribute("event")
          val url = tracking.textContent.trim()
          // URLs are grouped by event in order, for example two impression-style "start" tags and
          // one "complete" give start to two URLs and complete to one.
          map.getOrPut(event) { mutableListOf() }.add(url)
        }
      }
      map
    } ?: emptyMap()

    // Error URLs
    val errorUrls = getChildTexts(inLine, "Error")

    // SkipOffset (VAST 3.0 이상)
    val skipOffset = if (version >= "3.0") {
      // An empty skipoffset attribute becomes null, so a non-null value always holds text such as
      // "00:00:05" or "25%".
      linear?.getAttribute("skipoffset")?.takeIf { it.isNotEmpty() }
    } else null

    // Duration
    val duration = linear?.getElementsByTagName("Duration")?.item(0)?.textContent?.trim()

    // AdTitle
    val adTitle = getChildText(inLine, "AdTitle")

    // Ad ID, Sequence, Conditional Ad
    val adId = adElement.getAttribute("id")
    // null when the attribute is missing or not a whole number.
    val sequence = adElement.getAttribute("sequence")?.toIntOrNull()
    // true only when the text is "true" in any letter case; a missing attribute or any other text
    // gives false.
    val conditionalAd = adElement.getAttribute("conditionalAd")?.toBoolean() ?: false

    // ViewableImpression (VAST 4.0+)
    val viewableImpression = if (version >= "4.0") {
      (inLine.getElementsByTagName("ViewableImpression").item(0) as? Element)?.let { vi ->
        ViewableImpression(
          viewable = getChildTexts(vi, "Viewable"),
          notViewable = getChildTexts(vi, "NotViewable"),
          viewUndetermined = getChildTexts(vi, "ViewUndetermined")
        )
      }
    } else null

    // Icons (VAST 3.0+)
    val icons = if (version >= "3.0") {
      (linear?.getElementsByTagName("Icons")?.item(0) as? Element)?.let { icons ->
        icons.getElementsByTagName("Icon").let { iconNodes ->
          (0 until iconNodes.length).map { i ->
            val icon = iconNodes.item(i) as Element
            // This version check reads the root attribute directly, not the "3.0" default, so a
            // document without a version attribute never gets fallback images.
            val iconClicks = (icon.getElementsByTagName("IconClicks").item(0) as? Element)?.let { ic ->
              IconClicks(
                iconClickThrough = getChildText(ic, "IconClickThrough"),
                iconClickTrackings = getChildTexts(ic, "IconClickTracking"),
                iconClickFallbackImages = if (icon.ownerDocument.documentElement.getAttribute("version") >= "4.1") {
                  getChildTexts(ic, "IconClickFallbackImage")
                } else emptyList()
              )
            }
            // Resources are the first matching descendant texts; an icon without StaticResource
            // gets null there.
            Icon(
              program = icon.getAttribute("program"),
              width = icon.getAttribute("width")?.toIntOrNull(),
              height = icon.getAttribute("height")?.toIntOrNull(),
              xPosition = icon.getAttribute("xPosition"),
              yPosition = icon.getAttribute("yPosition"),
              duration = icon.getAttribute("duration"),
              offset = icon.getAttribute("offset"),
              apiFramework = icon.getAttribute("apiFramework"),
              pxratio = icon.getAttribute("pxratio"),
              staticResource = getChildText(icon, "StaticResource"),
              iFrameResource = getChildText(icon, "IFrameResource"),
              htmlResource = getChildText(icon, "HTMLResource"),
              iconClicks = iconClicks
            )
          }
        }
      } ?: emptyList()
    } else emptyList()

    // InteractiveCreativeFile (VAST 4.0+)
    val interactiveCreativeFile = if (version >= "4.0") {
      // Only the first InteractiveCreativeFile under the chosen Linear is kept.
      linear?.getElementsByTagName("InteractiveCreativeFile")?.item(0)?.textContent?.trim()
    } else null

    // UniversalAdId (VAST 4.0+)
    val universalAdId = if (version >= "4.0") {
      // Scans Creatives in order and returns the first non-null UniversalAdId text, which may come
      // from a different Creative than the Linear.
      inLine.getElementsByTagName("Creative").let { creatives ->
        (0 until creatives.length).firstNotNullOfOrNull { i ->
          (creatives.item(i) as Element).getElementsByTagName("UniversalAdId")
            .item(0)?.textContent?.trim()
        }
      }
    } else null

    // AdVerifications (VAST 4.0+)
    val adVerifications = if (version >= "4.0") {
      (inLine.getElementsByTagName("AdVerifications").item(0) as? Element)?.let { av ->
        av.getElementsByTagName("Verification").let { verifications ->
          (0 until verifications.length).map { i ->
            val verification = verifications.item(i) as Element
            // Unlike the Linear tracking map, this map keeps a single URL per event.
            val trackingEvents = (verification.getElementsByTagName("TrackingEvents")
              .item(0) as? Element)?.let { te ->
                val map = mutableMapOf<String, String>()
                te.getElementsByTagName("Tracking").let { trackings ->
                  for (j in 0 until trackings.length) {
                    val tracking = trackings.item(j) as Element
                    val event = tracking.getAttribute("event")
                    // A repeated event overwrites, for example two "verificationNotExecuted" tags
                    // leave only the second URL.
                    map[event] = tracking.textContent.trim()
                  }
                }
                map
              } ?: emptyMap()

            // Verification-level ViewableImpression needs version "4.1" or higher, while the
            // ad-level one needs only "4.0".
            AdVerification(
              vendor = verification.getAttribute("vendor"),
              javascriptResource = getChildText(verification, "JavaScriptResource"),
              flashResource = getChildText(verification, "FlashResource"),
              viewableImpression = if (version >= "4.1") {
                (verification.getElementsByTagName("ViewableImpression")
                  .item(0) as? Element)?.let { vi ->
                    ViewableImpression(
                      viewable = getChildTexts(vi, "Viewable"),
                      notViewable = getChildTexts(vi, "NotViewable"),
                      viewUndetermined = getChildTexts(vi, "ViewUndetermined")
                    )
                  }
              } else null,
              trackingEvents = trackingEvents,
              verificationParameters = getChildText(verification, "VerificationParameters")
            )
          }
        }
      } ?: emptyList()
    } else emptyList()

    // Extensions
    val extensions = (inLine.getElementsByTagName("Extensions").item(0) as? Element)?.let { extElement ->
      extElement.getElementsByTagName("Extension").let { extNodes ->
        (0 until extNodes.length).map { i ->
          val ext = extNodes.item(i) as Element
          // An absent type attribute gives an empty string here.
          Extension(
            type = ext.getAttribute("type"),
            content = ext.textContent.trim()
          )
        }
      }
    } ?: emptyList()

    // Fields that are gated by version or missing from the XML arrive as null or empty
    // collections, never as exceptions.
    return VastData(
      version = version,
      mediaFiles = mediaFiles,
      clickThrough = clickThrough,
      clickTrackings = clickTrackings,
      impressions = impressions,
      trackingEvents = trackingEvents,
      errorUrls = errorUrls,
      skipOffset = skipOffset,
      duration = duration,
      adTitle = adTitle,
      adId = adId,
      sequence = sequence,
      conditionalAd = conditionalAd,
      viewableImpression = viewableImpression,
      icons = icons,
      interactiveCreativeFile = interactiveCreativeFile,
      universalAdId = universalAdId,
      adVerifications = adVerifications,
      extensions = extensions
    )
  }

  /**
   * Searches all descendants, not just direct children, and returns the first match in document
   * order, trimmed; null when no tag matches.
   */
  private fun getChildText(element: Element, tagName: String): String? {
    return element.getElementsByTagName(tagName).item(0)?.textContent?.trim()
  }

  /**
   * Collects every descendant with the tag name at any depth, so Error or Impression tags nested
   * inside other elements are included.
   */
  private fun getChildTexts(element: Element, tagName: String): List<String> {
    val list = mutableListOf<String>()
    val nodes = element.getElementsByTagName(tagName)
    for (i in 0 until nodes.length) {
      // Each text is trimmed, so CDATA-wrapped URLs with surrounding whitespace come out as bare
      // strings.
      list.add(nodes.item(i).textContent.trim())
    }
    // Empty when the tag does not occur; callers never receive null.
    return list
  }
}
