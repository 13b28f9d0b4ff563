/*
 * Holds the fixed, ordered list of skill-tree nodes and maps each node id to its position in that
 * list, which callers use as the node's ordinal. Class initialization builds the list first and
 * then builds and checks the id index from it. Any inconsistency in the definitions therefore
 * fails the first use of the class instead of surfacing later: a wrong total, a duplicate id, a
 * wrong number of attributes, or a prerequisite that is not an attribute of the same branch.
 * Lookups go from id to ordinal through ordinal, from ordinal to node through at, or both ways at
 * once through require. All three reject unknown input with IllegalArgumentException. Both
 * collections are unmodifiable once loaded and are shared by every caller.
 */
package de.ixvenia.pathweaver.progression.tree;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cannot be subclassed or instantiated. All state lives in the two static fields below, which are
 * set once during class initialization and never reassigned, so every caller sees the same nodes
 * at the same ordinals for the life of the class.
 */
public final class SkillTreeCatalog {
    public static final int VERSION = 1;
    public static final String CATALOG_ID = "b7_skills:field_paths_v1";
    /**
     * Expected size of the node list, checked by buildIndex and used as the upper bound in at. The
     * definitions hold 5 attributes, ten perks for each of the five branches and 7 field_basics
     * perks: 5 + 50 + 7 = 62. Adding or removing a node without changing this number makes class
     * initialization throw IllegalStateException.
     */
    public static final int NODE_COUNT = 62;

    /**
     * Must be declared before ORDINALS. Static initializers run in textual order, and buildIndex
     * reads NODES; if this line came second, NODES would still be null there and loading would
     * fail with a NullPointerException. A node's position in this list is its ordinal.
     */
    private static final List<SkillTreeNode> NODES = definitions();
    /**
     * Assigned only after every check in buildIndex passes. If any check throws, the class fails
     * to initialize: the first use gets ExceptionInInitializerError and later uses get
     * NoClassDefFoundError. No caller can therefore reach a catalog that is only partly checked.
     */
    private static final Map<String, Integer> ORDINALS = buildIndex();

    /**
     * Blocks instantiation; everything is reached through the static methods.
     */
    private SkillTreeCatalog() {
    }

    /**
     * Returns the same unmodifiable List.of instance on every call, in ordinal order. Index i of
     * the result is the node that at(i) returns, and ordinal(node.id()) equals i. A caller that
     * tries to add, remove or replace entries gets UnsupportedOperationException rather than
     * changing the catalog for everyone else.
     */
    public static List<SkillTreeNode> nodes() {
        return NODES;
    }

    /**
     * Resolves an id straight to its node by chaining the two lookups below. An unknown or null id
     * fails inside ordinal with IllegalArgumentException before at is reached. The range check in
     * at cannot fail on this path, because every ordinal stored in ORDINALS lies in 0..61.
     */
    public static SkillTreeNode require(final String id) {
        // Worked case: require("b7_skills:power") gets ordinal 1 from the index, and at(1) returns
        // the Power attribute, the second entry in definitions. require("b7_skills:measured_shot")
        // gets 5, the first awareness perk.
        return at(ordinal(id));
    }

    /**
     * Fetches a node by position and is the inverse of ordinal. This is the lookup to use when a
     * caller has kept an ordinal instead of an id.
     */
    public static SkillTreeNode at(final int index) {
        // Comparing against NODE_COUNT gives the same bound as NODES.size(), because buildIndex
        // refuses to load unless the two match. The explicit check turns a bad index such as -1 or
        // 62 into IllegalArgumentException instead of the IndexOutOfBoundsException the list
        // itself would raise.
        if (index < 0 || index >= NODE_COUNT) {
            throw new IllegalArgumentException("Unknown tree node ordinal");
        }
        // Valid positions run from 0 (the Awareness attribute) to 61 (Search Method, the last
        // field_basics perk).
        return NODES.get(index);
    }

    /**
     * Translates a node id into its list position, the form that at and require consume. The
     * result stays stable as long as the definitions list keeps its order.
     */
    public static int ordinal(final String id) {
        // A null id is short-circuited to a null result, so the unmodifiable map is never queried
        // with a null key and a null id is reported by the same exception as an unknown id.
        final Integer ordinal = id == null ? null : ORDINALS.get(id);
        // Covers both the null-id case and any id absent from the catalog. Matching is exact
        // String equality, so case or whitespace differences count as unknown ids.
        if (ordinal == null) {
            throw new IllegalArgumentException("Unknown tree node ID");
        }
        // Unboxing cannot fail here because the null case has already thrown above.
        return ordinal;
    }

    /**
     * Checks the node list and derives the id-to-ordinal map. It runs once, from the ORDINALS
     * initializer. The first pass records each id with its position and applies the checks that
     * need only the node itself. The second pass checks prerequisites, which needs the complete
     * index, so a node may name a prerequisite at any position in the list. Every failure throws
     * IllegalStateException, which aborts class initialization.
     */
    private static Map<String, Integer> buildIndex() {
        // Guards against the definitions and NODE_COUNT drifting apart; at relies on this equality
        // for its bounds.
        if (NODES.size() != NODE_COUNT) {
            throw new IllegalStateException("Unexpected role count");
        }
        // Mutable working map that is filled during the passes and turned into an unmodifiable
        // copy only at the end, once every check has passed.
        final HashMap<String, Integer> index = new HashMap<>();
        // Counts ATTRIBUTE-kind nodes over the whole list. Only the total is checked, not where
        // the attributes sit.
        int attributes = 0;
        // Iterates by index rather than with for-each, because the index itself is the ordinal
        // stored for each id.
        for (int i = 0; i < NODES.size(); i++) {
            final SkillTreeNode node = NODES.get(i);
            // put returns the value previously mapped to the key, so a non-null result means the
            // same id already appeared at an earlier position. Without this check the later node
            // would silently overwrite the earlier ordinal, and the earlier node could no longer
            // be reached by id.
            if (index.put(node.id(), i) != null) {
                throw new IllegalStateException("Duplicate role ID");
            }
            // With the current definitions the first five entries are the attributes, so the count
            // reaches 5 by ordinal 4 and stays there.
            if (node.kind() == SkillTreeNode.Kind.ATTRIBUTE) {
                attributes++;
            }
            // Every node, attribute or perk, is passed to SkillTreeActivation.requireBinding in
            // ordinal order during load. Any exception it throws propagates out of the static
            // initializer and stops the catalog from loading, so the problem shows at startup
            // rather than on first activation.
            SkillTreeActivation.requireBinding(node);
        }
        // Requires exactly five attribute nodes; four or six would both fail here, even if every
        // other check passed.
        if (attributes != 5) {
            throw new IllegalStateException("Unexpected attribute count");
        }
        // Second pass: it runs only after the first pass has filled the index, so the lookups
        // below see every id however the list is ordered.
        for (final SkillTreeNode node : NODES) {
            // Nodes whose prerequisite id is empty carry no attribute requirement and skip the
            // check entirely.
            if (!node.requiredAttributeId().isEmpty()) {
                // A null here means the prerequisite names no node at all. That is caught at load
                // time rather than at some later lookup.
                final Integer requiredIndex = index.get(node.requiredAttributeId());
                if (requiredIndex == null) {
                    throw new IllegalStateException("Unknown prerequisite ID");
                }
                // requiredIndex was stored by the first pass and is therefore always within the
                // list's bounds.
                final SkillTreeNode required = NODES.get(requiredIndex);
                // A prerequisite must be an attribute and must share the dependent node's branch
                // string, compared with equals. For example, a node in branch awareness that names
                // b7_skills:awareness (ordinal 0, an attribute in awareness) passes. Naming
                // b7_skills:power fails, because that attribute's branch is power. Naming a perk
                // such as b7_skills:measured_shot fails on the kind test.
                if (required.kind() != SkillTreeNode.Kind.ATTRIBUTE
                    || !required.branch().equals(node.branch())) {
                    throw new IllegalStateException("Prerequisite is not the matching attribute");
                }
            }
        }
        // Map.copyOf returns an unmodifiable map, so ORDINALS cannot be changed by later code. It
        // also throws NullPointerException for a null key or value, so a node with a null id would
        // stop the load here.
        return Map.copyOf(index);
    }

