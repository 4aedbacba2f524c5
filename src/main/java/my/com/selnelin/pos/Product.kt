/*
 * Holds one catalogue item as an immutable value parsed from JSON, with price kept as whole cents
 * in a Long.
 */
package my.com.selnelin.pos

import org.json.JSONObject

data class Product(
    val id: String,
    val sku: String,
    val barcode: String?,
    val name: String,
    val category: String,
    val priceCents: Long,
    val taxRateBps: Int,
    val trackStock: Boolean,
    val stock: Int,
    val imageUrl: String?,
    val icon: String?,
    val parentId: String?,
    val variantName: String?,
    val dimensions: List<String>,
    val order: Long,
    val hasVariants: Boolean,
    val minAge: Int = 0,
) {
    companion object {
        /**
         * Keys id, sku, name and priceCents use the throwing getters, so a JSON object missing any
         * of them raises a JSONException; other keys fall back to defaults, such as category
         * "Other", trackStock true, and zero or false for the remaining numbers and flags.
         */
        fun from(o: JSONObject) = Product(
            id = o.getString("id"),
            sku = o.getString("sku"),
            barcode = o.optStringOrNull("barcode"),
            name = o.getString("name"),
            category = o.optString("category", "Other"),
            priceCents = o.getLong("priceCents"),
            taxRateBps = o.optInt("taxRateBps"),
            trackStock = o.optBoolean("trackStock", true),
            stock = o.optInt("stock"),
            imageUrl = o.optStringOrNull("imageUrl"),
            icon = o.optStringOrNull("icon"),
            parentId = o.optStringOrNull("parentId"),
            variantName = o.optStringOrNull("variantName"),
            dimensions = o.optJSONArray("dimensions").strings(),
            order = o.optLong("order"),
            hasVariants = o.optBoolean("hasVariants"),
            minAge = o.optInt("minAge"),
        )
    }
}
