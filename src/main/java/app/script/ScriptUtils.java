/*
 * Reports whether text's ScriptCoverage has a primary or a secondary script.
 */
package app.script;

import scriptinfo.ScriptCoverage;

public class ScriptUtils {
    public static boolean containsComplexScript(String text) {
        ScriptCoverage coverage = ScriptCoverage.of(text);
        return coverage.hasPrimaryScript() || coverage.hasSecondaryScript();
    }
}
