/*
 * Replaces Timber's default class-name tag with the calling file name, line number and method name
 * for every debug log line.
 */
package com.calreza.homesig

import timber.log.Timber

class DebugTree : Timber.DebugTree() {

    /**
     * Add line numbers to the timber tags.
     */
    override fun createStackElementTag(element: StackTraceElement): String {
        return String.format(
                "TIMBER(%s:%s)#%s",
                element.fileName,
                element.lineNumber,
                element.methodName)
    }
}
