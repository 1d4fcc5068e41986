/*
 * Stand-in for the host platform's MultiLangEnumBridge: the stand-in has one language, so the
 * description is the text.
 */
package kd.bos.bundle.util;

public class MultiLangEnumBridge {

    private final String description;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
    }

    public String loadKDString() {
        return description;
    }
}
