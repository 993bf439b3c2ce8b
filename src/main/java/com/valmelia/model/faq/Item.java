package com.valmelia.model.faq;

/**
 * A question with its answer and an optional link action; whether it shows expanded is kept here, not
 * read from the FAQ.
 */
public class Item {
    private String question;
    private String answer;
    private Action action;
    /**
     * Transient, so Gson neither reads nor writes it; every parsed item starts collapsed.
     */
    private transient boolean isExpanded;

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public Action getAction() {
        return action;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setIsExpanded(boolean isExpanded) {
        this.isExpanded = isExpanded;
    }
}
