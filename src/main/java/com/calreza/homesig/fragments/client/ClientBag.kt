/*
 * Shared state for the client screen's extensions. The fragment sets fragment, savedPref and
 * commListener in onCreateView. Every field here is lateinit, so reading one before it is assigned
 * throws.
 */
package com.calreza.homesig.fragments.client

import androidx.lifecycle.Observer

import com.calreza.homesig.ads.AdsHandler
import com.calreza.homesig.billing.BillingHandler
import com.calreza.homesig.fragments.Bag
import com.calreza.homesig.localstorage.SavedPref
import com.calreza.homesig.services.ForegroundService
import com.calreza.homesig.util.Command
import com.calreza.homesig.util.TopSnack

class ClientBag  :Bag() {
    lateinit var fragment: ClientFragment
    lateinit var adsHandler:AdsHandler
    lateinit var billingHandler:BillingHandler
    lateinit var savedPref: SavedPref

    lateinit var commListener: Observer<Command>
    lateinit var service:ForegroundService
    lateinit var snack:TopSnack
}
