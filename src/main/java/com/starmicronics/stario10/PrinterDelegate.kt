/*
 * Printer cover, paper, readiness and communication events each arrive through a separate no-op
 * hook, so a subclass overrides only the events it needs.
 */
package com.starmicronics.stario10

/**
 * Abstract class to receive printer-related events.
 */
abstract class PrinterDelegate {

    open fun onCoverOpened() {

    }

    open fun onCoverClosed() {

    }

    open fun onPaperReady() {

    }

    open fun onPaperNearEmpty() {

    }

    open fun onPaperEmpty() {

    }

    open fun onError() {

    }

    open fun onReady() {

    }

    open fun onCommunicationError(e: StarIO10Exception) {

    }

}
