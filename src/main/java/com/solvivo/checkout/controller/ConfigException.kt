/*
 * Wraps a cause; its message becomes the cause's toString.
 */
package com.solvivo.checkout.controller

class ConfigException(cause: Throwable) : Exception(cause)
