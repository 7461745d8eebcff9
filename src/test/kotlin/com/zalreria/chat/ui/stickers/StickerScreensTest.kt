/*
 * Tests sticker view models and Compose screens over real OkHttp clients, against one ChatBackend
 * shared by the class. login makes a new account with its own folder for the token and sticker
 * DataStore files and starts its sticker session. png writes a solid red image to use as input.
 * View model work resumes on the main looper, so until runs that looper while it polls. Several
 * tests use two accounts: an owner who makes a pack or sticker, and a second user who sees and
 * adds it.
 */
package com.zalreria.chat.ui.stickers

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.core.app.ApplicationProvider
import coil3.ImageLoader
import com.zalreria.chat.data.local.TokenStore
import com.zalreria.chat.data.remote.ApiClient
import com.zalreria.chat.data.remote.toTokens
import com.zalreria.chat.data.repository.StickerRepository
import com.zalreria.chat.freshName
import com.zalreria.chat.media.CropArea
import com.zalreria.chat.media.ImageCompressor
import com.zalreria.chat.stub.ChatBackend
import com.zalreria.chat.waitForText
import io.ktor.client.engine.okhttp.OkHttp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

/** Sticker management, pack editing, the pack sheet and the panel against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class StickerScreensTest {
    companion object {
        // Its own backend: TestBackend's is for the MainActivity tests, whose sandbox differs.
        private lateinit var backend: ChatBackend
        /**
         * Started once per class, so the accounts of all tests here live on one server.
         */
        @BeforeClass @JvmStatic fun start() { backend = ChatBackend().start() }
        @AfterClass @JvmStatic fun stop() = backend.close()
    }

    @get:Rule val compose = createComposeRule()
    @get:Rule val folder = TemporaryFolder()

    private val context: Application = ApplicationProvider.getApplicationContext()
    private val compressor = ImageCompressor(context)
    private val loader = ImageLoader.Builder(context).build()

    private class Account(val api: ApiClient, val stickers: StickerRepository)

    /**
     * Blocks the test thread. newFolder gives each account separate token and sticker files, even
     * when a test logs in twice. startSession is called with the account's own id before the
     * account is handed out.
     */
    private fun login(prefix: String): Account = runBlocking {
        val dir = folder.newFolder()
        val tokens = TokenStore(PreferenceDataStoreFactory.create { File(dir, "auth.preferences_pb") })
        val api = ApiClient(backend.baseUrl, OkHttp.create(), tokens)
        tokens.save(api.register(freshName(prefix), "secret123").toTokens())
        val stickers = StickerRepository(PreferenceDataStoreFactory.create { File(dir, "stickers.preferences_pb") }, api)
        stickers.startSession(api.me().id)
        Account(api, stickers)
    }

    /** A red PNG of the given size. */
    private fun png(width: Int, height: Int): Uri {
        val file = folder.newFile()
        // An ARGB_8888 bitmap filled red and written as PNG, which is lossless and ignores the
        // quality value, so decoders see a valid image of exactly width by height.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /** Waits for [done] while running the main looper, where view model work resumes. */
    private fun until(done: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /**
     * compressor::sticker is the converter the editor applies to each added image.
     */
    private fun editor(me: Account, packId: String) = StickerPackEditViewModel(packId, me.stickers, compressor::sticker)

    @Test fun newPackFromTheManageScreenOpensItsEditor() {
        val me = login("mgr")
        var opened: String? = null
        val viewModel = StickerManageViewModel(me.stickers)
        // The last callback records the pack id the screen asks to open.
        compose.setContent { StickerManageScreen(viewModel, loader, me.stickers::fileUrl, {}, { opened = it }) }
        compose.onNodeWithText("新建表情包").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("猫猫")
        compose.onNodeWithText("创建").performClick()
        until { opened != null }
        // The editor must open with the id of the only pack the account now has.
        assertEquals(me.stickers.packs.value.single().id, opened)
        compose.onNodeWithText("猫猫").assertIsDisplayed()
    }

    @Test fun removingAnAddedPackTakesItOffTheList() {
        val owner = login("own")
        val me = login("mgr")
        // The owner creates the pack and the second account installs it, so it appears on the
        // second account's list as a pack it does not own.
        val pack = runBlocking { owner.stickers.createPack("别人的包").also { me.stickers.installPack(it.id) } }
        var opened: String? = null
        val viewModel = StickerManageViewModel(me.stickers)
        compose.setContent { StickerManageScreen(viewModel, loader, me.stickers::fileUrl, {}, { opened = it }) }
        compose.waitForText("别人的包")
        // Only the owner can edit a pack, so its row does not open the editor.
        compose.onNodeWithText("别人的包").performClick()
        assertEquals(null, opened)
        compose.onNodeWithContentDescription("删除").performClick()
        // The first click hits the row's delete icon, found by content description. The second
        // confirms in the dialog, whose button has the same text.
        compose.onNodeWithText("删除").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("别人的包").fetchSemanticsNodes().isEmpty() }
        // Checks the server as well: the pack is no longer among the account's packs.
        assertTrue(runBlocking { me.api.stickerPacks() }.none { it.id == pack.id })
    }

    @Test fun anAddedImageBecomesAWebpStickerOfThePack() {
        val me = login("edit")
        val pack = runBlocking { me.stickers.createPack("新包") }
        val viewModel = editor(me, pack.id)
        viewModel.add(listOf(png(1200, 800)))
        // Waits until the pack holds one sticker and no add is in progress, so the upload is done
        // and the state has settled.
        until { viewModel.pack.value?.stickers?.size == 1 && viewModel.state.value.adding == null }
        // The server reads the size from the WebP header: the longest side is cut to 512.
        val sticker = runBlocking { me.api.sticker(viewModel.pack.value!!.stickers.single()) }
        // 1200 by 800 scaled by 512/1200 gives 512 by 341.3, and the height comes out as 341.
        assertEquals(512 to 341, sticker.width to sticker.height)
        assertEquals(null, viewModel.state.value.notice)
    }

    @Test fun aFileThatIsNoImageIsReportedAndNothingIsAdded() {
        val me = login("edit")
        val pack = runBlocking { me.stickers.createPack("新包") }
        val viewModel = editor(me, pack.id)
        // A text file passed as an image URI; converting it must fail.
        viewModel.add(listOf(Uri.fromFile(folder.newFile().apply { writeText("not an image") })))
        until { viewModel.state.value.notice != null }
        // Only the failure prefix of the notice is checked, not the detail after it.
        assertTrue(viewModel.state.value.notice!!.startsWith("添加失败，"))
        assertTrue(viewModel.pack.value!!.stickers.isEmpty())
    }

    @Test fun renameDeleteStickerAndDeletePackReachTheServer() {
        val me = login("edit")
        // The pack starts with one 64 by 64 sticker, added through the repository before the
        // editor exists.
        val pack = runBlocking { me.stickers.createPack("旧名").also { me.stickers.addToPack(it.id, compressor.sticker(png(64, 64))) } }
        val viewModel = editor(me, pack.id)
        // One at a time: a rename's answer is the whole pack, so one read before a delete would bring the sticker back.
        viewModel.rename("新名")
        until { viewModel.pack.value?.title == "新名" }
        viewModel.deleteSticker(me.stickers.packs.value.single().stickers.single())
        until { viewModel.pack.value?.stickers?.isEmpty() == true }
        assertEquals("新名", runBlocking { me.api.stickerPack(pack.id) }.title)
        viewModel.deletePack()
        // gone turns true once deletePack has finished; the server check follows.
        until { viewModel.state.value.gone }
        assertTrue(runBlocking { me.api.stickerPacks() }.isEmpty())
    }

    @Test fun aStickerOfAnotherUsersPackOpensThePackAndAddsIt() {
        val owner = login("own")
        val me = login("see")
        val pack = runBlocking { owner.stickers.createPack("猫咪包") }
        val stickerId = runBlocking { owner.stickers.addToPack(pack.id, compressor.sticker(png(64, 64))) }
        // A Main-dispatcher scope, so the sheet's work resumes on the main looper that the compose
        // rule drives.
        val actions = StickerActions(CoroutineScope(Dispatchers.Main), me.stickers) {}
        compose.setContent { StickerSheetHost(actions, loader, me.stickers::fileUrl, secure = false) }
        // The sheet is opened with only the sticker id, so it has to find the pack the sticker
        // belongs to.
        actions.openSheet(stickerId)
        compose.waitForText("添加表情包")
        compose.onNodeWithText("猫咪包").assertIsDisplayed()
        compose.onNodeWithText("添加表情包").performClick()
        compose.waitForText("已添加")
        // The second account now has exactly the owner's pack installed.
        assertEquals(listOf(pack.id), me.stickers.packs.value.map { it.id })
    }

    @Test fun aStickerOutsideAnyPackCanBeAddedToFavorites() {
        val owner = login("own")
        val me = login("see")
        // uploadFavorite gives a sticker that belongs to no pack, so the sheet offers adding it to
        // favorites instead.
        val stickerId = runBlocking { owner.stickers.uploadFavorite(compressor.sticker(png(64, 64))) }
        val actions = StickerActions(CoroutineScope(Dispatchers.Main), me.stickers) {}
        compose.setContent { StickerSheetHost(actions, loader, me.stickers::fileUrl, secure = false) }
        actions.openSheet(stickerId)
        compose.waitForText("添加到表情")
        compose.onNodeWithText("添加到表情").performClick()
        compose.waitForText("已添加到表情")
        // On the server, the second account's favorites hold exactly that sticker id.
        assertEquals(listOf(stickerId), runBlocking { me.api.favoriteStickers() })
    }

    @Test fun panelCellsAndChipsReportThroughItsActions() {
        val events = mutableListOf<String>()
        val actions = StickerPanelActions(
            onSticker = { events += "send $it" },
            onAddFavorite = { events += "add" },
            onRemoveFavorite = { events += "remove $it" },
            onManage = { events += "manage" },
        )
        // Only the second list has an entry, s-fav, so the first sticker cell in the panel is that
        // sticker.
        val content = StickerPanelContent(emptyList(), listOf("s-fav"), emptyList(), addingFavorite = false)
        // fileUrl is a fixed-prefix lambda, so the panel needs no repository here.
        compose.setContent { StickerPanel(DEFAULT_PANEL_HEIGHT, content, loader, { "http://127.0.0.1:1/$it" }, {}, actions) }
        compose.onNodeWithContentDescription("从相册添加到收藏").performClick()
        compose.onAllNodesWithContentDescription("表情")[0].performClick()
        compose.onNodeWithContentDescription("表情包管理").performClick()
        // Events are recorded in click order: add, then the s-fav cell, then manage.
        assertEquals(listOf("add", "send s-fav", "manage"), events)
    }

    @Test fun photosAreCappedJpegsAndAvatarsAre512Squares() = runBlocking {
        // 4096 by 1024 is scaled so that its longest side is 2048: 4096 becomes 2048 and 1024
        // becomes 512, written as JPEG.
        val photo = compressor.compress(png(4096, 1024))
        // inJustDecodeBounds fills only the out fields from the file header, without decoding
        // pixels. The same options object is reused for the avatar.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(photo.file.path, bounds)
        assertEquals(Triple("image/jpeg", 2048, 512), Triple(bounds.outMimeType, bounds.outWidth, bounds.outHeight))
        // The crop of the 800 by 600 source must come out as a 512 by 512 JPEG.
        val avatar = compressor.avatar(compressor.decodeForAvatar(png(800, 600)), CropArea(100, 50, 400))
        BitmapFactory.decodeFile(avatar.path, bounds)
        assertEquals(Triple("image/jpeg", 512, 512), Triple(bounds.outMimeType, bounds.outWidth, bounds.outHeight))
    }
}
