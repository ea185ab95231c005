package com.starmicronics.stario10.starxpandcommand.printer

class Pdf417Parameter(val content: String) {
    var column = 3
        private set
    var line = 0
        private set
    var module = 3
        private set
    var aspect = 3
        private set
    var level = Pdf417Level.Ecc1
        private set

    /**
     * The integer setters accept any Int without a range check and return this. The settings are
     * independent, so they can be chained in any order.
     */
    fun setColumn(column: Int) = apply { this.column = column }

    fun setLine(line: Int) = apply { this.line = line }

    fun setModule(module: Int) = apply { this.module = module }

    fun setAspect(aspect: Int) = apply { this.aspect = aspect }

    fun setLevel(level: Pdf417Level) = apply { this.level = level }
}
