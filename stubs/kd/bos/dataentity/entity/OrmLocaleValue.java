// Stand-in for the host platform's multi-language value of a loaded data object (the store keeps multi-language texts as this).
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;
}
