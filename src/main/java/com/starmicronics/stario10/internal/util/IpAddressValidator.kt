/*
 * Checks address strings by syntax only. IPv4 uses a regex plus a 0 to 255 range test, IPv6 splits
 * on "::" and ':' and counts groups, and MAC addresses use one regex. isValid accepts any of the
 * three, and the IPv6 check reuses the IPv4 one for an embedded tail.
 */
package com.starmicronics.stario10.internal.util

/**
 * Syntax checks for the address strings used as identifiers: IPv4, IPv6 and MAC addresses.
 */
internal object IpAddressValidator {
    private val ipv4Regex = Regex("""^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})$""")
    private val hexGroupRegex = Regex("""^[0-9A-Fa-f]{1,4}$""")
    /**
     * The backreference \2 forces every later separator to equal the first one (':', '-' or none),
     * so "00:11-62:AA:BB:CC" is refused.
     */
    private val macAddressRegex =
        Regex("""^([0-9A-Fa-f]{2}([:-]?))([0-9A-Fa-f]{2}\2){4}[0-9A-Fa-f]{2}$""")

    /**
     * True for an IPv4, IPv6 or MAC address.
     */
    fun isValid(address: String): Boolean {
        return isIpv4Address(address) || isIpv6Address(address) || isValidMacAddress(address)
    }

    /**
     * Dotted decimal with four parts of 0 to 255, such as "192.168.0.1".
     */
    fun isIpv4Address(address: String): Boolean {
        val match = ipv4Regex.matchEntire(address) ?: return false
        return match.groupValues.drop(1).all { it.toInt() <= 255 }
    }

    /**
     * Eight groups of 1 to 4 hex digits, where one run of groups may be shortened to "::" and the
     * last two groups may be written as an IPv4 address. A zone suffix ("%wlan0") is allowed.
     */
    fun isIpv6Address(address: String): Boolean {
        val text = address.substringBefore('%')
        if (text.isEmpty() || text.contains(":::")) {
            return false
        }
        // An empty side of "::" yields no groups: "fe80::1" gives 2 groups and "::" gives none.
        // "1::2:" leaves an empty group that fails the hex check.
        val parts = text.split("::")
        if (parts.size > 2) {
            return false
        }
        val groups = parts.map { part -> if (part.isEmpty()) emptyList() else part.split(":") }
        val all = groups.flatten()
        var groupCount = all.size
        for ((index, group) in all.withIndex()) {
            if (index == all.size - 1 && groups.last().isNotEmpty() && isIpv4Address(group)) {
                // An embedded IPv4 address stands for two groups.
                groupCount++
            } else if (!hexGroupRegex.matches(group)) {
                return false
            }
        }
        // With "::", at least one group must be left out, so fewer than 8 may be written; without
        // it, exactly 8 are required.
        return if (parts.size == 2) groupCount < 8 else groupCount == 8
    }

    /**
     * Six pairs of hex digits, separated all by ':' or all by '-', or not separated at all
     * ("00:11:62:AA:BB:CC", "00-11-62-AA-BB-CC", "001162AABBCC").
     */
    fun isValidMacAddress(address: String): Boolean {
        return macAddressRegex.matches(address)
    }
}