    /**
     * Defines every node in ordinal order. The five attributes come first at 0..4. Then come ten
     * perks each for awareness (5..14), power (15..24), resilience (25..34), coordination (35..44)
     * and ingenuity (45..54), and finally the seven field_basics perks at 55..61. Inserting a node
     * shifts the ordinal of every node after it. Any addition or removal must be matched in
     * NODE_COUNT, or initialization fails.
     */
    private static List<SkillTreeNode> definitions() {
        // One cost list for all fifty branch perks: five levels at one point each, so perk gives
        // each of them a maximum level of 5 and a full cost of 5. Sharing a single instance works
        // because the List.of result cannot be modified.
        final List<Integer> uniform = List.of(1, 1, 1, 1, 1);
        // List.of keeps the argument order, which fixes the ordinals, and throws
        // NullPointerException if any entry is null. Each branch perk passes its attribute's id as
        // parent, together with a five-entry gate list that strictly ascends and never exceeds 10.
        // The field_basics perks pass an empty parent, no gates and their own cost lists; ranks(1,
        // 2, 2, 3), for example, gives four levels costing 8 in total.
        return List.of(
            attr("b7_skills:awareness", "awareness", "Überblick", "Awareness", "Grundlage der Überblick-Fertigkeiten. Ab Rang 2 verursachen normale (nicht schwere) Kopftreffer mit Speeren und dem Zerlegeschlüssel gegen Zombies ohne Ausrüstung mehr Schaden (Rang 2: +10 % bis Rang 10: +100 %) und können den Kopf abtrennen. Präzisionsgewehre erhalten denselben Kopftrefferbonus.", "Foundation of the Awareness skills. From rank 2, normal (non-heavy) headshots with spears and the salvage wrench on zombies without equipment deal more damage (rank 2: +10% up to rank 10: +100%) and can sever the head. Precision rifles gain the same headshot bonus."),
            attr("b7_skills:power", "power", "Kraft", "Power", "Grundlage der Kraft-Fertigkeiten. Ab Rang 2 verursachen normale (nicht schwere) Kopftreffer mit Keulen, Vorschlaghämmern und Abbauwerkzeugen gegen Zombies ohne Ausrüstung mehr Schaden (Rang 2: +10 % bis Rang 10: +100 %) und können den Kopf abtrennen. Schrotflinten erhalten denselben Kopftrefferbonus.", "Foundation of the Power skills. From rank 2, normal (non-heavy) headshots with clubs, sledgehammers and mining tools on zombies without equipment deal more damage (rank 2: +10% up to rank 10: +100%) and can sever the head. Shotguns gain the same headshot bonus."),
            attr("b7_skills:resilience", "resilience", "Belastbarkeit", "Resilience", "Grundlage der Belastbarkeit-Fertigkeiten. Ab Rang 2 verursachen deine Kopftreffer ohne Waffe oder mit Faustwaffen gegen Zombies ohne Ausrüstung mehr Schaden (Rang 2: +10 % bis Rang 10: +100 %) und können den Kopf abtrennen. Sturm-, Kampf- und Maschinengewehre erhalten denselben Kopftrefferbonus. Beides gilt nicht als Mitfahrer.", "Foundation of the Resilience skills. From rank 2, your unarmed and fist-weapon headshots on zombies without equipment deal more damage (rank 2: +10% up to rank 10: +100%) and can sever the head. Assault rifles, battle rifles and machine guns gain the same headshot bonus. Neither applies while riding as a passenger."),
            attr("b7_skills:coordination", "coordination", "Körperkontrolle", "Coordination", "Grundlage der Körperkontrolle-Fertigkeiten. Ab Rang 2 verursachen normale (nicht schwere) Kopftreffer mit Messern, Macheten, Katanas, Sicheln und Schwertern gegen Zombies ohne Ausrüstung mehr Schaden (Rang 2: +10 % bis Rang 10: +100 %) und können den Kopf abtrennen. Pistolen, Revolver und Maschinenpistolen erhalten denselben Kopftrefferbonus.", "Foundation of the Coordination skills. From rank 2, normal (non-heavy) headshots with knives, machetes, katanas, sickles and swords on zombies without equipment deal more damage (rank 2: +10% up to rank 10: +100%) and can sever the head. Pistols, revolvers and submachine guns gain the same headshot bonus."),
            attr("b7_skills:ingenuity", "ingenuity", "Tüftlersinn", "Ingenuity", "Grundlage der Tüftlersinn-Fertigkeiten. Ab Rang 2 verursachen normale (nicht schwere) Kopftreffer mit Rohrschlagstock, Streitkolben-Werkzeugen und Elektroschlagstock gegen Zombies ohne Ausrüstung mehr Schaden (Rang 2: +10 % bis Rang 10: +100 %) und können den Kopf abtrennen.", "Foundation of the Ingenuity skills. From rank 2, normal (non-heavy) headshots with the pipe baton, tool maces and stun baton on zombies without equipment deal more damage (rank 2: +10% up to rank 10: +100%) and can sever the head."),

            perk(
                "b7_skills:measured_shot", "awareness", "Ruhiger Schuss", "Measured Shot",
                "Präzisionsgewehre: +10 % Schaden je Rang. Ab Rang 3 erhöhen bis zu drei schnelle Tötungen kurz den Schaden (Rang 5: bis +50 %). Jeder Schuss erhöht die Streuung um 25 Punkte (höchstens 50 %); jeder Rang lässt sie schneller abklingen (10 bis 60 %). M107, M700, M95 und Springfield laden 10 bis 30 % schneller nach.",
                "Precision rifles: +10% damage per rank. From rank 3, up to three quick kills briefly raise damage (rank 5: up to +50%). Each shot adds 25 points of spread (at most 50%); every rank makes it settle faster (10 to 60%). The M107, M700, M95 and Springfield reload 10 to 30% faster.",
                uniform, "b7_skills:awareness", ranks(1, 3, 5, 7, 10)),
            perk(
                "b7_skills:blast_handling", "awareness", "Ladungskunde", "Blast Handling",
                "Granatwerfer M320 und RPG-7: Explosionen verursachen je Rang +10 % Schaden an Gegnern und Blöcken. Leer nachladen geht 15 bis 35 % schneller.",
                "M320 and RPG-7 launchers: explosions deal +10% damage per rank to enemies and blocks. Reloading when empty is 15 to 35% faster.",
                uniform, "b7_skills:awareness", ranks(1, 3, 5, 7, 10)),
            perk(
                "b7_skills:long_reach", "awareness", "Speerkampf", "Polearm Combat",
                "Speere: +10 % Schaden und +20 % Blockschaden je Rang, 8 bis 25 % weniger Ausdauer pro Stoß (schwere Stöße 15 bis 50 %). Schwere Treffer verlangsamen Zombies ohne Ausrüstung mit 20 % Chance je Rang für 5 Minuten um 30 %. Ab Rang 3 bringen Tötungen 10/20/30 Ausdauer zurück.",
                "Spears: +10% damage and +20% block damage per rank, 8 to 25% less stamina per thrust (heavy thrusts 15 to 50%). Heavy hits slow zombies without equipment by 30% for 5 minutes with a 20% chance per rank. From rank 3, kills restore 10/20/30 stamina.",
                uniform, "b7_skills:awareness", ranks(1, 3, 5, 7, 10)),
            perk(
                "b7_skills:precise_rhythm", "awareness", "Schnelle Speerstöße", "Fast Polearm Strikes",
                "+5 % Angriffstempo je Rang mit Speeren und Dreizacken.",
                "+5% attack speed per rank with spears and tridents.",
                uniform, "b7_skills:awareness", ranks(2, 4, 6, 8, 10)),
            perk(
                "b7_skills:trap_awareness", "awareness", "Umgang mit Fallen", "Trap Handling",
                "Bärenfallen verletzen dich weniger (je nach Rang 20 bis 75 %). Tretminen zünden später, wenn du darauf trittst (0,5 bis 5 Sekunden). Ab Rang 1 kannst du selbstgebaute Minen, die noch nicht ausgelöst wurden, mit E aufheben.",
                "Bear traps hurt you less (20 to 75% depending on rank). Pressure mines detonate later when you step on them (0.5 to 5 seconds). From rank 1 you can pick up homemade mines that have not been triggered yet with E.",
                uniform, "b7_skills:awareness", ranks(1, 2, 3, 5, 7)),
            perk(
                "b7_skills:trail_reading", "awareness", "Fährtenlesen", "Trail Reading",
                "Ducke dich kurz (4 bis 2 Sekunden), um Tierspuren im Umkreis von 100 Blöcken zu sehen. Rang 1: Hühner, Kaninchen; Rang 2: Schweine, Kühe, Schafe; Rang 3: Wölfe; Rang 4: Eisbären; Rang 5: untote Tiere außer Skelettpferden.",
                "Crouch briefly (4 to 2 seconds) to see animal trails within 100 blocks. Rank 1: chickens, rabbits; rank 2: pigs, cows, sheep; rank 3: wolves; rank 4: polar bears; rank 5: undead animals except skeleton horses.",
                uniform, "b7_skills:awareness", ranks(1, 2, 3, 5, 7)),
            perk(
                "b7_skills:armor_gaps", "awareness", "Schwachstellen", "Armor Gaps",
                "Deine Feuerwaffen umgehen einen Teil der Zielpanzerung: Rang 1 bis 3 ignorieren 10/15/20 % der Rüstung, höhere Ränge bleiben bei 20 %. Ab Rang 2 durchschlagen Präzisionsgewehre, deren Kugeln ohnehin durch Ziele gehen, 1 bis 4 weitere Ziele.",
                "Your firearms bypass part of the target's armor: ranks 1 to 3 ignore 10/15/20% of it, higher ranks stay at 20%. From rank 2, precision rifles whose rounds already pass through targets pierce 1 to 4 more targets.",
                uniform, "b7_skills:awareness", ranks(1, 4, 6, 8, 10)),
            perk(
                "b7_skills:buried_clues", "awareness", "Spuren im Boden", "Buried Clues",
                "Erde, Gras und Sand gräbst du schneller ab (Rang 1: +50 %, ab Rang 2: +100 % Grabschaden). Bei Schatzsuch-Aufträgen wird der Suchbereich schneller kleiner: alle 7/5/3 Grabungen statt alle 10.",
                "You dig dirt, grass and sand faster (rank 1: +50%, from rank 2: +100% digging damage). In treasure-hunt missions the search area shrinks sooner: every 7/5/3 digs instead of every 10.",
                uniform, "b7_skills:awareness", ranks(1, 2, 3, 5, 7)),
            perk(
                "b7_skills:careful_stripping", "awareness", "Sauber zerlegt", "Careful Stripping",
                "Zerlegeschlüssel: Natürliche Verkaufsautomaten geben je Rang mehr Schrott (12 bis 20 statt 10), ab Rang 3 auch mehr Mechanikteile. Im Kampf und beim Abbau: +10 % Schaden und +20 % Blockschaden je Rang, 8 bis 25 % weniger Ausdauer (schwere Schläge 15 bis 50 %).",
                "Salvage wrench: naturally placed vending machines give more scrap per rank (12 to 20 instead of 10), and from rank 3 more mechanical parts. In combat and mining: +10% damage and +20% block damage per rank, 8 to 25% less stamina (heavy swings 15 to 50%).",
                uniform, "b7_skills:awareness", ranks(1, 2, 3, 5, 7)),
            perk(
                "b7_skills:field_foresight", "awareness", "Felderfahrung", "Field Foresight",
                "Rang 1: Einkaufswagen mit dem Zerlegeschlüssel zerlegen bringt Geld; Rang 2: zusätzlich geschmiedeten Stahl. Ab Rang 3: Präzisionsgewehre und normale Speerstöße lösen Blutungen aus. Ab Rang 4: schwere Speerstöße im Sprint +25 % Schaden. Rang 5: Präzisionsgewehre +50 % Schaden.",
                "Rank 1: stripping shopping carts with the salvage wrench yields money; rank 2: also forged steel. From rank 3: precision rifles and normal spear thrusts cause bleeding. From rank 4: heavy sprinting spear thrusts deal +25% damage. Rank 5: precision rifles deal +50% damage.",
                uniform, "b7_skills:awareness", ranks(6, 7, 8, 9, 10)),
            perk(
                "b7_skills:close_force", "power", "Schrotwaffenführung", "Shotgun Handling",
                "Schrotflinten: +10 % Schaden gegen Gegner und +20 % gegen Blöcke je Rang. Nachladen geht 10 bis 30 % schneller. AA-12, M1014 und die Doppelflinten feuern im Einzelfeuer je Rang 10 % schneller, die AA-12 auch im Dauerfeuer; andere Schrotflinten nicht.",
                "Shotguns: +10% damage against enemies and +20% against blocks per rank. Reloading is 10 to 30% faster. The AA-12, M1014 and double-barrel shotguns fire 10% faster per rank in single fire, the AA-12 also in full auto; other shotguns do not.",
                uniform, "b7_skills:power", ranks(1, 3, 5, 7, 10)),
            perk(
                "b7_skills:firm_swing", "power", "Fester Schwung", "Firm Swing",
                "Keulen und Schläger: +10 % Schaden und +20 % Blockschaden je Rang, 8 bis 25 % weniger Ausdauer pro Schlag (schwere Schläge 15 bis 50 %). Gegen Zombies, die durch schwere Faustschläge betäubt sind, zusätzlich +40 % Schaden je Rang. Ab Rang 3 bringen Tötungen 10/20/30 Ausdauer zurück.",
                "Clubs and bats: +10% damage and +20% block damage per rank, 8 to 25% less stamina per swing (heavy swings 15 to 50%). Against zombies stunned by heavy punches an extra +40% damage per rank. From rank 3, kills restore 10/20/30 stamina.",
                uniform, "b7_skills:power", ranks(1, 3, 5, 7, 10)),
            perk(
                "b7_skills:heavy_impact", "power", "Schwerer Einschlag", "Heavy Impact",
                "Vorschlaghämmer: +10 % Schaden und +20 % Blockschaden je Rang, weniger Ausdauer pro Schlag. Schwere Treffer werfen unbewaffnete Zombies mit 15 % Chance je Rang zu Boden (4 Sekunden, ab Rang 3: 6 Sekunden). Ab Rang 3 können auch Zombies direkt daneben stürzen (20/35/50 %). Ab Rang 3 bringen Tötungen Ausdauer zurück.",
                "Sledgehammers: +10% damage and +20% block damage per rank, less stamina per swing. Heavy hits knock unarmed zombies down with a 15% chance per rank (4 seconds, from rank 3: 6 seconds). From rank 3, zombies right next to the target can fall too (20/35/50%). From rank 3, kills restore stamina.",
                uniform, "b7_skills:power", ranks(1, 3, 5, 7, 10)),
            perk(
                "b7_skills:sweeping_blow", "power", "Niederstrecken", "Toppling Blow",
                "Schwere Sprinttreffer mit Keule oder Vorschlaghammer werfen einen unbewaffneten Zombie mit 10 % Chance je Rang zu Boden. Er bleibt je nach Rang 4 bis 8 Sekunden liegen. Gilt nur für das getroffene Ziel; Fallen und Aufstehen brauchen Platz.",
                "Heavy sprinting hits with a club or sledgehammer knock an unarmed zombie down with a 10% chance per rank. It stays down for 4 to 8 seconds depending on rank. Only the struck target is affected; falling and getting up need free space.",
                uniform, "b7_skills:power", ranks(1, 3, 5, 7, 10)),
            perk(
                "b7_skills:driven_rhythm", "power", "Schnelle Schlagwaffen", "Fast Blunt Weapons",
                "+5 % Angriffstempo je Rang mit Keulen, Schlägern und Vorschlaghämmern.",
                "+5% attack speed per rank with clubs, bats and sledgehammers.",
                uniform, "b7_skills:power", ranks(2, 4, 6, 8, 10)),
            perk(
                "b7_skills:load_balance", "power", "Lastverteilung", "Load Balance",
                "Je Rang werden 3/6/10/14/18 zusätzliche Rucksackplätze ohne Überlastung nutzbar. Außerdem wehrst du mit 5 % Chance je Rang einen Treffer ganz ab, solange du nicht reitest, blutest, brennst, ertrinkst oder verstrahlt wirst.",
                "Each rank makes 3/6/10/14/18 extra backpack slots usable without overload. You also fully avoid a hit with a 5% chance per rank while not riding, bleeding, burning, drowning or being irradiated.",
                uniform, "b7_skills:power", ranks(1, 2, 3, 4, 5)),
            perk(
                "b7_skills:power_reserve", "power", "Kraftüberschuss", "Power Reserve",
                "Rang 1: Schürfwunden heilen doppelt so schnell, solange du ein Abbauwerkzeug hältst. Rang 2: 5 % Chance auf einen Kupferbarren beim Abbau natürlicher Kohle- und Eisenerze mit einem unverzauberten Abbauwerkzeug. Rang 3: Abbauwerkzeuge +50 % Kampfschaden. Rang 4: normale Kopftreffer mit Keulen und Vorschlaghämmern können Zombies ohne Ausrüstung den Kopf abschlagen. Rang 5: nach einer Tötung mit Keule, Vorschlaghammer oder Schrotflinte 5 Sekunden 25 % Schadensschutz.",
                "Rank 1: abrasions heal twice as fast while you hold a mining tool. Rank 2: 5% chance of a copper ingot when mining natural coal and iron ore with an unenchanted mining tool. Rank 3: mining tools deal +50% combat damage. Rank 4: normal headshots with clubs and sledgehammers can knock the head off zombies without equipment. Rank 5: after a kill with a club, sledgehammer or shotgun, 25% damage protection for 5 seconds.",
                uniform, "b7_skills:power", ranks(6, 7, 8, 9, 10)),
            perk(
                "b7_skills:tool_drive", "power", "Werkzeugführung", "Tool Drive",
                "Äxte, Spitzhacken, Schaufeln und Klauenhammer: +30 % Blockschaden und +10 % Kampfschaden je Rang. Erdbohrer und Kettensäge: +30 % Blockschaden je Rang. Schlagen und Abbauen kosten 8 bis 25 % weniger Ausdauer (schwere Schläge 15 bis 50 %).",
                "Axes, pickaxes, shovels and the claw hammer: +30% block damage and +10% combat damage per rank. Auger and chainsaw: +30% block damage per rank. Striking and mining cost 8 to 25% less stamina (heavy swings 15 to 50%).",
                uniform, "b7_skills:power", ranks(1, 2, 3, 5, 7)),
            perk(
                "b7_skills:resource_recovery", "power", "Rohstoffausbeute", "Resource Recovery",
                "Beim Abbau natürlicher Kohle- und Eisenerze mit einem unverzauberten Werkzeug: 20 % Chance je Rang auf ein zusätzliches Stück (Rang 5: immer). Die Erfahrung pro Stück sinkt dabei etwas. Erz, das Erdbohrer oder Kettensäge abbauen: +20 % Ertrag je Rang, zusätzlich zu den 20 % des Werkzeugs.",
                "When mining natural coal and iron ore with an unenchanted tool: 20% chance per rank for one extra piece (rank 5: always). Experience per piece drops slightly. Ore cut by the auger or the chainsaw: +20% yield per rank, on top of the tool's own 20%.",
                uniform, "b7_skills:power", ranks(1, 2, 3, 5, 7)),
            perk(
                "b7_skills:scrap_prospecting", "power", "Resteverwertung", "Scrap Prospecting",
                "Baust du natürlich verstreuten Papiermüll (Altpapier, Zeitungen, Kartons) mit einer unverzauberten Axt, Spitzhacke, Schaufel oder einem Klauenhammer ab, erhältst du je Rang 20 % mehr Papier (Rang 5: doppelt).",
                "When you break naturally scattered paper litter (waste paper, newspapers, cartons) with an unenchanted axe, pickaxe, shovel or claw hammer, you get 20% more paper per rank (rank 5: double).",
                uniform, "b7_skills:power", ranks(1, 3, 5, 7, 10)),
            perk(
                "b7_skills:bare_hands", "resilience", "Faustkampf", "Brawling",
                "Ohne Waffe und mit Faustwaffen: +10 % Schaden und +20 % Blockschaden je Rang, 8 bis 25 % weniger Ausdauer pro Schlag (schwere Schläge 15 bis 50 %). Ab Rang 2 betäuben schwere Schläge unbewaffnete Zombies mit 30 % Chance für 4 Sekunden. Ab Rang 3 bringen Tötungen 10/20/30 Ausdauer zurück. Rang 5: Kopftreffer können Zombies ohne Ausrüstung den Kopf abtrennen.",
                "Unarmed and with fist weapons: +10% damage and +20% block damage per rank, 8 to 25% less stamina per punch (heavy punches 15 to 50%). From rank 2, heavy punches stun unarmed zombies with a 30% chance for 4 seconds. From rank 3, kills restore 10/20/30 stamina. Rank 5: headshots can sever the heads of zombies without equipment.",
                uniform, "b7_skills:resilience", ranks(1, 3, 5, 7, 10)),
            perk(
                "b7_skills:sustained_fire", "resilience", "Dauerfeuer", "Sustained Fire",
                "Sturm-, Kampf- und Maschinengewehre: +10 % Schaden gegen Gegner und +20 % gegen Blöcke je Rang. Ab Rang 3 geben Treffer an lebenden Gegnern 2/4/6 Ausdauer zurück. RPK, M249 und FN Evolys feuern zusätzlich 5 % je Rang schneller, laden 10 bis 30 % schneller nach und haben weniger Rückstoß.",
                "Assault rifles, battle rifles and machine guns: +10% damage against enemies and +20% against blocks per rank. From rank 3, hits on living targets restore 2/4/6 stamina. The RPK, M249 and FN Evolys also fire 5% faster per rank, reload 10 to 30% faster and have less recoil.",
                uniform, "b7_skills:resilience", ranks(1, 3, 5, 7, 10)),
            perk(
                "b7_skills:enduring_rhythm", "resilience", "Schnelle Faustschläge", "Fast Punches",
                "+5 % Angriffstempo je Rang ohne Waffe und mit Faustwaffen.",
                "+5% attack speed per rank unarmed and with fist weapons.",
                uniform, "b7_skills:resilience", ranks(2, 4, 6, 8, 10)),
            perk(
                "b7_skills:clean_dressing", "resilience", "Tierverwertung", "Carcass Processing",
                "Beim Zerlegen von Tierkörpern erhältst du je Rang 20 % mehr Leder, Fleisch, Fett, Knochen, Organe und besondere Rohstoffe (Rang 5: doppelte Menge).",
                "When butchering animal carcasses you get 20% more leather, meat, fat, bones, organs and special resources per rank (rank 5: double).",
                uniform, "b7_skills:resilience", ranks(1, 3, 5, 7, 10)),
            perk(
                "b7_skills:pain_control", "resilience", "Schmerzfest", "Pain Control",
                "Du erleidest je Rang 5 % weniger Schaden, zusätzlich zu deiner Rüstung. Elektrischen Betäubungen widerstehst du mit 20 % Chance je Rang, auf Rang 5 immer.",
                "You take 5% less damage per rank, on top of your armor. You resist electric stuns with a 20% chance per rank, always at rank 5.",
                uniform, "b7_skills:resilience", ranks(1, 3, 5, 7, 10)),
            perk(
                "b7_skills:hardy_reserve", "resilience", "Zäher Kern", "Hardy Reserve",
                "Direkte Nahkampf- und Feuerwaffentötungen beenden eine vorhandene Blutung (nicht mit Werfern oder Motorsägen und nicht durch spätere Blutung). Rang 4 erhöht dein maximales Leben um 50, Rang 5 um 100.",
                "Direct melee and firearm kills stop an existing bleed (not with launchers or power saws, and not through later bleeding). Rank 4 raises your maximum health by 50, rank 5 by 100.",
                uniform, "b7_skills:resilience", ranks(6, 7, 8, 9, 10)),
            perk(
                "b7_skills:combat_recovery", "resilience", "Atemzug im Kampf", "Combat Recovery",
                "Jede direkte Nahkampftötung (nicht mit Motorsägen) heilt dich um 2 Leben je Rang (Rang 5: 10). Bei schwerem Hunger oder Durst wirkt die Heilung nicht.",
                "Each direct melee kill (not with power saws) heals you by 2 health per rank (rank 5: 10). The healing does not work while you are starving or severely dehydrated.",
                uniform, "b7_skills:resilience", ranks(1, 3, 5, 7, 10)),
            perk(
                "b7_skills:steady_healing", "resilience", "Ruhige Heilung", "Steady Healing",
                "Du regenerierst Leben langsam von selbst; jeder Rang steigert die Rate deutlich. Die Heilung kostet Wasser und setzt aus, wenn Nahrung oder Wasser fast aufgebraucht sind.",
                "You slowly regenerate health on your own; each rank raises the rate considerably. Healing costs water and stops when food or water is almost depleted.",
                uniform, "b7_skills:resilience", ranks(1, 3, 5, 7, 10)),
            perk(
                "b7_skills:measured_needs", "resilience", "Sparsame Versorgung", "Efficient Sustenance",
                "Ausdauer- und Lebenserholung kosten je Rang 5 % weniger Nahrung und Wasser. Außerdem je Rang: 1 Prozentpunkt weniger Krankheitsrisiko durch Essen und Trinken, langsamerer Luftverbrauch unter Wasser und länger wirkende Energydrinks.",
                "Recovering stamina and health costs 5% less food and water per rank. Also per rank: 1 percentage point less illness risk from food and drink, slower air loss underwater and longer-lasting energy drinks.",
                uniform, "b7_skills:resilience", ranks(1, 3, 5, 7, 10)),
            perk(
                "b7_skills:endurance_pace", "resilience", "Langer Atem", "Endurance Pace",
                "Sprinten und Schwimmen verbrauchen weniger Ausdauer: 1/2/3 Punkte pro Sekunde weniger (ab Rang 3 gleichbleibend). Rang 4 und 5 erhöhen dein Ausdauermaximum um 25 bzw. 50.",
                "Sprinting and swimming drain less stamina: 1/2/3 points per second less (unchanged from rank 3). Ranks 4 and 5 raise your maximum stamina by 25 and 50.",
                uniform, "b7_skills:resilience", ranks(1, 3, 5, 7, 10)),
            perk(
                "b7_skills:draw_control", "coordination", "Zugkontrolle", "Draw Control",
                "Bögen und Armbrüste: +10 % Schaden gegen Gegner und +20 % gegen Blöcke je Rang. Bögen sind schneller voll gespannt (Rang 5: 14 statt 20 Ticks), Armbrüste brauchen zum Laden bis zu ein Drittel weniger Zeit.",
                "Bows and crossbows: +10% damage against enemies and +20% against blocks per rank. Bows reach full draw faster (rank 5: 14 instead of 20 ticks), crossbows need up to a third less time to load.",
                uniform, "b7_skills:coordination", ranks(1, 3, 5, 7, 10)),
            perk(
                "b7_skills:compact_fire", "coordination", "Kompaktes Feuer", "Compact Fire",
                "Pistolen, Revolver und Maschinenpistolen: +10 % Schaden gegen Gegner und +20 % gegen Blöcke je Rang. Mehrere Halb- und Vollautomaten feuern zusätzlich 5 % je Rang schneller (höchstens 1200 Schuss pro Minute).",
                "Pistols, revolvers and submachine guns: +10% damage against enemies and +20% against blocks per rank. Several semi-automatic and automatic models also fire 5% faster per rank (at most 1200 rounds per minute).",
                uniform, "b7_skills:coordination", ranks(1, 3, 5, 7, 10)),
            perk(
                "b7_skills:cutting_work", "coordination", "Gezielte Schnitte", "Cutting Work",
                "Messer, Macheten, Katanas, Sicheln und Schwerter: +10 % Schaden und +20 % Blockschaden je Rang, 8 bis 25 % weniger Ausdauer pro Schlag (schwere Schläge 15 bis 50 %). Treffer lösen Blutungen aus, die mit jedem Rang stärker werden und das Ziel verlangsamen. Ab Rang 3 bringen Tötungen 10/20/30 Ausdauer zurück.",
                "Knives, machetes, katanas, sickles and swords: +10% damage and +20% block damage per rank, 8 to 25% less stamina per swing (heavy swings 15 to 50%). Hits cause bleeding that grows stronger with each rank and slows the target. From rank 3, kills restore 10/20/30 stamina.",
                uniform, "b7_skills:coordination", ranks(1, 3, 5, 7, 10)),
            perk(
                "b7_skills:nimble_rhythm", "coordination", "Schnelle Klingen", "Fast Blades",
                "+5 % Angriffstempo je Rang mit Messern, Macheten, Katanas, Sicheln und Schwertern.",
                "+5% attack speed per rank with knives, machetes, katanas, sickles and swords.",
                uniform, "b7_skills:coordination", ranks(2, 4, 6, 8, 10)),
            perk(
                "b7_skills:moving_aim", "coordination", "Ziel im Lauf", "Moving Aim",
                "Gewehre, Maschinenpistolen und Pistolen: je Rang 5 % weniger Streuung beim Schießen ohne Zielen (nicht bei Schrotflinten). Beim Nachladen bremst dich jede Feuerwaffe, auch Schrotflinten und Werfer, je Rang weniger, ab Rang 5 gar nicht mehr. Bögen und Armbrüste sind nicht betroffen.",
                "Rifles, submachine guns and pistols: 5% less spread per rank when firing without aiming down sights (not shotguns). Reloading any firearm, including shotguns and launchers, slows you down less per rank, not at all from rank 5. Bows and crossbows are not affected.",
                uniform, "b7_skills:coordination", ranks(1, 3, 5, 7, 10)),
            perk(
                "b7_skills:moving_cover", "coordination", "Schutz in Bewegung", "Moving Cover",
                "Solange du dich am Boden gezielt fortbewegst, erleidest du je Rang 5 % weniger Schaden. Nicht im Stand, beim Schleichen, Springen, Schwimmen oder Klettern.",
                "While moving deliberately on the ground you take 5% less damage per rank. Not while standing still, sneaking, jumping, swimming or climbing.",
                uniform, "b7_skills:coordination", ranks(1, 3, 5, 7, 10)),
            perk(
                "b7_skills:route_finding", "coordination", "Sprungtechnik", "Jump Technique",
                "Rang 2 und 3: 39 % höhere Sprungkraft, ab Rang 4: 75 %. Jeder Rang senkt die Ausdauerkosten fürs Springen um 10 % und verkürzt die gezählte Fallhöhe um einen Block; auf Rang 5 erleidest du keinen Fallschaden.",
                "Ranks 2 and 3: 39% higher jump strength, from rank 4: 75%. Each rank lowers jump stamina cost by 10% and shortens the counted fall height by one block; at rank 5 you take no fall damage.",
                uniform, "b7_skills:coordination", ranks(2, 4, 6, 8, 10)),
            perk(
                "b7_skills:quick_recovery", "coordination", "Rasche Erholung", "Quick Recovery",
                "Ab Rang 2 lädst du M1911 und CZ75 20 % schneller nach. Ab Rang 4 wehrst du einmal pro Minute einen Treffer eines Zombies oder Tieres vollständig ab.",
                "From rank 2 you reload the M1911 and CZ75 20% faster. From rank 4 you fully negate one hit from a zombie or animal once per minute.",
                uniform, "b7_skills:coordination", ranks(6, 7, 8, 9, 10)),
            perk(
                "b7_skills:unseen_opening", "coordination", "Unbemerkter Auftakt", "Unseen Opening",
                "Triffst du geduckt einen Zombie oder ein untotes Tier, das dich nicht bemerkt hat, verursachst du je Rang 50 % zusätzlichen Grundschaden. Gilt für Nahkampfwaffen, Bögen, Armbrüste und Feuerwaffen mit Einzelgeschoss.",
                "Hitting a zombie or undead animal that has not noticed you while crouching adds 50% of the base damage per rank. Applies to melee weapons, bows, crossbows and single-projectile firearms.",
                uniform, "b7_skills:coordination", ranks(1, 3, 5, 7, 10)),
            perk(
                "b7_skills:quiet_presence", "coordination", "Leiser Auftritt", "Quiet Presence",
                "Beim Schleichen bist du je Rang 10 % schneller und leiser. Schleichst du im Dunkeln, bist du außerdem je Rang schwerer zu sehen. Während du schleichst, suchen Zombies, die dich verloren haben, kürzer nach dir (Rang 5: ein Drittel der Zeit).",
                "While sneaking you are 10% faster and quieter per rank. Sneaking in the dark also makes you harder to see per rank. While you are sneaking, zombies that lost track of you search for a shorter time (rank 5: a third of the time).",
                uniform, "b7_skills:coordination", ranks(1, 3, 5, 7, 10)),
            perk(
                "b7_skills:shock_handling", "ingenuity", "Stromstoß", "Shock Handling",
                "Rohrschlagstock, Streitkolben-Werkzeuge und Elektroschlagstock: +10 % Schaden und +20 % Blockschaden je Rang, 8 bis 25 % weniger Ausdauer pro Schlag (schwere Schläge 15 bis 50 %). Ab Rang 3 bringen Tötungen 10/20/30 Ausdauer zurück.",
                "Pipe baton, tool maces and stun baton: +10% damage and +20% block damage per rank, 8 to 25% less stamina per swing (heavy swings 15 to 50%). From rank 3, kills restore 10/20/30 stamina.",
                uniform, "b7_skills:ingenuity", ranks(1, 3, 5, 7, 10)),
            perk(
                "b7_skills:remote_support", "ingenuity", "Kampfgeräte", "Combat Devices",
                "Ketten-/Kreissäge R1–4: Schaden +10/20/30/40%, Angriffstempo +12,5/25/37,5/50%; R5 kein Extra. Turm ab Stromkreis 51: normaler Kabelstrom, .50 BMG, nur feindliche Mobs. R1–5: Schaden +10/20/30/40/40%, Feuerrate +30/70/110/150/150%, Magazin +10/20/30/40/50 Schuss. R4/5 laden 10/20% schneller. Abstand R0–5: 10/14/15/16/17/18 m; ab Rang 5 laufen zwei Türme gleichzeitig. Jeder Rang erhöht außerdem die Fundchance für Rohrschlagstöcke und passende Bücher/Zeitschriften (für Letztere nur höchster verwandter Rang).",
                "Chainsaw/circular saw R1–4: +10/20/30/40% damage, +12.5/25/37.5/50% attack speed; R5 no extra. Turret from Circuitry 51: normal cable power, .50 BMG, hostile creatures only. R1–5: +10/20/30/40/40% damage, +30/70/110/150/150% fire rate, +10/20/30/40/50 magazine rounds. R4/5: +10/20% reload speed. Your distance R0–5: 10/14/15/16/17/18 m; from rank 5 two turrets run at the same time. Each rank raises pipe-baton and matching magazine/book loot chances; for the latter only the highest related skill rank counts.",
                uniform, "b7_skills:ingenuity", ranks(3, 5, 6, 8, 10)),
            perk(
                "b7_skills:technical_rhythm", "ingenuity", "Schnelle Elektroschläge", "Fast Electric Strikes",
                "+5 % Angriffstempo je Rang mit Rohrschlagstock, Streitkolben-Werkzeugen und Elektroschlagstock.",
                "+5% attack speed per rank with the pipe baton, tool maces and stun baton.",
                uniform, "b7_skills:ingenuity", ranks(2, 4, 6, 8, 10)),
            perk(
                "b7_skills:fair_terms", "ingenuity", "Gutes Geschäft", "Fair Terms",
                "Bei Händlern und Automaten kaufst du je Rang 5 % günstiger ein und verkaufst 5 % teurer (höchstens 25 %).",
                "At traders and vending machines you buy 5% cheaper and sell 5% higher per rank (at most 25%).",
                uniform, "b7_skills:ingenuity", ranks(1, 3, 5, 7, 10)),
            perk(
                "b7_skills:contract_sense", "ingenuity", "Auftragserfahrung", "Contract Sense",
                "Abgeschlossene Aufträge bringen je Rang 5 % mehr Geld; auf Rang 5 wählst du zwei Belohnungen. Händler bieten dir mit 10 % Chance je Rang seltenere Waren an (wirkt ab ihrem nächsten Warenwechsel). Jeder Auftrag bleibt nur einmal einlösbar.",
                "Completed missions pay 5% more money per rank; at rank 5 you pick two rewards. Traders offer you rarer goods with a 10% chance per rank (from their next stock change). Each mission can still be redeemed only once.",
                uniform, "b7_skills:ingenuity", ranks(1, 3, 5, 7, 10)),
            perk(
                "b7_skills:team_backing", "ingenuity", "Rückhalt", "Team Backing",
                "Stärkt andere Mitglieder deines Teams in derselben Dimension: Rang 1 langsame Heilung, Rang 2 +20 % Schaden bei direkten Treffern mit Nahkampfwaffen (nicht ohne Waffe oder mit Faustwaffen) und +20 % Blockschaden, Rang 3 10 Prozentpunkte Schadensschutz und schwächere Blutungen, Rang 4 und 5 bessere Beute, Rang 5 stärkere Kopftreffer mit Feuerwaffen. Es zählt nur der stärkste Beitrag.",
                "Strengthens other members of your team in the same dimension: rank 1 slow healing, rank 2 +20% damage on direct hits with melee weapons (not unarmed or with fist weapons) and +20% block damage, rank 3 10 percentage points of damage protection and weaker bleeding, ranks 4 and 5 better loot, rank 5 stronger firearm headshots. Only the strongest contribution counts.",
                uniform, "b7_skills:ingenuity", ranks(5, 7, 8, 9, 10)),
            perk(
                "b7_skills:field_medicine", "ingenuity", "Feldmedizin", "Field Medicine",
                "Medizin heilt mehr und schneller (Rang 1: +25 %, Rang 2: +50 %, ab Rang 3: doppelt). Selbstbehandlung bringt mehr XP. Leim und Schwarzpulver brauchen an der Chemiestation ab Rang 2 20 % und ab Rang 4 40 % weniger Zeit. Ab Rang 4 können normale Treffer mit Rohrschlagstock, Werkzeug-Streitkolben und Elektroschlagstock Zombies ohne Ausrüstung enthaupten. Auf Rang 5 können direkte normale und schwere Treffer mit dem Elektroschlagstock den Zombie ohne Enthauptung mit 10 % Chance sofort töten.",
                "Medicine heals more and faster (rank 1: +25%, rank 2: +50%, from rank 3: double). Self-treatment grants more XP. At the chemistry station, glue and gunpowder take 20% less time from rank 2 and 40% less from rank 4. From rank 4, normal hits with the pipe baton, tool maces and stun baton can decapitate unequipped zombies. At rank 5, direct normal and heavy stun baton hits have a 10% chance to kill a zombie instantly if the hit does not sever its head.",
                uniform, "b7_skills:ingenuity", ranks(3, 6, 8, 9, 10)),
            perk(
                "b7_skills:workshop_method", "ingenuity", "Werkstattablauf", "Workshop Method",
                "Geschmiedeter Stahl und Leim brauchen 20 % weniger Herstellzeit. Ab Rang 2 brauchen Dietriche an der Werkbank 20 % weniger Zeit. Eigene elektrische Fallen bringen für ihre bestätigten Zombie-Tötungen je Rang 15 %, 30 %, 45 %, 60 % oder 75 % der normalen Tötungserfahrung.",
                "Forged steel and glue take 20% less crafting time. From rank 2, lockpicks at the workbench take 20% less time. Your electrical traps grant 15%, 30%, 45%, 60% or 75% of normal kill experience per rank for their confirmed zombie kills.",
                uniform, "b7_skills:ingenuity", ranks(1, 4, 6, 8, 10)),
            perk(
                "b7_skills:vehicle_service", "ingenuity", "Fahrzeugbau", "Vehicle Crafting",
                "Fahrzeug-Fachzeitschriften findest du deutlich häufiger, solange dein Antriebswissen unter 100 liegt. Räder und Motoren für Fahrrad, Motorrad und Pickup findest du in Autowracks, Tankstellen und Werkstätten je Rang 20 % häufiger. Baust du Rahmen, Lenker oder Sitz für Fahrrad und Motorrad (ab Rang 3, Antrieb ab 45) oder Fahrgestell und Karosserie des Pickups (ab Rang 4, Antrieb ab 70), bekommst du ein Drittel des Eisens zurück. Räder, Motoren, Batterie und Scheinwerfer kosten voll.",
                "You find vehicle magazines much more often while your Drive knowledge is below 100. You find wheels and engines for the bicycle, motorcycle and pickup 20% more often per rank in car wrecks, gas stations and workshops. When you build bicycle or motorcycle frames, handlebars or the seat (from rank 3, Drive 45+) or the pickup's chassis and body (from rank 4, Drive 70+), you get a third of the iron back. Wheels, engines, battery and headlight cost the full amount.",
                uniform, "b7_skills:ingenuity", ranks(1, 4, 6, 8, 10)),
            perk(
                "b7_skills:practical_insight", "ingenuity", "Erfindergeist", "Practical Insight",
                "Fahrzeuge verbrauchen 20 % weniger Treibstoff und nehmen bei Zusammenstößen 20 % weniger Schaden. Ab Rang 2: 25 % Chance auf ein zusätzliches Spezialbuch in Briefkästen. Ab Rang 3: beim Lesen 50 % Chance auf einen zusätzlichen Wissenspunkt. Ab Rang 4 lädt sich dein Elektroschlagstock im ersten bestätigten Treffer und entlädt sich beim zweiten. Rang 5 vervierfacht den zeitlichen Schockschaden. Nach jeder Entladung muss er erneut laden.",
                "Vehicles use 20% less fuel and take 20% less collision damage. From rank 2: 25% chance of an extra special book in mailboxes. From rank 3: 50% chance of an extra knowledge point when reading. From rank 4, your electrical baton charges on the first confirmed hit and discharges on the second. Rank 5 quadruples shock damage over time. Each discharge requires a new charge.",
                uniform, "b7_skills:ingenuity", ranks(6, 7, 8, 9, 10)),

            perk("b7_skills:light_gear_care", "field_basics", "Leichte Rüstung pflegen", "Light Armor Care",
                "Leichte Rüstung nutzt sich je Rang langsamer ab (15/30/45/60 % weniger Verschleiß). Leichte Rüstung findest du häufiger. Der Rüstungswert selbst steigt nicht.", "Light armor wears out more slowly per rank (15/30/45/60% less wear). You find light armor more often. The armor value itself does not increase.",
                ranks(1, 2, 2, 3), "", List.of()),
            perk("b7_skills:medium_gear_care", "field_basics", "Mittlere Rüstung pflegen", "Medium Armor Care",
                "Mittlere Rüstung nutzt sich je Rang langsamer ab (15/30/45/60 % weniger Verschleiß). Mittlere Rüstung findest du häufiger. Der Rüstungswert selbst steigt nicht.", "Medium armor wears out more slowly per rank (15/30/45/60% less wear). You find medium armor more often. The armor value itself does not increase.",
                ranks(1, 2, 2, 3), "", List.of()),
            perk("b7_skills:heavy_gear_care", "field_basics", "Schwere Rüstung pflegen", "Heavy Armor Care",
                "Schwere Rüstung nutzt sich je Rang langsamer ab (15/30/45/60 % weniger Verschleiß). Schwere Rüstung findest du häufiger. Der Rüstungswert selbst steigt nicht.", "Heavy armor wears out more slowly per rank (15/30/45/60% less wear). You find heavy armor more often. The armor value itself does not increase.",
                ranks(1, 2, 2, 3), "", List.of()),
            perk("b7_skills:meal_preparation", "field_basics", "Mahlzeiten planen", "Meal Preparation",
                "Am Lagerfeuer garen Fleisch, Fisch, Kartoffeln und Seetang schneller: 18/12/6 statt 30 Sekunden.", "Meat, fish, potatoes and kelp cook faster on a campfire: 18/12/6 instead of 30 seconds.",
                ranks(1, 2, 3), "", List.of()),
            perk("b7_skills:crop_practice", "field_basics", "Pflanzenpraxis", "Crop Practice",
                "Reife Feldfrüchte, Kakao, Netherwarzen, Kürbisse, Melonen sowie Süß- und Leuchtbeeren: Rang 1 doppelte Ernte, Rang 2 dazu 50 % Chance auf ein Stück mehr, Rang 3 dreifache Ernte plus 50 % Chance auf ein Stück mehr.", "Ripe crops, cocoa, nether wart, pumpkins, melons, sweet berries and glow berries: rank 1 double harvest, rank 2 plus a 50% chance of one more, rank 3 triple harvest plus a 50% chance of one more.",
                ranks(1, 2, 2), "", List.of()),
            perk("b7_skills:lock_handling", "field_basics", "Schlossarbeit", "Lock Handling",
                "Mit Dietrichen öffnest du Schlösser schneller (Rang 3: 50 % weniger Zeit), und Dietriche brechen seltener (Rang 3: 36 statt 66 % je Versuch). Ab Rang 2 findest du zusätzliche Dietriche.", "You pick locks faster (rank 3: 50% less time) and lockpicks break less often (rank 3: 36 instead of 66% per attempt). From rank 2 you find extra lockpicks.",
                ranks(1, 2, 3), "", List.of()),
            perk("b7_skills:search_method", "field_basics", "Systematische Suche", "Search Method",
                "Behälter enthalten bessere Beute: deine Beutestufe steigt je Rang 5 % schneller. Tresore durchsuchst du schneller (Rang 5: viermal so schnell). Bücher der Reihe Glücksgriff findest du häufiger.", "Containers hold better loot: your loot stage rises 5% faster per rank. You search safes faster (rank 5: four times as fast). You find books of the Lucky Find series more often.",
                ranks(1, 2, 2, 2, 3), "", List.of())
        );
    }

