/*
 * Turns an HTML fragment into a full HTML page with an embedded stylesheet. The stylesheet
 * declares two bundled fonts and applies caller-supplied colours to body text, background,
 * headings and the red-card and black-card classes.
 */
package com.dorlara.app.kadiak47;

public class KadiAk47HtmlFormatter {
    private KadiAk47HtmlFormatter() {
    }

    /**
     * The five colour strings go into the CSS verbatim through %s. Any valid CSS colour works, and
     * null prints as "null".
     */
    public static String wrap(String html, String textColor, String backgroundColor, String headingColor,
                              String redCardColor, String blackCardColor) {
        // The argument order must match the placeholders: text, background, heading, red card,
        // black card. Swapping any two swaps their colours in the page.
        String style = String.format(
                "@font-face {font-family: GameBold;" +
                        "src: url(\"file:///res/font/nunito_sans_bold.ttf\")}\n" +
                        "@font-face {font-family: GameRegular;" +
                        "src: url(\"file:///res/font/nunito_sans_regular.ttf\")}\n" +
                        "body { padding: 0 10px; font-family: GameRegular; font-size: 12px; color: %s; background-color: %s;}\n" +
                        "h1,h2,h3,h4,h5,h6, strong { margin-top: 25px; font-family: GameBold; color: %s }\n" +
                        ".red-card { font-size: 64px; color: %s }\n" +
                        ".black-card { font-size: 64px; color: %s }\n",
                textColor, backgroundColor, headingColor, redCardColor, blackCardColor
        );
        // A null fragment yields an empty body. The fragment is a format argument, not part of the
        // pattern, so any % inside it prints unchanged.
        return String.format(
                "<!DOCTYPE html><html><head><style>%s</style></head><body>%s</body></html>",
                style, html == null ? "" : html
        );
    }
}
