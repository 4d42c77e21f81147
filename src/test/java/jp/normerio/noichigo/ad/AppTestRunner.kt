package jp.normerio.noichigo.ad

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import standin.StandInServer

/**
 * Robolectric runner of the app's tests: starts the stand-in server (stubs/server) once per JVM and
 * keeps package standin out of the sandbox, so a test reaches the same server state
 * (StandInServer.maintenance, StandInServer.broken, StandInServer.data, StandInServer.requests, StandInServer.reset()).
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        StandInServer.start()
    }

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("standin.")
            .build()
}
