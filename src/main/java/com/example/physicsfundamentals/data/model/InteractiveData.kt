/*
 * Holds a fixed catalogue of simulators, games and calculators as InteractiveItem records, and
 * maps loose user or link input onto one of those records or onto a launch URL on the site. The
 * three lists are joined by getAllLiveModules, and resolveCanonicalItem puts any caller-supplied
 * items in front of them before running four lookup passes in turn: id, full URL, last path
 * segment, then a stripped-down title. sanitizeLaunchUrl builds on that lookup and, when nothing
 * matches, falls back to rewriting or rebuilding the URL so it always returns some site address.
 * Because every lookup uses find, list order decides which item wins when several could match.
 */
package com.example.physicsfundamentals.data.model

/**
 * Central registry of the known interactive modules.
 * Maps raw keys and URLs onto the canonical launch URLs.
 */
object InteractiveData {

    /**
     * Simulator entries sit first in the combined search order, so a loose slug or title query
     * that also fits a game or calculator resolves to the simulator listed earliest here.
     */
    val simulators = listOf(
        InteractiveItem(
            id = "1280",
            title = "Vernier Caliper Practical Simulator - Virtual Lab",
            description = "Vernier Caliper Simulator: measure length, diameter and depth using a vernier scale. A free interactive virtual physics lab for JEE/NEET, school labs and teachers.",
            imageUrl = "https://learnlab.example/wp-content/uploads/2026/08/App-Logo.jpg",
            category = "Mechanics",
            launchUrl = "https://learnlab.example/simulator/vernier-caliper-simulator/"
        ),
        InteractiveItem(
            id = "1313",
            title = "Micrometer Screw Gauge - Online Physics Simulator",
            description = "Micrometer Screw Gauge Simulator: measure wire diameter and sheet thickness accurately online. Free interactive virtual lab tool for JEE/NEET physics experiments.",
            imageUrl = "https://learnlab.example/wp-content/uploads/2026/08/App-Logo.jpg",
            category = "Mechanics",
            launchUrl = "https://learnlab.example/simulator/micrometer-screw-gauge-simulator/"
        ),
        InteractiveItem(
            id = "1653",
            title = "Dial Gauge - Online Physics Simulator for Precision Measurement",
            description = "Dial Gauge Simulator: measure small linear distances, surface flatness, and runout with high precision. Free virtual lab tool for physics practicals.",
            imageUrl = "https://learnlab.example/wp-content/uploads/2026/07/Dial-Gauge-Simulator-300x169.jpg",
            category = "Mechanics",
            launchUrl = "https://learnlab.example/simulator/dial-gauge-simulator/"
        ),
        InteractiveItem(
            id = "1766",
            title = "Dial Depth Gauge - Online Physics Simulator",
            description = "Dial Depth Gauge Simulator: measure hole depths, slots, and recessed features accurately using a virtual dial gauge. Free interactive physics measurement tool.",
            imageUrl = "https://learnlab.example/wp-content/uploads/2026/07/Dial-Depth-Gauge-Simulator-300x169.jpg",
            category = "Mechanics",
            launchUrl = "https://learnlab.example/simulator/dial-depth-gauge-simulator/"
        ),
        InteractiveItem(
            id = "1771",
            title = "Vernier Bevel Protractor Simulator - Measure Angles Online",
            description = "Vernier Bevel Protractor Simulator: measure mechanical angles with 5-minute precision using a virtual vernier protractor. Interactive physics lab tool.",
            imageUrl = "https://learnlab.example/wp-content/uploads/2026/07/Vernier-Bevel-Protractor-Simulator-300x169.jpg",
            category = "Mechanics",
            launchUrl = "https://learnlab.example/simulator/vernier-bevel-protractor-simulator/"
        ),
        InteractiveItem(
            id = "1782",
            title = "Measuring Scale Practical Simulator - Virtual Lab",
            description = "Practice the standard metric measuring scale experiment online. Learn reading millimeter subdivisions and zero alignment in an interactive lab.",
            imageUrl = "https://learnlab.example/wp-content/uploads/2026/07/Measuring-Scale-Simulator-300x169.jpg",
            category = "Mechanics",
            launchUrl = "https://learnlab.example/simulator/measuring-scale-simulator/"
        ),
        InteractiveItem(
            id = "1847",
            title = "Height Gauge Simulator - Online Physics Measurement Tool",
            description = "Height Gauge Simulator: measure height, depth, and vertical distances accurately using a virtual physics lab tool. Free online simulator for practical learning.",
            imageUrl = "https://learnlab.example/wp-content/uploads/2026/08/height-gauge-simulator-300x169.jpg",
            category = "Mechanics",
            launchUrl = "https://learnlab.example/simulator/height-gauge-simulator/"
        ),
        InteractiveItem(
            id = "1861",
            title = "Sine Bar Angle Measurement Simulator - Online Physics Simulator",
            description = "Sine Bar Angle Measurement: calculate and measure angles accurately using a virtual sine bar. Free online physics lab simulator for exam preparation.",
            imageUrl = "https://learnlab.example/wp-content/uploads/2026/08/sine-bar-angle-measurement-simulator-300x169.jpg",
            category = "Mechanics",
            launchUrl = "https://learnlab.example/simulator/sine-bar-angle-measurement-simulator/"
        ),
        InteractiveItem(
            id = "2002",
            title = "Spring Balance Practical Simulator - Virtual Lab",
            description = "Practice the Spring Balance experiment online to measure weight and force using spring extension. Interactive virtual lab for physics students, teachers and labs.",
            imageUrl = "https://learnlab.example/wp-content/uploads/2026/09/spring-balance-simulator-300x169.jpg",
            category = "Mechanics",
            launchUrl = "https://learnlab.example/simulator/spring-balance-simulator/"
        ),
        InteractiveItem(
            id = "2063",
            title = "Force Gauge Online Simulator - Physics Practical",
            description = "Practice the Force Gauge experiment online to measure applied force in Newtons accurately. Interactive virtual lab for physics students, teachers and labs.",
            imageUrl = "https://learnlab.example/wp-content/uploads/2026/09/force-gauge-simulator-300x169.jpg",
            category = "Mechanics",
            launchUrl = "https://learnlab.example/simulator/force-gauge-simulator/"
        )
    )

