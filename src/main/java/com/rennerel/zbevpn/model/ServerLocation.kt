package com.rennerel.zbevpn.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private const val SERVER_OFFLINE_AFTER_SECONDS: Long = 25

data class ServerLocation(
    val id: String? = null,
    val serverId: String? = null,

    val name: String? = null,
    val city: String? = null,
    val country: String? = null,

    val lat: Double? = null,
    val lon: Double? = null,

    // Optional status flags, used only when lastSeenAt is missing or unparseable
    val online: Boolean? = null,
    val isOnline: Boolean? = null,

    val lastSeenAt: String? = null
) {
    val effectiveId: String
        get() = firstNonBlank(id, serverId).orEmpty()

    val onlineEffective: Boolean
        get() {
            val epoch = parseIso8601ToEpochMillis(lastSeenAt)
            if (epoch == null) {
                // No usable lastSeenAt: fall back to the status flags
                return online ?: isOnline ?: false
            }

            // Integer division floors, so an age of 25.9 s counts as 25 and is still online. A
            // lastSeenAt in the future counts as age 0, not as a negative age.
            val ageSeconds = ((System.currentTimeMillis() - epoch) / 1000L).coerceAtLeast(0L)
            return ageSeconds <= SERVER_OFFLINE_AFTER_SECONDS
        }

    val onlineText: String
        get() = if (onlineEffective) "ONLINE" else "OFFLINE"

    /**
     * Never show "—" when a readable option exists.
     */
    val displayName: String
        get() {
            val nameBlank = name.isNullOrBlank()
            val cityBlank = city.isNullOrBlank()
            val countryBlank = country.isNullOrBlank()

            return when {
                !nameBlank && !cityBlank && !countryBlank -> "$name — $city, $country"
                !nameBlank && !cityBlank -> "$name — $city"
                !nameBlank && !countryBlank -> "$name — $country"
                !nameBlank -> name!!
                !cityBlank && !countryBlank -> "$city, $country"
                !cityBlank -> city!!
                !countryBlank -> country!!
                // effectiveId is trimmed, and it is empty when id and serverId are both blank.
                effectiveId.isNotBlank() -> effectiveId
                else -> "—"
            }
        }

    companion object {
        private fun firstNonBlank(vararg values: String?): String? {
            for (v in values) {
                val t = v?.trim().orEmpty()
                if (t.isNotEmpty()) return t
            }
            return null
        }

        private fun parseIso8601ToEpochMillis(value: String?): Long? {
            val t = value?.trim().orEmpty()
            if (t.isEmpty()) return null

            val normalized = normalizeIso8601(t)

            // Try ISO-8601 with and without milliseconds
            val patterns = arrayOf(
                "yyyy-MM-dd'T'HH:mm:ss.SSSX",
                "yyyy-MM-dd'T'HH:mm:ssX"
            )

            for (p in patterns) {
                // A new formatter is made per attempt because SimpleDateFormat keeps mutable
                // state. Locale.US keeps parsing independent of the device locale.
                val f = SimpleDateFormat(p, Locale.US)
                f.timeZone = TimeZone.getTimeZone("UTC")
                // A parse failure becomes null so the next pattern is tried. A timestamp without a
                // fraction only matches the second pattern.
                val d: Date? = runCatching { f.parse(normalized) }.getOrNull()
                if (d != null) return d.time
            }

            return null
        }

        /**
         * Truncates or pads the fractional seconds to exactly 3 digits so the
         * ".SSS" pattern can parse them. Input without a fraction, or without a
         * timezone after the fraction, is returned unchanged.
         */
        private fun normalizeIso8601(input: String): String {
            val dot = input.indexOf('.')
            if (dot >= 0) {
                // Find where timezone begins after the fraction: 'Z', '+', or '-'
                var tz = input.indexOf('Z', startIndex = dot)
                if (tz < 0) tz = input.indexOf('+', startIndex = dot)
                // Searching from the dot skips the date's own hyphens. 'Z' is tried first, so it
                // wins over any later offset sign.
                if (tz < 0) tz = input.indexOf('-', startIndex = dot)

                if (tz >= 0) {
                    val fracDigits = input.substring(dot + 1, tz)

                    val ms = when {
                        // For example ".123456Z" becomes ".123Z" and ".5+02:00" becomes
                        // ".500+02:00".
                        fracDigits.length >= 3 -> fracDigits.substring(0, 3)            // truncate
                        else -> fracDigits.padEnd(3, '0')                               // pad to ms
                    }

                    return input.substring(0, dot + 1) + ms + input.substring(tz)
                }
            }

            return input
        }
    }
}
