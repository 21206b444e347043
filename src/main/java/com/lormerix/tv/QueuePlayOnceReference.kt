/*
 * Binds one MainActivity's queuePlayOnceCompletion as a one-argument function object and forwards
 * each invoked assignment id to that activity.
 */
package com.lormerix.tv

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class QueuePlayOnceReference(receiver: MainActivity) : FunctionReferenceImpl(
    1, receiver, MainActivity::class.java, "queuePlayOnceCompletion", "queuePlayOnceCompletion(I)V", 0,
), Function1<Int, Any?> {
    override fun invoke(assignmentId: Int) = (receiver as MainActivity).queuePlayOnceCompletion(assignmentId)
}
