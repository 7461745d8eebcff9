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
import androidx.compose.ui.platform.LocalContext
import com.zalreria.chat.media.ImageCompressor
import com.zalreria.chat.ui.chat.ChatScreen
import com.zalreria.chat.ui.chat.ChatViewModel
import com.zalreria.chat.ui.groups.GroupChatScreen
import com.zalreria.chat.ui.groups.GroupChatViewModel
import com.zalreria.chat.ui.groups.GroupDetailsViewModel
import com.zalreria.chat.ui.groups.GroupDetailsScreen
import com.zalreria.chat.ui.groups.MemberPickerScreen
import com.zalreria.chat.ui.groups.MemberPickerViewModel
import com.zalreria.chat.ui.stickers.StickerManageScreen
import com.zalreria.chat.ui.stickers.StickerManageViewModel
import com.zalreria.chat.ui.stickers.StickerPackEditScreen
import com.zalreria.chat.ui.stickers.StickerPackEditViewModel

/** Belongs in the NavHost of ChatNavGraph after the conversation list destination. */
private fun NavGraphBuilder.laterDestinations(container: AppContainer, navController: NavHostController) {
        composable<ChatRoute> { entry ->
            val route = entry.toRoute<ChatRoute>()
            // Keyed on the conversation id, join runs when this entry enters composition and not
            // on every recomposition.
            LaunchedEffect(route.conversationId) {
                container.chatRepository.join(route.conversationId)
            }
            val viewModel: ChatViewModel = viewModel {
                ChatViewModel(
                    conversationId = route.conversationId,
                    peer = route.peer,
                    chatRepository = container.chatRepository,
                    stickers = container.stickerRepository,
                    secretChatRepository = container.secretChatRepository,
                    secret = route.secret,
                )
            }
            ChatScreen(
                viewModel = viewModel,
                imageLoader = container.imageLoader,
                mediaRepository = container.mediaRepository,
                voiceMedia = container.voiceMedia,
                stickers = container.stickerRepository,
                onBack = { navController.popBackStack() },
                onOpenProfile = { user -> navController.navigate(user.toProfileRoute()) },
                onManageStickers = {
                    navController.navigate(StickerManageRoute) { launchSingleTop = true }
                },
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
        composable<StickerManageRoute> {
            val viewModel: StickerManageViewModel = viewModel {
                StickerManageViewModel(container.stickerRepository)
            }
            StickerManageScreen(
                viewModel = viewModel,
                imageLoader = container.imageLoader,
                stickers = container.stickerRepository::stickerModel,
                onBack = { navController.popBackStack() },
                onOpenPack = { packId ->
                    navController.navigate(StickerPackEditRoute(packId)) { launchSingleTop = true }
                },
            )
        }
        composable<StickerPackEditRoute> { entry ->
            val packId = entry.toRoute<StickerPackEditRoute>().packId
            // Read here in composition because the viewModel factory lambda below is not a
            // composable and cannot read composition locals.
            val context = LocalContext.current
            val viewModel: StickerPackEditViewModel = viewModel {
                // applicationContext keeps the compressor, and so the view model holding its
                // compress reference, from retaining the activity, which a scoped view model can
                // outlive across configuration changes.
                val compressor = ImageCompressor(context.applicationContext)
                StickerPackEditViewModel(
                    packId = packId,
                    repository = container.stickerRepository,
                    compressor = compressor::compress,
                )
            }
            // The same stickerModel lookup as the manage screen is passed, so both screens resolve
            // sticker images the same way.
            StickerPackEditScreen(
                viewModel = viewModel,
                imageLoader = container.imageLoader,
                stickers = container.stickerRepository::stickerModel,
                onBack = { navController.popBackStack() },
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
