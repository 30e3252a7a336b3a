/*
 * Hosts the user verification flow. On first creation it places VerifyFragment in the container.
 * It sets a toolbar with its own title text and adds a close menu item that behaves like back.
 * Slide animations play on entry and on back.
 */
package com.galsalor.user.verify

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import com.galsalor.R
import kotlin.TypeCastException

class VerifyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify)
        overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top)
        setToolbar()

        // After re-creation the fragment manager restores the existing fragment itself. Replacing
        // it again would discard that restored state.
        if (savedInstanceState == null) {
            supportFragmentManager!!
                    .beginTransaction()
                    .replace(R.id.container, VerifyFragment())
                    .commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_close, menu)
        // Stored in the companion so onPrepareOptionsMenu can reach it. onCreateOptionsMenu must
        // run first, or the lateinit read there throws.
        closeItem = menu!!.findItem(R.id.menu_close)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when(item?.itemId) {
            R.id.menu_close -> {
                onBackPressed()
                true
            }
            else -> false
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        closeItem.isVisible = true
        return true
    }

    private fun setToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar) ?: throw TypeCastException(
                "null cannot be cast to non-null type android.support.v7.widget.Toolbar")
        setSupportActionBar(toolbar)
        // The empty title hides the action bar's own title, so only textToolbar shows the caption.
        title = ""
        findViewById<TextView>(R.id.textToolbar).text = getString(R.string.msg_user_verity)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Called after super so the reverse slide applies to the transition that back triggers.
        overridePendingTransition(R.anim.abc_slide_in_top, R.anim.abc_slide_out_bottom)
    }

    companion object {
        /**
         * Lives in the companion, so it is shared by all VerifyActivity instances and holds the
         * menu item of whichever one created its menu last.
         */
        lateinit var closeItem: MenuItem
    }
}
