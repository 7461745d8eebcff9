/*
 * NOT IN THE BUILD (pom.xml excludes this file): the parts of NavGraph.kt whose screens or view
 * models do not compile yet, moved here unchanged so that nothing of the graph is lost. Each later
 * piece of work moves its destination block back into the NavHost of ChatNavGraph (NavGraph.kt)
 * and its imports back to that file, together with the first-login guide effect once
 * NotificationSettingsScreen exists (until then navigating to its route would fail).
 */
package com.zalreria.chat.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.zalreria.chat.di.AppContainer
import androidx.navigation.toRoute
import com.zalreria.chat.ui.groups.GroupChatScreen
import com.zalreria.chat.ui.groups.GroupChatViewModel
import com.zalreria.chat.ui.groups.GroupDetailsViewModel
import com.zalreria.chat.ui.groups.GroupDetailsScreen
import com.zalreria.chat.ui.groups.MemberPickerScreen
import com.zalreria.chat.ui.groups.MemberPickerViewModel
import com.zalreria.chat.ui.profile.PeerProfileScreen
import com.zalreria.chat.ui.profile.PeerProfileViewModel
import com.zalreria.chat.ui.profile.ProfileScreen
import com.zalreria.chat.ui.profile.ProfileViewModel
import com.zalreria.chat.ui.search.UserSearchScreen
import com.zalreria.chat.ui.search.UserSearchViewModel
import com.zalreria.chat.ui.settings.NotificationSettingsScreen
import kotlinx.coroutines.flow.first

/** Belongs in ChatNavGraph after the login/logout effect. */
@Composable
private fun FirstLoginGuide(container: AppContainer, navController: NavHostController, session: Boolean) {
    // First login: walk straight into the notification guide.
    // The flag keeps it from showing twice; the screen itself is also
    // reachable from the profile.
    LaunchedEffect(session) {
        // first() reads the stored flag once rather than observing it, so later changes to the
        // flag do not rerun this effect.
        if (session && !container.backgroundReceiving.guideShown.first()) {
            // Marked before navigating, so a later run of this effect after the session flips back
            // to true finds the flag set and skips the guide.
            container.backgroundReceiving.markGuideShown()
            // firstRun = true is how the settings screen knows it was opened by this guide and not
            // from the profile, where the route is built without it.
            navController.navigate(NotificationSettingsRoute(firstRun = true)) {
                launchSingleTop = true
            }
        }
    }
}

