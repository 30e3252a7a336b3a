/*
 * Small working replacement of Fuel 1.x (not served on Maven Central): the HTTP status and body of
 * an answer. A request that got no answer (network error, timeout) or whose body could not be
 * turned into the asked object has statusCode -1.
 */
package com.github.kittinunf.fuel.core

class Response(val statusCode: Int, val data: ByteArray)
