/*
 * Navigates from onResume, so the hop to the client fragment runs every time this destination is
 * resumed, not only when it is first created.
 */
package com.calreza.homesig.fragments

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment

/**
 * The nav graph's start destination: it moves on to the client fragment at once.
 */
class DefaultFragment : Fragment() {
    override fun onResume() {
        super.onResume()
        NavHostFragment.findNavController(this)
            .navigate(DefaultFragmentDirections.actionDefaultFragmentToClientFragment())
    }
}
