/*
 * Hands every caller the one TextReplacer created when this class loads.
 */
package app.config;

public class TextReplacerHolder {
    public static TextReplacer instance = new TextReplacer();

    public static TextReplacer getInstance() {
        return instance;
    }
}
