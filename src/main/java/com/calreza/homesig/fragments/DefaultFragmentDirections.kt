/*
 * Supplies the argument-free navigation action from the default fragment to the client fragment;
 * the private constructor leaves only the companion factory.
 */
package com.calreza.homesig.fragments

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.calreza.homesig.R

class DefaultFragmentDirections private constructor() {
    companion object {
        fun actionDefaultFragmentToClientFragment(): NavDirections =
                ActionOnlyNavDirections(R.id.action_defaultFragment_to_clientFragment)
    }
}
