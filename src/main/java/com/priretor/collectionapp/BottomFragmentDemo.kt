/*
 * Shows a bottom sheet that opens at the full height of the window, already expanded, and that the
 * user cannot drag. onCreateDialog installs a show listener that finds the sheet's container,
 * stretches it to match its parent and sets its behavior. onCreateView inflates the layout, paints
 * it white, builds the helper handlers from the fragment's context and activity, and wires the
 * close button to dismiss().
 */
package com.priretor.collectionapp

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import com.priretor.collectionapp.classes.HandlerApi
import com.priretor.collectionapp.classes.HandlerDatabase
import com.priretor.collectionapp.classes.HandlerFiles
import com.priretor.collectionapp.classes.HandlerPhoto
import com.priretor.collectionapp.classes.HandlerUtilities
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class BottomFragmentDemo : BottomSheetDialogFragment() {

    private lateinit var handlerApi: HandlerApi
    private lateinit var handlerDatabase: HandlerDatabase
    private lateinit var handlerUtilities: HandlerUtilities
    private lateinit var handlerFiles: HandlerFiles
    private lateinit var handlerPhotos: HandlerPhoto
    internal lateinit var context: Context
    internal lateinit var activity: Activity
    private var userId: String = ""
    private var userSession: String = ""
    private lateinit var closeButton: ImageButton


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // With a null root, the layout_* attributes on the layout's root element are not applied
        // at inflation.
        val view: View = inflater.inflate(R.layout.bottom_fragment_demo, null)
        view.setBackgroundColor(resources.getColor(R.color.white))
        // requireContext and requireActivity throw if the fragment is not attached, and the
        // handlers below need both values set first.
        context = requireContext()
        activity = requireActivity()
        handlerApi = HandlerApi(context, activity)
        handlerDatabase = HandlerDatabase(context)
        handlerUtilities = HandlerUtilities(context, activity)
        handlerFiles = HandlerFiles(context, activity)
        handlerPhotos = HandlerPhoto(context, activity)


        closeButton = view.findViewById(R.id.button_close)
        closeButton.setOnClickListener { dismiss() }

        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        @SuppressLint("PrivateResource")
        val dialog = BottomSheetDialog(requireContext(), theme)
        // The listener runs once the dialog is shown, which is when the design_bottom_sheet
        // container can be found in the dialog.
        dialog.setOnShowListener {
            val d = it as BottomSheetDialog
            val parentLayout: View? =
                d.findViewById(com.google.android.material.R.id.design_bottom_sheet)
            // If the container is not found, the sheet keeps its default height and behavior.
            if(parentLayout != null) {
                val behaviour = BottomSheetBehavior.from(parentLayout)
                setupFullHeight(parentLayout)
                // Setting the state to expanded skips the collapsed peek height.
                behaviour.state = BottomSheetBehavior.STATE_EXPANDED
                val behavior = BottomSheetBehavior.from(parentLayout)
                // With dragging turned off, a swipe cannot collapse or hide the sheet. The close
                // button remains the fragment's own way to dismiss it.
                behavior.isDraggable = false
            }

        }
        return dialog
    }

    /**
     * Setting MATCH_PARENT as the container's height makes it fill its parent. Assigning the
     * params back to the view makes it lay out again.
     */
    private fun setupFullHeight(bottomSheet: View) {
        //Setup maximum height
        val layoutParams = bottomSheet.layoutParams
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        bottomSheet.layoutParams = layoutParams
    }
    companion object {
        /**
         * The fragment is built without an arguments bundle.
         */
        fun newInstance(): BottomFragmentDemo {
            val f = BottomFragmentDemo()
            return f
        }
    }
}
