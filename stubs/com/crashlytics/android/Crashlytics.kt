// Stand-in for the Crashlytics kit: an object that Fabric.with starts; it reports nothing.
package com.crashlytics.android

/**
 * Reports no crashes, unlike the Crashlytics kit.
 */
class Crashlytics
