/*
 * Checks that ConfigsPresenter delivers the same configs as the configs section of
 * stubs/backend/seed.json. The listener keeps the success result, and any failure throws an
 * AssertionError carrying the FuelError. The test then waits on the main looper until a result is
 * held before comparing.
 */
package com.galsalor.config

import com.galsalor.BackendRule
import com.galsalor.idleMainLooperUntil
import com.galsalor.model.Configs
import com.github.kittinunf.fuel.core.FuelError
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ConfigsPresenterTest {

    @get:Rule
    val backend = BackendRule()

    @Test
    fun deliversTheSeededRates() {
        var configs: Configs? = null
        ConfigsPresenter(object : ConfigsListener {
            override fun onGetConfigsSuccess(config: Configs) {
                configs = config
            }

            override fun onGetConfigsFailure(error: FuelError) = throw AssertionError("configs failed", error)
        }).getConfigs()
        idleMainLooperUntil { configs != null }

        val seed = Gson().fromJson(File("stubs/backend/seed.json").readText(), Seed::class.java).configs
        assertEquals(seed, configs)
        // The seed holds seven daily-access rates, so this fails even if both sides were empty and
        // equal.
        assertEquals(7, configs!!.achievementsRate.dailyAccess.size)
    }

    private class Seed(val configs: Configs)
}
