/*
 * Each test builds one AppHost. Construction starts the server and sets the base-URL property, and
 * launch() must come after. From then on, service is the same instance the activity is bound to.
 */
package com.rennerel.zbevpn

import android.app.Application
import android.content.ComponentName
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.rennerel.zbevpn.service.ZbeVpnService
import com.rennerel.zbevpn.ui.MainActivity
import controlplane.ControlPlaneStub
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of starting the app, which Android does on a phone: the control-plane stand-in
 * on a free loopback port with the base-URL setting pointing at it, ZbeVpnService created and its
 * binder handed to bindService, then MainActivity launched.
 */
class AppHost {
    val controlPlane: ControlPlaneStub = ControlPlaneStub().start()
    lateinit var service: ZbeVpnService
        private set

    init {
        // Set at construction, before launch, so that clients a test builds before launching also
        // reach the stub.
        System.setProperty("zbevpn.controlPlaneUrl", controlPlane.baseUrl)
    }

    fun launch(): ActivityScenario<MainActivity> {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // setupService runs onCreate, so a session the test saved earlier is restored here, before
        // the activity starts.
        service = Robolectric.setupService(ZbeVpnService::class.java)
        // This mapping is what makes Robolectric's bindService deliver this particular instance's
        // binder to the activity.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, ZbeVpnService::class.java),
            service.onBind(null),
        )
        return ActivityScenario.launch(MainActivity::class.java)
    }
}
