/*
 * The backend replacement (see Backend.kt): (to be written).
 */
package backend

internal fun commentRoutes(server: Backend) = with(server) {
}