    /**
     * Builds an ATTRIBUTE node with an empty parent and no gates; only the texts and branch differ
     * between the five attributes. Every attribute shares the same cost list of nine entries,
     * which sum to 1+1+1+1+2+2+2+3+3 = 16.
     */
    private static SkillTreeNode attr(
        final String id,
        final String branch,
        final String name,
        final String english,
        final String description,
        final String englishDescription
    ) {
        // The ints 1 and 10 sit where perk passes 0 and costs.size(). In both factories the length
        // of the cost list equals the second int minus the first: 10 − 1 = 9 here, and n − 0 = n
        // for a perk.
        return new SkillTreeNode(
            id, SkillTreeNode.Kind.ATTRIBUTE, branch, name, english, description, englishDescription,
            1, 10, ranks(1, 1, 1, 1, 2, 2, 2, 3, 3), "", List.of()
        );
    }

    // The maximum level equals the number of rank costs.
    private static SkillTreeNode perk(
        final String id,
        final String branch,
        final String name,
        final String english,
        final String description,
        final String englishDescription,
        final List<Integer> costs,
        final String parent,
        final List<Integer> gates
    ) {
        // Builds a PERK node. Because the second int is costs.size(), the cost list alone sets how
        // many levels the perk has: uniform gives 5 levels costing 5 in total, and ranks(1, 2, 2,
        // 2, 3) for Search Method gives 5 levels costing 10. The first int is 0 here, against 1
        // for attributes. parent and gates are passed through unchanged; in the definitions each
        // branch perk pairs five costs with five gate entries.
        return new SkillTreeNode(
            id, SkillTreeNode.Kind.PERK, branch, name, english, description, englishDescription,
            0, costs.size(), costs, parent, gates
        );
    }

    /**
     * Varargs helper used for both cost lists and gate lists. It boxes the given ints into an
     * unmodifiable list in argument order; List.of would throw NullPointerException for a null
     * element, which would abort class initialization.
     */
    private static List<Integer> ranks(final Integer... values) {
        return List.of(values);
    }
}
