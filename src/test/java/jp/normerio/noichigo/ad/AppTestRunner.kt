package jp.normerio.noichigo.ad

import org.junit.runners.model.FrameworkMethod
import org.robolectric.DefaultTestLifecycle
import org.robolectric.RobolectricTestRunner
import org.robolectric.TestLifecycle
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import standin.StandInServer
import java.lang.reflect.Method

/**
 * Robolectric runner of the app's tests: starts the stand-in server (stubs/server) once per JVM and
 * keeps package standin out of the sandbox, so a test reaches the same server state
 * (StandInServer.maintenance, StandInServer.data, StandInServer.requests, StandInServer.reset()).
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        StandInServer.start()
    }

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("standin.")
            .build()

    override fun getTestLifecycleClass(): Class<out TestLifecycle> = AppTestLifecycle::class.java

    /**
     * Each test starts the app as a new process would, but Robolectric keeps one class loader for all
     * tests: LeakCanary's once-per-process install is undone after each test.
     */
    class AppTestLifecycle : DefaultTestLifecycle() {
        override fun afterTest(method: Method) {
            Class.forName("com.squareup.leakcanary.internal.LeakCanaryInternals")
                .getField("installedRefWatcher").set(null, null)
        }
    }
}
