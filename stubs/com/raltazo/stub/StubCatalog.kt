// Part of the stand-in for RaltaZo's backend, which can't be had: the store and offer catalog that
// the stand-in's searches and price alerts run over, loaded from backend-catalog.json, and the
// one-colour placeholder images it serves as the offers' catalogue pictures.
package com.raltazo.stub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.text.Normalizer
import java.util.Base64
import java.util.Locale
import javax.imageio.ImageIO
import kotlin.math.sqrt

internal class StubStore(
    val sourceId: String,
    val displayName: String,
    val countryCode: String,
    val countryName: String,
    val languageCode: String,
    val storeKind: String,
    val productKinds: List<String>,
    val enabled: Boolean,
)

internal class StubOffer(
    val id: String,
    val source: String,
    val title: String,
    val brand: String?,
    @Volatile var price: Double,
    val currency: String,
    val barcode: String?,
    val rgb: Int,
    val categories: List<String>,
    val condition: String,
    val shippingCost: Double?,
    val deliveryDays: Int?,
)

/** An offer found by a search, with how and how well it matched. */
internal class StubMatch(val offer: StubOffer, val matchType: String, val confidence: Double)

internal class StubCatalog(val stores: List<StubStore>, val offers: List<StubOffer>) {

    fun store(sourceId: String): StubStore? = stores.firstOrNull { it.sourceId.equals(sourceId, ignoreCase = true) }

    fun offer(offerId: String): StubOffer? = offers.firstOrNull { it.id == offerId }

    /** Offers whose title, brand or categories hold every word of the query; fewer words only as alternatives. */
    fun textMatches(source: String, query: String, allowAlternatives: Boolean): List<StubMatch> {
        val words = words(query)
        if (words.isEmpty()) return emptyList()
        return offersOf(source).mapNotNull { offer ->
            val coverage = textCoverage(words, offer)
            when {
                coverage >= 1.0 -> StubMatch(offer, "exact", 0.75 + 0.2 * titleCoverage(words, offer))
                allowAlternatives && coverage >= 0.5 -> StubMatch(offer, "similar", 0.3 + 0.3 * coverage)
                else -> null
            }
        }
    }

    /** Offers with the code itself; unless exactOnly, also those sharing a category with an exact offer. */
    fun barcodeMatches(source: String, code: String, exactOnly: Boolean): List<StubMatch> {
        val exactCategories = offers.filter { it.barcode == code }.flatMap { it.categories }.toSet()
        return offersOf(source).mapNotNull { offer ->
            when {
                offer.barcode == code -> StubMatch(offer, "exact", 0.99)
                exactOnly -> null
                offer.categories.any { it in exactCategories } -> StubMatch(offer, "alternative", 0.45)
                else -> null
            }
        }
    }

    /**
     * No recognition: the offers whose placeholder colour is nearest to the photo's average colour
     * (within a band above the nearest distance over all candidates).
     */
    fun imageMatches(source: String, photoRgb: Int, candidates: List<String>): List<StubMatch> {
        val nearest = candidates.flatMap { offersOf(it) }.minOfOrNull { colourDistance(it.rgb, photoRgb) } ?: return emptyList()
        return offersOf(source).mapNotNull { offer ->
            val distance = colourDistance(offer.rgb, photoRgb)
            if (distance > nearest + 40.0) null else StubMatch(offer, "visual", (1.0 - distance / 442.0).coerceIn(0.05, 0.99))
        }
    }

    /** Offers in the given sources (all when empty) that match every word of the text, cheapest first. */
    fun offersForAlert(text: String, sourceIds: List<String>): List<StubOffer> {
        val words = words(text)
        if (words.isEmpty()) return emptyList()
        return offers
            .filter { sourceIds.isEmpty() || sourceIds.any { id -> id.equals(it.source, ignoreCase = true) } }
            .filter { textCoverage(words, it) >= 1.0 }
            .sortedBy { it.price }
    }

    private fun offersOf(source: String) = offers.filter { it.source.equals(source, ignoreCase = true) }

    private fun textCoverage(words: List<String>, offer: StubOffer): Double {
        val offerWords = words(listOfNotNull(offer.title, offer.brand).plus(offer.categories).joinToString(" "))
        return words.count { word -> offerWords.any { wordsMatch(word, it) } }.toDouble() / words.size
    }

    private fun titleCoverage(words: List<String>, offer: StubOffer): Double {
        val titleWords = words(offer.title)
        return words.count { word -> titleWords.any { wordsMatch(word, it) } }.toDouble() / words.size
    }

