/*
 * Stand-in for the host platform's LocaleString: the stand-in has one language.
 */
package kd.bos.dataentity.entity;

public class LocaleString {

    private String value;

    public void setLocaleValue_zh_CN(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