    /**
     * Games come after all simulators in lookup order; ids are not sorted, and the entry with id
     * 1475 follows 1715, which only matters where a query could match both.
     */
    val games = listOf(
        InteractiveItem(
            id = "1331",
            title = "Friction Escape - Physics Simulation Game Online",
            description = "Friction Escape: navigate surfaces by controlling friction forces. A free educational physics game for students, teachers and science enthusiasts worldwide.",
            imageUrl = "https://learnlab.example/wp-content/uploads/2026/06/Friction-Escape---Physics-Simulation-Game-Online-300x169.jpg",
            category = "Mechanics",
            launchUrl = "https://learnlab.example/game/friction-escape/"
        ),
        InteractiveItem(
            id = "1349",
            title = "Play Newton's Laws Challenge Free - Physics Puzzle Online",
            description = "Play Newton's Laws Challenge and solve motion puzzles using all three laws of motion. Free physics game for students and exam aspirants.",
            imageUrl = "https://learnlab.example/wp-content/uploads/2026/06/Play-Newtons-Laws-Challenge-Free---Physics-Puzzle-Online-300x169.jpg",
            category = "Mechanics",
            launchUrl = "https://learnlab.example/game/newtons-laws-challenge/"
        ),
        InteractiveItem(
            id = "1369",
            title = "Unit Forge",
            description = "Forge the Universe: Combine 7 fundamental SI units to discover 120+ derived physics instruments in this interactive, physics-based puzzle sandbox game.",
            imageUrl = "https://learnlab.example/wp-content/uploads/2026/06/Unit-Forge-300x169.jpg",
            category = "Mechanics",
            launchUrl = "https://learnlab.example/game/unit-forge/"
        ),
        InteractiveItem(
            id = "1438",
            title = "Pendulum Master - Physics Puzzle & Learning Game",
            description = "Discover Pendulum Master: control pendulum length and amplitude to hit targets. An online physics game for STEM learners, students and science enthusiasts.",
            imageUrl = "https://learnlab.example/wp-content/uploads/2026/06/Pendulum-Master-300x169.jpg",
            category = "Oscillations",
            launchUrl = "https://learnlab.example/game/pendulum-master/"
        ),
        InteractiveItem(
            id = "1472",
            title = "Play Bridge Builder Physics - Free Physics Puzzle Game",
            description = "Discover Bridge Builder Physics: design and test bridges using real structural physics. An online physics game for STEM learners, students and science enthusiasts.",
            imageUrl = "https://learnlab.example/wp-content/uploads/2026/06/Bridge-Builder-Physics-300x169.jpg",
            category = "Mechanics",
            launchUrl = "https://learnlab.example/game/play-bridge-builder-physics-free-physics-puzzle-game/"
        ),
        InteractiveItem(
            id = "1715",
            title = "Roller Coaster Designer - Explore Physics Through Play",
            description = "Roller Coaster Designer: build tracks using energy conservation physics. Free interactive mechanics game for students and STEM enthusiasts.",
            imageUrl = "https://learnlab.example/wp-content/uploads/2026/07/Roller-Coaster-Designer-300x169.jpg",
            category = "Mechanics",
            launchUrl = "https://learnlab.example/game/roller-coaster-designer/"
        ),
        InteractiveItem(
            id = "1475",
            title = "Momentum Collision Challenge - Learn Physics by Playing",
            description = "Play Momentum Collision Challenge and apply conservation of momentum to control collisions. Free physics game for students and exam prep.",
            imageUrl = "https://learnlab.example/wp-content/uploads/2026/06/Momentum-Collision-Challenge-300x169.jpg",
            category = "Mechanics",
            launchUrl = "https://learnlab.example/game/momentum-collision-challenge/"
        )
    )

