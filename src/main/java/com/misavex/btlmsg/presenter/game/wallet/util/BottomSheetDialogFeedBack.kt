/*
 * Bottom sheet menu that shows a set of action buttons chosen by the mode argument and reports the
 * tapped action, together with the id argument, to its host. onAttach casts the host context to
 * BottomSheetListener. onCreateView reads the arguments and binds every button to onClick.
 * onViewCreated then reveals the buttons for the mode, and buttons it does not touch keep the
 * visibility set in the layout. Callers must put a String id and a TypeMenu mode into the
 * arguments before showing the sheet.
 */
package com.misavex.btlmsg.presenter.game.wallet.util

import android.content.Context
import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.misavex.btlmsg.R

open class BottomSheetDialogFeedBack : BottomSheetDialogFragment(), View.OnClickListener {
    private var typeMenu: TypeMenu? = null
    private var mListener: BottomSheetListener? = null
    private var id: String? = null
    private var reportBtn: Button? = null
    private var removeBtn: Button? = null
    private var stopMessage: Button? = null
    private var startMessage: Button? = null
    private var cancelBtn: Button? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.bottom_sheet_layout, container, false)

        this.id = arguments?.getString("id")
        // The cast is to a non-null TypeMenu, so the mode argument must be present or this line
        // throws.
        this.typeMenu = arguments?.getSerializable("mode") as TypeMenu

        reportBtn = v.findViewById(R.id.report)
        removeBtn = v.findViewById(R.id.delete)
        stopMessage = v.findViewById(R.id.stop_message)
        startMessage = v.findViewById(R.id.start_message)
        cancelBtn = v.findViewById(R.id.cancel)

        reportBtn?.setOnClickListener(this)
        removeBtn?.setOnClickListener(this)
        stopMessage?.setOnClickListener(this)
        startMessage?.setOnClickListener(this)
        cancelBtn?.setOnClickListener(this)

        return v
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.CoffeeDialog)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // START_MESSAGE, for example, reveals delete and start_message, so the listener can then
        // receive only REMOVE or START_MESSAGE.
        when (typeMenu) {
            TypeMenu.FEEDBACK -> {
                reportBtn?.visibility = View.VISIBLE
            }

            TypeMenu.LIKE -> {
                removeBtn?.visibility = View.VISIBLE
            }

            TypeMenu.START_MESSAGE -> {
                removeBtn?.visibility = View.VISIBLE
                startMessage?.visibility = View.VISIBLE
            }

            TypeMenu.STOP_MESSAGE -> {
                removeBtn?.visibility = View.VISIBLE
                stopMessage?.visibility = View.VISIBLE
            }
            else -> {}
        }
    }

    override fun onClick(v: View) {

        when (v.id) {
            R.id.delete -> {
                // The listener and id are force-unwrapped, so onAttach must have succeeded and the
                // id argument must be set before any action button is tapped.
                mListener!!.onButtonClicked(Action.REMOVE, id!!)
            }

            R.id.stop_message -> {
                mListener!!.onButtonClicked(Action.STOP_MESSAGE, id!!)
            }

            R.id.start_message -> {
                mListener!!.onButtonClicked(Action.START_MESSAGE, id!!)
            }

            R.id.report -> {
                mListener!!.onButtonClicked(Action.REPORT, id!!)
            }

            R.id.cancel -> dismiss()
        }

        // Every tap, cancel included, ends here, so the listener callback runs while the sheet is
        // still shown and the sheet closes right after.
        dismiss()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        try {
            // A host that does not implement BottomSheetListener makes this cast throw, and the
            // rethrown message names the host.
            mListener = context as BottomSheetListener?
        } catch (e: ClassCastException) {
            throw ClassCastException(context!!.toString() + " must implement BottomSheetListener")
        }

    }

    enum class TypeMenu {
        FEEDBACK,
        LIKE,
        START_MESSAGE,
        STOP_MESSAGE
    }

    interface BottomSheetListener {
        fun onButtonClicked(action: Action, id: String)
    }

    enum class Action {
        REMOVE,
        REPORT,
        STOP_MESSAGE,
        START_MESSAGE
    }
}
