// Console commands for following, all `as <client> <verb> ...`: a guest acts through its protocol model as its IDE
// would, the host (`as host`) through the IDE; both work in their own editors. What guests are sent is printed.
package console

import com.intellij.codeInsight.documentation.DocumentationComponent
import com.intellij.codeInsight.documentation.DocumentationManager
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.UserRequestFollowingCookie
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.openapi.actionSystem.ex.ActionManagerEx
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.sessions
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.ui.HeadlessUi
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.util.BaseListPopupStep
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.RegisterToolWindowTask
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.psi.PsiManager
import com.intellij.troubleshooting.TroubleInfoCollector
import com.jetbrains.codeWithMe.model.RdToolWindowFocusLocation
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.userFocusModel
import com.jetbrains.codeWithMe.model.userModel
import com.jetbrains.ide.model.uiautomation.getUIAutomationInteractionModel
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.ide.completion.DummyArranger
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.ide.model.QuickDocElementInfo
import com.jetbrains.rd.ide.model.lookupModel
import com.jetbrains.rd.ide.model.quickDocHostModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.editors.BackendEditorHost
import java.nio.file.Path
import java.util.Collections
import java.util.WeakHashMap

fun ConsoleHost.followingCommands(words: List<String>): Boolean {
  if (words[0] != "as" || words.size < 3) return false
  watchGuests()
  val id = if (words[1] == "host") ClientId.localId else ClientId(words[1])
  val session = ClientSessionsManager.getProjectSession(project, id) ?: error("no guest ${words[1]} in ${project.name}")
  val guest = session.isRemote
  val model = session.protocolModel.userModel
  val users = UserManager.getInstance(project)
  val editors = FileEditorManager.getInstance(project)
  val arg = words.getOrNull(3)
  return ClientId.withClientId(id) {
    when (words[2]) {
      "follow" -> if (guest) (model.follow as RdProperty).onWireReceived(user(arg!!).userId) else users.startFollowing(user(arg!!))
      "unfollow" -> if (guest) (model.follow as RdProperty).onWireReceived(null) else users.stopFollowing()
      "jump" -> if (guest) model.jumpTo.fire(user(arg!!).userId) else users.jumpTo(user(arg!!))
      "ask" -> if (guest) model.followingRequest.fire(RdUserFollowingRequest(user(arg!!).userId, "force" in words))
      else users.requestFollowing(user(arg!!), "force" in words)
      "release" -> if (guest) model.stopFollowingRequest.fire(user(arg!!).userId) else users.requestStopFollowing(user(arg!!))
      "focus" -> if (guest) session.protocolModel.userFocusModel.currentFocus.set(arg?.let {
        RdToolWindowFocusLocation(it, words.getOrNull(4), listOfNotNull(it, words.getOrNull(4)))
      })
      else ToolWindowManager.getInstance(project).run {
        if (arg == null) getToolWindow(activeToolWindowId)?.hide() else (getToolWindow(arg) ?: registerToolWindow(RegisterToolWindowTask(arg))).activate(null)
      }
      "popup" -> popup(session, words.drop(3))
      "open" -> editors.openFile(file(arg!!), true)
      "close" -> editors.closeFile(file(arg!!))
      "caret" -> {
        editors.openFile(file(arg!!), true)
        val caret = editors.selectedTextEditor!!.caretModel.primaryCaret
        caret.moveToOffset(words[4].toInt())
        words.getOrNull(5)?.let { caret.setSelection(words[4].toInt(), it.toInt()) } ?: caret.removeSelection()
      }
      "editor" -> showEditor(id, file(arg!!))
      "doc" -> doc(session, arg, words.getOrNull(4))
      "complete" -> {
        val editor = editors.selectedTextEditor ?: error("${session.name} has no editor open")
        if (arg == "close") (LookupManager.getActiveLookup(editor) as? LookupImpl)?.hide()
        else LookupImpl(session, editor, DummyArranger()).apply {
          words.drop(3).forEach { item -> addItem(object : LookupElement() { override fun getLookupString() = item }) }
        }.showLookup()
      }
      "troubleinfo" -> ExtensionPointName<TroubleInfoCollector>("com.intellij.troubleInfoCollector").extensionList.forEach {
        HeadlessUi.record("trouble info", it.collectInfo(project))
      }
      else -> return@withClientId false
    }
    if (words[2] in listOf("follow", "unfollow", "ask", "release")) showFollowing()
    true
  }
}

private fun ConsoleHost.user(word: String): RdUserModel = FollowMeManager.getInstance(project).users.let { users ->
  users[if (word == "host") ClientId.localId else ClientId(word)] ?: users.values.firstOrNull { it.name == word }
} ?: error("no user $word")

private fun ConsoleHost.file(name: String): VirtualFile =
  LocalFileSystem.findFileByPath(Path.of(project.basePath!!, name).toString()) ?: error("no file $name in ${project.name}")

private fun ConsoleHost.showFollowing() {
  val names = FollowMeManager.getInstance(project).users
  val users = UserManager.getInstance(project)
  val pairs = FollowMeManager.getInstance(project).followers.entries.joinToString { "${names[it.key]?.name} follows ${names[it.value]?.name}" }
  HeadlessUi.record("following", pairs.ifEmpty { "nobody follows" } + "; host's lead: ${users.lead.value?.name}, recent lead: " +
                                 "${users.recentLead.value?.name}, followers: ${users.followers.map { it.name }}")
}

