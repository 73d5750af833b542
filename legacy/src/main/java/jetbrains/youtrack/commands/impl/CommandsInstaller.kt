/*
 * Fills the commands prefix tree with predefined command type names and issue link prototype
 * names, then keeps it current. install() loads every predefined type and every stored prototype,
 * toLocale swaps predefined names on a locale change, and the listener registered after
 * construction mirrors later prototype additions, updates and removals. Removals find entries by
 * name plus a predicate, so other entries under the same name survive.
 */
package jetbrains.youtrack.commands.impl

import java.util.Locale
import javax.annotation.PostConstruct
import jetbrains.charisma.installation.getLocalizationService
import jetbrains.charisma.parser.filter.PrefixTreeInstaller
import jetbrains.charisma.persistent.ApplicationMetaDataImpl
import jetbrains.exodus.database.IEventsMultiplexer
import jetbrains.mps.internationalization.runtime.LocaleUtil
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import jetbrains.youtrack.parser.prefixTree.IPredicate
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.util.hasChanges
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
open class CommandsInstaller : PrefixTreeInstaller<Any, Any?>(CommandPrefixTreeUtil.COMMANDS_TREE_KEY), IPrefixTreeInstaller, ITranslator {
    @Autowired
    lateinit var eventsMultiplexer: IEventsMultiplexer

    override fun install() {
        addPredefinedCommandTypes()
        addLinkTypes()
    }

    private fun addLinkTypes() {
        // Every prototype gets outward entries; directed ones also get inward entries from their
        // targetToSource names.
        XdIssueLinkPrototype.all().asIterable().forEach {
            link ->
            val outward = true
            addLinkPrototype(link, outward)
            if (link.directed) {
                addLinkPrototype(link, !outward)
            }
        }
    }

    fun addPredefinedCommandTypes() {
        val locale = ApplicationMetaDataImpl.getLocale()
        addPredefinedCommandTypes(locale)
    }

    private fun addPredefinedCommandTypes(locale: Locale) {
        // In a non-default locale each type is added twice, under its localized name and under its
        // default-locale name (the latter with false as the second CommandType argument); in the
        // default locale only once, avoiding a duplicate name.
        val translateName = !getLocalizationService().isDefaultLocale(locale)


        PredefinedCommandType.values().forEach { ct ->
            add(CommandPrefixTreeUtil.COMMANDS_TREE_KEY, ct.getName(locale), CommandType(ct))
            if (translateName) {
                add(CommandPrefixTreeUtil.COMMANDS_TREE_KEY, ct.getName(LocaleUtil.DEFAULT_LOCALE), CommandType(ct, false))
            }
        }
    }

    private fun removePredefinedCommandTypesInCurrentLocale() {
        // Mirrors addPredefinedCommandTypes: default-locale names are removed only when the
        // application locale is not the default.
        val needRemoveDefaultNames = !getLocalizationService().isDefaultLocale()

        PredefinedCommandType.values().forEach { ct ->
            remove(CommandPrefixTreeUtil.COMMANDS_TREE_KEY, ct.getName(ApplicationMetaDataImpl.getLocale()), getPredicate(ct))
            if (needRemoveDefaultNames) {
                remove(CommandPrefixTreeUtil.COMMANDS_TREE_KEY, ct.getName(LocaleUtil.DEFAULT_LOCALE), getPredicate(ct))
            }
        }
    }

    override fun getOrdinal() = 100

    /**
     * Removal runs first, using the current application locale's names; adding first would let the
     * type-matching predicate also strip the fresh entries wherever old and new names coincide.
     */
    override fun toLocale(fromLocale: Locale, locale: Locale) {
        removePredefinedCommandTypesInCurrentLocale()
        addPredefinedCommandTypes(locale)
    }

