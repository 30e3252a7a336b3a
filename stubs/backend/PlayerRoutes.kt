/*
 * The backend replacement (see Backend.kt): (to be written).
 */
package backend

internal fun playerRoutes(server: Backend) = with(server) {
}
