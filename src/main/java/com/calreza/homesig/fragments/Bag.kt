/*
 * Holds a broadcast callback that does nothing until something assigns it.
 */
package com.calreza.homesig.fragments

open class Bag{
    var broadcast: (cmd:String, data:Any)->Unit = {_,_->}
}
