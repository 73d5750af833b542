/*
 * Keeps the command prefix tree filled with command names. Each predefined command type goes in
 * under its name in the application locale, and also under its default-locale name when the two
 * locales differ. Each issue link prototype goes in under its outward names, and under its inward
 * names as well when it is directed. install() builds the initial set, an entity listener then
 * mirrors link prototype additions, updates and removals, and toLocale swaps the predefined names.
 * Removals find entries by name plus predicate, so they must use the same names the entries were
 * added under.
 */
package jetbrains.youtrack.commands.plugin

import java.util.Locale
import javax.annotation.PostConstruct
import jetbrains.charisma.parser.filter.PrefixTreeInstaller
import jetbrains.exodus.entitystore.TransientChangesMultiplexer
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.l10n.localizationService
import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import jetbrains.youtrack.commands.impl.type.CommandType
import jetbrains.youtrack.commands.impl.type.LinkCommand
import jetbrains.youtrack.commands.impl.type.PredefinedCommand
import jetbrains.youtrack.core.l10n.ILocalizer
import jetbrains.youtrack.parser.api.IPredicate
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.util.hasChanges
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
open class CommandsInstaller(@Autowired val commandTreeKey: CommandTreeKey) : PrefixTreeInstaller<Any, CommandType>(commandTreeKey), IPrefixTreeInstaller, ITranslator {

    @Autowired
    lateinit var transientChangesMultiplexer: TransientChangesMultiplexer

    override fun install() {
        addPredefinedCommandTypes()
        addLinkTypes()
    }

    /**
     * A non-directed prototype yields one or two outward entries, and a directed one also yields
     * one or two inward entries, so each prototype gives one to four tree entries.
     */
    private fun addLinkTypes() {
        for (linkPrototype in XdIssueLinkPrototype.all().asIterable()) {
            addLinkPrototype(linkPrototype, true)
            if (linkPrototype.directed) {
                addLinkPrototype(linkPrototype, false)
            }
        }
    }

    fun addPredefinedCommandTypes() {
        addPredefinedCommandTypes(XdApplicationMetaData.getLocale())
    }

    /**
     * When locale is not the default one, each type gets a second entry, a PredefinedCommand built
     * with false, under its default-locale name. That way both the localized name and the default
     * name lead to the type.
     */
    private fun addPredefinedCommandTypes(locale: Locale) {
        val isDefaultLocale = localizationService.isDefaultLocale(locale)

        for (ct in PredefinedCommandType.values()) {
            add(commandTreeKey, ct.getName(locale), PredefinedCommand(ct))
            if (!isDefaultLocale) {
                add(commandTreeKey, ct.getName(ILocalizer.DEFAULT_LOCALE), PredefinedCommand(ct, false))
            }
        }
    }

    /**
     * Names are computed from the locale currently read from XdApplicationMetaData, so this only
     * finds entries that were added for that same locale.
     */
    private fun removePredefinedCommandTypesInCurrentLocale() {
        val isDefaultLocale = localizationService.isDefaultLocale

        for (ct in PredefinedCommandType.values()) {
            remove(commandTreeKey, ct.getName(XdApplicationMetaData.getLocale()), getPredicate(ct))
            if (!isDefaultLocale) {
                remove(commandTreeKey, ct.getName(ILocalizer.DEFAULT_LOCALE), getPredicate(ct))
            }
        }
    }

    @PostConstruct
    fun listen() {
        transientChangesMultiplexer.addListener(XdIssueLinkPrototype, object : XdEntityListener<XdIssueLinkPrototype> {
            override fun addedSync(added: XdIssueLinkPrototype) {
                // Changes that arrive before the trees are initialised are skipped; install()
                // enumerates every prototype when the tree is filled.
                if (prefixTrees.isInited) {
                    addLinkPrototype(added, true)
                    if (added.directed) {
                        addLinkPrototype(added, false)
                    }
                }
            }

            override fun updatedSync(old: XdIssueLinkPrototype, current: XdIssueLinkPrototype) {
                if (prefixTrees.isInited) {
                    // Outward entries are re-keyed only when the outward presentation changes.
                    // Removal uses old, so its names and predicate match the entries that were
                    // registered.
                    if (old.sourceToTargetPresentation != current.sourceToTargetPresentation) {
                        removeLinkPrototype(old, true)
                        addLinkPrototype(current, true)
                    }
                    // directed flipped: true to false drops the inward entries, and false to true
                    // adds them for current.
                    if (old.hasChanges(XdIssueLinkPrototype::directed)) {
                        if (old.directed) {
                            removeLinkPrototype(old, false)
                        } else {
                            addLinkPrototype(current, false)
                        }
                    } else if (current.directed) {
                        removeLinkPrototype(old, false)
                        addLinkPrototype(current, false)
                    }
                }
            }

            override fun removedSync(removed: XdIssueLinkPrototype) {
                if (prefixTrees.isInited) {
                    removeLinkPrototype(removed, true)
                    if (removed.directed) {
                        removeLinkPrototype(removed, false)
                    }
                }
            }
        })
    }

    /**
     * Order matters here: the predicate matches any entry of the type under a name, so removing
     * after adding could also delete the entries that were just added when both locales give the
     * same name.
     */
    override fun toLocale(fromLocale: Locale, toLocale: Locale) {
        removePredefinedCommandTypesInCurrentLocale()
        addPredefinedCommandTypes(toLocale)
    }

    /**
     * The raw name is always added, and the presentation is added only when it differs from the
     * raw name. Example: sourceToTarget "depends on" with the presentation "needs" gives two
     * entries, the raw one built with true as third argument; equal strings give one entry built
     * with false.
     */
    internal fun addLinkPrototype(prototype: XdIssueLinkPrototype, outward: Boolean) {
        val translated = isTranslated(prototype, outward)
        add(commandTreeKey,
                if (outward) prototype.sourceToTarget else prototype.targetToSource,
                LinkCommand(prototype, outward, !translated))
        if (translated) {
            add(commandTreeKey,
                    if (outward) prototype.sourceToTargetPresentation else prototype.targetToSourcePresentation,
                    LinkCommand(prototype, outward))
        }
    }

    private fun isTranslated(prototype: XdIssueLinkPrototype, outward: Boolean): Boolean {
        return if (outward) prototype.sourceToTargetPresentation != prototype.sourceToTarget else prototype.targetToSourcePresentation != prototype.targetToSource
    }

    /**
     * Mirrors addLinkPrototype, with one predicate for both names. Translation is worked out again
     * from the given prototype, so callers must pass the version whose names were registered.
     */
    internal fun removeLinkPrototype(prototype: XdIssueLinkPrototype, outward: Boolean) {
        val translated = isTranslated(prototype, outward)
        val predicate = LinkCommand.createPredicate(prototype, outward)

        remove(commandTreeKey,
                if (outward) prototype.sourceToTarget else prototype.targetToSource,
                predicate)
        if (translated) {
            remove(commandTreeKey,
                    if (outward) prototype.sourceToTargetPresentation else prototype.targetToSourcePresentation,
                    predicate)
        }
    }

    override val ordinal: Int
        get() = 100

    /**
     * Matches any PredefinedCommand of pct however it was constructed, so one predicate removes
     * both the localized and the default-locale entries.
     */
    private fun getPredicate(pct: PredefinedCommandType): IPredicate =
            IPredicate { value -> (value as? PredefinedCommand)?.predefinedCommandType == pct }
}
