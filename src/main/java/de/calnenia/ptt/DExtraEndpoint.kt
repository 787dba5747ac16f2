/*
 * Describes a reflector target and only ever creates valid ones, because the private constructor
 * is reached just through the presets or through parse, which normalizes and checks host, port,
 * reflector ID and module letter. The derived properties turn the reflector's prefix into the
 * protocol choice, the display label, the host:port address and the routing call that header()
 * writes into stream headers.
 */
package de.calnenia.ptt

import java.net.Inet6Address
import java.net.InetAddress

/** A validated DExtra/DPlus/DCS reflector endpoint. */
data class DExtraEndpoint private constructor(
    val host: String,
    val port: Int,
    val reflector: String,
    val module: Char,
) {
    /** Reflector name plus module, such as `XLX271E`. */
    val name: String get() = "$reflector$module"
    /**
     * Only the XLX271E entry gets the echo test label; every other endpoint shows its plain name.
     */
    val selectionLabel: String get() =
        if (name == "XLX271E") "$name (Echo Test)" else name
    /** Adds IPv6 brackets only where a port must be appended. */
    val address: String get() = if (host.contains(':')) "[$host]:$port" else "$host:$port"
    /**
     * The prefix tests are exact because parse uppercases the reflector ID and the presets are
     * written in upper case.
     */
    val isDcs: Boolean get() = reflector.startsWith("DCS")
    /** REF reflectors use the DPlus protocol. */
    val isDPlus: Boolean get() = reflector.startsWith("REF")
    /**
     * DCS is tested before REF, and anything else, including XLX and XRF, falls through to DExtra.
     */
    val protocolName: String get() = when {
        isDcs -> "DCS"; isDPlus -> "DPlus"; else -> "DExtra"
    }

    /** Routing call for the stream header: DCS and REF use their own name, others use XRF. */
    val routingCall: String get() =
        if (isDcs || isDPlus) "$reflector $module" else "XRF${reflector.takeLast(3)} $module"

    companion object {
        val DEFAULT = DExtraEndpoint("xlx271.ddnss.org", 30001, "XLX271", 'A')

        val PRESETS = listOf(
            DEFAULT,
            DExtraEndpoint("xlx271.ddnss.org", 30001, "XLX271", 'E'), // Echo Test
            DExtraEndpoint("xlx339.de", 30001, "XLX339", 'N'),
            DExtraEndpoint("dcs001.xreflector.net", 30051, "DCS001", 'C'),
            DExtraEndpoint("ref001.dstargateway.org", 20001, "REF001", 'C'),
        )

        /**
         * Three letters from the set followed by exactly three digits, such as XLX271 or REF001.
         */
        private val reflectorPattern = Regex("(?:XLX|XRF|DCS|REF)[0-9]{3}")
        /**
         * One label of 1 to 63 characters that neither starts nor ends with a hyphen.
         */
        private val hostLabel = Regex("[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?")

        /**
         * A null or unknown name falls back to DEFAULT, so the result is never null.
         */
        fun preset(name: String?) = PRESETS.firstOrNull { it.name == name } ?: DEFAULT

        /** Checks a reflector + module name such as `XLX271E`. */
        fun validName(name: String): Boolean =
            name.length == 7 && reflectorPattern.matches(name.take(6)) &&
                name.last() in 'A'..'Z'

        /**
         * Each failed require throws IllegalArgumentException carrying a localized message, so
         * callers can show it directly.
         */
        fun parse(host: String, port: Int, reflector: String, module: String): DExtraEndpoint {
            // Brackets are stripped, so "[::1]" is stored as ::1, and address adds them back when
            // it appends the port.
            val cleanHost = host.trim().removeSurrounding("[", "]")
            require(validAddress(cleanHost)) { Language.enterValidHostMessage() }
            require(port in 1..65535) { Language.enterUdpPortMessage() }
            val cleanReflector = reflector.trim().uppercase()
            require(reflectorPattern.matches(cleanReflector)) { Language.enterReflectorIdMessage() }
            // singleOrNull rejects an empty module and one with two or more letters, such as "AB".
            val cleanModule = module.trim().uppercase().singleOrNull()
            require(cleanModule != null && cleanModule in 'A'..'Z') { Language.enterModuleLetterMessage() }
            return DExtraEndpoint(cleanHost, port, cleanReflector, cleanModule)
        }

        // Accepts IPv6 literals, dotted IPv4 addresses and well-formed host names.
        private fun validAddress(value: String): Boolean {
            // A colon selects the IPv6 path: the character filter keeps host names out, and any
            // parse failure becomes false through runCatching.
            if (':' in value)
                return value.matches(Regex("[0-9a-fA-F:.]+")) &&
                    runCatching { InetAddress.getByName(value) is Inet6Address }.getOrDefault(false)
            // Names longer than 253 characters are rejected.
            if (value.isEmpty() || value.length > 253) return false
            // A trailing dot is dropped first, so a fully qualified name ending in "." still
            // splits into valid labels.
            val labels = value.removeSuffix(".").split('.')
            if (value.all { it in '0'..'9' || it == '.' }) {
                return labels.size == 4 && labels.all { it.length in 1..3 && it.toIntOrNull() in 0..255 }
            }
            // Empty labels produced by ".." or a leading dot fail the hostLabel match.
            return labels.all { hostLabel.matches(it) }
        }
    }
}
