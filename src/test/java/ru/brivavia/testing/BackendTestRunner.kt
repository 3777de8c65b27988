package ru.brivavia.testing

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * The Robolectric runner for tests that talk to the backend stand-in (stubs/server). The stand-in's
 * classes are left to the JVM's class loader rather than each test sandbox's, so that
 * BackendStandIn.startOnce() gives one server, with one store, for the whole JVM. Each test ends
 * with [SettlingTestLifecycle].
 */
class BackendTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod?): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("ru.kingdom.standin")
            .build()

    override fun getTestLifecycleClass() = SettlingTestLifecycle::class.java
}
