package com.misavex.btlmsg.view.util.view

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet

/**
 * The container of the create-bottle screen, whose bottom edge the presenter reads.
 */
class InterceptableConstraintLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        ConstraintLayout(context, attrs)
