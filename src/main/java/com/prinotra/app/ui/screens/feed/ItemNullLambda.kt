/*
 * A function object that ignores its argument and always returns null.
 */
package com.prinotra.app.ui.screens.feed

object ItemNullLambda : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
