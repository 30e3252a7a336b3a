/*
 * Small working replacement of Fuel 1.x (not served on Maven Central): one file of a multipart
 * upload, sent as part `name` with content type `type` and the file's own name.
 */
package com.github.kittinunf.fuel.core

import java.io.File

class DataPart(val file: File, val name: String, val type: String)
