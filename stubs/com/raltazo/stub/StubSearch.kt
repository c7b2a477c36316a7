// Part of the stand-in for RaltaZo's backend, which can't be had: searches. Each search runs on a
// background thread that goes through the chosen stores one by one with a short pause, so the
// app's polling sees progress before the final status.
package com.raltazo.stub

import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService

internal class StubSearchRun(
    val id: String,
    val sources: List<String>,
    val warnings: List<String>,
) {
    @Volatile var status = "queued"
    @Volatile var completed = 0
    val matches = ArrayList<StubMatch>()
}

internal class StubSearches(
    private val catalog: StubCatalog,
    private val lock: Any,
    private val executor: ExecutorService,
    private val sourceDelayMillis: Long,
    private val offerUrl: (StubOffer) -> String,
    private val imageUrl: (StubOffer) -> String,
) {
    val runs = LinkedHashMap<String, StubSearchRun>()

    /** Checks the request, then starts the run; the answer is the queued search. */
    fun create(body: Map<String, Any?>): StubSearchRun {
        val query = body["query"] as Map<*, *>? ?: fail(400, "query is required.")
        val options = body["options"] as Map<*, *>? ?: emptyMap<String, Any?>()
        val type = (query["type"] as String?)?.lowercase(Locale.ROOT)
        val text = (query["text"] as String?)?.trim().orEmpty()
        val barcode = (query["barcode"] as String?)?.filter { it.isDigit() }.orEmpty()
        val photoRgb = when (type) {
            "text" -> { if (StubCatalog.words(text).isEmpty()) fail(400, "Enter a text query."); null }
            "barcode" -> { if (barcode.length < 6) fail(400, "Provide a barcode value."); null }
            "image" -> StubCatalog.averageColour((query["image_base64"] as String?).orEmpty())
                ?: fail(400, "The photo could not be read.")
            else -> fail(400, "Unknown query type: $type.")
        }
        val exactOnly = options["exact_only"] as Boolean? ?: false
        val allowAlternatives = options["allow_alternatives"] as Boolean? ?: true
        val condition = (options["condition"] as String?)?.lowercase(Locale.ROOT) ?: "any"
        val sortBy = options["sort_by"] as String? ?: "best_match"
        val maxPerSource = (options["max_results_per_source"] as Double?)?.toInt()?.coerceIn(1, 100) ?: 10
        val requested = (options["source_ids"] as List<*>?)?.map { it.toString().trim().lowercase(Locale.ROOT) }
        val enabled = catalog.stores.filter { it.enabled }.map { it.sourceId }
        val sources = requested?.filter { it in enabled }?.distinct() ?: enabled
        val warnings = requested.orEmpty().filter { it !in enabled }.map { "Unknown or disabled store: $it" }
        if (sources.isEmpty()) fail(400, "Select at least one store.")

        val run = StubSearchRun("srch_" + UUID.randomUUID().toString().replace("-", "").take(16), sources, warnings)
        synchronized(lock) { runs[run.id] = run }
        executor.execute {
            for (source in sources) {
                // Interrupted when the stand-in stops.
                try {
                    Thread.sleep(sourceDelayMillis)
                } catch (_: InterruptedException) {
                    return@execute
                }
                val found = when (type) {
                    "text" -> catalog.textMatches(source, text, allowAlternatives)
                    "barcode" -> catalog.barcodeMatches(source, barcode, exactOnly)
                    else -> catalog.imageMatches(source, photoRgb!!, sources)
                }.filter { condition == "any" || it.offer.condition.equals(condition, ignoreCase = true) }
                    .sortedByDescending { it.confidence }
                    .take(maxPerSource)
                synchronized(lock) {
                    if (run.status == "cancelled") return@execute
                    run.matches += found
                    run.matches.sortWith(comparator(sortBy))
                    run.completed++
                    run.status = if (run.completed == sources.size) "completed" else "running"
                }
            }
        }
        return run
    }

    fun cancel(id: String): StubSearchRun {
        val run = runs[id] ?: fail(404, "Search not found.")
        if (run.status == "queued" || run.status == "running") run.status = "cancelled"
        return run
    }

    private fun comparator(sortBy: String): Comparator<StubMatch> = when (sortBy) {
        "lowest_total_cost" -> compareBy { it.offer.price + (it.offer.shippingCost ?: 0.0) }
        "fastest_delivery" -> compareBy<StubMatch> { it.offer.deliveryDays ?: 0 }.thenBy { it.offer.price }
        else -> compareByDescending<StubMatch> { it.confidence }.thenBy { it.offer.price }
    }

    fun json(run: StubSearchRun): Map<String, Any?> {
        val exact = run.matches.filter { it.matchType == "exact" || it.matchType == "visual" }
        val categories = exact.flatMap { it.offer.categories }.groupingBy { it }.eachCount()
            .entries.sortedByDescending { it.value }
            .map { (name, count) ->
                linkedMapOf("name" to name, "confidence" to count.toDouble() / exact.size, "evidence_count" to count)
            }
        return linkedMapOf(
            "search_id" to run.id,
            "status" to run.status,
            "offers" to run.matches.map { offerJson(it) },
            "warnings" to run.warnings,
            "debug_prompts" to emptyList<String>(),
            "progress_completed_sources" to run.completed,
            "progress_total_sources" to run.sources.size,
            "inferred_categories" to categories,
        )
    }

    private fun offerJson(match: StubMatch): Map<String, Any?> {
        val offer = match.offer
        val store = catalog.store(offer.source)
        return linkedMapOf(
            "source" to offer.source,
            "url" to offerUrl(offer),
            "affiliate_url" to null,
            "title" to offer.title,
            "brand" to offer.brand,
            "model" to null,
            "condition" to offer.condition,
            "price" to offer.price,
            "currency" to offer.currency,
            "shipping_cost" to offer.shippingCost,
            "ships_to_si" to (store?.countryCode == "SI" || store?.storeKind == "marketplace"),
            "delivery_estimate_days" to offer.deliveryDays,
            "seller" to store?.displayName,
            "image_url" to imageUrl(offer),
            "match_type" to match.matchType,
            "match_confidence" to Math.round(match.confidence * 1000) / 1000.0,
        )
    }
}