    /**
     * Calculators come last in getAllLiveModules, so they are only chosen when no simulator or
     * game matched in the same pass.
     */
    val calculators = listOf(
        InteractiveItem(
            id = "1963",
            title = "Acceleration Calculator",
            description = "Calculate acceleration, initial velocity, final velocity, and time using kinematic formulas.",
            imageUrl = "https://learnlab.example/wp-content/uploads/2026/08/App-Logo.jpg",
            category = "Mechanics",
            launchUrl = "https://learnlab.example/calculator/acceleration-calculator/"
        )
    )

    /**
     * Builds a new list on every call, in the fixed order simulators, games, calculators, which is
     * the tie-break order for every lookup below.
     */
    fun getAllLiveModules(): List<InteractiveItem> = simulators + games + calculators

    /**
     * Resolves any raw module key (ID, URL, short key, trimmed string) to a canonical item from dynamic and hardcoded lists.
     */
    fun resolveCanonicalItem(rawKeyOrUrl: String, extraItems: List<InteractiveItem> = emptyList()): InteractiveItem? {
        // Trimming first means input like "  1280 " still hits the id pass; blank or
        // whitespace-only input returns null before any list is built.
        val key = rawKeyOrUrl.trim()
        if (key.isBlank()) return null

        // Extra items go in front, and distinctBy keeps the first item per launchUrl, so a
        // caller-supplied item with the same launchUrl as a built-in one replaces it and also wins
        // every later pass.
        val combined = (extraItems + getAllLiveModules()).distinctBy { it.launchUrl }

        // 1. Exact ID Match
        combined.find { it.id.equals(key, ignoreCase = true) }?.let { return it }

        // 2. Exact URL Match (normalized)
        val normalizedKey = key.trimEnd('/').lowercase()
        // Both sides drop trailing slashes and are lowercased, so a URL typed without its final
        // slash or in mixed case still matches exactly.
        combined.find { it.launchUrl.trimEnd('/').lowercase() == normalizedKey }?.let { return it }

        // 3. Exact / Partial Slug Match
        val slug = key.trimEnd('/').substringAfterLast('/').lowercase().removeSuffix(".html")
        if (slug.isNotBlank()) {
            // Takes the first item in combined order whose slug passes any of the four tests, so a
            // short key matches broadly: "gauge" yields the micrometer screw gauge simulator, the
            // first slug in list order containing it.
            val match = combined.find {
                // The item slug is not stripped of ".html" the way the key is, since the built-in
                // launch URLs all end in a slash-terminated segment.
                val itemSlug = it.launchUrl.trimEnd('/').substringAfterLast('/').lowercase()
                // Containment runs in both directions, so a longer key like
                // "vernier-caliper-simulator-v2" still matches "vernier-caliper-simulator"; the id
                // comparison here is case-sensitive, unlike the first pass.
                itemSlug == slug || itemSlug.contains(slug) || slug.contains(itemSlug) || it.id == slug
            }
            // Returning here skips title matching entirely, so a slug hit always beats a title hit
            // even if a title would match better.
            if (match != null) return match
        }

        // 4. Fuzzy Title matching
        val normKey = key.lowercase().replace("simulator", "").replace("game", "").replace("calculator", "").replace("-", "").replace("_", "").replace(" ", "").trim()
        // Keys that shrink below three characters after stripping, such as "gm" or "game", skip
        // title matching and fall through to null.
        if (normKey.length >= 3) {
            // Returns the first match or null directly; a key of three or more characters never
            // reaches the final return.
            return combined.find {
                // Titles get the same stripping as the key, so "Unit Forge" becomes "unitforge"
                // and matches keys like "unit-forge" or "Unit_Forge_Game".
                val normalizedTitle = it.title.lowercase().replace("simulator", "").replace("game", "").replace("calculator", "").replace("-", "").replace("_", "").replace(" ", "").trim()
                // Containment in either direction lets a fragment like "pendulum" hit "Pendulum
                // Master" and a longer phrase containing a whole title also match.
                normalizedTitle.contains(normKey) || normKey.contains(normalizedTitle)
            }
        }

        // Reached only when the stripped key is shorter than three characters and no earlier pass
        // matched.
        return null
    }

