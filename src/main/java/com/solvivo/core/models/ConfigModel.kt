/*
 * Public key that HttpClient sends as Authorization, and the chosen environment.
 */
package com.solvivo.core.models

data class ConfigModel(val checkoutPublicKey: String, val environment: String)
