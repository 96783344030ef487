/*
 * Holds the version string and the tag and key names for the metadata response as package-visible
 * static Strings, so every reader of that response spells each name the same way.
 */
package adobe.jdbc.sqlserverbase;

// This class contains handy definitions for the metadata response contents
class MetadataKeys {
  static String version = "1.0";
  static String tableTag = "table";
  static String codepageKey = "codepage";
  static String externalCodepageKey = "externalfilecodepage";
  static String sourceCodepageKey = "sourcecodepage";
  static String rowKey = "row";
  static String columnKey = "column";
  static String datatypeKey = "datatype";
  static String lengthKey = "length";
  static String precisionKey = "precision";
  static String scaleKey = "scale";
  static String nullableKey = "nullable";
  static String ordinalKey = "ordinal";
}
