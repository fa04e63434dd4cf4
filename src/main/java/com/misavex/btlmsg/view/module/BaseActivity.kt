/*
 * Abstract base for activities; its onStart only calls AppCompatActivity's.
 */
package com.misavex.btlmsg.view.module

import android.support.v7.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {

    override fun onStart() {
        super.onStart()
    }
}