    @PostConstruct
    fun listen() {
        eventsMultiplexer.addListener(XdIssueLinkPrototype, object : XdEntityListener<XdIssueLinkPrototype> {
            override fun addedAsync(added: XdIssueLinkPrototype) {
                // Events arriving before the prefix trees are initialised are ignored, so entries
                // for prototypes then come only from addLinkTypes in install().
                if (prefixTrees.isInited) {
                    addLinkPrototype(added, true)
                    if (added.directed) {
                        addLinkPrototype(added, false)
                    }
                }
            }

            override fun updatedAsync(old: XdIssueLinkPrototype, current: XdIssueLinkPrototype) {
                if (prefixTrees.isInited) {
                    // Outward entries are replaced only when the presentation changed; old
                    // supplies the names to remove, current the names to add.
                    if (old.sourceToTargetPresentation != current.sourceToTargetPresentation) {
                        removeLinkPrototype(old, true)
                        addLinkPrototype(current, true)
                    }
                    // If directed flipped, inward entries are removed (was directed) or added (now
                    // directed); otherwise a still-directed prototype has its inward entries
                    // replaced, which also covers a renamed targetToSource.
                    if (hasChanges(old, XdIssueLinkPrototype::directed)) {
                        if (old.directed) {
                            removeLinkPrototype(old, false)
                        } else {
                            addLinkPrototype(current, false)
                        }
                    } else {
                        if (current.directed) {
                            removeLinkPrototype(old, false)
                            addLinkPrototype(current, false)
                        }
                    }
                }
            }

            // Clears both directions, mirroring what addedAsync put in.
            override fun removedSyncAfterConstraints(removed: XdIssueLinkPrototype) {
                if (prefixTrees.isInited) {
                    removeLinkPrototype(removed, true)
                    if (removed.directed) {
                        removeLinkPrototype(removed, false)
                    }
                }
            }
        })
    }

    private fun addLinkPrototype(prototype: XdIssueLinkPrototype, outward: Boolean) {
        // A raw-name entry is always added, its third CommandType argument true only when
        // presentation equals raw name; if they differ, e.g. raw "x" and presentation "y", a
        // second entry under "y" omits that argument.
        val translated = isTranslated(prototype, outward)
        add(CommandPrefixTreeUtil.COMMANDS_TREE_KEY, if (outward) prototype.sourceToTarget else prototype.targetToSource,
                CommandType(prototype.entity, outward, !translated))
        if (translated) {
            add(CommandPrefixTreeUtil.COMMANDS_TREE_KEY, if (outward) prototype.sourceToTargetPresentation else prototype.targetToSourcePresentation,
                    CommandType(prototype.entity, outward))
        }
    }

    /**
     * Any difference between presentation and raw name for the chosen direction counts as
     * translated.
     */
    private fun isTranslated(prototype: XdIssueLinkPrototype, outward: Boolean) = if (outward)
        prototype.sourceToTargetPresentation != prototype.sourceToTarget
    else
        prototype.targetToSourcePresentation != prototype.targetToSource

    private fun removeLinkPrototype(prototype: XdIssueLinkPrototype, outward: Boolean) {
        val translated = isTranslated(prototype, outward)
        // One predicate from the prototype entity and direction serves both removals; the
        // presentation name is removed only when isTranslated, as in addLinkPrototype.
        val predicate = CommandType.createPredicate(prototype.entity, outward)
        remove(CommandPrefixTreeUtil.COMMANDS_TREE_KEY, if (outward) prototype.sourceToTarget else prototype.targetToSource, predicate)
        if (translated) {
            remove(CommandPrefixTreeUtil.COMMANDS_TREE_KEY, if (outward) prototype.sourceToTargetPresentation else prototype.targetToSourcePresentation,
                    predicate)
        }
    }

    private fun getPredicate(pct: PredefinedCommandType): IPredicate<Any?> {
        return object : IPredicate<Any?> {
            override fun matches(value: Any?): Boolean {
                // Only predefined entries of exactly this type match, so link entries sharing the
                // name stay in the tree.
                val type = value as CommandType
                return type.isPredefined && type.predefinedCommandType == pct
            }
        }
    }
}
