package com.valmelia.model.faq;

/**
 * A link of an FAQ item: the text shown and the URI it opens.
 */
public class Action {
    private String text;
    /**
     * The URI the action opens; only text is shown.
     */
    private String value;

    public String getText() {
        return text;
    }

    public String getValue() {
        return value;
    }
}
