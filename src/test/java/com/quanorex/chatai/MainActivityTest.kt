package com.quanorex.chatai

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.App

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startBuildsTheBridgeWithWorkspaceFsAndLoadsTheApp() {
        val bridge = App(null).activity.bridge
        assertNotNull(bridge.getPlugin("WorkspaceFs"))
        assertEquals("https://localhost", shadowOf(bridge.webView).lastLoadedUrl)
    }
}
