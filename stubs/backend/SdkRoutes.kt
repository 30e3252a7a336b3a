/*
 * The backend replacement (see Backend.kt): (to be written).
 */
package backend

internal fun sdkRoutes(server: Backend) = with(server) {
}