    // "tomato" finds "tomatoes" and "bananas" finds "banana": one word may extend the other by a few letters.
    private fun wordsMatch(a: String, b: String): Boolean {
        if (a == b) return true
        val (short, long) = if (a.length <= b.length) a to b else b to a
        return short.length >= 4 && long.startsWith(short) && long.length - short.length <= 2
    }

    companion object {
        const val RESOURCE = "backend-catalog.json"

        /**
         * Reads the data file from the class path next to this class, else from
         * stubs/com/raltazo/stub/ under the working directory or one of its parents.
         */
        fun load(file: File? = null): StubCatalog {
            val stream: InputStream = file?.inputStream()
                ?: StubCatalog::class.java.getResourceAsStream(RESOURCE)
                ?: generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
                    .map { File(it, "stubs/com/raltazo/stub/$RESOURCE") }
                    .firstOrNull { it.isFile }
                    ?.inputStream()
                ?: error("Backend stand-in: $RESOURCE not found")
            val root = stream.reader(Charsets.UTF_8).use { JsonParser.parseReader(it).asJsonObject }
            val stores = root.getAsJsonArray("stores").map { it.asJsonObject }.map { s ->
                StubStore(
                    sourceId = s.str("source_id")!!,
                    displayName = s.str("display_name")!!,
                    countryCode = s.str("country_code")!!,
                    countryName = s.str("country_name")!!,
                    languageCode = s.str("language_code")!!,
                    storeKind = s.str("store_kind")!!,
                    productKinds = s.getAsJsonArray("product_kinds")?.map { it.asString }.orEmpty(),
                    enabled = s.bool("enabled") ?: true,
                )
            }
            val offers = root.getAsJsonArray("offers").map { it.asJsonObject }.map { o ->
                StubOffer(
                    id = o.str("id")!!,
                    source = o.str("source")!!,
                    title = o.str("title")!!,
                    brand = o.str("brand"),
                    price = o.dbl("price")!!,
                    currency = o.str("currency")!!,
                    barcode = o.str("barcode"),
                    rgb = o.str("color")!!.removePrefix("#").toInt(16),
                    categories = o.getAsJsonArray("categories")?.map { it.asString }.orEmpty(),
                    condition = o.str("condition") ?: "new",
                    shippingCost = o.dbl("shipping_cost"),
                    deliveryDays = o.int("delivery_days"),
                )
            }
            return StubCatalog(stores, offers)
        }

        /** Lower case, accents dropped, anything but letters and digits as spaces. */
        fun normalize(text: String): String =
            Normalizer.normalize(text.lowercase(Locale.ROOT), Normalizer.Form.NFD)
                .replace(Regex("\\p{M}+"), "")
                .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
                .trim()

        fun words(text: String): List<String> = normalize(text).split(' ').filter { it.isNotBlank() }.distinct()

        /** A 16x16 PNG of one colour: the offer's catalogue picture. */
        fun placeholderPng(rgb: Int): ByteArray {
            val image = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until 16) for (y in 0 until 16) image.setRGB(x, y, rgb)
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }

        /** Average colour of a base64 image (JPEG, PNG, ...), or null when it doesn't decode. */
        fun averageColour(base64: String): Int? {
            val bytes = runCatching { Base64.getMimeDecoder().decode(base64.substringAfter("base64,")) }.getOrNull() ?: return null
            val image = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull() ?: return null
            var r = 0L
            var g = 0L
            var b = 0L
            val step = maxOf(1, maxOf(image.width, image.height) / 200)
            var count = 0L
            for (x in 0 until image.width step step) for (y in 0 until image.height step step) {
                val p = image.getRGB(x, y)
                r += (p shr 16) and 0xFF
                g += (p shr 8) and 0xFF
                b += p and 0xFF
                count++
            }
            if (count == 0L) return null
            return ((r / count).toInt() shl 16) or ((g / count).toInt() shl 8) or (b / count).toInt()
        }

        fun colourDistance(a: Int, b: Int): Double {
            val dr = ((a shr 16) and 0xFF) - ((b shr 16) and 0xFF)
            val dg = ((a shr 8) and 0xFF) - ((b shr 8) and 0xFF)
            val db = (a and 0xFF) - (b and 0xFF)
            return sqrt((dr * dr + dg * dg + db * db).toDouble())
        }
    }
}

private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
private fun JsonObject.dbl(key: String): Double? = get(key)?.takeIf { it.isJsonPrimitive }?.asDouble
private fun JsonObject.int(key: String): Int? = get(key)?.takeIf { it.isJsonPrimitive }?.asInt
private fun JsonObject.bool(key: String): Boolean? = get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean
