/*
 * The backend replacement (see Backend.kt): (to be written).
 */
package backend

internal fun rewardRoutes(server: Backend) = with(server) {
}
