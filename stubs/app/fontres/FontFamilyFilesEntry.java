// Stand-in: androidx FontResourcesParserCompat.FontFamilyFilesResourceEntry (only named as a parameter type).
package app.fontres;

public final class FontFamilyFilesEntry {
}
