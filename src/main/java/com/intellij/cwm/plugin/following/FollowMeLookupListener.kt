package com.intellij.cwm.plugin.following

import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupManagerListener
import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.jetbrains.rd.ide.completion.LookupImplWrapper
import com.jetbrains.rd.ide.model.CompletionItem
import com.jetbrains.rd.ide.model.lookupModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.editors.BackendEditorHost
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Mirrors a lead's completion lookup to its followers (those in full sync with the lead see their own lookups): when
 * the lead's lookup becomes active, each follower whose selected editor shows the same document gets a lookup with
 * the lead's items; when the lead's lookup goes away, the followers' lookups are hidden.
 */
internal class FollowMeLookupListener(private val project: Project) : LookupManagerListener {
  companion object {
    private val LOG = logger<FollowMeLookupListener>()
  }

  /**
   * Keyed by identity, as each lookup object stands for one shown popup.
   */
  private val mirrorLifetimes = IdentityHashMap<Lookup, LifetimeDefinition>()
  private val mirroredLookups: MutableSet<LookupImpl> = Collections.newSetFromMap(IdentityHashMap())

  override fun activeLookupChanged(oldLookup: Lookup?, newLookup: Lookup?) {
    if (oldLookup != null) {
      // Ending the old lookup's lifetime hides every mirror made from it.
      mirrorLifetimes.remove(oldLookup)?.terminate()
    }
    val leadLookup = newLookup as? LookupImpl ?: return
    // Mirrors become active lookups too and reach this listener; skipping them keeps a mirror from
    // being mirrored again. Lookups of other projects are skipped as well.
    if (leadLookup in mirroredLookups || leadLookup.session.project != project) return

    val followers = ClientFollowMeManager.getInstance(leadLookup.session).followersExcludingFullSync
    // No followers: no lifetime is made and nothing is tracked.
    if (followers.isEmpty()) return

    // Nested in the project's lifetime, so closing the project also ends the mirrors.
    val definition = project.lifetime.createNested()
    mirrorLifetimes[leadLookup] = definition
    val leadId = leadLookup.session.clientId
    // Each follower is handled under its own client id, so its editor and its lookup are its own.
    followers.forEachUnderClientId { follower ->
      val editor = getSelectedEditorIfMatchesTheDocument(follower, leadLookup.editor.document)
      // A follower showing another document gets no mirror.
      if (editor == null) {
        LOG.debug("${follower.name} does not show the document of the lookup of ${leadLookup.session.name}")
        return@forEachUnderClientId
      }
      val wrapper = createFollowerLookupWrapper(editor, leadId, definition, suppressDefaultCharFilters = true)
      if (wrapper is LookupImplWrapper) {
        val mirror = wrapper.lookup
        mirroredLookups.add(mirror)
        // The set forgets the mirror when the lead's lookup goes away.
        definition.onTermination { mirroredLookups.remove(mirror) }
        leadLookup.items.forEach { mirror.addItem(it) }
        mirror.showLookup()
        mirror.setCurrentItem(leadLookup.currentItem)
      }
      else BackendEditorHost.getTextControlModel(editor)?.lookupModel?.customLookup?.value?.let { model ->
        // A guest's lookup is filled through the custom lookup model that the wrapper put into its text control.
        model.items.addAll(leadLookup.items.map { CompletionItem(it.getLookupString()) })
        // indexOf gives -1 when the lead has no current item, which becomes no selection.
        model.selectedIndex.set(leadLookup.items.indexOf(leadLookup.currentItem).takeIf { it >= 0 })
      }
    }
  }
}
