package com.pelnovo.mybillpayment

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * networkIO runs work off the main thread; mainThread posts it to the main looper, where the
 * screens' callbacks must run.
 */
object AppExecutors {

    private val networkIO = Executors.newFixedThreadPool(3)

    private val mainThread = Executor { command -> Handler(Looper.getMainLooper()).post(command) }

    fun networkIO(): Executor = networkIO

    fun mainThread(): Executor = mainThread
}
