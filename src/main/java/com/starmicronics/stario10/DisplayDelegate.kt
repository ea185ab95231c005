/*
 * Display connection, disconnection and communication errors reach subclasses through overridable
 * no-op hooks.
 */
package com.starmicronics.stario10

abstract class DisplayDelegate {

    open fun onConnected() {

    }

    open fun onDisconnected() {

    }

    open fun onCommunicationError(e: StarIO10Exception) {

    }

}
