/*
 * Small working replacement of Fuel 1.x (not served on Maven Central): turns a response body into
 * the caller's model (the models' nested Deserializer classes implement it).
 */
package com.github.kittinunf.fuel.core

interface ResponseDeserializable<out T : Any> {
    fun deserialize(content: String): T?
}