/** A client's popup after its action (`popup <action id> <title> <items...>`), or its closing: the host shows a guest's, or its own. */
private fun popup(session: ClientProjectSession, args: List<String>) {
  val popups = session.appSession.getProtocol().getUIAutomationInteractionModel().activePopups
  if (args[0] != "close") ActionManagerEx.lastPreformedActionId = args[0]
  when {
    session.isLocal && args[0] == "close" -> (HeadlessUi.log.lastOrNull { it.tag == "popup" }?.subject as? JBPopup)?.cancel()
    session.isLocal -> JBPopupFactory.getInstance().createListPopup(session.project, BaseListPopupStep(args[1], args.drop(2))) { it }.showInFocusCenter()
    args[0] == "close" -> popups.keys.maxOrNull()?.let { popups.remove(it) }
    else -> popups[(popups.keys.maxOrNull() ?: 0) + 1] = BeAbstractPopup(args[1]).apply { items.addAll(args.drop(2)) }
  }
}

/** What the client's editor of [file] shows: its caret and selection, the other users' carets, a lookup. */
private fun ConsoleHost.showEditor(id: ClientId, file: VirtualFile) {
  val document = FileDocumentManager.getInstance().getDocument(file)!!
  val editor = EditorFactory.getInstance().getEditors(document, project).firstOrNull { (it as EditorImpl).clientId == id }
    ?: return HeadlessUi.record("editor", "${id.value} has no editor of ${file.name}")
  val caret = editor.caretModel.primaryCaret
  val others = editor.markupModel.allHighlighters.joinToString {
    (it.errorStripeTooltip?.let { name -> "[$name] caret " } ?: "selection ") + it.startOffset + if (it.endOffset != it.startOffset) "..${it.endOffset}" else ""
  }
  val lookup = LookupManager.getActiveLookup(editor)?.items?.map { it.getLookupString() }
    ?: BackendEditorHost.getTextControlModel(editor)?.lookupModel?.customLookup?.value?.items?.map { it.shortText }
  HeadlessUi.record("editor", "${id.value}'s ${file.name}: caret ${caret.offset}" +
                              (if (caret.hasSelection()) ", selection ${caret.selectionStart}..${caret.selectionEnd}" else "") +
                              (if (others.isEmpty()) "" else "; shows $others") + (lookup?.let { "; lookup $it" } ?: ""))
}

/** Quick documentation at the caret of the client's selected editor; `doc link <name>` follows a link in it; `doc close`. */
private fun ConsoleHost.doc(session: ClientProjectSession, verb: String?, link: String?) {
  val manager = DocumentationManager.getInstance(project)
  val sessions = session.protocolModel.quickDocHostModel.quickDocSessions
  val last = sessions.keys.maxOrNull()
  when {
    verb == null -> FileEditorManager.getInstance(project).selectedTextEditor?.let { editor ->
      manager.showJavaDocInfo(editor, PsiManager.getInstance(project).findFile(FileDocumentManager.getInstance().getFile(editor.document)!!)!!, true)
    } ?: error("${session.name} has no editor open")
    session.isLocal && verb == "link" -> ((manager.docInfoHint ?: error("no documentation open")).content as DocumentationComponent).navigateByLink(link!!)
    session.isLocal -> manager.docInfoHint?.cancel()
    last == null -> error("${session.name} has no documentation open")
    verb == "link" -> sessions[last]!!.fetchInfoByLink.start(Lifetime.Eternal, link!!).result.advise(Lifetime.Eternal) {
      HeadlessUi.record("to ${session.name}", "quick documentation $last, $link: " + text((it as RdTaskResult.Success).value))
    }
    else -> sessions.remove(last)
  }
}

private fun text(info: QuickDocElementInfo) = info.text.parts.joinToString("") { it.text }.replace(Regex("(<[^>]*>|\\s)+"), " ").trim()

private val watched: MutableSet<ClientProjectSession> = Collections.newSetFromMap(WeakHashMap())

/** Prints what guests' IDEs would show of what the host sends them: signals, the lead's popups, quick documentation. */
private fun ConsoleHost.watchGuests() = project.sessions(ClientKind.REMOTE).filter { watched.add(it) }.forEach { session ->
  val to = "to ${session.name}"
  val model = session.protocolModel.userModel
  model.followingRetarget.advise(session.lifetime) { HeadlessUi.record(to, "you follow ${it.toUserName}, whom ${it.fromUserName} follows") }
  model.followingRequest.advise(session.lifetime) {
    if (UserRequestFollowingCookie.isLocalChange) HeadlessUi.record(to, "${model.users[it.userId]?.name} asks you to follow" + if (it.force) " (forced)" else "")
  }
  model.stopFollowingRequest.advise(session.lifetime) { if (UserRequestFollowingCookie.isLocalChange) HeadlessUi.record(to, "you are asked to stop following") }
  session.protocolModel.leadsPopupModel.advise(session.lifetime) { it?.let { HeadlessUi.record(to, "lead's popup ${it.title.value}: ${it.items}") } }
  session.protocolModel.quickDocHostModel.quickDocSessions.advise(session.lifetime) {
    val info = (it as? IViewableMap.Event.Add)?.newValue?.info ?: (it as? IViewableMap.Event.Update)?.newValue?.info
    HeadlessUi.record(to, "quick documentation ${it.key}" + (info?.let { ": " + text(it) } ?: " closed"))
  }
}
