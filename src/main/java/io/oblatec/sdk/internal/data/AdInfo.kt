/*
 * Parses the VAST string once into a DOM and reads each ad field from it during construction. A
 * parse failure leaves the document null, so every text field becomes empty, isZeroVolume false
 * and durationMillis 0.
 */
package io.oblatec.sdk.internal.data

import org.w3c.dom.Document
import org.xml.sax.InputSource
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory

/**
 * An ad read from the bid's VAST text: the display markup (adm) and tracking payload from its
 * extensions, and for audio the media file, duration, click-through, reward callbacks and whether
 * it plays at zero volume. A missing element reads as empty.
 */
internal class AdInfo(val vast: String) {
    /**
     * Must stay above the fields below: properties initialize in declaration order, and those
     * fields read this document.
     */
    private val document: Document? = runCatching {
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(vast)))
    }.getOrNull()

    private fun element(tag: String): String =
        document?.getElementsByTagName(tag)?.item(0)?.textContent?.trim().orEmpty()

    private fun extension(type: String): String {
        val extensions = document?.getElementsByTagName("Extension") ?: return ""
        for (i in 0 until extensions.length) {
            val node = extensions.item(i)
            // The first Extension whose type attribute matches wins; all of its text content is
            // trimmed.
            if (node.attributes?.getNamedItem("type")?.nodeValue == type) return node.textContent.trim()
        }
        return ""
    }

    val adm: String = extension("adm")
    val trackingEventPayload: String = extension("trackingEventPayload")
    val rewardGrantedCallbackUrl: String = extension("rewardGrantedCallbackUrl")
    val rewardRejectedCallbackUrl: String = extension("rewardRejectedCallbackUrl")
    /**
     * Only the text true, in any letter case, gives true.
     */
    val isZeroVolume: Boolean = extension("zeroVolume").toBoolean()
    val mediaUrl: String = element("MediaFile")
    val clickUrl: String = element("ClickThrough")

    /** Linear duration "HH:MM:SS(.mmm)" in milliseconds, 0 when absent. */
    val durationMillis: Long = element("Duration").split(":").takeIf { it.size == 3 }?.let { (h, m, s) ->
        ((h.toLongOrNull() ?: 0) * 3600 + (m.toLongOrNull() ?: 0) * 60) * 1000 + ((s.toDoubleOrNull() ?: 0.0) * 1000).toLong()
    } ?: 0L
}
