/*
 * Hosts the client screen and hands its work to four extensions that share one ClientBag.
 * onCreateView fills the bag, wires the command observer and the broadcast callback, and creates
 * the extensions once. Later, lifecycle callbacks and menu selections pass to each extension in
 * list order. Commands reach the extensions through hub under the key "command", while broadcasts
 * use whatever key the caller passes.
 */
package com.calreza.homesig.fragments.client

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.calreza.homesig.MainActivity
import com.calreza.homesig.R
import com.calreza.homesig.fragments.Extension
import com.calreza.homesig.localstorage.SavedPref
import com.calreza.homesig.util.Command

import timber.log.Timber

class ClientFragment : Fragment() {
    private val extensions = ArrayList<Extension>()
    private val bag = ClientBag()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (activity as MainActivity).supportActionBar?.setDisplayHomeAsUpEnabled(false)

        bag.fragment = this
        // Opens the private preferences file named PREF through the activity; activity!! throws if
        // the fragment is not attached.
        val sharedPref = activity!!.getSharedPreferences("PREF", Context.MODE_PRIVATE)
        bag.savedPref = SavedPref(sharedPref)

        // Forward each new command once to all extensions
        bag.commListener = Observer { command ->
            if(command!= bag.service.lastCommand) {
                // The command is stored before the fan-out, so a following command equal to it is
                // dropped rather than delivered again.
                bag.service.lastCommand = command
                extensions.forEach {
                    it.hub("command", command)
                }
            }
        }

        // Unlike commListener, broadcast forwards every call with no duplicate check.
        bag.broadcast = { cmd:String, data:Any -> extensions.forEach{
            it.hub(cmd , data)
        }}

        // Lifecycle calls, commands and menu items reach the extensions in this order. A view
        // created again for the same fragment keeps the same extensions.
        if (extensions.isEmpty()) {
            extensions.add(UIExtension(bag))
            extensions.add(ServiceExtension(bag))
            extensions.add(FirestoreExtension(bag))
            extensions.add(WebRtcExtension(bag))
        }

        setHasOptionsMenu(true)

        return inflater.inflate(R.layout.fragment_client, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        extensions.forEach { it.onViewCreated() }
    }

    override fun onPause() {
        Timber.d("onPause")
        extensions.forEach { it.onPause() }
        super.onPause()
    }

    override fun onResume() {
        Timber.d("onResume")
        extensions.forEach { it.onResume() }
        super.onResume()
    }

    override fun onDestroy() {
        Timber.d("onDestroy")
        extensions.forEach { it.onDestroy() }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Timber.d("onOptionsItemSelected")
        // Stops at the first extension that returns true, so later extensions never see that item.
        extensions.forEach{ if(it.onOptionsItemSelected(item)) return true }
        return super.onOptionsItemSelected(item)
    }


}
