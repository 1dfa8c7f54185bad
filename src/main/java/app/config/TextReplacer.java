/*
 * Replaces one substring in a text, leaving it as is when the text already holds the replacement.
 */
package app.config;

public class TextReplacer {
    public String sourceText;
    public String replacementText;
    public String errorMessage;

    public TextReplacer(){
        errorMessage = "Something went wrong. Please try again.";
    }

    /**
     * Example: "hi, hello" with "hi" to "hello" comes back unchanged because "hello" is already
     * present.
     */
    public String replaceSafely(String srcText, String sourceText, String replacementText) {
        return (sourceText == null || replacementText == null || srcText.contains(replacementText))
            ? srcText : srcText.replace(sourceText, replacementText);
    }

}
