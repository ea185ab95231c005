/*
 * StarIO10Exception subclass that can also carry a printer status alongside its error code.
 */
package com.starmicronics.stario10

class StarIO10UnprintableException : StarIO10Exception {

    /**
     * Null unless a status is passed in; only code in the same module can reassign it.
     */
    var status: StarPrinterStatus? = null
        internal set

    constructor(message: String): super(message)

    constructor(message: String, errorCode: StarIO10ErrorCode = StarIO10ErrorCode.None, status: StarPrinterStatus? = null) : this(message) {
        super.errorCode = errorCode
        this.status = status
    }
}
