/*
 * Builds the app's only navigation graph and wires every screen to repositories held by the
 * AppContainer. The logged-in flag picks the start destination. Three effects keyed on it move the
 * user between the login screen and the conversation list, open the notification guide once, and
 * open a chat queued by background receiving. The private helpers turn conversations and users
 * into typed route objects, and each destination rebuilds its arguments with toRoute and creates a
 * view model scoped to its back stack entry. Avatar loading reaches every screen through a
 * composition local that wraps the NavHost.
 */
package com.zalreria.chat.ui.navigation

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import com.zalreria.chat.data.model.Conversation
import com.zalreria.chat.data.model.User
import com.zalreria.chat.di.AppContainer
import com.zalreria.chat.media.ImageCompressor
import com.zalreria.chat.ui.AvatarImages
import com.zalreria.chat.ui.LocalAvatarImages
import com.zalreria.chat.ui.auth.AuthViewModel
import com.zalreria.chat.ui.auth.LoginScreen
import com.zalreria.chat.ui.chat.ChatScreen
import com.zalreria.chat.ui.chat.ChatViewModel
import com.zalreria.chat.ui.conversations.ConversationListScreen
import com.zalreria.chat.ui.conversations.ConversationListViewModel
import com.zalreria.chat.ui.profile.PeerProfileScreen
import com.zalreria.chat.ui.profile.PeerProfileViewModel
import com.zalreria.chat.ui.profile.ProfileScreen
import com.zalreria.chat.ui.profile.ProfileViewModel
import com.zalreria.chat.ui.search.UserSearchScreen
import com.zalreria.chat.ui.search.UserSearchViewModel
import com.zalreria.chat.ui.settings.NotificationSettingsScreen
import com.zalreria.chat.ui.groups.GroupChatScreen
import com.zalreria.chat.ui.groups.GroupChatViewModel
import com.zalreria.chat.ui.groups.GroupDetailsScreen
import com.zalreria.chat.ui.groups.GroupDetailsViewModel
import com.zalreria.chat.ui.groups.MemberPickerScreen
import com.zalreria.chat.ui.groups.MemberPickerViewModel
import com.zalreria.chat.ui.stickers.StickerManageScreen
import com.zalreria.chat.ui.stickers.StickerManageViewModel
import com.zalreria.chat.ui.stickers.StickerPackEditScreen
import com.zalreria.chat.ui.stickers.StickerPackEditViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/** Opens a conversation on top of the conversation list. */
private fun openChat(nav: NavController, conversation: Conversation) {
    // popUpTo without inclusive keeps the conversation list and removes everything above it. For
    // example, a stack of list, search, peer profile becomes list, chat, so Back returns to the
    // list.
    nav.navigate(conversation.toChatRoute()) {
        launchSingleTop = true
        popUpTo<ConversationListRoute>()
    }
}

/**
 * A group conversation needs only its id. A one-to-one chat carries the peer's id, names, avatar
 * version and the secret value in its route, so the chat screen gets them from its arguments.
 */
private fun Conversation.toChatRoute(): Any {
    if (isGroup) return GroupChatRoute(id)
    // A non-group conversation without a peer throws IllegalStateException here, so callers must
    // pass only groups or one-to-one conversations whose peer is set.
    val peer = checkNotNull(peer)
    return ChatRoute(
        conversationId = id,
        peerId = peer.id,
        peerUsername = peer.username,
        peerDisplayName = peer.displayName,
        peerAvatarVersion = peer.avatarVersion,
        secret = secret,
    )
}

/**
 * Copies the user's id, names and avatar version into a route; nothing else about the user travels
 * with it.
 */
private fun User.toProfileRoute() =
    PeerProfileRoute(
        userId = id,
        username = username,
        displayName = displayName,
        avatarVersion = avatarVersion,
    )

/**
 * App navigation.
 */
