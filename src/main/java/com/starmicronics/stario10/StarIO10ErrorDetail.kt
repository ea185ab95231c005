package com.starmicronics.stario10

/**
 * A class that may contain detailed error information for some [StarIO10Exception].
 */
class StarIO10ErrorDetail {
    /**
     * A map with InterfaceType and StarIO10Exception if a failure occurred during the connection using the auto-switch interface.
     *
     * The key of the map is the interface type and the value is the StarIO10Exception raised during the connection attempt.
     */
    var autoSwitchInterfaceOpenErrors: Map<InterfaceType, StarIO10Exception?>? = null
        /**
         * Only the library fills this map. It stays null unless the auto-switch interface attempts
         * were recorded.
         */
        internal set
}
