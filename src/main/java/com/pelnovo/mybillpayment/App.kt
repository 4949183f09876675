/*
 * Wires the session store and shared services at app startup, then forwards whole-app foreground
 * and background changes to Session, which uses them to enforce its inactivity timeout.
 */
package com.pelnovo.mybillpayment

import android.app.Application
import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.pelnovo.mybillpayment.data.localSources.Session

class App : Application(), LifecycleObserver {
    override fun onCreate() {
        super.onCreate()

        val applicationContext: Context = this

        // Must come before any Session property is read, because this setter creates the
        // SharedPreferences those properties use.
        Session.instance.applicationContext = applicationContext

        Services.initialize(applicationContext)

        // ProcessLifecycleOwner reports ON_START and ON_STOP for the whole process, so switching
        // between screens does not count as leaving the app.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForeground() {
        Session.instance.onAppOpened()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrpinded() {
        Session.instance.onAppStopped()
    }
}