@Composable
fun ChatNavGraph(container: AppContainer) {
    // Null until the flow emits, then true or false. The early return below ends this composition,
    // so no NavController or effect exists before the first value.
    val loggedIn by container.authRepository.isLoggedIn().collectAsStateWithLifecycle(initialValue = null)
    // Wait for the first value so a returning user never flashes
    // through the login screen.
    val session = loggedIn ?: return
    val navController = rememberNavController()
    // Decided once per graph; the reactive effect below keeps it honest.
    val startDestination = remember { if (session) ConversationListRoute else LoginRoute }

    // Keyed on session, so it runs once the flag is first known and again each time it flips.
    LaunchedEffect(session) {
        // True only when the top entry is the login screen; with no entry yet it is false.
        val onLogin = navController.currentBackStackEntry?.destination
            ?.hasRoute<LoginRoute>() == true
        // Navigation happens exactly when the flag and the screen disagree: logged in while on
        // login, or logged out anywhere else. Logging out from the profile gives false and false,
        // so the login screen replaces the stack. A cold start with a session shows the list, true
        // against false, so nothing happens.
        if (session == onLogin) {
            navController.navigate(if (session) ConversationListRoute else LoginRoute) {
                // Popping up to the graph's own id inclusively clears every entry, so Back from
                // the new screen cannot return to a screen that belongs to the other state.
                popUpTo(navController.graph.id) { inclusive = true }
            }
        }
    }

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
            // from the profile, where the route is built without it. navigate needs the main
            // thread: the effect already runs there (immediate: no dispatch), except under an
            // unconfined effect dispatcher (Compose UI tests), which goes on in DataStore's thread.
            withContext(Dispatchers.Main.immediate) {
                navController.navigate(NotificationSettingsRoute(firstRun = true)) {
                    launchSingleTop = true
                }
            }
        }
    }

    // Open a pending chat once logged in.
    val pendingChat by container.backgroundReceiving.pendingChat.collectAsStateWithLifecycle()
    // Reruns whenever the session or the pending chat changes, so a chat queued while logged out
    // is opened right after login.
    LaunchedEffect(session, pendingChat) {
        val ping = pendingChat ?: return@LaunchedEffect
        // Returning here leaves the pending chat in place; it is consumed only on the logged-in
        // path.
        if (!session) return@LaunchedEffect
        // A conversation that fails to load cannot be opened; the pending
        // chat is consumed either way.
        val conversation = try {
            container.chatRepository.conversation(ping.conversationId)
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            null
        }
        // On the main thread, as the guide's effect above, and in one block: consuming restarts
        // this effect, which must not cancel a navigation still waiting to be dispatched.
        withContext(Dispatchers.Main.immediate) {
            // Consuming changes pendingChat, so the next run of this effect finds null and returns
            // at once.
            container.backgroundReceiving.consumePendingChat()
            if (conversation == null) return@withContext
            // Same options as openChat: a single chat entry, sitting directly on the conversation
            // list.
            navController.navigate(conversation.toChatRoute()) {
                launchSingleTop = true
                popUpTo<ConversationListRoute>()
            }
        }
    }

    // Built once for this composition from the shared image loader and the two avatarUrl lookups,
    // one for users and one for groups.
    val avatarImages = remember {
        AvatarImages(
            imageLoader = container.imageLoader,
            url = container.profileRepository::avatarUrl,
            groupUrl = container.groupRepository::avatarUrl,
        )
    }

    // Every screen inside the NavHost reads this same AvatarImages through LocalAvatarImages.
    CompositionLocalProvider(LocalAvatarImages provides avatarImages) {
    // Forward entries fade in over 220 ms while sliding in from one twelfth of the width on the
    // right, and pops slide in from the left by the same amount. Leaving screens fade out in 150
    // ms, and popped ones also slide right. On a 1080 px wide screen the offset is 90 px.
    NavHost(
        navController = navController,
        startDestination = startDestination,
        enterTransition = {
            fadeIn(tween(220)) +
                slideInHorizontally(tween(260, easing = FastOutSlowInEasing)) { width -> width / 12 }
        },
        exitTransition = { fadeOut(tween(150)) },
        popEnterTransition = {
            fadeIn(tween(220)) +
                slideInHorizontally(tween(260, easing = FastOutSlowInEasing)) { width -> -width / 12 }
        },
        popExitTransition = {
            fadeOut(tween(150)) + slideOutHorizontally(tween(220)) { width -> width / 12 }
        },
    ) {
        composable<LoginRoute> {
            // The factory lambda runs only when this back stack entry has no AuthViewModel yet, so
            // the view model survives recomposition and lasts until the entry is popped.
            val viewModel: AuthViewModel = viewModel { AuthViewModel(container.authRepository) }
            LoginScreen(viewModel = viewModel)
        }
        composable<ConversationListRoute> {
            val viewModel: ConversationListViewModel = viewModel {
                ConversationListViewModel(container.chatRepository, container.profileRepository)
            }
            // onOpen needs no popUpTo because the list is the top entry when a row is tapped, so
            // the chat lands directly on it.
            ConversationListScreen(
                viewModel = viewModel,
                onOpen = { conversation ->
                    navController.navigate(conversation.toChatRoute()) { launchSingleTop = true }
                },
                onNewChat = { navController.navigate(UserSearchRoute) { launchSingleTop = true } },
                onProfile = { navController.navigate(ProfileRoute) { launchSingleTop = true } },
                onNewGroup = { navController.navigate(MemberPickerRoute()) { launchSingleTop = true } },
            )
        }
        composable<ProfileRoute> {
            val viewModel: ProfileViewModel = viewModel {
                ProfileViewModel(container.profileRepository, container.authRepository)
            }
            // The background flag starts as true, so the profile shows receiving as enabled until
            // the stored value arrives.
            ProfileScreen(
                viewModel = viewModel,
                updates = container.updates,
                backgroundReceivingOn =
                    container.backgroundReceiving.enabled.collectAsStateWithLifecycle(initialValue = true).value,
                onOpenNotifications = {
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
                    user = route.user,
                    chatRepository = container.chatRepository,
                    secrets = container.secretChatRepository,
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
                    groups = container.groupRepository,
                    profiles = container.profileRepository,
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
            // As with one-to-one chats, the opened-conversation report runs once per time this
            // entry enters composition.
            LaunchedEffect(conversationId, block = ConversationOpenedById(container, conversationId))
            val viewModel: GroupChatViewModel = viewModel {
                GroupChatViewModel(
                    id = conversationId,
                    chat = container.chatRepository,
                    groups = container.groupRepository,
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
                    id = conversationId,
                    groups = container.groupRepository,
                    chat = container.chatRepository,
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
        composable<ChatRoute> { entry ->
            val route = entry.toRoute<ChatRoute>()
            // Keyed on the conversation id, the opened-conversation report runs when this entry
            // enters composition and not on every recomposition.
            LaunchedEffect(route.conversationId, block = ConversationOpenedByRoute(container, route))
            val viewModel: ChatViewModel = viewModel {
                ChatViewModel(
                    conversationId = route.conversationId,
                    peer = route.peer,
                    chatRepository = container.chatRepository,
                    stickers = container.stickerRepository,
                    secrets = container.secretChatRepository,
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
        composable<StickerManageRoute> {
            val viewModel: StickerManageViewModel = viewModel {
                StickerManageViewModel(container.stickerRepository)
            }
            StickerManageScreen(
                viewModel = viewModel,
                imageLoader = container.imageLoader,
                fileUrl = container.stickerRepository::fileUrl,
                onBack = { navController.popBackStack() },
                onEdit = { packId ->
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
                // sticker reference, from retaining the activity, which a scoped view model can
                // outlive across configuration changes.
                val compressor = ImageCompressor(context.applicationContext)
                StickerPackEditViewModel(
                    packId = packId,
                    stickers = container.stickerRepository,
                    encode = compressor::sticker,
                )
            }
            // The same fileUrl lookup as the manage screen is passed, so both screens resolve
            // sticker images the same way.
            StickerPackEditScreen(
                viewModel = viewModel,
                imageLoader = container.imageLoader,
                fileUrl = container.stickerRepository::fileUrl,
                onBack = { navController.popBackStack() },
            )
        }
    }
    }
}
