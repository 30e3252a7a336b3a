/*
 * The backend replacement (see Backend.kt): (to be written).
 */
package backend

internal fun uploadRoutes(server: Backend) = with(server) {
}
