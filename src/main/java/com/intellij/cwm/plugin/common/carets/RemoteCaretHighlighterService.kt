/*
 * Mirrors a remote user's caret, and its selection if there is one, as range highlighters in the
 * editors of the same document. addRemoteCaret records an entry for each caret and draws it in the
 * editors open now. A project-wide editor-selection listener draws every live entry into editors
 * selected later. Each entry's shownIn set stops an editor from getting the same caret twice, and
 * the entry's lifetime removes both the entry and its highlighters.
 */
package com.intellij.cwm.plugin.common.carets

import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.markup.EffectType
import com.intellij.openapi.editor.markup.HighlighterLayer
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Color
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Shows a user's caret and selection, in the user's colour, in the other editors of the same document.
 */
@Service(Service.Level.PROJECT)
class RemoteCaretHighlighterService(private val project: Project) {
  companion object {
    fun getInstance(project: Project): RemoteCaretHighlighterService = project.service()

    /**
     * 0x40 is 64 of 255, so the selection fill shows the user's colour at about a quarter opacity.
     */
    private const val SELECTION_ALPHA = 0x40
  }

  /**
   * One caret to show, with the editor it stands in and the editors that already hold its
   * highlighters.
   */
  private class Shown(val lifetime: Lifetime, val editor: Editor, val caret: RemoteCaretModel, val shownIn: MutableSet<Editor>)

  /**
   * Entries are removed from lifetime callbacks while the listener may be iterating, so iteration
   * works on a snapshot.
   */
  private val shown = CopyOnWriteArrayList<Shown>()

  init {
    // An editor selected later shows the carets that are live in its document too.
    project.messageBus.connect().subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
      override fun selectionChanged(event: FileEditorManagerEvent) {
        val editor = (event.newEditor as? TextEditor)?.editor ?: return
        // Matching is by document, so the new editor picks up every entry whose caret stands in
        // that document.
        shown.filter { it.editor.document == editor.document }.forEach { show(it, listOf(editor)) }
      }
    })
  }

  /**
   * Adds highlighters for [caret], which stands in [editor], to every other open editor of the document, also those
   * selected later; they are removed when [lifetime] ends.
   */
  fun addRemoteCaret(lifetime: Lifetime, editor: Editor, caret: RemoteCaretModel) {
    if (!lifetime.isAlive || project.isDisposed) return
    // The source editor starts in shownIn, so it never gets highlighters for its own caret.
    val entry = Shown(lifetime, editor, caret, mutableSetOf(editor))
    shown += entry
    lifetime.onTermination { shown -= entry }
    // getEditors also returns the source editor; show skips it through shownIn.
    show(entry, EditorFactory.getInstance().getEditors(editor.document).toList())
  }

  private fun show(entry: Shown, editors: List<Editor>) {
    val caret = entry.caret
    val color = CodeWithMeColors.getColor(caret.data.user.colorBucket)
    val highlighters = mutableListOf<RangeHighlighter>()
    for (other in editors) {
      // add returns false for an editor that already shows this caret, for example when the
      // selection returns to that editor.
      if (!entry.shownIn.add(other)) continue
      val markup = other.markupModel
      val caretAttributes = TextAttributes().apply {
        effectColor = color
        effectType = EffectType.BOXED
      }
      // A zero-width boxed range at the caret offset draws the caret as a box in the user's
      // colour.
      highlighters += markup.addRangeHighlighter(caret.offset, caret.offset, HighlighterLayer.LAST, caretAttributes,
                                                 HighlighterTargetArea.EXACT_RANGE).apply {
        // The tooltip is the user name, plus ", following <guide name>" when the caret data has a
        // guide.
        errorStripeTooltip = caret.data.user.name + (caret.data.guide?.let { ", following ${it.name}" } ?: "")
      }
      if (caret.hasSelection) {
        val selectionAttributes = TextAttributes().apply {
          backgroundColor = Color(color.red, color.green, color.blue, SELECTION_ALPHA)
        }
        // One layer below the editor's own selection layer, so the local selection is drawn over
        // it.
        highlighters += markup.addRangeHighlighter(caret.selectionStart, caret.selectionEnd, HighlighterLayer.SELECTION - 1,
                                                   selectionAttributes, HighlighterTargetArea.EXACT_RANGE)
      }
    }
    // Each show call registers a cleanup for only the highlighters that call made.
    entry.lifetime.onTermination {
      highlighters.forEach { it.dispose() }
    }
  }
}
