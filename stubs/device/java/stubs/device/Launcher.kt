// The device's part: starts the stand-in server, then runs the app under Robolectric as a phone would, and
// reads one command a line from standard input (see README, "Start"). Not a test.
package stubs.device

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

object Launcher {
    @JvmStatic fun main(args: Array<String>) {
        stubs.server.StubServer.start()
        val result = JUnitCore.runClasses(DeviceSession::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceSession {
    @Test fun run() {
        val phone = Phone()
        // time runs only in the commands, so a first `network off` comes before the app looks at the network
        phone.launch()
        println("ready")
        while (true) {
            val line = readLine() ?: break
            val words = line.trim().split(Regex("\\s+"))
            val rest = line.trim().substringAfter(' ', "")
            val ok = runCatching {
                when (words[0]) {
                    "" -> true
                    "screen" -> { print(phone.screen()); true }
                    "tap" -> phone.tap(rest)
                    "type" -> phone.type(words[1], rest.substringAfter(' ', ""))
                    "scroll" -> phone.scroll(rest)
                    "back" -> { phone.back(); true }
                    "restart" -> { phone.restart(); phone.pump(1.0); true }
                    "wait" -> { phone.pump(words.getOrNull(1)?.toDouble() ?: 5.0); true }
                    "network" -> { phone.network(words.getOrNull(1) != "off"); phone.pump(0.5); true }
                    "push" -> { phone.push(words.drop(1).associate { it.substringBefore('=') to it.substringAfter('=') }); true }
                    "gcm" -> { phone.gcm(words.drop(1).associate { it.substringBefore('=') to it.substringAfter('=') }); true }
                    "notification" -> phone.openNotification()
                    "web" -> phone.webRedirect()
                    "shot" -> { phone.shot(File(rest)); true }
                    "http" -> { println(phone.http(words[1], words[2], rest.split(' ', limit = 3).getOrNull(2))); phone.pump(0.5); true }
                    else -> { println("commands: screen, tap ID|TEXT, type ID TEXT, scroll [ID], back, wait [SECONDS], network on|off, restart, push KEY=VALUE..., gcm KEY=VALUE..., notification, web, shot FILE.png, http METHOD URL [BODY]"); true }
                }
            }.getOrElse { println("error: $it"); false }
            // A phone would hand these intents to another app, but here each one is only printed
            // with its data URI and then dropped once the command ends.
            if (phone.outside.isNotEmpty()) { phone.outside.forEach { println("outside the app: $it ${it.dataString ?: ""}") }; phone.outside.clear() }
            println(if (ok) "ok" else "not found: $rest")
        }
        phone.stop()
    }
}
