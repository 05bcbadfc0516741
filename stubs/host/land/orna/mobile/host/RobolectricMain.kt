/*
 * Runs one Robolectric-run class of the host stand-ins or the example (the start's PhoneLauncher,
 * the playback example) outside the tests: the first argument names the class, the rest are links.
 */
package land.orna.mobile.host

import kotlin.system.exitProcess
import org.junit.runner.JUnitCore

object RobolectricMain {
    const val LINKS = "land.orna.mobile.host.links"

    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty(LINKS, args.drop(1).joinToString("\n"))
        val result = JUnitCore().run(Class.forName(args[0]))
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
