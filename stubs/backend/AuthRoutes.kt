/*
 * The backend replacement (see Backend.kt): sign-in endpoints. AuthRouting.GetToken takes the
 * token of the Facebook sign-in stand-in as the key of a local account (first use creates the user,
 * later uses find it; the device, its messaging token and install id are kept with the account),
 * TempUserRouting makes a temp user, AuthRouting.RefreshToken renews tokens.
 * Each answers the LoginResponse shape with fresh access and refresh tokens.
 */
package backend

internal fun authRoutes(server: Backend) = with(server) {

    post("/auth/facebook") { call ->
        val facebook = call.form["token"]?.takeIf { it.isNotEmpty() } ?: throw Fail(401, "no facebook token")
        val account = store.users.firstOrNull { it.facebook == facebook } ?: Account(store.nextId("u"), facebook,
                "User ${store.users.size + 1}", "", "", "",
                store.configs.getAsJsonObject("achievements_rate").get("first_login").asInt, 0, false)
                .also { store.users.add(it) }
        store.devices[account.id] = listOf("device", "device_token", "ud_id").map { call.form[it] }
        store.signIn(account)
    }

    post("/auth/signup/temp-user") { _ ->
        val account = Account(store.nextId("t"), null, "", "", "", "", 0, 0, true)
        store.users.add(account)
        store.signIn(account)
    }

    get("/auth/refresh") { call ->
        val id = store.refreshTokens.remove(call.header("Authorization") ?: "") ?: throw Fail(401, "unauthorized")
        store.tokens.values.removeAll { it == id }
        store.signIn(store.account(id))
    }
}
