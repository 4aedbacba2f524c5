/*
 * Models a customer and builds one from a JSONObject.
 */
package my.com.selnelin.pos

import org.json.JSONObject

data class Customer(val id: String, val name: String, val phone: String?, val loyaltyPoints: Long) {
    companion object {
        /**
         * Only id must be present, since getString throws when it is absent; name and
         * loyaltyPoints fall back to opt defaults instead.
         */
        fun from(o: JSONObject) = Customer(
            o.getString("id"),
            o.optString("name"),
            o.optStringOrNull("phone"),
            o.optLong("loyaltyPoints"),
        )
    }
}