/** Belongs in the NavHost of ChatNavGraph after the conversation list destination. */
private fun NavGraphBuilder.laterDestinations(container: AppContainer, navController: NavHostController) {
        composable<ProfileRoute> {
            val viewModel: ProfileViewModel = viewModel {
                ProfileViewModel(container.profileRepository, container.authRepository)
            }
            // The background flag starts as true, so the profile shows receiving as enabled until
            // the stored value arrives.
            ProfileScreen(
                viewModel = viewModel,
                updates = container.updates,
                backgroundReceiving =
                    container.backgroundReceiving.enabled.collectAsStateWithLifecycle(initialValue = true).value,
                onNotificationSettings = {
                    navController.navigate(NotificationSettingsRoute()) {
                        launchSingleTop = true
                    }
                },
                onBack = { navController.popBackStack() },
            )
        }
        // firstRun comes from the route arguments, so the guide opened at first login and the
        // screen opened from the profile are one destination.
        composable<NotificationSettingsRoute> { entry ->
            NotificationSettingsScreen(
                background = container.backgroundReceiving,
                firstRun = entry.toRoute<NotificationSettingsRoute>().firstRun,
                onBack = { navController.popBackStack() },
            )
        }
        composable<UserSearchRoute> {
            val viewModel: UserSearchViewModel = viewModel {
                UserSearchViewModel(container.profileRepository)
            }
            // Picking a user opens their peer profile, not a chat; the chat starts from that
            // profile through openChat.
            UserSearchScreen(
                viewModel = viewModel,
                onBack = { navController.popBackStack() },
                onStartChat = { user -> navController.navigate(user.toProfileRoute()) },
            )
        }
        composable<PeerProfileRoute> { entry ->
            val route = entry.toRoute<PeerProfileRoute>()
            // The factory captures the route decoded on the entry's first composition; later
            // decodes for the same entry do not reach the view model.
            val viewModel: PeerProfileViewModel = viewModel {
                PeerProfileViewModel(
                    route = route.user,
                    chatRepository = container.chatRepository,
                    secretChatRepository = container.secretChatRepository,
                )
            }
            // openChat trims the stack back to the list, so the search and profile entries that
            // led here are dropped.
            PeerProfileScreen(
                viewModel = viewModel,
                onBack = { navController.popBackStack() },
                onOpenChat = { conversation -> openChat(navController, conversation) },
            )
        }
        // A null groupId means a new group is being created. A group id means members are being
        // added to an existing group, and onGroupReady below branches on this.
        composable<MemberPickerRoute> { entry ->
            val route = entry.toRoute<MemberPickerRoute>()
            val viewModel: MemberPickerViewModel = viewModel {
                MemberPickerViewModel(
                    groupId = route.groupId,
                    groupRepository = container.groupRepository,
                    profileRepository = container.profileRepository,
                )
            }
            MemberPickerScreen(
                viewModel = viewModel,
                onBack = { navController.popBackStack() },
                onGroupReady = { groupId ->
                    if (route.groupId == null) {
                        // A freshly created group: open its chat.
                        navController.navigate(GroupChatRoute(groupId)) {
                            launchSingleTop = true
                            // The new group's chat replaces the picker and everything above the
                            // list, leaving list and group chat on the stack.
                            popUpTo<ConversationListRoute>()
                        }
                    } else {
                        // Added members to an existing group — back to its details.
                        navController.popBackStack()
                    }
                },
            )
        }
        composable<GroupChatRoute> { entry ->
            val conversationId = entry.toRoute<GroupChatRoute>().conversationId
            // As with one-to-one chats, join runs once per time this entry enters composition.
            LaunchedEffect(conversationId) {
                container.chatRepository.join(conversationId)
            }
            val viewModel: GroupChatViewModel = viewModel {
                GroupChatViewModel(
                    conversationId = conversationId,
                    chatRepository = container.chatRepository,
                    groupRepository = container.groupRepository,
                    stickers = container.stickerRepository,
                )
            }
            // Details, profiles and sticker management are pushed above the group chat, so Back
            // from them returns here.
            GroupChatScreen(
                viewModel = viewModel,
                imageLoader = container.imageLoader,
                mediaRepository = container.mediaRepository,
                stickers = container.stickerRepository,
                voiceMedia = container.voiceMedia,
                onBack = { navController.popBackStack() },
                onOpenDetails = {
                    navController.navigate(GroupDetailsRoute(conversationId)) { launchSingleTop = true }
                },
                onOpenProfile = { user -> navController.navigate(user.toProfileRoute()) },
                onManageStickers = {
                    navController.navigate(StickerManageRoute) { launchSingleTop = true }
                },
            )
        }
        composable<GroupDetailsRoute> { entry ->
            val conversationId = entry.toRoute<GroupDetailsRoute>().conversationId
            val viewModel: GroupDetailsViewModel = viewModel {
                GroupDetailsViewModel(
                    conversationId = conversationId,
                    groupRepository = container.groupRepository,
                    chatRepository = container.chatRepository,
                )
            }
            // onLeft pops back to the list without removing it, so both the details and the group
            // chat beneath them are gone after leaving.
            GroupDetailsScreen(
                viewModel = viewModel,
                onBack = { navController.popBackStack() },
                onLeft = {
                    navController.popBackStack<ConversationListRoute>(inclusive = false)
                },
                onAddMembers = {
                    navController.navigate(MemberPickerRoute(conversationId)) { launchSingleTop = true }
                },
                onOpenMember = { user ->
                    if (user.id == container.chatRepository.myId.value) {
                        // The member whose id matches myId's current value is the user themselves,
                        // who gets the editable profile instead of a peer profile.
                        navController.navigate(ProfileRoute)
                    } else {
                        navController.navigate(user.toProfileRoute())
                    }
                },
            )
        }
}
