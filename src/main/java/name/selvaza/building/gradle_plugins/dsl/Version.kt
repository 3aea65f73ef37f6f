/*
 * A version of three numbers and an optional suffix, parsed from text and printed back as
 * major.minor.patch with -suffix when a suffix is present.
 */
package name.selvaza.building.gradle_plugins.dsl

data class Version(
    val major: Int = 0,
    val minor: Int = 0,
    val patch: Int = 0,
    val suffix: String? = null
) {

    fun withSuffix(suffix: String?) = copy(suffix = suffix)

    override fun toString() = "$major.$minor.$patch" + if (suffix != null) "-$suffix" else ""

    companion object {
        /**
         * Groups that are absent come back as empty strings, which become 0, so "1.2" parses to
         * 1.2.0.
         */
        private val VERSION_REGEX = Regex("(\\d+)(?:\\.(\\d+)(?:\\.(\\d+)(?:-(.+))?)?)?")

        /**
         * Accepts "1", "1.2", "1.2.3" and "1.2.3-suffix"; anything else gives null.
         */
        fun parseOrNull(text: String): Version? {
            val groups = VERSION_REGEX.matchEntire(text)?.groupValues ?: return null
            return try {
                Version(
                    groups[1].toInt(),
                    groups[2].ifEmpty { "0" }.toInt(),
                    groups[3].ifEmpty { "0" }.toInt(),
                    groups[4].ifEmpty { null }
                )
            } catch (e: NumberFormatException) {
                // Digits too long for an Int, such as "99999999999", give null instead of an
                // exception.
                null
            }
        }
    }

}
