/*
 * Fetches a builder map's list by key with an unchecked cast; absent keys throw.
 */
package com.starmicronics.stario10.starxpandcommand

object ParameterListAccessor {
    @JvmStatic
    fun getMutableList(map: LinkedHashMap<String, Any>, key: String): MutableList<Any> {
        @Suppress("UNCHECKED_CAST")
        return map[key] as MutableList<Any>
    }
}
