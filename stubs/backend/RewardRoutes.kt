/*
 * The backend replacement (see Backend.kt): the verification data (UserProfileRouting.VerifyAccount,
 * VerifyPresenter's post, CheckIsDuplicatePresenter), the rewards (RewardRouting) and the redeems
 * (RedeemPresenter, RedeemRouting). A submission becomes PENDING and keeps the one before it in
 * its histories; a user without data gets the status "NO". A redeem takes its shakes from the user
 * and is PENDING; pending lists PENDING and CONFIRM redeems, done lists DONE and REJECT ones.
 */
package backend

internal fun rewardRoutes(server: Backend) = with(server) {

    get("/core/v1/users/verified") { call -> store.verifications[store.user(call).id] ?: Verification.NONE }

    // the form posts flat "bank.name" and "bank.code" keys
    post("/core/v1/users/verified") { call ->
        val user = store.user(call)
        val json = call.json
        fun field(name: String) = json.get(name)?.asString?.trim()?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "$name is needed")
        val code = field("bank.code")
        if (store.banks.none { it.asJsonObject.get("code").asString == code }) throw Fail(400, "no bank $code")
        val last = store.verifications[user.id]
        Verification(Bank(field("bank.name"), code), field("bank_account_number"), field("book_bank_picture_url"),
                field("identification_number"), field("national_id_card_picture_url"), field("name"),
                field("cellphone"), field("email"), "PENDING",
                last?.let { it.histories + it.copy(histories = emptyList()) } ?: emptyList(), emptyList())
                .also { store.verifications[user.id] = it }
    }

    // a cellphone or email in another user's verification data is taken
    post("/core/v1/users/is-duplicate") { call ->
        val user = store.user(call)
        val cellphone = call.json.get("cellphone")?.asString
        val email = call.json.get("email")?.asString
        val taken = store.verifications.filterKeys { it != user.id }.values
                .any { it.cellphone == cellphone || it.email.equals(email, true) }
        mapOf("is_duplicate" to taken.toString())
    }

    get("/core/v1/rewards") { _ -> store.rewards }

    post("/core/v1/redeems") { call ->
        val user = store.user(call)
        if (store.verifications[user.id]?.status != "CONFIRM") throw Fail(491, "the verification is not confirmed")
        val asked = call.json.getAsJsonArray("rewards")?.firstOrNull()?.asJsonObject ?: throw Fail(400, "a reward is needed")
        val reward = Reward(asked.get("type").asString, asked.get("shakes").asInt, asked.get("values").asInt)
        if (store.rewards.getAsJsonObject(reward.type)?.getAsJsonArray("items")?.map { it.asJsonObject }
                        ?.none { it.get("shakes").asInt == reward.shakes && it.get("values").asInt == reward.values } != false) {
            throw Fail(400, "no such reward")
        }
        if (store.profile(user, user).currentShakes < reward.shakes) throw Fail(490, "not enough shakes")
        user.redeemedShakes += reward.shakes
        Redeem(store.nextId("r"), user.id, "PENDING", listOf(reward), "", "", Store.date(System.currentTimeMillis()))
                .also { store.redeems.add(it) }
    }

    // these two send the token without "bearer"
    fun redeemsOf(call: Call, vararg statuses: String): List<Redeem> {
        val user = call.header("Authorization")?.let { store.tokens[it] } ?: throw Fail(401, "unauthorized")
        return store.redeems.filter { it.user == user && it.status in statuses }.sortedByDescending { it.dateCreated }
    }

    get("/core/v1/redeems/pending") { call -> redeemsOf(call, "PENDING", "CONFIRM") }

    get("/core/v1/redeems/done") { call -> redeemsOf(call, "DONE", "REJECT") }
}
