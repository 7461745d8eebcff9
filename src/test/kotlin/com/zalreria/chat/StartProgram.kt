/*
 * Starts the program for a look at it (not part of the test run: the name matches no Surefire
 * pattern). MainActivity runs under Robolectric against the backend replacement, the one named by
 * -Dchat.baseUrl or else one started here, and what the screen shows is saved as PNGs:
 * target/screenshots/start-login.png, then, after registering a new user, start-list.png.
 *   mvn -B -o test -Dtest=StartProgram [-Dchat.baseUrl=http://127.0.0.1:8080]
 */
package com.zalreria.chat

import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartProgram {
    companion object {
        // Before the Application starts, which builds AppContainer from chat.baseUrl.
        @BeforeClass @JvmStatic fun backend() { println("backend replacement: ${TestBackend.baseUrl}") }
    }

    private val compose = mainActivityRule()

    @get:Rule val rules = startRules(compose)

    @Test fun start() {
        compose.waitForText("用户名")
        println("screen: " + compose.shot(compose.activity.window, "start-login"))
        compose.submitLogin(freshName("demo"), "secret123", "注册")
        compose.skipGuide()
        compose.waitForText("从一句你好开始")
        println("screen: " + compose.shot(compose.activity.window, "start-list"))
    }
}
