package com.valmelia.model.faq;

import java.util.ArrayList;
import java.util.List;

/**
 * The FAQ as the FAQ url serves it (read with Gson): its sections.
 */
public class FAQHolder {
    /**
     * Starts empty, so a FAQ with no sections key gives an empty list, not null.
     */
    private List<Section> sections = new ArrayList<Section>();

    public List<Section> getSections() {
        return sections;
    }
}
