/*
 * Small working replacement of Fuel 1.x (not served on Maven Central): the failure of a request,
 * with the cause and the response (statusCode -1 when there was none).
 */
package com.github.kittinunf.fuel.core

class FuelError(val exception: Exception, val response: Response) : Exception(exception.message, exception)