    /**
     * Normalizes any raw candidate launch URL into a canonical launch URL on the site.
     */
    fun sanitizeLaunchUrl(rawUrl: String, extraItems: List<InteractiveItem> = emptyList()): String {
        // Trimming here mirrors resolveCanonicalItem, so surrounding whitespace never leaks into
        // the returned URL.
        val url = rawUrl.trim()
        // Empty input falls back to the site root rather than returning an empty string.
        if (url.isBlank()) return "https://learnlab.example/"

        // Any input that resolves, including a bare id like "1280" or a title fragment, is
        // replaced by the item's stored launchUrl.
        val resolved = resolveCanonicalItem(url, extraItems)
        if (resolved != null) {
            // Returns the catalogue URL as stored, with its trailing slash and original casing,
            // not the caller's spelling.
            return resolved.launchUrl
        }

        // Return normalized fallback if no canonical match is found
        if (url.startsWith("https://learnlab.example/", ignoreCase = true)) {
            // Unresolved site URLs are returned unchanged, keeping the caller's casing and path.
            return url
        }
        if (url.startsWith("http://learnlab.example/", ignoreCase = true)) {
            return "https://" + url.substring(7)
        }

        // Try to construct a simulator URL from the last path segment
        val pathSlug = url.trimEnd('/').substringAfterLast('/')
        if (pathSlug.isNotBlank()) {
            return "https://learnlab.example/simulator/$pathSlug/"
        }

        // Reached only when the last segment is empty after trimming slashes, as with the input
        // "/".
        return "https://learnlab.example/"
    }
}
