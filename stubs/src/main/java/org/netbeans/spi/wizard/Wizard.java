/*
 * Stand-in for the Swing wizard library's Wizard (org.netbeans.spi.wizard): a small working
 * implementation written from the callers in 014_sirius. A wizard is a title, an ordered list
 * of pages, the producer that turns the wizard data into the result, and the wizard data map.
 */
package org.netbeans.spi.wizard;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Wizard {

    private final String title;
    private final List<WizardPage> pages;
    private final WizardPage.WizardResultProducer producer;
    private final Map<Object, Object> data = new HashMap<Object, Object>();

    Wizard(String title, WizardPage[] pages, WizardPage.WizardResultProducer producer) {
        this.title = title;
        this.pages = Arrays.asList(pages);
        this.producer = producer;
        for (WizardPage page : pages) {
            page.setWizard(this);
        }
    }

    public String getTitle() {
        return title;
    }

    public List<WizardPage> getPages() {
        return pages;
    }

    public WizardPage.WizardResultProducer getResultProducer() {
        return producer;
    }

    /** The live wizard data map shared by all pages. */
    public Map<Object, Object> getWizardData() {
        return data;
    }
}
