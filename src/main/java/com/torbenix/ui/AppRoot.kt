/*
 * Wires every screen into one NavHost keyed by the route strings in Routes, and hands each screen
 * plain callbacks instead of the controller. Review and stack take an eventId path argument.
 * Review is reached from both preview and captures, and stack only from review. Every back action
 * just pops the current entry.
 */
package com.torbenix.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.torbenix.ui.captures.CapturesScreen
import com.torbenix.ui.preview.PreviewScreen
import com.torbenix.ui.review.ReviewScreen
import com.torbenix.ui.settings.SettingsScreen
import com.torbenix.ui.stack.StackScreen

/**
 * Top-level navigation graph: preview is the home screen; settings, captures,
 * review and stack are pushed on top.
 */
@Composable
fun AppRoot() {
    // Remembered so the same controller and back stack survive recomposition.
    val nav = rememberNavController()
    NavHost(navController = nav, startDestination = Routes.PREVIEW) {
        composable(Routes.PREVIEW) {
            PreviewScreen(
                onOpenSettings = { nav.navigate(Routes.SETTINGS) },
                onOpenCaptures = { nav.navigate(Routes.CAPTURES) },
                onOpenEvent = { id -> nav.navigate(Routes.review(id)) },
            )
        }
        composable(Routes.SETTINGS) {
            SettingsScreen(onBack = { nav.popBackStack() })
        }
        composable(Routes.CAPTURES) {
            CapturesScreen(
                onBack = { nav.popBackStack() },
                onOpenEvent = { id -> nav.navigate(Routes.review(id)) },
            )
        }
        composable(
            route = Routes.REVIEW,
            arguments = listOf(navArgument("eventId") { type = NavType.StringType }),
        ) { backStack ->
            val eventId = backStack.arguments?.getString("eventId").orEmpty()
            ReviewScreen(
                eventId = eventId,
                onBack = { nav.popBackStack() },
                onOpenStack = { nav.navigate(Routes.stack(eventId)) },
            )
        }
        composable(
            route = Routes.STACK,
            arguments = listOf(navArgument("eventId") { type = NavType.StringType }),
        ) { backStack ->
            val eventId = backStack.arguments?.getString("eventId").orEmpty()
            StackScreen(
                eventId = eventId,
                onBack = { nav.popBackStack() },
            )
        }
    }
}
