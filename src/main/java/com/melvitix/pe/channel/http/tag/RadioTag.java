/*
 * Renders an input field whose type is radio, using the shared base tag.
 */
package com.melvitix.pe.channel.http.tag;

public class RadioTag extends AbstractInputFieldTag {

    @Override
    protected String getType() {
        return "radio";
    }
}
